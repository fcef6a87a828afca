package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import qsbk.app.core.widget.b;
import qsbk.app.remix.R;
import qsbk.app.remix.a.r;
import qsbk.app.remix.model.Video;

/**
 * A daily recommendation pushed while the app is in use: its "title" and "message", and the offer
 * to watch that video ("id") in FeedActivity.
 */
public class DialogToFeedActivity extends Activity {

    private b mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final long id = getIntent().getLongExtra("id", 0);
        mDialog = new b(this, R.style.SimpleDialog).title(getIntent().getStringExtra("title") + "\n" + getIntent().getStringExtra("message"))
                .positiveAction(getString(R.string.push_to_feed)).positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        r.toFeed(DialogToFeedActivity.this, Video.newInstance(id));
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
