package qsbk.app.remix.ui.login;

/**
 * The login screen as a dialog over the live screens; RESULT_OK once logged in.
 */
public class LoginDialogActivity extends LoginActivity {
}
