/*
 * Runs a KmlReader import on a background thread and shows the outcome on the route list screen.
 * doInBackground calls readSource, and the reader's progress comes back through publishStatus to
 * onProgressUpdate on the UI thread; any exception ends the work with status -1, keeping its text
 * for the error message. onPostExecute picks an error, no-locations or success message from the
 * reader's public counts, then either refreshes the route list or marks it stale.
 */
package com.obvarex.android.dirttracks.io.kml;

import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;

public class KmlReaderTask extends AsyncTask<Void, String, Integer> {

	private RouteListActivity activity;

	private KmlReader reader;
	private String sourceName;
	private String errorMessage;
	/**
	 * Stays -1 unless the read finishes without an exception; the messages only test whether it is
	 * below 1.
	 */
	private int photoCount = -1;

	public KmlReaderTask(RouteListActivity activity, TrackDatabase database,
			String sourceName, String format) {
		this.activity = activity;
		this.sourceName = sourceName;
		// With syncMode false, the reader reports progress through the activity's kmlKmzImportTask
		// field, not through a direct reference to this task.
		reader = new KmlReader(this.activity, database, sourceName, format, false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("DirtTracks", "---begin to read kml/kmz of " + sourceName);
		try {
			reader.readSource();
			photoCount = reader.getPhotoCount();
		} catch (Exception e) {
			Log.e("DirtTracks", "parse kml/kmz error", e);

			errorMessage = e.toString();
			return -1;
		}

		return 1;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("DirtTracks", "KmlReaderTask: onProgressUpdate:" + progress[0]);
		if (activity != null && !activity.isFinishing()) {
			activity.showProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer status) {
		Log.d("DirtTracks", "---onPostExecute--- ");

		if (status == -1) {
			logEvent("Import_kml_error");
			showMessage(activity.getString(R.string.gpx_import_error) + ": "
					+ errorMessage);
		} else {
			logEvent(reader.insertedCount > 0 ? "Import_kml_success" : "Import_kml_nothing");
			
			// A source that couldn't be opened also ends up here, because readSource reports it
			// without throwing.
			if (reader.insertedCount < 1) {
				showMessage(activity.getString(R.string.gpx_import_no_locations));
			} else if (photoCount < 1) {
				showMessage(activity.getString(R.string.gpx_import_hint,reader.routeName ,reader.insertedCount));
			} else {

				showMessage(activity.getString(R.string.kmz_import_hint,
						reader.routeName ,reader.insertedCount, photoCount));
			}

			if (activity.myRouteFragment != null && activity.myRouteFragment.isReady()) {
				activity.myRouteFragment.refreshRouteList();
			} else {
				MyApplication.myRouteListStale = true;
			}
			MyApplication.routeListChanged = true;
		}

		completeProgress();
	}

	/**
	 * Called by the reader on the worker thread; publishProgress hands the text to
	 * onProgressUpdate on the UI thread.
	 */
	public void publishStatus(String text) {
		publishProgress(text);
	}

	private void showMessage(String msg) {
		if (activity != null && !activity.isFinishing()) {
			activity.showProgress(msg);
		}
	}

	private void completeProgress() {
		if (activity != null && !activity.isFinishing()) {
			activity.completeProgress();
		}
	}
	
	private void logEvent(String state) {
		if (activity != null) {
			activity.logAnalyticsEvent(state);
		}
	}

}
