package qsbk.app.remix.a;

/**
 * Where songs are kept here: a song being fetched goes to its cache file, a complete one to its
 * local file.
 */
public class d {

    private static String name(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + url.length();
    }

    public static String getCacheMusicFilePath(String songUrl) {
        return RemixPaths.getMusicCacheRoot() + "/" + name(songUrl);
    }

    public static String getLocalMusicFilePath(String songUrl) {
        qsbk.app.core.d.o.createFolder(RemixPaths.getMusicRoot());
        return RemixPaths.getMusicRoot() + "/" + name(songUrl);
    }

    public static boolean isLocalMusicExist(String songUrl) {
        return songUrl != null && qsbk.app.core.d.f.isFileExist(getLocalMusicFilePath(songUrl));
    }
}
