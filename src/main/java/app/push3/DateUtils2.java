package app.push3;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts the push services store and compare: days as yyyyMMdd, times as yyyyMMddHHmmss.
 */
public class DateUtils2 {

    /**
     * Today moved by dayOffset days, in format (yyyyMMdd when empty).
     */
    public String getDate(int dayOffset, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayOffset);
        return new SimpleDateFormat(format == null || format.isEmpty() ? "yyyyMMdd" : format, Locale.US).format(calendar.getTime());
    }

    public String getCurrentTime2() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
    }
}
