/*
 * Builds the app's launch screen on top of the engine's tile activity, adding a province picker,
 * province-specific slider images, weather links and an interstitial ad. onCreate wires the
 * province button to a single-choice dialog. The dialog writes PROVINCE_ID and PROVINCE_NAME into
 * the "dravirex" preferences, then refreshes the map center, the slider and the button label. The
 * stored province id drives several choices: the preselected dialog row, the slider drawables, the
 * ad targeting and where the weather tile leads. getMenuItemList supplies the tiles, and
 * onClickButton intercepts weather taps for ids 1 and 70 before falling back to the base handler.
 */
package com.dravirex.mainmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.widget.SearchView;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.dravirex.R;
import com.dravirex.DravirexCommon;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineCustomTypefaceSpan;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import java.io.File;
import java.util.ArrayList;

public class DravirexLaunchTilesActivity extends DravirexEngineLaunchTilesActivity {
    /**
     * Created and loaded in onCreate. The listener attached there shows it from onAdLoaded, so the
     * field must stay set for the callbacks to reach it.
     */
    private PublisherInterstitialAd mInterstitialAd;

    @Override
    protected void onResume() {
        // The base onResume runs first. The province label is then rebuilt, so it shows the
        // currently stored province each time the activity returns to the foreground.
        super.onResume();
        updateProvinceButtonText();
    }

    @Override
    protected String getSearchTitle() {
        // Appends the province name in parentheses to the base title. For a base title "Search"
        // and a province name "X", the result is "Search (X)".
        return super.getSearchTitle() + " (" + DravirexEngineCoreUtils.getProvinceName(this) + ")";
    }

