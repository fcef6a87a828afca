/*
 * Shows the videos for a music detail page as thumbnails with their vote count and a badge on
 * recommended ones, and passes taps to an AdapterView.OnItemClickListener.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;

public class MusicDetailVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Video> mItems;
    private AdapterView.OnItemClickListener mListener;


    public MusicDetailVideoAdapter(Context context, List<Video> items) {
        mItems = items;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_music_detail_video, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        final ViewHolder holder = (ViewHolder) h;
        final Video item = mItems.get(position);
        // Every thumbnail gets the same aspect ratio from Video.getRatio, so all cells share one
        // shape.
        holder.mImage.setAspectRatio(Video.getRatio());
        AppUtils.loadVideoImage(holder.mImage, item);
        holder.mLikeCountTV.setText(item.vote_count + "");
        //加精标签
        holder.mRecommendIV.setVisibility(item.recommend_flag == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps go to the listener with a null parent, the bound position and id 0; with no
                // listener set, taps are ignored.
                if (mListener != null) mListener.onItemClick(null, v, position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public TextView mLikeCountTV;
        public ImageView mRecommendIV;

        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mLikeCountTV = (TextView) itemView.findViewById(R.id.tv_like_count);
            mRecommendIV = (ImageView) itemView.findViewById(R.id.iv_recommend);
        }
    }

    /**
     * Can be set after rows are bound, since the click handler reads mListener only at tap time.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }
}
