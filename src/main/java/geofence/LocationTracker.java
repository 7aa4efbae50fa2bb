/*
 * Keeps a shared location listener that records the latest fix and reports a last known position
 * as text. startTracking raises the requested interval and distance to at least 300000 ms (five
 * minutes) and 10 m. It registers with GPS, or with the network provider if that request throws,
 * and stopTracking unregisters. getLocationText asks LocationManager directly instead of reading
 * the stored fix, so it works without tracking.
 */
package geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LocationTracker implements LocationListener {

    private Context context;
    private static LocationTracker instance;

    private Location currentLocation;
    private Location previousLocation;
    private LocationManager locationManager;
    private SharedPreferences preferences;
    private static int MIN_TIME = 300000; // Set the minimum time between updates in milliseconds
    private static int MIN_DISTANCE = 10; // Set the minimum distance between location updates, in meters

    protected LocationTracker(Context context) {
        this.context = context;
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);

    }

    public static LocationTracker getInstance(Context context) {
        if(instance == null) {
            instance = new LocationTracker(context);
        }
        return instance;
    }

    /**
     * Tries GPS, then the network provider when GPS has no fix or its lookup throws. The result
     * looks like "52.37,4.89", or an empty string when neither source has a location.
     */
    public String getLocationText(){
        Location loc;
        try {
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            try {
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                loc = null;
            }
        }
        if (loc != null ) {
            return loc.getLatitude() + "," + loc.getLongitude();
        }
        return "";
    }

    public void startTracking(long time, long distance) {
        // The arguments can only be raised: a request for 60000 ms and 0 m becomes 300000 ms and
        // 10 m.
        if (time < MIN_TIME) {
            time = MIN_TIME;
        }
        if (distance < MIN_DISTANCE) {
            distance = MIN_DISTANCE;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, this);
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, distance, this);
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
        }
    }
    //=================================================================================
    // LocationListener:
    //=================================================================================
    @Override
    public void onLocationChanged(Location loc) {
            // As in FenceMonitor, the first fix fills both fields with the same location.
            previousLocation = currentLocation;
            currentLocation = loc;

            if (previousLocation == null) {
                previousLocation = loc;
            }
    }
    /**
     * Exceptions from removeUpdates are swallowed, so calling this before startTracking has no
     * effect.
     */
    public void stopTracking(){
        try {
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
