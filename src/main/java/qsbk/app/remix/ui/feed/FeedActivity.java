/*
 * Hosts a single FeedFragment for the Video passed in the launching Intent under "article",
 * together with the optional "from" and "path" strings; without a Video the activity finishes at
 * once. Activity results are passed on to that fragment, except result code 1005, which is
 * returned to the caller along with the same Video under "deleteArticle" before the activity
 * closes.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

/**
 * 文章详情
 */
public class FeedActivity extends BaseVideoDetailActivity {

    /**
     * The same tag is used to add the fragment and to find it again when passing on results.
     */
    private String TAG_FEED = "feed_fragment";

    private Video mVideo;
    private String from;
    private String path;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mVideo = (Video) intent.getSerializableExtra("article");
            from = intent.getStringExtra("from");
            path = intent.getStringExtra("path");
        }

        if (mVideo == null) {
            finish();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FeedFragment.newInstance(mVideo, 0, from, path), TAG_FEED)
                    .commitAllowingStateLoss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1005) {
            Intent intent = new Intent();
            intent.putExtra("deleteArticle", mVideo);
            setResult(1005, intent);
            finish();
            return;
        }

        if (getSupportFragmentManager().findFragmentByTag(TAG_FEED) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_FEED).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // If this activity was the root of its task, MainActivity is opened so that going back
        // still lands on the main screen.
        if (isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }
}
