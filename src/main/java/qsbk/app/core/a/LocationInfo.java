package qsbk.app.core.a;

/**
 * A place the device was: where, the names of the place, and the code of the fix (see
 * LocationClient).
 */
public class LocationInfo {
    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;
    public int code;
}
