/*
 * Reads app and device facts from the PackageManager, Settings.Secure and the installed file,
 * mostly through the context from CoreUtils, which must be initialised first. Only the channel is
 * cached: it is looked up once and kept in a static. The version, build time and device id are
 * read fresh on each call. Missing data mostly gives fallbacks ("", 0, "dev") rather than null.
 */
package qsbk.app.core.d;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App and device information: channel (manifest meta-data UMENG_CHANNEL), version and device id.
 */
public class DeviceUtils {

    private static String sChannel;

    public static String getChannel() {
        return getChannel(CoreUtils.getInstance().getAppContext());
    }

    public static String getChannel(Context context) {
        // The first caller's context decides the cached value, and later calls ignore their
        // argument. Without the meta-data the channel becomes "dev", the same value that
        // CoreUtils.isTestOnlyChannel checks for.
        if (sChannel == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                sChannel = info.metaData != null ? info.metaData.getString("UMENG_CHANNEL") : null;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            if (sChannel == null) {
                sChannel = "dev";
            }
        }
        return sChannel;
    }

    private static PackageInfo getPackageInfo() {
        Context context = CoreUtils.getInstance().getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getAPPVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /** When the installed package was built: the time of its file, "yyyyMMddHHmm". */
    public static String getBuildTime() {
        // If the file cannot be read, lastModified returns 0 and the result is the epoch in the
        // default time zone.
        File apk = new File(CoreUtils.getInstance().getAppContext().getApplicationInfo().sourceDir);
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(apk.lastModified()));
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(CoreUtils.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static int getSystemSDKInt() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
