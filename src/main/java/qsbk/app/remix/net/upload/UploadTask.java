package qsbk.app.remix.net.upload;

/**
 * One video waiting in the upload queue, with its state: 0 waiting, 1 uploading, 2 done,
 * 3 failed.
 */
public class UploadTask {

    private final long mId;
    private final String mContent;
    private volatile int mState;

    public UploadTask(long videoId, String content) {
        mId = videoId;
        mContent = content;
    }

    public long getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isWaiting() {
        return mState == 0;
    }

    public boolean isUploading() {
        return mState == 1;
    }
}
