/*
 * Exports the current route, taken from MyApplication.currentRoute and the TrackDatabase, as a KML
 * document printed line by line through a PrintWriter. A constructor fixes the route's name and
 * time window and opens the writer, either on a new file in the shared output directory or on a
 * caller's stream. writeKml then emits the header, a markers folder, a track folder and the footer
 * in that order, and reports progress to the activity that started it. The public write helpers do
 * nothing while the writer is null, so a failed file open produces no output instead of an
 * exception, and close() must follow to flush the buffered text.
 */
package com.obvarex.android.dirttracks.io.kml;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.util.DateTimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KmlWriter2 {
    /**
     * Read once when the class loads, so every instance uses the same storage root.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * The trailing slash lets createOutputFile append the file name directly.
     */
    public static final String outputDir = externalStorageDir + "/dirttracks/";

    private final Activity activity;
    private TrackDatabase dataSource;
    private PrintWriter writer;
    private String filePath;
    private String routeName;   //当前的路线名字
    private long beginTime;     //当前路线的开始时间
    private long endTime;       //当前路线的结束时间
    private ArrayList<Integer> spareIntList1 = new ArrayList<>();
    private ArrayList<Integer> spareIntList2 = new ArrayList<>();
    private ArrayList<Integer> spareIntList3 = new ArrayList<>();

    //在输出目录下为当前路线创建KML文件
    public KmlWriter2(final Activity activity, TrackDatabase dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
        // MyApplication.currentRoute must be set before construction; the begin and end times
        // captured here bound every database query in writeKml.
        this.routeName = MyApplication.currentRoute.getRouteName();
        this.beginTime = MyApplication.currentRoute.getBeginTime();
        this.endTime = MyApplication.currentRoute.getEndTime();

        this.filePath = createOutputFile();

        FileOutputStream out = null;
        try {
            // If the directory could not be made or the file cannot be opened, this throws and the
            // constructor returns with writer still null, so later write calls print nothing while
            // filePath still names the file.
            out = new FileOutputStream(this.filePath);
        } catch (FileNotFoundException e) {
            Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        // This PrintWriter has no autoflush, so text can stay buffered until close() is called.
        writer = new PrintWriter(out);
    }

    /**
     * 向给定的输出流写入当前路线的KML
     *
     * @param activity
     * @param dataSource 数据库对象
     * @param out        文件输出流对象
     */
    public KmlWriter2(final Activity activity, TrackDatabase dataSource, OutputStream out) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.routeName = MyApplication.currentRoute.getRouteName();
        this.beginTime = MyApplication.currentRoute.getBeginTime();
        this.endTime = MyApplication.currentRoute.getEndTime();

        // Here filePath is only the bare file name with no directory, because the caller owns the
        // stream and its destination.
        this.filePath = buildFileName();

        writer = new PrintWriter(out);
    }

    public String getFilePath() {
        return filePath;
    }

    public void close() {
        // Nulling the writer makes a second close() a no-op and turns later write calls into
        // no-ops.
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    public void writeKml() {
        Log.d("DirtTracks", "Now begin to write kml file---");
        logAndNotify(filePath + "\nwrite header---");
        writeHeader(this.routeName);

        logAndNotify(filePath + "\nwrite markers---");
        List<MarkerBean> beans = dataSource.listMarkers(this.beginTime, this.endTime);
        // The markers folder is written only when markers exist, so a route without markers gets
        // no empty folder.
        if (beans.size() > 0) {
            writeFolderStart(activity.getString(R.string.markers));
            for (int i = 0; i < beans.size(); i++) {
                MarkerBean marker = beans.get(i);
                // The int color becomes a decimal string, which is never empty, so every marker
                // placemark carries ExtendedData; coordinates are narrowed to float.
                writePlacemark(marker.getTitle(), String.valueOf(marker.getColor()), "", "waypoint", (float) marker.getLatitude(), (float) marker.getLongitude(), marker.getMakeTime());
            }
            writeFolderEnd();
        }

        logAndNotify(filePath + "\nwrite locations---");
        List<LocationBean> lbeans = dataSource.getLocationBeans(this.beginTime, this.endTime, MyApplication.currentRoute.getSpeedThreshold());
        int trackPointSize = lbeans.size();
        if (trackPointSize > 0) {
            writeFolderStart(activity.getString(R.string.tracks));
            // The first point supplies the start placemark and the last point supplies the end
            // placemark.
            LocationBean sBean = lbeans.get(0);

            //这个方法也创建了起点标记
            writeTourStart(this.routeName, (float) sBean.getLatitude(), (float) sBean.getLongitude(), (float) sBean.getAltitude(), sBean.getLocationTime());
            writeTrackOpen();
            // gx:Track expects all when elements first and then all coord elements, paired by
            // position; both loops walk the same list, so with 3 points the output is 3 when lines
            // followed by 3 coord lines, and the i-th time matches the i-th position.
            for (int i = 0; i < trackPointSize; i++) {
                writeWhen(lbeans.get(i).getLocationTime());
            }
            for (int i = 0; i < trackPointSize; i++) {
                LocationBean currBean = lbeans.get(i);
                writeCoord((float) currBean.getLatitude(), (float) currBean.getLongitude(), (float) currBean.getAltitude());
            }
            writeTrackClose();
            // With a single point, eBean is the same object as sBean, so the start and end
            // placemarks share one position.
            LocationBean eBean = lbeans.get(trackPointSize - 1);
            //这个方法也创建了终点标记
            writeTourEnd((float) eBean.getLatitude(), (float) eBean.getLongitude(), (float) eBean.getAltitude(), eBean.getLocationTime());
            writeFolderEnd();
        }

        logAndNotify(filePath + "\nwrite footer---");
        writeFooter();
        Log.d("DirtTracks", "End of writing kml file.---");
        logAndNotify(filePath + "\nFinished---");
        notifyFinished();
    }

    /**
     * Writes the header.
     */
    public void writeHeader(String routeName) {
        if (writer != null) {
            // The gx and atom prefixes declared here are used by the MultiTrack, Track, coord and
            // author elements written later.
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
            writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
            writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
            writer.println("<Document>");
            writer.println("<open>1</open>");
            writer.println("<visibility>1</visibility>");
            writer.println("<name>" + DateTimeUtils.wrapCdata(routeName) + "</name>");

            writer.println("<atom:author><atom:name>" + DateTimeUtils.wrapCdata("Created by My Tracks from Jordan Example")
                    + "</atom:name></atom:author>");
            // These style ids are the targets of the styleUrl values "#track", "#start", "#end"
            // and "#waypoint" written by the placemark methods.
            writeTrackStyle();
            writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
            writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
            writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
            writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
            // The schema declares three int array fields with localized display names; writeKml
            // writes no values for them.
            writer.println("<Schema id=\"schema\">");

            writeSchemaField("power", activity.getString(R.string.description_sensor_power));
            writeSchemaField("cadence", activity.getString(R.string.description_sensor_cadence));
            writeSchemaField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));

            writer.println("</Schema>");
        }
    }

    /**
     * Writes the footer.
     */
    public void writeFooter() {
        if (writer != null) {
            writer.println("</Document>");
            writer.println("</kml>");
        }
    }

    /**
     * Writes the folder start.
     *
     * @param name a name of folder.
     */
    public void writeFolderStart(String name) {
        if (writer != null) {
            writer.println("<Folder><name>" + DateTimeUtils.wrapCdata(name) + "</name>");
            writer.println("<open>1</open>");
        }
    }

    /**
     * Writes the folder end.
     */
    public void writeFolderEnd() {
        if (writer != null) {
            writer.println("</Folder>");
        }
    }

    /**
     * Opens a Placemark and a gx:MultiTrack that only writeTourEnd closes, so the two must be
     * called as a pair around the track; the start placemark is printed first so it sits beside
     * the tour rather than inside it.
     */
    public void writeTourStart(String kmlName, float lat, float lon, float altitude, long timestamp) {
        if (writer != null) {
            writePlacemark(activity.getString(R.string.marker_route_start), "", "", "start", lat, lon, timestamp);
            writer.println("<Placemark id=\"tour\">");
            writer.println("<name>" + DateTimeUtils.wrapCdata(kmlName) + "</name>");
            writer.println("<description></description>");
            writer.println("<styleUrl>#track</styleUrl>");
            writer.println("<gx:MultiTrack>");
            // With absolute mode, altitudes count from sea level rather than from the ground.
            writer.println("<altitudeMode>absolute</altitudeMode>");
            writer.println("<gx:interpolate>0</gx:interpolate>");
        }
    }

    /**
     * Closes the elements opened by writeTourStart and then adds the end placemark after the tour.
     */
    public void writeTourEnd(float lat, float lon, float altitude, long timestamp) {
        if (writer != null) {
            writer.println("</gx:MultiTrack>");
            writer.println("</Placemark>");
            writePlacemark(activity.getString(R.string.marker_route_end), "", "", "end", lat, lon, timestamp);
        }
    }

    public void writeTrackOpen() {
        if (writer != null) {
            writer.println("<gx:Track>");
        }
    }

    public void writeTrackClose() {
        if (writer != null) {
            writer.println("</gx:Track>");
        }
    }

    public void writeWhen(long timeFromEpoch) {
        if (writer != null) {
            writer.println("<when>" + DateTimeUtils.formatIsoTime(timeFromEpoch) + "</when>");
        }
    }

    //KML坐标顺序为经度、纬度、海拔
    public void writeCoord(float lat, float lon, float altitude) {
        if (writer != null) {
            // KML expects longitude first, separated by spaces; lat 30.5, lon 104.1, altitude 500
            // prints as 104.1 30.5 500.0.
            writer.println("<gx:coord>" + lon + " " + lat + " " + altitude + "</gx:coord>");
        }
    }

    /**
     * styleUrl is given without the '#', which is prepended below, and must match an id defined in
     * writeHeader.
     */
    private void writePlacemark(String name, String color, String description, String styleUrl,
                                float lat, float lon, long timestamp) {
        if (writer == null) {
            return;
        }
        writer.println("<Placemark>");
        writer.println("<name>" + DateTimeUtils.wrapCdata(name) + "</name>");
        writer.println("<description>" + DateTimeUtils.wrapCdata(description) + "</description>");
        writer.println("<TimeStamp><when>" + DateTimeUtils.formatIsoTime(timestamp) + "</when></TimeStamp>");
        writer.println("<styleUrl>#" + styleUrl + "</styleUrl>");

        writeExtendedData(color);

        writer.println("<Point>");
        // Point coordinates use commas and carry no altitude, unlike the space-separated gx:coord
        // lines.
        writer.println("<coordinates>" + String.valueOf(lon) + "," + String.valueOf(lat) + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    private void writeExtendedData(String color) {
        // Start and end placemarks pass an empty color, so they get no ExtendedData block.
        if (color == null || color.equals("")) {
            return;
        }
        writer.println("<ExtendedData>");
        writer.println("<Data name=\"color\"><value>" + color + "</value></Data>");
        writer.println("</ExtendedData>");
    }

    /**
     * Prints without a null check, which holds because its only caller, writeHeader, has already
     * checked the writer; the same applies to writeIconStyle and writeSchemaField.
     */
    private void writeTrackStyle() {
        writer.println("<Style id=\"track\">");
        writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
        writer.println("<IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
        writer.println("</IconStyle>");
        writer.println("</Style>");
    }

    private void writeIconStyle(String id, String href, int x, int y) {
        writer.println("<Style id=\"" + id + "\"><IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + href + "</href></Icon>");
        writer.println("<hotSpot x=\"" + x + "\" y=\"" + y + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
        writer.println("</IconStyle></Style>");
    }

    private void writeSchemaField(String name, String displayName) {
        writer.println("<gx:SimpleArrayField name=\"" + name + "\" type=\"int\">");
        writer.println("<displayName>" + DateTimeUtils.wrapCdata(displayName) + "</displayName>");
        writer.println("</gx:SimpleArrayField>");
    }

    private void logAndNotify(String message) {
        Log.d("DirtTracks", message);
        // Each known activity type shows the message through its own progress method; any other
        // activity only gets the log line.
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).showProgress(message);
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).showProgress(message);
        } else if (!(activity instanceof MainActivity4) && activity instanceof SyncAndRestoreActivity) {
            ((SyncAndRestoreActivity) activity).setProgressText(message, "");
        }
    }

    private void notifyFinished() {
        // Only these two activity types receive a completion signal; SyncAndRestoreActivity and
        // others do not.
        if (activity instanceof RouteListActivity) {
            ((RouteListActivity) activity).completeProgress();
        } else if (activity instanceof RoutePhotoActivity2) {
            ((RoutePhotoActivity2) activity).hideProgress();
        }
    }

    //确保输出目录存在，返回KML文件的完整路径
    private String createOutputFile() {
        File dir = new File(outputDir);

        if (!dir.exists()) {
            // mkdir creates only the last directory level and its result is ignored; a failure
            // shows up later as the FileNotFoundException the first constructor catches.
            dir.mkdir();
        }

        return outputDir + buildFileName();
    }

    private String buildFileName() {
        Date routeBeginDate = new Date(this.beginTime);
        // The pattern uses the default time zone and produces an underscore plus 14 digits from
        // year to seconds, so route "Ride" yields "Ride_" plus those digits plus ".kml"; two
        // exports of the same route get the same name, and the later file replaces the earlier
        // one.
        SimpleDateFormat format = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        String dateTimeString = format.format(routeBeginDate);
        // The route name is used unchanged, so any characters it holds end up in the file name.
        String prefix = this.routeName + dateTimeString;
        return prefix + ".kml";
    }
}
