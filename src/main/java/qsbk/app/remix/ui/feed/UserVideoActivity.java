package qsbk.app.remix.ui.feed;

import android.content.Intent;

import qsbk.app.remix.R;

/**
 * A user's videos to swipe through ("userId", "page", "position"), from the user page; back
 * answers 1006 with the list and position in AppController's temp cache.
 */
public class UserVideoActivity extends BaseVideoDetailActivity {

    @Override
    protected void initData() {
        Intent intent = getIntent();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, UserVideoFragment.newInstance(intent.getLongExtra("userId", 0), intent.getIntExtra("page", 1), intent.getIntExtra("position", 0)))
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UserVideoFragment fragment = (UserVideoFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (resultCode == 1005) {
            // as FeedActivity: the video shown is gone, the user page drops it
            setResult(1005, new Intent().putExtra("deleteArticle", fragment.getCurrentFeedFragment().getArticle()));
            finish();
        } else {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
