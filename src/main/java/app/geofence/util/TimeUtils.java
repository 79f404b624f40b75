/*
 * Converts date and time-of-day strings to epoch milliseconds in the device's default time zone
 * and tests whether the current time falls inside a range. It also logs how far the local time
 * zone is from UTC. The parsers return 0 when a string does not match, and the range checks then
 * compare against 0.
 */
package app.geofence.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    private static final String LOG_TAG;
    static {
        LOG_TAG = "b";
    }

    /**
     * The string must match "yyyy-MM-dd HH:mm". The Calendar round trip yields the same instant as
     * the parsed Date.
     */
    private static long parseDateTime(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date parse = simpleDateFormat.parse(date);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            return instance.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Today's date is formatted without a separator and prepended, so "09:30" is parsed against
     * "yyyy-MM-ddHH:mm" as today at 09:30.
     */
    private static long parseTimeOfDay(String time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm");
        try {
            Date parse = simpleDateFormat.parse(formatMillis(nowMilli(), "yyyy-MM-dd") + time);
            Calendar instance = Calendar.getInstance();
            instance.setTime(parse);
            return instance.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static String formatMillis(long milli, String format) {
        Date date = new Date(milli);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * One is added because Calendar.MONTH counts from 0. The method returns the same text it logs,
     * minus the tag.
     */
    public static String debugCalendar(String tag, long mill) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(mill);
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DATE);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int min = instance.get(Calendar.MINUTE);
        int sec = instance.get(Calendar.SECOND);
        Log.e(LOG_TAG, tag + " calendar = " + year + "년 " + month + "월 " + day + "일 " + hour + "시 " + min + "분 " + sec + "초");
        return " calendar = " + year + "년 " + month + "월 " + day + "일 " + hour + "시 " + min + "분 " + sec + "초";
    }

    /**
     * getOffset includes any daylight saving shift at this instant, and the UTC offset is 0.
     * Integer division truncates toward zero, so an offset of 19800000 ms (5.5 hours) yields 5.
     * The offsets are also printed as if they were timestamps, for logging only.
     */
    public static int getTimezoneHourGap() {
        long mills = System.currentTimeMillis();
        Log.e(LOG_TAG, "System.currentTimeMillis() = " + mills + " / " + simpleFormat(mills));
        debugCalendar("System.currentTimeMillis()", mills);

        int systemOffset = Calendar.getInstance().getTimeZone().getOffset(mills);
        int gmtOffset = TimeZone.getTimeZone("UTC").getOffset(mills);

        Log.e(LOG_TAG, "systemOffset = " + systemOffset + " / " + simpleFormat(systemOffset));
        debugCalendar("systemOffset", systemOffset);

        Log.e(LOG_TAG, "utcOffset = " + gmtOffset + " / " + simpleFormat(gmtOffset));
        debugCalendar("utcOffset", gmtOffset);

        int gap = (systemOffset - gmtOffset) / (3600 * 1000);
        Log.e(LOG_TAG, "(systemOffset - gmtOffset) = " + (systemOffset - gmtOffset) + " / " + simpleFormat((systemOffset - gmtOffset)));
        debugCalendar("(systemOffset - gmtOffset)", (systemOffset - gmtOffset));

        Log.e(LOG_TAG, "시간 갭 = " + gap);

        return gap;
    }

    /**
     * Both ends are inclusive. An end date that fails to parse becomes 0, so the result is false.
     * A start date that fails to parse becomes 0, which every current time passes.
     */
    public static boolean isBetweenDate(String startDate, String endDate) {
        long nowTimeMilli = Calendar.getInstance().getTimeInMillis();
        long startTimeMilli = parseDateTime(startDate);
        long endTimeMilli = parseDateTime(endDate);
        StringBuilder sb = new StringBuilder("nowTimeMilli = ");
        sb.append(nowTimeMilli);
        StringBuilder sb2 = new StringBuilder("startTimeMilli = ");
        sb2.append(startTimeMilli);
        StringBuilder sb3 = new StringBuilder("endTimeMilli = ");
        sb3.append(endTimeMilli);
        boolean isBetweenDate = nowTimeMilli >= startTimeMilli && nowTimeMilli <= endTimeMilli;
        StringBuilder sb4 = new StringBuilder("isBetweenDate = ");
        sb4.append(isBetweenDate);
        return isBetweenDate;
    }

    /**
     * Both ends are placed on today's date, so a window such as "22:00" to "02:00" has its end
     * before its start and never matches.
     */
    public static boolean isBetweenTime(String startTime, String endTime) {
        long nowTimeMilli = Calendar.getInstance().getTimeInMillis();
        long startTimeMilli = parseTimeOfDay(startTime);
        long endTimeMilli = parseTimeOfDay(endTime);
        StringBuilder sb = new StringBuilder("nowTimeMilli = ");
        sb.append(nowTimeMilli);
        StringBuilder sb2 = new StringBuilder("startTimeMilli = ");
        sb2.append(startTimeMilli);
        StringBuilder sb3 = new StringBuilder("endTimeMilli = ");
        sb3.append(endTimeMilli);
        boolean isBetweenTime = nowTimeMilli >= startTimeMilli && nowTimeMilli <= endTimeMilli;
        StringBuilder sb4 = new StringBuilder("isBetweenTime = ");
        sb4.append(isBetweenTime);
        return isBetweenTime;
    }

    public static long nowMilli() {
        long nowTimeMilli = Calendar.getInstance().getTimeInMillis();
        StringBuilder sb = new StringBuilder("nowTimeMilli = ");
        sb.append(nowTimeMilli);
        return nowTimeMilli;
    }

    /**
     * The text is produced in the device's default time zone.
     */
    public static String simpleFormat(long milli) {
        return formatMillis(milli,"yyyy-MM-dd HH:mm:ss");
    }

}
