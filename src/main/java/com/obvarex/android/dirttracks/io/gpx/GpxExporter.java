/*
 * Writes the route held in MyApplication.currentRoute as a GPX file in a dirttracks folder on
 * external storage. export stores the calling activity, builds the file path from the route name
 * and begin time, opens the stream and hands it to writeGpx. writeGpx loads that route's positions
 * and markers from TrackDatabase by its begin and end times and streams them through GpxWriter as
 * one track with one segment, followed by the markers as waypoints. Progress text and the final UI
 * update go to the activity kept in a static field, so every call shares the last caller's
 * activity and file path.
 */
package com.obvarex.android.dirttracks.io.gpx;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.dirttracks.record.MainActivity4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GpxExporter {
    /**
     * Static, so it holds whichever activity called export last; showMessage and refreshActivity
     * pick their UI calls from its runtime type.
     */
    private static Activity activity;
    /**
     * Empty until createFilePath runs; getFilePath and the progress messages in writeGpx read it.
     */
    private static String filePath = "";
    private static final String storageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Ends with a slash because createFilePath appends the file name straight after it.
     */
    private static final String gpxDir = storageDir + "/dirttracks/";

    public GpxExporter() {
    }

    /**
     * 由 activity 导出当前路径的 GPX 到文件。
     *
     * @param activity
     */
    public static void export(Activity activity, TrackDatabase db) {
        // Set before anything else, because showMessage in the catch below already dispatches on
        // this field.
        GpxExporter.activity = activity;

        filePath = createFilePath();
        OutputStream outputStream;
        try {
            // If the file cannot be created, the user sees the error text and writeGpx is never
            // reached, so nothing is written.
            outputStream = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            showMessage(activity.getString(R.string.can_not_build_gpx));
            e.printStackTrace();
            return;
        }

        writeGpx(activity, db, outputStream);
    }

    /**
     * The activity argument only goes to GpxWriter; progress text uses the static field, so a
     * direct call relies on whatever activity export stored last.
     */
    public static void writeGpx(Activity activity, TrackDatabase db, OutputStream outputStream) {
        showMessage(filePath + "\n write locations---");
        long beginTime = MyApplication.currentRoute.getBeginTime();
        long endTime = MyApplication.currentRoute.getEndTime();
        // Positions are selected by the route's time window and its speed threshold, both taken
        // from the current route.
        List<LocationBean> locationBeans = db.getLocationBeans(beginTime, endTime, MyApplication.currentRoute.getSpeedThreshold());
        String routeName = MyApplication.currentRoute.getRouteName();
        GpxWriter gpxWriter = new GpxWriter(activity);
        gpxWriter.open(outputStream);
        gpxWriter.writeHeader(routeName, "");
        gpxWriter.writeTrackStart(routeName, "", "");
        gpxWriter.writeSegmentStart();
        // Every position goes into the single trkseg, in the order the database returns them.
        for (int i = 0; i < locationBeans.size(); i++) {
            LocationBean locationBean = locationBeans.get(i);

            // Speed and bearing are passed but GpxWriter writes only coordinates, elevation and
            // time.
            gpxWriter.writeTrackPoint(locationBean.getLatitude(),
                    locationBean.getLongitude(),
                    locationBean.getAltitude(),
                    locationBean.getSpeed(),
                    locationBean.getBearing(),
                    locationBean.getLocationTime());
        }
        gpxWriter.writeSegmentEnd();
        gpxWriter.writeTrackEnd();

        showMessage(filePath + "\n write markers---");
        // Markers use the same time window without a speed filter and are written as wpt elements
        // after the track is closed, before the gpx footer.
        List<MarkerBean> markerBeans = db.listMarkers(beginTime, endTime);
        for (int i = 0; i < markerBeans.size(); i++) {
            MarkerBean markerBean = markerBeans.get(i);
            gpxWriter.writeWaypoint(markerBean.getLatitude(),
                    markerBean.getLongitude(),
                    markerBean.getMakeTime(),
                    markerBean.getTitle(),
                    "");
        }
        gpxWriter.writeFooter();
        // Closing the PrintWriter flushes it and also closes the underlying file stream.
        gpxWriter.close();

        showMessage(filePath + "\n Finished---");
        refreshActivity();
    }

    public static String getFilePath() {
        return filePath;
    }

    //创建文件名称
    private static String createFilePath() {
        // mkdir creates only the final folder; if it cannot be made, the FileOutputStream in
        // export throws FileNotFoundException and the error text is shown.
        File dir = new File(gpxDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        //文件名中加入路径的开始时间
        Date beginDate = new Date(MyApplication.currentRoute.getBeginTime());
        // The result is "_" plus fourteen digits of year, month, day, hour, minute and second in
        // the device time zone, so a route named Hill becomes Hill_ followed by those digits and
        // ".gpx".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String fileTime = simpleDateFormat.format(beginDate);

        return gpxDir
                + MyApplication.currentRoute.getRouteName()
                + fileTime + ".gpx";
    }

    /**
     * Each message is logged; only the listed screen types also display it, and MainActivity4 or
     * any other activity gets the log line alone.
     */
    private static void showMessage(String msg) {
        Log.d("DirtTracks", msg);

        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).showProgress(msg);
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).showProgress(msg);
        } else if (activity instanceof MainActivity4) {
        } else if (activity instanceof SyncAndRestoreActivity) {
            ((SyncAndRestoreActivity) activity).setProgressText(msg, "");
        }
    }

    private static void refreshActivity() {
        // Only RouteListActivity and RoutePhotoActivity2 receive a closing call; the other
        // branches do nothing.
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).completeProgress();
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).hideProgress();
        } else if (activity instanceof MainActivity4) {
        } else if (activity instanceof SyncAndRestoreActivity) {
        }
    }
}
