/*
 * A base activity on ActionBarSherlock. Only when the package name is "it.bz.smg" does it switch
 * the action bar title to the Hind-Medium font; any other package keeps the default title font.
 */
package com.dravirex.engine.utils;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ParentSherlockActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only this package gets a custom font for the action bar title
        if ( getApplicationContext() != null && getApplicationContext().getPackageName() != null && getApplicationContext().getPackageName().equals("it.bz.smg") )
        {
            try
            {
                // This looks up the platform's own title view id. If the id or view is missing,
                // setTypeface throws, the catch prints the trace, and the title keeps its font.
                int resId = getResources().getIdentifier("action_bar_title", "id", "android");
        
                TextView tView = (TextView) findViewById(resId);
                Typeface tF = DravirexEngineTypefaces.get(this, "Hind-Medium.ttf");
        
                tView.setTypeface(tF);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
