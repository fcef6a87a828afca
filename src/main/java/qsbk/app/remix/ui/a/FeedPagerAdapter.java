package qsbk.app.remix.ui.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.FeedFragment;

/**
 * Pages of a video pager: page p is a FeedFragment of the p-th video of the list it is given.
 */
public class FeedPagerAdapter extends FragmentStatePagerAdapter {

    protected List<Video> mItems;

    public FeedPagerAdapter(FragmentManager fm, List<Video> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Fragment getItem(int position) {
        return FeedFragment.newInstance(mItems.get(position), position);
    }

    /** After a change of the list, a page stays only if its video is still at its place. */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof FeedFragment) {
            FeedFragment page = (FeedFragment) object;
            int position = page.getArguments().getInt(FeedFragment.POSITION);
            return position < mItems.size() && mItems.get(position).equals(page.getArticle()) ? POSITION_UNCHANGED : POSITION_NONE;
        }
        return super.getItemPosition(object);
    }
}
