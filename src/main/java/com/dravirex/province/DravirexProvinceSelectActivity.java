/*
 * Shows a province chooser with three buttons, one each for South Tyrol, Trentino and Belluno. A
 * tap stores that province's id and localized name in the private "dravirex" preferences, commits
 * them, and has DravirexCommon update the map center. It then opens DravirexLaunchTilesActivity
 * and finishes this screen. The three click handlers are identical apart from the id and the name
 * string resource, so adding a province means adding a button and repeating that same sequence.
 */
package com.dravirex.province;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravirex.R;
import com.dravirex.DravirexCommon;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.mainmenu.DravirexLaunchTilesActivity;

public class DravirexProvinceSelectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_provselect);

		TextView tv = (TextView) findViewById(R.id.into_province_select_text);
		// The intro text uses the regular sans typeface, while the buttons below use the bold one.
		tv.setTypeface(DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT));

		Button btn_bolzano = (Button) findViewById(R.id.btn_suedtirol);
		Button btn_trento = (Button) findViewById(R.id.btn_trentino);
		Button btn_belluno = (Button) findViewById(R.id.btn_belluno);

		// A single bold typeface object is fetched once and shared by all three buttons.
		Typeface textTypeFace = DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT_BOLD);
		btn_bolzano.setTypeface(textTypeFace);
		btn_trento.setTypeface(textTypeFace);
		btn_belluno.setTypeface(textTypeFace);
		btn_bolzano.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences geoReportPrefs = getSharedPreferences("dravirex", MODE_PRIVATE);
				Editor prefsEditor = geoReportPrefs.edit();
				// PROVINCE_ID and PROVINCE_NAME go in the shared "dravirex" preferences. Each
				// button writes its own id: 7 for South Tyrol, 1 for Trentino, 70 for Belluno.
				prefsEditor.putInt("PROVINCE_ID", 7);
				prefsEditor.putString("PROVINCE_NAME", getString(R.string.south_tyrol));
				// commit() writes synchronously, so both keys are stored before updateMapCenter
				// runs and before the next screen starts.
				prefsEditor.commit();
				// This call comes after the commit, so if it reads these preferences it sees the
				// province just chosen.
				DravirexCommon.updateMapCenter(DravirexProvinceSelectActivity.this);
				Intent intent = new Intent(DravirexProvinceSelectActivity.this, DravirexLaunchTilesActivity.class);
				startActivity(intent);
				// finish() removes the chooser from the back stack, so pressing back in the launch
				// screen does not return here.
				finish();
			}
		});
		btn_trento.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences geoReportPrefs = getSharedPreferences("dravirex", MODE_PRIVATE);
				Editor prefsEditor = geoReportPrefs.edit();
				prefsEditor.putInt("PROVINCE_ID", 1);
				prefsEditor.putString("PROVINCE_NAME", getString(R.string.trentino));
				prefsEditor.commit();
				DravirexCommon.updateMapCenter(DravirexProvinceSelectActivity.this);
				Intent intent = new Intent(DravirexProvinceSelectActivity.this, DravirexLaunchTilesActivity.class);
				startActivity(intent);
				finish();
			}
		});

		btn_belluno.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences geoReportPrefs = getSharedPreferences("dravirex", MODE_PRIVATE);
				Editor prefsEditor = geoReportPrefs.edit();
				prefsEditor.putInt("PROVINCE_ID", 70);
				prefsEditor.putString("PROVINCE_NAME", getString(R.string.belluno));
				prefsEditor.commit();
				DravirexCommon.updateMapCenter(DravirexProvinceSelectActivity.this);
				Intent intent = new Intent(DravirexProvinceSelectActivity.this, DravirexLaunchTilesActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

}
