package qsbk.app.remix.ui.user;

import android.app.Activity;

/**
 * The drafts screen: the user pages' issue (6) gives it its list.
 */
public class DraftActivity extends Activity {
}
