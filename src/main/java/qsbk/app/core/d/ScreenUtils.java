/*
 * Converts dp to pixels and reads the screen width and status bar height from the resources of the
 * app context.
 */
package qsbk.app.core.d;

import android.content.res.Resources;

/**
 * Screen size helpers.
 */
public class ScreenUtils {

    private static Resources res() {
        return CoreUtils.getInstance().getAppContext().getResources();
    }

    public static int dp2Px(int dp) {
        // Adding 0.5 rounds to nearest: 3dp at density 2.75 is 8.25, plus 0.5 gives 8.75,
        // truncated to 8.
        return (int) (dp * res().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return res().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight() {
        int id = res().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res().getDimensionPixelSize(id) : 0;
    }
}
