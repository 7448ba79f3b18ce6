package thirdpatry.elvishew.xlog.printer;

/**
 * Stand-in for the room SDK's changed copy of xlog's AndroidPrinter: the real
 * {@link com.elvishew.xlog.printer.AndroidPrinter} of com.elvishew:xlog, which prints to logcat.
 */
public class AndroidPrinter extends com.elvishew.xlog.printer.AndroidPrinter implements Printer {
}
