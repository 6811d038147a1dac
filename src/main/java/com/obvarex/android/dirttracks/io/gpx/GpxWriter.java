package com.obvarex.android.dirttracks.io.gpx;

import android.content.Context;

import com.obvarex.android.dirttracks.util.DateTimeUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * This class writes tracks as a GPX XML file.
 */
public class GpxWriter {

    /**
     * UTC with milliseconds and a literal Z suffix.
     */
    private static final SimpleDateFormat isoFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * ISO time without fractional seconds
     */
    private static final SimpleDateFormat isoNoZoneFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final Pattern offsetPattern =
            Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

    static {
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoNoZoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * No more that one fraction digit is needed
     */
    private static final NumberFormat elevationFormat = NumberFormat.getInstance(Locale.US);

    static {
        // e.g. 123.456 is written as "123.5". With grouping off, 1234.5 is not written as
        // "1,234.5". Locale.US keeps a point as the decimal separator.
        elevationFormat.setMaximumFractionDigits(1);
        elevationFormat.setGroupingUsed(false);
    }

    /**
     * One fraction decimal is not enough
     */
    private static final NumberFormat coordFormat = NumberFormat.getInstance(Locale.US);

    static {
        // Six decimals resolve about 0.1 m of latitude.
        coordFormat.setMaximumFractionDigits(6);
        // Three integer digits are enough for the range -180 to 180.
        coordFormat.setMaximumIntegerDigits(3);
        coordFormat.setGroupingUsed(false);
    }

    private final Context context;
    private PrintWriter writer;

    /**
     * Constructs a new GPX writer.
     *
     * @param context the context
     */
    public GpxWriter(Context context) {
        this.context = context;
    }

    /**
     * Opens a file for writing.
     *
     * @param os the OutputStream to write to
     */
    public void open(OutputStream os) {
        // On Android the default charset is UTF-8, which matches the encoding the header declares.
        writer = new PrintWriter(os);
    }

    /**
     * Closes the file.
     */
    public void close() {
        if (writer != null) {
            // Also closes the underlying stream. Setting writer to null makes every later write
            // call, except the segment ones, do nothing.
            writer.close();
            writer = null;
        }
    }

    /**
     * Writes the XML prologue.
     */
    public void writeHeader(String trackName, String trackDesc) {
        if (writer != null) {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<gpx");
            writer.println("version=\"1.1\"");
            writer.println("creator=\"Created by My Tracks from Sam Rivers\"");
            writer.println("xmlns=\"http://www.topografix.com/GPX/1/1\"");
            writer.println("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
            writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            writer.println("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"
                    + " http://www.topografix.com/GPX/Private/TopoGrafix/0/1"
                    + " http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd"
                    + "\">");
            writer.println("<metadata>");
            // A null name or description becomes an empty CDATA-free element.
            writer.println("<name>" + escapeCdata(trackName) + "</name>");
            writer.println("<desc>" + escapeCdata(trackDesc) + "</desc>");
            writer.println("</metadata>");
        }
    }

    /**
     * Writes the GPX footer.
     */
    public void writeFooter() {
        if (writer != null)
            writer.println("</gpx>");
    }

    public void writeTrackStart(String trackName, String trackDesc, String trackType) {
        if (writer != null) {
            writer.println("<trk>");
            writer.println("<name>" + escapeCdata(trackName) + "</name>");
            writer.println("<desc>" + escapeCdata(trackDesc) + "</desc>");
            writer.println("<type>" + escapeCdata(trackType) + "</type>");
            writer.println("<extensions><topografix:color>c0c0c0</topografix:color></extensions>");
        }
    }

    /**
     * Writes the track footer.
     */
    public void writeTrackEnd() {
        if (writer != null) {
            writer.println("</trk>");
        }
    }

    public void writeSegmentStart() {
        // Has no null check, so this must be called between open and close.
        writer.println("<trkseg>");
    }

    public void writeSegmentEnd() {
        writer.println("</trkseg>");
    }

    /**
     * Writes a trackpoint.
     *
     * @param lat      the latitude
     * @param lon      the longitude
     * @param ele      the elevation
     * @param tSpeed   the speed, not written
     * @param tBearing the bearing, not written
     * @param time     the timestamp
     */
    public void writeTrackPoint(double lat, double lon, double ele, float tSpeed, float tBearing, long time) {
        if (writer != null) {
            writer.println("<trkpt " + formatCoords(lat, lon) + ">");
            // Elevation is always written, even when it is 0. Speed and bearing are dropped.
            writer.println("<ele>" + elevationFormat.format(ele) + "</ele>");
            writer.println("<time>" + isoFormat.format(time) + "</time>");
            writer.println("</trkpt>");
        }
    }

    /**
     * Writes a waypoint.
     *
     * @param lat          the latitude
     * @param lon          the longitude
     * @param ts           the timestamp
     * @param name         the name
     * @param desc         the description
     */
    public void writeWaypoint(double lat, double lon, long ts, String name, String desc) {
        if (writer != null) {
            writer.println("<wpt " + formatCoords(lat, lon) + ">");
            // Waypoint time and text go through DateTimeUtils, not this class's formats.
            writer.println("<time>" + DateTimeUtils.formatIsoTime(ts) + "</time>");
            writer.println("<name>" + DateTimeUtils.wrapCdata(name) + "</name>");
            writer.println("<desc>" + DateTimeUtils.wrapCdata(desc) + "</desc>");
            writer.println("</wpt>");
        }
    }

    /**
     * Returns a string with the coordinates of the location as GPX-encoded
     * attributes, e.g. <code>lat="1.0" lon="2.5"</code>.
     * The altitude is ignored. Full precision of microdegrees is
     * used (six decimals). Latitudes range from -90 to 90 degrees and
     * are encoded into the <code>lat</code> attribute, and longitudes
     * range from -180 to 180 degrees and are encoded in the <code>lon</code>
     * attribute.
     *
     * @param lat the latitude
     * @param lon the longitude
     * @return lat/lng as GPX attributes
     */
    private String formatCoords(double lat, double lon) {
        return "lat=\"" + coordFormat.format(lat)
                + "\" lon=\"" + coordFormat.format(lon) + "\"";
    }

    /**
     * Escapes and wraps whatever is in this buffer into a CDATA element.
     *
     * @param buf the source buffer
     * @return the contents of the buffer as escaped CDATA
     */
    public static String escapeCdata(String buf) {
        if (buf == null)
            return "";
        // Splits "]]>" across two CDATA sections, e.g. "a]]>b" becomes
        // "<![CDATA[a]]]]><![CDATA[>b]]>", which an XML parser reads back as "a]]>b".
        return "<![CDATA[" + buf.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
