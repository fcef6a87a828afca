package qsbk.app.remix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part that Robolectric gets wrong for tabs: its own TabHost shadow puts tab indicators
 * in the TabHost instead of its TabWidget and never selects the first tab. These shadows (set in
 * robolectric.properties) replace it and implement nothing, so TabHost and its TabSpec run as on
 * Android.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
