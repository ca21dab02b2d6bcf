/*
 * Date helpers: one truncates a Date to midnight in the default time zone, the other gives the
 * instant fourteen months before now in epoch milliseconds.
 */
package jp.co.calvadex.datalinepro.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
    /**
     * Both HOUR and HOUR_OF_DAY are cleared, along with AM_PM, so neither field set can win
     * Calendar's field resolution. The rebuilt time is then midnight of the same day.
     */
    public static Date clearTime(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        return cal.getTime();
    }

    public static long get14MonthsAgo() {
        Calendar calendar = Calendar.getInstance(Locale.JAPAN);
        // Time of day is kept. A day of month past the end of the shorter target month is clamped
        // to that month's last day.
        calendar.add(Calendar.MONTH, -14);
        return calendar.getTimeInMillis();
    }
}
