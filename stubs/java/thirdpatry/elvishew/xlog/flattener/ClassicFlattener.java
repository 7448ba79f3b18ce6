package thirdpatry.elvishew.xlog.flattener;

/**
 * STAND-IN: TODO
 */
public class ClassicFlattener {
}