    /**
     * Rebuilds the province button label as the province name, a space and one symbol-font glyph.
     * The whole button uses the medium sans face, and only the glyph gets the symbol face at a
     * smaller size.
     */
    private void updateProvinceButtonText() {
        Button provinceselectButton = (Button) findViewById(R.id.provinceSelectButton);
        Typeface typefaceSans = DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_MED);
        Typeface typefaceSymbol = DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.FONTAWESOME_SYMBOL_FONT);
        provinceselectButton.setTypeface(typefaceSans);
        // The glyph is always the last character, which the span offsets below rely on. For a
        // 7-character name the text is 9 characters long, and both spans cover index 8 up to 9.
        String text = DravirexEngineCoreUtils.getProvinceName(this) + " \uf0d7";
        Spannable spannableString = new SpannableString(text);
        spannableString.setSpan(new DravirexEngineCustomTypefaceSpan("", typefaceSymbol), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // RelativeSizeSpan 0.8 draws the glyph at 80% of the button's text size.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps both spans from growing over text inserted at their
        // edges.
        spannableString.setSpan(new RelativeSizeSpan(0.8f), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        provinceselectButton.setText(spannableString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the anonymous listener can capture it. The lookup expects the layout
        // set up by super.onCreate to contain provinceSelectButton; otherwise the
        // setOnClickListener call throws.
        final Button provinceselectButton = (Button) findViewById(R.id.provinceSelectButton);
        provinceselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(DravirexLaunchTilesActivity.this);
                // Maps the stored province id to a dialog row: id 1 selects row 1, id 70 selects
                // row 2, and any other id, including 7, selects row 0. A stored id of 5 therefore
                // preselects row 0.
                int selectedItem;
                if (DravirexEngineCoreUtils.getProvinceId(DravirexLaunchTilesActivity.this) == 1)
                    selectedItem = 1;
                else if (DravirexEngineCoreUtils.getProvinceId(DravirexLaunchTilesActivity.this) == 70)
                    selectedItem = 2;
                else
                    selectedItem = 0;
                // Row order must match both the selectedItem mapping above and the item branches
                // below, because a row is identified only by its index.
                final CharSequence[] array = {
                        DravirexLaunchTilesActivity.this.getString(R.string.south_tyrol),
                        DravirexLaunchTilesActivity.this.getString(R.string.trentino),
                        DravirexLaunchTilesActivity.this.getString(R.string.belluno)
                };
                // This listener fires on every tap of a row, so a single tap saves the choice,
                // refreshes the screen and closes the dialog.
                alert.setSingleChoiceItems(array, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Log.v("appdevAROUNDME", "selected item index = " + item);
                        // Row 0 stores id 7, row 1 stores 1 and row 2 stores 70, each with the
                        // row's displayed label as PROVINCE_NAME. The "" + concatenation turns the
                        // CharSequence label into a String. commit writes synchronously before the
                        // refresh calls below run.
                        if (item == 0) {
                            DravirexLaunchTilesActivity.this.getSharedPreferences("dravirex",
                                    Context.MODE_PRIVATE).edit().putInt("PROVINCE_ID",
                                    7).
                                    putString("PROVINCE_NAME", "" + array[item]).commit();
                            // Each branch calls this only after its commit has returned, so it
                            // runs with the new province values already stored.
                            DravirexCommon.updateMapCenter(DravirexLaunchTilesActivity.this);
                        } else if (item == 1) {
                            DravirexLaunchTilesActivity.this.getSharedPreferences("dravirex",
                                    Context.MODE_PRIVATE).edit().putInt("PROVINCE_ID",
                                    1).
                                    putString("PROVINCE_NAME", "" + array[item]).commit();
                            DravirexCommon.updateMapCenter(DravirexLaunchTilesActivity.this);
                        } else if (item == 2) {
                            DravirexLaunchTilesActivity.this.getSharedPreferences("dravirex",
                                    Context.MODE_PRIVATE).edit().putInt("PROVINCE_ID",
                                    70).
                                    putString("PROVINCE_NAME", "" + array[item]).commit();
                            DravirexCommon.updateMapCenter(DravirexLaunchTilesActivity.this);
                        }
                        // Both refresh calls sit outside the if-chain, so they run for every tap.
                        // An index outside 0 to 2 would leave the preferences untouched and simply
                        // redraw the current province.
                        setImagesForSlider();
                        //change textview
                        updateProvinceButtonText();
                        // Dismissing here triggers the dismiss listener below, which then clears
                        // the search view's focus.
                        dialog.dismiss();
                    }
                });
                // The focus clear is posted 50 ms later instead of running inside the callback, so
                // it happens after the dismiss handling has returned. A Handler created with no
                // arguments posts to the thread that created it, here the UI thread.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The catch covers a missing view (null result) or a view of
                                // another type. The stack trace is printed instead of the activity
                                // crashing.
                                try {
                                    ((SearchView) findViewById(R.id.searchView)).clearFocus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 50);
                    }
                });
                // Back presses and outside taps, allowed by setCancelable(true) below, reach this
                // listener and repeat the same delayed focus clear. A cancelled dialog on Android
                // is also dismissed, so both delayed clears can run; clearing focus twice changes
                // nothing further.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((SearchView) findViewById(R.id.searchView)).clearFocus();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 50);
                    }
                });
                alert.setCancelable(true);
                alert.setTitle(DravirexLaunchTilesActivity.this.getString(R.string.app_name));
                // A new dialog is built on each button tap, and no reference to it is kept after
                // show.
                AlertDialog dlgAlert = alert.create();
                dlgAlert.show();
            }
        });
        // The interstitial is requested once per onCreate, so a recreated activity requests
        // another one.
        mInterstitialAd = new PublisherInterstitialAd(this);
        mInterstitialAd.setAdUnitId("/0000000/AD_UNIT_ID_PLACEHOLDER");
        // Targeting carries three values read at onCreate time: the province name, the numeric
        // province id turned into a string, and the engine's supported-languages value. A later
        // province change in the dialog does not rebuild this request.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addCustomTargeting("province", DravirexEngineCoreUtils.getProvinceName(this))
                .addCustomTargeting("section", "" + DravirexEngineCoreUtils.getProvinceId(this))
                .addCustomTargeting("language", DravirexEngineCoreUtils.getSupportedLanguages())
                .build();
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
        // onAdLoaded shows the ad the moment it arrives. The other callbacks only log under the
        // appdevInterstitial tag.
        mInterstitialAd.setAdListener(new AdListener() {
                                          @Override
                                          public void onAdLoaded() {
                                              Log.v("appdevInterstitial", "onAdLoaded");
                                              mInterstitialAd.show();
                                          }

                                          @Override
                                          public void onAdFailedToLoad(int errorCode) {
                                              // Nothing is retried on failure; the error code is
                                              // only logged.
                                              Log.v("appdevInterstitial", "onAdFailedToLoad errorCode=" + errorCode);
                                          }

                                          @Override
                                          public void onAdOpened() {
                                              Log.v("appdevInterstitial", "onAdOpened");
                                          }

                                          public void onAdClicked() {
                                              Log.v("appdevInterstitial", "onAdClicked");
                                          }

                                          @Override
                                          public void onAdLeftApplication() {
                                              Log.v("appdevInterstitial", "onAdLeftApplication");
                                          }

                                          @Override
                                          public void onAdClosed() {
                                              Log.v("appdevInterstitial", "onAdClosed");
                                          }
                                      }
        );
    }

    @Override
    protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
        // Builds a fresh list on each call, and the order of the add calls is the order of the
        // returned list, 26 tiles in all. Category tiles use the six-argument constructor: an icon
        // string, a title, a color resource, the "subcategory" tag, an empty first int array and a
        // list of ids.
        final ArrayList<DravirexEngineLaunchTilesModel> menuItemModels = new ArrayList<DravirexEngineLaunchTilesModel>();
        // Kategorien
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("a", getString(R.string.launchTiles_appCategory1),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{27,
                                28, 29, 30,
                                31, 32, 90
                        }));
        // Every add is followed by this line, which copies iconTitle into trackingName on the
        // element just appended. size() - 1 always addresses that element because the list only
        // grows. onClickButton uses trackingName to build the "/home/" path it tracks.
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("b", getString(R.string.launchTiles_appCategory2),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{22, 23,
                                24, 25, 26,
                                85, 91, 90,
                                102
                        }));
        // Id 90 appears both here and in the first tile, and 25 appears again in tile C. Nothing
        // in this method requires ids to be unique across tiles.
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("c", getString(R.string.launchTiles_appCategory3),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{53, 54,
                                55, 80, 100, 101
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("B", getString(R.string.launchTiles_appCategory_sportshops),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{51,
                                77
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        // The trailing comma after 94 is legal in a Java array initializer and adds no element, so
        // this tile has seven ids.
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("C", getString(R.string.launchTiles_appCategory_weinfeinkost),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{25,
                                50, 52, 78, 79, 81, 94,
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("z", getString(R.string.launchTiles_appCategory_erleben),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{56,
                                57, 58, 95, 96, 97
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("D", getString(R.string.launchTiles_appCategory_dayspa),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{92
                        }));
        // A single-element id array is enough; the same pattern is used for the A and y tiles
        // below.
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("d", getString(R.string.launchTiles_appCategory4),
                        R.color.launchTiles_color1, "subcategory", new int[]{},
                        new int[]{59, 60, 61,
                                62, 82, 83
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        // From here the tiles use the four-argument constructor with only a tag, so they carry no
        // id arrays. Their tag is what onClickButton below inspects.
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("F", getString(R.string.NEAR),
                        R.color.launchTiles_color2, "aroundme"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("f", getString(R.string.launchTiles_map),
                        R.color.launchTiles_color2, "map"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;

        // Like the tiles around it, this one uses launchTiles_color2; the color resource groups
        // tiles, with color3 and color5 used further down.
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("g", getString(R.string.launchTiles_regionen),
                        R.color.launchTiles_color2, "regions"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("h", getString(R.string.launchTiles_appCategory5),
                        R.color.launchTiles_color2, "subcategory",
                        new int[]{},
                        new int[]{
                                33,
                                34, 35, 36,
                                37, 38, 39,
                                40, 41, 42
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("i", getString(R.string.launchTiles_appCategory6),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                1, 2, 3,
                                4, 5, 86, 103
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("A", getString(R.string.launchTiles_appCategory_huettentouren),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                98
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("y", getString(R.string.launchTiles_appCategory_almwanderungen),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                99
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("j", getString(R.string.launchTiles_appCategory7),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                6, 7, 8
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("k", getString(R.string.launchTiles_appCategory8),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                9, 10, 11, 93, 105
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("l", getString(R.string.launchTiles_appCategory9),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                12, 13, 14,
                                15, 16,
                                18, 19,
                                84,
                                104
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("m", getString(R.string.launchTiles_appCategory10),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                20, 21, 87
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("n", getString(R.string.launchTiles_appCategory11),
                        R.color.launchTiles_color3, "subcategory",
                        new int[]{},
                        new int[]{
                                88, 89
                        }));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;

        // Andere Icons
        // Wetterbericht
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("o", getString(R.string.weather),
                        R.color.launchTiles_color5, "weather"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        // Notrufnfummer
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("p", getString(R.string.emergency),
                        R.color.launchTiles_color5, "emergency"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        //Offline-Karten
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("q", getString(R.string.launchTiles_offlinemaps),
                        R.color.launchTiles_color5, "offlinemaps"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        //Backpack
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("E", getString(R.string.backpack),
                        R.color.launchTiles_color5, "backpack"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        // Einstellungen
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("s", getString(R.string.SETTINGS),
                        R.color.launchTiles_color5, "settings"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;
        // Impressum
        menuItemModels.add(
                new DravirexEngineLaunchTilesModel("t", getString(R.string.impressum),
                        R.color.launchTiles_color5, "impressum"));
        menuItemModels.get(menuItemModels.size() - 1).trackingName = menuItemModels.get(menuItemModels.size() - 1).iconTitle;

        // Returns a newly allocated list on each call.
        return menuItemModels;
    }

    @Override
    protected void setImagesForSlider() {
        String dirPathImages = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/";
        File dirImages = new File(dirPathImages);
        // removeAllSliders runs first, so calling this again after a province change replaces the
        // slides instead of appending to them. The slider lives under the backgroundImageView id.
        SliderLayout mDemoSlider = (SliderLayout) findViewById(R.id.backgroundImageView);
        mDemoSlider.removeAllSliders();
        Log.v("appdevImages", "add default slides, no remote slides found");
        int[] drawables;
        // Picks bundled drawables by province id: id 1 gives three images, id 70 gives two, and
        // any other id gives four.
        if (DravirexEngineCoreUtils.getProvinceId(this) == 1) {
            drawables = new int[]{
                    R.drawable.home_trentino1,
                    R.drawable.home_trentino2,
                    R.drawable.home_trentino3
            };
        } else if (DravirexEngineCoreUtils.getProvinceId(this) == 70) {
            drawables = new int[]{
                    R.drawable.home_belluno1,
                    R.drawable.home_belluno2
            };
        } else {
            drawables = new int[]{
                    R.drawable.home_top1,
                    R.drawable.home_top2,
                    R.drawable.home_top3,
                    R.drawable.home_top4
            };
        }
        // The bound j <= length - 1 is the same as j < length, so each drawable gets exactly one
        // slide, added in array order. For province 70 the loop runs for j = 0 and 1.
        for (int j = 0; j <= drawables.length - 1; j++) {
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            // Each slide takes its image from a drawable resource id, so no file or network access
            // is involved.
            textSliderView
                    .image(drawables[j]);
            // CenterCrop scales the image to fill the slide while keeping its aspect ratio,
            // cropping whatever overflows.
            textSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            mDemoSlider.addSlider(textSliderView);
        }
    }

    /**
     * Handles click on a button.
     *
     * @param model the data model of the pressed button.
     */
    @Override
    protected void onClickButton(DravirexEngineLaunchTilesModel model) {
        // The null check comes first, so a tile without a tag falls through to the base handler
        // without throwing. For a weather tap with province id 1, a view is tracked under "/home/"
        // plus trackingName, and then an ACTION_VIEW intent opens a forecast web page in whatever
        // app handles the link.
        if (model.tag != null && model.tag.equals("weather")
                && (DravirexEngineCoreUtils.getProvinceId(this) == 1)) {
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/home/" + model.trackingName,
                    "DravirexLaunchTilesActivityOpenActivity");
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meteotrentino.it/")));
        } else if (model.tag != null
                && model.tag.equals("weather")
                && (DravirexEngineCoreUtils.getProvinceId(this) == 70)) {
            // Same as the branch above with a different page. getProvinceId is called again in
            // this condition rather than reusing a stored value.
            DravirexEngineGoogleAnalyticsManager.getInstance().trackView(this, "/home/" + model.trackingName,
                    "DravirexLaunchTilesActivityOpenActivity");
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.arpa.veneto.it/previsioni/it/html/meteo_dolomiti.php")));
        } else {
            // Every other tile, and a weather tap under any other province id such as 7, is
            // handled by the engine activity.
            super.onClickButton(model);
        }
    }
}
