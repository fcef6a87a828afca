/*
 * Plays one video path at a time through a single MediaPlayer, onto a TextureView under a cover
 * image. setVideoPath creates or resets the player and prepares it asynchronously and looping.
 * onPrepared starts it unless the can-play listener refuses, and onInfo hides the cover at the
 * first rendered frame. The texture's Surface reaches the player whichever of the two exists
 * first. While playing, a runnable reports progress every 200 ms. stop forgets the path but keeps
 * the player, and release frees it.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import qsbk.app.core.d.Logger;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;

/**
 * A full-screen video of the feed, played in a loop through Android's MediaPlayer, with the
 * video's cover over it until its first frame is drawn. A tap pauses or goes on (unless the single-click listener
 * takes it), a double tap goes to the double-click listener.
 */
public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = VideoPlayerView.class.getSimpleName();
    /**
     * Milliseconds between progress reports while playing.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /** Every player view alive, to tell whether any of them plays. */
    private static final Set<VideoPlayerView> ALL = Collections.newSetFromMap(new WeakHashMap<VideoPlayerView, Boolean>());

    /** True when it took the tap. */
    public interface OnSingleClickListener {
        boolean singleClick();
    }

    public interface OnDoubleClickListener {
        void doubleClick();
    }

    /**
     * Asked in setVideoPath and again in onPrepared; returning false keeps the video from
     * starting.
     */
    public interface VideoCanPlayListener {
        boolean isVideoCanPlay();
    }

    /**
     * onBufferingStart(0, 0) fires when preparing starts, onBufferingEnd when prepared,
     * hideProgress after an error, and onUserPause(true/false) when a tap pauses or resumes.
     */
    public interface OnProgressUpdateListener {
        void hideProgress();

        void onBufferingStart(int milliseconds, int bufferPercentage);

        void onBufferingEnd();

        void onProgressUpdate(int milliseconds, int duration);

        void onCompletion();

        void onUserPause(boolean isUserPause);
    }

    private final TextureView mTextureView;
    private final SimpleDraweeView mCover;
    private final GestureDetector mGestureDetector;
    /**
     * Created lazily by setVideoPath, reused through reset, and null again only after release.
     */
    private MediaPlayer mPlayer;
    /**
     * Exists only between the texture's available and destroyed callbacks.
     */
    private Surface mSurface;
    /**
     * The source being played; stop sets it to null, so the same path given again is prepared
     * anew.
     */
    private String mPath;
    /**
     * True from onPrepared until the next reset; start and pause are guarded by it, since the
     * player only accepts them once prepared.
     */
    private boolean mPrepared;
    /**
     * Applied at every start as well as by setVolumeRate, so a new player gets the last rate.
     */
    private double mVolumeRate = 1.0;

    private OnSingleClickListener mSingleClickListener;
    private OnDoubleClickListener mDoubleClickListener;
    private VideoCanPlayListener mCanPlayListener;
    private OnProgressUpdateListener mProgressListener;

    /**
     * Reschedules itself only while playing, so a pause ends the loop and start posts it again.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isVideoPlaying()) {
                if (mProgressListener != null) {
                    mProgressListener.onProgressUpdate(mPlayer.getCurrentPosition(), mPlayer.getDuration());
                }
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept in a weak-keyed set, so views that are collected drop out without being removed.
        ALL.add(this);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCover = new SimpleDraweeView(context);
        // Added after the texture, so the cover is drawn above it until hidden.
        addView(mCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap window, so a double tap does not
                // also pause.
                onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleClickListener != null) {
                    mDoubleClickListener.doubleClick();
                }
                return true;
            }
        });
    }

    public void setOnSingleClickListener(OnSingleClickListener listener) {
        mSingleClickListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mDoubleClickListener = listener;
    }

    public void setVideoCanPlayListener(VideoCanPlayListener listener) {
        mCanPlayListener = listener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mProgressListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /** The cover of the video. */
    public void setViewContent(Video video) {
        AppUtils.loadVideoImage(mCover, video.pic_url);
    }

    /** Plays the video at path, unless the can-play listener says no; the same path goes on. */
    public void setVideoPath(String path) {
        // An empty path or a refusal returns without touching the current player.
        if (TextUtils.isEmpty(path) || (mCanPlayListener != null && !mCanPlayListener.isVideoCanPlay())) {
            return;
        }
        // For the same path, a prepared but paused video resumes. One still preparing is left
        // alone, since onPrepared will start it.
        if (path.equals(mPath) && mPlayer != null) {
            if (mPrepared && !mPlayer.isPlaying()) {
                start();
            }
            return;
        }
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnCompletionListener(this);
        } else {
            // reset returns the player to its idle state so a new data source can be set.
            mPlayer.reset();
        }
        // Cleared before the new source, so taps and isVideoPlaying ignore the player until
        // onPrepared.
        mPrepared = false;
        mPath = path;
        try {
            mPlayer.setDataSource(path);
            mPlayer.setLooping(true);
            // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            mPlayer.prepareAsync();
            if (mProgressListener != null) {
                mProgressListener.onBufferingStart(0, 0);
            }
        } catch (Exception e) {
            Logger.e(TAG, "can't play " + path, e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public boolean hasSetVideoPath() {
        return mPath != null;
    }

    /**
     * Polls every live view in ALL.
     */
    public static boolean isAnyPlaying() {
        for (VideoPlayerView view : ALL) {
            if (view.isVideoPlaying()) {
                return true;
            }
        }
        return false;
    }

    public boolean isVideoPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    /**
     * Removing before posting keeps a single progress loop running when start is called twice.
     */
    private void start() {
        mPlayer.setVolume((float) mVolumeRate, (float) mVolumeRate);
        mPlayer.start();
        removeCallbacks(mProgressUpdater);
        post(mProgressUpdater);
    }

    private void onSingleTap() {
        // The single-click listener takes the tap when it returns true; until the player is
        // prepared, a tap does nothing.
        if ((mSingleClickListener != null && mSingleClickListener.singleClick()) || mPlayer == null || !mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            pause(true);
        } else {
            start();
            if (mProgressListener != null) {
                mProgressListener.onUserPause(false);
            }
        }
    }

    /** Pauses; isUserPause tells the listener it was the user's tap. */
    public void pause(boolean isUserPause) {
        // The listener hears of a user pause even when nothing was playing.
        if (isVideoPlaying()) {
            mPlayer.pause();
        }
        if (isUserPause && mProgressListener != null) {
            mProgressListener.onUserPause(true);
        }
    }

    /** Stops and forgets the path; the cover shows again. */
    public void stop() {
        // Keeps the player for reuse; the cover shows again until the next first frame.
        removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            mPlayer.reset();
        }
        mPrepared = false;
        mPath = null;
        clearCoverView();
    }

    /**
     * After this, the next setVideoPath builds a fresh MediaPlayer.
     */
    public void release() {
        stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** Puts the cover back over the last frame. */
    public void clearCoverView() {
        // Only shows the cover; the next rendering-start info hides it again.
        mCover.setVisibility(VISIBLE);
    }

    public void setVolumeRate(double rate) {
        mVolumeRate = rate;
        if (mPlayer != null) {
            mPlayer.setVolume((float) rate, (float) rate);
        }
    }

    /** The frame shown now (the cover before the video plays), or null before layout. */
    public Bitmap getCurrentPlayFrame() {
        // Uses the texture's bitmap when available. Otherwise the whole view, cover included, is
        // drawn into a new bitmap; with zero width or height the result is null.
        Bitmap frame = mTextureView.isAvailable() ? mTextureView.getBitmap() : null;
        if (frame == null && getWidth() > 0 && getHeight() > 0) {
            frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(frame));
        }
        return frame;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mProgressListener != null) {
            mProgressListener.onBufferingEnd();
        }
        // With no can-play listener, a prepared video always starts.
        if (mCanPlayListener == null || mCanPlayListener.isVideoCanPlay()) {
            start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e(TAG, "error " + what + "/" + extra + " playing " + mPath);
        stop();
        if (mProgressListener != null) {
            mProgressListener.hideProgress();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The first rendered frame hides the cover; buffering info is also passed on to the
        // listener.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mCover.setVisibility(GONE);
        }
        if (mProgressListener != null) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mProgressListener.onBufferingStart(mp.getCurrentPosition(), extra);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mProgressListener.onBufferingEnd();
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mProgressListener != null) {
            mProgressListener.onCompletion();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Wraps the new texture in a Surface and attaches it if a player already exists.
        mSurface = new Surface(texture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the texture once the surface is detached and
        // released.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
