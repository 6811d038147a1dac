/*
 * A SAX handler that reads a GPX document from a file path or content URI and stores it as SQL
 * rows: each trk becomes a tRoute row, each trkpt a tPosition row and each wpt a tMarker row.
 * characters collects element text, endElement moves it into per-element fields, and the closing
 * trkpt, wpt and trk tags turn those fields into statements queued in pendingSql. flushStatements
 * runs the queue in one transaction when it grows to about 512 entries, at each track end and at
 * the document end. Distance, maximum speed and begin and end times build up in buildLocation and
 * endElement while inside a track. Points without a time get generated ones from generateTime,
 * which refuses while a recording is running.
 */
package com.obvarex.android.dirttracks.io.gpx;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.util.DateTimeUtils;
import com.obvarex.android.dirttracks.util.LocationUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a GPX file and stores its routes, positions and markers in the database.
 */
public class GpxParser extends DefaultHandler {

    /**
     * Used only for generated times; UTC with milliseconds and a literal Z, so generated text
     * compares as strings alongside times in that same form.
     */
    private static final SimpleDateFormat utcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Activity activity;
    private TrackDatabase db;
    private String gpxPath;
    /**
     * Public for GpxImportTask, which shows it after parsing; it holds the last name read outside
     * a waypoint.
     */
    public String routeName;
    /**
     * Compared as strings; starting empty means any non-empty time is greater, and the first time
     * inside each track resets it.
     */
    private String endTime = "";
    /**
     * Counts queued tPosition inserts; points dropped for a missing coordinate or a repeated time
     * are not included.
     */
    public int locationCount;
    /**
     * Counts track points dropped because their time equals the previous point's time.
     */
    public int skippedCount;

    /**
     * Denotes markers
     */
    public int markerCount;

    // internal members to track state while parsing
    private Locator locator;
    /**
     * True between <trk> and </trk>; it decides whether a time can start the route and whether
     * buildLocation treats the point as a track point.
     */
    private boolean inTrack;
    /**
     * Never reset, so once one track point needs a generated time, every route ended later in the
     * file gets zero duration and zero maximum speed.
     */
    private boolean timesGenerated = false;
    private String timeText;
    private String latText;
    private String lonText;
    private String eleText;
    private String routeDesc;
    /**
     * routeName while a waypoint's own name and description are read.
     */
    private String trackName;
    private String routeBeginTime;
    /**
     * SAX may deliver one element's text in several characters calls, so the chunks are joined
     * here until the next end tag.
     */
    private String textBuffer;

    private String routeType;
    private float totalDistance;
    private float maxSpeed;

    /**
     * Previous track point of the current track; it is cleared at <trk> but not at <trkseg>, so
     * distance runs across segments.
     */
    private Location lastLocation;
    /**
     * Created at startDocument and replaced after each flush, so it is non-null whenever handlers
     * add to it.
     */
    private ArrayList<String> pendingSql;
    /**
     * Zero means no time has been generated yet in this parse.
     */
    private long lastTimeMillis = 0;

    /**
     * Constructs a new GPX parser.
     */
    public GpxParser(Activity activity, TrackDatabase db, String gpxPath) {
        this.activity = activity;
        this.db = db;
        this.gpxPath = gpxPath;
        routeName = "";
        locationCount = 0;
        skippedCount = 0;
        markerCount = 0;
    }

    /**
     * Parses the GPX file and stores its content in the database
     *
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public void parse() throws IOException, ParserConfigurationException, SAXException {
        Log.d("DirtTracks", "path:" + gpxPath);

        InputStream instr;
        try {
            // content: URIs are opened through the ContentResolver; any other string is treated as
            // a file path.
            if (gpxPath.startsWith("content:")) {
                instr = activity.getContentResolver().openInputStream(Uri.parse(gpxPath));
            } else {
                instr = new FileInputStream(gpxPath);
            }
        } catch (FileNotFoundException e) {
            showError(activity.getString(R.string.can_not_build_gpx) + e.toString());
            e.printStackTrace();
            // Returns without throwing, so the caller sees a normal finish with all counts at
            // zero.
            return;
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Default factory settings are used and the handlers compare the qualified name argument
        // against bare element names.
        SAXParser parser = factory.newSAXParser();
        try {
            long start = System.currentTimeMillis();
            Log.d("DirtTracks", "Now begin to parse ------ ");
            parser.parse(instr, this);
            long finish = System.currentTimeMillis();
            Log.d("DirtTracks", "Total gpx parse time: " + (finish - start) + "ms");
        } catch (SAXException e) {
            Log.d("DirtTracks", "---" + e.toString());
            throw e;
        } catch (IOException e) {
            Log.d("DirtTracks", "---" + e.toString());
            throw e;
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            instr.close();
        }
    }

    /**
     * Works only when the activity is a RouteListActivity with its gpxImportTask set; the text
     * then reaches the screen through publishProgress.
     */
    private void showError(String msg) {
        ((RouteListActivity) activity).gpxImportTask.publishMessage(msg);
    }

