/*
 * Adapts the feed pager so each page holds two consecutive videos plus its page index.
 */
package qsbk.app.remix.ui.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.MusicBattlePagerFragment;

public class MusicBattlePagerAdapter extends FeedPagerAdapter {

    public MusicBattlePagerAdapter(FragmentManager fm, List<Video> items) {
        super(fm, items);
    }

    // each page shows a pair of videos
    @Override
    public int getCount() {
        // Integer division: a count of 5 gives 2 pages, so an odd last item gets no page.
        return super.getCount() / 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Page n takes items 2n and 2n+1, so page 2 gets items 4 and 5.
        return MusicBattlePagerFragment.newInstance(mItems.get(position * 2), mItems.get(position * 2 + 1), position);
    }
}
