/*
 * Stores strings as UTF-8 files in one folder, by default the "ACache" folder in the app's cache.
 * Each file is named after the key's hashCode. put writes the value, or deletes the file when the
 * value is null; getAsString reads it back and gives null when the file is missing or can't be
 * read.
 */
package qsbk.app.remix.a;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import qsbk.app.core.d.FileUtils;

/**
 * A key/value cache of text files in one folder.
 */
public class ACache {

    private final File mDir;

    private ACache(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("can't make cache dir " + dir);
        }
        mDir = dir;
    }

    public static ACache get(Context context) {
        return get(new File(context.getCacheDir(), "ACache"));
    }

    public static ACache get(File dir) {
        return new ACache(dir);
    }

    public File file(String key) {
        // Keys with equal hash codes share a file: "Aa" and "BB" both hash to 2112, so one
        // overwrites the other.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        File file = file(key);
        if (value == null) {
            file.delete();
            return;
        }
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            // A failed write is only logged; the caller is not told.
            ex.printStackTrace();
        }
    }

    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.getContent(file);
        } catch (IOException ex) {
            return null;
        }
    }
}
