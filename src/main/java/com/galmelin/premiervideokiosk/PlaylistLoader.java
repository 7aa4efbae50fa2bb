/*
 * Picks the active playlist or overlay by checking the device's position against geofences read
 * from a file. loadPlaylist resolves the path, then selectPlaylist calls refreshCache, which
 * reloads the fences through loadLocationFile for ".location" files and through loadGeoJsonFile
 * otherwise. The first fence that FenceMonitor reports as containing the device is then applied to
 * ScheduleManager. Static fields, shared by all calls, hold the parsed fences, the path and
 * modification time they came from, and the last playlist name sent.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import app.kiosk.ScheduleManager;

import geofence.FenceMonitor;
import geofence.FenceParser;
import geofence.GeoFence;

import org.json.JSONException;
import org.json.JSONObject;

public class
        PlaylistLoader
{
    /**
     * Sorted by ascending area, so the first containing fence found is the smallest one. It is
     * null until a load succeeds, and null again after a failed load.
     */
    private static ArrayList<GeoFence>  cachedItems = null;
    /**
     * Modification time of the file behind cachedItems; it is reset to 0 when another path is
     * requested.
     */
    private static long                 lastModified = 0;
    private static String               currentPath = null;
    private static String               lastSelectedName = null;

    private static
            ArrayList<GeoFence>        loadGeoJsonFile(File a_fenceData)
    {
        ArrayList<GeoFence> _fences = null;

        if (a_fenceData.exists() && a_fenceData.isFile() && a_fenceData.canRead())
        {
            InputStream _inputStream = null;

            try
            {
                _inputStream = new FileInputStream(a_fenceData);
            }
            catch (IOException e)
            {
                _inputStream = null;
            }

            if (_inputStream != null)
            {
                try
                {
                    GeoJSONObject _geo = GeoJSON.parse(_inputStream);
                    Log.i("VideoKiosk", _geo.toString());
                    _fences = parseFeatures(_geo);
                }
                catch (Exception ignored) {}

                try { _inputStream.close(); } catch (Exception ignored) {}
            }
        }

        // Smaller areas come first, so nested fences are matched before the ones around them.
        if (_fences != null)
            Collections.sort(_fences, (a_left, a_right) -> compareGeoJsonItems(a_left, a_right));

        return(_fences);
    }

    private static
            ArrayList<GeoFence>        loadLocationFile(File a_fenceData)
    {
        ArrayList<GeoFence> _fences = null;

        if (a_fenceData.exists() && a_fenceData.isFile() && a_fenceData.canRead())
        {
            InputStream _inputStream = null;

            try
            {
                _inputStream = new FileInputStream(a_fenceData);
            }
            catch (IOException e)
            {
                _inputStream = null;
            }

            if (_inputStream != null)
            {
                try
                {
                    FenceParser _parser = new FenceParser();
                    _fences = _parser.parseFences(_inputStream);
                }
                catch (Exception ignored) {}

                try { _inputStream.close(); } catch (Exception ignored) {}
            }
        }

        if (_fences != null)
            Collections.sort(_fences, (a_left, a_right) -> compareLocationItems(a_left, a_right));

        return(_fences);
    }

    public static
            boolean         loadPlaylist(Context a_context, String a_fencePath)
    {
        Boolean _validFile = false;
        File    _fenceData = null;

        try
        {
            _fenceData = new File(a_fencePath);

            // The path is first tried as given. If it is not a readable file, it is tried relative
            // to FolderLocator's location folder, for example "zones.location" under that folder.
            if (_fenceData.isFile() && _fenceData.canRead())
                _validFile = true;
        }
        catch (Exception e)
        {
            _validFile = false;
        }

        if (!_validFile)
        {
            FolderLocator   _locator = FolderLocator.getInstance(a_context);

            if (_locator != null)
            {
                String  _locPath = _locator.getLocationFolder();
                _fenceData = new File(_locPath, a_fencePath);

                if (_fenceData.isFile() && _fenceData.canRead())
                    _validFile = true;
            }
        }

        // Returns false only when no readable file was found or the fences could not be loaded;
        // see selectPlaylist.
        if (_validFile)
            _validFile = selectPlaylist(a_context, _fenceData, _fenceData.getAbsolutePath());

        return(_validFile);
    }

    // Reload the fence file if needed and apply the overlay or playlist of the first fence containing the device.
    private static
            boolean         selectPlaylist(Context a_context, File a_fenceData, String a_fencePath)
    {
        boolean _foundPlaylist = false;

        refreshCache(a_fenceData, a_fencePath);

        if (cachedItems != null)
        {
            // With no containing fence, the name stays "none" and the overlay stays null, so
            // "none" goes through the playlist branch below.
            String          _name = "none";
            String          _overlay = null;

            for (GeoFence _g : cachedItems)
            {
                if (FenceMonitor.getInstance(a_context).isInside(_g))
                {
                    _name = _g.getPlaylist();
                    _overlay = _g.getPath();
                    break;
                }
            }

            // A matching fence with a path selects an overlay instead, and the playlist name and
            // lastSelectedName are then left unchanged. The overlay file is set only when it is a
            // readable file in the overlay folder.
            if (_overlay != null)
            {
                try
                {
                    File        _overlayFile = new File(FolderLocator.getInstance(a_context).getOverlayFolder(), _overlay);

                    if (_overlayFile.isFile() && _overlayFile.canRead())
                        ScheduleManager.setOverlayFile(_overlayFile);
                }
                catch (Exception ignored) {}
            }
            else if ((lastSelectedName == null) || (!_name.equals(lastSelectedName)))
            {
                // Only signal a playlist change when the name differs from the last one set.
                lastSelectedName = _name;
                ScheduleManager.setPlaylistName(_name);
            }

            // Returns true whenever fences are cached, even if none contains the device or the
            // list is empty.
            _foundPlaylist = true;
        }

        return(_foundPlaylist);
    }

    private static int compareGeoJsonItems(GeoFence l, GeoFence r)
    {
        return(Double.compare(l.getArea(), r.getArea()));
    }

    private static int compareLocationItems(GeoFence l, GeoFence r)
    {
        return(Double.compare(l.getArea(), r.getArea()));
    }

    private static ArrayList<GeoFence> parseFeatures(GeoJSONObject a_object)
    {
        ArrayList<GeoFence> _fences = new ArrayList<>();

        // Only a FeatureCollection yields fences; any other GeoJSON type gives an empty list,
        // which still counts as loaded.
        if (a_object.getType().equals("FeatureCollection"))
        {
            FeatureCollection           _fc = (FeatureCollection) a_object;
            List<Feature>               _features = _fc.getFeatures();

            for (Feature _feature : _features)
            {
                JSONObject      _properties = _feature.getProperties();
                // A feature whose geometry is not a Polygon makes this cast throw, and
                // loadGeoJsonFile's catch then returns null for the whole file.
                Polygon         _polygon = (Polygon) _feature.getGeometry();
                List<Ring>          _rings = _polygon.getRings();

                GeoFence        _fence = null;
                String          _name = null;
                String          _playlist = null;
                String          _path = null;
                List<LatLng>    _positions = new ArrayList<>();

                // A missing property leaves that field null on the fence.
                try { _name = _properties.getString("name"); } catch (JSONException e) {}
                try { _playlist = _properties.getString("playlist"); } catch (JSONException e) {}
                try { _path = _properties.getString("path"); } catch (JSONException e) {}

                try
                {
                    // The points of all rings, holes included, go into one flat list. If reading
                    // stops on an error, the points added so far are kept.
                    for (Ring _ring : _rings)
                    {
                        List<Position>          _coords = _ring.getPositions();

                        for (Position _c : _coords)
                        {
                            Double      _lat = _c.getLatitude();
                            Double      _lng = _c.getLongitude();
                            _positions.add(new LatLng(_lat, _lng));
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Create a new GeoFence with this data
                _fence = new GeoFence();
                _fence.setName(_name);
                _fence.setPlaylist(_playlist);
                _fence.setPath(_path);
                _fence.setPolygon(_positions);
                _fences.add(_fence);
            }
        }

        return(_fences);
    }

    private static void refreshCache(File a_fenceData, String a_fencePath)
    {
        long        _lastModified = a_fenceData.lastModified();

        if (currentPath != null)
        {
            // Switching to another path forces a reload by dropping the stored time to 0.
            if (!a_fencePath.equalsIgnoreCase(currentPath))
                lastModified = 0;
        }

        // Reloads only when the file is newer than what is cached: cached at 1000 and still 1000
        // skips, while 1200 reloads. A missing file reports 0 from lastModified and never triggers
        // a reload.
        if (_lastModified > lastModified)
        {
            // The time and path are stored before loading, so a file that fails to parse leaves
            // cachedItems null and is not retried until its time changes.
            lastModified = _lastModified;
            currentPath = a_fencePath;

            // Need to reload, so do it
            if (a_fencePath.endsWith(".location"))
                cachedItems = loadLocationFile(a_fenceData);
            else
                cachedItems = loadGeoJsonFile(a_fenceData);
        }
    }
}
