/*
 * Shows up to five recommended videos as cards, followed by one closing card. A video card opens
 * the recommendation detail screen on the first five videos at the tapped position, adding
 * latitude and longitude when a location is known. With at least nine videos the closing card
 * becomes a 3x3 mosaic of the last nine covers; with one to eight it shows a fixed picture, and
 * both open the all-videos screen. With no videos nothing is bound to the closing card.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.a.LocationInfo;
import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.ui.feed.DiscoverFragment;
import qsbk.app.remix.ui.feed.RecommendDetailActivity;

public class VideoRecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Video> mVideos;

    private float mItemWidth;

    private float mItemHeight;

    private Context mContext;

    private AdapterView.OnItemClickListener mListener;

    private LocationInfo mLocation;

    public VideoRecommendAdapter(Context context, List<Video> videos, LocationInfo location) {
        this.mContext = context;
        this.mVideos = videos;
        this.mLocation = location;
        // Sized so that two and a half cards span the screen after three 9 dp gaps, at a 9:10
        // width to height ratio. At 1080 px and 3 px per dp: (1080 - 81) / 2.5 = 399.6, cut to 399
        // px wide and about 443 px high.
        mItemWidth = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(9) * 3) / 2.5);
        mItemHeight = mItemWidth * 10.0f / 9;
    }

    public static class RecommendViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView tv_location;
        public FrameLayout fl_total;
        public TextView tv_all_videos;
        public ImageView iv_all_videos;
        public ImageView iv_mask;

        public RecommendViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            tv_location = (TextView) itemView.findViewById(R.id.tv_location);
            fl_total = (FrameLayout) itemView.findViewById(R.id.fl_total);
            tv_all_videos = (TextView) itemView.findViewById(R.id.tv_all_videos);
            iv_all_videos = (ImageView) itemView.findViewById(R.id.iv_all_videos);
            iv_mask = (ImageView) itemView.findViewById(R.id.iv_mask);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_video_recommend, null);
        return new RecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecommendViewHolder recommendHolder = (RecommendViewHolder) holder;
        // Only the first five videos get cards; with three videos, positions 0 to 2 are cards and
        // 3 is the closing card.
        if (position >= 0 && position < (mVideos.size() <= 5 ? mVideos.size() : 5)) {
            final Video video = mVideos.get(position);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recommendHolder.mImage.getLayoutParams();
            params.width = (int) mItemWidth;
            params.height = (int) mItemHeight;
            AppUtils.loadVideoImage(recommendHolder.mImage, video, BaseDiscoverFragment.COVER_WIDTH, BaseDiscoverFragment.COVER_HEIGHT, true);
            // A holder that showed the fixed image keeps its image's listener, which would take
            // the tap.
            recommendHolder.mImage.setOnClickListener(null);
            recommendHolder.mImage.setClickable(false);
            recommendHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the same first five videos this row shows, so the
                    // position extra indexes into them.
                    AppController.getInstance().setTempCachedFeeds(mVideos.subList(0, Math.min(5, mVideos.size())));
                    Intent intent = new Intent();
                    intent.setClass(mContext, RecommendDetailActivity.class);
                    intent.putExtra("url", ApiUrls.VIDEO_RECOMMEND);
                    intent.putExtra("position", position);
                    intent.putExtra("page", 1);
                    // A latitude of DiscoverFragment.NON_LOCATION marks a location with no fix, so
                    // coordinates are sent only for a real one.
                    if (mLocation != null && mLocation.latitude != DiscoverFragment.NON_LOCATION) {
                        intent.putExtra("lat", Double.toString(mLocation.latitude));
                        intent.putExtra("lon", Double.toString(mLocation.longitude));
                    }
                    mContext.startActivity(intent);
                }
            });
            recommendHolder.mImage.setVisibility(View.VISIBLE);
            recommendHolder.tv_location.setVisibility(View.VISIBLE);
            recommendHolder.tv_location.setText(video.loc);
            // Holders are reused, so the mosaic and the more-video labels from an earlier
            // closing-card bind are hidden.
            recommendHolder.tv_all_videos.setVisibility(View.GONE);
            recommendHolder.iv_all_videos.setVisibility(View.GONE);
            recommendHolder.fl_total.setVisibility(View.GONE);
            recommendHolder.iv_mask.setVisibility(View.GONE);
            recommendHolder.fl_total.setBackgroundColor(CoreUtils.getInstance().getAppContext().getResources().getColor(R.color.transparent));
        } else if (mVideos.size() >= 9) {
            // 3x3 grid of the last nine video covers, in place of the ones a rebind found
            recommendHolder.fl_total.removeAllViews();
            // Walks the last nine videos, newest first. The cell comes from i % 9: row (i % 9) /
            // 3, column (i % 9) % 3. Any nine consecutive i cover each remainder once, so every
            // cell is filled. With ten videos, i = 9 lands top left and i = 1 in row 0, column 1.
            for (int i = mVideos.size() - 1; i >= mVideos.size() - 9; i--) {
                SimpleDraweeView imageView = new SimpleDraweeView(mContext);
                // Each tile is a third of the card in each direction.
                int width = (int) (mItemWidth / 3);
                int height = (int) (mItemHeight / 3);
                // Added before its params are read, so the FrameLayout supplies default
                // FrameLayout.LayoutParams for the cast.
                recommendHolder.fl_total.addView(imageView);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                params.width = width;
                params.height = height;
                params.topMargin = height * ((i % 9) / 3);
                params.leftMargin = width * ((i % 9) % 3);
                imageView.setLayoutParams(params);
                AppUtils.loadVideoImage(imageView, mVideos.get(i), false);
            }
            recommendHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports a video_more_video event with the user's token, or "0" when the
                    // token is empty.
                    com.qiushibaike.statsdk.i.onEvent(mContext, "video_more_video",
                            TextUtils.isEmpty(CoreUtils.getInstance().getUserInfoProvider().getToken()) ? "0" : CoreUtils.getInstance().getUserInfoProvider().getToken(),
                            "", "", "");
                    Intent intent = new Intent(mContext, AllVideoActivity.class);
                    mContext.startActivity(intent);
                }
            });
            recommendHolder.mImage.setVisibility(View.GONE);
            recommendHolder.tv_location.setVisibility(View.GONE);
            recommendHolder.tv_all_videos.setVisibility(View.VISIBLE);
            recommendHolder.iv_all_videos.setVisibility(View.VISIBLE);
            recommendHolder.fl_total.setVisibility(View.VISIBLE);
            recommendHolder.iv_mask.setVisibility(View.VISIBLE);
        } else if (mVideos.size() > 0) {
            // One to eight videos: a fixed picture replaces the mosaic, and the click goes on the
            // image itself.
            recommendHolder.mImage.setImageResource(R.drawable.discover_all);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recommendHolder.mImage.getLayoutParams();
            params.width = (int) mItemWidth;
            params.height = (int) mItemHeight;
            recommendHolder.mImage.setLayoutParams(params);
            recommendHolder.mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, AllVideoActivity.class);
                    mContext.startActivity(intent);
                }
            });
            recommendHolder.mImage.setVisibility(View.VISIBLE);
            recommendHolder.tv_location.setVisibility(View.GONE);
            recommendHolder.tv_all_videos.setVisibility(View.GONE);
            recommendHolder.iv_all_videos.setVisibility(View.GONE);
            recommendHolder.fl_total.setVisibility(View.GONE);
            recommendHolder.iv_mask.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // At most five video cards plus the closing card: twelve videos give 6, and none give 1.
        return (mVideos.size() <= 5 ? mVideos.size() : 5) + 1;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

}
