/*
 * Shows a SimpleDialog as soon as the activity is created. Every way out of the dialog finishes
 * the activity: the positive button runs onAction first, while cancel and the negative button just
 * close it. Subclasses change the text, the button label and the action through the three
 * protected hooks.
 */
package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;

/**
 * Tells a user who was logged out the "message" it is given and offers to log in (subclasses say
 * and offer otherwise).
 */
public class DialogToLoginActivity extends Activity {

    private SimpleDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message and label are taken from the hooks, so a subclass's overrides are in effect
        // here.
        mDialog = new SimpleDialog(this, R.style.SimpleDialog).title(getMessage())
                .positiveAction(getString(getActionLabel())).positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onAction runs before finish, so the screen it starts opens from this
                        // activity.
                        onAction();
                        finish();
                    }
                })
                .negativeAction(getString(R.string.setting_cancel)).negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Back or a tap outside the dialog also ends the activity, so it never stays on screen
        // without its dialog.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
    }

    protected String getMessage() {
        // Returns null if the "message" extra is missing.
        return getIntent().getStringExtra("message");
    }

    /** The positive action's label, and what it does. */
    protected int getActionLabel() {
        return R.string.login_now;
    }

    protected void onAction() {
        AppUtils.toLogin(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity.
        mDialog.dismiss();
        super.onDestroy();
    }
}
