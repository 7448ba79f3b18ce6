package thirdpatry.elvishew.xlog.flattener;

/**
 * Stand-in for the room SDK's changed copy of xlog's ClassicFlattener: the real
 * {@link com.elvishew.xlog.flattener.ClassicFlattener} of com.elvishew:xlog ("date level/tag: msg").
 */
public class ClassicFlattener extends com.elvishew.xlog.flattener.ClassicFlattener {
}
