/*
 * Reads an XML fence list with a pull parser and builds GeoFence objects in document order. Start
 * tags for fence, circle and polygon open a new fence or scope and reset its values to NaN. Text
 * events keep the latest non-whitespace text. End tags of leaf elements parse that text and route
 * it, by the inCircle and inPolygon flags, into the circle, the pending polygon point or the fence
 * itself. Closing circle or polygon commits the collected values to the current fence, and closing
 * fence appends it to the list. Tag names match ignoring case.
 */
package geofence;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FenceParser {
    private GeoFence currentFence;
    /**
     * True between the start and end of a circle element; while set, coordinates and radius go to
     * the circle fields instead of the fence.
     */
    private Boolean inCircle;
    // Circle fence boundaries
    private double circleLatitude;
    private double circleLongitude;
    private double circleRadius;
    // Polygon points
    private double polygonLatitude;
    private double polygonLongitude;
    private List<LatLng> polygonPoints;
    private Boolean inPolygon;

    /**
     * Last values parsed from a coordinate or radius element, NaN when the text is not a number.
     */
    private double fenceLatitude;
    private double fenceLongitude;
    private double fenceRadius;

    /**
     * Whitespace-only text stores an empty string, which Double.parseDouble rejects, so that value
     * becomes NaN.
     */
    private String text;

    /**
     * An instance field, so a second parseFences call on the same parser appends to the list from
     * the first call.
     */
    ArrayList<GeoFence> fences = new ArrayList<>();

    public FenceParser() {
        inCircle = false;

        fenceLatitude = Double.NaN;
        fenceLongitude = Double.NaN;
        fenceRadius = Double.NaN;
        inPolygon = false;
    }

    public ArrayList<GeoFence> parseFences(InputStream is) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            xpp.setInput( is , null );
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events; it is only read in the tag branches.
                String tagName = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // Every other element is expected inside a fence, because the leaf and scope
                    // branches write to currentFence, which is null before the first fence tag.
                    if (tagName.equalsIgnoreCase("fence")) {
                        currentFence = new GeoFence();
                        currentFence.setRadius(Double.NaN);
                        currentFence.setLongitude(Double.NaN);
                        currentFence.setLatitude(Double.NaN);
                        currentFence.setArea(Double.NaN);
                    } else
                    if (tagName.equalsIgnoreCase("circle")) {
                        inCircle = true;
                        circleLatitude = Double.NaN;
                        circleLongitude = Double.NaN;
                        circleRadius = Double.NaN;
                    } else
                    if (tagName.equalsIgnoreCase("polygon")) {
                        inPolygon = true;
                        polygonLatitude = Double.NaN;
                        polygonLongitude = Double.NaN;
                        polygonPoints = new ArrayList<>();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (!xpp.isWhitespace()) {
                        // Only the most recent text survives, so each leaf element's end tag reads
                        // the text directly inside it.
                        text = xpp.getText();
                    } else {
                        text = "";
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (tagName.equalsIgnoreCase("fence")) {
                        // The same object that later elements filled in is added, and it is
                        // replaced only at the next fence start tag.
                        fences.add(currentFence);
                    } else if (tagName.equalsIgnoreCase("circle")) {
                        // Set circle fence boundaries.
                        currentFence.setCircle(circleLatitude, circleLongitude, circleRadius);
                        inCircle = false;
                    } else if (tagName.equalsIgnoreCase("polygon")) {
                        // Set polygon fence boundaries
                        currentFence.setPolygon(polygonPoints);
                        inPolygon = false;
                    } else if (tagName.equalsIgnoreCase("name")) {
                        // The name is stored as read, whereas path and playlist have all
                        // whitespace removed.
                        currentFence.setName(text);
                    } else if (tagName.equalsIgnoreCase("longitude") || tagName.equalsIgnoreCase("lng")) {
                        try {
                            // For example "4.89" gives 4.89 and "abc" gives NaN;
                            // Double.parseDouble ignores leading and trailing whitespace.
                            fenceLongitude = Double.parseDouble(text);
                        } catch (Exception e) {
                            fenceLongitude = Double.NaN;
                        }
                        // The circle scope is checked before the polygon scope, and only outside
                        // both does the value go on the fence.
                        if (inCircle){
                            circleLongitude = fenceLongitude;
                        } else {
                            if (inPolygon)  {
                                polygonLongitude = fenceLongitude;
                            } else {
                                currentFence.setLongitude(fenceLongitude);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("latitude") || tagName.equalsIgnoreCase("lat")) {
                        try {
                            fenceLatitude = Double.parseDouble(text);
                        } catch (Exception e) {
                            fenceLatitude = Double.NaN;
                        }
                        if (inCircle){
                            circleLatitude = fenceLatitude;
                        } else {
                            if (inPolygon)  {
                                polygonLatitude = fenceLatitude;
                            } else {
                                currentFence.setLatitude(fenceLatitude);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("radius")) {
                        try {
                            fenceRadius = Double.parseDouble(text);
                        } catch (Exception e) {
                            fenceRadius = Double.NaN;
                        }
                        if (inCircle){
                            circleRadius = fenceRadius;
                        } else {
                            // There is no polygon case here, so a radius outside a circle, even
                            // inside a polygon, becomes the fence radius. A non-NaN fence radius
                            // is what makes FenceMonitor use the circle test.
                            currentFence.setRadius(fenceRadius);
                        }
                    } else if (tagName.equalsIgnoreCase("point")) {
                        if (inPolygon)  {
                            // Appends the coordinates gathered since the last point; a point
                            // outside a polygon is ignored.
                            polygonPoints.add(new LatLng(polygonLatitude, polygonLongitude));
                            polygonLatitude = Double.NaN;
                            polygonLongitude = Double.NaN;
                        }
                    } else if (tagName.equalsIgnoreCase("path")) {
                        // All whitespace is removed, including inner spaces, e.g. "/media/my
                        // videos" becomes "/media/myvideos".
                        currentFence.setPath(text.replaceAll("\\s+",""));
                    } else if (tagName.equalsIgnoreCase("playlist")) {
                        currentFence.setPlaylist(text.replaceAll("\\s+",""));
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // On malformed XML or a read error, null is returned, as no fence list was read.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fences;
    }
}
