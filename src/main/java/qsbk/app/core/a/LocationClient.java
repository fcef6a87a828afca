package qsbk.app.core.a;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where the device is through Android's LocationManager: one fix a request, from the network
 * provider when it is on, else from GPS, told to the listeners with its code (161 network, 61 GPS)
 * and the place's names. No provider on, no permission or no fix within 15 s is told as 62.
 */
public class LocationClient implements LocationListener {

    public static final int CODE_GPS = 61;
    public static final int CODE_NETWORK = 161;
    public static final int CODE_NONE = 62;
    /** getLocation's answer while the request before is still out. */
    public static final int BUSY = 6;

    private final Context mContext;
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnLocationListener> mListeners = new ArrayList<>();
    private boolean mRequesting;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            tell(CODE_NONE, null);
        }
    };

    LocationClient(Context context) {
        mContext = context;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Asks for a fix for the listener: 0 when asked, BUSY while a request is out, else 62 (told). */
    public int getLocation(OnLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (mRequesting) {
            return BUSY;
        }
        String provider = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : mManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        try {
            if (provider != null) {
                mManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
                mRequesting = true;
                mHandler.postDelayed(mTimeout, 15000);
                return 0;
            }
        } catch (SecurityException e) {
            // the user has not let the app know where it is
        }
        tell(CODE_NONE, null);
        return CODE_NONE;
    }

    public void remove(OnLocationListener listener) {
        mListeners.remove(listener);
    }

    private void tell(int code, Location location) {
        mHandler.removeCallbacks(mTimeout);
        mManager.removeUpdates(this);
        mRequesting = false;
        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;
        Address address = null;
        try {
            List<Address> found = location != null && Geocoder.isPresent() ? new Geocoder(mContext).getFromLocation(latitude, longitude, 1) : null;
            address = found != null && !found.isEmpty() ? found.get(0) : null;
        } catch (Exception e) {
            // no names for the place
        }
        for (OnLocationListener listener : new ArrayList<>(mListeners)) {
            listener.onLocation(code, latitude, longitude, address != null ? address.getAdminArea() : null,
                    address != null ? address.getSubLocality() : null, address != null ? address.getLocality() : null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        tell(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? CODE_GPS : CODE_NETWORK, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
