/*
 * Deletes files and whole directory trees, checks whether a path exists, and reads a whole file as
 * UTF-8 text, with every method static and working straight on java.io.File.
 */
package qsbk.app.core.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * File helpers.
 */
public class FileUtils {

    public static void deleteDir(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletes depth-first, children before the directory, because File.delete fails on a directory
     * that still has entries; listFiles gives null for a plain file, which ends the recursion.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void deleteFileIfExist(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static String getContent(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KB at a time until read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
