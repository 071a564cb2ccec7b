package com.dravirex.engine.utils;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import de.torderen.tourguide.R;

/**
 * Downloads one tour, POI or article in the background, then updates the caller on the UI thread.
 * The bean's exact class picks the download routine and, after a failure, the download folder to
 * delete. On success with an indicator view, the icon turns to "done" and the item is recorded in
 * the user database. Either way the dialog callback then gets the result.
 */
public class DravirexEngineDownloadTourAndPOITask extends
		AsyncTask<DravirexEngineBean, String, Boolean> {

	private DravirexEngineBean selectedItem;

	/**
	 * Stays null when the one-argument constructor is used, and then no icon change or user
	 * database entry happens.
	 */
	private ImageView indicator;

	private DravirexEngineDialogDismissInterface dialogDismissInterface;

	public DravirexEngineDownloadTourAndPOITask(
			DravirexEngineDialogDismissInterface dialogDismissInterface) {

		this.dialogDismissInterface = dialogDismissInterface;
	}

	public DravirexEngineDownloadTourAndPOITask(
			DravirexEngineDialogDismissInterface dialogDismissInterface,
			ImageView indicator) {
		this.indicator = indicator;
		this.dialogDismissInterface = dialogDismissInterface;
	}

	@Override
	protected Boolean doInBackground(DravirexEngineBean... params) {

		try {

			// Only the first bean passed to execute is used.
			selectedItem = params[0];

			// The classes are compared exactly, so a subclass of these types matches no branch;
			// nothing is downloaded and the result is still true.
			if (selectedItem.getClass().equals(DravirexEngineTour.class)) {

				DravirexEngineDownloadTourPOIUtil.downloadTour(selectedItem);
			} else if (selectedItem.getClass().equals(DravirexEnginePOI.class)) {

				DravirexEngineDownloadTourPOIUtil.downloadPOI(selectedItem);
			} else if (selectedItem.getClass().equals(DravirexEngineArticle.class)) {
				
				DravirexEngineDownloadTourPOIUtil.downloadArticle(selectedItem);
			}
		} catch (Exception e) {

			e.printStackTrace();

			// Any error during the download ends in false, which makes onPostExecute delete the
			// item's folder.
			return false;
		}

		return true;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.v("EngineDownloadTourAndPOITask", "Finished with '" + result + "'");

		if (result && (indicator != null)) {
			
			indicator.setImageResource(R.drawable.download_icon_done);
			// The tag records the downloaded state on the view itself, so other code can read it
			// from the view.
			indicator.setTag("downloaded");

			DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(selectedItem);

			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			
		} else if(!result){
			
			// The item's title and id are logged so the failed download can be matched to its
			// folder.
			Log.e("EngineDownloadTourAndPOITask", "FEHLER BEI DOWNLOAD: Ordner wird wieder gelöscht: "+selectedItem.getTitle()+" - "+selectedItem.getId());
			
			if (selectedItem.getClass().equals(DravirexEngineTour.class)) {

				DravirexEngineCoreUtils
						.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadTourFolderPath()
								+ "/" + selectedItem.getId());
				
			} else if (selectedItem.getClass().equals(DravirexEnginePOI.class)) {

				DravirexEngineCoreUtils
						.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadPOIFolderPath()
								+ "/" + selectedItem.getId());

			} else if (selectedItem.getClass().equals(DravirexEngineArticle.class)) {

				DravirexEngineCoreUtils
						.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadArticleFolderPath()
								+ "/" + selectedItem.getId());

			}
			
		}

		// The dialog is told about every run, successful or not, when a callback was given.
		if (dialogDismissInterface != null) {

			dialogDismissInterface.dismissDialogWhenAsyncTaskFinished(result);
		}

		super.onPostExecute(result);
	}

}
