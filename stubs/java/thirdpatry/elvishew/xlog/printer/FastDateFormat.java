package thirdpatry.elvishew.xlog.printer;

import java.util.Locale;

/**
 * STAND-IN: TODO
 */
public class FastDateFormat {
    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat();
    }

    public String format(long millis) {
        return "";
    }
}
