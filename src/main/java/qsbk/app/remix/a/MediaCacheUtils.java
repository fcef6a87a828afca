package qsbk.app.remix.a;

import android.text.TextUtils;

import java.io.File;

import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.StorageUtils;

/**
 * Where media from the network is kept on the device: a song being fetched goes to its cache
 * file, a complete one to its local file.
 */
public class MediaCacheUtils {

    /** The local copy of a video, named after its url, or null when there is none. */
    public static String getLocalVideoFilePath(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        String path = RemixPaths.getVideoCacheRoot() + "/" + Integer.toHexString(videoUrl.hashCode()) + ".mp4";
        return new File(path).exists() ? path : null;
    }

    private static String name(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + url.length();
    }

    public static String getCacheMusicFilePath(String songUrl) {
        return RemixPaths.getMusicCacheRoot() + "/" + name(songUrl);
    }

    public static String getLocalMusicFilePath(String songUrl) {
        StorageUtils.createFolder(RemixPaths.getMusicRoot());
        return RemixPaths.getMusicRoot() + "/" + name(songUrl);
    }

    public static boolean isLocalMusicExist(String songUrl) {
        return songUrl != null && FileUtils.isFileExist(getLocalMusicFilePath(songUrl));
    }
}
