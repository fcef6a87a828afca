package qsbk.app.remix.a;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

/**
 * How long ago something was posted.
 */
public class TimeUtils {

    /** time: seconds since 1970. */
    public static CharSequence getTimePostStr(long time) {
        long ago = Math.max(0, System.currentTimeMillis() / 1000 - time);
        AppController app = AppController.getInstance();
        if (ago < 60) {
            return app.getString(R.string.time_just_now);
        } else if (ago < 3600) {
            return app.getString(R.string.time_minutes_ago, ago / 60);
        } else if (ago < 86400) {
            return app.getString(R.string.time_hours_ago, ago / 3600);
        }
        return app.getString(R.string.time_days_ago, ago / 86400);
    }

    /**
     * time (seconds since 1970) to the minute: within the hour as getTimePostStr, then "HH:mm"
     * today, "MM-dd HH:mm" this year and "yyyy-MM-dd HH:mm" before.
     */
    public static CharSequence getAccuracyTimePostStr(long time) {
        if (System.currentTimeMillis() / 1000 - time < 3600) {
            return getTimePostStr(time);
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time * 1000);
        String pattern = then.get(Calendar.YEAR) != now.get(Calendar.YEAR) ? "yyyy-MM-dd HH:mm"
                : then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) ? "MM-dd HH:mm" : "HH:mm";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time * 1000));
    }
}
