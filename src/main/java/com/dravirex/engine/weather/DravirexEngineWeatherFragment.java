/*
 * Shows a weather screen with a panel for today and a panel for tomorrow, plus a four-day forecast
 * strip. On resume, unless a load has already succeeded, it hides the content, shows a progress
 * dialog and starts FetchWeatherData. That task's background thread downloads one XML document and
 * parses today, tomorrow or both into the shared model, forecast and symbol-code fields. Its
 * onPostExecute then runs on the UI thread, builds the map image URLs and fills the panels through
 * normalLayout. The currentDay field decides which days are parsed and shown; the menu item flips
 * it and starts a fresh fetch.
 */
package com.dravirex.engine.weather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImageCache;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.gallery.DravirexEngineGalleryActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;
import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 * This is the Weatherfragment of this app.
 *
 */
public class DravirexEngineWeatherFragment extends SherlockFragment {

    /**
     * Written on the background thread by parsingXML only when currentDay is "today" or "all".
     * Otherwise it keeps its last value, so switching to tomorrow leaves the previous today model
     * in place.
     */
    protected DravirexEngineWeatherModel todayWeather = null;
    /**
     * Written only when currentDay is "tomorrow" or "all". normalLayout returns early while it is
     * null, so the tomorrow panel stays hidden.
     */
    protected DravirexEngineWeatherModel tomorrowWeather = null;
    /**
     * Panel roots captured in onCreateView. onPostExecute hides both and lets normalLayout show
     * again only the ones matching currentDay.
     */
    protected LinearLayout viewToday = null;
    protected LinearLayout viewTomorrow = null;
    /**
     * Starts true so the first onResume always fetches. parsingXML clears it only after every
     * requested day parsed; the catch block and onCancelled set it back to true.
     */
    protected boolean error = true;
    /**
     * Set by parseWeather only for "today". onResume treats null as "never loaded" and starts
     * another fetch.
     */
    protected String symbolCodeToday = null;
    protected String symbolCodeTomorrow = null;
    /**
     * When the combined flag is set, the screen starts in "all" and no menu item is offered.
     * Otherwise onOptionsItemSelected flips it between "today" and "tomorrow".
     */
    protected String currentDay = DravirexEngineCommon.combineTodayAndTomorrowWeather ? "all" : "today"; //the currently displayed day; can be: "today", "tomorrow", "all"
    /**
     * Replaced on every fetch; onPostExecute dismisses whichever dialog is stored here at that
     * moment.
     */
    ProgressDialog pd;
    /**
     * Built only when today is parsed, from the first four entries of the four-day forecast lists;
     * tomorrow's parse leaves them unchanged.
     */
    protected DravirexEngineForeCastBean day1, day2, day3, day4;

