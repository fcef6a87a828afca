/*
 * Stand-in for the video tool library's probe (qsbk.app.ye.videotools), which can't be had:
 * reads a media file's size and bit rate through Android's MediaMetadataRetriever.
 */
package qsbk.app.ye.videotools.utils;

import android.media.MediaMetadataRetriever;

public class MediaProbe {

    public boolean mSuccessed;
    public int mVideoBitrate;
    public int mWidth;
    public int mHeight;

    public MediaProbe(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            mVideoBitrate = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            mWidth = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mHeight = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mSuccessed = mWidth > 0 && mHeight > 0;
        } catch (RuntimeException ex) {
            mSuccessed = false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int number(String value) {
        try {
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
