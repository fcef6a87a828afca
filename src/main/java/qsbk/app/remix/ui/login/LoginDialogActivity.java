package qsbk.app.remix.ui.login;

import android.app.Activity;

/**
 * Login over the live screens; RESULT_OK once logged in.
 */
public class LoginDialogActivity extends Activity {
}
