package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineDatabase;

import java.util.ArrayList;
import java.util.Locale;

/**
 * POI provider fetches information for a specific POI-ID
 * <p>
 * Requires the POI-ID of the specific POI
 *
 */
public class DravirexEnginePOIProvider {

    /**
     * Set once in the constructor to "de" or "it"; every translated query filters on this value.
     */
    private String language;

    // database
    private static DravirexEngineDatabase dbs;

    /**
     * Constructor
     *
     * Opens and initializes the DravirexEngineDatabase
     */
    public DravirexEnginePOIProvider(Context c) {
        // A failure here is only logged, so later queries may run against a database that never
        // opened.
        try {
            initializeDB(c);
            dbs.createDataBase();
            dbs.openDataBase();
        } catch (Exception e) {
            Log.e("top21", "Error opening Database in Query_POI");
            e.printStackTrace();
        }
        // establish correct language until here always de or it
        if (Locale.getDefault().toString().contains("de")) {
            language = "de";
        } else
            language = "it";
    }

    /**
     * Creates the shared helper; it must run before createDataBase and openDataBase.
     */
    private void initializeDB(Context c) {
        dbs = new DravirexEngineDatabase(c, null, null, 0);
    }

    /**
     * Close DB Connection
     *
     */
    public void closeDBConnection() {
        dbs.close();
    }

    /**
     * Returns lat and lon for a specified ID
     *
     * @param ID the POI-ID
     * @return lat lon
     */
    public double[] getLonLat(int ID) {

        // Lookups by ID expect a matching row: moveToFirst is not checked, so a missing ID fails
        // when the column is read.
        Cursor curHandler = dbs.query("SELECT LAT, LNG FROM DRAVIREX_POIS WHERE ID=\"" + ID + "\"");
        double[] res = new double[2];
        curHandler.moveToFirst();
        // Index 0 is latitude and index 1 is longitude, as in the SELECT, even though the method
        // name says LonLat.
        res[0] = curHandler.getDouble(0);
        res[1] = curHandler.getDouble(1);
        curHandler.close();
        return res;

    }

    /**
     * Returns Subcategory-ID of a specific POI
     *
     * @param ID the POI-ID
     * @return Subcategory-ID
     */
    public int getSubcategory(int ID) {
        Cursor curHandler = dbs.query("SELECT SUBCATEGORY_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE POI_ID=\"" + ID + "\"");
        curHandler.moveToFirst();
        int res = curHandler.getInt(0);
        curHandler.close();
        return res;
    }

    /**
     * Returns Subcategory-Name of a specific Subcategory-ID
     *
     * @param ID the Subcategory-ID
     * @return Subcategory-Name
     */
    public String getCategoryName(int ID) {
        // The ID here is a subcategory ID, not a POI ID; the title comes back in the provider's
        // language.
        Cursor curHandler = dbs.query("SELECT TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION WHERE ID=" + ID + " AND LANG=\"" + language + "\"");
        curHandler.moveToFirst();

        String res = curHandler.getString(0);
        curHandler.close();
        return res;

    }

    /**
     * Returns POI-Title of a specific POI-ID
     *
     * @param ID the POI-ID
     * @return Name of the POI
     */
    public String getTitle(int ID) {
        Cursor curHandler = dbs.query("SELECT TITLE FROM DRAVIREX_POIS_TRANSLATION WHERE ID=" + ID + " AND LANG=\"" + language + "\"");
        curHandler.moveToFirst();
        String res = curHandler.getString(0);
        curHandler.close();
        return res;

    }

    /**
     * Returns the icon text and color of a specific Main-Category-ID
     *
     * @param ID the Main-Category-ID
     * @return Main-Category-Icon
     */
    public String[] getMainCategoryIcon(int ID) {

        // Overrides are read per field: a color override alone still takes the text from the
        // database, and the reverse.
        String color = DravirexEngineCommon.override_cat_color.get("color_" + ID);
        String text = DravirexEngineCommon.override_cat_color.get("text_" + ID);

        // The database is queried only when at least one of the two overrides is missing.
        if (color != null && text != null) {
            // The order is always {text, color}, whichever source each value comes from.
            return new String[]{text, color};
        } else {
            Cursor curHandler = dbs.query("SELECT ICON_TEXT, ICON_COLOR FROM DRAVIREX_CATEGORY WHERE ID=" + ID);
            curHandler.moveToFirst();

            if (color == null) {
                color = curHandler.getString(1);
            }
            if (text == null) {
                text = curHandler.getString(0);
            }
            curHandler.close();

            return new String[]{text, color};
        }
    }

    /**
     * Returns the Main-Category-ID of a specific Subcategory-ID
     *
     * @param ID the Subcategory-ID
     * @return  Main-Category-ID
     */
    public int getMainCategoryFromSubcatID(int ID) {

        Cursor curHandler = dbs.query("SELECT CATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY WHERE SUBCATEGORY_ID=" + ID);
        curHandler.moveToFirst();
        int res = curHandler.getInt(0);
        curHandler.close();
        return res;

    }

    /**
     * Returns the Main-Category-Name of a specific Main-Category-ID
     *
     * @param ID the Main-Category-ID
     * @return Main-Category-Name
     */
    public String getMainCatname(int ID) {
        Cursor curHandler = dbs.query("SELECT TITLE FROM DRAVIREX_CATEGORY_TRANSLATION WHERE LANG =\"" + language + "\" AND ID=" + ID);
        curHandler.moveToFirst();
        String res = curHandler.getString(0);
        curHandler.close();
        return res;
    }

    /**
     * Returns how many Main-Categories exist
     *
     * @return the number of Main-Categories
     */
    public int countMainCategories() {
        // Only the number of rows is used; the IDs themselves are ignored.
        Cursor curHandler = dbs.query("SELECT ID FROM DRAVIREX_CATEGORY");
        curHandler.moveToFirst();
        int res = curHandler.getCount();
        curHandler.close();
        return res;
    }

    /**
     * Returns a List of all POI-Com-IDs for a specific POI-ID
     *
     * @param ID the POI-ID
     * @return List of POI-Com-IDs
     */
    public ArrayList<Integer> getPOIComsForID(int ID) {

        // Follows links in one direction only, from POI_ID_1 to POI_ID_2; the list is empty when
        // there are none.
        Cursor curHandler = dbs.query("Select POI_ID_2 From DRAVIREX_POIS_POIS WHERE POI_ID_1=" + ID);
        curHandler.moveToFirst();
        ArrayList<Integer> result = new ArrayList<Integer>();
        // moveToPosition walks the rows by index, so the earlier moveToFirst does not affect the
        // result.
        for (int i = 0; i < curHandler.getCount(); i++) {
            curHandler.moveToPosition(i);
            result.add(curHandler.getInt(0));
        }
        curHandler.close();
        return result;

    }

    /**
     * Returns a List of all Tour-Com-IDs for a specific POI-ID
     *
     * @param ID the POI-ID
     * @return List of Tour-Com-IDs
     */
    public ArrayList<Integer> getTourPOIComForID(int ID) {

        Cursor curHandler = dbs.query("SELECT TOUR_ID FROM DRAVIREX_TOURS_POIS WHERE POI_ID=" + ID);
        curHandler.moveToFirst();
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < curHandler.getCount(); i++) {
            curHandler.moveToPosition(i);
            result.add(curHandler.getInt(0));
        }
        curHandler.close();
        return result;
    }

}
