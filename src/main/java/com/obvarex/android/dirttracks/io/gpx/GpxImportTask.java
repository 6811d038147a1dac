/*
 * Imports one GPX file in the background and reports the outcome on a RouteListActivity.
 * onPreExecute shows the path, doInBackground runs GpxParser.parse, and any exception turns into
 * the result -1 with its text saved for later. onPostExecute then picks a message from the
 * parser's counts, logs an analytics event, refreshes the route list or marks it stale, and
 * completes the progress display. The parser reaches the screen during parsing through
 * publishMessage, which goes through publishProgress to onProgressUpdate on the UI thread.
 */
package com.obvarex.android.dirttracks.io.gpx;

import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;

//在后台导入 gpx 文件。
public class GpxImportTask extends AsyncTask<Void, String, Integer> {

    private RouteListActivity activity;
    private String gpxPath;
    private GpxParser parser;
    /**
     * Written on the background thread only when parse throws, and read in onImportResult after
     * the task finishes.
     */
    private String errorMessage;

    public GpxImportTask(RouteListActivity activity, TrackDatabase db, String gpxPath) {
        this.activity = activity;
        this.gpxPath = gpxPath;
        // The parser lives as long as the task, so onImportResult can read its public counts and
        // route name after parsing.
        parser = new GpxParser(this.activity, db, this.gpxPath);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showProgress(gpxPath);
    }

    @Override
    protected void onProgressUpdate(String... msgs) {
        showProgress(msgs);
    }

    protected void showProgress(String... msgs) {
        // Progress can arrive after the screen starts closing, hence the check; only the first
        // string of each batch is shown.
        if (activity != null && !activity.isFinishing())
            activity.showProgress(msgs[0]);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return parseGpx(params);
    }

    protected Integer parseGpx(Void... params) {
        Log.d("DirtTracks", "---begin to read gpx of " + gpxPath);
        try {
            // When the file cannot be opened, parse reports it and returns normally, so the result
            // is 1 with locationCount 0 and the "no locations" text is shown.
            parser.parse();
        } catch (Exception e) {
            errorMessage = e.toString();
            Log.e("DirtTracks", "Exception:", e);
            // Any exception, for example a SAXException for an unparsable latitude, maps to -1; no
            // counts are checked in that case.
            return -1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        onImportResult(result);
    }

    protected void onImportResult(Integer result) {
        if (result == -1) {
            reportEvent("Import_gpx_error");
            showMessage(activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
        } else {
            if (parser.locationCount > 0) {
                reportEvent("Import_gpx_success");
                // routeName is the last name the parser held and locationCount totals positions
                // over every track in the file.
                showMessage(activity.getString(R.string.gpx_import_hint, parser.routeName, parser.locationCount));
            } else {
                reportEvent("Import_gpx_nothing");
                showMessage(activity.getString(R.string.gpx_import_no_locations));
            }

            // Refreshes now if the fragment has its database; otherwise flags the list for a
            // later refresh.
            if (activity.myRouteFragment != null && activity.myRouteFragment.isReady()) {
                activity.myRouteFragment.refreshRouteList();
            } else {
                MyApplication.myRouteListStale = true;
            }

            MyApplication.routeListChanged = true;
        }

        // Runs for every outcome, so the progress display is closed after errors too.
        refreshActivity();
    }

    protected void publishMessage(String msg) {
        // Called from the parser on the background thread; publishProgress hands the text to
        // onProgressUpdate on the UI thread.
        publishProgress(msg);
    }

    private void showMessage(String msg) {
        if (activity != null && !activity.isFinishing())
            activity.showProgress(msg);
    }

    private void refreshActivity() {
        if (activity != null && !activity.isFinishing())
            activity.completeProgress();
    }

    private void reportEvent(String key) {
        // Only null is checked, so the event is still logged while the activity is finishing.
        if (activity != null) activity.logAnalyticsEvent(key);
    }
}
