package qsbk.app.remix.a;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

/**
 * How long ago something was posted.
 */
public class g {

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
}
