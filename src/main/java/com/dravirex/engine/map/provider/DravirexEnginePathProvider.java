package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * This class is implementing a custom path provider the path is provided by a database
 *
 */
public class DravirexEnginePathProvider {
    private List<Overlay> mapOverlays;
    private PathOverlay pov;
    private int color;
    private BoundingBoxE6 bb;
    private Context context;
    private double lonspan, latspan;

    /**
     * Constructor
     *
     * @param overlay the list of overlays
     * @param pov the path
     * @param strokeColor the path color
     * @param itemID the unique identifier of the item (POI or tour) which is associated to this {@link DravirexEnginePathProvider}
     */
    public DravirexEnginePathProvider(Context c, List<Overlay> overlay, PathOverlay pov, String strokeColor, int itemID) throws Exception {
        mapOverlays = overlay;
        this.pov = pov;
        // A null or empty color draws the path in black; any other string must be one
        // Color.parseColor accepts.
        color = (strokeColor != null && !strokeColor.equals("")) ? Color.parseColor(strokeColor) : Color.parseColor("#000000");
        this.context = c;

        String url = null;
        Cursor curHandlerT = null;
        try {
            final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
            // Only the first URL row is used; with no row, url stays null and is passed on to the
            // download.
            curHandlerT = conn.executeRawQuery("SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?", itemID);
            if (curHandlerT.moveToNext()) {
                url = curHandlerT.getString(0);
            }
            curHandlerT.close();
            // The cursor and the connection are closed before any file work, so they are not held
            // during the download.
            conn.closeDB();

            // The JSON cache folder is created on demand so that the download has somewhere to
            // write.
            if (!new File(DravirexEngineCommon.JSON_LOCAL_PATH).exists())
                new File(DravirexEngineCommon.JSON_LOCAL_PATH).mkdirs();

            String local_path = DravirexEngineCommon.JSON_LOCAL_PATH + itemID + ".json";
            String root_tour_path = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + itemID + "/" + itemID + ".json";

            Log.v("breakdev", "DravirexEnginePathProvider: path task remote: " + url + "; local: " + root_tour_path);
            // A JSON file inside the downloaded tour folder takes priority over the cache and
            // needs no network.
            if (new File(root_tour_path).exists()) {
                readAndParse(root_tour_path);
            } else {
                if (DravirexEngineCoreUtils.downloadJSONFromServer(url, local_path, itemID)) { // task is allowed to fail gracefully
                    readAndParse(local_path);
                } else {
                    // A null box tells callers that no path could be loaded.
                    bb = null;
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so the provider is still built, with whatever path and
            // box it had reached.
            e.printStackTrace();
        }
    }

    /**
     * Clears the path to the selected item
     */
    public void clearPath() {
        pov.clearPath();
    }

    /**
     * Adds the path coordinates from <code>parsedJSON</code> into a list of GeoPoint objects and obtains the
     * bounding box
     */
    private void setPath(JSONArray parsedJSON) {
        // Clears earlier points so that a reused overlay does not draw two paths at once.
        pov.clearPath();
        try {
            double north = 0, south = 0, west = 0, east = 0;
            // Each vertex is a "[lat,lon]" pair; removing the brackets and splitting on the comma
            // gives latitude first, then longitude.
            String coords = parsedJSON.getString(0);
            coords = coords.replaceAll("\\]", "");
            coords = coords.replaceAll("\\[", "");
            String[] parcoords = coords.split(",");
            Log.v("top21", "Add GeoPoint: " + parcoords[0] + "  " + parcoords[1]);
            pov.addPoint(new GeoPoint(Double.valueOf(parcoords[0]), Double
                    .valueOf(parcoords[1])));
            // The first vertex starts all four bounds; the loop then widens them.
            north = new GeoPoint(Double.valueOf(parcoords[0]),
                    Double.valueOf(parcoords[1])).getLatitudeE6();
            south = new GeoPoint(Double.valueOf(parcoords[0]),
                    Double.valueOf(parcoords[1])).getLatitudeE6();
            west = new GeoPoint(Double.valueOf(parcoords[0]),
                    Double.valueOf(parcoords[1])).getLongitudeE6();
            east = new GeoPoint(Double.valueOf(parcoords[0]),
                    Double.valueOf(parcoords[1])).getLongitudeE6();
            for (int index = 1; index < parsedJSON.length(); index++) {
                coords = parsedJSON.getString(index);
                coords = coords.replaceAll("\\]", "");
                coords = coords.replaceAll("\\[", "");
                parcoords = coords.split(",");
                GeoPoint point = new GeoPoint(Double.valueOf(parcoords[0]), Double.valueOf(parcoords[1]));

                pov.addPoint(point);

                if (point.getLatitudeE6() > north)
                    north = point.getLatitudeE6();
                if (point.getLatitudeE6() < south)
                    south = point.getLatitudeE6();
                if (point.getLongitudeE6() > east)
                    east = point.getLongitudeE6();
                if (point.getLongitudeE6() < west)
                    west = point.getLongitudeE6();
                // The box is rebuilt only inside the loop, so a path with a single vertex leaves
                // bb unchanged. Its arguments are in the order north, east, south, west.
                bb = new BoundingBoxE6(north / 1E6, east / 1E6, south / 1E6,
                        west / 1E6);
                // This is the midpoint, not a span: north 46.5 and south 46.3 give 46.4.
                latspan = (north / 1E6 + south / 1E6) / 2;
                lonspan = (east / 1E6 + west / 1E6) / 2;
            }
        } catch (Exception e) {
            Log.e("top21", "PathProvider error setPath");
            e.printStackTrace();
        }
        Paint pointpaint = new Paint();
        pointpaint.setColor(color);
        pointpaint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke, converted to pixels and truncated to a whole number.
        pointpaint.setStrokeWidth((int) DravirexEngineCoreUtils.dpToPixelConverter(context, 4));
        pointpaint.setAntiAlias(true);
        pov.setPaint(pointpaint);

        // The overlay is added on every call, so each successful parse adds it to the list again.
        mapOverlays.add(pov);

    }

    /**
     * Returns the path overlay
     *
     * @return the path overlay
     */
    public PathOverlay getOverlay() {
        return pov;
    }

    /**
     * Returns the List of overlays
     *
     * @return a List of overlays
     */
    public List<Overlay> getPath() {
        return mapOverlays;
    }


    /**
     * Reads the JSON file at <code>filepath</code> and sets its vertices as path
     */
    private void readAndParse(String filepath) throws Exception {
        String line;
        final BufferedInputStream is = new BufferedInputStream(
                new FileInputStream(filepath));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                is));
        final StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line + "\n");
        }
        reader.close();
        final String resultString = builder.toString();
        final JSONObject jsonResponse = new JSONObject(resultString);
        // A file with no "vertices" array passes null, which fails inside setPath and is only
        // logged there.
        final JSONArray jsonVertices = jsonResponse.optJSONArray("vertices");
        setPath(jsonVertices);
    }

    /**
     * Get the bounding box
     *
     * @return the bounding box
     */
    public BoundingBoxE6 getBox() {
        return bb;
    }

    /**
     * Get the value of lonspan
     *
     * @return the value of lonspan
     */
    public double getlonspan() {
        return lonspan;
    }

    /**
     * Get the value of latspan
     *
     * @return the value of latspan
     */
    public double getlatspan() {
        return latspan;

    }

}
