package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.util.ArrayList;

/**
 * Tour provider fetches information for a specific Tour-ID Requires the Tour-ID
 * of the specific Tour
 *
 */
public class DravirexEngineTourProvider {

    /**
     * Set once from the supported language and used in every translated query.
     */
    private String language;

    /**
     * Constructor
     *
     * @param c the application context
     */
    public DravirexEngineTourProvider(Context c) {
        language = DravirexEngineCoreUtils.getSupportedLanguages();
        System.out.println("language " + language);

    }

    /**
     * Returns latitude and longitude for a specific Tour
     *
     * @param ID the Tour-ID
     * @return an array containing latitude and longitude
     */
    public double[] getLonLat(int ID) {

        double[] res = new double[2];

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            // Each method opens the shared connector and closes it again after one query.
            curHandlerT = conn.executeRawQuery("SELECT LAT, LNG FROM DRAVIREX_TOURS WHERE ID= ? ", ID);

            curHandlerT.moveToFirst();
            res[0] = curHandlerT.getDouble(0);
            res[1] = curHandlerT.getDouble(1);
        } catch (Exception e) {
            // A missing tour or a failed query gives 0,0 instead of an exception.
            res[0] = 0f;
            res[1] = 0f;
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return res;
    }

    /**
     * Returns the Subcategory-ID for a specific Tour
     *
     * @param ID the Tour-ID
     * @return the Subcategory-ID
     */
    public int getSubcategory(int ID) {

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID= ? ", ID);
            curHandlerT.moveToFirst();
            int res = curHandlerT.getInt(0);

            return res;
        } catch (Exception e) {
            Log.e("top21", "(TourProvider)getSubcategory Cursor error marker" + ID);
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        // 0 means the lookup failed; it cannot be told apart from a real subcategory 0.
        return 0;
    }

    /**
     * Returns Subcategory-Name of a specific Subcategory-ID
     *
     * @param ID the Subcategory-ID
     * @return Subcategory-Name
     */
    public String getCategoryName(int ID) {
        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION WHERE ID=? AND LANG=? ", ID, language);
            curHandlerT.moveToFirst();
            String res = curHandlerT.getString(0);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the Tour-title for a specific Tour-ID
     *
     * @param ID the Tour-ID
     * @return Name of the Tour
     */
    public String getTitle(int ID) {

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT TITLE FROM DRAVIREX_TOURS_TRANSLATION WHERE ID=? AND LANG=? ", ID, language);
            curHandlerT.moveToFirst();
            String res = curHandlerT.getString(0);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the duration of a specific Tour
     *
     * @param ID
     *            the Tour-ID
     * @return Duration as string
     */

    public String getDuration(int ID) {

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT TIME_REQUIRED FROM DRAVIREX_TOURS WHERE ID=?", ID);
            curHandlerT.moveToFirst();
            String res = "";

            // TIME_REQUIRED is read as minutes: 135 gives "2:15" and 65 gives "1:05"; 0 or NULL
            // gives "0:00".
            if (curHandlerT.getInt(0) != 0) {
                final int hours = curHandlerT.getInt(0) / 60;
                final int min = curHandlerT.getInt(0) % 60;

                // The minutes are padded to two digits; hours are not padded.
                res = hours + ":" + (min >= 0 && min < 10 ? "0" + min : min);
            } else {
                res = "0:00";
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the length of a specific Tour
     *
     * @param ID the Tour-ID
     * @return Length as String
     */
    public String getTrackLength(int ID) {

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT DISTANCE FROM DRAVIREX_TOURS WHERE ID=?", ID);
            curHandlerT.moveToFirst();
            // The value is returned as stored, with no unit or formatting added.
            String res = curHandlerT.getString(0);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the altitude of a specific Tour
     *
     * @param ID the Tour-ID
     * @return altitude as String
     */
    public String getAltitude(int ID) {


        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT ALTITUDE FROM DRAVIREX_TOURS WHERE ID=?", ID);
            curHandlerT.moveToFirst();
            String res = curHandlerT.getString(0);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the max Altitude of a specific Tour
     *
     * @param ID the Tour-ID
     * @return altitude as String
     */
    public String getMaxAltitude(int ID) {

        final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
        Cursor curHandlerT = null;
        try {
            curHandlerT = conn.executeRawQuery("SELECT ELEVATION_MAX FROM DRAVIREX_TOURS WHERE ID=?", ID);
            curHandlerT.moveToFirst();
            String res = curHandlerT.getString(0);

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curHandlerT != null) {
                curHandlerT.close();
            }
            conn.closeDB();
        }

        return null;
    }

    /**
     * Returns the hash-color code for a specific Subcategory
     *
     * @param ID the Subcategory-ID
     * @return the hash-color code
     */
    @SuppressWarnings("Duplicates")
    public String getColor(int ID) {

        try {
            // Lookup order: a subcategory override first, then a category override, then the
            // database color.
            String override_subcat_color = DravirexEngineCommon.override_subcat_color.get("color_" + ID);
            if (override_subcat_color != null) {
                return override_subcat_color;

            } else {
                final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
                Cursor curHandlerT = conn.executeRawQuery("SELECT ICON_COLOR, DRAVIREX_CATEGORY.ID FROM DRAVIREX_CATEGORY JOIN DRAVIREX_CATEGORY_SUBCATEGORY ON DRAVIREX_CATEGORY.ID = DRAVIREX_CATEGORY_SUBCATEGORY.CATEGORY_ID WHERE SUBCATEGORY_ID =?", ID);
                curHandlerT.moveToFirst();

                String res = curHandlerT.getString(0);
                // The category ID is read as a string so it can form the "color_" key for the
                // category override map.
                String catID = curHandlerT.getString(1);

                curHandlerT.close();
                conn.closeDB();

                // cat ID overwrite
                String override_cat_color = DravirexEngineCommon.override_cat_color.get("color_" + catID);
                if (override_cat_color != null) {
                    return override_cat_color;
                }

                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This fallback is used only when the lookup throws, for example when no row matches.
        return "#9C2F39";
    }

    /**
     * Returns a List of all POI-IDs for a specific Tour-ID
     *
     * @param ID the Tour-ID
     * @return List of POI-IDs
     */
    public ArrayList<Integer> getPoicomsForID(int ID) {

        ArrayList<Integer> result = new ArrayList<>();

        try {
            final DravirexEngineDatabaseConnector conn = DravirexEngineDatabaseConnector.getInstance();
            Cursor curHandlerT = conn.executeRawQuery("Select POI_ID From DRAVIREX_TOURS_POIS WHERE TOUR_ID=?", ID);

            // moveToNext starts before the first row, so every row is read; no rows give an empty
            // list.
            while (curHandlerT.moveToNext()) {
                result.add(curHandlerT.getInt(0));
            }

            curHandlerT.close();
            conn.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Does nothing; the database is closed after each query
     */
    public void closeDBConnection() {
    }

}
