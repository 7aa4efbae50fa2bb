/*
 * Keeps one shared location listener and tests its latest fix against a GeoFence, which is either
 * a circle (center and radius) or a polygon. startTracking stores a fence name and directory only
 * if none is held. It then registers for updates from GPS, or from the network provider if the GPS
 * request throws, and seeds the current fix with the last known one. onLocationChanged replaces
 * the fix that isInside reads. stopTracking hands the stored name and directory to
 * ScheduleManager, clears them and unregisters, so a later startTracking can store new values.
 */
package geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.util.ArrayList;

import app.kiosk.ScheduleManager;

public class FenceMonitor implements LocationListener {

    private Context context;
    /**
     * Created lazily by getInstance and then reused, so the context of the first call is the one
     * kept.
     */
    private static FenceMonitor instance;

    private Location currentLocation;
    private Location previousLocation;
    private LocationManager locationManager;
    private SharedPreferences preferences;
    /**
     * 30000 ms is 30 seconds; both limits go unchanged to requestLocationUpdates.
     */
    private static int MIN_TIME = 30000; // Set the minimum time between updates in milliseconds
    private static int MIN_DISTANCE = 10; // Set the minimum distance between location updates, in meters

    private String fenceName;
    private String fencePath;

    protected FenceMonitor(Context context) {
        this.context = context;
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        locationManager = (LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * The context argument only matters on the first call; later calls return the existing monitor
     * and ignore it.
     */
    public static FenceMonitor getInstance(Context context) {
        if(instance == null) {
            instance = new FenceMonitor(context);
        }
        return instance;
    }

    /**
     * The stored values go to ScheduleManager before they are cleared. The name is passed only
     * when set, and the directory only when it exists and is readable. Exceptions from the file
     * checks and from removeUpdates are swallowed.
     */
    public void stopTracking(){
        if (fenceName != null) {
            ScheduleManager.setPlaylistName(fenceName);
        }
        if (fencePath != null) {
            try {
                File path = new File(fencePath);
                if (path.isDirectory() && path.canRead()){
                    ScheduleManager.setDisplayDirectory(path);
                }
            } catch (Exception e){
            }
        }
        // Clearing is required because startTracking only assigns these fields while they are
        // null.
        fenceName = null;
        fencePath = null;
        try {
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
        }
    }


    /**
     * Returns false until a fix exists. A radius that is not NaN selects the circle test, and the
     * distance must be strictly below it, so a fix 50 m from the center of a 50 m fence is
     * outside. When a radius is set, the polygon is never checked. A polygon needs more than two
     * vertices, or the result is false.
     */
    public Boolean isInside(GeoFence fence) {

        double longitude = fence.getLongitude();
        double latitude = fence.getLatitude();
        double radius = fence.getRadius();
        PolygonOptions po = fence.getPolygonOptions();

        if (currentLocation != null){
            if (!Double.isNaN(radius)) {
                Location fenceCenter = new Location(LocationManager.GPS_PROVIDER);
                fenceCenter.setLongitude(longitude);
                fenceCenter.setLatitude(latitude);

                if (currentLocation.distanceTo(fenceCenter) < radius) {
                    return true;
                }
            } else if (po != null) {
                ArrayList<LatLng> vertices = (ArrayList<LatLng>) po.getPoints();
                LatLng point = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                if (vertices.size() > 2) {
                    return fence.contains(point, vertices);
                }
            }
        }
        return false;
    }
    public void startTracking(String name, String path) {

        if (fenceName == null) {
            // Keeps only the last path segment, e.g. "lists/morning" becomes "morning". It is
            // stored only while no name is held, so repeated calls keep the first name until
            // stopTracking.
            fenceName = new File(name).getName();
        }

        if (fencePath == null) {
            fencePath = path;
        }
        try {
            // If this GPS request throws, the network provider is tried instead.
            // getLastKnownLocation may return null, and isInside then stays false until the first
            // update arrives.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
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
        // On the very first fix both fields end up equal to loc, so previousLocation is non-null
        // once any update has arrived.
        previousLocation = currentLocation;
        currentLocation = loc;

        if (previousLocation == null) {
            previousLocation = loc;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
