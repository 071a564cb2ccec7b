/*
 * Generic host activity that shows one Sherlock fragment named by its launch intent. The intent
 * extras give the fragment class name, an action bar title and a fragment tag. The class is loaded
 * by reflection and built through its public no-argument constructor, and the same extras become
 * its arguments. Any failure along the way logs the error and closes the activity.
 */
package com.dravirex.engine;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.ParentSherlockActivity;

public class DravirexEngineFragmentActivity extends ParentSherlockActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button acts like the back key, which matches the up arrow enabled
        // in onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String yourfragmentClassToBeInitialized = null;
        String yourfragmentTitle = null;
        String tag = null;
        try {
            Bundle bExtras = getIntent().getExtras();
            Class yourfragmentClass = null;
            if (bExtras != null) {
                Bundle extras = getIntent().getExtras();
                Log.v("top21",
                        "We've the classes: " + extras.toString());
                yourfragmentTitle = extras.getString("title");
                tag = extras.getString("tag");
                yourfragmentClassToBeInitialized = extras
                        .getString("fragmentClass");
                // An unknown class name throws ClassNotFoundException and a null name throws, and
                // both go to the catch block below.
                yourfragmentClass = Class
                        .forName(yourfragmentClassToBeInitialized);
            }

            // Show the up arrow, and show the logo only if the shared common setting allows it.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(
                    DravirexEngineCommon.displayLogoActionbar);

            if (yourfragmentTitle != null)
                getSupportActionBar().setTitle(yourfragmentTitle);


            // On recreation the fragment manager restores the fragment it already added, so adding
            // another here would give two copies.
            if (savedInstanceState == null) {
                // If the intent had no extras the class is still null, so this call throws and the
                // activity finishes in the catch block.
                SherlockFragment fragment = (SherlockFragment) yourfragmentClass
                        .getConstructor().newInstance();

                if (getIntent().getExtras() != null)
                    fragment.setArguments(getIntent().getExtras());

                if (fragment != null) {
                    FragmentTransaction tranFragment = getSupportFragmentManager()
                            .beginTransaction();
                    // The fragment fills the activity's content view, and the tag from the extras
                    // lets it be found later.
                    tranFragment.add(android.R.id.content, fragment, tag);
                    tranFragment.commit();
                }
            }
        } catch (Exception e) {
            // Any reflection, cast or transaction error ends up here, and the activity closes
            // instead of staying on an empty screen.
            e.printStackTrace();
            Log.v("top21",
                    "error to initialize class");
            finish();
        }
    }
}