    /**
     * The most recent task, which the dialog's cancel listener targets. onOptionsItemSelected
     * ignores menu taps while it is still null.
     */
    protected FetchWeatherData fwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back after a successful load keeps the existing panels without any network
        // request; only a failed, cancelled or never-finished load triggers a new fetch.
        if (error || symbolCodeToday == null) {
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(getActivity(), "/weather", getClass().getSimpleName());
            // The dialog has to exist before the task starts, because onPostExecute dismisses pd.
            progressLayout();
            fwd = new FetchWeatherData();
            // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
            // executor. The thread pool lets this fetch run alongside other tasks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                fwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                fwd.execute();
        }
    }

    /**
     * Hides the content and shows a cancelable progress dialog. Cancelling interrupts the fetch
     * task, but onPostExecute does not run for a cancelled task, so the content stays hidden until
     * the next fetch, which onCancelled leaves to the next resume.
     */
    private void progressLayout() {
        // Any exception here is only printed; onResume still starts the fetch, but without a new
        // dialog.
        try {
            getView().findViewById(R.id.weatherScrollView).setVisibility(View.GONE);

            pd = new ProgressDialog(getSherlockActivity());
            pd.setTitle(getString(R.string.pleaseWait));
            pd.setMessage(getString(R.string.weatherProgress));

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        // cancel(true) may interrupt the thread while it is blocked in the HTTP
                        // request. Exceptions are ignored so that closing the dialog can never
                        // crash the screen.
                        fwd.cancel(true);
                    } catch (Exception e) {
                    }
                }
            });

            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.weather_activity, container, false);
        viewToday = (LinearLayout) view.findViewById(R.id.weather_today);
        viewTomorrow = (LinearLayout) view.findViewById(R.id.weather_tomorrow);

        return view;
    }

    /**
     * Fills one panel from the today or tomorrow model. For the today panel it also fills the
     * forecast title and the four-day strip, which sit outside v and are found through getView().
     * Any exception stops the filling part-way and is swallowed, so views not yet reached keep
     * their previous state.
     */
    protected void normalLayout(View v, boolean today) {
        try {
            DravirexEngineWeatherModel weather = today ? todayWeather : tomorrowWeather;
            // With no model, the panel keeps the GONE state that onPostExecute set before calling
            // here.
            if (weather == null)
                return;

            // Made visible before the error check. After a failed fetch, a panel that still has an
            // older model shows its earlier texts unchanged, because the return below skips every
            // field update.
            v.setVisibility(View.VISIBLE);

            if (error) {
                // The scroll view is hidden only when no condition text was loaded at all.
                if (weather.conditionText == null || "".equals(weather.conditionText)) {
                    getView().findViewById(R.id.weatherScrollView).setVisibility(View.GONE);
                }
                return;
            }

            getView().findViewById(R.id.weatherScrollView).setVisibility(View.VISIBLE);

            //dateField
            TextView dateField = (TextView) v.findViewById(R.id.weather_dateField);

            // The header date comes from the device clock, not from the XML. For tomorrow,
            // Calendar.add carries into the month and year, so the last day of a month rolls over
            // to day 01 of the next month.
            java.util.Calendar c = java.util.Calendar.getInstance();
            int week = c.get(Calendar.DATE);

            if (today) {
                // The header reads: the word for today, the weekday name, then the day and month
                // padded to two digits and the four-digit year, joined by dots. A 5th of March
                // becomes "05.03".
                dateField.setText(getString(R.string.word_today) + " " + days(c.get(Calendar.DAY_OF_WEEK))
                        + " " + new SimpleDateFormat("dd").format(c.getTime())
                        + "." + new SimpleDateFormat("MM").format(c.getTime())
                        + "." + c.get(Calendar.YEAR)
                );

            } else {
                c.add(Calendar.DATE, +1);
                dateField.setText(getString(R.string.word_tomorrow) + " " + days(c.get(Calendar.DAY_OF_WEEK))
                        + " " + new SimpleDateFormat("dd").format(c.getTime())
                        + "." + new SimpleDateFormat("MM").format(c.getTime())
                        + "." + c.get(Calendar.YEAR)
                );
            }

            dateField.setBackgroundColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_BACKGROUND_COLOR));
            dateField.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_MED));
            dateField.setTextColor(Color.WHITE);

            // A null context, a null package name or any package other than one specific name gets
            // the grey shadow. Only that one package shows the header without it.
            if (getSherlockActivity().getApplicationContext() == null ||
                    getSherlockActivity().getApplicationContext().getPackageName() == null ||
                    !getSherlockActivity().getApplicationContext().getPackageName().equals("it.bz.smg")) {

                dateField.setShadowLayer(3.0f, 0.0f, 1.0f, Color.GRAY);
            }

            //condition
            TextView conditionTitle = (TextView) v.findViewById(R.id.weather_condition_title);
            conditionTitle.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));
            conditionTitle.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_COLOR));
            TextView conditionText = (TextView) v.findViewById(R.id.weather_condition_text);

            Typeface regular = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT);
            conditionText.setTypeface(regular);
            // Fixed at 15 density-independent pixels, so the size does not follow the user's text
            // scale setting.
            conditionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            conditionText.setText(weather.conditionText);

            //mountain
            TextView mountainTitle = (TextView) v.findViewById(R.id.weather_mountain_title);
            mountainTitle.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));
            mountainTitle.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_COLOR));
            TextView mountainText = (TextView) v.findViewById(R.id.weather_mountain_text);
            mountainText.setTypeface(regular);
            mountainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            mountainText.setText(weather.mountainText);

            //hide this if its not in the supported languages
            if (DravirexEngineCoreUtils.getSupportedLanguages().contains("de") ||
                    DravirexEngineCoreUtils.getSupportedLanguages().contains("it")) {
                v.findViewById(R.id.weather_condition_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.weather_mountain_layout).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.weather_condition_layout).setVisibility(View.GONE);
                v.findViewById(R.id.weather_mountain_layout).setVisibility(View.GONE);
            }
            //snowline
            TextView snowlineText = (TextView) v.findViewById(R.id.weather_snowline_text);
            snowlineText.setTypeface(regular);
            // Height values come from the XML as strings and are shown as given, with two leading
            // spaces and a metre suffix.
            snowlineText.setText("  " + weather.snowlimitText + "m");

            TextView snowlineTitle = (TextView) v.findViewById(R.id.weather_snowline_title);

            //zerodegree
            TextView zerodegreeText = (TextView) v.findViewById(R.id.weather_zerodegree_text);
            zerodegreeText.setTypeface(regular);
            zerodegreeText.setText("  " + weather.zerodegreeText + "m");
            TextView zerodegreeTitle = (TextView) v.findViewById(R.id.weather_zerodegree_title);

            //heighttemp

            TextView heightTempTitle = (TextView) v.findViewById(R.id.weather_heighttemp_title);
            heightTempTitle.setText(getString(R.string.temps));

            //1000m
            TextView temp1000Text = (TextView) v.findViewById(R.id.weather_heighttemp_1000m);
            // The four height temperatures are shown with a degree sign appended, with no unit
            // conversion.
            temp1000Text.setText("  " + weather.temp1000 + "°");
            temp1000Text.setTypeface(regular);

            //2000m
            TextView temp2000Text = (TextView) v.findViewById(R.id.weather_heighttemp_2000m);
            temp2000Text.setText("  " + weather.temp2000 + "°");
            temp2000Text.setTypeface(regular);

            //3000m
            TextView temp3000Text = (TextView) v.findViewById(R.id.weather_heighttemp_3000m);
            temp3000Text.setText("  " + weather.temp3000 + "°");
            temp3000Text.setTypeface(regular);
            //4000m
            TextView temp4000Text = (TextView) v.findViewById(R.id.weather_heighttemp_4000m);
            temp4000Text.setText("  " + weather.temp4000 + "°");
            temp4000Text.setTypeface(regular);


            TextView tv = (TextView) v.findViewById(R.id.weather_heighttemp_1000m_title);
            tv.setTypeface(regular);
            tv = (TextView) v.findViewById(R.id.weather_heighttemp_2000m_title);
            tv.setTypeface(regular);
            tv = (TextView) v.findViewById(R.id.weather_heighttemp_3000m_title);
            tv.setTypeface(regular);
            tv = (TextView) v.findViewById(R.id.weather_heighttemp_4000m_title);
            tv.setTypeface(regular);

            //hide all details (and their titles) if both texts are too short to hold real data
            if (weather.mountainText.length() < 10 && weather.conditionText.length() < 10) {
                v.findViewById(R.id.weather_condition_layout).setVisibility(View.GONE);
                v.findViewById(R.id.weather_mountain_layout).setVisibility(View.GONE);
                v.findViewById(R.id.weather_snowline_layout).setVisibility(View.GONE);
                v.findViewById(R.id.weather_zerodegree_layout).setVisibility(View.GONE);
                v.findViewById(R.id.weather_heighttemp_layout).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.weather_condition_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.weather_mountain_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.weather_snowline_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.weather_zerodegree_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.weather_heighttemp_layout).setVisibility(View.VISIBLE);
            }

            ImageView view = (ImageView) v.findViewById(R.id.icon_weather_big);
            // SRC_IN paints STANDARD_COLOR wherever the icon image is opaque, so the icon takes
            // that single colour while keeping its shape.
            view.setColorFilter(DravirexEngineCommon.STANDARD_COLOR, PorterDuff.Mode.SRC_IN);

            // A final copy is needed so the click listener captures this panel's model and not the
            // variable's later value.
            final DravirexEngineWeatherModel model = weather;
            v.findViewById(R.id.icon_weather_big).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // forecastImageURL is set in onPostExecute before normalLayout runs. The
                        // gallery receives a one-element list under the "images" extra.
                        String imageURL = model.forecastImageURL;

                        Intent intent = new Intent(getSherlockActivity(),
                                DravirexEngineGalleryActivity.class);

                        ArrayList<String> images = new ArrayList<String>();
                        images.add(imageURL);

                        intent.putExtra("images", images);
                        getSherlockActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The forecast strip belongs to today only, because day1 to day4 are built only from
            // the today section of the XML.
            if (today) {
                TextView textview = (TextView) getView().findViewById(R.id.weather_forecast_title);
                textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
                textview.setBackgroundColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_BACKGROUND_COLOR));
                textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_MED));
                textview.setTextColor(Color.WHITE);

                //special look for one app package
                if (getSherlockActivity().getApplicationContext() == null ||
                        getSherlockActivity().getApplicationContext().getPackageName() == null ||
                        !getSherlockActivity().getApplicationContext().getPackageName().equals("it.bz.smg")) {
                    textview.setShadowLayer(3.0f, 0.0f, 1.0f, Color.GRAY);
                } else {
                    // Instead of the shadow, that one package gets a fixed title text colour.
                    textview.setTextColor(Color.parseColor("#50742f"));
                }


                // The icon is a text view in the weather font, so the forecast symbol code is
                // drawn as a glyph rather than loaded as an image.
                if (day1 != null) {
                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day1_title);
                    textview.setText(day1.getDayname());

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day1_icon);
                    textview.setText(day1.getIconCode());
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.WEATHER_FONT));
                    textview.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day1_max);
                    textview.setText(day1.getTempMax() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day1_min);
                    textview.setText(day1.getTempMin() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
                }

                if (day2 != null) {
                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day2_title);
                    textview.setText(day2.getDayname());

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day2_icon);
                    textview.setText(day2.getIconCode());
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.WEATHER_FONT));
                    textview.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day2_max);
                    textview.setText(day2.getTempMax() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day2_min);
                    textview.setText(day2.getTempMin() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
                }

                if (day3 != null) {
                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day3_title);
                    textview.setText(day3.getDayname());

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day3_icon);
                    textview.setText(day3.getIconCode());
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.WEATHER_FONT));
                    textview.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day3_max);
                    textview.setText(day3.getTempMax() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day3_min);
                    textview.setText(day3.getTempMin() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
                }

                if (day4 != null) {
                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day4_title);
                    textview.setText(day4.getDayname());

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day4_icon);
                    textview.setText(day4.getIconCode());
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.WEATHER_FONT));
                    textview.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day4_max);
                    textview.setText(day4.getTempMax() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));

                    textview = (TextView) getView().findViewById(R.id.weather_forecast_day4_min);
                    textview.setText(day4.getTempMin() + "°");
                    textview.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT));
                }
            }

            // Makes sure the scroll view ends up visible once the panel has been filled without an
            // exception.
            getView().findViewById(R.id.weatherScrollView).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whatever the URL's content handler produces, for example a stream for HTTP. It
     * throws MalformedURLException for an invalid address.
     */
    public Object fetch(String address) throws MalformedURLException, IOException {
        URL url = new URL(address);
        Object content = url.getContent();

        return content;
    }

    /**
     * Runs on the task's background thread. It downloads the document once and parses each
     * requested day from its own byte stream, because a parser consumes the stream it reads.
     * Failures are caught here, so error, not an exception, signals them.
     */
    protected void parsingXML() {
        try {
            //get host credentials
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // The credentials are offered only to DRAVIREX_SERVER; a port of -1 (none in the URL)
            // stands for any port on that host.
            URL server = new URL(DravirexEngineCommon.DRAVIREX_SERVER);
            AuthScope scope = new AuthScope(server.getHost(), server.getPort());
            httpClient.getCredentialsProvider().setCredentials(scope, creds);

            //get data from server
            HttpGet httpGet = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/meteo.xml");
            Log.v("top21", "weather http get");

            HttpResponse response = httpClient.execute(httpGet);

            //parsing
            InputStream is = response.getEntity().getContent();

            // Reading the whole body into a String lets it be turned into a fresh stream for each
            // day parsed below.
            String xml = IOUtils.toString(is, "UTF-8");

            if (currentDay.equals("today") || currentDay.equals("all"))
                todayWeather = parseWeather(new ByteArrayInputStream(xml.getBytes("UTF-8")), "today");
            if (currentDay.equals("tomorrow") || currentDay.equals("all")) {
                tomorrowWeather = parseWeather(new ByteArrayInputStream(xml.getBytes("UTF-8")), "tomorrow");
            }


            // Reached only when the download and every requested parse succeeded. For example,
            // fewer than four forecast entries throws in parseWeather and lands in the catch block
            // instead.
            error = false;

        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            // The dialog must be built and shown on the UI thread. It is not cancelable and closes
            // only through its OK button.
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                    builder.setMessage(R.string.LOADING_ERROR)
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.okay), null);

                    AlertDialog alert = builder.create();

                    alert.show();

                }
            });
        }
    }

    /**
     * Registers paths under /weather/<day>, runs one parse and reads every value from the first
     * root object. Tomorrow reads its text from the "forecast" subtree and today from "current".
     * For day "today" and language "de", the condition path is /today/current/conditions/de. As a
     * side effect it sets the symbol-code field for that day and, for today, day1 to day4.
     */
    public DravirexEngineWeatherModel parseWeather(InputStream is, String day) {
        DravirexEngineWeatherModel ret = null;
        IT21XmlParser parser = new T21XmlParser();

        parser.setDocument(is);

        // German is preferred whenever it is supported; otherwise Italian is requested, even when
        // neither is supported.
        String lang = DravirexEngineCoreUtils.getSupportedLanguages().contains("de") ? "de" : "it"; //Sprache aus den cores ziehen!

        parser.setRootPath("/weather");

        int pathIDCondition;
        int pathIDConditionText;
        int pathIDWeather;
        int pathIDTemperature;

        int pathMountainCondition;
        int pathSnowlimit;
        int pathZerolimit;
        int pathTemp1000;
        int pathTemp2000;
        int pathTemp3000;
        int pathTemp4000;
        int pathIDSymbCode;

        String current = day.equals("tomorrow") ? "forecast" : "current";
        pathIDConditionText = parser.addPath("/" + day + "/" + current + "/conditions/" + lang, null);
        pathIDSymbCode = parser.addPath("/" + day + "/symbol_code", null);
        pathIDWeather = parser.addPath("/" + day + "/" + current + "/weather/" + lang, null);
        pathIDTemperature = parser.addPath("/" + day + "/" + current + "/temperatures/" + lang, null);

        pathMountainCondition = parser.addPath("/" + day + "/mountain_weather/weather/" + lang, null);
        pathSnowlimit = parser.addPath("/" + day + "/mountain_weather/snowlimit", null);
        pathZerolimit = parser.addPath("/" + day + "/mountain_weather/zerolimit", null);
        pathTemp1000 = parser.addPath("/" + day + "/mountain_weather/temp1000", null);
        pathTemp2000 = parser.addPath("/" + day + "/mountain_weather/temp2000", null);
        pathTemp3000 = parser.addPath("/" + day + "/mountain_weather/temp3000", null);
        pathTemp4000 = parser.addPath("/" + day + "/mountain_weather/temp4000", null);

        //forecast
        int pathIconCode = parser.addPathForValueList("/" + day + "/four_days_forecast/forecast/forecast_symbol_code", null);
        int pathTempMax = parser.addPathForValueList("/" + day + "/four_days_forecast/forecast/temp_max", null);
        int pathTempMin = parser.addPathForValueList("/" + day + "/four_days_forecast/forecast/temp_min", null);
        int pathDayName = parser.addPathForValueList("/" + day + "/four_days_forecast/forecast", "date");

        parser.startParsing();

        // Only the first matched root object is read.
        XMLRootPathObject xmlPath_today = parser.getRootObjects().get(0);

        ret = new DravirexEngineWeatherModel();

        // Conditions, general weather and temperature texts are joined with a newline between
        // each. This is why the result is never shorter than two characters.
        String conditions = xmlPath_today.getValue(pathIDConditionText).concat(
                "\n").concat(
                xmlPath_today.getValue(pathIDWeather)).concat(
                "\n").concat(
                xmlPath_today.getValue(pathIDTemperature));

        ret.conditionText = conditions;
        ret.mountainText = xmlPath_today.getValue(pathMountainCondition);
        ret.snowlimitText = xmlPath_today.getValue(pathSnowlimit);
        ret.zerodegreeText = xmlPath_today.getValue(pathZerolimit);
        ret.temp1000 = xmlPath_today.getValue(pathTemp1000);
        ret.temp2000 = xmlPath_today.getValue(pathTemp2000);
        ret.temp3000 = xmlPath_today.getValue(pathTemp3000);
        ret.temp4000 = xmlPath_today.getValue(pathTemp4000);

        List<String> itemsIcon = xmlPath_today.getListValue(pathIconCode);
        List<String> itemsTempMax = xmlPath_today.getListValue(pathTempMax);
        List<String> itemsTempMin = xmlPath_today.getListValue(pathTempMin);
        List<String> itemsDayName = xmlPath_today.getListValue(pathDayName);

        // These fields are written from the background thread and read later in onPostExecute,
        // after the task has finished.
        if (day.equals("today")) {
            symbolCodeToday = xmlPath_today.getValue(pathIDSymbCode);

            // Indexes 0 to 3 require at least four entries in every list. Fewer entries throw
            // IndexOutOfBoundsException, which parsingXML reports as a load error.
            day1 = new DravirexEngineForeCastBean(itemsIcon.get(0), itemsTempMax.get(0), itemsTempMin.get(0), dateToDay(itemsDayName.get(0)));
            day2 = new DravirexEngineForeCastBean(itemsIcon.get(1), itemsTempMax.get(1), itemsTempMin.get(1), dateToDay(itemsDayName.get(1)));
            day3 = new DravirexEngineForeCastBean(itemsIcon.get(2), itemsTempMax.get(2), itemsTempMin.get(2), dateToDay(itemsDayName.get(2)));
            day4 = new DravirexEngineForeCastBean(itemsIcon.get(3), itemsTempMax.get(3), itemsTempMin.get(3), dateToDay(itemsDayName.get(3)));

        } else {
            symbolCodeTomorrow = xmlPath_today.getValue(pathIDSymbCode);
        }

        return ret;

    }


    /*
     * Offers switching between today and tomorrow, unless both are shown together.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing is needed because each invalidateOptionsMenu rebuilds the menu. Without it the
        // previous item would be kept as well.
        menu.clear();

        // The single item names the day that is not shown: while on "today" it offers tomorrow,
        // otherwise it offers today.
        if (!DravirexEngineCommon.combineTodayAndTomorrowWeather) {
            if (currentDay.equals("today"))
                menu.add(getString(R.string.tomorrow)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            else
                menu.add(getString(R.string.today)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the first fetch has started there is nothing to switch, so the tap is not
        // consumed.
        if (fwd == null)
            return false;

        //switch between "today" and "tomorrow"
        if (currentDay.equals("today"))
            currentDay = "tomorrow";
        else
            currentDay = "today";

        Log.v("weather", "OnOptionsMenuSeected: " + currentDay);

        // The menu is rebuilt right away so its label matches the new currentDay before the fetch
        // finishes.
        getSherlockActivity().invalidateOptionsMenu();

        // A new dialog replaces pd so that this task's onPostExecute dismisses it. No cancel
        // listener is attached here.
        pd = new ProgressDialog(getSherlockActivity());
        pd.setTitle(getString(R.string.pleaseWait));
        pd.setMessage(getString(R.string.weatherProgress));

        pd.show();

        // A fresh task is needed because an AsyncTask instance can be executed only once.
        fwd = new FetchWeatherData();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            fwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            fwd.execute();

        return true;

    }


    //UMwandlung vom Datum in einen Tag zB: Sonntag
    public String dateToDay(String data) {
        // Parses a yyyy-MM-dd string and returns the localised weekday name. Input that does not
        // parse returns an empty string instead of throwing.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(data);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            return days(c.get(Calendar.DAY_OF_WEEK));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday is 7, to localised names.
     * Any other value yields null.
     */
    private String days(int i) {
        if (i == 1)
            return getString(R.string.word_sunday);
        if (i == 2)
            return getString(R.string.word_monday);
        if (i == 3)
            return getString(R.string.word_tuesday);
        if (i == 4)
            return getString(R.string.word_wednesday);
        if (i == 5)
            return getString(R.string.word_thursday);
        if (i == 6)
            return getString(R.string.word_friday);
        if (i == 7)
            return getString(R.string.word_saturday);
        return null;
    }

    /**
     * Loads the weather data from the server in a background thread and updates the UI afterwards.
     */
    class FetchWeatherData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Getting weather XML data in background
         */
        protected String doInBackground(String... args) {
            // parsingXML catches its own failures, so this normally returns "" even when loading
            // failed, and the error field carries the outcome. A null result means an exception
            // got out of parsingXML.
            try {
                parsingXML();
                return "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task update UI components
         * and dismiss the progress dialog.
         **/
        @Override
        protected void onPostExecute(String unused) {
            // The user left the screen while the data loaded, so there is nothing to show.
            if (getSherlockActivity() == null)
                return;
            // Chosen the same way as in parseWeather, so the map images match the language of the
            // texts.
            String lang = DravirexEngineCoreUtils.getSupportedLanguages().contains("de") ? "de" : "it"; //Sprache aus den cores ziehen!
            String todayForecastImageJPG = DravirexEngineCommon.DRAVIREX_SERVER + "/api/weather/today-" + lang + "-original.png";
            String tomorrowForecastImageJPG = DravirexEngineCommon.DRAVIREX_SERVER + "/api/weather/tomorrow-" + lang + "-original.png";

            if (todayWeather != null) {
                todayWeather.forecastImageURL = todayForecastImageJPG;
            }

            if (tomorrowWeather != null) {
                tomorrowWeather.forecastImageURL = tomorrowForecastImageJPG;
            }

            Log.v("top21", "Loading weather_map with image: " + todayForecastImageJPG + "; " + tomorrowForecastImageJPG);

            try {

                // Dropping both URLs from the image cache forces the maps to be downloaded again
                // instead of showing an older cached picture.
                WebImageCache cache = new WebImageCache(getSherlockActivity());
                cache.remove(todayForecastImageJPG);
                cache.remove(tomorrowForecastImageJPG);


                // The loading drawable is used both while the image downloads and if the download
                // fails.
                if (viewToday != null && currentDay.equals("today") || currentDay.equals("all"))
                    ((SmartImageView) viewToday.findViewById(R.id.weather_map)).setImageUrl(todayForecastImageJPG, R.drawable.weatherloading, R.drawable.weatherloading);
                if (viewTomorrow != null && currentDay.equals("tomorrow") || currentDay.equals("all"))
                    ((SmartImageView) viewTomorrow.findViewById(R.id.weather_map)).setImageUrl(tomorrowForecastImageJPG, R.drawable.weatherloading, R.drawable.weatherloading);

                Log.v("top21", "set normal Layout");

                // Both panels are hidden first. In single-day mode only the current day is shown
                // again; in "all" mode both are.
                if (viewToday != null) {
                    viewToday.setVisibility(View.GONE);

                    if (currentDay.equals("today") || currentDay.equals("all"))
                        normalLayout(viewToday, true);
                }

                if (viewTomorrow != null) {
                    viewTomorrow.setVisibility(View.GONE);

                    if (currentDay.equals("tomorrow") || currentDay.equals("all"))
                        normalLayout(viewTomorrow, false);
                }

                // Dismissing inside the try means an exception earlier in this block leaves the
                // dialog open.
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String s = "unused: " + unused + "; error:" + error + "; day:" + currentDay + "; currentDay:" + currentDay;
            Log.v("top21", s);

            // Both branches rebuild the options menu from the current value of currentDay.
            if (unused == null || error) {
                Log.v("top21", "WeatherFragment: We've an error, restore to the last day...");
                getSherlockActivity().invalidateOptionsMenu();
            } else {
                Log.v("top21", "WeatherFragment: We're ok, so now update the OptionsMenu");
                getSherlockActivity().invalidateOptionsMenu();
            }
        }

        /**
         * A fetch cancelled from the progress dialog shows nothing, so the next resume fetches
         * again, even when the request completed in the background.
         */
        @Override
        protected void onCancelled() {
            error = true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

    }
}
