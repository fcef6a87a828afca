package qsbk.app.remix.a;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

/**
 * How long ago something was posted, from its time in seconds.
 */
public class g {

    /** "刚刚", minutes or hours ago, "昨天", then the date. */
    public static CharSequence getTimePostStr(long seconds) {
        Context context = AppController.getAppContext();
        long ago = System.currentTimeMillis() / 1000 - seconds;
        if (ago < 60) {
            return context.getString(R.string.time_just_now);
        } else if (ago < 3600) {
            return context.getString(R.string.time_minutes_ago, ago / 60);
        } else if (ago < 86400 && isSameDay(seconds, 0)) {
            return context.getString(R.string.time_hours_ago, ago / 3600);
        } else if (isSameDay(seconds, 1)) {
            return context.getString(R.string.time_yesterday);
        }
        return format("yyyy-MM-dd", seconds);
    }

    /** Today's time of day, "昨天" and the time, then date and time. */
    public static CharSequence getAccuracyTimePostStr(long seconds) {
        if (isSameDay(seconds, 0)) {
            return format("HH:mm", seconds);
        } else if (isSameDay(seconds, 1)) {
            return AppController.getAppContext().getString(R.string.time_yesterday) + " " + format("HH:mm", seconds);
        }
        return format("yyyy-MM-dd HH:mm", seconds);
    }

    private static boolean isSameDay(long seconds, int daysBefore) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysBefore);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000);
        return day.get(Calendar.YEAR) == then.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    private static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }
}
