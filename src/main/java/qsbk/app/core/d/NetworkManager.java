/*
 * Reports whether the device has a connected network, and what kind, from the ConnectivityManager
 * of the app context. One lazily made, synchronized instance serves every caller. Each query reads
 * the active network afresh, so answers follow the current state and nothing is cached.
 */
package qsbk.app.core.d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network the device is on.
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) CoreUtils.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** "WiFi", "Mobile" (with its subtype, e.g. "Mobile LTE") or null when there is no network. */
    public String getNetworkDetailType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }
        // Every type other than WiFi, Ethernet included, is reported as Mobile here, followed by
        // its subtype name.
        return "Mobile " + info.getSubtypeName();
    }
}
