package thirdpatry.elvishew.xlog.printer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the date formatter in the room SDK's changed copy of xlog: formats with a
 * SimpleDateFormat made for each call, so one instance can be shared between threads.
 */
public class FastDateFormat {
    private final String pattern;
    private final Locale locale;

    private FastDateFormat(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(pattern, locale);
    }

    public String format(long millis) {
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }
}
