package qsbk.app.remix.ui;

import android.app.Activity;

/**
 * Tells a user who was logged out the "message" it is given and offers to log in.
 */
public class DialogToLoginActivity extends Activity {
}
