/*
 * Shows a discover feed in a RecyclerView as a grid of video cards, live-stream cards and section
 * tab bars, with an optional header view in front. getItemViewType picks a row kind from each
 * Video's id and flags, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills it in. The header occupies adapter position 0, and getRealPosition converts adapter
 * positions to mItems indexes. When the biu flag is on, video cards show a looping frame animation
 * built by the inner ThumbWorker instead of a static cover. Clicks go to the listener set with
 * setOnItemClickListener.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.ScreenUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.ImageWorker;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.ye.videotools.utils.ThumbNail;

/**
 * 发现Adapter
 */

public class FoundVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType and matched by onCreateViewHolder, which throws for
     * any other value.
     */
    private static final int TYPE_ITEM_VIDEO = 0;
    private static final int TYPE_TAB_BAR = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM_LIVE = 3;
    private static final int TYPE_ITEM_RECOMMEND_VIDEO = 4;

    private List<Video> mItems;
    private Context mContext;
    /**
     * Read once at construction; when true, video cards load an animated thumbnail from the video
     * URL instead of the cover image and count badge.
     */
    private final boolean mBiuEnable;
    /**
     * Half the screen width, and the height is width / 0.75; for a screen 1080 wide this gives 540
     * by 720. ThumbWorker samples its frames at this size.
     */
    private final int mItemWidth;
    private final int mItemHeight;

    private AdapterView.OnItemClickListener mListener;
    private ThumbWorker mImageWorker;
    /**
     * When true, ivLocal stays hidden whatever the item's recommend_flag is.
     */
    private boolean mHideRecommendIcon =false;
    /**
     * When non-null, this view sits at adapter position 0 and moves every item down by one.
     */
    private View mHeaderView = null;

    /**
     * notifyItemInserted(0) lets the RecyclerView shift the existing rows down by one instead of
     * rebinding them all.
     */
    public void addHeader(View headerView){
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public FoundVideoAdapter(Context context, List<Video> items, boolean hideRecommendIcon) {
        mItems = items;
        mContext = context;
        mBiuEnable = AppController.getInstance().isBiuEnable();
        mItemWidth = ScreenUtils.getScreenWidth() / 2;
        mItemHeight = (int) (mItemWidth / 0.75f);
        mImageWorker = new ThumbWorker(mContext, 20);
        mHideRecommendIcon =hideRecommendIcon;
    }

    /**
     * The header is checked first because position 0 has no entry in mItems. After that the order
     * of checks sets precedence: tab ids come before live, live comes before recommended, and
     * anything left is an ordinary video.
     */
    @Override
    public int getItemViewType(int position) {
        // 头部
        if(mHeaderView != null && position == 0){
            return TYPE_HEADER;
        }

        position = getRealPosition(position);
        // Stays 0 when the entry is null, so a null entry is not treated as a tab bar.
        long id = 0;
        if (mItems != null && mItems.get(position) != null) {
            id = mItems.get(position).id;
        }
        if (id == Video.ID_TAB_LIVE || id == Video.ID_TAB_VIDEO) {
            return TYPE_TAB_BAR;
        } else if (mItems.get(position).isLiveVideo()) {
            return TYPE_ITEM_LIVE;
        } else if(mItems.get(position).isRecommendVideo()){
            return TYPE_ITEM_RECOMMEND_VIDEO;
        }else{
            return TYPE_ITEM_VIDEO;
        }
    }

    /**
     * Subtracts one only when a header is present; for example, with a header, adapter position 3
     * maps to mItems index 2.
     */
    public int getRealPosition(int position) {
        if(mHeaderView != null) position -=1;
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        // Ordinary and recommended videos both inflate item_found_video; the recommended holder
        // also looks up tv_location.
        if (viewType == TYPE_ITEM_VIDEO) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_found_video, parent, false);
            vh = new VideoViewHolder(v);
        } else if (viewType == TYPE_ITEM_LIVE) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_live_video, parent, false);
            vh = new LiveViewHolder(v);
        } else if (viewType == TYPE_TAB_BAR) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_found_tab_bar, parent, false);
            vh = new TabViewHolder(v);
        } else if(viewType == TYPE_HEADER){
            // The header holder wraps mHeaderView itself, so no layout is inflated and the view is
            // never bound here.
            vh = new RecyclerView.ViewHolder(mHeaderView) {};
        }else if(viewType == TYPE_ITEM_RECOMMEND_VIDEO){
            v = LayoutInflater.from(mContext).inflate(R.layout.item_found_video, parent, false);
            vh = new RecommendViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int itemViewType = getItemViewType(position);

        //不是头部，则摘掉偏移量
        if(itemViewType != TYPE_HEADER) {
            final int realPosition = getRealPosition(position);
            final Video item = mItems.get(realPosition);

            // RecommendViewHolder extends VideoViewHolder, so recommended items also enter this
            // branch. The cast in the recommended case holds because the view type was chosen by
            // the same isRecommendVideo check.
            if (holder instanceof VideoViewHolder) {

                VideoViewHolder vh = (VideoViewHolder) holder;

                if (item.id == Video.ID_EMPTY_ARTICLE) {
                    // INVISIBLE rather than GONE, so the placeholder still takes up its cell in
                    // the grid.
                    vh.itemView.setVisibility(View.INVISIBLE);
                } else {
                    // Reset because a recycled holder may have been hidden by a placeholder
                    // earlier.
                    vh.itemView.setVisibility(View.VISIBLE);

                    vh.mImage.setAspectRatio(0.75f);

                    if (mBiuEnable) {
                        mImageWorker.loadImage(item.video_url, vh.mImage);
                    } else {
                        if (item.isLiveVideo()) {
                            vh.mNumTv.setText(item.getVisitorsCount() + "");
                            vh.mNumIcon.setImageResource(R.drawable.found_visitor_num_ic);
                            AppUtils.loadVideoImage(vh.mImage, item, false);
                        } else if(!item.isRecommendVideo()) {
                            // Made visible again because a recycled holder may come from a
                            // recommended row that hid them.
                            vh.mNumTv.setVisibility(View.VISIBLE);
                            vh.mNumIcon.setVisibility(View.VISIBLE);
                            // The count is concatenated into a String; passing an int to setText
                            // would be read as a resource id.
                            vh.mNumTv.setText(item.getVoteCount() + "");
                            vh.mNumIcon.setImageResource(R.drawable.found_like_num_ic);
                            AppUtils.loadVideoImage(vh.mImage, item, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT, true);
                        } else {
                            vh.mNumTv.setVisibility(View.GONE);
                            vh.mNumIcon.setVisibility(View.GONE);

                            ((RecommendViewHolder) vh).tvLocation.setText(item.loc);

                            AppUtils.loadVideoImage(vh.mImage, item, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT, true);
                        }
                    }

                    if (item.author != null) {
                        vh.mUserName.setText(item.author.name);
                        AppUtils.loadAvatar(vh.mAvatar, item.author.headurl);
                    }
                    vh.mMusicName.setText(item.getContent());
                    // Shown only when recommend icons are not suppressed and recommend_flag is
                    // non-zero. Both states are set on every bind, so recycled rows do not keep an
                    // old icon.
                    vh.ivLocal.setVisibility(!mHideRecommendIcon && item.recommend_flag != 0 ? View.VISIBLE : View.GONE);

                    // Reports realPosition, an index into mItems rather than the adapter position,
                    // with a null parent and an id of 0.
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onItemClick(null, v, realPosition, 0);
                            }
                        }
                    });
                }

            } else if (holder instanceof LiveViewHolder) {

                LiveViewHolder vh = (LiveViewHolder) holder;
                // Live cards use a 0.9 ratio, whereas video cards use 0.75.
                vh.mImage.setAspectRatio(0.9f);

                vh.mLocation.setText(item.location);
                // Fills the num_people format string with the visitor count.
                vh.mNumTv.setText(mContext.getString(R.string.num_people, item.getVisitorsCount()));
                AppUtils.loadVideoImage(vh.mImage, item, false);

                if (item.author != null) {
                    vh.mUserName.setText(item.author.name);
                }
                vh.mContent.setText(item.getContent());
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemClick(null, v, realPosition, 0);
                        }
                    }
                });


                // The decoration is shown only when the author has a non-empty list_dec_url.
                // Otherwise it is set to GONE so a recycled row drops the previous stream's
                // decoration.
                if (item.author != null && !TextUtils.isEmpty(item.author.list_dec_url)) {
                    vh.mDecView.setVisibility(View.VISIBLE);
                    vh.mDecView.setAspectRatio(0.72f);
                    AppUtils.loadGift(vh.mDecView, item.author.list_dec_url, false);
                } else {
                    vh.mDecView.setVisibility(View.GONE);

                }
            } else if (holder instanceof TabViewHolder) {

                TabViewHolder vh = (TabViewHolder) holder;
                // An id that matches neither tab leaves the title as it was.
                if (item.id == Video.ID_TAB_LIVE) {
                    vh.mTabTitle.setText(mContext.getString(R.string.follow_live));
                } else if (item.id == Video.ID_TAB_VIDEO) {
                    vh.mTabTitle.setText(mContext.getString(R.string.user_works));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One for the header, if present, plus the item count; a null list counts as zero items.
        return (mHeaderView == null ? 0 : 1) + (mItems == null ? 0 : mItems.size());
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Turns a video path into a looping AnimationDrawable of sampled frames sized to the grid
     * cell, using mItemWidth and mItemHeight from the enclosing adapter. Any data that is not a
     * String yields null.
     */
    private class ThumbWorker extends ImageWorker {

        protected ThumbWorker(Context context, int cacheSize) {
            super(context, cacheSize);
        }

        @Override
        protected AnimationDrawable processBitmap(Object data) {
            AnimationDrawable d = null;
            if (data instanceof String) {
                // Asks for 5 frames at cell size. The same count bounds both loops below.
                ThumbNail thumb = ThumbNail.create((String) data, mItemWidth, mItemHeight, 5);
                d = new AnimationDrawable();
                Bitmap[] bitmaps = new Bitmap[5];
                for (int i = 0; i < 5; i++)
                    bitmaps[i] = thumb.getFrame(i);
                // Used as the display duration of every frame added below.
                int rate = thumb.getFrameRate();
                for (int i = 0; i < 5; i++)
                    d.addFrame(new BitmapDrawable(mResources, bitmaps[i]), rate);
                // play the frames back in reverse to loop smoothly
                for (int i = 3; i > 0; i--) {
                    d.addFrame(new BitmapDrawable(mResources, bitmaps[i]), rate);
                }
                d.setOneShot(false);
                // Called only after every frame has been read and wrapped in a BitmapDrawable.
                thumb.release();
            }
            return d;
        }
    }


    /**
     * Looks up each child view once at creation, so binding reuses the references instead of
     * searching the tree again.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mImage;
        public TextView mMusicName;
        public ImageView ivLocal;
        public SimpleDraweeView mAvatar;
        public TextView mUserName;
        public ImageView mNumIcon;
        public TextView mNumTv;



        public VideoViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivLocal = (ImageView) itemView.findViewById(R.id.iv_local);
            mUserName = (TextView) itemView.findViewById(R.id.tv_username);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            mNumIcon = (ImageView) itemView.findViewById(R.id.ic_num);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    public static class RecommendViewHolder extends VideoViewHolder {

        public TextView tvLocation;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location);
        }
    }

    public static class LiveViewHolder extends RecyclerView.ViewHolder {
        public TextView mLocation;
        public TextView mUserName;
        public TextView mNumTv;
        public SimpleDraweeView mImage;
        public TextView mContent;
        public SimpleDraweeView mDecView;

        public LiveViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mLocation = (TextView) itemView.findViewById(R.id.tv_location);
            mContent = (TextView) itemView.findViewById(R.id.tv_content);
            mUserName = (TextView) itemView.findViewById(R.id.tv_username);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
            mDecView = (SimpleDraweeView) itemView.findViewById(R.id.dec_view);
        }

    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {
        public TextView mTabTitle;

        public TabViewHolder(View itemView) {
            super(itemView);
            mTabTitle = (TextView) itemView.findViewById(R.id.tab_title);
        }
    }
}
