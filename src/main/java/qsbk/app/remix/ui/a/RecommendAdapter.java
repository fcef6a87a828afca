/*
 * Builds a vertical feed with a fixed three-slot head followed by one row for each live entry.
 * Slot 0 is a title above slot 1, which holds a horizontal strip of videos driven by a nested
 * VideoRecommendAdapter; slot 2 is a title above the live rows, which start at position 3.
 * getItemViewType picks a type by position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches on the holder's class. The strip adapter is created on the first
 * strip bind and reused afterwards. The swipe layout stored by setSwipeRefreshLayoutBoth is passed
 * to the strip view when the adapter is attached to it, so it has to be set before that bind.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.a.LocationInfo;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoRecommendRecylerView;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; getItemViewType produces only these three values, and there is no type 2.
     */
    private final static int TYPE_ITEM_VIDEO = 0;
    private final static int TYPE_TAB_BAR = 1;
    private final static int TYPE_ITEM_LIVE = 3;
    private Context mContext;
    /**
     * Must be non-null, because getItemCount calls size on it with no check.
     */
    private List<Video> mLives;
    /**
     * Handed to the strip adapter once, when that adapter is first created.
     */
    private List<Video> mVideos;
    private LocationInfo mLocation;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;
    /**
     * A single inner adapter shared by every strip holder; mVideoRecyclerView records the strip
     * view it was most recently attached to.
     */
    private VideoRecommendAdapter mVideoRecommendAdapter;
    private VideoRecommendRecylerView mVideoRecyclerView;

    public RecommendAdapter(Context context, List<Video> lives, List<Video> videos, LocationInfo location) {
        this.mContext = context;
        this.mLives = lives;
        this.mVideos = videos;
        this.mLocation = location;
    }

    /**
     * Positions 0 and 2 are the only ones getItemViewType maps to the title type, so these two
     * cases cover every title holder.
     */
    private void setTabBarTitle(final TabBarViewHolder holder, int position) {
        switch (position) {
            case 0:
                holder.mTabTitle.setText(mContext.getText(R.string.recommend_video));
                break;
            case 2:
                holder.mTabTitle.setText(mContext.getText(R.string.recommend_live));
                break;
        }
    }

    private void setTabLive(final LiveViewHolder holder, int position) {
        // The position has already been shifted down by 3, and indexes outside mLives are ignored,
        // which leaves the row showing whatever it showed before.
        if (position < 0 || position >= mLives.size()) {
            return;
        }
        final Video video = mLives.get(position);
        holder.mImage.setAspectRatio(0.90f);
        holder.mLocation.setText(video.location);
        holder.mNumTv.setText(mContext.getString(R.string.num_people, video.getVisitorsCount()));
        AppUtils.loadVideoImage(holder.mImage, video, false);
        // A missing author clears the name, so a recycled row does not show the previous author.
        if (video.author != null) {
            holder.mUserName.setText(video.author.name);
        } else {
            holder.mUserName.setText("");
        }
        holder.mContent.setText(video.getContent());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toViewLive(mContext, video, 1009);
            }
        });
        // The decoration appears only when the author has a list_dec_url; otherwise it is hidden,
        // so a recycled row loses an earlier decoration.
        if (video.author != null && !TextUtils.isEmpty(video.author.list_dec_url)) {
            holder.mDecView.setVisibility(View.VISIBLE);
            holder.mDecView.setAspectRatio(0.72f);
            AppUtils.loadGift(holder.mDecView, video.author.list_dec_url, false);
        } else {
            holder.mDecView.setVisibility(View.GONE);
        }
    }

    private void setTabVideo(VideoViewHolder holder) {
        // The inner adapter is built once and attached to each strip holder. Later binds only
        // refresh it, and it keeps reading the mVideos list handed over here.
        if (mVideoRecommendAdapter == null) {
            mVideoRecommendAdapter = new VideoRecommendAdapter(mContext, mVideos, mLocation);
        }
        // Comparing adapters keeps every bind from resetting the layout manager and the scroll
        // offset; a new or recycled holder is set up once here.
        if (holder.mRecyclerView.getAdapter() != mVideoRecommendAdapter) {
            LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.mRecyclerView.setLayoutManager(manager);
            holder.mRecyclerView.setAdapter(mVideoRecommendAdapter);
            mVideoRecyclerView = holder.mRecyclerView;
            mVideoRecyclerView.setSwipeRefreshLayoutBoth(mSwipeRefreshLayoutBoth);
        }
        // Runs on every strip bind, so the strip redraws from the current contents of mVideos.
        mVideoRecommendAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Three head slots plus one row per live entry, counted even when the lists are empty. For
        // example, 4 lives give 7 rows, and positions 3 to 6 bind mLives entries 0 to 3.
        return mLives.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts as a title. Position 0 stays a title when videos exist, and otherwise falls into
        // the position 2 check, where non-empty lives still keep it a title. Position 1 is always
        // the video type. For example, with no videos and some lives, rows 0 and 2 are titles and
        // row 1 is the strip; with both lists empty, rows 0 to 2 all get the video type.
        int viewType = TYPE_TAB_BAR;
        switch (position) {
            case 0:
                if (mVideos != null && !mVideos.isEmpty()) {
                    break;
                }
                // fall through
            case 2:
                if (mLives != null && !mLives.isEmpty()) {
                    break;
                }
                // fall through: a title slot without content gets the video row type
            case 1:
                viewType = TYPE_ITEM_VIDEO;
                break;
            default:
                viewType = TYPE_ITEM_LIVE;
                break;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TabBarViewHolder) {
            setTabBarTitle((TabBarViewHolder) holder, position);
        } else if (holder instanceof VideoViewHolder) {
            setTabVideo((VideoViewHolder) holder);
        } else if (holder instanceof LiveViewHolder) {
            // Subtracting 3 maps the feed position to an index in mLives, skipping the head slots.
            setTabLive((LiveViewHolder) holder, position - 3);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_ITEM_VIDEO:
                View videoView = LayoutInflater.from(mContext).inflate(R.layout.item_video_recyclerview, parent, false);
                holder = new VideoViewHolder(videoView);
                break;
            case TYPE_TAB_BAR:
                View item_tab_bar = LayoutInflater.from(mContext).inflate(R.layout.item_found_tab_bar, parent, false);
                holder = new TabBarViewHolder(item_tab_bar);
                break;
            case TYPE_ITEM_LIVE:
                View videoLive = LayoutInflater.from(mContext).inflate(R.layout.item_live_video, parent, false);
                holder = new LiveViewHolder(videoLive);
                break;
            default:
                // Reached only if a type outside the three constants is requested.
                throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return holder;
    }

    /**
     * Stored for the strip view, which receives it only when the inner adapter is attached, so
     * this must be called before the strip first binds.
     */
    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth swipeRefreshLayoutBoth) {
        mSwipeRefreshLayoutBoth = swipeRefreshLayoutBoth;
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Its own RecyclerView type, which accepts the swipe layout handed over in setTabVideo.
         */
        public VideoRecommendRecylerView mRecyclerView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mRecyclerView = (VideoRecommendRecylerView) itemView.findViewById(R.id.recyclerview);
        }
    }

    public static class LiveViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mImage;
        public TextView mLocation;
        public TextView mContent;
        public TextView mUserName;
        public TextView mNumTv;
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

    public static class TabBarViewHolder extends RecyclerView.ViewHolder {

        public TextView mTabTitle;

        public TabBarViewHolder(View itemView) {
            super(itemView);
            mTabTitle = (TextView) itemView.findViewById(R.id.tab_title);
        }
    }
}
