package qsbk.app.core.a;

/**
 * Hears where the device is: the code tells the kind of fix (see LocationClient), or that none
 * came.
 */
public interface OnLocationListener {
    void onLocation(int code, double latitude, double longitude, String province, String district, String city);
}
