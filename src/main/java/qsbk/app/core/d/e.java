package qsbk.app.core.d;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * App and device information: channel (manifest meta-data UMENG_CHANNEL), version and device id.
 */
public class e {

    private static String sChannel;

    public static String getChannel() {
        return getChannel(a_2.getInstance().getAppContext());
    }

    public static String getChannel(Context context) {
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
        Context context = a_2.getInstance().getAppContext();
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

    public static String getDeviceId() {
        String id = Settings.Secure.getString(a_2.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static int getSystemSDKInt() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
