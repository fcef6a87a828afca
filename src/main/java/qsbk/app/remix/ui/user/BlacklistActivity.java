package qsbk.app.remix.ui.user;

import android.app.Activity;

/**
 * The users the logged-in user blocked (shortest form: issue 6 makes it).
 */
public class BlacklistActivity extends Activity {
}
