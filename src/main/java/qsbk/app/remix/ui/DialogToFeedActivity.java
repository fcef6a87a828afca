package qsbk.app.remix.ui;

import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;

/**
 * A daily recommendation pushed while the app is in use: its "title" and "message", and the offer
 * to watch that video ("id") in FeedActivity; the dialog of DialogToLoginActivity.
 */
public class DialogToFeedActivity extends DialogToLoginActivity {

    @Override
    protected String getMessage() {
        return getIntent().getStringExtra("title") + "\n" + getIntent().getStringExtra("message");
    }

    @Override
    protected int getActionLabel() {
        return R.string.push_to_feed;
    }

    @Override
    protected void onAction() {
        AppUtils.toFeed(this, Video.newInstance(getIntent().getLongExtra("id", 0)));
    }
}
