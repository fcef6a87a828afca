/*
 * Answers whether external storage is mounted and has enough free bytes, and makes sure a folder
 * exists.
 */
package qsbk.app.core.d;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * External storage helpers.
 */
public class StorageUtils {

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailableSpace(long bytes) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() >= bytes;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** True when the folder exists afterwards. */
    public static boolean createFolder(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
