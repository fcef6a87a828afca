package qsbk.app.remix.ui.feed;

import android.app.Activity;

/**
 * A user's videos to swipe through ("userId", "page", "position"); issue 4's video pager completes
 * it.
 */
public class UserVideoActivity extends Activity {
}
