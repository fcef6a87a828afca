/*
 * Plays one music track at a time, app-wide, for list screens that show per-track play state and
 * cache progress. A caller calls setMusic to load a track, which it streams while caching it or
 * reads from a local file if one exists. It then uses play, pause and stop to drive a single
 * reused VideoPlayer. Each state change also flips the Music object's own playing flag and fires
 * onNotifyItemChanged, so a list can redraw. Errors trigger reloads through setMusic. The track,
 * the player and the one listener are shared state until release clears them.
 */
package qsbk.app.remix.a;

import android.content.Context;
import android.text.TextUtils;

import qsbk.app.core.d.Logger;
import qsbk.app.core.d.NetworkManager;
import qsbk.app.core.d.StorageUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class MusicPlayer {
    private static final String TAG = MusicPlayer.class.getSimpleName();
    /**
     * Created lazily on first getInstance without locking, and held for the life of the process,
     * so every caller shares the same track, player and listener.
     */
    private static MusicPlayer mInstance;

    /**
     * Null until the first valid setMusic, and null again after release. Otherwise one player is
     * reused for every track.
     */
    private VideoPlayer mVideoPlayer;
    private Context mContext;
    private Music mMusic;
    /**
     * Only one listener is kept: setting a new one replaces the previous one, and release sets it
     * back to null.
     */
    private ProgressUpdateListener mProgressUpdateListener;

    /**
     * onNotifyItemChanged follows each play, pause or stop. onProgressUpdate reports cache
     * progress against a maximum of 100. onCompletion fires the first time an uncached track has
     * played to its end.
     */
    public interface ProgressUpdateListener {
        void onNotifyItemChanged();

        void onProgressUpdate(int currentProgress, int maxProgress);

        void onCompletion();
    }

    private MusicPlayer(){
        mContext = AppController.getAppContext();
    }

    public static MusicPlayer getInstance(){
        if(null == mInstance){
            mInstance = new MusicPlayer();
        }
        return mInstance;
    }

    /**
     * Does nothing until setMusic has created a player. The Music flag is updated along with the
     * player so the listener's redraw shows the new state.
     */
    public void play(){
        if(null != mVideoPlayer){
            mVideoPlayer.start();
            mMusic.setPlaying();

            if (null != mProgressUpdateListener) {
                mProgressUpdateListener.onNotifyItemChanged();
            }
        }
    }

    public void pause(){
        if(null != mVideoPlayer){
            mVideoPlayer.pause();
            mMusic.setPause();

            if (null != mProgressUpdateListener) {
                mProgressUpdateListener.onNotifyItemChanged();
            }
        }
    }

    public void setOnProgressUpdateListener(ProgressUpdateListener listener) {
        this.mProgressUpdateListener = listener;
    }


    /**
     * mMusic is null-checked here because setMusic calls stop before any track has ever been set.
     */
    public void stop(){
        if(null != mVideoPlayer){
            mVideoPlayer.stop();
            if (null != mMusic) {
                mMusic.setPause();
                if (null != mProgressUpdateListener) {
                    mProgressUpdateListener.onNotifyItemChanged();
                }
            }
        }
    }

    public void setMusic(Music music){
        // Stopping first marks the outgoing track as paused and notifies the listener while mMusic
        // still refers to it, before it is replaced.
        stop();
        mMusic = music;
        mMusic.reset();

        if(null != mMusic && mMusic.isValid()){
            if (null == mVideoPlayer) {
                mVideoPlayer = VideoPlayer.create();
            }
            // If the player cannot be created, a stats event and a toast are sent and the method
            // returns. mMusic stays set to the new track, but nothing is prepared.
            if(null == mVideoPlayer){
                com.qiushibaike.statsdk.i.onEvent(mContext, "player_create_failed", "music play");
                ToastUtils.Short(R.string.music_list_player_fail);
                return;
            }
            // Listeners are registered again on every setMusic, so they always use the current
            // mMusic. Info category 1 is cache progress as a percentage: for example, progress 45
            // becomes onProgressUpdate(45, 100).
            mVideoPlayer.setOnInfoListener(new VideoPlayer.e() {
                @Override
                public void onInfo(VideoPlayer player, int cate, int progress) {
                    switch (cate) {
                        case 1:
                            Logger.d(TAG, " music cache progress "+ progress);
                            if (null != mProgressUpdateListener) {
                                mProgressUpdateListener.onProgressUpdate(progress, 100);
                            }
                            break;
                    }
                }
            });
            mVideoPlayer.setOnErrorListener(new VideoPlayer.c() {
                @Override
                public void onError(VideoPlayer player, int cate, int extra) {
                    switch (cate) {
                        default:
                            ToastUtils.Short(mContext.getString(R.string.video_record_load_music_fail));
                            break;
                        // For category 2, the track's local cache file is deleted and the same
                        // track is loaded again through setMusic.
                        case 2:
                            if (null != mMusic) {
                                mMusic.deleteLocalCacheFile();
                                setMusic(mMusic);
                            }
                            break;
                        // Categories 3 and 4 retry only when the network is available; otherwise a
                        // toast is shown and nothing is retried. Every category, including retried
                        // ones, is reported to stats after the switch.
                        case 3:
                        case 4:
                            if (!NetworkManager.getInstance().isNetworkAvailable()) {
                                ToastUtils.Short(R.string.network_not_well);
                                break;
                            }
                            if (null != mMusic) {
                                setMusic(mMusic);
                            }
                            break;
                    }
                    com.qiushibaike.statsdk.i.onEvent(mContext, "music_load_error", cate+"", extra+"", "", "");
                }
            });
            mVideoPlayer.setOnCompletionListener(new VideoPlayer.b() {
                @Override
                public void onCompletion(VideoPlayer player) {
                    // The isCacheCompleted check makes the save and the onCompletion callback
                    // happen once per track. Later passes find the flag already set and do
                    // nothing.
                    if (!mMusic.isCacheCompleted()) {
                        mMusic.setCacheCompleted(true);
                        mMusic.saveToLocal();
                        if (null != mProgressUpdateListener) {
                            mProgressUpdateListener.onCompletion();
                        }
                    }
                }
            });

            // A local file is used when it exists. Otherwise the track streams from song_url, with
            // a cache file path under the music cache root. That folder is created first so the
            // cache file has a directory to go in.
            String path = mMusic.getLocalFilePathIfExist();
            if (!TextUtils.isEmpty(path)) {
                mVideoPlayer.setDataSource(path);
            } else {
                StorageUtils.createFolder(RemixPaths.getMusicCacheRoot());
                mVideoPlayer.setDataSource(mMusic.song_url, MediaCacheUtils.getCacheMusicFilePath(mMusic.song_url));
            }
            // prepareAsync returns before the player is ready, yet the track is flagged as playing
            // straight away, without a listener notification.
            mVideoPlayer.prepareAsync();
            mVideoPlayer.setLoop(-1);
            mMusic.setPlaying();
        }
    }

    /**
     * Returns an empty string when no track is loaded, so callers can compare ids without a null
     * check.
     */
    public String getMusicId(){
        return null != mMusic?mMusic.id:"";
    }

    /**
     * Clears state only if a player exists. Afterwards setMusic creates a fresh player, and the
     * listener must be set again.
     */
    public void release(){
        if(null != mVideoPlayer){
            mVideoPlayer.release();
            mVideoPlayer = null;
            mMusic = null;
            mProgressUpdateListener = null;
        }
    }
}