    // 引号加倍，文件中的文字只能留在 SQL 字符串内
    private static String quoteSql(String text) {
        // Example: O'Hara becomes 'O''Hara'; a null text becomes the quoted word null through
        // String.valueOf.
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }

    /*------------------------------------------consume xml------------------------------------------*/

    @Override
    public void setDocumentLocator(Locator value) {
        locator = value;
    }

    // external entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // An empty reader rather than null, because returning null lets the parser open the entity
        // itself.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        String txt = new String(ch, start, length);
        if (textBuffer == null) {
            textBuffer = txt;
        } else {
            textBuffer = textBuffer + txt;
        }
    }

    @Override
    public void startDocument() {
        pendingSql = new ArrayList<String>();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) {
        // ignore the namespace parameters
        if (name.equals(TrackElement.WAYPOINT)) {
            readWaypoint(attributes);
        } else if (name.equals(TrackElement.TRACK)) {
            onTrackStart();
        } else if (name.equals(TrackElement.SEGMENT)) {
            onTrackSegmentStart();
        } else if (name.equals(TrackElement.TRACK_POINT)) {
            readTrackPoint(attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (name.equals(TrackElement.DOCUMENT)) {
            // The closing gpx tag flushes whatever is still queued, such as markers that follow
            // the last track.
            onDocumentEnd();
        } else if (name.equals(TrackElement.WAYPOINT)) {
            finishWaypoint();
        } else if (name.equals(TrackElement.TRACK)) {
            endTrack();
        } else if (name.equals(TrackElement.SEGMENT)) {
            onTrackSegmentEnd();
        } else if (name.equals(TrackElement.TRACK_POINT)) {
            finishTrackPoint();
        } else if (name.equals(TrackElement.NAME)) {
            // A waypoint's <name> is set aside again at </wpt>. onTrackStart clears routeName,
            // so </trk> uses the last name read inside the track.
            if (textBuffer != null) {
                routeName = textBuffer.trim();
            }
        } else if (name.equals(TrackElement.DESCRIPTION)) {
            if (textBuffer != null) {
                // Applies to whichever element encloses it, so a waypoint's desc becomes its
                // marker description.
                routeDesc = textBuffer.trim();
            }
        } else if (name.equals(TrackElement.TYPE)) {
            if (textBuffer != null) {
                routeType = textBuffer.trim();
            }
        } else if (name.equals(TrackElement.TIME)) {
            // String comparison gives time order only when the times share one format and zone,
            // for example all ending in Z; a time outside a track can still raise endTime.
            if (textBuffer != null) {
                timeText = textBuffer.trim();
                if (inTrack) {
                    if (routeBeginTime == null) {
                        routeBeginTime = timeText;
                        endTime = timeText;
                        Log.i("DirtTracks", "route begin time:" + timeText);
                    }
                }

                // 获取路径最后点的时间。
                if (timeText.compareTo(endTime) > 0) {
                    endTime = timeText;
                }
            }
        } else if (name.equals(TrackElement.ELEVATION)) {
            if (textBuffer != null) {
                eleText = textBuffer.trim();
            }
        }
        // Cleared after every end tag so one element's text never leaks into the next field.
        textBuffer = null;
    }

    /*------------------------------------------xml processing end------------------------------------------*/

    protected void onTrackStart() {
        Log.i("DirtTracks", "<trk>---");
        routeName = null; // trkpt可能没有name
        routeDesc = null; // 有时路径有描述
        routeType = null; // 有时路径有分类
        inTrack = true;
        routeBeginTime = null;
        lastLocation = null;
        totalDistance = 0;
        // Distance and maximum speed start over for each track.
        maxSpeed = 0;
    }

    protected void endTrack() {
        Log.i("DirtTracks", "</trk>---");
        inTrack = false;
        Log.i("DirtTracks", "route end time:" + endTime + ",name:" + routeName + ",decription:" + routeDesc);

        //生成 SQL 语句
        long beginTime;
        long finishTime;
        // A track where no time was read or generated, such as one with no trkpt, gets no tRoute
        // row.
        if (routeBeginTime == null) {
            return;
        }
        try {
            beginTime = DateTimeUtils.parseXmlDateTime(routeBeginTime);
            finishTime = DateTimeUtils.parseXmlDateTime(endTime);
        } catch (IllegalArgumentException e) {
            // An unparsable time drops this route row but lets parsing go on.
            Log.e("DirtTracks", String.format("Unable to parse time: %s", timeText));
            return;
        }

        long duration = finishTime - beginTime;
        if (routeType == null) {
            routeType = "";
        }
        if (routeDesc == null) {
            routeDesc = "";
        }
        float averageSpeed = 0;
        if (timesGenerated) { //gpx 中的时间是生成的，速度和时长设为 0。
            maxSpeed = 0;
            duration = 0;
        } else if (duration != 0) {
            // totalDistance is in metres and duration in milliseconds, giving km/h: 10000 m over
            // 3600000 ms gives 10000 * 3600 / 3600000 = 10.
            averageSpeed = totalDistance * 3600 / duration;
        }
        // maxSpeed is in m/s and times 3.6 gives km/h; insert or ignore makes SQLite skip a row
        // that breaks a uniqueness constraint instead of failing.
        pendingSql.add("insert or ignore into tRoute (routeName,routeDesc,routeType,beginTime,endTime,duration," +
                " distance,averageSpeed,maxSpeed) values (" +
                quoteSql(routeName) + "," + quoteSql(routeDesc) + "," + quoteSql(routeType) + "," +
                beginTime + "," + finishTime + "," + duration + "," + totalDistance + "," + averageSpeed + "," + (maxSpeed * 3.6) + ")");
        // Flushing here writes the route together with the positions queued before it.
        flushStatements();
    }

    private void onTrackSegmentStart() {
        Log.i("DirtTracks", "<trkseg>---");
    }

    private void onTrackSegmentEnd() {
        Log.i("DirtTracks", "</trkseg>---");
    }

    private void readTrackPoint(Attributes attributes) {
        // Coordinates stay as text until </trkpt>, because ele and time arrive as child elements
        // in between.
        latText = attributes.getValue("lat");
        lonText = attributes.getValue("lon");
        eleText = null;
        timeText = null;
    }

    private void finishTrackPoint() throws SAXException {
        // A missing time is generated; an empty result means a recording is running and the whole
        // import stops.
        if (timeText == null) {
            generateTime();
            if ("".equals(timeText)) {
                throw new SAXException(formatParseError("during recording, a new route can't be imported. "));
            } else {
                timesGenerated = true;
            }
        }
        addPosition(parseLocation());
    }

    private void readWaypoint(Attributes attributes) {
        latText = attributes.getValue("lat");
        lonText = attributes.getValue("lon");
        eleText = null;
        timeText = null;
        // A waypoint's own name and desc overwrite the route fields while it is read, so the route
        // name is set aside and put back at </wpt>.
        trackName = routeName;
        routeName = null;
        routeDesc = null;
    }

    private void finishWaypoint() throws SAXException {
        if (timeText == null) {
            generateTime();
            if ("".equals(timeText)) {
                throw new SAXException(formatParseError("during recording, a new route can't be imported. "));
            }
        }
        addMarker();
        routeName = trackName;
    }

    protected void onDocumentEnd() {
        flushStatements();
    }

    protected void addMarker() throws SAXException {
        Location loc = parseLocation();
        if (loc == null)
            return;

        // One invalid waypoint throws and aborts the whole import, not just this marker.
        if (!LocationUtils.isValidLocation(loc)) {
            throw new SAXException(formatParseError(
                    "Invalid location detected: " + loc));
        }

        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        String desc = "";
        // Example: name Spring with desc cold gives Spring(cold); desc alone gives just the desc;
        // neither gives an empty title.
        if (routeName == null) {
            if (routeDesc != null) {
                desc = routeDesc;
            }
        } else {
            desc = routeName;
            if (routeDesc != null && routeDesc.length() != 0) {
                desc = routeName + "(" + routeDesc + ")";
            }
        }

        long makeTime;
        try {
            makeTime = DateTimeUtils.parseXmlDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(formatParseError(String.format("Unable to parse time: %s", timeText)), e);
        }
        markerCount++;
        pendingSql.add("insert or ignore into tMarker (lat0, lng0, lat1, lng1, title, makeTime) values (" +
                lat + "," + lng + "," + lat + "," + lng + "," + quoteSql(desc) + "," + makeTime + ")"
        );
        Log.d("DirtTracks", "insert marker:" + lat + "," + lng + desc + "," + makeTime);

        // Markers flush above 512 queued statements, positions at 512 or more.
        if (pendingSql.size() > 512) {
            flushStatements();
        }
    }

    protected String formatParseError(String message) {
        return String.format(Locale.US,
                "Parsing error at line: %d column: %d. %s",
                locator.getLineNumber(),
                locator.getColumnNumber(),
                message);
    }

    private Location parseLocation() throws SAXException {
        if (latText == null || lonText == null) {
            // A point missing lat or lon yields null, and both addPosition and addMarker then drop
            // it without an error.
            return null;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(latText);
            lon = Double.parseDouble(lonText);
        } catch (NumberFormatException e) {
            throw new SAXException(formatParseError(String.format("Unable to parse latitude longitude: %s %s", latText, lonText)), e);
        }
        // Boxed so that null can mean the point had no ele element.
        Double alt = null;
        if (eleText != null) {
            try {
                alt = Double.parseDouble(eleText);
            } catch (NumberFormatException e) {
                throw new SAXException(formatParseError(String.format("Unable to parse altitude: %s", eleText)), e);
            }
        }
        long time;
        try {
            time = DateTimeUtils.parseXmlDateTime(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(formatParseError(String.format("Unable to parse time: %s", timeText)), e);
        }
        return buildLocation(lat, lon, alt, time);
    }

    @SuppressWarnings("deprecation")
    private Location buildLocation(double lat, double lng, Double alt, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        if (alt != null) {
            loc.setAltitude(alt);
        } else {
            // Without an elevation, getAltitude later returns 0.0, so the stored alt is 0.
            loc.removeAltitude();
        }
        loc.setTime(time);
        loc.removeAccuracy();
        if (inTrack) {
            // trkpt
            if (lastLocation != null) {
                // Distance is added before the time check, so a point with a repeated time still
                // adds to the total even though it is skipped.
                float distance = lastLocation.distanceTo(loc);
                totalDistance += distance;
                loc.setBearing(lastLocation.bearingTo(loc));
                long td = time - lastLocation.getTime();
                // The skipped point does not become lastLocation, so the next point is measured
                // from the earlier one.
                if (td == 0) {
                    skippedCount++;
                    return null;
                }

                // Metres over milliseconds, times 1000, gives m/s: 15 m in 1000 ms gives 15.
                float speed = 1000f * distance / td;
                // Only gaps over 600 ms set a speed; shorter or negative gaps leave the point
                // without one and out of maxSpeed.
                if (td > 600) {
                    maxSpeed = maxSpeed > speed ? maxSpeed : speed;
                    loc.setSpeed(speed);
                }
            }
            // Becomes the reference even when no speed was set.
            lastLocation = loc;
        } else {
            // waypoint
            loc.removeBearing();
            // Waypoints never carry a bearing or speed.
            loc.removeSpeed();
        }
        return loc;
    }

    private void addPosition(Location location) {
        if (location == null) {
            return;
        }

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        locationCount++;
        // Bearing is stored only together with speed, although it is set whenever a previous point
        // exists.
        if (location.hasSpeed()) {
            pendingSql.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1,speed, bearing) values( "
                    + "" + lat + "," + lng + "," + location.getAltitude() + "," + location.getTime() + "," + lat + "," + lng + "," + location.getSpeed() + "," + location.getBearing() + ")"
            );
        } else {
            pendingSql.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1) values( "
                    + "" + lat + "," + lng + "," + location.getAltitude() + "," + location.getTime() + "," + lat + "," + lng + ")"
            );
        }

        if (pendingSql.size() >= 512) {
            flushStatements();
        }
    }

    private void flushStatements() {
        if (pendingSql != null && pendingSql.size() > 0) {
            // The whole batch runs in one transaction, so up to about 512 inserts are committed
            // together.
            db.beginTransaction();
            for (int i = 0; i < pendingSql.size(); i++) {
                String sql = pendingSql.get(i);
                db.execSql(sql);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            pendingSql = new ArrayList<String>();
        }
    }

    private void generateTime() {
        if (lastTimeMillis == 0) {
            //正在录制路径时不生成时间
            if (DirtUtils.getAppLong(activity, "ROUTE_BEGIN_TIME", 0L) != 0) {
                timeText = "";
                return;
            }

            lastTimeMillis = System.currentTimeMillis();
        } else {
            // Later points get the previous time plus 1 ms: three undated points get now, now+1
            // and now+2, so td is 1 and never exceeds 600, leaving them without speed.
            lastTimeMillis++;
        }

        timeText = utcFormat.format(lastTimeMillis);
        // The same begin and end bookkeeping that endElement applies to times read from the file.
        if (inTrack) {
            if (routeBeginTime == null) {
                routeBeginTime = timeText;
                endTime = timeText;
                Log.i("DirtTracks", "route begin time:" + timeText);
            }
        }

        // 获取路径最后点的时间。
        if (timeText.compareTo(endTime) > 0) {
            endTime = timeText;
        }
    }

    /**
     * Names of the GPX elements
     */
    private class TrackElement {

        /**
         * Matched case-sensitively against the qualified element name, without any namespace
         * prefix.
         */
        public static final String DOCUMENT = "gpx";
        public static final String NAME = "name";
        public static final String WAYPOINT = "wpt";
        public static final String DESCRIPTION = "desc";
        public static final String TYPE = "type";
        public static final String TRACK = "trk";
        public static final String SEGMENT = "trkseg";
        public static final String TRACK_POINT = "trkpt";
        public static final String ELEVATION = "ele";
        public static final String TIME = "time";
    }
}
