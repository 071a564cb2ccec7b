package com.dravirex.engine.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class get threaded
 *  - update the font markers, if necessary
 *
 */
public class DravirexEngineFontMarkerUpdater extends AsyncTask<Short, DravirexEngineUpdateBean, Short> {

    /**
     * Used only to reach the "dravirex" preferences.
     */
    Context context;

    public DravirexEngineFontMarkerUpdater(Context context){
        this.context = context;
    }

    /**
     * ask the server if a newer font is available
     * @return
     */
    private Boolean isFontUpdateAvailable(){
        // Every failure (network, parse, or an empty result list) gives false, so an error never
        // starts a download. The single answer decides both the font and the marker update.
        try {
            // Create a new instance of the parser
            IT21XmlParser parser = new T21XmlParser();

            // Setup credentials for the server in order to get the data we need.
            Credentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);

            // Create client for our credentials
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

            // Create the HTTP Parameter
            HttpParams httpParameters = httpClient.getParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = DravirexEngineCommon.CONNECTION_TIMEOUT;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

            // load the version of the last updated font
            SharedPreferences tempPreferences = context.getSharedPreferences("dravirex", Context.MODE_PRIVATE);
            // Holds the yyyyMMddHHmmss time of the last complete font and marker update. It is
            // removed after a failed update.
            String fontLastUpdate = tempPreferences.getString("last_font_update", null);

            // use an old value, because normally we always have an font installed
            if(fontLastUpdate == null){
                // The fallback uses the same yyyyMMddHHmmss form as the stored values.
                fontLastUpdate = "20150128125723";
            }

            Log.v("devlog", "DravirexEngineFontMarkerUpdater: Request if we have a font update since " +  fontLastUpdate);
            // Make HTTP GET request to admin-api
            HttpGet httpget = new HttpGet(String.format(DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/font-update.xml?updated_after=%s", fontLastUpdate));
            Log.v("devlog", "DravirexEngineFontMarkerUpdater: URL " +  httpget.getURI().toString());

            // Any answer goes to the parser; a body that is not the expected XML fails parsing,
            // and the method returns false.
            HttpResponse response = httpClient.execute(httpget);

            // Set the document of the parser to the response we got from server
            parser.setDocument(response.getEntity().getContent());

            // Set the root node to parse our data with
            parser.setRootPath("/are_there_updates");

            // Get our data from the parsed output of the xml with the specified tag
            int labelAreThereUpdate = parser.addPath("", null);

            //parses the data
            parser.startParsing();

            //extract the bean
            XMLRootPathObject root = parser.getRootObjects().get(0);
            
            String areThereUpdates = root.getValue(labelAreThereUpdate);
            
            // parseBoolean is true only for "true", ignoring case; null or other text gives false.
            return Boolean.parseBoolean(areThereUpdates);	       
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * update the font data (otf file)
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    private Boolean updateFont() throws ClientProtocolException, IOException{
        // Setup credentials for the server in order to get the data we need.
        Credentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
        // Create client for our credentials
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

        // Make HTTP GET request to admin-api
        HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/dravirex-font.otf");
        HttpResponse response = httpClient.execute(httpget);
        // An error answer (e.g. 401, 404) carries no font, so the working font is kept
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return false;
        }
        HttpEntity content = response.getEntity();

        // Setup download stream
        InputStream is = content.getContent();

        // Create Fontfile and write stream to local storage
        File fontFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont_new.otf");
        // Written under a temporary name, so the installed font stays in use until the download
        // has finished.
        FileOutputStream fos = new FileOutputStream(fontFile);
        int read = 0;
        byte data[] = new byte[1024];
        try {
            while ((read = is.read(data)) > 0) {
                fos.write(data, 0, read);
            }
            fos.close();

        } catch (Exception e) {
            // Only the partial file is removed; the installed font is left as it was.
            fontFile.delete();
            return false;
        }

        // Rename the new font file, when everything worked
        fontFile.renameTo(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf"));
        return true;
    }

    /**
     * update the marker :)
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    private Boolean updateMarker() throws ClientProtocolException, IOException{
        // Setup credentials for the server in order to get the data we need.
        Credentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
        // Create client for our credentials
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

        // Make HTTP GET request to admin-api
        HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/dravirex-marker.zip");
        HttpResponse response = httpClient.execute(httpget);
        // An error answer carries no markers, so the working markers are kept
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return false;
        }
        HttpEntity content = response.getEntity();

        // Setup download stream
        InputStream is = content.getContent();

        // Create file and write stream to local storage
        File zipFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "marker.zip");
        // The archive is unpacked into a separate directory, so the live marker directory changes
        // only after a complete unzip.
        String markerNewDirectory = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "marker_new" + File.separator;
        File markerNewDir = new File(markerNewDirectory);
        // Clean up, when it's in this dir some previous files
        FileUtils.deleteDirectory(markerNewDir);
        // Create the new marker directory if it doesn't exists
        markerNewDir.mkdirs();

        // write downloaded file to phone
        FileOutputStream fos = new FileOutputStream(zipFile);
        int read = 0;
        byte data[] = new byte[1024];
        try {
            while ((read = is.read(data)) > 0) {
                fos.write(data, 0, read);
            }
            fos.close();


            // decompress the written zip file from disk
            FileInputStream fis = new FileInputStream(zipFile);
            // The archive is unpacked from the saved file, not from the network stream.
            DravirexEngineCoreUtils.decompressZipArchive(fis, markerNewDirectory);
            fis.close();
            // clean up that the zip file is not getting saved.
            zipFile.delete();

        } catch (Exception e) {
            // Removes a partial extraction; the live marker directory is untouched.
            FileUtils.deleteDirectory(markerNewDir);
            return false;
        }

        // Remove old folder and rename the new folder to marker
        String markerDirectory = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "marker" + File.separator;
        File markerDir = new File(markerDirectory);
        // The old directory is deleted first, because renaming onto an existing directory would
        // not replace it.
        FileUtils.deleteDirectory(markerDir);
        markerNewDir.renameTo(markerDir);
        return true;
    }

    /**
     * Font first, then markers. The timestamp is stored only after both succeed; any failure
     * removes it instead. The parameters are ignored and the result is always null.
     */
    @Override
    protected Short doInBackground(Short... params) {
        try{
            if(isFontUpdateAvailable()){
                Log.v("devlog", "DravirexEngineFontMarkerUpdater: There Font / Marker Updates. Doing the Update...");
                // Download font set into tmp path and copy to real font path
                if (!updateFont()){
                    throw new Exception("error on font update write process");
                }
                // clear font cache for the next fetch
                DravirexEngineTypefaces.deleteFromCache(DravirexEngineCommon.POI_SYMBOL_FONT);

                // A marker failure still leaves the new font in place, but the timestamp is
                // removed, so both are offered again.
                if (!updateMarker()){
                    throw new Exception("error on marker update write, decompress");
                }


                // SAVE IN PREFERENCES, if the update was complete
                // -------------------------------------------
                // Save latest update in preference
                // we have to save it here, otherwhise, the font update maybe broken
                SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.GERMAN);
                // The fixed locale keeps the digits in the same fourteen-character form as the
                // fallback value, whatever the device language.
                String newDatetime = simpleDateFormatter.format(new Date());
                String currentTimestamp = "" + newDatetime;

                SharedPreferences tempPreferences = context.getSharedPreferences("dravirex", Context.MODE_PRIVATE);
                tempPreferences.edit()
                        .putString("last_font_update", currentTimestamp)
                        .commit();

                Log.v("devlog", "DravirexEngineFontMarkerUpdater: Updated last_font_update to " + currentTimestamp);
            }else{
                Log.v("devlog", "DravirexEngineFontMarkerUpdater: There are no Font / Marker Updates. Doing nothing");
            }
        }catch (Exception e){
            Log.v("devlog", "DravirexEngineFontMarkerUpdater: Exception on thread....");
            // Without the key, the next check falls back to the default timestamp, so the server
            // offers the update again.
            SharedPreferences tempPreferences = context.getSharedPreferences("dravirex", Context.MODE_PRIVATE);
            tempPreferences.edit()
                    .remove("last_font_update")
                    .commit();
            e.printStackTrace();
        }
        return null;
    }
}
