/*
 * Stand-in for the video tool library's camera (qsbk.app.ye.videotools), a device that can't be
 * had: it describes the device, and "records" a clip as a file that holds what was shot (camera,
 * speed, length) in place of frames.
 */
package qsbk.app.ye.videotools.camera;

import android.os.Build;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

public class a {

    private static String sPath;
    private static long sStart;

    public static String getCameraInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void startRecord(String path) {
        sPath = path;
        sStart = SystemClock.uptimeMillis();
    }

    /** Ends the clip and writes its file; gives its length in ms, or -1 when it can't be written. */
    public static long stopRecord(String camera, float rate) {
        long length = SystemClock.uptimeMillis() - sStart;
        try {
            FileOutputStream out = new FileOutputStream(sPath, true);
            try {
                out.write(("clip " + camera + " " + rate + " " + length + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            return -1;
        }
        return length;
    }
}
