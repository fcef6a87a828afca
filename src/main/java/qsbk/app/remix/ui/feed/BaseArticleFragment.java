package qsbk.app.remix.ui.feed;

import android.support.v4.app.FragmentManager;

import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.FeedPagerAdapter;

/**
 * A video pager whose pages are FeedFragments of its list.
 */
public abstract class BaseArticleFragment extends BaseVideoFragment {

    @Override
    protected FeedPagerAdapter createAdapter(FragmentManager fm) {
        return new FeedPagerAdapter(fm, mItems);
    }

    /**
     * Starts from the list the screen before left in AppController's temp cache, at mPosition;
     * without one, from the server.
     */
    protected void loadCachedFeeds() {
        List<Video> cached = AppController.getInstance().getTempCachedFeeds();
        if (cached == null) {
            forceRefresh();
            return;
        }
        mItems.addAll(cached);
        notifyDataSetChanged();
        mViewPager.setCurrentItem(mPosition, false);
    }

    /**
     * Puts a page of the server's videos in the list (a first page in place of the list), each
     * video once, and tells whether more may follow (a page of fullPage videos or more, fullPage at least 1).
     */
    protected void addFeeds(List<Video> feeds, boolean firstPage, int fullPage) {
        if (firstPage) {
            mItems.clear();
        }
        if (feeds != null) {
            for (Video video : feeds) {
                if (!mItems.contains(video)) {
                    mItems.add(video);
                }
            }
        }
        hasMore = feeds != null && feeds.size() >= fullPage;
        notifyDataSetChanged();
    }
}
