package qsbk.app.core.a;

import android.content.Context;
import android.location.LocationManager;

import com.google.gson.Gson;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.PreferenceManager;

/**
 * Location helpers: whether the device's location is on, the manager that finds it, and the place
 * kept from an earlier fix.
 */
public class LocationHelper {

    private static final String KEY = "last_location";
    private static LocationHelper sInstance;
    private LocationClient mManager;

    public static synchronized LocationHelper instance() {
        if (sInstance == null) {
            sInstance = new LocationHelper();
        }
        return sInstance;
    }

    public boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public LocationClient getLastLocationManager() {
        if (mManager == null) {
            mManager = new LocationClient(CoreUtils.getInstance().getAppContext());
        }
        return mManager;
    }

    public static void saveLastLocationToLocal(LocationInfo location) {
        PreferenceManager.instance().putString(KEY, new Gson().toJson(location));
        PreferenceManager.instance().putLong(KEY + "_time", System.currentTimeMillis());
    }

    /** The place saved last, or null; recentOnly leaves out one saved more than a day ago. */
    public static LocationInfo getLastSavedLocation(boolean recentOnly) {
        String saved = PreferenceManager.instance().getString(KEY, null);
        if (saved == null || (recentOnly && System.currentTimeMillis() - PreferenceManager.instance().getLong(KEY + "_time", 0) > 86400000L)) {
            return null;
        }
        return new Gson().fromJson(saved, LocationInfo.class);
    }
}
