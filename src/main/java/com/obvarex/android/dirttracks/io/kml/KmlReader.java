/*
 * Imports KML or KMZ track data into the app's database by streaming it through a SAX handler.
 * readSource opens a file path or content URI, and parseStream either parses plain KML or walks a
 * KMZ archive, parsing .kml entries and writing images/ entries to the images directory. The SAX
 * callbacks collect element text into textBuffer and, at element ends, turn gx:Track coords,
 * LineString/LinearRing coordinate lists and Placemark points into SQL insert strings for
 * tPosition, tMarker and tRoute. Those strings accumulate in sqlBatch, and flushBatch runs them in
 * one transaction when the batch reaches about 512, when a track group ends, and at </kml>.
 * Per-route state (begin time, distance, top speed, last location) is reset by startMultiTrack and
 * consumed by endMultiTrack.
 */
package com.obvarex.android.dirttracks.io.kml;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.dirttracks.util.DateTimeUtils;
import com.obvarex.android.dirttracks.util.FileUtils;
import com.obvarex.android.dirttracks.util.LocationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlReader extends DefaultHandler {
	/**
	 * Formats synthesized millisecond timestamps as ISO-8601 UTC text, so made-up times go through
	 * the same parseXmlDateTime calls and string comparisons as times read from the file.
	 */
	private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
		UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Activity activity;
	/**
	 * Public results read by KmlReaderTask: routeName is the first non-empty <name> text in the
	 * document, insertedCount counts points queued for tPosition, zeroDeltaCount counts track
	 * points dropped for repeating the previous point's time, and photoCount counts non-KML
	 * entries of a KMZ.
	 */
	public String placemarkName, routeName, driveId;
	public int insertedCount, zeroDeltaCount, photoCount;
	private String description, routeType, timeText, latText, lngText, altText, styleUrl;
	/**
	 * nextMarkerTime numbers markers that have no <when>. generatedTime is the clock for
	 * synthesized point times; it stays 0 until first needed, and once it is 1000 or more it marks
	 * that times were invented, which zeroes duration and speeds in endMultiTrack.
	 */
	private long nextMarkerTime = 0, generatedTime;
	private String fallbackRouteStart = null;
	/**
	 * routeBeginTime is the first time seen inside the current track group; latestTime is the
	 * greatest time text so far, compared as strings, which orders same-format ISO-8601 UTC stamps
	 * chronologically.
	 */
	private String routeBeginTime, latestTime = "";
	private boolean inMultiTrack, syncMode = false;
	// used to calculate route length and top speed.
	private float totalDistance, maxSpeed;
	private Location lastLocation;
	private String source, format;

	private TrackDatabase database;
	/**
	 * Statements waiting for flushBatch; recreated at each document start and after every flush.
	 */
	private ArrayList<String> sqlBatch;

	private Locator locator;
	/**
	 * textBuffer holds the text of the element being closed and is cleared at every element end,
	 * so only text after the last nested end tag survives. dataName is the name attribute of the
	 * current gx:SimpleArrayData.
	 */
	private String dataName, textBuffer;
	private ArrayList<Integer> powers, cadences, heartRates;
	/**
	 * whenTimes collects a gx:Track's <when> values in order; whenIndex hands them one by one to
	 * the following gx:coord elements.
	 */
	private ArrayList<String> whenTimes;
	private int whenIndex;

	

	/**
	 * syncMode decides which activity type reportProgress casts to, so the activity must be a
	 * SyncAndRestoreActivity when it is true and a RouteListActivity otherwise. A format other
	 * than "kml" or "kmz" makes parseStream do nothing.
	 */
	public KmlReader(Activity activity, TrackDatabase database,
			String source, String format, boolean syncMode) {
		this.activity = activity;
		this.database = database;
		this.source = source;
		this.format = format;
		this.syncMode = syncMode;
		this.placemarkName = "";
		this.routeName = "";
		this.driveId = "";
		this.insertedCount = 0;
		this.zeroDeltaCount = 0; // 记录gpx文件中相邻点时间差为0的错误
		this.photoCount = 0;
	}

	public void setDriveId(String driveId) {
		this.driveId = driveId;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void readSource() throws IOException, ParserConfigurationException,
			SAXException {
		InputStream in = null;

		try {

			// Content URIs are opened through the ContentResolver; any other source is treated as
			// a file path.
			if (source.startsWith("content:")) {
				Uri uri = Uri.parse(source);
				Log.d("DirtTracks", "uri.path:" + Uri.parse(source));

				in = activity.getContentResolver().openInputStream(uri);
			} else {
				in = new FileInputStream(source);
			}
		} catch (FileNotFoundException e) {
			// A missing source is reported and swallowed rather than thrown, so the caller sees a
			// normal return with nothing inserted.
			reportProgress(activity.getString(R.string.can_not_build_gpx) +e.toString());
			e.printStackTrace();
			return;
		}

		if (in != null) {
			parseStream(in);
		}

	}

	public void parseStream(InputStream in) throws IOException,
			ParserConfigurationException, SAXException {

		// For "kml" the stream is closed after a successful parse; for "kmz" the finally block
		// closes the wrapping ZipInputStream, which closes in as well.
		if ("kml".equals(format)) {
			reportProgress("read kml");
			parseKml(in);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		} else if ("kmz".equals(format)) {
			// Entries are handled in archive order. Each .kml entry is a separate SAX document, so
			// sqlBatch restarts for each one and is flushed at that entry's own </kml>.
			ZipInputStream zipin = new ZipInputStream(in);
			try {
				Log.d("DirtTracks", "Begin to parse kmz---");

				ZipEntry entry;
				while ((entry = zipin.getNextEntry()) != null) {
					String name = entry.getName();
					reportProgress("Reading kml:" + name);
					Log.d("DirtTracks", "Reading kml:" + name);
					if (name.endsWith("kml")) {
						ByteArrayInputStream entryIn = null;
						try {
							// The entry is read fully into memory and parsed from its own stream,
							// so the parser never reads zipin and getNextEntry can move on to the
							// next entry.
							entryIn = new ByteArrayInputStream(readEntryBytes(zipin));
							parseKml(entryIn);
						} finally {
							if (entryIn != null) {
								entryIn.close();
							}
						}
					} else {

						// read photo image
						reportProgress("Reading photo-" + (++photoCount) + ": "
								+ name);

						// photoCount counts every non-KML entry, but only entries under images/
						// are saved, with that prefix stripped; for example, images/a.jpg is
						// written as a.jpg in the images directory.
						String prefix = "images" + File.separatorChar;
						if (name.startsWith(prefix)) {
							savePhoto(zipin, name.substring(prefix.length()));
						}
					}

				}
			} catch (IOException e) {
				// I/O and runtime failures inside the archive are logged, not rethrown, so batches
				// already flushed stay imported and the task still reports success. A SAXException
				// still propagates once finally has closed the archive.
				Log.e("DirtTracks", "KmlReader1: unable to import file", e);
			} catch (RuntimeException e) {
				Log.e("DirtTracks", "KmlReader11: unable to import file", e);
			} finally {
				try {
					zipin.close();
				} catch (IOException e) {
					Log.e("DirtTracks", "", e);
				}
			}
		}
	}

	

	/**
	 * Progress text goes either straight to the sync screen or to the import task's publishStatus,
	 * which hands it to the UI thread.
	 */
	private void reportProgress(String msg) {
		if (syncMode) {
			((SyncAndRestoreActivity) activity).setProgressText(null,
					msg);
		} else {
			((RouteListActivity) activity).kmlKmzImportTask
					.publishStatus(msg);
		}
	}

	private void parseKml(InputStream in) throws IOException,
			ParserConfigurationException, SAXException {
		Log.d("DirtTracks", "Now begin to parse：" + format);
		// A fresh parser is built per document, with this object as the handler, so reader fields
		// such as routeName, counters and nextMarkerTime carry across all documents of one KMZ.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// kml needs no external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		long t1 = System.currentTimeMillis();
		parser.parse(in, this);
		long t2 = System.currentTimeMillis();
		Log.d("DirtTracks", "Total kml parse time: " + (t2 - t1) + "ms");
	}


	/**
	 * Note: caller is responsible for closing zis
	 * 
	 * @param zis
	 * @throws IOException
	 */
	private byte[] readEntryBytes(ZipInputStream zis) throws IOException {
		ByteArrayOutputStream bytesOut = null;
		try {
			bytesOut = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the current zip entry, not of the whole archive, so
			// this copies exactly one entry.
			while ((count = zis.read(buffer)) != -1) {
				bytesOut.write(buffer, 0, count);
			}
			return bytesOut.toByteArray();
		} finally {
			if (bytesOut != null)
				bytesOut.close();
		}
	}

	private void savePhoto(ZipInputStream zis, String filePath)
			throws IOException {
		// An empty name, as for the images/ directory entry itself, writes nothing.
		if (filePath.equals("")) {
			return;
		}

		Log.d("DirtTracks", "read photo " + filePath);

		FileOutputStream out = null;
		try {
			File sdDir = FileUtils.getImagesDirectory();
			FileUtils.ensureDirectory(sdDir);

			File f = new File(sdDir, filePath);
			// Both paths are made canonical, so a name whose .. segments resolve outside the
			// images directory is skipped. The trailing separator stops a sibling directory that
			// shares the prefix from matching.
			String basePath = sdDir.getCanonicalPath() + File.separator;
			if (!f.getCanonicalPath().startsWith(basePath)) {
				Log.w("DirtTracks", "skip photo outside images directory: " + filePath);
				return;
			}

			out = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = zis.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			FileUtils.notifyMediaScanner(activity, Uri.fromFile(f));
		} finally {
			if (out != null)
				out.close();
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so the chunks are joined until
		// endElement uses the buffer and clears it.
		String text = new String(ch, start, length);
		if (textBuffer == null) {
			textBuffer = text;
		} else {
			textBuffer += text;
		}
	}

	@Override
	public void startDocument() {
		// sqlBatch first exists here, so nothing can be queued before parsing starts.
		sqlBatch = new ArrayList<String>();
	}
	
	/**
	 * Elements are matched by qualified name with the literal gx: prefix. LineString and
	 * LinearRing open a track group just as gx:MultiTrack does, so their coordinate lists are
	 * measured as one route.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		// Note: localName is often empty; we use name instead.
		//localName不能用于识别元素
		if (name.equals("Placemark")) {
			startPlacemark();
		} else if (name.equals("gx:MultiTrack")) {
			// A MultiTrack is a group of tracks, such as a trip consisting of a
			// bike ride and hike;
			startMultiTrack();
		} else if (name.equals("gx:Track")) {
			// Latitude, Longitude, and Altitude
			startTrack();
		} else if (name.equals("gx:SimpleArrayData")) {
			readArrayName(attributes);
		} else if (name.equals("LineString")) {
			Log.d("DirtTracks", "start LineString---");
			startMultiTrack();
		} else if (name.equals("LinearRing")) {
			Log.d("DirtTracks", "start LinearRing---");
			startMultiTrack();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (name.equals("kml")) {
			onKmlEnd();
		} else if (name.equals("Placemark")) {
			endPlacemark();

		} else if (name.equals("coordinates")) {
			parseCoordinates();
		} else if (name.equals("gx:MultiTrack")) {
			endMultiTrack();

		} else if (name.equals("gx:Track")) {
			endTrack();

		} else if (name.equals("gx:coord")) {
			parseCoord();
		} else if (name.equals("gx:value")) {
			parseValue();
		} else if (name.equals("name")) {
			// placemarkName is overwritten by every <name>, including document and folder names,
			// and is read by insertMarker at the enclosing Placemark's end.
			if (textBuffer != null) {
				placemarkName = textBuffer.trim();
				if ("".equals(routeName)) { // the first name found is the route's name
					routeName = placemarkName;
				}
			}
		} else if (name.equals("description")) {
			if (textBuffer != null) {
				description = textBuffer.trim();
			}
		} else if (name.equals("value")) {
			if (textBuffer != null) {
				routeType = textBuffer.trim(); // 活动（骑车、散步。。。。）
			}
		} else if (name.equals("when")) {
			if (textBuffer != null) {
				timeText = textBuffer.trim();
				// Only the first <when> after a group opens becomes its begin time, and latestTime
				// is reset to it so the end time can't come from an earlier route.
				if (inMultiTrack) {
					if (routeBeginTime == null) {
						routeBeginTime = timeText;
						latestTime = timeText;
						Log.i("DirtTracks", "route begin time:" + timeText);
					}
				}
				if (timeText.compareTo(latestTime) > 0) { // record the latest time
					latestTime = timeText;
				}
				// Once any gx:Track has started, whenTimes stays non-null, so every later <when>
				// is queued for the coords that follow.
				if (whenTimes != null) {
					whenTimes.add(timeText);
				}
			}
		} else if (name.equals("styleUrl")) {
			if (textBuffer != null) {
				styleUrl = textBuffer.trim();
			}
		} else if (name.equals("LineString")) {
			Log.d("DirtTracks", "end LineString---");
			endMultiTrack();
		} else if (name.equals("LinearRing")) {
			Log.d("DirtTracks", "end LinearRing---");
			endMultiTrack();
		}

		// Cleared after every element so text never leaks into the next element's handler.
		textBuffer = null;
	}

	/**
	 * Resets the per-route measurements; a LineString inside each Placemark therefore starts a
	 * fresh route.
	 */
	protected void startMultiTrack() {
		Log.i("DirtTracks", "<gx:MultiTrack>---");

		inMultiTrack = true;
		routeBeginTime = null;
		lastLocation = null;
		totalDistance = 0;
		maxSpeed = 0;
	}

	protected void endMultiTrack() {
		Log.i("DirtTracks", "</gx:MultiTrack>---");
		inMultiTrack = false;
		latText = null; // the track's last point is no marker of its placemark
		Log.i("DirtTracks", "route time:" + routeBeginTime + "  " + latestTime
				+ ", route name:" + routeName);

		long begin = 0, end = 0, duration = 0;
		float avgSpeed = 0;

		// If either time fails to parse, no tRoute row is queued and nothing is flushed here.
		try {
			begin = DateTimeUtils.parseXmlDateTime(routeBeginTime);
			end = DateTimeUtils.parseXmlDateTime(latestTime);
		} catch (IllegalArgumentException e) {
			Log.e("DirtTracks", String.format("Unable to parse time: %s",
					timeText));
			return;
		}

		if (routeType == null)
			routeType = "";

		// Once any time has been synthesized, duration and speeds would measure the synthetic
		// clock, so they are written as 0.
		if (generatedTime >= 1000) {
			duration = 0;
			avgSpeed = 0;
			maxSpeed = 0;
		} else {
			duration = end - begin;
			// Metres times 3600 over milliseconds gives km/h; for example, 10000 m over 3600000 ms
			// gives 10000*3600/3600000 = 10.
			avgSpeed = totalDistance * 3600f / duration;
		}
		
		// Double quotes in the name and type are doubled so they stay inside the SQL string
		// literal, and maxSpeed is turned from m/s into km/h by the factor 3.6.
		sqlBatch.add("insert or ignore into tRoute (routeName,routeType,beginTime,endTime,duration,distance,averageSpeed,maxSpeed,driveId) values (\""
				+ routeName.replace("\"", "\"\"")
				+ "\",\""
				+ routeType.replace("\"", "\"\"")
				+ "\","
				+ begin
				+ ","
				+ end
				+ ","
				+ duration
				+ ","
				+ totalDistance
				+ ","
				+ avgSpeed
				+ "," + maxSpeed * 3.6 + ",\"" + driveId + "\")");

		// The route row is committed in the same transaction as any of its points still queued.
		flushBatch();
	}

	private void startTrack() {
		Log.i("DirtTracks", "<gx:Track>---");
		// Each gx:Track starts new time and sensor lists, so its coords are paired only with its
		// own times.
		whenTimes = new ArrayList<String>(); // cycling sensor: time, cadence,
												// heartrate and power
		whenIndex = 0;

		powers = new ArrayList<Integer>(); // cycling sensors
		cadences = new ArrayList<Integer>();
		heartRates = new ArrayList<Integer>();

	}

	private void endTrack() {
		Log.i("DirtTracks", "</gx:Track>---");

	}

	private void parseCoord() throws SAXException {
		if (textBuffer == null)
			return;
		// gx:coord text is space-separated longitude, latitude and optional altitude; for example,
		// "-70.6 -33.5 512" gives lng -70.6, lat -33.5 and alt 512. Any other part count is
		// ignored.
		String[] parts = textBuffer.trim().split(" ");
		if ((parts.length == 2) || (parts.length == 3)) {
			lngText = parts[0];
			latText = parts[1];
			altText = (parts.length == 3) ? parts[2] : null;
			// When the times run out, timeText keeps its last value; inside a track group the
			// extra point then has dt 0 and is dropped.
			if ((whenTimes != null) && (whenTimes.size() > 0)
					&& (whenIndex < whenTimes.size())) {
				timeText = whenTimes.get(whenIndex++);
			}
			insertPosition(buildLocation());
			
		}
	}

	/**
	 * Clears the per-placemark fields so a placemark without its own point, time or style doesn't
	 * inherit the previous one's.
	 */
	private void startPlacemark() {
		placemarkName = null;
		description = null;
		routeType = null;
		latText = null;
		lngText = null;
		altText = null;
		timeText = null;
		styleUrl = null;
	}

	private void endPlacemark() throws SAXException {
		// the start and end placemarks the app's own export writes beside the track are no markers
		if (!"#start".equals(styleUrl) && !"#end".equals(styleUrl)) insertMarker();
		

	}

	private void parseCoordinates() throws SAXException {
		if (textBuffer != null) {
			// Un-marshal coordinates from the Google XML

			// 数据格式是这样的
			// -70.60927713325864,-33.59143329994725

			String[] tuples = textBuffer.trim().split("\n");
			if (tuples.length == 1)
				tuples = textBuffer.trim().split(" ");

			Log.d("DirtTracks",
					"onWaypointLocationEnd(), tuples.length=" + tuples.length);
			// A single tuple is a point: it only sets the fields that insertMarker reads at the
			// Placemark's end.
			if (tuples.length == 1) {

				String[] parts = textBuffer.trim().split(",");
				if ((parts.length == 2) || (parts.length == 3)) {
					lngText = parts[0];
					latText = parts[1];
					altText = (parts.length == 3) ? parts[2] : null;

					// 现在已经取得了经度、纬度
				}
			} else { // tuples.length >1
				// Several tuples form a path, which is inserted right away as positions with
				// synthesized times.
				parseTuples(tuples);
			}
		}
	}

	private void readArrayName(Attributes attributes) {
		dataName = attributes.getValue("name");
	}

	/**
	 * Samples whose text isn't an integer are skipped, so the list positions count only valid
	 * samples.
	 */
	private void parseValue() {
		if (textBuffer != null) {
			int num = 0;
			try {
				num = Integer.parseInt(textBuffer.trim());
			} catch (NumberFormatException e) {
				return;
			}
			if ("power".equals(dataName)) {
				powers.add(num);
			} else if ("heart_rate".equals(dataName)) {
				heartRates.add(num);
			} else if ("cadence".equals(dataName)) {
				cadences.add(num);
			}
		}
	}


	protected void onKmlEnd() {
		flushBatch();
	}

	protected void insertMarker() throws SAXException {

		// no time given: derive one from the route's start or the current time
		if (timeText == null) {
			// All untimed markers share one counter: the first gets the route start (or the
			// current time) plus 2 ms, and each later one 1 ms more, so a start T gives T+2, T+3,
			// T+4. The counter advances even for placemarks that turn out to have no point.
			if (nextMarkerTime == 0) {
				if (routeBeginTime != null) {
					fallbackRouteStart = routeBeginTime;
				} else if ((whenTimes != null) && (whenTimes.size() > 0)) {
					fallbackRouteStart = whenTimes.get(0);
				}
				if (fallbackRouteStart != null) {
					nextMarkerTime = DateTimeUtils
							.parseXmlDateTime(fallbackRouteStart) + 2;
				} else {
					nextGeneratedTime();
					if (generatedTime < 1000) { // a route is being recorded
						throw new SAXException(formatError("during recording, a new route can't be imported. "));
					}
					nextMarkerTime = generatedTime + 2;
				}
			} else {
				nextMarkerTime++;
			}
			// The made-up time is turned back into text so buildLocation and the parse below treat
			// it like a time read from the file.
			timeText = UTC_FORMAT.format(nextMarkerTime);
		}

		// A placemark with no point, including one whose last track point endMultiTrack cleared,
		// writes no marker.
		Location loc = buildLocation();
		if (loc == null)
			return;
		// A location rejected by LocationUtils.isValidLocation aborts the whole parse, with the
		// line and column added by formatError.
		if (!LocationUtils.isValidLocation(loc)) {
			throw new SAXException(formatError("Invalid location detected: "
					+ loc));
		}

		double lat, lng;

		lat = loc.getLatitude();
		lng = loc.getLongitude();

		String name;
		if (placemarkName != null) {
			// The title is the name followed by the description in parentheses when both exist,
			// otherwise whichever one exists, or "" if neither does.
			name = description == null || description.length() == 0 ? placemarkName : placemarkName + "("
					+ description + ")";
			name = DirtUtils.sanitizeText(name);

		} else {
			name = description == null ? "" : description;
			name = DirtUtils.sanitizeText(name);
		}

		long time;

		try {
			time = DateTimeUtils.parseXmlDateTime(timeText);
		} catch (IllegalArgumentException e) {
			throw new SAXException(formatError(String.format(
					"Unable to parse time: %s", timeText)), e);
		}

		sqlBatch.add("insert or ignore into tMarker (lat0, lng0, lat1, lng1, title, makeTime) values ("
				+ lat
				+ ","
				+ lng
				+ ","
				+ lat
				+ ","
				+ lng
				+ ",\""
				+ name + "\"," + time + ")");

		if (sqlBatch.size() > 512) {
			flushBatch();
		}

	}

	/**
	 * Reads the locator set at document start, so it only gives meaningful positions while a parse
	 * is running.
	 */
	protected String formatError(String message) {
		return String.format(Locale.US,
				"Parsing error at line: %d column: %d. %s", locator
						.getLineNumber(), locator.getColumnNumber(),
				message);
	}

	/**
	 * Returns null when either coordinate is missing; a coordinate, altitude or time that fails to
	 * parse aborts the parse.
	 */
	private Location buildLocation() throws SAXException {
		if ((latText == null) || (lngText == null))
			return null;

		double lat, lng;
		try {
			lat = Double.parseDouble(latText);
			lng = Double.parseDouble(lngText);
		} catch (NumberFormatException e) {
			throw new SAXException(formatError(String.format(
					"Unable to parse latitude longitude: %s %s", latText,
					lngText)), e);
		}

		// Boxed so that a missing altitude can be recorded with removeAltitude instead of a 0.
		Double altitude = null;
		if (altText != null) {
			try {
				altitude = Double.parseDouble(altText);
			} catch (NumberFormatException e) {
				throw new SAXException(formatError(String.format(
						"Unable to parse altitude: %s", altText)), e);
			}
		}

		long time;

		try {
			time = DateTimeUtils.parseXmlDateTime(timeText);
		} catch (IllegalArgumentException e) {
			throw new SAXException(formatError(String.format(
					"Unable to parse time: %s", timeText)), e);
		}

		return createLocation(lat, lng, altitude, time);
	}

	private Location createLocation(double lat, double lng, Double altitude,
			long time) {
		Location result = new Location(LocationManager.GPS_PROVIDER);
		result.setLatitude(lat);
		result.setLongitude(lng);
		if (altitude != null) {
			result.setAltitude(altitude);
		} else {
			result.removeAltitude();
		}
		result.setTime(time);
		result.removeAccuracy();

		// Inside a track group each point is measured against the previous kept point, adding to
		// totalDistance and setting bearing and speed; a dropped point leaves lastLocation
		// unchanged.
		if (inMultiTrack) {
			if (lastLocation != null) {
				float distance = lastLocation.distanceTo(result);
				totalDistance += distance;
				result.setBearing(lastLocation.bearingTo(result));
				long dt = time - lastLocation.getTime();
				if (dt == 0) {
					// That is bad
					Log.e("DirtTracks", "timedelta ==0");

					zeroDeltaCount++;
					return null;
				}
				// dt must be ms
				float speed = 1000 * distance / dt;

				if (dt > 600) {
					maxSpeed = maxSpeed > speed ? maxSpeed : speed;
					result.setSpeed(speed);
				} else {
					maxSpeed = maxSpeed > speed ? maxSpeed : speed;
					result.setSpeed(speed);
				}
			}
			lastLocation = result;
		} else {
			// Outside a group, speed and bearing are cleared, which makes insertPosition use the
			// shorter insert.
			result.removeBearing();
			result.removeSpeed();
		}

		return result;
	}

	private void insertPosition(Location location) {

		// Null points, such as those dropped for a zero time delta, aren't counted.
		if (location == null) {
			return;
		}
		insertedCount++;

		double lat, lng;

		lat = location.getLatitude();
		lng = location.getLongitude();

		if (location.hasSpeed()) {
			sqlBatch.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1,speed, bearing) values( "
					+ lat
					+ ","
					+ lng
					+ ","
					+ location.getAltitude()
					+ ","
					+ location.getTime()
					+ ","
					+ lat
					+ ","
					+ lng
					+ ","
					+ location.getSpeed()
					+ "," + location.getBearing() + ")");
		} else {
			sqlBatch.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1) values( "
					+ lat
					+ ","
					+ lng
					+ ","
					+ location.getAltitude()
					+ ","
					+ location.getTime()
					+ "," + lat + "," + lng + ")");
		}

		if (sqlBatch.size() >= 512) {
			flushBatch();
		}

	}

	/**
	 * Runs every queued statement in one transaction, then starts a new list; an empty or
	 * not-yet-created batch does nothing.
	 */
	private void flushBatch() {
		if (sqlBatch != null && sqlBatch.size() > 0) {
			// Insert new points
			Log.d("DirtTracks", "insert size:" + sqlBatch.size());
			database.beginTransaction();
			for (int index = 0; index < sqlBatch.size(); index++) {
				database.execSql(sqlBatch.get(index));
			}
			database.setTransactionSuccessful();
			database.endTransaction();

			if ("".equals(source)) {

			}
			sqlBatch = new ArrayList<String>();
		}
	}

	/**
	 * Each tuple with 2 or 3 comma-separated parts gets the next synthesized time and is queued
	 * straight away, and the distance from the previous valid tuple is added to totalDistance;
	 * other tuples are skipped.
	 */
	private void parseTuples(String[] tuples) throws SAXException {

		String latText = null, lngText = null, altText = null;
		// -1000 is outside any latitude, so the first tuple adds no distance.
		double lastLat = -1000, lastLng = -1000;
		for (String tuple : tuples) {

			String[] parts = tuple.trim().split(",");
			if ((parts.length == 2) || (parts.length == 3)) {
				lngText = parts[0];
				latText = parts[1];
				altText = (parts.length == 3) ? parts[2] : null;

			} else {
				continue;
			}

			double lat, lng;
			double altitude = 0;
			try {
				lat = Double.parseDouble(latText);
				lng = Double.parseDouble(lngText);
				if (altText != null) {
					altitude = Double.parseDouble(altText);
				}
			} catch (NumberFormatException e) {
				throw new SAXException(formatError(String.format(
						"Unable to parse latitude longitude: %s %s %s", latText,
						lngText, altText == null ? "" : altText)), e);
			}

			nextGeneratedTime();

			// While a recorded route is in progress, nextGeneratedTime leaves generatedTime at 0,
			// and the import is aborted here.
			if (generatedTime < 1000) { // a route is being recorded
				throw new SAXException(
						formatError("during recording, a new route can't be imported. "));
			}

			insertedCount++;
			sqlBatch.add("insert or ignore into tPosition (lat,lng,alt,positionTime,lat1,lng1) values( "
					+ lat
					+ ","
					+ lng
					+ ","
					+ altitude
					+ ","
					+ generatedTime
					+ "," + lat + "," + lng + ")");

			if (sqlBatch.size() >= 512) {
				flushBatch();
			}

			// Cumulative distance
			if (lastLat > -500) {
				totalDistance += DirtUtils.distanceMeters(lastLat, lastLng, lat,
						lng);
			}
			lastLng = lng;
			lastLat = lat;
		}
		Log.d("DirtTracks", "Tuples length:" + tuples.length + ", distance:"
				+ totalDistance);
	}

	/**
	 * Synthesized times start at the current wall clock and go up by 1 ms per call: now, now+1,
	 * now+2. If ROUTE_BEGIN_TIME holds a value above 1000 on first use, generatedTime and timeText
	 * are left unchanged so that callers can refuse the import.
	 */
	private void nextGeneratedTime() {
		if (generatedTime == 0) {
			long begintime = DirtUtils.getAppLong(activity, "ROUTE_BEGIN_TIME",
					0);
			if (begintime > 1000) { // a route is being recorded
				return;
			} else {
				generatedTime = System.currentTimeMillis();
			}
		} else {
			generatedTime++;
		}

		// The synthetic time also feeds routeBeginTime and latestTime, so endMultiTrack can work
		// out the route's begin and end from it.
		timeText = UTC_FORMAT.format(generatedTime);
		if (inMultiTrack) {
			if (routeBeginTime == null) {
				routeBeginTime = timeText;
				latestTime = timeText;
				Log.i("DirtTracks", "route begin time:" + timeText);
			}
		}
		if (timeText.compareTo(latestTime) > 0) { // record the latest time
			latestTime = timeText;
		}
	}
}
