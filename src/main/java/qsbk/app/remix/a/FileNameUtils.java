package qsbk.app.remix.a;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of the files the app saves.
 */
public class FileNameUtils {

    /** A saved video's name (without ".mp4"), from the time it is saved. */
    public static String getSaveFileName() {
        return "Remix_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
