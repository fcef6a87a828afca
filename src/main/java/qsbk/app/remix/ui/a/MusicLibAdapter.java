/*
 * Shows a music library list in a RecyclerView, headed by an optional banner carousel whenever
 * banner items are set. The header row exists only while the banner list is non-empty, and then
 * every library row sits one position later. setBannerItems rebuilds one page view per banner and
 * cancels any pending advance. Binding the header builds the pager adapter and syncs the page
 * dots; with more than one banner it posts the first advance after 4 seconds. The Handler then
 * moves the pager one page every 6 seconds, wrapping to the first page and re-posting itself,
 * until stopCarousel removes the pending message.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;

/**
 * 音乐库RecycleView的适配器
 */
public class MusicLibAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<MusicLib> mItems;
    private final Context mContext;
    private final String mFrom;

    private ArrayList<MusicBanner> mBannerItems;
    private ArrayList<View> mBannerViews;
    /**
     * Last page shown in the banner pager, kept so that a rebound header returns to it;
     * onPageSelected updates it and onRefreshBanner resets it to 0.
     */
    private int mSelectedBanner = 0;
    /**
     * Set when a carousel message arrives without a pager; the next header bind then restarts the
     * carousel even if the saved page is not 0.
     */
    private boolean isCarouselDied = false;

    public MusicLibAdapter(Context context, List<MusicLib> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
    }

    private boolean hasBanner() {
        return mBannerItems != null && mBannerItems.size() > 0;
    }

    private static final int CAROUSEL = 1001;// 轮播记录位

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAROUSEL:
                    // Drops any other queued advance, so only the one posted below stays pending
                    // and the pager moves once per interval.
                    mHandler.removeMessages(CAROUSEL);
                    ViewPager bannerPager = (ViewPager) msg.obj;
                    if (bannerPager != null) {
                        isCarouselDied = false;
                        int count = bannerPager.getAdapter().getCount();
                        // The next page wraps to the first: with 3 pages and current page 2, pos
                        // is 3, which is not below 3, so page 0 is shown.
                        int pos = bannerPager.getCurrentItem() + 1;
                        bannerPager.setCurrentItem(pos < count ? pos : 0);

                        // the message being handled is still in use, so a new one is posted
                        Message next = Message.obtain();
                        next.obj = bannerPager;
                        next.what = CAROUSEL;
                        // Later advances wait 6 seconds, against 4 seconds before the first one,
                        // which onBindViewHolder posts.
                        mHandler.sendMessageDelayed(next, 6000);
                    } else {
                        isCarouselDied = true;
                    }
                    break;
            }
        }
    };

    private void onRefreshBanner() {
        // One page view per banner, inflated without a parent; each header bind hands this list to
        // the pager adapter, so it must exist before the header is bound.
        mBannerViews = new ArrayList<View>();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mBannerItems.size(); i++) {
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.item_music_banner, null);
            mBannerViews.add(layout);
        }
        // Back to the first page, which also lets the next header bind start a fresh carousel.
        mSelectedBanner = 0;

        // Cancels the advance chain tied to the previous pager, so the old header stops moving
        // before the new one is bound.
        mHandler.removeMessages(CAROUSEL);
    }

    private void setBannerDotSelected(ImageView[] bannerDots, int pos) {
        // Records the page so a rebind can restore it; pos indexes the dot array directly, so it
        // must lie within the dots the holder found.
        mSelectedBanner = pos;
        for (int i = 0; i < bannerDots.length; i++) {
            bannerDots[i].setSelected(false);
        }
        bannerDots[pos].setSelected(true);
    }

    private void setBannerDotVisibile(ImageView[] bannerDots, int count) {
        // Dots show only when there is more than one banner, and only for the first count indexes:
        // with 3 banners dots 0 to 2 are visible and the other seven are gone; with a single
        // banner all are gone.
        boolean isVisible = mBannerItems != null && mBannerItems.size() > 1;
        for (int i = 0; i < bannerDots.length; i++) {
            if (i < count && isVisible) {
                bannerDots[i].setVisibility(View.VISIBLE);
            } else {
                bannerDots[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when banners exist: 2 banners and 5 items give 6 rows, and
        // no banners give 5.
        return (hasBanner() ? 1 : 0) + (mItems != null ? mItems.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && hasBanner() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // A new pager adapter is built on every header bind from the current banner items and
            // views, so banners from setBannerItems appear once the header rebinds.
            MusicBannerPagerAdapter adapter = new MusicBannerPagerAdapter(mContext, mBannerItems, mBannerViews, mFrom);
            headerHolder.mViewPager.setAdapter(adapter);
            headerHolder.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    setBannerDotSelected(headerHolder.mBannerDots, pos);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Dots are sized first, then the saved page is marked and restored, so a recycled or
            // rebound header resumes on the page it last showed.
            setBannerDotVisibile(headerHolder.mBannerDots, mBannerItems.size());
            setBannerDotSelected(headerHolder.mBannerDots, mSelectedBanner);
            headerHolder.mViewPager.setCurrentItem(mSelectedBanner);

            // Restarts the carousel only with at least two pages and either the first page (fresh
            // banners) or a chain that found no pager; otherwise a running chain keeps its timing.
            if (mBannerItems.size() > 1 && (mSelectedBanner == 0 || isCarouselDied)) {
                // Clearing first keeps a single pending advance even when the header binds several
                // times.
                mHandler.removeMessages(CAROUSEL);
                Message msg = new Message();
                msg.obj = headerHolder.mViewPager;
                msg.what = CAROUSEL;
                mHandler.sendMessageDelayed(msg, 4000);
            }
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The list index skips the header row: with banners, position 3 reads mItems item 2.
            final MusicLib musicLib = mItems.get(hasBanner() ? pos - 1 : pos);
            itemHolder.mMusicName.setText(musicLib.name);
            // A Fresco aspect ratio is width over height, so the cover is 1.5 times as wide as it
            // is tall.
            itemHolder.mImage.setAspectRatio(1.5F);
            AppUtils.loadMusicLib(itemHolder.mImage, musicLib.cover);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.toMusicList(mContext, musicLib, mFrom);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v = null;
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_music_lib_header, parent, false);
            holder = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_music_lib, parent, false);
            holder = new ItemViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return holder;
    }

    /**
     * Ends the carousel when its screen is gone, so no advance keeps the pager and the screen.
     */
    public void stopCarousel() {
        mHandler.removeMessages(CAROUSEL);
    }

    public void setBannerItems(ArrayList<MusicBanner> items) {
        // No notify is issued here; the list shows the new banners once it rebinds.
        mBannerItems = items;
        onRefreshBanner();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mMusicName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ViewPager mViewPager;
        public ImageView[] mBannerDots;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mViewPager = (ViewPager) itemView.findViewById(R.id.view_pager);
            // Ten dot views, one for each page index from 0 to 9, looked up from the header
            // layout.
            mBannerDots = new ImageView[10];
            mBannerDots[0] = (ImageView) itemView.findViewById(R.id.iv_dot1);
            mBannerDots[1] = (ImageView) itemView.findViewById(R.id.iv_dot2);
            mBannerDots[2] = (ImageView) itemView.findViewById(R.id.iv_dot3);
            mBannerDots[3] = (ImageView) itemView.findViewById(R.id.iv_dot4);
            mBannerDots[4] = (ImageView) itemView.findViewById(R.id.iv_dot5);
            mBannerDots[5] = (ImageView) itemView.findViewById(R.id.iv_dot6);
            mBannerDots[6] = (ImageView) itemView.findViewById(R.id.iv_dot7);
            mBannerDots[7] = (ImageView) itemView.findViewById(R.id.iv_dot8);
            mBannerDots[8] = (ImageView) itemView.findViewById(R.id.iv_dot9);
            mBannerDots[9] = (ImageView) itemView.findViewById(R.id.iv_dot10);
        }
    }
}
