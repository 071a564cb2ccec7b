/*
 * Shows a map marker's details in a custom dialog built from the poi_dialog layout. The Builder
 * collects a title, a message and an optional button, then create() builds the dialog and fills
 * those views. The table setters and dismissTable act on that dialog afterwards. Every method
 * looks its view up on each call, so all of them rely on the constructor having set the content
 * view first.
 */
package com.dravirex.engine.map.ovlerays;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.torderen.tourguide.R;

/**
 * Marker info dialog of the map: subcategory title, item title, a table of altitude, elevation,
 * track and duration (hidden for POIs through dismissTable) and one button.
 */
public class DravirexEnginePoiDialog extends Dialog {

	public DravirexEnginePoiDialog(Context context) {
		super(context);
		// Android requires window features to be requested before content is added, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.poi_dialog);
	}

	public void dismissTable() {
		findViewById(R.id.poi_dialog_table).setVisibility(View.GONE);
	}

	public void setAltitude(String altitude) {
		((TextView) findViewById(R.id.poi_dialog_altitude)).setText(altitude);
	}

	public void setElevation(String elevation) {
		((TextView) findViewById(R.id.poi_dialog_elevation)).setText(elevation);
	}

	public void setTrack(String track) {
		((TextView) findViewById(R.id.poi_dialog_track)).setText(track);
	}

	public void setDuration(String duration) {
		((TextView) findViewById(R.id.poi_dialog_duration)).setText(duration);
	}

	/**
	 * Collects title, message and button like AlertDialog.Builder; create() builds the dialog.
	 */
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public DravirexEnginePoiDialog create() {
			final DravirexEnginePoiDialog dialog = new DravirexEnginePoiDialog(context);
			((TextView) dialog.findViewById(R.id.poi_dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.poi_dialog_message)).setText(message);
			Button button = (Button) dialog.findViewById(R.id.poi_dialog_button);
			// Without button text the button is hidden, and any listener passed with a null text
			// is ignored.
			if (positiveText == null) {
				button.setVisibility(View.GONE);
			} else {
				button.setText(positiveText);
				// A click does not close the dialog by itself; it stays open unless the listener
				// dismisses it.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener gets the dialog itself, so it can dismiss it.
						if (positiveListener != null) {
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				});
			}
			// The dialog is returned unshown; the caller calls show().
			return dialog;
		}
	}
}
