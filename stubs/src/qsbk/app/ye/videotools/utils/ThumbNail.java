/*
 * Stand-in for the video tool library's thumbnailer (qsbk.app.ye.videotools), which can't be had:
 * takes evenly spaced frames of a video (a file or an http url), scaled to a size, through
 * Android's MediaMetadataRetriever.
 */
package qsbk.app.ye.videotools.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class ThumbNail {

    /** How long each frame shows in an animation of them, in ms. */
    private static final int FRAME_TIME = 160;

    private final Bitmap[] mFrames;

    private ThumbNail(Bitmap[] frames) {
        mFrames = frames;
    }

    public static ThumbNail create(String video, int width, int height, int frameCount) {
        Bitmap[] frames = new Bitmap[frameCount];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (video.startsWith("http")) {
                retriever.setDataSource(video, new HashMap<String, String>());
            } else {
                retriever.setDataSource(video);
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long us = duration != null ? Long.parseLong(duration) * 1000 : 0;
            for (int i = 0; i < frameCount; i++) {
                Bitmap frame = retriever.getFrameAtTime(us * i / frameCount);
                frames[i] = frame != null ? Bitmap.createScaledBitmap(frame, width, height, true) : null;
            }
        } catch (RuntimeException ex) {
            // no frames of it
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return new ThumbNail(frames);
    }

    /** The frame at index, or null when it could not be read. */
    public Bitmap getFrame(int index) {
        return mFrames[index];
    }

    public int getFrameRate() {
        return FRAME_TIME;
    }

    public void release() {
    }
}
