/*
 * Lists music as RecyclerView rows and previews the tapped track through the shared MusicPlayer
 * instance. At most one row is selected at a time; the adapter holds its position (mSelectedItem,
 * -1 for none), its Music and its row's progress ring. Tapping a row starts playback through
 * playMusic. The player callbacks fill the ring, mark the track cached and rebind the row, which
 * then shows a play or pause icon in place of the ring. The record button hands the music back to
 * the calling screen or opens recording, and the detail button pauses playback before opening the
 * detail screen.
 */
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

import qsbk.app.core.d.NetworkManager;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.MusicPlayer;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.widget.CircleProgressView;

/**
 * 音乐列表RecycleView的适配器
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {
    private static final String TAG = MusicListAdapter.class.getSimpleName();

    /**
     * Request code given to the detail screen so that the host can match the result it returns.
     */
    public static final int REQUEST_MUSIC_DETAIL = 10001;

    private List<Music> mItems;
    private final Context mContext;
    private final String mFrom;

    private MusicPlayer mMusicPlayerManager;
    /**
     * Ring of the selected row's holder; the progress callback writes into it, so every bind and
     * tap of that row refreshes it.
     */
    private CircleProgressView mSelectedProgressView;
    /**
     * -1 means no row is selected; saveToLocal and notifySelectedMusic both depend on this.
     */
    private int mSelectedItem = -1;
    private Music mSelectedMusic = null;

    public MusicListAdapter(Context context, List<Music> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
        mMusicPlayerManager = MusicPlayer.getInstance();
    }

    private void hideProgressBar(CircleProgressView progressView) {
        progressView.setVisibility(View.GONE);
    }

    private void playMusic(final Music music, int pos) {
        mSelectedMusic = music;
        mMusicPlayerManager.setMusic(music);
        // The listener captures this music, so progress marks it cached even after the selection
        // moves, whereas onCompletion acts on mSelectedMusic.
        mMusicPlayerManager.setOnProgressUpdateListener(new MusicPlayer.ProgressUpdateListener() {

            @Override
            public void onProgressUpdate(int position, int total) {
                mSelectedProgressView.setProgress(position);
                // The track counts as cached once the reported position reaches the total: 1000 of
                // 1000 marks it and rebinds the row to show its icon, while 500 of 1000 only moves
                // the ring.
                music.setCacheCompleted(position >= total);
                if (music.isCacheCompleted()) {
                    notifyItemChanged(mSelectedItem);
                }
            }

            @Override
            public void onNotifyItemChanged() {
                notifyItemChanged(mSelectedItem);
            }

            @Override
            public void onCompletion() {
                // The guard skips the save and rebind when a progress update has already marked
                // the track cached.
                if (!mSelectedMusic.isCacheCompleted()) {
                    mSelectedMusic.setCacheCompleted(true);
                    saveToLocal();
                    notifyItemChanged(mSelectedItem);
                }
            }
        });
        // Set after the listener is in place and before the notify, so the rebind treats pos as
        // selected and shows the ring.
        mSelectedItem = pos;
        notifyItemChanged(mSelectedItem);
    }

    private void saveToLocal() {
        // The bounds check covers no selection (-1) and a selection past the end of a shortened
        // list.
        if (mSelectedItem >= 0 && mSelectedItem < mItems.size()) {
            mItems.get(mSelectedItem).saveToLocal();
        }
    }

    private void showProgressBar(CircleProgressView progressView) {
        if (progressView.getVisibility() != View.VISIBLE) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * 替换成已经选中的Music对象
     */
    public void notifySelectedMusic() {
        if (mItems == null || mSelectedMusic == null) {
            return;
        }
        // indexOf relies on Music equality; the held instance replaces the matching list element
        // so that its cache and play state show on rebind. Callers must notify the adapter
        // themselves.
        int index = mItems.indexOf(mSelectedMusic);
        if (index != -1) {
            mItems.set(index, mSelectedMusic);
            mSelectedItem = index;
        } else {
            // The selected music is no longer in the list, so no row is treated as selected.
            mSelectedItem = -1;
        }
    }

    public void stopMusic() {
        if (mMusicPlayerManager != null){
            mMusicPlayerManager.stop();
            mMusicPlayerManager.release();
        }
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int pos) {
        final Music music = mItems.get(pos);

        AppUtils.loadMusic(holder.mImage, music);
        // Every branch sets the ring and icon explicitly, because holders are recycled between
        // selected and unselected rows.
        if (mSelectedItem == pos) {
            mSelectedProgressView = holder.mProgressView;
            holder.ivMusicAction.setVisibility(View.VISIBLE);
            // For a cached track there is no ring, and the icon shows what a tap would do: play
            // when paused, pause otherwise.
            if (music.isCacheCompleted()) {
                hideProgressBar(holder.mProgressView);
                if (music.isPause()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                } else {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                }
            } else {
                showProgressBar(holder.mProgressView);
                // The ring starts at a fixed 2 until the first progress callback writes the real
                // position.
                holder.mProgressView.setProgress(2);
                // Online, only the ring shows while the track loads; offline, the ring is hidden
                // and a play icon is shown instead.
                if (NetworkManager.getInstance().isNetworkAvailable()) {
                    showProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.GONE);
                } else {
                    hideProgressBar(holder.mProgressView);
                    holder.ivMusicAction.setVisibility(View.VISIBLE);
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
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
                if (AppUtils.isFastDoubleClick()) {
                    return;
                }
                // Playback stops and the selected row's music is saved before leaving; the context
                // must be an Activity for the cast below.
                mMusicPlayerManager.stop();
                saveToLocal();
                Activity activity = (Activity) mContext;
                // Opened from the recorder, the music goes back as the "music" extra with
                // RESULT_OK; otherwise the recording screen is opened. Both paths finish this
                // screen.
                if ("recorder".equals(mFrom)) {
                    Intent intent = new Intent();
                    intent.putExtra("music", music);
                    activity.setResult(Activity.RESULT_OK, intent);
                } else {
                    AppUtils.toVideoRecord(mContext, music);
                }
                activity.finish();
            }
        });
        holder.btnDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pauses a playing preview and shows the play icon before the detail screen opens.
                if (music.isPlaying()) {
                    holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                    mMusicPlayerManager.pause();
                }
                AppUtils.toMusicDetail(mContext, music, "music_list", REQUEST_MUSIC_DETAIL);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppUtils.isFastDoubleClick()) {
                    return;
                }
                // On a new row, the previous selection's music is saved first; then the tapped row
                // takes over the ring and starts playing.
                if (mSelectedItem != pos) {
                    if (mSelectedItem != -1) {
                        saveToLocal();
                        // rebound unselected, as the tapped row becomes the selection
                        notifyItemChanged(mSelectedItem);
                    }
                    mSelectedProgressView = holder.mProgressView;
                    playMusic(music, pos);
                } else {
                    // On the same row, playback restarts when the track is not fully cached or the
                    // player holds another music id; otherwise the tap toggles between pause and
                    // play.
                    if (!music.isCacheCompleted() || !music.id.equals(mMusicPlayerManager.getMusicId())) {
                        playMusic(music, pos);
                        // The icon stays hidden while the ring shows loading.
                        holder.ivMusicAction.setVisibility(View.GONE);
                    } else {
                        hideProgressBar(holder.mProgressView);
                        holder.ivMusicAction.setVisibility(View.VISIBLE);
                        if (music.isPlaying()) {
                            holder.ivMusicAction.setImageResource(R.drawable.ic_music_play);
                            mMusicPlayerManager.pause();
                        } else {
                            holder.ivMusicAction.setImageResource(R.drawable.ic_music_pause);
                            mMusicPlayerManager.play();
                        }
                    }
                }
            }
        });
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_music_list, parent, false);
        return new MusicViewHolder(v);
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public ImageView ivMusicAction;
        public CircleProgressView mProgressView;
        public TextView mMusicName;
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
