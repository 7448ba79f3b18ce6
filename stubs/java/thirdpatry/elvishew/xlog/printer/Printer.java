package thirdpatry.elvishew.xlog.printer;

/**
 * STAND-IN: TODO
 */
public interface Printer {
}
