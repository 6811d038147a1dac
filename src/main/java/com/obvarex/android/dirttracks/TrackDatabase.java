/*
 * Stores GPS readings, recorded routes and their pauses, map markers, addresses, photo flags,
 * downloaded group routes with their positions, photos, markers, stars and comments, countries,
 * and a feature-usage ledger in one SQLite file. All instances share one static helper and one
 * static connection. The constructor chooses the file path, and open() and close() keep a count so
 * that only the first open opens the file and the last close shuts it. Routes never own their
 * points: each reader selects tPosition rows inside a route's beginTime/endTime window and walks
 * them in time order to rebuild tracks, statistics and hints.
 */
package com.obvarex.android.dirttracks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.dirttracks.model.RouteHint;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LatLngBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.ReviewBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.util.GzipUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackDatabase {
	/**
	 * Shared by every instance and reassigned on each open(); it always holds the same singleton
	 * that getInstance returns.
	 */
	private static DatabaseHelper helper;
	/**
	 * The one connection used by every method, including the static-style reads in
	 * loadGroupRouteTracks and getLatestPosition. It stays null until some instance calls open().
	 */
	private static SQLiteDatabase database;
	/**
	 * Number of open() calls not yet matched by close(). The connection is opened only when the
	 * count goes from 0 to 1 and closed only when it returns to 0, so every open() must be paired
	 * with exactly one close().
	 */
	private static int openCount = 0;
	/**
	 * DatabaseHelper's constructor reads this value once. A TrackDatabase must therefore be
	 * constructed before the first open(), and a later change to the path does not move a helper
	 * that already exists.
	 */
	private static String dbPath="";
	private Context context;
	/**
	 * Built once during class initialisation, so its makeTime is the moment the class was loaded,
	 * not the moment the row is inserted. It adds the single seed row that
	 * isChargePermissionGranted counts and getTotalFeatureNumber sums.
	 */
	private static final String chargeSql="insert into tGoogleChargePermission("
			+"feature, detail, number, makeTime)"
			+" values('trial_geocoding_planning','detail_trial_geocoding_planning',"
			+"4,"+String.valueOf(System.currentTimeMillis())+")";
	
	/**
	 * Only picks the database path and touches no database. The path takes effect only if this is
	 * the first instance made before the helper singleton is created.
	 */
	public TrackDatabase(Context context){
		this.context = context;
		// Blocks the calling thread, polling every 200 ms, for as long as external storage reports
		// it is still being checked. This happens before the mount state is read below.
		while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)){
			try {
				Thread.sleep(200);
				Log.i("DirtTracks", "external storage checking...!");
			} catch (Exception e) {
			}
		}
		// When external storage is mounted, the file lives in a dirtTracks folder there. mkdirs
		// simply returns false when the folder already exists.
		if 	(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String parentPath = Environment.getExternalStorageDirectory().toString();
			String dirtyPath = parentPath + "/dirtTracks";
			File dirtTracks =new File(dirtyPath);
			dirtTracks.mkdirs();
			dbPath = dirtyPath + "/dirtTracks.sql";
		}
		else {
			// A bare file name is resolved by SQLiteOpenHelper inside the app's private databases
			// directory.
			dbPath = "dirtTracks.sql";
		}
	}
	
	/**
	 * Every call refreshes helper, but only the first unmatched call gets the writable connection.
	 */
	public void open(){
		helper = DatabaseHelper.getInstance(context);
		openCount++;
		if (openCount == 1) {
			database = helper.getWritableDatabase();
			// Write-ahead logging lets the query methods read while a writer, such as
			// savePosition, is inserting.
			database.enableWriteAheadLogging();
		}
	}
	
	/**
	 * Closing the helper also closes the shared connection. Any method called after the final
	 * close works on a closed database.
	 */
	public void close(){
		openCount--;
		if (openCount == 0) {
			helper.close();
		}
	}
	
	public boolean isOpen(){
		return database.isOpen();
	}

	/**
	 * These four pass-through methods follow SQLiteDatabase's protocol: begin, do the work,
	 * setTransactionSuccessful, then endTransaction. If endTransaction runs without the success
	 * call, everything done since begin is rolled back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	public void execSql(String sql) {
		database.execSQL(sql);
	}
	
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		database.endTransaction();
	}
	
	/**
	 * Writes one reading with two coordinate pairs: location as lat/lng and destinationOnEarth as
	 * lat1/lng1. Missing optional values are stored as -9999, the marker that the readers below
	 * test for. The return value is the new row id, -1 when a row with the same positionTime
	 * already exists and the insert is ignored, or -9 on SQLException.
	 */
	public long savePosition(Location location, Location destinationOnEarth) {
		ContentValues values = new ContentValues();
		values.put("lat", location.getLatitude());
		values.put("lng", location.getLongitude());
		// The tPosition column defaults differ (alt -9999, speed/bearing/accuracy -1), but this
		// method always writes -9999 explicitly, so readers see only -9999 for missing values in
		// rows stored here.
		values.put("alt", location.hasAltitude() ? location.getAltitude() : -9999.0);
		values.put("speed", location.hasSpeed() ? location.getSpeed() : -9999f);
		values.put("bearing", location.hasBearing() ? location.getBearing() : -9999f);
		values.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -9999f);
		values.put("positionTime", location.getTime());
		values.put("lat1", destinationOnEarth.getLatitude());
		values.put("lng1", destinationOnEarth.getLongitude());
		try {
			// The unique index idx_position_pt on positionTime combined with CONFLICT_IGNORE keeps
			// at most one reading per millisecond.
			return database.insertWithOnConflict("tPosition", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of savePosition:"+e.toString());
			return -9;
		}
	}
	
	/**
	 * Looks up the route's time window and speedThreshold, then delegates the point walk to
	 * queryRoutePoints.
	 */
	public SparseArray<ArrayList<LatLng>> getRoutePositions(long routeId){
		long routeBeginTime=0;
		long routeEndTime=0;
		int speedThresh=0;
		String columns[]={"beginTime", "endTime", "speedThreshold"};
		Cursor cursor = database.query("tRoute", columns, " _id="+routeId, null, null, null, null );
		// If no route row exists, the times stay 0. queryRoutePoints then takes its empty branch,
		// returns empty lists and resets the altitude globals to their sentinels.
		if (cursor.moveToNext()){
			routeBeginTime=cursor.getLong(0);
			routeEndTime=cursor.getLong(1);
			speedThresh=cursor.getInt(2);
		}
		cursor.close();
		return queryRoutePoints(routeId, routeBeginTime, routeEndTime, speedThresh);
	}
	
	/**
	 * Walks the window's rows oldest first. Along the way it builds the lat/lng and lat1/lng1
	 * tracks, drops points whose implied speed reaches speedThresh, sums distance over the kept
	 * points, and tracks altitude. It writes distance, maximum reported speed and average speed
	 * through updateCurrentRouteStats, and altitude figures into MyApplication's static fields.
	 */
	private SparseArray<ArrayList<LatLng>> queryRoutePoints(long routeId, long beginTime, long endTime, int speedThresh){
		String columns[]={"_id", "lat", "lng", "lat1", "lng1", "positionTime", "speed", "alt"};
		float altStart;
		float altMax;
		float altMin;
		float ascentCum;
		float descentCum;
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		ArrayList<LatLng> points1 = new ArrayList<LatLng>();
		// A beginTime of 1000 ms or less is treated as "no route": there is no query and no stats
		// update, but the altitude globals are still overwritten with the sentinel values below.
		if (beginTime<=1000){
			altStart=-9999f;
			altMax=-9999f;
			ascentCum=0.0f;
			descentCum=0.0f;
			altMin=9999f;
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			// When endTime is 1000 or less (the column defaults to 0), the window has no upper
			// bound, so a route still being recorded includes every reading stored since it began.
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );

			long previousTime=0l;
			altStart=-9999f;
			altMax=-9999f;
			ascentCum=0.0f;
			float lastAlt=0f;
			int seq = 0;
			float maxComputedSpeed = 0.0f;
			float distance=0.0f;
			float maxSpeed = 0.0f;
			descentCum=0.0f;
			altMin=9999f;
			float latLast=0f;
			float lngLast=0f;
			while (cursor.moveToNext()) {
				float latCurrent=cursor.getFloat(1);
				float lngCurrent=cursor.getFloat(2);
				long currentTime=cursor.getLong(5);
				// Speed reported by the fix, in km/h
				float speed = cursor.getFloat(6)*3.6f;
				// The maximum reported speed counts every row, including rows the speed filter
				// drops below. A missing speed (-9999 × 3.6) is negative and never raises it.
				if (speed > maxSpeed){
					maxSpeed = speed;
				}
				float tempAlt=cursor.getFloat(7);
				// Only real altitudes count. The first one becomes altStart, and each later one
				// adds to ascent or descent relative to the previous real altitude. For 100, 105,
				// 102 the ascent is 5 and the descent is 3. Altitude is tracked before the speed
				// filter, so dropped points still count.
				if (tempAlt>-9999f) {
					if (altStart==-9999f) {
						altStart=tempAlt;
					} else if (tempAlt>=lastAlt) {
						ascentCum += (tempAlt-lastAlt);
					} else {
						descentCum += (lastAlt-tempAlt);
					}
					if (tempAlt>altMax) {
						altMax=tempAlt;
					}
					if (tempAlt<altMin) {
						altMin=tempAlt;
					}
					lastAlt=tempAlt;
				}
				// The first row is always kept, even though it has no predecessor to test, and it
				// becomes the anchor for distance and implied speed.
				if (seq++==0) { // First point
					points.add(new LatLng(latCurrent, lngCurrent));
					points1.add(new LatLng(cursor.getFloat(3), cursor.getFloat(4)));
					lngLast=lngCurrent;
					latLast=latCurrent;
					previousTime=currentTime;
					continue;
				}
				float dist = DirtUtils.distanceMeters(latLast, lngLast, latCurrent, lngCurrent);
				// The result is 3600 × distance ÷ milliseconds, which is km/h when the distance is
				// in meters. For example, 100 over 5000 ms gives 72. With a threshold of 60 that
				// point is dropped. Because positionTime is unique, the time difference is never
				// zero.
				float v = 3600f * dist / (currentTime-previousTime);
				// Points implying a speed at or above the threshold are skipped
				if (!(v < speedThresh) && speedThresh != 0) {
					continue;
				}
				distance+=dist;
				points.add(new LatLng(latCurrent, lngCurrent));
				points1.add(new LatLng(cursor.getFloat(3), cursor.getFloat(4)));
				if (v > maxComputedSpeed){
					maxComputedSpeed = v;
				}
				// The anchors move only when a point is kept. A dropped point's successor is
				// therefore measured against the last kept point, not against the dropped one.
				lngLast=lngCurrent;
				latLast=latCurrent;
				previousTime=currentTime;
			}
		    if(cursor != null) {
		    	Log.d("DirtTracks", "all locations' number:"+cursor.getCount());
		    	cursor.close();
		    }
			// A route still being recorded has no end time yet: its average runs until now
			updateCurrentRouteStats(routeId, distance, maxSpeed, 3600f * distance / ((endTime>1000 ? endTime : System.currentTimeMillis())-beginTime));
		}
		// These are global fields overwritten on every call, so they always describe the most
		// recently queried route. Without data they read -9999 start and max, 9999 min, and 0 gain
		// and loss.
		MyApplication.altitudeStart=altStart;
		MyApplication.altitudeMax=altMax;
		MyApplication.altitudeMin=altMin;
		MyApplication.altitudeGain=ascentCum;
		MyApplication.altitudeLoss=descentCum;
		// Key 0 holds the lat/lng track and key 1 the lat1/lng1 track. The lists grow in step, so
		// the same index refers to the same reading in both.
		SparseArray<ArrayList<LatLng>> result =new SparseArray<ArrayList<LatLng>>(2);
		result.put(0, points);
		result.put(1, points1);
		return result;
	}
	
	/**
	 * Same window and pairing as queryRoutePoints, but every row is kept: there is no speed filter
	 * and no statistics. Both lists are empty when beginTime is 1000 or less.
	 */
	public SparseArray<ArrayList<LatLng>> getPositionLatLngs(long beginTime, long endTime){
		String columns[]={"_id", "lat", "lng", "lat1", "lng1", "positionTime"};
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		ArrayList<LatLng> points1 = new ArrayList<LatLng>();
		if (beginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
		    while (cursor.moveToNext()) {
				points.add(new LatLng(cursor.getFloat(1), cursor.getFloat(2)));
				points1.add(new LatLng(cursor.getFloat(3), cursor.getFloat(4)));
		    }
		    cursor.close();
		}
		SparseArray<ArrayList<LatLng>> result =new SparseArray<ArrayList<LatLng>>(2);
		result.put(0, points);
		result.put(1, points1);
		return result;
	}
	
	/**
	 * Rebuilds android.location.Location objects for the window, oldest first, with no speed
	 * filter.
	 */
	public ArrayList<Location> getLocations(long beginTime, long endTime){
		String columns[]={"_id", "lat", "lng", "alt", "speed", 
				"bearing", "accuracy", "positionTime"};
		ArrayList<Location> locations = new ArrayList<Location>();
		if (beginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
		    while (cursor.moveToNext()) {
		    	Location location = new Location("");
		    	location.setLatitude(cursor.getDouble(1));
		    	location.setLongitude(cursor.getDouble(2));
		    	double dval = cursor.getDouble(3);
		    	// The test against -9998 catches the stored -9999 marker without relying on exact
		    	// float equality. Missing altitude and speed become 0, while bearing and accuracy
		    	// are copied unchanged, sentinel included.
		    	if (dval<-9998){
		    		dval = 0;
		    	}
		    	location.setAltitude(dval);
		    	float fval = cursor.getFloat(4);
		    	if (fval<-9998f){
		    		fval = 0f;
		    	}
		    	location.setSpeed(fval);
		    	location.setBearing(cursor.getFloat(5));
		    	location.setAccuracy(cursor.getFloat(6));
		    	location.setTime(cursor.getLong(7));
		    	locations.add(location);
		    }
		    cursor.close();
		}
		return locations;
	}
	
	/**
	 * Scans the window once and collects three hint lists: long stops, the start of each speeding
	 * run and the start of each high-altitude run. A threshold of 0 or less turns that hint off.
	 * Thresholds are in the display units chosen by routeType.
	 */
	public SparseArray<ArrayList<RouteHint>> getRouteHints(String routeType, long beginTime, long endTime, 
			int stopTimeThresh, int speedMaxThresh, int altitudeThresh){
		ArrayList<RouteHint> stopHints;
		ArrayList<RouteHint> speedingHints;
		ArrayList<RouteHint> altitudeHints;
		// This test is strict, unlike the other readers. A beginTime of exactly 1000 still runs
		// the query, while anything smaller returns null instead of empty lists.
		if (beginTime<1000){
			return null;
		}else{
			stopHints = new ArrayList<RouteHint>();
			speedingHints = new ArrayList<RouteHint>();
			altitudeHints = new ArrayList<RouteHint>();
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			double hintLat = 0.0;
			double hintLng = 0.0;
			long hintTBegin = 0;
			String stopShort=context.getString(R.string.stops_hint)+": ";
			String speedingShort=context.getString(R.string.speed_hint)+": ";
			String altitudeShort=context.getString(R.string.altitude_hint)+": ";
			DecimalFormat df2 = new DecimalFormat("##0.0");
			Float speedFactor = 3.6f;
			Float altitudeFactor = 1.0f;
			String speedUnit = "km/h";
			String altitudeUnit = "m";
			// Route type "2" switches to imperial units. A stored speed of 30 m/s becomes 30 × 3.6
			// × 0.621371 ≈ 67.1 mph, and an altitude of 500 m becomes about 1640 ft.
			if (routeType.equals("2")) {
				speedFactor *= 0.621371f;
				speedUnit = "mph";
				altitudeFactor = 3.28084f;
				altitudeUnit = "ft";
			}
			Cursor cursor = database.query("tPosition", 
					new String[]{"_id", "lat", "lng", 
							"alt", "speed", "positionTime"}, 
					whereClause.toString(), null, null, null, " positionTime ASC " );
			boolean speedingBegin=false;
			boolean altitudeBegin=false;
	    	float fval = 0f;
			while (cursor.moveToNext()) {
		    	fval = cursor.getFloat(4);
		    	//Stop hint
		    	if (stopTimeThresh>0) {
		    		// A stop is a run of rows whose raw stored speed is strictly between 0 and
		    		// 0.5, in stored units with no conversion. The run begins at its first such
		    		// row, whose time and position are recorded. A speed of exactly 0, or the
		    		// -9999 marker, counts as not stopped.
		    		if (fval>0 && fval<0.5){
		    			if (hintTBegin==0){
		    				hintTBegin=cursor.getLong(5);
		    				hintLat=cursor.getDouble(1);
		    				hintLng=cursor.getDouble(2);
		    			}
		    		} else if (hintTBegin>1000){
		    			long duration=cursor.getLong(5)-hintTBegin;
		    			// The threshold is in seconds and the duration in milliseconds. With
		    			// stopTimeThresh 120, a stop from t to t+150000 ms qualifies and its text
		    			// ends in "150s".
		    			if (duration>=stopTimeThresh*1000){
		    				stopHints.add(new RouteHint(hintLat, hintLng, stopShort+formatDuration(duration), hintTBegin));
		    			}
		    			hintTBegin=0;
		    		}
		    	}
		    	//Speeding hint
		    	if (speedMaxThresh>0) {
		    		fval = cursor.getFloat(4)*speedFactor;
		    		// Only the row where the speed first reaches the threshold produces a hint.
		    		// Further rows above the threshold are ignored until a row falls below it, so
		    		// each continuous speeding stretch yields exactly one hint.
		    		if (!speedingBegin && fval>=speedMaxThresh){
		    			speedingHints.add(new RouteHint(cursor.getDouble(1), cursor.getDouble(2), speedingShort+df2.format(fval)+speedUnit, cursor.getLong(5)));
		    			speedingBegin=true;
		    		} else if (speedingBegin && fval<speedMaxThresh){
		    			speedingBegin=false;
		    		}
		    	}
		    	//Altitude hint
		    	if (altitudeThresh>0) {
		    		// Works like the speeding hint but on altitude × altitudeFactor, truncated to
		    		// whole units in the label. A missing altitude (-9999) falls below any
		    		// positive threshold and ends a run.
		    		double dval = cursor.getDouble(3)*altitudeFactor;
		    		if (!altitudeBegin && dval>=altitudeThresh){
		    			altitudeHints.add(new RouteHint(cursor.getDouble(1), cursor.getDouble(2), altitudeShort+String.valueOf((int)dval)+altitudeUnit, cursor.getLong(5)));
		    			altitudeBegin=true;
		    		} else if (altitudeBegin && dval<altitudeThresh){
		    			altitudeBegin=false;
		    		}
		    	}
		    }
		    cursor.close();
		}
		// Keys: 0 holds stops, 1 speeding and 2 altitude. A disabled hint type still gets an empty
		// list.
		SparseArray<ArrayList<RouteHint>> result =new SparseArray<ArrayList<RouteHint>>(3);
		result.put(0, stopHints);
		result.put(1, speedingHints);
		result.put(2, altitudeHints);
		return result;
	}
	
	/**
	 * Converts milliseconds to whole seconds by integer division and truncation, so 65400 gives
	 * "65s".
	 */
	private String formatDuration(long d){
		d=d/1000;
		return String.valueOf(d)+"s";
	}
	
	/**
	 * Same walk and speed filter as queryRoutePoints, but it keeps every column in LocationBean
	 * form and computes no statistics. Sentinel values are passed through unchanged.
	 */
	public List<LocationBean> getLocationBeans(long beginTime, long endTime, int speedMaxThresh){
		String columns[]={"_id", "lat", "lng", "alt", "speed", 
				"bearing", "accuracy", "positionTime"};
		ArrayList<LocationBean> locations = new ArrayList<LocationBean>();
		// Unlike most methods here, this one returns an empty list instead of failing when the
		// shared connection has not been opened or is already closed.
		if (database==null || !database.isOpen()){
			return locations;
		}
		if (beginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			double latLast=0d;
			double lngLast=0d;
			long previousTime=0l;
			int seq = 0;
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
			while (cursor.moveToNext()) {
				double latCurrent=cursor.getDouble(1);
				double lngCurrent=cursor.getDouble(2);
				long currentTime=cursor.getLong(7);
				LocationBean lBean=new LocationBean(latCurrent, lngCurrent, cursor.getDouble(3), 
						cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getLong(7));
				if (seq++==0){
					locations.add(lBean);
				}else{
					// Points implying a speed at or above the threshold are skipped
					if (!(DirtUtils.distanceMeters(latLast, lngLast, latCurrent, lngCurrent) * 3600f / (currentTime-previousTime) < speedMaxThresh)
							&& speedMaxThresh!=0) {
						continue;
					}
					locations.add(lBean);
				}
			    latLast=latCurrent;
				lngLast=lngCurrent;
				previousTime=currentTime;
		    }
		    cursor.close();
		}
		return locations;
	}
	
	/**
	 * Sets each photo's coordinates from the reading closest in time. It merges two time-ordered
	 * sequences, rows and photos, so the photos must be sorted by take time from earliest to
	 * latest for the walk to match them correctly.
	 */
	public void assignPhotoLocations(long beginTime, long endTime, ArrayList<PhotoBean> photos){
		if (photos==null || photos.size()<1){
			return;
		}
		// A non-positive window leaves every photo untouched.
		if (beginTime<=1000){
			return;
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Cursor cursor = database.query("tPosition", 
					new String[]{"_id", "lat", "lng", "positionTime"}, 
					whereClause.toString(), null, null, null, " positionTime ASC " );
			PhotoBean photo=photos.get(0);
			int seq = 0;
			long lastTime = 0;
			long currTime=0;
			double latLast=0;
			double lngLast=0;
			long photoTime=photo.getTakeTime();
			while (cursor.moveToNext()) {
				currTime=cursor.getLong(3);
				// A photo is settled at the first row, other than the very first row, whose time
				// has reached the photo's time. It is then compared against that row and the row
				// before it.
				if (lastTime!=0 && currTime>=photoTime){
					// Take the position closest in time to the photo
					if (Math.abs(photoTime-lastTime)>Math.abs(photoTime-currTime)){
						photo.setLatitude(cursor.getDouble(1));
						photo.setLongitude(cursor.getDouble(2));
					} else {
						photo.setLatitude(latLast);
						photo.setLongitude(lngLast);
					}
					// Each row settles at most one photo. The next photo is first tested against
					// the following row, and the anchors are refreshed from the current row.
					seq++;
					if (seq==photos.size()){
						break;
					}
					photo=photos.get(seq);
					photoTime=photo.getTakeTime();
					latLast=cursor.getDouble(1); 
					lngLast=cursor.getDouble(2);
				} else {
					latLast=cursor.getDouble(1); 
					lngLast=cursor.getDouble(2);
				}
				lastTime=currTime;
		    }
		    cursor.close();
		    // Photos not settled by the end of the rows, such as those taken after the last
		    // reading, get the last row's position. If no row matched at all, they get 0, 0.
		    for (;seq<photos.size();seq++){
		    	photo=photos.get(seq);
				photo.setLatitude(latLast);
				photo.setLongitude(lngLast);
		    }
		}
	}

	/**
	 * Produces sparser marker points than queryRoutePoints. It applies the same speed filter, but
	 * keeps at most one point per arrowFrequency seconds and tags each point with bearing, speed
	 * in km/h, accuracy, time and cumulative distance. Key 0 holds the lat/lng points and key 1
	 * the matching lat1/lng1 points.
	 */
	public SparseArray<ArrayList<RoutePoint>> getRouteSegments(long routeId){
		long routeBeginTime=0;
		long routeEndTime=0;
		int arrowFreq=0;
		int speedThresh=0;
		int timeInterval;
		String columns[]={"beginTime", "endTime", "arrowFrequency", "speedThreshold"};
		Cursor cursor = database.query("tRoute", columns, " _id="+routeId, null, null, null, null );
		if (cursor.moveToNext()){
			routeBeginTime=cursor.getLong(0);
			routeEndTime=cursor.getLong(1);
			arrowFreq=cursor.getInt(2);
			speedThresh=cursor.getInt(3);
		}
		cursor.close();
		// arrowFrequency is in seconds, so 30 gives a gap of 30000 ms. A value of 0 or less falls
		// back to one point per minute.
		if (arrowFreq>0){
			timeInterval=1000*arrowFreq;
		}else{
			timeInterval=1000*60;
		}
		ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
		ArrayList<RoutePoint> segs = new ArrayList<RoutePoint>();
		if (routeBeginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+routeBeginTime);
			if (routeEndTime>1000){
				whereClause.append(" and positionTime<="+routeEndTime);
			}
			cursor = database.query("tPosition", 
					new String[]{"_id", "lat", "lng", 
							"lat1", "lng1", 
							"bearing", "speed", "accuracy", "positionTime"}, 
					whereClause.toString(), null, null, null, " positionTime ASC " );
			float latLast=0.0f;
			float lngLast=0.0f;
			int seq=0;
			long previousTime=0;
			long ptimeLast=0;
			float dist=0.0f;
			float dCum=0.0f;
			while (cursor.moveToNext()) {
				float lat=cursor.getFloat(1);
				float lng=cursor.getFloat(2);
				float lat1=cursor.getFloat(3);
				float lng1=cursor.getFloat(4);
				float direction=cursor.getFloat(5);
				float speed=cursor.getFloat(6)*3.6f;
				float accuracy=cursor.getFloat(7);
				long ptime=cursor.getLong(8);
				if (seq++==0){
					points.add(new RoutePoint(lat, lng, direction, speed, accuracy, ptime, dCum));
					segs.add(new RoutePoint(lat1, lng1, direction, speed, accuracy, ptime, dCum));
					lngLast=lng;
					latLast=lat;
					previousTime=ptime;
					continue;
				}
				dist=DirtUtils.distanceMeters(latLast, lngLast, lat, lng);
				// Points implying a speed at or above the threshold are skipped
				if (!(3600f*dist/(ptime-previousTime)<speedThresh) && speedThresh!=0){
					continue;
				}
				// The cumulative distance counts every point that passes the speed filter, not
				// only the sampled ones, so each marker carries the full distance travelled up to
				// that point.
				dCum+=dist;
				// ptimeLast starts at 0, so the first point after the opening one always passes
				// this test. From then on, samples are at least timeInterval apart.
				if (ptime-ptimeLast>=timeInterval){
					points.add(new RoutePoint(lat, lng, direction, speed, accuracy, ptime, dCum));
					segs.add(new RoutePoint(lat1, lng1, direction, speed, accuracy, ptime, dCum));
					ptimeLast=ptime;
				}
				lngLast=lng;
				previousTime=ptime;
				latLast=lat;
		    }
		    cursor.close();
		}
		SparseArray<ArrayList<RoutePoint>> result =new SparseArray<ArrayList<RoutePoint>>(2);
		result.put(0, points);
		result.put(1, segs);
		return result;
	}
	
	/**
	 * Returns an open cursor over speed, positionTime and alt, oldest first. The caller owns it
	 * and must close it. The method returns null instead of a cursor when beginTime is 1000 or
	 * less.
	 */
	public Cursor getPositionCursor(long beginTime, long endTime){
		String columns[]={"speed", "positionTime", "alt"};
		if (beginTime<=1000){
			return null;
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
			return cursor;
		}
	}
	
	/**
	 * Counts the readings stored since beginTime with no upper bound. It returns -1 when beginTime
	 * is 1000 or less, so -1 means "not counted", distinct from a real 0.
	 */
	public int countPositions(long beginTime){
		int positions=-1;
		String columns[]={"count(*)"};
		if (beginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, null );
		    if (cursor.moveToNext()) {
		    	positions = cursor.getInt(0);
		    }
		    cursor.close();
		}
		return positions;
	}
	
	/**
	 * Starts a route at the current time. Its endTime stays 0, which the listing queries treat as
	 * not finished. beginTime has a unique index, so a second insert in the same millisecond fails
	 * and insert returns -1.
	 */
	public long insertRoute(String routeName){
		ContentValues values = new ContentValues();
		values.put("routeName", routeName);
		values.put("beginTime", System.currentTimeMillis());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Log.d("DirtTracks", "The route begin:"+timestamp.toString());
		return database.insert("tRoute", "_id", values);
	}
	
	/**
	 * Records a pause interval for a route. deleteRoute removes these rows along with the route.
	 */
	public long insertRoutePause(long routeId, long beginTime, long endTime){
		ContentValues values = new ContentValues();
		values.put("routeId", routeId);
		values.put("fromTime", beginTime);
		values.put("toTime", endTime);
		return database.insert("tRoutePause", "_id", values);
	}
	
	/**
	 * Overwrites the finished route's summary fields with the values supplied, without re-reading
	 * any positions.
	 */
	public void updateRouteSummary(long routeId, String routeName, String routeDesc, int routeType, String routeType2, 
			long duration, float distance, float averageSpeed, float maxSpeed, long endTime, int photos){
		ContentValues values = new ContentValues();
		values.put("routeName", routeName);
		values.put("routeDesc", routeDesc);
		values.put("routeType", routeType);
		values.put("routeType2", routeType2);
		values.put("endTime", endTime);
		values.put("duration", duration);
		values.put("distance", distance);
		values.put("averageSpeed", averageSpeed);
		values.put("maxSpeed", maxSpeed);
		values.put("photos", photos);
		Log.d("DirtTracks", "route type2:"+routeType2);
		// A maximum speed of, say, 47.8 stores a speedThreshold of 49. Later track reads for this
		// route then drop points whose implied speed is 49 or more. Routes with a maximum of 0.5
		// or less keep their previous threshold.
		if (maxSpeed>0.5){
			values.put("speedThreshold", (int)(maxSpeed+2.0f));
		}
		database.update("tRoute", values, "_id="+routeId, null);
		Log.d("DirtTracks", "The route("+routeName+") has been saved!");
	}
	
	/**
	 * Updates both the in-memory MyApplication.currentRoute and the route row, so the screen and
	 * the database carry the same live figures. The in-memory route is created if it does not
	 * exist yet.
	 */
	public void updateCurrentRouteStats(long routeId, float distance, float maxSpeed, float averageSpeed) {
		if (MyApplication.currentRoute==null) {
			MyApplication.currentRoute = new MyRouteBean();
		}
		MyApplication.currentRoute.setDistance(distance);
		MyApplication.currentRoute.setMaxSpeed(maxSpeed);
		MyApplication.currentRoute.setAverageSpeed(averageSpeed);
		ContentValues values = new ContentValues();
		values.put("distance", distance);
		values.put("maxSpeed", maxSpeed);
		values.put("averageSpeed", averageSpeed);
		database.update("tRoute", values, "_id="+routeId, null);
	}
	
	/**
	 * Returns the number of route rows removed. tPosition rows are not tied to a route id and stay
	 * in place.
	 */
	public int deleteRoute(long rid){
		int n=database.delete("tRoute", "_id="+rid, null);
		database.delete("tRoutePause", " routeId="+rid, null);
		return n;
	}
	
	/**
	 * Recomputes distance, maximum reported speed and average speed from the readings, using the
	 * same filter as queryRoutePoints, then saves them with the descriptive fields.
	 */
	public void finishRoute(long rid, String routeName, String routeDesc, int routeType, String routeType2, 
			long beginTime, long endTime, int speedThreshold, int photos){
		float maxSpeed, averageSpeed, distance;
		// Statistics are computed only for a real window with both times set and beginTime before
		// endTime. Otherwise all three stay 0.
		if (beginTime!=0l && endTime!=0l && beginTime<endTime){
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			whereClause.append(" and positionTime<="+endTime);
			Cursor cursor = database.query("tPosition", 
					new String[]{"_id", "lat", "lng", "positionTime", "speed"}, 
							whereClause.toString(), null, null, 
						null, " positionTime ASC " );
			Log.d("DirtTracks", "Total:"+cursor.getCount());
			int seq = 0;
			float latLast = 0.0f;
			float lngLast = 0.0f;
			long previousTime=0;
			distance = 0.0f;
			float maxComputedSpeed = 0.0f;
			maxSpeed = 0.0f;
			while (cursor.moveToNext()) {
				float latCurrent=cursor.getFloat(1);
				float lngCurrent=cursor.getFloat(2);
				long currentTime=cursor.getLong(3);
				float speed = cursor.getFloat(4)*3.6f;
				if (speed>maxSpeed){
					maxSpeed=speed;
				}
				if (seq++==0){
					lngLast=lngCurrent;
					latLast=latCurrent;
					previousTime=currentTime;
					continue;
				}
				float dist=DirtUtils.distanceMeters(latLast, lngLast, latCurrent, lngCurrent);
				float v=3600f*dist/(currentTime-previousTime);
				// Points implying a speed at or above the threshold are skipped
				if (!(v<speedThreshold) && speedThreshold!=0){
					continue;
				}
				distance+=dist;
				if (v>maxComputedSpeed){
					maxComputedSpeed=v;
				}
				lngLast=lngCurrent;
				latLast=latCurrent;
				previousTime=currentTime;
		    }
		    cursor.close();
		    // The average uses total elapsed time, including stops. For example, 12000 over
		    // 1800000 ms gives 3600 × 12000 ÷ 1800000 = 24.
		    averageSpeed=3600f*distance/(endTime-beginTime);
		}else{
			maxSpeed = 0.0f;
			averageSpeed = 0.0f;
			distance = 0.0f;
		}
		ContentValues values = new ContentValues();
		values.put("routeName", routeName);
		values.put("routeDesc", routeDesc);
		values.put("routeType", routeType);
		values.put("routeType2", routeType2);
		// With a zero time, only name, description and types are written. With both times set but
		// in the wrong order, the zero statistics are still written together with the times and a
		// duration that is 0 or negative.
		if (beginTime!=0l && endTime!=0l){
			values.put("beginTime", beginTime);
			values.put("endTime", endTime);
			values.put("duration", endTime-beginTime);
			values.put("distance", distance);
			values.put("averageSpeed", averageSpeed);
			values.put("maxSpeed", maxSpeed);
			values.put("photos", photos);
		}
		database.update("tRoute", values, "_id="+rid, null);
	}
	
	public void updateRouteInfo(long rid, String routeName, String routeDesc, int routeType){
		ContentValues values = new ContentValues();
		values.put("routeName", routeName);
		values.put("routeDesc", routeDesc);
		values.put("routeType", routeType);
		database.update("tRoute", values, "_id="+rid, null);
	}
	
	/**
	 * An SQLException is only logged, so the caller cannot tell whether the count was saved.
	 */
	public void setRoutePhotoCount(long rid, int photoCount){
		ContentValues values = new ContentValues();
		values.put("photos", photoCount);
		try {
			database.update("tRoute", values, "_id="+rid, null);
		} catch (SQLException e) {
			Log.e("DirtTracks", "SQLException when set photos in ROUTE_TABLE", e);
		}
	}
	
	/**
	 * Stores the per-route display settings that getRouteSegments (arrowFrequency), the track
	 * readers (speedThreshold) and, through their callers, the hint thresholds read back.
	 */
	public void updateRouteSettings(long rid, int arrowFreq, int speedThresh, 
			int stopSeconds, int speedMax, int altitudeMax){
		ContentValues values = new ContentValues();
		values.put("arrowFrequency", arrowFreq);
		values.put("speedThreshold", speedThresh);
		values.put("stopSeconds", stopSeconds);
		values.put("speedExceed", speedMax);
		values.put("altitudeExceed", altitudeMax);
		database.update("tRoute", values, "_id="+rid, null);
	}
	
	public void setRouteDriveId(long rid, String driveId){
		ContentValues values = new ContentValues();
		values.put("driveId", driveId);
		database.update("tRoute", values, "_id="+rid, null);
	}
	
	/**
	 * Returns null when no row has this id. The photo count passed to the bean is always 0;
	 * listRecentRoutes is the method that fills in a real count.
	 */
	public MyRouteBean getRoute(long rid){
		MyRouteBean routeBean=null;
		String[] columns={"_id", "sid", "routeName", "routeDesc", "routeType", 
				"beginTime", "endTime", 
				"duration", "distance", "averageSpeed", "maxSpeed", 
				"arrowFrequency", "speedThreshold", "shareTime"};
		Cursor cursor = database.query("tRoute", columns, "_id="+rid, null, 
				null, null, null );
		if (cursor.moveToNext()) {
			routeBean=new MyRouteBean(cursor.getLong(0), 
					cursor.getLong(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getInt(4), 
					cursor.getLong(5), 
					cursor.getLong(6), 
					cursor.getLong(7), 
					cursor.getFloat(8), 
					cursor.getFloat(9), 
					cursor.getFloat(10), 
					0,
					cursor.getInt(11), 
					cursor.getInt(12),
					cursor.getLong(13));
		}
		cursor.close();
		return routeBean;
	}
	
	/**
	 * Only finished routes that began after fromDay are listed, newest first. endTime > 1000
	 * excludes routes still being recorded, whose endTime is the default 0.
	 */
	public List<MyRouteBean> listRoutesSinceDay(long fromDay){
		List<MyRouteBean> routeList = new ArrayList<MyRouteBean>();
		MyRouteBean dirtRoute;
		String[] columns={"_id", "sid", "routeName", "routeDesc", "routeType", 
				"beginTime", "endTime", 
				"duration", "distance", "averageSpeed", "maxSpeed", 
				"arrowFrequency", "speedThreshold", "shareTime"};
		Cursor cursor = database.query("tRoute", columns, 
				" beginTime>"+fromDay+" and endTime>1000", null, 
				null, null, " beginTime DESC ");
		while (cursor.moveToNext()) {
			dirtRoute=new MyRouteBean(cursor.getLong(0), 
					cursor.getLong(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getInt(4), 
					cursor.getLong(5), 
					cursor.getLong(6), 
					cursor.getLong(7), 
					cursor.getFloat(8), 
					cursor.getFloat(9), 
					cursor.getFloat(10), 
					0,
					cursor.getInt(11), 
					cursor.getInt(12),
					cursor.getLong(13));
			routeList.add(dirtRoute);
		}
		cursor.close();
		return routeList;
	}
	
	/**
	 * The id is bound as an argument, so any string is matched literally.
	 */
	public boolean hasDriveId(String driveId){
		Cursor cursor = database.query("tRoute", new String[]{"_id"}, " driveId=?", 
				new String[]{String.valueOf(driveId)}, null, null, null);
		int hasId = cursor.getCount();
		cursor.close();
		return hasId>0;
	}
	
	/**
	 * Returns at most num finished routes, newest first. The limit is applied in SQL.
	 */
	public ArrayList<MyRouteBean> listRecentRoutes(int num) {
		ArrayList<MyRouteBean> dirtRoutes = new ArrayList<MyRouteBean>(); 
		ContentResolver resolver = context.getContentResolver();
		MyRouteBean dirtRoute;
		String[] columns={"_id", "sid", "routeName", "routeDesc", "routeType", 
				"beginTime", "endTime", 
				"duration", "distance", "averageSpeed", "maxSpeed", 
				"arrowFrequency", "speedThreshold", "shareTime"};
		Cursor cursor = database.query("tRoute", columns, " endTime>1000", 
				null, null, null, " beginTime DESC ", String.valueOf(num));
		while (cursor.moveToNext()) {
			long b = cursor.getLong(5);
			long e = cursor.getLong(6);
			// The photo count is computed for each row by DirtUtils.countPhotos from the route's
			// begin and end times, through this instance's ContentResolver, instead of read from
			// the photos column.
			int nPhotos = DirtUtils.countPhotos(resolver, b, e);
			dirtRoute=new MyRouteBean(cursor.getLong(0), 
					cursor.getLong(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getInt(4), 
					b, 
					e, 
					cursor.getLong(7), 
					cursor.getFloat(8), 
					cursor.getFloat(9), 
					cursor.getFloat(10), 
					nPhotos,
					cursor.getInt(11), 
					cursor.getInt(12),
					cursor.getLong(13));
			dirtRoutes.add(dirtRoute);
		}
		cursor.close();
		return dirtRoutes;
	}
	
	/**
	 * Both arrays must have at least two entries. Index 0 fills lat0/lng0 and index 1 fills
	 * lat1/lng1.
	 */
	public long insertMarker(long makeTime, double[] latitudes, double[] longitudes, 
			String markerTitle, int colorIndex){
		ContentValues values = new ContentValues();
		values.put("lat0", latitudes[0]);
		values.put("lng0", longitudes[0]);
		values.put("lat1", latitudes[1]);
		values.put("lng1", longitudes[1]);
		values.put("color", colorIndex);
		values.put("makeTime", makeTime);
		values.put("title", markerTitle);
		return database.insert("tMarker", "_id", values);
	}
	
	/**
	 * The range includes fromTime and excludes toTime; newest first. Only the lat0/lng0 pair is
	 * returned, and the snippet is always empty.
	 */
	public ArrayList<MarkerBean> listMarkers(long fromTime, long toTime){
		MarkerBean dirtMarker;
		ArrayList<MarkerBean> result = new ArrayList<MarkerBean>();
		Cursor cursor = database.query("tMarker", new String[]{"_id", "lat0", 
				"lng0", "lat1", "lng1", "title", "color", "makeTime"}, 
					" makeTime>="+fromTime+" and makeTime<"+toTime+" ", null, 
						null, null, " makeTime DESC ");
		while (cursor.moveToNext()){
			dirtMarker=new MarkerBean(cursor.getLong(0),
					cursor.getDouble(1), cursor.getDouble(2),
					cursor.getString(5), "", 
					cursor.getInt(6), 
					cursor.getLong(7));
			result.add(dirtMarker);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Uses the same half-open time range as listMarkers, so both methods agree on which markers a
	 * range covers.
	 */
	public int deleteMarkersInRange(long fromTime, long toTime) {
		return database.delete("tMarker", " makeTime>="+
						fromTime+" and makeTime<"+toTime, null);
	}
	
	public int deleteMarker(long mid) {
		return database.delete("tMarker", " _id="+mid, null);
	}
	
	public int updateMarker(long mid, String markerTitle, int markerColor) {
		ContentValues values = new ContentValues();
		values.put("title", markerTitle);
		values.put("color", markerColor);
		return database.update("tMarker", values, " _id="+mid, null);
	}
	
	/**
	 * Overwrites both coordinate pairs of one marker with the values toCoordinateArray derives
	 * from the new position.
	 */
	public int updateMarkerPosition(long mid, LatLng markerPosition, boolean markerOnMars){
		ContentValues values = new ContentValues();
		double[] latLngPair = toCoordinateArray(markerPosition.latitude, markerPosition.longitude, markerOnMars);
		values.put("lat0", latLngPair[0]);
		values.put("lng0", latLngPair[1]);
		values.put("lat1", latLngPair[2]);
		values.put("lng1", latLngPair[3]);
		return database.update("tMarker", values, " _id="+mid, null);
	}
	
	/**
	 * Layout is lat0, lng0, lat1, lng1. Both pairs receive the same coordinates.
	 */
	private double[] toCoordinateArray(double markerLat, double markerLng, boolean markerOnMars){
		double[] result = new double[4];
		result[2] = markerLat;
		result[0] = markerLat;
		result[3] = markerLng;
		result[1] = markerLng;
		return result;
	}
	
	/**
	 * The unique index on address makes a repeated address fail, and insert returns -1 for it.
	 */
	public long insertAddress(String address){
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("makeTime", System.currentTimeMillis());
		return database.insert("tAddress", "_id", values);
	}
	
	public int deleteAddress(int addressId){
		return database.delete("tAddress", "_id=?", new String[]{Integer.toString(addressId)});
	}

	/**
	 * Newest first. Each map holds the row id under "aid", the key that deleteAddress expects
	 * back.
	 */
	public List<Map<String, Object>> listAddresses(){
		List<Map<String, Object>> addressList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapAdd;
		Cursor cursor = database.query("tAddress", 
				new String[]{"_id", "address"}, 
				null, null, null, null, " makeTime DESC ");
		while (cursor.moveToNext()){
			mapAdd = new HashMap<String, Object>();
			mapAdd.put("aid", cursor.getInt(0));
			mapAdd.put("address", cursor.getString(1));
			addressList.add(mapAdd);
		}
		cursor.close();
		return addressList;
	}
	
	/**
	 * Records a photo path with its position and take time, stamped with the insert time.
	 */
	public long insertUploadedPhoto(String path, double lat, double lng, long takeTime){
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("takeTime", takeTime);
		values.put("makeTime", System.currentTimeMillis());
		return database.insertWithOnConflict("tUploadedPhoto", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * True as soon as one row carries this path. Only the first match is checked.
	 */
	public boolean isPhotoUploaded(String photoPath){
		int hasLink;
		Cursor cursor = database.query("tUploadedPhoto", new String[]{"path"}, 
				" path=?", new String[]{String.valueOf(photoPath)}, null, null, null);
		hasLink = 0;
		if (cursor.moveToNext()){
			hasLink ++;
		}
		cursor.close();
		return (hasLink>0);
	}
	
	/**
	 * Markers for one downloaded route, newest first, with title and snippet taken from the row.
	 */
	public List<MarkerBean> listGroupMarkers(long sourceRid){
		MarkerBean photoMkr;
		ArrayList<MarkerBean> result = new ArrayList<MarkerBean>();
		Cursor cursor = database.query("tGroupRouteMarker", 
				new String[]{"_id", 
					"lat", 
					"lng", 
					"title", 
					"snippet", 
					"color", 
					"makeTime"}, 
					"srid="+sourceRid, 
				null,
				null, null, " makeTime DESC ");
		while (cursor.moveToNext()){
			photoMkr = new MarkerBean(cursor.getLong(0),
							cursor.getDouble(1),
							cursor.getDouble(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getInt(5),
							cursor.getLong(6));
			result.add(photoMkr);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Photos for one downloaded route, oldest first.
	 */
	public ArrayList<PhotoBean> listGroupPhotos(long sourceRid){
		ArrayList<PhotoBean> result = new ArrayList<PhotoBean>();
		String columns[]={"_id", 
				"orientation", 
				"lat", 
				"lng", 
				"path", 
				"takeTime"};
		Cursor cursor = database.query("tGroupRoutePhoto", columns, 
				"srid="+sourceRid, null, null, null, 
				" takeTime ASC");
		while (cursor.moveToNext()){
			PhotoBean photo = new PhotoBean(cursor.getLong(0), 
					cursor.getInt(1),
					cursor.getDouble(2), 
					cursor.getDouble(3),
					cursor.getString(4),
					cursor.getLong(5));
			result.add(photo);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * A path with no stored choice counts as shared. Only an explicit row with shared = 0 returns
	 * false.
	 */
	public boolean isPhotoShared(String photoPath){
		boolean shared = true;
		Cursor cursor = database.query("tLocalPhotoShared", 
				new String[]{"path", "shared"}, 
				"path=?", new String[]{String.valueOf(photoPath)}, null, null, null);
		if (cursor.moveToNext()){
			shared = (cursor.getInt(1)==1);
		}
		cursor.close();
		return shared;
	}

	/**
	 * The unique index on path plus CONFLICT_REPLACE means a second call for the same path
	 * replaces the earlier row, so each path holds one latest choice.
	 */
	public long insertLocalPhotoShared(String path, boolean checked){
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("shared", checked?1:0);
		values.put("makeTime", System.currentTimeMillis());
		return database.insertWithOnConflict("tLocalPhotoShared", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A soft delete: the relation row stays but gets deleted = 1, which both shared-route listings
	 * filter out.
	 */
	public int markRelationDeleted(long sgid, long srid){
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		return database.update("tGroupRouteRelation", values, 
				"sgid="+sgid+" and srid="+srid, null);
	}
	
	/**
	 * Returns the newest shareTime recorded for the group, or 0 when the group has none.
	 */
	public long getLastShareTime(long sgid){
		long shareTime=0l;
		Cursor cursor = database.query("tGroupRouteRelation", 
				new String[]{"shareTime"}, 
				" sgid="+sgid, 
				null, null, null, " shareTime DESC ");
	    if (cursor.moveToNext()) {
	    	shareTime = cursor.getLong(0);
	    }
	    cursor.close();
	    return shareTime;
	}
	
	/**
	 * Keeps tGroupRouteMyStar (one row per starred route) and the stars count on tGroupRoute in
	 * step. The count itself comes from the caller. It is written only when the star row was
	 * actually added or removed.
	 */
	public void setRouteStarred(long srid, boolean isChecked, int stars){
		if (isChecked){
			ContentValues values = new ContentValues();
			values.put("srid", srid);
			values.put("makeTime", System.currentTimeMillis());
			// A route that is already starred hits the unique srid index, and the ignored insert
			// returns -1, so a repeated star leaves the count alone.
			long rowId = database.insertWithOnConflict("tGroupRouteMyStar", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (rowId>0){
				Log.d("DirtTracks", "add star success:"+srid);
				// The same ContentValues is reused for the update. srid is written back unchanged,
				// and makeTime is removed because tGroupRoute has no such column.
				values.put("stars", stars);
				values.remove("makeTime");
				database.update("tGroupRoute", values, 
						" srid="+srid, null);
			}
		}else{
			int n = database.delete("tGroupRouteMyStar", 
					"srid="+srid, null);
			if (n>0){
				Log.d("DirtTracks", "delete star success:"+srid);
				ContentValues values = new ContentValues();
				values.put("stars", stars);
				values.remove("makeTime");
				database.update("tGroupRoute", values, 
						" srid="+srid, null);
			}
		}
	}
	
	/**
	 * Stores one comment row for a downloaded route, keyed by srid.
	 */
	public long insertReview(long reviewOnRoute, String reviewerAid, String reviewerName, 
			String reviewText, long makeTime){
		ContentValues values = new ContentValues();
		values.put("srid", reviewOnRoute);
		values.put("aid", reviewerAid);
		values.put("myName", reviewerName);
		values.put("review", reviewText);
		values.put("makeTime", makeTime);
		return database.insertWithOnConflict("tGroupRouteReview", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Stores the count supplied by the caller. Nothing here counts the tGroupRouteReview rows.
	 */
	public int updateReviewCount(long reviewOnRoute, int reviewCount){
		ContentValues values = new ContentValues();
		values.put("reviews", reviewCount);
		return database.update("tGroupRoute", values, 
				" srid="+reviewOnRoute, null);
		
	}
	
	/**
	 * Comment rows for one route, oldest first.
	 */
	public ArrayList<ReviewBean> listReviews(long reviewOnRoute){
		ArrayList<ReviewBean> result = new ArrayList<ReviewBean>();
		ReviewBean entry = null;
		Cursor cursor = database.query("tGroupRouteReview", 
				new String[]{"srid", "aid", "myName", "review", "makeTime"}, 
				"srid="+reviewOnRoute, 
				null, null, null, " makeTime ASC");
		while (cursor.moveToNext()){
			entry = new ReviewBean(cursor.getLong(0), cursor.getString(1), 
					cursor.getString(2), cursor.getString(3), cursor.getLong(4));
			result.add(entry);
		}
		cursor.close();
		return result;
	}
	
	public ArrayList<Long> listStarredRouteIds(){
		ArrayList<Long> result = new ArrayList<Long>();
		Long sid;
		Cursor cursor = database.query("tGroupRouteMyStar", 
				new String[]{"srid"}, 
				null, 
				null, null, null, null);
		while (cursor.moveToNext()){
			sid = cursor.getLong(0);
			result.add(sid);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Distinct routeType2 values among finished routes whose window starts at or after fromTime
	 * and ends before toTime. Grouping yields each value once.
	 */
	public ArrayList<String> listRouteTypes(long fromTime, long toTime){
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = database.query("tRoute", 
				new String[]{"routeType2"}, 
				" beginTime>="+fromTime+" and endTime>1000 and endTime<"+toTime, 
				null, "routeType2", null, null);
		while (cursor.moveToNext()){
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Sums distance and duration and takes the largest maxSpeed over one type's routes in the
	 * window. An empty result gives zeros.
	 */
	public Map<String, Object> getRouteTotals(String routeType, long fromTime, long toTime){
		Map<String, Object> result = new HashMap<String, Object>();
		String[] columns={"distance", "duration", "maxSpeed"};
		Cursor cursor = database.query("tRoute", columns, 
				" routeType2=? and beginTime>="+fromTime+" and endTime<"+toTime, 
				new String[]{String.valueOf(routeType)}, null, null, null );
    	float distance=0f;
    	long duration=0;
    	float speedMax=0f;
		while (cursor.moveToNext()){
			distance += cursor.getFloat(0);
	    	duration += cursor.getLong(1);
			float routeMaxSpeed = cursor.getFloat(2);
			// Equivalent to routeMaxSpeed >= speedMax, so equal values also replace the current
			// maximum, which changes nothing.
			if (!(speedMax>routeMaxSpeed)){
				speedMax=routeMaxSpeed;
			}
		}
		cursor.close();
		result.put("distance", distance);
		result.put("duration", duration);
		result.put("maxSpeed", speedMax);
		return result;
	}

	/**
	 * One map per route of the given type, oldest first, carrying the same fields as the tRoute
	 * columns.
	 */
	public ArrayList<Map<String, Object>> listRouteSummaries(String routeType,
			long fromTime, long toTime) {
		ArrayList<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
		String[] columns={"_id", "routeName", 
				"beginTime", "endTime", "duration", 
				"distance", "averageSpeed", "maxSpeed"};
		Cursor cursor = database.query("tRoute", columns, 
				" routeType2=? and beginTime>="+fromTime+" " +
						"and endTime<"+toTime, 
				new String[]{String.valueOf(routeType)}, null, null, " beginTime ASC " );
		Map<String, Object> route;
		while (cursor.moveToNext()){
			route = new HashMap<String, Object>();
			route.put("routeName", cursor.getString(1));
			route.put("beginTime", cursor.getLong(2));
			route.put("endTime", cursor.getLong(3));
			route.put("duration", cursor.getLong(4));
			route.put("distance", cursor.getFloat(5));
			route.put("averageSpeed", cursor.getFloat(6));
			route.put("maxSpeed", cursor.getFloat(7));
			routes.add(route);
		}
		cursor.close();
		return routes;
	}
	
	/**
	 * Stores a group this user created: the same id goes into both byAid and myAid, so the group
	 * appears in listGroups with either admin flag. A duplicate sgid is ignored and returns -1;
	 * SQLException returns -9.
	 */
	public long insertGroup(GroupBean groupBean) {
		ContentValues values = new ContentValues();
		values.put("groupName", groupBean.getGroupName());
		values.put("groupNo", groupBean.getGroupNo());
		values.put("pwd", groupBean.getPassword());
		values.put("byAid", groupBean.getAid());
		values.put("myAid", groupBean.getAid());
		values.put("myName", groupBean.getMyName());
		values.put("sgid", groupBean.getSgid());
		values.put("makeTime", System.currentTimeMillis());
		try {
			return database.insertWithOnConflict("tDirtGroup", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of savePosition:"+e.toString());
			return -9;
		}
	}
	
	/**
	 * Like insertGroup but for a joined group: byAid stays at its empty default, so listGroups
	 * only finds this row with admin false.
	 */
	public long insertGroupMember(GroupBean groupBean) {
		ContentValues values = new ContentValues();
		values.put("groupName", groupBean.getGroupName());
		values.put("groupNo", groupBean.getGroupNo());
		values.put("pwd", groupBean.getPassword());
		values.put("myAid", groupBean.getAid());
		values.put("myName", groupBean.getMyName());
		values.put("sgid", groupBean.getSgid());
		values.put("makeTime", System.currentTimeMillis());
		try {
			return database.insertWithOnConflict("tDirtGroup", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of savePosition:"+e.toString());
			return -9;
		}
	}
	
	/**
	 * admin true selects groups by creator (byAid), false selects groups by member (myAid); newest
	 * first. The bean receives the queried id as its aid.
	 */
	public ArrayList<GroupBean> listGroups(String myAid, boolean admin){
		ArrayList<GroupBean> groups = new ArrayList<GroupBean>();
		GroupBean groupBean;
		String whereClause;
		if (admin) {
			whereClause = " byAid=?";
		} else {
			whereClause = " myAid=?";
		}
		Cursor cursor = database.query("tDirtGroup", 
				new String[]{"_id", "groupName", "groupNo", "pwd", 
					"myName", "makeTime", "sgid"}, 
					whereClause, new String[]{String.valueOf(myAid)}, null, null, " makeTime DESC ");
		while (cursor.moveToNext()){
			groupBean = new GroupBean(
					cursor.getString(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getString(4), 
					myAid, 
					cursor.getLong(5), 
					cursor.getLong(6));
			groups.add(groupBean);
		}
		cursor.close();
		return groups;
	}
	
	public int deleteGroup(long sgid){
		return database.delete("tDirtGroup", "sgid="+sgid, null);
	}
	
	/**
	 * Joins the shared route rows with their group relations, skips soft-deleted relations and
	 * returns up to routeNum, newest share first. The select list must stay in the same order as
	 * the SharedRouteBean constructor arguments read below.
	 */
	public ArrayList<SharedRouteBean> listSharedRoutes(int routeNum, long sgid){
		ArrayList<SharedRouteBean> routes = new ArrayList<SharedRouteBean>();
		SharedRouteBean routeBean;
		StringBuilder query = new StringBuilder();
		query.append("select gpr.sgid, gpr.srid, aid, myName, routeName, routeDesc, routeType, ");
		query.append(" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, ");
		query.append(" photos, stars, reviews, shares, gpr.shareTime, country, arrowFrequency, speedThreshold");
		query.append(" from tGroupRoute as route");
		query.append(" inner join tGroupRouteRelation as gpr");
		query.append(" on route.srid = gpr.srid");
		query.append(" where gpr.sgid=").append(sgid);
		query.append(" and gpr.deleted = 0 ");
		query.append(" order by gpr.shareTime DESC limit ").append(routeNum);
		Cursor cursor = database.rawQuery(query.toString(), null);
		while (cursor.moveToNext()){
			routeBean = new SharedRouteBean(
					cursor.getLong(0), 
					cursor.getLong(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getString(4), 
					cursor.getString(5), 
					cursor.getInt(6), 
					cursor.getLong(7), 
					cursor.getLong(8), 
					cursor.getLong(9), 
					cursor.getFloat(10), 
					cursor.getFloat(11), 
					cursor.getFloat(12), 
					cursor.getInt(13), 
					cursor.getInt(14), 
					cursor.getInt(15), 
					cursor.getInt(16), 
					cursor.getLong(17), 
					cursor.getString(18), 
					cursor.getInt(19), 
					cursor.getInt(20));
			routes.add(routeBean);
		}
		cursor.close();
		return routes;
	}
	
	/**
	 * Same join and column order as listSharedRoutes, restricted to relations with sgid 0 and
	 * optionally filtered further.
	 */
	public ArrayList<SharedRouteBean> listSharedRoutesFiltered(int routeNum, int routeFilter, String filterCountry){
		ArrayList<SharedRouteBean> routes = new ArrayList<SharedRouteBean>();
		SharedRouteBean routeBean;
		String[] queryArgs = null;
		StringBuilder query = new StringBuilder();
		query.append("select gpr.sgid, gpr.srid, aid, myName, routeName, routeDesc, routeType, ");
		query.append(" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, ");
		query.append(" photos, stars, reviews, shares, gpr.shareTime, country, arrowFrequency, speedThreshold");
		query.append(" from tGroupRoute as route");
		query.append(" inner join tGroupRouteRelation as gpr");
		query.append(" on route.srid = gpr.srid");
		query.append(" where gpr.sgid = 0");
		query.append(" and gpr.deleted = 0");
		// Filter 1 keeps routes that have photos, filter 2 keeps routes from filterCountry (bound
		// as an argument), and any other value adds no filter.
		switch (routeFilter){
			case 1:
				query.append(" and route.photos > 0");
				break;
			case 2:
				query.append(" and route.country=? ");
				queryArgs = new String[]{String.valueOf(filterCountry)};
				break;
			default:
				break;
		}
		query.append(" order by gpr.shareTime DESC limit ").append(routeNum);
		Cursor cursor = database.rawQuery(query.toString(), queryArgs);
		while (cursor.moveToNext()){
			routeBean = new SharedRouteBean(
					cursor.getLong(0), 
					cursor.getLong(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getString(4), 
					cursor.getString(5), 
					cursor.getInt(6), 
					cursor.getLong(7), 
					cursor.getLong(8), 
					cursor.getLong(9), 
					cursor.getFloat(10), 
					cursor.getFloat(11), 
					cursor.getFloat(12), 
					cursor.getInt(13), 
					cursor.getInt(14), 
					cursor.getInt(15), 
					cursor.getInt(16), 
					cursor.getLong(17), 
					cursor.getString(18), 
					cursor.getInt(19), 
					cursor.getInt(20));
			routes.add(routeBean);
		}
		cursor.close();
		return routes;
	}
	
	/**
	 * Makes two independent inserts, the group relation and then the route details, so a failed
	 * first insert does not stop the second. Unique indexes mean a repeated relation or an already
	 * known srid keeps its existing row. The return value covers only the route insert: a row id,
	 * -1 when ignored, or -9 on SQLException.
	 */
	public long insertSharedRoute(SharedRouteBean sourceRoute) {
		ContentValues values = new ContentValues();
		values.put("sgid", sourceRoute.getSgid());
		values.put("srid", sourceRoute.getSrid());
		values.put("deleted", 0);
		values.put("shareTime", sourceRoute.getShareTime());
		try {
			database.insertWithOnConflict("tGroupRouteRelation", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of saveGroupRouteRelation", e);
		}
		
		values = new ContentValues();
		values.put("srid", sourceRoute.getSrid());
		values.put("aid", sourceRoute.getAid());
		values.put("myName", sourceRoute.getMyName());
		values.put("routeName", sourceRoute.getRouteName());
		values.put("routeDesc", sourceRoute.getRouteDesc());
		values.put("routeType", sourceRoute.getRouteType());
		values.put("beginTime", sourceRoute.getBeginTime());
		values.put("endTime", sourceRoute.getEndTime());
		values.put("duration", sourceRoute.getDuration());
		values.put("distance", sourceRoute.getDistance());
		values.put("averageSpeed", sourceRoute.getAverageSpeed());
		values.put("maxSpeed", sourceRoute.getMaxSpeed());
		values.put("country", sourceRoute.getCountry());
		values.put("photos", sourceRoute.getPhotos());
		values.put("stars", sourceRoute.getStars());
		values.put("reviews", sourceRoute.getReviews());
		values.put("shares", sourceRoute.getShares());
		values.put("arrowFrequency", sourceRoute.getArrowFrequency());
		values.put("speedThreshold", sourceRoute.getSpeedThreshold());
		try {
			return database.insertWithOnConflict("tGroupRoute", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of saveGroupRouteInfo", e);
			return -9;
		}
	}
	
	/**
	 * Counts the downloaded positions of one route by cursor size.
	 */
	public int countGroupPositions(long sourceRouteId) {
		int count=0;
		Cursor cursor = database.query("tGroupPosition", 
				new String[]{"srid"}, 
				"srid="+sourceRouteId, 
				null, null, null, null);
		count=cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Collects the window's readings as LocationBeans, applying the same speed filter as
	 * getLocationBeans, serialises them to JSON with fastjson and returns the text gzip-compressed
	 * by GzipUtils.
	 */
	public String getRoutePointsJson(long beginTime, long endTime, int speedExceed){
		String columns[]={"_id", 
				"lat", "lng", "alt", 
				"speed", "bearing", "accuracy", "positionTime"};
		ArrayList<LocationBean> locations = new ArrayList<LocationBean>();
		if (beginTime<=1000){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+beginTime);
			if (endTime>1000){
				whereClause.append(" and positionTime<="+endTime);
			}
			Log.d("DirtTracks", "begin to getRoutePoints---");
			Cursor cursor = database.query("tPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
			double latLast=0d;
			double lngLast=0d;
			long previousTime=0l;
			int seq = 0;
			while (cursor.moveToNext()) {
				double latCurrent=cursor.getFloat(1);
				double lngCurrent=cursor.getFloat(2);
				long currentTime=cursor.getLong(7);
				if (seq++==0){
					locations.add(new LocationBean(latCurrent, lngCurrent, cursor.getDouble(3), 
							cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getLong(7)));
				}else{
					// Points implying a speed at or above the threshold are skipped
					if (!(DirtUtils.distanceMeters(latLast, lngLast, latCurrent, lngCurrent) * 3600f / (currentTime-previousTime) < speedExceed)
							&& speedExceed!=0) {
						continue;
					}
					locations.add(new LocationBean(latCurrent, lngCurrent, cursor.getDouble(3), 
							cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getLong(7)));
				}
				lngLast=lngCurrent;
			    latLast=latCurrent;
				previousTime=currentTime;
		    }
		    cursor.close();
		    Log.d("DirtTracks", "end to get Points---");
		}
		// The uncompressed JSON is kept as the fallback. If compression throws IOException, the
		// caller receives plain JSON instead of compressed text.
		String result = JSON.toJSONString(locations);
		Log.d("DirtTracks", "length of locations:"+locations.size()+", String length:"+result.length());
		try {
			result=GzipUtils.compress(JSON.toJSONString(locations));
			Log.d("DirtTracks", "Zip string length:"+result.length());
		} catch (IOException e) {
			Log.e("DirtTracks", "Zip Exception", e);
		}
		return result;
	}

	/**
	 * The downloaded positions of a shared route as flat "lat,lng,lat,lng..." text in time order,
	 * or "" when none are stored.
	 */
	public String getGroupRoutePoints(long sourceRid) {
		Cursor cursor = database.query("tGroupPosition", 
				new String[]{"lat", "lng"}, 
				"srid=?", 
				new String[]{String.valueOf(sourceRid)}, null, null, " positionTime ASC ");
		StringBuilder queryResult = new StringBuilder();
		while (cursor.moveToNext()) {
			// Pairs are joined by the same comma used inside a pair: two positions give
			// "1.5,2.5,3.0,4.0", and the caller splits the values in twos.
			if (queryResult.length() > 0) {
				queryResult.append(",");
			}
			queryResult.append(cursor.getDouble(0)).append(",").append(cursor.getDouble(1));
		}
		cursor.close();
		return queryResult.toString();
	}
	
	/**
	 * Links the local route to its uploaded id. getRouteIdBySid reads this link back and
	 * deleteSharedRoute resets it to 0. Returns the number of rows updated.
	 */
	public long setRouteSid(long rid, long sid){
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		return database.update("tRoute", values, "_id="+rid, null);
	}
	
	/**
	 * Fills the caller's two arrays for a downloaded route: the full track and markers spaced at
	 * least a minute apart, each carrying cumulative distance. There is no speed filter here. An
	 * srid of 0 still stores empty lists.
	 */
	public void loadGroupRouteTracks(long sourceRouteId,
			SparseArray<ArrayList<LatLng>> arrayOfLatLngArray,
			SparseArray<ArrayList<RoutePoint>> arrayOfRoutePointArray) {
		ArrayList<LatLng> tracksArray = new ArrayList<LatLng>(); 
		ArrayList<RoutePoint> markerCoords = new ArrayList<RoutePoint>();
		String[] columns={"_id", 
				"lat", 
				"lng",
				"alt",
				"speed",
				"bearing",
				"accuracy",
				"positionTime"};
		if (sourceRouteId==0){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" srid="+sourceRouteId);
			Cursor cursor = TrackDatabase.database.query("tGroupPosition", columns, whereClause.toString(), 
						null, null, null, " positionTime ASC " );
			float distance=0.0f;
			double lat0=0d;
			double lng0=0d;
			long markerTime=0l;
			int seq = 0;
			while (cursor.moveToNext()) {
				double lat1=cursor.getDouble(1);
				double lng1=cursor.getDouble(2);
				// m/s to km/h, as in getRouteSegments
				float speed=cursor.getFloat(4)*3.6f;
				float direction=cursor.getFloat(5);
				float accuracy=cursor.getFloat(6);
				long currentTime=cursor.getLong(7);
				tracksArray.add(new LatLng(lat1, lng1));
				if (seq++==0){
					markerCoords.add(new RoutePoint(lat1, lng1, direction, 
							speed, accuracy, currentTime, distance));
					lat0=lat1;
					lng0=lng1;
					markerTime=currentTime;
					continue;
				}
				// Distance accumulates over every position, not only over the marker points, so
				// each marker carries the distance travelled up to that point.
				distance+=DirtUtils.distanceMeters(lat0, lng0, lat1, lng1);
				// One marker per minute at most
				if (currentTime-markerTime>=60000){
					markerCoords.add(new RoutePoint(lat1, lng1, direction, 
							speed, accuracy, currentTime, distance));
					markerTime=currentTime;
				}
				lng0=lng1;
				lat0=lat1;
		    }
		    cursor.close();
		}
		// Downloaded positions have a single coordinate pair, so keys 0 and 1 hold the same list
		// objects, matching the two-key layout of the local track readers.
		arrayOfLatLngArray.put(0, tracksArray);
		arrayOfLatLngArray.put(1, tracksArray);
		arrayOfRoutePointArray.put(0, markerCoords);
		arrayOfRoutePointArray.put(1, markerCoords);
	}
	
	/**
	 * Returns the newest reading in the window. Both coordinates are -999 when the connection is
	 * not open or the window has no rows.
	 */
	public LatLngBean getLatestPosition(long fromTime, long toTime) {
		double lat=-999.0D, lng=-999.0D;
		if (database==null || !database.isOpen()){
		}else{
			StringBuilder whereClause = new StringBuilder(100);
			whereClause.append(" positionTime>="+fromTime);
			if (toTime>1000){
				whereClause.append(" and positionTime<="+toTime);
			}
			Cursor cursor = TrackDatabase.database.query("tPosition", 
					new String[]{"_id", "lat", "lng", 
					"alt", "speed", "bearing", 
					"accuracy", "positionTime"}, 
					whereClause.toString(), 
				null, null, null, " positionTime DESC " );
			if (cursor.moveToNext()) {
				lat=cursor.getDouble(1);
				lng=cursor.getDouble(2);
		    }
		    cursor.close();
		}
		return	new LatLngBean(lat, lng);
	}
	
	/**
	 * The unique country index makes repeats return -1; SQLException returns -9.
	 */
	public long insertCountry(String country){
		ContentValues values = new ContentValues();
		values.put("country", country);
		try {
			return database.insertWithOnConflict("tCountry", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of saveCountry", e);
			return -9;
		}
	}

	/**
	 * The array is sized from the cursor's count before the loop, so it holds exactly one entry
	 * per row, sorted alphabetically.
	 */
	public String[] listCountries() {
		String[] countries;
		Cursor cursor = database.query("tCountry", 
				new String[]{"country"}, 
				null, 
				null, null, null, " country ASC ");
		countries = new String[cursor.getCount()];
		int n=0;
		while (cursor.moveToNext()) {
			countries[n]=cursor.getString(0);
			n++;
		}
		cursor.close();
		return countries;
	}
	
	/** The local route uploaded as srid, or 0 when there is none. */
	public long getRouteIdBySid(long srid) {
		Cursor cursor = database.query("tRoute", new String[]{"_id"}, "sid=?",
				new String[]{String.valueOf(srid)}, null, null, null);
		long rid = cursor.moveToNext() ? cursor.getLong(0) : 0;
		cursor.close();
		return rid;
	}

	/**
	 * Removes every downloaded row for srid across the seven group tables, then sets the local
	 * route's sid to 0 so it is no longer linked. These are separate statements, not a single
	 * transaction.
	 */
	public void deleteSharedRoute(long rid, long srid) {
		database.delete("tGroupRoute", "srid="+srid, null);
		database.delete("tGroupPosition", "srid=?", new String[]{String.valueOf(srid)});
		database.delete("tGroupRoutePhoto", "srid="+srid, null);
		database.delete("tGroupRouteMarker", "srid="+srid, null);
		database.delete("tGroupRouteReview", "srid="+srid, null);
		database.delete("tGroupRouteMyStar", "srid="+srid, null);
		database.delete("tGroupRouteRelation", "srid="+srid, null);
		
		ContentValues values = new ContentValues();
		values.put("sid", 0L);
		try {
			database.update("tRoute", values, "_id="+rid, null);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of setRouteUnshared", e);
		}
	}
	
	/**
	 * True only when the table holds exactly one row. A fresh database holds just the seed row
	 * from chargeSql and answers true; each insertFeatureUsage row afterwards makes it false.
	 */
	public boolean isChargePermissionGranted() {
		boolean result=false;
		int counter=-1;
		Cursor cursor = database.query("tGoogleChargePermission", new String[]{"count(*)"}, 
				null, null, null, null, null);
		if (cursor.moveToNext()){
			counter = cursor.getInt(0);
		}
		cursor.close();
		if (counter==1){
			result=true;
		}
		return result;
	}
	
	/**
	 * Appends a ledger row whose number comes from the feature name. Features not listed keep the
	 * -1 set above. getTotalFeatureNumber adds up these numbers.
	 */
	public long insertFeatureUsage(String feature, String detail){
		ContentValues values = new ContentValues();
		values.put("makeTime", System.currentTimeMillis());
		values.put("feature", feature);
		values.put("detail", detail);
		values.put("number", -1);
		switch (feature){
		case "purchase_geocoding_planning":
			values.put("number", 50);
			break;
		case "geocoding":
			values.put("number", -1);
			break;
		case "planning":
			values.put("number", -1);
			break;
		case "trial_geocoding_planning":
			values.put("number", 4);
			break;
		default:
			break;
		}
		try {
			return database.insertWithOnConflict("tGoogleChargePermission", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("DirtTracks", "Exception of insertGoogleFeatureUsageNumber", e);
			return -9;
		}
	}
	
	/**
	 * Sums every row's number. Starting from the seed row of 4, two "geocoding" rows give 4 - 1 -
	 * 1 = 2. The method returns -1 only if the query produces no row.
	 */
	public int getTotalFeatureNumber() {
		int x=-1;
		Cursor cursor = database.query("tGoogleChargePermission", new String[]{"sum(number)"}, 
				null, null, null, null, null);
		if (cursor.moveToNext()){
			x = cursor.getInt(0);
		}
		cursor.close();
		return x;
	}
	
	/*
	 * Singleton helper that creates and upgrades the database
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
	    /**
	     * One helper per process, created by the first getInstance call.
	     */
	    private static DatabaseHelper instance;
	    private Context context = null;
	    
	    /**
	     * Schema version 29. Opening a file with a lower version makes SQLiteOpenHelper run
	     * onUpgrade, and a new file runs onCreate.
	     */
	    private DatabaseHelper(Context c) {
	        super(c, dbPath, null, 29);
	        this.context = c;
	    }
	    
	    /**
	     * Synchronised so that concurrent first calls create only one helper. It stores the
	     * application context, so the singleton never keeps the caller's own context.
	     */
	    public static synchronized DatabaseHelper getInstance(Context c) {
	        if (instance == null) {
	            instance = new DatabaseHelper(c.getApplicationContext());
	        }
	        return instance;
	    }
	    
	    /**
	     * Creates the complete version-29 schema directly; the upgrade steps are not replayed. It
	     * ends by inserting the seed ledger row.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase database) {
	    	database.execSQL("CREATE TABLE tPosition (_id INTEGER PRIMARY KEY,lat REAL,lng REAL,lat1 REAL,lng1 REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0,sentTime INTEGER default 0)");
	    	database.execSQL("CREATE TABLE tRoute (_id INTEGER PRIMARY KEY,sid INTEGER default -1,routeName TEXT default'',routeType INTEGER default -1,routeDesc TEXT default'',routeType2 TEXT default'',arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0,stopSeconds \tINTEGER default 0,speedExceed\tINTEGER default 0,altitudeExceed INTEGER default 0,driveId TEXT default'',beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,photos INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,points TEXT default'',link TEXT default'',shareTime INTEGER default 0)");
	    	database.execSQL("CREATE TABLE tRoutePause (_id INTEGER PRIMARY KEY,routeId INTEGER,fromTime INTEGER default 0,toTime INTEGER default 0)");
	    	database.execSQL("CREATE TABLE tAO (_id INTEGER PRIMARY KEY,a INTEGER,b INTEGER,c INTEGER,d INTEGER,UNIQUE (a,b) ON CONFLICT IGNORE)");
	    	database.execSQL("CREATE TABLE tMarker (_id INTEGER PRIMARY KEY,lat0 REAL,lng0 REAL,lat1 REAL,lng1 REAL,color INTEGER default 0,title TEXT default'',makeTime INTEGER default 0)");
	    	database.execSQL("CREATE TABLE tAddress (_id INTEGER PRIMARY KEY,address TEXT default'',makeTime INTEGER default 0)");
	    	database.execSQL("CREATE UNIQUE INDEX addressIndex ON tAddress(address)");
	    	database.execSQL("CREATE TABLE tUploadedPhoto (_id INTEGER PRIMARY KEY,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
	    	database.execSQL("CREATE INDEX IF NOT EXISTS idx_uploadedphoto_path ON tUploadedPhoto(path)");
			database.execSQL("CREATE TABLE tLocalPhotoShared (_id INTEGER PRIMARY KEY,path TEXT default'',shared INTEGER default 0,makeTime INTEGER default 0)");
			database.execSQL("CREATE UNIQUE INDEX pathIndex ON tLocalPhotoShared(path)");
	    	// These unique indexes drive the conflict behaviour above: one reading per
	    	// positionTime (savePosition ignores repeats) and one route per beginTime (insertRoute
	    	// fails on a repeat).
	    	database.execSQL("CREATE UNIQUE INDEX idx_position_pt ON tPosition(positionTime)");
	    	database.execSQL("CREATE UNIQUE INDEX idx_route_bt ON tRoute(beginTime)");
	    	database.execSQL("CREATE TABLE IF NOT EXISTS tDirtGroup (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,groupName \t\tTEXT default'',groupNo \t\t\tTEXT default'',pwd\t\t \t\tTEXT default'',myAid\t \t\tTEXT default'',byAid\t \t\tTEXT default'',myName\t \t\tTEXT default'',makeTime \t\tINTEGER default 0)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRoute (_id INTEGER PRIMARY KEY,srid INTEGER default 0,aid TEXT default'',myName TEXT default'',routeName TEXT default'',routeDesc TEXT default'',routeType INTEGER default 1000,beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,country TEXT default'',photos INTEGER default 0,stars INTEGER default 0,reviews INTEGER default 0,shares INTEGER default 0,arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupPosition (_id INTEGER PRIMARY KEY,srid INTEGER default 0,lat REAL,lng REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0)");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_dirt_group_sgid ON tDirtGroup(sgid)");
	    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_ri ON tGroupRoute(srid)");
	    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_bt ON tGroupPosition(srid, positionTime)");
	    	database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteMarker (_id INTEGER PRIMARY KEY,srid INTEGER default 0,lat REAL,lng REAL,title TEXT default'',snippet TEXT default'',color INTEGER default 0,makeTime INTEGER default 0)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRoutePhoto (_id INTEGER PRIMARY KEY,srid INTEGER default 0,orientation INTEGER default 0,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0)");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_grm_sm ON tGroupRouteMarker(srid, makeTime)");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_grp_sp ON tGroupRoutePhoto(srid, takeTime)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteReview (_id \t\t\tINTEGER PRIMARY KEY,srid \t\tINTEGER default 0,aid \t\t\tTEXT default'',myName \t\tTEXT default'',review \t\tTEXT default'',makeTime \tINTEGER default 0)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteMyStar (_id \t\t\tINTEGER PRIMARY KEY,srid \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
			database.execSQL("CREATE INDEX IF NOT EXISTS idx_review_sm ON tGroupRouteReview(srid, makeTime ASC)");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_mystar_srid ON tGroupRouteMyStar(srid)");
			database.execSQL("CREATE INDEX IF NOT EXISTS idx_route_driveId ON tRoute(driveId)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteRelation (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,srid \t\t\tINTEGER default 0,deleted \t\t\tINTEGER default 0,shareTime \t\tINTEGER default 0)");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsrid  ON tGroupRouteRelation(sgid,srid)");
	    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON tGroupRouteRelation(sgid,shareTime)");
	    	database.execSQL("CREATE TABLE IF NOT EXISTS tCountry (_id \t\t\t\tINTEGER PRIMARY KEY,country \t\t\tTEXT default'')");
			database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)");
			database.execSQL("CREATE TABLE IF NOT EXISTS tGoogleChargePermission (_id \t\t\tINTEGER PRIMARY KEY,feature \t\tTEXT default'',detail \t\tTEXT default'',number \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
			/*
			 * Try free trial ...
			 */
			database.execSQL(chargeSql);
	    }
	    
	    /**
	     * Brings an older file up to version 29. Tables left over from versions below 28 are
	     * dropped first, and then the switch applies the steps for each version after oldVersion.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	        Log.w("DirtTracks", "Upgrading database from version " + oldVersion
	                + " to " + newVersion);
	        if (oldVersion<28){
	        	database.execSQL("DROP TABLE IF EXISTS tInAppShareRoute");
	        	database.execSQL("DROP TABLE IF EXISTS tShareRoutePhoto");
	    		database.execSQL("DROP TABLE IF EXISTS tShareRouteMarker");
	    		database.execSQL("DROP TABLE IF EXISTS tShareRouteReview");
	    		database.execSQL("DROP TABLE IF EXISTS tShareRouteMyStar");
	        }
	        // Cases fall through with no break, so entry starts at the first version after the old
	        // one and runs every later step. From version 24, execution enters at case 25 and also
	        // runs the 26–28 and 29 steps. Versions below 21 match no case and get only the drops
	        // above.
	        switch (oldVersion+1) {
	        case 22:
	    		database.execSQL("ALTER TABLE tRoute ADD stopSeconds INTEGER default 0");
	    		database.execSQL("ALTER TABLE tRoute ADD speedExceed INTEGER default 0");
	    		database.execSQL("ALTER TABLE tRoute ADD altitudeExceed INTEGER default 0");
	        case 23:
				database.execSQL("CREATE TABLE IF NOT EXISTS tDirtGroup (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,groupName \t\tTEXT default'',groupNo \t\t\tTEXT default'',pwd\t\t \t\tTEXT default'',myAid\t \t\tTEXT default'',byAid\t \t\tTEXT default'',myName\t \t\tTEXT default'',makeTime \t\tINTEGER default 0)");
	        case 24:
	        	database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRoute (_id INTEGER PRIMARY KEY,srid INTEGER default 0,aid TEXT default'',myName TEXT default'',routeName TEXT default'',routeDesc TEXT default'',routeType INTEGER default 1000,beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,country TEXT default'',photos INTEGER default 0,stars INTEGER default 0,reviews INTEGER default 0,shares INTEGER default 0,arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0)");
				database.execSQL("CREATE TABLE IF NOT EXISTS tGroupPosition (_id INTEGER PRIMARY KEY,srid INTEGER default 0,lat REAL,lng REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0)");
				database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_dirt_group_sgid ON tDirtGroup(sgid)");
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_bt ON tGroupPosition(srid, positionTime)");
	    	case 25:
	    		database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteMarker (_id INTEGER PRIMARY KEY,srid INTEGER default 0,lat REAL,lng REAL,title TEXT default'',snippet TEXT default'',color INTEGER default 0,makeTime INTEGER default 0)");
		    	database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRoutePhoto (_id INTEGER PRIMARY KEY,srid INTEGER default 0,orientation INTEGER default 0,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0)");
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_grm_sm ON tGroupRouteMarker(srid, makeTime)");
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_grp_sp ON tGroupRoutePhoto(srid, takeTime)");
		    	database.execSQL("DROP INDEX IF EXISTS tUploadedPhoto.rpIndex");
		    	database.execSQL("CREATE INDEX IF NOT EXISTS idx_uploadedphoto_path ON tUploadedPhoto(path)");
		    	database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteReview (_id \t\t\tINTEGER PRIMARY KEY,srid \t\tINTEGER default 0,aid \t\t\tTEXT default'',myName \t\tTEXT default'',review \t\tTEXT default'',makeTime \tINTEGER default 0)");
		    	database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteMyStar (_id \t\t\tINTEGER PRIMARY KEY,srid \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
				database.execSQL("CREATE INDEX IF NOT EXISTS idx_review_sm ON tGroupRouteReview(srid, makeTime ASC)");
				database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_mystar_srid ON tGroupRouteMyStar(srid)");
				database.execSQL("CREATE INDEX IF NOT EXISTS idx_route_driveId ON tRoute(driveId)");
	    	case 26:
	    	case 27:
	    	case 28:
				database.execSQL("CREATE TABLE IF NOT EXISTS tGroupRouteRelation (_id \t\t\t\tINTEGER PRIMARY KEY,sgid \t\t\tINTEGER default 0,srid \t\t\tINTEGER default 0,deleted \t\t\tINTEGER default 0,shareTime \t\tINTEGER default 0)");
				database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsrid  ON tGroupRouteRelation(sgid,srid)");
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime ON tGroupRouteRelation(sgid,shareTime)");
		    	database.execSQL("DROP INDEX IF EXISTS tGroupRoute.idx_group_route_gr");
		    	// All downloaded routes are removed before the unique srid index is created, so
		    	// earlier duplicate srid rows cannot block that index.
		    	deleteGroupRoutes(database);
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_ri ON tGroupRoute(srid)");
		    	// After that wipe, every local route's sid is set back to 0, so no local route
		    	// points at a downloaded route that no longer exists.
		    	resetRouteSids(database);
	    	case 29:
	    		database.execSQL("ALTER TABLE tMarker ADD title TEXT default ''");
	    		database.execSQL("ALTER TABLE tRoute ADD photos INTEGER default 0");
	    		// The new photos column is filled from the route time windows, so existing routes
	    		// do not keep a count of 0.
	    		setPhotoCounts(database);
	    		database.execSQL("DROP INDEX IF EXISTS tUploadedPhoto.idx_uploadedphoto_path");
				database.execSQL("CREATE INDEX IF NOT EXISTS idx_uploadedphoto_path ON tUploadedPhoto(path)");
				database.execSQL("CREATE TABLE IF NOT EXISTS tCountry (_id \t\t\t\tINTEGER PRIMARY KEY,country \t\t\tTEXT default'')");
		    	database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_country  ON tCountry(country)");
		    	// tCountry is filled from the countries of routes already downloaded, so the
		    	// country list is complete right after the upgrade.
		    	copyCountries(database);
				database.execSQL("CREATE TABLE IF NOT EXISTS tGoogleChargePermission (_id \t\t\tINTEGER PRIMARY KEY,feature \t\tTEXT default'',detail \t\tTEXT default'',number \t\tINTEGER default 0,makeTime \tINTEGER default 0)");
				// Adds the same seed ledger row that onCreate adds, so upgraded and new installs
				// start with the same balance.
				database.execSQL(chargeSql);
	        	break;
	        default:
	        	break;
	        }
	    }
	    
	    private void deleteGroupRoutes(SQLiteDatabase database){
	    	database.delete("tGroupRoute", null, null);
	    }
	    
	    /**
	     * Clears sid on every tRoute row and returns the number of rows changed.
	     */
	    private long resetRouteSids(SQLiteDatabase database) {
			ContentValues values = new ContentValues();
			values.put("sid", 0L);
			return database.update("tRoute", values, 
					null, null);
	    }
	    
	    /**
	     * Grouping by country yields each country once. Empty names are skipped, and the unique
	     * index plus CONFLICT_IGNORE absorbs any country already present.
	     */
	    private void copyCountries(SQLiteDatabase database) {
	    	Cursor cursor = database.query("tGroupRoute", 
	    			new String[]{"country"}, 
	    			null, null, "country",
	    			null, null);
	    	while (cursor.moveToNext()){
	    		String country=cursor.getString(0);
	    		if (country.length()>0) {
					ContentValues values = new ContentValues();
					values.put("country", country);
					try {
						database.insertWithOnConflict("tCountry", "_id", values, SQLiteDatabase.CONFLICT_IGNORE);
					} catch (SQLException e) {
						Log.e("DirtTracks", "SQLException when saveCountriesInGlobalRoutes", e);
					}
	    		}
	    	}
	    	cursor.close();
	    	
	    }
	    
	    /**
	     * Uses the helper's stored application context to count each route's photos in its time
	     * window. Only counts above 0 are written, leaving 0 from the column default otherwise. A
	     * failed update is logged and the loop continues.
	     */
	    private void setPhotoCounts(SQLiteDatabase database) {
	    	ContentResolver resolver = context.getContentResolver();
	    	String[] columns={"_id", "beginTime", "endTime"};
			Cursor cursor = database.query("tRoute", columns, 
					null, null, null, null, null);
			int n;
			Log.d("DirtTracks", "--- DB upgrade to set photo number ---");
			while (cursor.moveToNext()){
				n = DirtUtils.countPhotos(resolver, cursor.getLong(1), cursor.getLong(2));
				if (n>0){
					ContentValues values = new ContentValues();
					values.put("photos", n);
					try {
						database.update("tRoute", values, "_id="+cursor.getLong(0), null);
					} catch (SQLException e) {
						Log.e("DirtTracks", "SQLException when set photos in ROUTE_TABLE upgrade", e);
					}
				}
			}
			cursor.close();
			Log.d("DirtTracks", "--- DB upgrade END ---");
	    }
	}
}
