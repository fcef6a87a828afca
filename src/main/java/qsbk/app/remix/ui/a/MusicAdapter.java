/*
 * Shows music choices for recording with one selected row, whose overlay and circular progress
 * tell whether its audio is still loading or ready. Tapping a row makes it the selection, resets
 * that music if the selection moved, hands it to VideoRecordActivity and rebinds every row.
 * setProgress drives the selected row's progress view while audio loads, and
 * notifyMusicCacheCompleted rebinds so that row can switch to its ready state.
 */
package qsbk.app.remix.ui.a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.NetworkManager;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.MediaCacheUtils;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    private final Context mContext;
    private List<Music> mItems;
    /**
     * Progress view of the selected row, captured on bind and on tap so setProgress can reach it
     * without a rebind.
     */
    private CircleProgressView mSelectedProgressView;
    /**
     * Starts at 1, so the second row is drawn as selected until setSelectedItem or a tap changes
     * it; setSelectedItem does not rebind, so the caller must refresh the list.
     */
    private int mSelectedItem = 1;

    private Drawable checkedOvalOverlayDrawable; //勾
    private Drawable transparentOverlayDrawable; //默认
    private Drawable loadingOvalOverlayDrawable; //加载中的圆圈



    public MusicAdapter(Context context, List<Music> items) {
        this.mContext = context;
        this.mItems = items;

        checkedOvalOverlayDrawable = mContext.getResources().getDrawable(R.drawable.video_record_music_checked);
        loadingOvalOverlayDrawable = mContext.getResources().getDrawable(R.drawable.video_record_music_checked_loading);
        transparentOverlayDrawable = new ColorDrawable(context.getResources().getColor(R.color.transparent));
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Music music = mItems.get(position);
        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;
            // Audio counts as ready if it is cached locally, has a draft whose file exists, or is
            // the empty music; otherwise the row shows the loading overlay with progress 0, and
            // hides the progress when there is no network.
            if(!MediaCacheUtils.isLocalMusicExist(music.song_url) && !(music.hasDraft() && FileUtils.isFileExist(music.draft.path))
                    && !music.isEmptyMusic()){
                AppUtils.loadMusic(holder.mImage, music, loadingOvalOverlayDrawable);
                if(NetworkManager.getInstance().isNetworkAvailable()){
                    holder.mProgressView.setVisibility(View.VISIBLE);
                }else{
                    holder.mProgressView.setVisibility(View.GONE);
                }
                holder.mProgressView.setProgress(0);
            }else{
                AppUtils.loadMusic(holder.mImage, music, checkedOvalOverlayDrawable);
                holder.mProgressView.setVisibility(View.VISIBLE);
                holder.mProgressView.setProgress(100);
            }
            if(music.isPlaying()) holder.ivMusicAction.setVisibility(View.VISIBLE);
            else holder.ivMusicAction.setVisibility(View.GONE);
        } else {
            AppUtils.loadMusic(holder.mImage, music, transparentOverlayDrawable);
            holder.mProgressView.setVisibility(View.GONE);
            holder.ivMusicAction.setVisibility(View.GONE);
        }
        holder.mMusicName.setSelected(mSelectedItem == position);
        holder.mMusicName.setText(music.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only runs when the selection moves; tapping the selected row again still
                // passes the music to chooseMusic but keeps its state. mContext must be a
                // VideoRecordActivity, or the cast below throws ClassCastException.
                if (mSelectedItem != position) {
                    mSelectedItem = position;
                    mSelectedProgressView = holder.mProgressView;
                    mItems.get(position).reset();
                }

                ((VideoRecordActivity) mContext).chooseMusic(mItems.get(position));
                // Rebinds every row so the old selection loses its overlay and progress and the
                // new one gains them.
                notifyDataSetChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.toMusicDetail(mContext, music, "record", MusicListAdapter.REQUEST_MUSIC_DETAIL);
                // Consumed, so the row is not also chosen as a tap.
                return true;
            }
        });
    }

    public void setProgress(int progress) {
        if (mSelectedProgressView != null) 
            mSelectedProgressView.setProgress(progress);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public CircleProgressView mProgressView;
        public TextView mMusicName;
        public ImageView ivMusicAction;

        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mProgressView = (CircleProgressView) itemView.findViewById(R.id.progress_view);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivMusicAction = (ImageView) itemView.findViewById(R.id.iv_music_action);
        }
    }

    /**
     * A full rebind makes the selected row test the cache again, so it can move from loading to
     * checked at 100.
     */
    public void notifyMusicCacheCompleted() {
        notifyDataSetChanged();
    }

    public void setSelectedItem(int selectedItem) {
        this.mSelectedItem = selectedItem;
    }
}
