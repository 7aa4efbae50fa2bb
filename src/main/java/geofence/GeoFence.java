/*
 * Holds one fence: a center and radius for a circle, or a vertex list for a polygon, plus its
 * area, name, directory path and playlist. setCircle and setPolygon build the map option objects
 * and compute the area, πr² for a circle and the spherical area from SphericalUtil for a polygon.
 * contains runs an even-odd ray test over consecutive vertex pairs using crossesEdge. Numeric
 * fields start as NaN, and a NaN radius is how callers tell a fence has no circle.
 */
package geofence;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class GeoFence {

    private double latitude;
    private double longitude;
    private double radius;
    private String name;
    private String path;
    private String playlist;
    private CircleOptions circleOptions;
    private LatLng center;
    private PolygonOptions polygonOptions;
    private double area;

    public GeoFence(){
        latitude = Double.NaN;
        longitude = Double.NaN;
        radius = Double.NaN;
        path = null;
        playlist = null;
        circleOptions = null;
        center = null;
        polygonOptions = null;
        area = Double.NaN;
    }

    /**
     * Casts a ray from the point toward increasing longitude and reports whether it meets this
     * edge. Example: nodes (lat 0, lng 0) and (2, 2), point (1, 0): m = 1, intercept = 0, x = 1,
     * and 0 < 1 gives true.
     */
    private boolean crossesEdge(LatLng point, LatLng node1, LatLng node2) {
        double y1 = node1.latitude;
        double y2 = node2.latitude;
        double x1 = node1.longitude;
        double x2 = node2.longitude;
        double y3 = point.latitude;
        double x3 = point.longitude;
        // Rejects edges lying wholly above or below the point's latitude, or wholly at smaller
        // longitudes, where the ray cannot reach them.
        if((y1 > y3 && y2 > y3) || (y1 < y3 && y2 < y3) || (x1 < x3 && x2 < x3) ) {
            return false;
        }
        // An edge along a meridian has no finite slope
        if (x1 == x2) {
            return x1 > x3;
        }
        // x is the longitude at which the edge's line reaches the point's latitude. An edge at the
        // same latitude as the point gives m = 0 and x = 0/0 = NaN, so such edges never count.
        double m = (y1 - y2) / (x1 - x2);
        double intercept = ( - m * x1) + y1;
        double x = (y3 - intercept) / m;
        return x3 < x ;
    }

    /**
     * Built once from the current coordinates and then cached; setLatitude and setLongitude do not
     * clear it, so only setCenter refreshes it.
     */
    public LatLng getCenter(){
        if (center == null){
            center = new LatLng(latitude, longitude);
        }
        return center;
    }
    /**
     * Edges are taken only between consecutive entries, with no edge from the last vertex back to
     * the first, so a closing edge counts only if the list repeats its first vertex at the end. An
     * odd number of crossings means inside: one crossing is inside, while zero or two are outside.
     */
    public boolean contains(LatLng point, ArrayList<LatLng> vertices) {
        int intersectCount = 0;
        for(int j=0; j<vertices.size()-1; j++) {
            if(crossesEdge(point, vertices.get(j), vertices.get(j+1))) {
                intersectCount++;
            }
        }
        return ((intersectCount%2)==1);
    }

    public void setCenter(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        this.center = new LatLng(this.latitude, this.longitude);
    }
    public void setCircle(double latitude, double longitude, double radius){
        setCenter(latitude, longitude);
        setRadius(radius);
        // For example, a radius of 100 gives about 31415.9, in the square of the radius unit.
        setArea(radius * radius * Math.PI);
        circleOptions = new CircleOptions().center(getCenter()).radius(getRadius());
    }
    public void setPolygon(List<LatLng> points){
        polygonOptions = new PolygonOptions().addAll(points);
        // With fewer than three points there is no enclosed area, so NaN is stored. computeArea
        // returns square meters.
        if (points.size() > 2) {
            setArea(SphericalUtil.computeArea(points));
        } else {
            setArea(Double.NaN);
        }
    }


    public double getArea() {
        return area;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPath() {
        return path;
    }

    public String getPlaylist() {
        return playlist;
    }

    public PolygonOptions getPolygonOptions() {
        return polygonOptions;
    }

    public double getRadius() {
        return radius;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaylist(String playlist) {
        this.playlist = playlist;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
    @Override
    public String toString(){
        return name + ": " + this.latitude + " - " + this.longitude + " (" + this.radius + ") " + this.playlist + " / " + this.path;
    }
}
