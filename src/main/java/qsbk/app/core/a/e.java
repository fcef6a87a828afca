package qsbk.app.core.a;

/**
 * The place found last in this run of the app.
 */
public class e {

    private static e sInstance;
    private d mLocation;

    public static synchronized e getInstance() {
        if (sInstance == null) {
            sInstance = new e();
        }
        return sInstance;
    }

    public void setLocation(d location) {
        mLocation = location;
    }

    /** null before any fix. */
    public d getLocation() {
        return mLocation;
    }
}
