/*
 * Exports the selected markers of a list as one KML document in a fixed folder on external
 * storage. The constructor picks a time-stamped file name, makes sure the folder exists and opens
 * a PrintWriter on that file. writeKml then writes the header with its icon styles, a folder with
 * one placemark per selected marker, and the footer, and then closes the writer. The writer field
 * is shared state: closing sets it to null, so a second writeKml call on the same instance writes
 * nothing. getMarkerCount is only meaningful after writeKml has run.
 */
package com.obvarex.android.dirttracks.io.kml;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.util.DateTimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *
 * writes a kml file
 *
 */
public class KmlWriter {

    /**
     * Resolved once, when the class loads; baseDir and every output path are built from it.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    public static final String baseDir = externalStorageDir + "/dirttracks/";

    private final Activity activity;
    private List<MarkerBean> markers;
    private PrintWriter writer;
    private int markerCount;
    private String filePath;
    /**
     * Used both as the file name stem and as the document's name element.
     */
    private String baseName;

    public KmlWriter(Activity activity, List<MarkerBean> markers) {
        this.activity = activity;
        this.markers = markers;

        Date now = new Date(System.currentTimeMillis());
        // The pattern adds an underscore and fourteen digits, so names are unique only to the
        // second; two exports in the same second get the same path, and the later one overwrites
        // the earlier.
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        baseName = "Markers" + sdf.format(now);
        filePath = createOutputFile(baseName);
        FileOutputStream fos = null;
        try {
            // On failure the constructor returns with writer still null, and each write step that
            // checks for null does nothing; writeKml then still counts the selected markers but
            // writes nothing.
            fos = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        writer = new PrintWriter(fos);
        markerCount = 0;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMarkerCount() {
        return markerCount;
    }

    public void writeKml() {
        Log.d("DirtTracks", "Now begin to write kml file---");

        logMessage(filePath + "\nwrite header---");
        writeHeader(baseName);

        logMessage(filePath + "\nwrite markers---");

        // An empty list writes only the header and footer, with no Folder element; a list with no
        // selected markers writes an empty Folder.
        if (markers.size() > 0) {
            writeFolderStart(activity.getString(R.string.markers));

            for(MarkerBean marker : markers) {
                if (marker.getSelected()) {
                    markerCount++;
                    // Narrowing to float keeps about seven significant digits, so a longitude of
                    // 123.456789 may come out as 123.45679. The "waypoint" id matches a style
                    // defined in the header.
                    writePlacemark(marker.getTitle(), String.valueOf(marker.getColor()), "", "waypoint", (float) marker.getLatitude(), (float) marker.getLongitude(), marker.getMakeTime());
                }
            }

            writeFolderEnd();
        }

        logMessage(filePath + "\nwrite footer---");
        writeFooter();

        Log.d("DirtTracks", "End of writing kml file.---");

        // Closing flushes the PrintWriter's buffer; without it the file could be left short or
        // empty.
        closeWriter();

        logMessage(filePath + "\nFinished---");
        finish();
    }

    private void closeWriter() {
        if (writer != null) {
            writer.close();
            // Setting writer to null makes every later write and close call a no-op.
            writer = null;
        }
    }

    /**
     * Writes the header.
     */
    private void writeHeader(String title) {
        if (writer == null) {
            return;
        }
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
        writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
        writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");

        writer.println("<Document>");
        writer.println("<open>1</open>");
        writer.println("<visibility>1</visibility>");
        writer.println("<name>" + DateTimeUtils.wrapCdata(title) + "</name>");
        writer.println("<atom:author><atom:name>" + DateTimeUtils.wrapCdata("Created by My Tracks from Alex Sample")
                + "</atom:name></atom:author>");

        // Styles are written inside Document ahead of any Folder, so the "#id" references in
        // placemarks resolve; only "waypoint" is used by this class.
        writeStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
        writeStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
        writeStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
        writeStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
    }

    /**
     * Writes the footer.
     */
    private void writeFooter() {
        if (writer == null) {
            return;
        }
        writer.println("</Document>");
        writer.println("</kml>");
    }

    /**
     * Writes style.
     *
     * @param id the id
     * @param iconFile the icon href
     * @param hotX the hot spot x in pixels
     * @param hotY the hot spot y in pixels
     */
    private void writeStyle(String id, String iconFile, int hotX, int hotY) {
        // Has no null check of its own and relies on writeHeader having checked writer first.
        writer.println("<Style id=\"" + id + "\"><IconStyle>");
        writer.println("<scale>1.3</scale>");
        writer.println("<Icon><href>" + iconFile + "</href></Icon>");
        // With pixel units, KML measures the hot spot from the icon's lower-left corner.
        writer.println("<hotSpot x=\"" + hotX + "\" y=\"" + hotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
        writer.println("</IconStyle></Style>");
    }

    /**
     * Writes folder start.
     *
     * @param name folder name
     */
    private void writeFolderStart(String name) {
        if (writer == null) {
            return;
        }
        writer.println("<Folder><name>" + DateTimeUtils.wrapCdata(name) + "</name>");
        writer.println("<open>1</open>");
    }

    /**
     * Writes folder end.
     */
    private void writeFolderEnd() {
        if (writer == null) {
            return;
        }
        writer.println("</Folder>");
    }

    /**
     * Writes a placemark.
     *
     * @param name the name
     * @param color the color
     * @param description the description
     * @param styleId the style id
     * @param latitude the latitude
     * @param longitude the longitude
     * @param createdTime the creation time
     */
    private void writePlacemark(String name, String color, String description,
                                String styleId, float latitude, float longitude, long createdTime) {
        if (writer == null) {
            return;
        }
        writer.println("<Placemark>");
        writer.println("<name>" + DateTimeUtils.wrapCdata(name) + "</name>");
        // The only caller passes an empty description, so this always writes an empty CDATA
        // section.
        writer.println("<description>" + DateTimeUtils.wrapCdata(description) + "</description>");
        writer.println("<TimeStamp><when>"
                + DateTimeUtils.formatIsoTime(createdTime) + "</when></TimeStamp>");
        writer.println("<styleUrl>#" + styleId + "</styleUrl>");
        // The color comes from an int, so it is never null or empty and ExtendedData is always
        // written.
        writeExtendedData(color);
        writer.println("<Point>");
        // KML expects longitude before latitude in a coordinates tuple.
        writer.println("<coordinates>" + String.valueOf(longitude) + "," + String.valueOf(latitude) + "</coordinates>");
        writer.println("</Point>");
        writer.println("</Placemark>");
    }

    /**
     * Writes extended data.
     *
     * @param color the color
     */
    private void writeExtendedData(String color) {
        if (color == null || color.equals("")) {
            return;
        }
        writer.println("<ExtendedData>");
        writer.println("<Data name=\"color\"><value>" + color + "</value></Data>");
        writer.println("</ExtendedData>");
    }

    private void finish() {
    }


    /**
     * Logs a message.
     *
     * @param message the message
     */
    private void logMessage(String message) {
        Log.d("DirtTracks", message);
    }

    private String createOutputFile(String filename) {
        File file = new File(baseDir);
        if (!file.exists()) {
            // mkdir creates only the last directory level, and its result is ignored; if the
            // folder is still missing, the FileOutputStream in the constructor throws and its
            // catch block runs.
            file.mkdir();
        }
        // The result is, for example, baseDir followed by "Markers_" plus fourteen digits and
        // ".kml".
        return baseDir + filename + ".kml";
    }
}
