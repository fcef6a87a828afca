package qsbk.app.core.a;

/**
 * Hears where the device is: the code tells the kind of fix (see c), or that none came.
 */
public interface b {
    void onLocation(int code, double latitude, double longitude, String province, String district, String city);
}
