package thirdpatry.elvishew.xlog.printer;

/**
 * Stand-in for the room SDK's changed copy of xlog's Printer: the same interface as the real
 * {@link com.elvishew.xlog.printer.Printer} of com.elvishew:xlog, which it extends.
 */
public interface Printer extends com.elvishew.xlog.printer.Printer {
    @Override
    void println(int logLevel, String tag, String msg);
}
