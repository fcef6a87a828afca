package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.l;
import qsbk.app.remix.R;
import qsbk.app.remix.a.m;
import qsbk.app.remix.a.r;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.widget.CircleProgressView;

/**
 * Music rows with at most one selected row at a time. The selection is tracked by its index and by
 * the progress view of its row.
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {
    public static final int REQUEST_MUSIC_DETAIL = 10001;
    private final String mFrom;

    private List<Music> mItems;
    private final Context mContext;
    private CircleProgressView mSelectedProgressView;
    /**
     * -1 means no row is selected.
     */
    private int mSelectedItem = -1;
    private Music mSelectedMusic = null;
    private m mMusicPlayerManager;

    public MusicListAdapter(Context context, List<Music> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
        mMusicPlayerManager = m.getInstance();
    }

    private void hideProgressBar(CircleProgressView progressView) {
        progressView.setVisibility(View.GONE);
    }

    private void showProgressBar(CircleProgressView progressView) {
        if (progressView.getVisibility() != View.VISIBLE) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_music_list, parent, false);
        return new MusicViewHolder(v);
    }

    /**
     * Stops and releases the shared player.
     */
    public void stopMusic() {
        if (mMusicPlayerManager != null){
            mMusicPlayerManager.stop();
            mMusicPlayerManager.release();
        }
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        final Music music = mItems.get(position);

        r.loadMusic(holder.mImage, music);

        // For the selected row, a progress ring shows while the track is uncached and the network
        // is available. Offline, the play icon shows instead.
        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;
            holder.ivMusicAction.setVisibility(View.VISIBLE);
            if (!music.isCacheCompleted()) {
                showProgressBar(holder.mProgressView);
                // Starts the ring at 2 before any progress update arrives.
                holder.mProgressView.setProgress(2L);
                if (l.getInstance().isNetworkAvailable()) {
                    showProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.GONE);
                } else {
                    hideProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.VISIBLE);
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                }
            } else {
                hideProgressBar(holder.mProgressView);
                if (music.isPause()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                } else {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                }
            }
        } else {
            hideProgressBar(holder.mProgressView);
            holder.ivMusicAction.setVisibility(View.VISIBLE);
            holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
        }
        holder.mMusicName.setText(music.name);
        holder.tvAuthor.setText(music.author);

        holder.btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated fast taps are ignored.
                if (!r.isFastDoubleClick()) {
                    // Playback stops and the selected track is saved before leaving.
                    mMusicPlayerManager.stop();
                    saveToLocal();
                    // mContext must be an Activity here. From "recorder" the chosen music is
                    // returned under "music"; otherwise the record screen opens. Either way this
                    // screen finishes.
                    Activity activity = (Activity) mContext;
                    if ("recorder".equals(mFrom)) {
                        Intent intent = new Intent();
                        intent.putExtra("music", music);
                        activity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        r.toVideoRecord(mContext, music);
                    }
                    activity.finish();
                }
            }
        });
        holder.btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is paused before the detail screen opens with REQUEST_MUSIC_DETAIL.
                if (music.isPlaying()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                    mMusicPlayerManager.pause();
                }
                r.toMusicDetail(mContext, music, "music_list", REQUEST_MUSIC_DETAIL);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!r.isFastDoubleClick()) {
                    // Switching rows saves the previously selected track first, if any.
                    if (mSelectedItem != position) {
                        if (mSelectedItem != -1) {
                            saveToLocal();
                        }
                        mSelectedProgressView = holder.mProgressView;
                        playMusic(music, position);
                    } else {
                        // Play and pause toggle only when the track is fully cached and the player
                        // holds this music id. Otherwise playback restarts through playMusic.
                        if (music.isCacheCompleted() && music.id.equals(mMusicPlayerManager.getMusicId())) {
                            //缓存完成 暂停或播放
                            hideProgressBar(holder.mProgressView);
                            holder.ivMusicAction.setVisibility(View.VISIBLE);
                            if (music.isPlaying()) {
                                holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                                mMusicPlayerManager.pause();
                            } else {
                                holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                                mMusicPlayerManager.play();
                            }
                        } else {
                            //缓存进行中 开始
                            playMusic(music, position);
                            holder.ivMusicAction.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Installs the listener before the selection index changes. The redraw at the end uses the new
     * index.
     */
    private void playMusic(final Music music, int position) {
        mSelectedMusic = music;
        mMusicPlayerManager.setMusic(music);
        mMusicPlayerManager.setOnProgressUpdateListener(new m.a() {
                    @Override
                    public void onNotifyItemChanged() {
                        notifyItemChanged(mSelectedItem);
                    }

                    @Override
                    public void onProgressUpdate(int pro, int max) {
                        mSelectedProgressView.setProgress(pro);
                        // The track counts as cached once pro reaches max, e.g. 100 of 100.
                        music.setCacheCompleted(pro >= max);
                        if (music.isCacheCompleted()) {
                            notifyItemChanged(mSelectedItem);
                        }
                    }

                    @Override
                    public void onCompletion() {
                        // Marks the track cached on completion if progress never reached max, then
                        // saves it and redraws the row.
                        if (!mSelectedMusic.isCacheCompleted()) {
                            mSelectedMusic.setCacheCompleted(true);
                            saveToLocal();
                            notifyItemChanged(mSelectedItem);
                        }
                    }
        });
        mSelectedItem = position;
        notifyItemChanged(mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Finds the selected music again by equals after the list changes, and stores the selected
     * instance back so its state is kept. If it is not found, the selection is cleared.
     */
    public void notifySelectedMusic() {
        if (mItems != null && mSelectedMusic != null) {
            int index = mItems.indexOf(mSelectedMusic);
            if (index != -1) {
                mItems.set(index, mSelectedMusic);
                mSelectedItem = index;
            } else {
                mSelectedItem = -1;
            }
        }
    }

    private void saveToLocal() {
        // The bounds check covers -1 and an index left stale by a shorter list.
        if (mSelectedItem >= 0 && mSelectedItem < mItems.size()) {
            mItems.get(mSelectedItem).saveToLocal();
        }
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mImage;
        public ImageView ivMusicAction;
        public TextView mMusicName;
        public CircleProgressView mProgressView;
        public TextView tvAuthor;
        public ImageView btnRecord;
        public ImageView btnDetail;

        public MusicViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            ivMusicAction = (ImageView) itemView.findViewById(R.id.iv_music_action);
            mProgressView = (CircleProgressView) itemView.findViewById(R.id.progress_view);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_author);
            btnRecord = (ImageView) itemView.findViewById(R.id.iv_record);
            btnDetail = (ImageView) itemView.findViewById(R.id.iv_music_detail);
        }
    }
}
