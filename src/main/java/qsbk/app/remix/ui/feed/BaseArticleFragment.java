package qsbk.app.remix.ui.feed;

import android.support.v4.app.FragmentManager;

import qsbk.app.remix.ui.a.a;

/**
 * A video pager whose pages are FeedFragments of its list.
 */
public abstract class BaseArticleFragment extends BaseVideoFragment {

    @Override
    protected a createAdapter(FragmentManager fm) {
        return new a(fm, mItems);
    }
}
