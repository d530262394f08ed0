/*
 * Formats a Date, or the current time, with a pattern under the China locale, using a new
 * formatter for each call.
 */
package cn.wellevex.classes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Times {
    public static String getFormatTimes(Date date, String format) {
        return new SimpleDateFormat(format, Locale.CHINA).format(date);
    }

    public static String getFormatTimes(String format) {
        return getFormatTimes(new Date(), format);
    }
}
