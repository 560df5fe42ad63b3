package cn.com.ry.app.mark.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 描述：日期工具类
 */
public class DateUtils {

    /**
     * These shared formats are mutable and not thread safe, and formatDate resets their time zone
     * on each call.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static String formatMillis(long millis, DateFormat pattern) {
        return formatDate(toDate(millis), pattern);
    }

    public static String formatDate(Date date, DateFormat format) {
        // The time zone is re-applied every time so a default zone changed at runtime is honoured
        // by the cached format.
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

}
