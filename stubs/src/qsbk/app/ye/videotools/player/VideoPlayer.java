/*
 * Stand-in for the video tool library's player (qsbk.app.ye.videotools), which can't be had:
 * plays through Android's MediaPlayer. A stream is first downloaded into its cache file, with the
 * progress reported as info 1 (0..100), and then played from there.
 * Errors: 2 = the local file won't play, 3 = no connection, 4 = the download broke off,
 * 1 = the server has no such file.
 */
package qsbk.app.ye.videotools.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayer {

    public interface b {
        void onCompletion(VideoPlayer player);
    }

    public interface c {
        void onError(VideoPlayer player, int cate, int extra);
    }

    public interface e {
        void onInfo(VideoPlayer player, int cate, int progress);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private b mOnCompletion;
    private c mOnError;
    private e mOnInfo;
    private String mPath;
    private String mUrl;
    private boolean mLoop;
    private boolean mPlayWhenReady;
    private boolean mPrepared;
    private volatile Thread mDownload;

    public static VideoPlayer create() {
        return new VideoPlayer();
    }

    public void setOnCompletionListener(b listener) {
        mOnCompletion = listener;
    }

    public void setOnErrorListener(c listener) {
        mOnError = listener;
    }

    public void setOnInfoListener(e listener) {
        mOnInfo = listener;
    }

    public void setDataSource(String path) {
        reset();
        mPath = path;
        mUrl = null;
    }

    public void setDataSource(String url, String cachePath) {
        reset();
        mPath = cachePath;
        mUrl = url;
    }

    /** -1 (or any value but 0) plays the file over and over, telling each pass's end. */
    public void setLoop(int loop) {
        mLoop = loop != 0;
    }

    public void prepareAsync() {
        mPlayWhenReady = true;
        if (mUrl == null) {
            open();
            return;
        }
        final String url = mUrl;
        final String path = mPath;
        mDownload = new Thread("VideoPlayerCache") {
            @Override
            public void run() {
                final int err = download(url, path, this);
                if (mDownload != this) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (err != 0) {
                            error(err, 0);
                        } else {
                            open();
                        }
                    }
                });
            }
        };
        mDownload.start();
    }

    private int download(String url, String path, Thread self) {
        File part = new File(path + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return 1;
                }
                long total = conn.getContentLength();
                long done = 0;
                int last = -1;
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (mDownload != self) {
                            return 0;
                        }
                        out.write(buf, 0, n);
                        done += n;
                        final int p = total > 0 ? (int) (done * 100 / total) : 0;
                        if (p != last && p < 100) {
                            last = p;
                            info(1, p);
                        }
                    }
                } finally {
                    out.close();
                }
                if (total > 0 && done < total) {
                    return 4;
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException ex) {
            part.delete();
            return 3;
        }
        if (!part.renameTo(new File(path))) {
            return 4;
        }
        info(1, 100);
        return 0;
    }

    private void info(final int cate, final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfo != null) {
                    mOnInfo.onInfo(VideoPlayer.this, cate, progress);
                }
            }
        });
    }

    private void error(int cate, int extra) {
        if (mOnError != null) {
            mOnError.onError(this, cate, extra);
        }
    }

    private void open() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mPlayWhenReady) {
                    mp.start();
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletion != null) {
                    mOnCompletion.onCompletion(VideoPlayer.this);
                }
                if (mLoop && mPlayer == mp) {
                    mp.seekTo(0);
                    mp.start();
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(2, what);
                return true;
            }
        });
        try {
            mPlayer.setDataSource(mPath);
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            error(2, 0);
        }
    }

    public void start() {
        mPlayWhenReady = true;
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        mPlayWhenReady = false;
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void stop() {
        pause();
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo(0);
        }
    }

    private void reset() {
        mDownload = null;
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void release() {
        reset();
        mOnCompletion = null;
        mOnError = null;
        mOnInfo = null;
    }
}
