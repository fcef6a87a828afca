/*
 * Pages through prebuilt banner views, loading each banner's picture when its page is created and
 * opening a music list or web page on tap. mViews and mItems are matched by index, and the page
 * count comes from mViews, so mItems needs at least as many entries.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;

public class MusicBannerPagerAdapter extends PagerAdapter {

    private List<MusicBanner> mItems;
    private List<View> mViews;
    private Context context;
    private String mFrom;

    public MusicBannerPagerAdapter(Context context, List<MusicBanner> items, List<View> views, String from) {
        this.context = context;
        mItems = items;
        mViews = views;
        mFrom = from;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mViews.get(position));
    }

    /**
     * Matches redirect_type ignoring case; a music_list banner opens a list built from its
     * redirect id and title, a web banner opens its redirect id with the title, and other types do
     * nothing.
     */
    protected void dispatchForward(MusicBanner item) {
        if ("music_list".equalsIgnoreCase(item.redirect_type)) {
            MusicLib musicLib = new MusicLib();
            musicLib.id = item.redirect_id;
            musicLib.name = item.title;
            AppUtils.toMusicList(context, musicLib, mFrom);
        } else if ("web".equalsIgnoreCase(item.redirect_type)) {
            AppUtils.toOpenLocalWeb(context, item.redirect_id, item.title);
        }
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = mViews.get(position);
        container.addView(view, 0);
        // Each page view must be a LinearLayout whose first child is the picture view, or the
        // casts fail.
        SimpleDraweeView ivImage = (SimpleDraweeView) ((LinearLayout) view).getChildAt(0);
        final MusicBanner musicBanner = mItems.get(position);
        AppUtils.loadMusicLib(ivImage, musicBanner.pic_url);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchForward(musicBanner);
            }
        });
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is the match.
        return view == object;
    }
}
