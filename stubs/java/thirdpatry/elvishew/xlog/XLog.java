package thirdpatry.elvishew.xlog;

import com.elvishew.xlog.LogLevel;

import thirdpatry.elvishew.xlog.printer.Printer;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the room SDK's changed copy of xlog's XLog (com.elvishew:xlog 1.11.1): each line is
 * logged with a source tag and line number, and printers can be added after init. The level check
 * uses the real library's configuration, and the printers other than RemotePrinter hand the lines
 * to its printers. Lines logged before init are dropped.
 */
public class XLog {
    private static volatile LogConfiguration config;
    private static final CopyOnWriteArrayList<Printer> printers = new CopyOnWriteArrayList<Printer>();

    public static void init(LogConfiguration config, Printer... printers) {
        XLog.printers.clear();
        XLog.printers.addAll(Arrays.asList(printers));
        XLog.config = config;
    }

    public static void addPrinters(Printer... printers) {
        for (Printer printer : printers) {
            XLog.printers.addIfAbsent(printer);
        }
    }

    public static void i(String msg, String tag, int line) {
        log(LogLevel.INFO, msg, tag, line);
    }

    public static void e(String msg, String tag, int line) {
        log(LogLevel.ERROR, msg, tag, line);
    }

    private static void log(int level, String msg, String tag, int line) {
        LogConfiguration config = XLog.config;
        if (config == null || level < config.real.logLevel) {
            return;
        }
        String text = "[" + tag + ":" + line + "] " + msg;
        for (Printer printer : printers) {
            printer.println(level, config.real.tag, text);
        }
    }
}
