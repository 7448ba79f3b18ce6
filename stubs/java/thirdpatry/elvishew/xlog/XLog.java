package thirdpatry.elvishew.xlog;

import thirdpatry.elvishew.xlog.printer.Printer;

/**
 * STAND-IN: TODO
 */
public class XLog {
    public static void init(LogConfiguration config, Printer... printers) {
    }

    public static void addPrinters(Printer... printers) {
    }

    public static void i(String msg, String tag, int line) {
    }

    public static void e(String msg, String tag, int line) {
    }
}
