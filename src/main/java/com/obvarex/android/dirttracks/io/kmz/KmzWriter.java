/*
 * Exports the current route as a KMZ archive: a zip whose doc.kml entry holds the route's markers
 * and recorded track, followed by the route's photos under images/. Both constructors read the
 * route name and time window from MyApplication.currentRoute and open a zip stream, either over a
 * new file in a dirttracks folder on external storage or over a stream the caller supplies.
 * startWriting runs the export as a background task, and its progress and finish callbacks are
 * forwarded to whichever known activity type started it. The KML helpers print to the shared
 * writer field, which doInBackground sets once the doc.kml entry is open.
 */
package com.obvarex.android.dirttracks.io.kmz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.util.DateTimeUtils;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.dirttracks.record.MainActivity4;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KmzWriter {
	private TrackDatabase database;
	private String routeName;
	public long beginTime;
	public long endTime;
	private Activity activity;
	public ContentResolver resolver;
	private ProgressDialog progressDialog;
	
	/**
	 * Full path in file mode, bare file name in stream mode; in both modes it begins every
	 * progress message.
	 */
	public String filePath;
	private FileOutputStream fileStream;
	public ZipOutputStream zipStream;
	public PrintWriter writer;
	private boolean writeToFile;
	private int activeScreen;
	
	private ArrayList<Integer> pendingIds = new ArrayList<>(); 
	private ArrayList<Integer> doneIds = new ArrayList<>();
	private ArrayList<Integer> skippedIds = new ArrayList<>();
	
	/**
	 * Resolved once when the class loads, so the export folder sits directly under the external
	 * storage root.
	 */
	private static final String sdCardPath = Environment.getExternalStorageDirectory().toString();
	private static final String kmzDirPath = sdCardPath + "/dirttracks/";
	
	/**
	 * Stream mode writes into the caller's stream. filePath holds only the bare file name and is
	 * used just in progress text. activeScreen is not read here.
	 */
	public KmzWriter(Activity _activity, TrackDatabase _database, OutputStream output) {
		activity = _activity;
		resolver = activity.getContentResolver();
		database = _database;
		writeToFile = false;
		progressDialog = null;
		
		routeName = MyApplication.currentRoute.getRouteName(); 
		beginTime = MyApplication.currentRoute.getBeginTime();
		endTime = MyApplication.currentRoute.getEndTime();
		filePath = buildFileName();
		
		// Closing this zip stream at the end of the task also closes the caller's output stream.
		zipStream = new ZipOutputStream(output);
	}
	
	/**
	 * File mode. If the file cannot be opened, a toast is shown and the constructor returns before
	 * zipStream is created.
	 */
	public KmzWriter(Activity _activity, TrackDatabase _database) {
		activity = _activity;
		resolver = activity.getContentResolver();
		database = _database;
		writeToFile = true;
		progressDialog = null;

		activeScreen = MyApplication.activeScreen;
		routeName = MyApplication.currentRoute.getRouteName(); 
		beginTime = MyApplication.currentRoute.getBeginTime();
		endTime = MyApplication.currentRoute.getEndTime();
		// buildFilePath reads routeName and beginTime, so it has to run after they are assigned.
		filePath = buildFilePath();
		Log.d("DirtTracks", "kmz path=" + filePath);
		try{
			fileStream = new FileOutputStream(filePath);
		}
		catch(FileNotFoundException e){
			Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		
		zipStream = new ZipOutputStream(fileStream);
	}
	
	/**
	 * A fresh one-thread pool runs the task. Calling shutdown right after submitting lets the
	 * queued task finish and then lets the pool's thread end, instead of keeping it alive.
	 */
	public void startWriting(){
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
		new WriteKmzTask().executeOnExecutor(executor, new String[0]);
		executor.shutdown();
	}
	
	/**
	 * doInBackground fills the archive off the UI thread; onProgressUpdate and onPostExecute relay
	 * to the activity on the UI thread.
	 */
	class WriteKmzTask extends AsyncTask<String, String, String>{
		@Override
		protected void onProgressUpdate(String... values) {
			Log.d("DirtTracks", "KmzWriter-onProgressUpdate():" + values[0]);
			notifyProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			finishWriting(result);
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("DirtTracks", "WriteKmzTask-doInBackground()------");
			try {
				// Progress text is the file path, a newline, then the current stage.
				publishProgress(filePath + "\nwrite kmz file---");
				ZipEntry zipEntry = new ZipEntry("doc.kml");
				zipStream.putNextEntry(zipEntry);
				// The PrintWriter wraps the zip stream, so KML text lands in the open doc.kml
				// entry. writeDocument flushes it before closeEntry; otherwise buffered text would
				// be written after the entry is closed.
				writer = new PrintWriter(zipStream);
				writeDocument();
				zipStream.closeEntry();
				
				Log.d("DirtTracks", "begin to write photo files ");
				// Photos are selected by the same begin and end times as the track, and each
				// becomes its own images/ entry. A null result skips the loop.
				ArrayList<PhotoBean> photoes = DirtUtils.queryPhotos(resolver, beginTime, endTime);
				if(photoes != null){
					int total = photoes.size();
					Log.d("DirtTracks", "photo count=" + total);
					for(int i=0; i<total; i++){
						String path = photoes.get(i).getPath();
						// For the third of five photos the message ends with "write photo: 3-5".
						publishProgress(filePath + "\nwrite photo: " + String.valueOf(i+1) + "-" + total);
						writePhoto(zipStream, path);
					}
				}
				else{
					Log.d("DirtTracks", "No photoes!----");
					}
				publishProgress(filePath + "\nDone.");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("DirtTracks", "IO Exception when writing kmz file", e);
			}
			finally{
				// close writes the zip's central directory, which the archive needs in order to be
				// read.
				if(zipStream != null){
					try {
						zipStream.close();
					} catch (IOException e) {
						Log.e("DirtTracks", "unable to close kmz output stream.");
					}
				}
				// any other failure is swallowed as well; the task always ends normally
				return "";
			}
		}
		
		/**
		 * The result string is ignored; only the completion itself is reported.
		 */
		protected void finishWriting(String result){
			notifyFinished();
			
		}
	}
		
	/**
	 * Writes the KML in a fixed order: header and styles, Markers folder, Tracks folder, footer.
	 * Each folder appears only when its query returns rows, so a route with no data still gives a
	 * document with just the header and footer.
	 */
	public void writeDocument(){
		Log.d("DirtTracks", "Now begin to write kml in kmz file---");
		
		writeHeader(routeName);
		Log.d("DirtTracks", "1. header finished---");
		List<MarkerBean> markers = database.listMarkers(beginTime, endTime);
		int markerCount = markers.size();
		if(markerCount > 0){
			openFolder(activity.getString(R.string.markers));
			for(int i=0; i<markers.size(); i++){
				MarkerBean mk = markers.get(i);
				// Markers use the waypoint style defined in the header. Their coordinates are
				// narrowed from the bean values to float.
				writePlacemark(mk.getTitle(), "", "", "waypoint", (float) mk.getLatitude(), (float) mk.getLongitude(),
						mk.getMakeTime());
			}
			closeFolder();
		}
		Log.d("DirtTracks", "2. markers finished---");
		
		// Track points are filtered by the current route's speed threshold inside the database
		// query.
		List<LocationBean> locations = database.getLocationBeans(beginTime, endTime, MyApplication.currentRoute.getSpeedThreshold());

		int locationCount = locations.size();
		if(locationCount > 0){
			openFolder(activity.getString(R.string.tracks));
			// The first fix places the start placemark.
			LocationBean lb = locations.get(0);
			beginTrack(routeName, (float) lb.getLatitude(), (float) lb.getLongitude(), (float) lb.getAltitude(), lb.getLocationTime());
			
			beginGxTrack();			
			
			// gx:Track takes all of its when elements and then all of its coord elements, matched
			// by position. The two loops therefore walk the same list in the same order, so the
			// third time pairs with the third coordinate.
			for(int i=0; i<locationCount; i++){
				LocationBean item =locations.get(i);
				writeWhen(item.getLocationTime());
			}
			
			for(int i=0; i<locationCount; i++){
				LocationBean item = locations.get(i);
				writeCoord((float) item.getLatitude(), (float) item.getLongitude(), (float) item.getAltitude());
			}
			
			endGxTrack();
			
			// The last fix places the end placemark. locationCount is at least 1 here, so the
			// index is valid; with a single fix, start and end share a point.
			lb = locations.get(locationCount-1);
			endTrack( (float) lb.getLatitude(), (float) lb.getLongitude(), (float) lb.getAltitude(), lb.getLocationTime());
			closeFolder();
		}
		Log.d("DirtTracks", "3. locations finished---");
		
		writeFooter();
		// Pushes the buffered KML into the zip entry before the caller closes it.
		writer.flush();
		Log.d("DirtTracks", "End of writing kml in kmz.---");
	}
	
	/**
	 * Defines the styles and schema that later elements refer to. Without a writer it only logs
	 * and writes nothing.
	 */
	public void writeHeader(String trackName){
		if(writer != null){
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
			writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
			writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
		
			writer.println("<Document>");
			
			// output kml document props:
			writer.println("<open>1</open>");
			writer.println("<visibility>1</visibility>");
			writer.println("<name>" +  DateTimeUtils.wrapCdata(trackName) + "</name>");
			writer.println("<atom:author><atom:name>" + DateTimeUtils.wrapCdata("Created by My Tracks from Sam Doe") + "</atom:name></atom:author>");

			writeTrackStyle();
			// These style ids must match the styleUrl values passed to writePlacemark: start and
			// end by beginTrack and endTrack, waypoint by markers.
			writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
			writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
			writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
			writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
			
			// Declares three integer array fields with localized display names from resources.
			writer.println("<Schema id=\"schema\">");
			writeSimpleArrayField("power", activity.getString(R.string.description_sensor_power));
			writeSimpleArrayField("cadence", activity.getString(R.string.description_sensor_cadence));
			writeSimpleArrayField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));
			writer.println("</Schema>");
		}
		else{
			Log.e("DirtTracks", "printWriter == null");
		}
	}
	
	/**
	 * Closes the Document and kml elements opened in writeHeader, so it must come last.
	 */
	public void writeFooter(){
		if(writer != null){
			writer.println("</Document>");
			writer.println("</kml>");
		}
	}
	
	/**
	 * Each openFolder needs a matching closeFolder.
	 */
	public void openFolder(String name){
		if(writer != null){
			writer.println("<Folder><name>" + DateTimeUtils.wrapCdata(name) + "</name>");
			writer.println("<open>1</open>");
		}
	}
	
	public void closeFolder(){
		if(writer != null){
			writer.println("</Folder>");
		}
	}
	
	/**
	 * Writes the start point placemark first, then opens the track Placemark and gx:MultiTrack,
	 * which endTrack closes. Altitude mode is absolute.
	 */
	public void beginTrack(String trackName, float latitude, float longitude, float altitude, long timeInMillisecs){
		if(writer != null){
			writePlacemark(activity.getString(R.string.marker_route_start), "", "", "start", latitude, longitude, timeInMillisecs);			
			writer.println("<Placemark id=\"tour\">");
			writer.println("<name>" +  DateTimeUtils.wrapCdata(trackName) + "</name>");
			writer.println("<description></description>");
			writer.println("<styleUrl>#track</styleUrl>");
			writer.println("<gx:MultiTrack>");
			writer.println("<altitudeMode>absolute</altitudeMode>");
			writer.println("<gx:interpolate>0</gx:interpolate>");
		}
	}
	
	/**
	 * Closes the tags in reverse order, then writes the end placemark so that it sits outside the
	 * track placemark.
	 */
	public void endTrack(float latitude, float longitude, float altitude, long timeInMillisecs){
		if(writer != null){
			writer.println("</gx:MultiTrack>");
			writer.println("</Placemark>");
			writePlacemark(activity.getString(R.string.marker_route_end), "", "", "end", latitude, longitude, timeInMillisecs);
		}
	}
	
	public void beginGxTrack(){
		if(writer != null){
			writer.println("<gx:Track>");
		}
	}
	
	public void endGxTrack(){
		if(writer != null){
			writer.println("</gx:Track>");
		}
	}
	
	public void writeWhen(long timeInMillisecs){
		if(writer != null){
			writer.println("<when>" + DateTimeUtils.formatIsoTime(timeInMillisecs) + "</when>");
		}
	}
	
	/**
	 * gx:coord takes space-separated longitude, latitude and altitude in that order. For example,
	 * lat 31.2, lon 121.5 and alt 10.0 print as "121.5 31.2 10.0".
	 */
	public void writeCoord(float latitude, float longitude, float altitude){
		if(writer != null){
			writer.println("<gx:coord>" + longitude + " " + latitude + " " + altitude + "</gx:coord>");
		}
	}
	
	/**
	 * Unlike the public helpers, this does not check writer, so it may only run once writer is
	 * set. Point coordinates are lon,lat with no altitude. With an empty category, no ExtendedData
	 * block is written.
	 */
	private void writePlacemark(String mk_name, String mk_category, String mk_description, String styleUrl, float lat, float lon, long time){
		writer.println("<Placemark>");
		writer.println("<name>" + DateTimeUtils.wrapCdata(mk_name) + "</name>");
		writer.println("<description>" + DateTimeUtils.wrapCdata(mk_description) + "</description>");
		writer.println("<TimeStamp><when>" + DateTimeUtils.formatIsoTime(time) + "</when></TimeStamp>");
		writer.println("<styleUrl>#" + styleUrl + "</styleUrl>");
		writeExtendedData(mk_category);
		writer.println("<Point>");
		writer.println("<coordinates>" + String.valueOf(lon) + "," + String.valueOf(lat) + "</coordinates>");
		writer.println("</Point>");
		writer.println("</Placemark>");
	}
	
	/**
	 * A null or empty category writes nothing.
	 */
	private void writeExtendedData(String category){
		if(category != null && !category.equals("")){
			writer.println("<ExtendedData>");
			writer.println("<Data name=\"type\"><value>" + DateTimeUtils.wrapCdata(category) + "</value></Data>");
			writer.println("</ExtendedData>");
		}
	}
	
	private void writeTrackStyle(){
		writer.println("<Style id=\"track\">");
		writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
		writer.println("<IconStyle>");
		writer.println("<scale>1.3</scale>");
		writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
		writer.println("</IconStyle>");
		writer.println("</Style>");
	}
	
	private void writeIconStyle(String id, String url, int hotSpotX, int hotSpotY){
		writer.println("<Style id=\"" + id + "\"><IconStyle>");
		writer.println("<scale>1.3</scale>");
		writer.println("<Icon><href>" + url + "</href></Icon>");
		writer.println("<hotSpot x=\"" + hotSpotX + "\" y=\"" + hotSpotY + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writer.println("</IconStyle></Style>");
	}
	
	private void writeSimpleArrayField(String name, String displayName){
		writer.println("<gx:SimpleArrayField name=\"" + name + "\" type=\"int\">");
		writer.println("<displayName>" + DateTimeUtils.wrapCdata(displayName) + "</displayName>");
		writer.println("</gx:SimpleArrayField>");
	}
	
	/**
	 * mkdir creates only the last folder level, and its result is not checked. If the folder
	 * cannot be made, the FileOutputStream in the constructor fails instead.
	 */
	private String buildFilePath(){
		File dir = new File(kmzDirPath);
		if(dir.exists() == false) dir.mkdir();
		
		return kmzDirPath + buildFileName();
	}
	
	/**
	 * The pattern uses the device's time zone and locale. Route "Ridge" gives "Ridge_", then
	 * fourteen digits from year to second, then ".kmz".
	 */
	private String buildFileName(){
		Date dt = new Date(beginTime);
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		return routeName + sdf.format(dt) + ".kmz";
	}
	
	/**
	 * Copies the photo in 8 KB chunks. If the file is missing or a read fails, the error is logged
	 * and the empty or partial entry is still closed, so the photo loop goes on. Errors from
	 * putNextEntry, closeEntry or close are thrown to the caller. Two photos with the same file
	 * name would make putNextEntry throw a ZipException.
	 */
	public void writePhoto(ZipOutputStream zipOut, String photoPath) throws IOException{
		Log.d("DirtTracks", "begin to write photo to kmz:" + photoPath);
		File photoFile = new File(photoPath);
		if(photoFile == null) {
			Log.e("DirtTracks", "file can not be found:" + photoPath);
			return;
		}
		zipOut.putNextEntry(new ZipEntry("images" + File.separator + fileNameOf(photoPath)));
		FileInputStream in = null;
		try {
			byte[] data = new byte[8192];
			int count;
			in = new FileInputStream(photoFile);
			while( ( count = in.read(data) ) != -1){
				zipOut.write(data, 0, count);
			}
		} catch (FileNotFoundException e) {
			Log.e("DirtTracks", "File not found:"+photoPath, e);
		} catch (IOException e){
			Log.e("DirtTracks", "IOException", e);
		}
		finally{
			if(in != null) in.close();
		}
		zipOut.closeEntry();
		Log.d("DirtTracks", "end to write photo----.");
	}
	
	/**
	 * When there is no separator, lastIndexOf returns -1 and the whole string is kept.
	 * "/sdcard/DCIM/a.jpg" becomes "a.jpg".
	 */
	private String fileNameOf(String fullPath){
		return fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
	}
	
	/**
	 * Runs on the UI thread from onProgressUpdate and picks the call by the activity's concrete
	 * type. Other activities get only the log line.
	 */
	private void notifyProgress(String message){
		Log.d("DirtTracks", message);
		if(activity instanceof RouteListActivity){
			((RouteListActivity) activity).showProgress(message);
		}
		else if(activity instanceof RoutePhotoActivity2){
			((RoutePhotoActivity2) activity).showProgress(message);
		}
		else if(activity instanceof MainActivity4){
			// nothing to report here
		}
		else if(activity instanceof SyncAndRestoreActivity){
			((SyncAndRestoreActivity) activity).setProgressText(message, "");
		}
	}
	
	/**
	 * Only RouteListActivity and RoutePhotoActivity2 receive a completion call.
	 */
	private void notifyFinished(){
		if(activity instanceof RouteListActivity){
			((RouteListActivity) activity).completeProgress();
		}
		else if(activity instanceof RoutePhotoActivity2){
			((RoutePhotoActivity2) activity).hideProgress();
		}
		else if(activity instanceof MainActivity4){
			// nothing to report here
		}
		else if(activity instanceof SyncAndRestoreActivity){
			// nothing to report here
		}
	}

}
