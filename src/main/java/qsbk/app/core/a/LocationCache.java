package qsbk.app.core.a;

/**
 * The place found last in this run of the app.
 */
public class LocationCache {

    private static LocationCache sInstance;
    private LocationInfo mLocation;

    public static synchronized LocationCache getInstance() {
        if (sInstance == null) {
            sInstance = new LocationCache();
        }
        return sInstance;
    }

    public void setLocation(LocationInfo location) {
        mLocation = location;
    }

    /** null before any fix. */
    public LocationInfo getLocation() {
        return mLocation;
    }
}
