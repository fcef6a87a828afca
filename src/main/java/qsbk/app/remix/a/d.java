package qsbk.app.remix.a;

import android.text.TextUtils;

import java.io.File;

/**
 * Where media from the network is kept on the device.
 */
public class d {

    /** The local copy of a video, named after its url, or null when there is none. */
    public static String getLocalVideoFilePath(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        String path = RemixPaths.getVideoCacheRoot() + "/" + Integer.toHexString(videoUrl.hashCode()) + ".mp4";
        return new File(path).exists() ? path : null;
    }
}
