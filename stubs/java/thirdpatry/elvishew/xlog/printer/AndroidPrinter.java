package thirdpatry.elvishew.xlog.printer;

/**
 * STAND-IN: TODO
 */
public class AndroidPrinter implements Printer {
}
