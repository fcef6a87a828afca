package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import qsbk.app.core.widget.b;
import qsbk.app.remix.R;
import qsbk.app.remix.a.r;

/**
 * Tells a user who was logged out the "message" it is given and offers to log in.
 */
public class DialogToLoginActivity extends Activity {

    private b mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialog = new b(this, R.style.SimpleDialog).title(getIntent().getStringExtra("message"))
                .positiveAction(getString(R.string.login_now)).positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        r.toLogin(DialogToLoginActivity.this);
                        finish();
                    }
                })
                .negativeAction(getString(R.string.setting_cancel)).negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        mDialog.dismiss();
        super.onDestroy();
    }
}
