/*
 * Stand-in for the video tool library's editor (qsbk.app.ye.videotools), an encoder, that is a
 * renderer that can't be had: on start it writes the target file from the clips (joined as they
 * are; music, filters, watermark, crop and bit rate are taken but not rendered), reporting the
 * progress and then the completion, or an error when a clip can't be read or the target written.
 */
package qsbk.app.ye.videotools.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.videotools.a.q;

public class VideoEditer {

    public interface OnCompletionListener {
        void onCompletion(VideoEditer editer);
    }

    public interface OnErrorListener {
        void onError(VideoEditer editer, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(VideoEditer editer, int current, int duration);
    }

    private final List<String> mSources = new ArrayList<>();
    private String mTarget;
    private volatile boolean mStopped;
    private volatile OnCompletionListener mOnCompletion;
    private volatile OnErrorListener mOnError;
    private volatile OnProgressListener mOnProgress;

    public static VideoEditer create() {
        return new VideoEditer();
    }

    public static VideoEditer create(String cameraInfo) {
        return new VideoEditer();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnError = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgress = listener;
    }

    public void addDataSource(String path) {
        mSources.add(path);
    }

    public void addDataSource(String[] paths, int[] segmentInfos) {
        for (String path : paths) {
            mSources.add(path);
        }
    }

    public void addAudioDataSource(String path) {
    }

    public void setVolumeRate(double rate) {
    }

    public void setFilter(q filter, boolean beauty) {
    }

    public void setFilter(q filter, boolean beauty, int segmentMask) {
    }

    public void addWaterMark(Context context, int margin) {
    }

    public void setTargetPath(String path) {
        mTarget = path;
    }

    public void setBitrate(int bitrate) {
    }

    public void setCropArea(int x, int y, int width, int height) {
    }

    public void setTargetSize(int width, int height) {
    }

    public void prepare() {
        mStopped = false;
    }

    public void start() {
        new Thread("VideoEditer") {
            @Override
            public void run() {
                List<String> sources = new ArrayList<>(mSources);
                long total = 0;
                for (String source : sources) {
                    total += new File(source).length();
                }
                long done = 0;
                try {
                    OutputStream out = new FileOutputStream(mTarget);
                    try {
                        byte[] buf = new byte[8192];
                        for (String source : sources) {
                            InputStream in = new FileInputStream(source);
                            try {
                                for (int n; (n = in.read(buf)) > 0 && !mStopped; ) {
                                    out.write(buf, 0, n);
                                    done += n;
                                    OnProgressListener progress = mOnProgress;
                                    if (progress != null) {
                                        progress.onProgress(VideoEditer.this, (int) done, (int) total);
                                    }
                                }
                            } finally {
                                in.close();
                            }
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException ex) {
                    OnErrorListener error = mOnError;
                    if (error != null && !mStopped) {
                        error.onError(VideoEditer.this, -1, 0);
                    }
                    return;
                }
                OnCompletionListener completion = mOnCompletion;
                if (completion != null && !mStopped) {
                    completion.onCompletion(VideoEditer.this);
                }
            }
        }.start();
    }

    public void stop() {
        mStopped = true;
    }

    public void release() {
        mSources.clear();
    }
}
