package qsbk.app.core.d;

import android.graphics.Typeface;

import com.r0adkll.slidr.model.SlidrConfig;

/**
 * a_2 under the name the live files use, with the fonts and the swipe-back config they ask for.
 */
public class CoreUtils extends a_2 {

    private static Typeface sFont;
    private static Typeface sFontLight;

    /** Not built: getInstance() gives the one a_2. */
    private CoreUtils() {
        super(null, 0, null, null);
    }

    public static Typeface getBloggerSansFont() {
        if (sFont == null) {
            sFont = Typeface.createFromAsset(getInstance().getAppContext().getAssets(), "fonts/BloggerSans.ttf");
        }
        return sFont;
    }

    public static Typeface getBloggerSansFontLight() {
        if (sFontLight == null) {
            sFontLight = Typeface.createFromAsset(getInstance().getAppContext().getAssets(), "fonts/BloggerSans-Light.ttf");
        }
        return sFontLight;
    }

    /** Swipe from the left edge closes the screen. */
    public static SlidrConfig getEdgeSlidrConfig() {
        return new SlidrConfig.Builder().edge(true).build();
    }
}
