/*
 * Holds one shared FIFO of UploadTask entries, keyed by video id, behind synchronized methods. The
 * head of the queue is the task to upload now: peek reads it, removeUploadingQueue drops it, and
 * moveTaskToQueueEnd sends it to the back. Separately, screens register listeners, and the notify
 * methods replay progress and results to them on the main thread.
 */
package qsbk.app.remix.net.upload;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.model.Video;

/**
 * The upload queue, first in first out (a video is queued once: queued again, it goes to the end
 * as waiting), and the uploads' progress and results for the screens that listen.
 */
public class UploadListenerHelper {

    /** A screen that shows the uploads; told on the main thread. */
    public interface UploadStateListener {
        void onUpdateProgress(long videoId, int percent);

        void onUploadResult(boolean success, long videoId, Video video, ArrayList<Video> drafts);
    }

    private static UploadListenerHelper sInstance;

    private final List<UploadTask> mQueue = new ArrayList<>();
    private final List<UploadStateListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile int mProgress;

    public static synchronized UploadListenerHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UploadListenerHelper();
        }
        return sInstance;
    }

    /**
     * A task whose id is already uploading is ignored. Otherwise the older entry is dropped and
     * the new one is appended as waiting. For example, [A waiting, B uploading] plus A gives [B,
     * A], while the same list plus B stays unchanged.
     */
    public synchronized void addTaskToQueue(UploadTask task) {
        for (int i = 0; i < mQueue.size(); i++) {
            UploadTask queued = mQueue.get(i);
            if (queued.getId() == task.getId()) {
                if (queued.isUploading()) {
                    return;
                }
                mQueue.remove(i);
                break;
            }
        }
        task.setState(0);
        mQueue.add(task);
    }

    /**
     * Returns null when the queue is empty. The queue is not changed.
     */
    public synchronized UploadTask peekUploadingQueue() {
        return mQueue.isEmpty() ? null : mQueue.get(0);
    }

    public synchronized void removeUploadingQueue() {
        if (!mQueue.isEmpty()) {
            mQueue.remove(0);
        }
    }

    /**
     * Rotates the head to the back, for example [A, B, C] becomes [B, C, A]. An empty queue is
     * left as is.
     */
    public synchronized void moveTaskToQueueEnd() {
        if (!mQueue.isEmpty()) {
            mQueue.add(mQueue.remove(0));
        }
    }

    /**
     * Tasks in state 2 (done) or 3 (failed) count as neither waiting nor uploading in either
     * check.
     */
    public synchronized boolean isNoWaitingTask() {
        for (UploadTask task : mQueue) {
            if (task.isWaiting()) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isNoWaitingOrUploadingTask() {
        for (UploadTask task : mQueue) {
            if (task.isWaiting() || task.isUploading()) {
                return false;
            }
        }
        return true;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    /**
     * Not synchronized with the queue. Listeners are meant to be added and removed on the main
     * thread, where the notify callbacks also run.
     */
    public void addListener(UploadStateListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(UploadStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Progress is a whole percent here, unlike the 0.0-1.0 fraction that IUploadListener receives.
     */
    public void notifyUpdateProgress(final long videoId, final int percent) {
        mProgress = percent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop walks over a copy, so a listener that removes itself during its
                // callback does not disturb the iteration.
                for (UploadStateListener listener : new ArrayList<>(mListeners)) {
                    listener.onUpdateProgress(videoId, percent);
                }
            }
        });
    }

    public void notifyUploadResult(final boolean success, final long videoId, final Video video, ArrayList<Video> drafts) {
        // The drafts are copied now, on the caller's thread. Later changes the caller makes to its
        // list therefore do not reach the listeners. A null list stays null.
        final ArrayList<Video> copy = drafts != null ? new ArrayList<>(drafts) : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadStateListener listener : new ArrayList<>(mListeners)) {
                    listener.onUploadResult(success, videoId, video, copy);
                }
            }
        });
    }
}
