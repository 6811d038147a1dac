/*
 * Runs a started foreground service that takes fused location fixes, screens them, and turns them
 * into route totals, live uploads, spoken progress reports and an in-process broadcast.
 * onStartCommand sets the fix interval from the intent, or stops everything when it receives -1.
 * Each fix then goes through handleLocation, which checks it, stores it, may upload it, adds
 * segment distance while a route runs unpaused, and may start a voice announcement. Route begin
 * and pause times are re-read from app preferences on every fix, and the running distance, max
 * speed and speak and upload counts are written back there. The database, notification channel and
 * partial wake lock are set up in onCreate and released in onDestroy.
 */
package com.obvarex.android.dirttracks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * GPS location listener
 *
 * 前台服务
 *
 */

public class GPL extends Service {

	/**
	 * Serves as the log tag and also as the tag of the partial wake lock created in
	 * acquireWakeLock.
	 */
	private static final String DT = "DirtTracks";
	/**
	 * Action of the local broadcast that carries each accepted fix plus the stored copy in
	 * lastLocation.
	 */
	private static final String INTENT_POSITION = "com.obvarex.android.dirttracks.positionDisplay";
	private static final String INTENTEXTRANAME_INTERVAL = "com.obvarex.android.dirttracks.intentExtraName_locationInterval";
	private static final String INTENTEXTRANAME_POSITION = "com.obvarex.android.dirttracks.intentExtraName_position";
	private static final String INTENTEXTRANAME_POSITION_AO = "com.obvarex.android.dirttracks.intentExtraName_position_ao";
	private static final String notificationChannelIdDefault = "com.obvarex.android.dirttracks.channelid1";
	private static final String LIVE_BROADCAST_BEGIN_TIME_KEY = "pref_live_broadcast_begin_time";
	private static final String LIVE_BROADCAST_INTERVAL_KEY = "pref_live_broadcast_interval";
	private static final String LIVE_BROADCAST_NUMBER_KEY = "pref_live_broadcast_number";
	private static final String ROUTE_BEGIN_TIME_KEY = "ROUTE_BEGIN_TIME";
	private static final String PAUSE_FROM_TIME_KEY = "PAUSE_FROM_TIME";
	private static final String ROUTE_DISTANCE_KEY = "ROUTE_DISTANCE";
	private static final String MAX_SPEED_KEY = "MAX_SPEED";
	private static final String VOICE_FREQUENCY_KEY = "pref_voice_frequency";
	private static final String VOICE_FREQUENCY_SETTING_TIME = "pref_voice_frequency_setting_time";
	private static final String VOICE_FREQUENCY_SETTING_DISTANCE = "pref_voice_frequency_setting_distance";
	private static final String VOICE_SPEAK_TIMES_KEY = "pref_voice_speak_times";
	private static final String LOCATION_DISTANCE_INTERVAL_KEY = "pref_location_distance_interval";
	/**
	 * The unit preferences are string codes: "1" is kilometres, "2" is miles and "3" is nautical
	 * miles, and kilometres is the default.
	 */
	private static final String DEFAULT_DISTANCE_UNIT = "1";
	private static final String DEFAULT_SPEED_UNIT = "1";
	private static final String DISTANCE_UNIT_KM = "1";
	private static final String DISTANCE_UNIT_MILES = "2";
	private static final String DISTANCE_UNIT_NM = "3";
	/**
	 * A speed-unit preference of "2" switches spoken speed from distance per hour to pace, in
	 * minutes per distance unit.
	 */
	private static final String SPEED_UNIT_MINUTE = "2";
	private static final float KM_TO_MILES = 0.621371f;
	private static final float KM_TO_NM = 0.5399568f;
	private static final float METER_TO_FEET = 3.28084f;
	private static final int TIME_FORMAT_ON_ACTIVITY = 19;

	private static final int FOREGROUND_NOTIFICATION_ID = 1110;
	private static final float KM_TO_METERS = 1000.0f;
	private static final float M_PER_S_TO_KM_PER_H = 3.6f;
	/**
	 * Used when the system restarts the sticky service with a null intent, so there is no interval
	 * extra to read.
	 */
	private static final int DEFAULT_LOCATION_INTERVAL_SECONDS = 60;
	/**
	 * A value of -1 marks liveIntervalMs as not yet read from preferences, so it is loaded lazily
	 * on the first live-mode fix.
	 */
	private static final int UNKNOWN_SETTING = -1;
	private static final int MILLIS_PER_SECOND = 1000;
	private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	/**
	 * One day in milliseconds is both the window for a valid fix time and the offset removed from
	 * fixes stamped a day ahead.
	 */
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * MILLIS_PER_SECOND;
	/**
	 * These out-of-range coordinates act as a marker for no previous position, so no segment
	 * distance is measured from them.
	 */
	private static final double MAX_LATITUDE = 90.0d;
	private static final double MAX_LONGITUDE = 180.0d;
	/**
	 * Fixes that report a speed above this value, in km/h, are dropped as implausible.
	 */
	private static final float MAX_REASONABLE_SPEED_KMH = 2000.0f;

	/**
	 * Binding throws, so the service can only be driven through start intents and onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	private Context appContext;

	//Location interval in seconds, -1 means CLOSE
	private int locationInterval = 0;
	//The time of the fix
	private long lastFixTime = 0;
	//The speed from the fix, km/h
	private float speedKmh = 0;
	//The positional accuracy of the fix, meters
	private float accuracy = 0;

	/** Intent and Broadcast Manager */
	private Intent positionIntent;
	/**
	 * Broadcasts sent through this manager reach only receivers inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	private WakeLock wakeLock;
	
	// 定义位置信息
	private Location lastLocation;
	/**
	 * Two-element arrays in which both slots are always written with the same value: the marker in
	 * onCreate, then each fix's coordinates.
	 */
	private double[] latitudes;
	private double[] longitudes;
	/**
	 * Metres between the previous anchor and the current fix; it is recomputed on each counted
	 * fix.
	 */
	private float segmentDistance;

	private TrackDatabase routeDatabase;
	private float speedFactor;
	private float distanceFactor;	
	private String speedUnitLabel;
	private String distanceUnitLabel;
	private String speedUnitValue;
	private String distanceUnitValue;
	private DecimalFormat distanceFormat;
	private String yesterdayText;
	private String hoursUnit;
	private String minutesUnit;
	private String secondsUnit;	
	private String meterUnit;
	private String kmUnit;
	private String nmUnit;
	private String mileUnit;
	
	/**
	 * Total route length in metres. It is restored in onCreate and saved to preferences after each
	 * counted segment.
	 */
	private float routeDistance = 0;
	private float maxSpeed = 0;
	/**
	 * Anchor for the next segment. A latitude at the marker value means there is no anchor, so the
	 * next fix only sets one.
	 */
	private double prevLatitude = MAX_LATITUDE;
	private double prevLongitude = MAX_LONGITUDE;
	
	private long routeBeginTime = 0;
	private long pauseFromTime = 0;
	
	//From preference setting
	private int minDistanceInterval;

	//Voice frequency by minute, custom
	private TextToSpeech tts;	
	private int[] voiceFrequencyMinutes;
	private int[] voiceFrequencyDistances;
	/**
	 * Number of time-based voice options. Preference values up to this count pick a minute
	 * interval, and higher values pick a distance interval.
	 */
	private int voiceFrequencyCount;
	/**
	 * After a valid voice setting is loaded, one of voiceIntervalMs and voiceIntervalDistance
	 * holds the interval and the other is -1, which selects the time or distance branch in
	 * handleLocation.
	 */
	private int voiceIntervalDistance;
	private boolean voiceEnabled;	
	private int voiceSpeakTimes;//Already speak times
	private long voiceSettingTime;//The time that made the voice setting
	private long voiceFromTime;//the later of voiceSettingTime and routeBeginTime
	private float voiceDistanceSetting;//Distance when made the voice setting
	private int voiceIntervalMs;
	private int voiceSetting;

	// for Live Broadcast
	private long liveBeginTime;//Time for start live broadcasting, served as key for a route
	/**
	 * Account key sent with each live upload, taken from the device identifier.
	 */
	private String uploadAccount;
	private ServerApi liveUploader;
	private int liveIntervalMs;// record after how much time? milli-seconds
	/**
	 * Number of uploads already done for the current broadcast, kept in preferences. A value of -1
	 * means it is not loaded yet.
	 */
	private int liveUploadCount;// Already upload times, for next upload

	private int[] locationDistanceIntervals;// meter

	/**
	 * Shared request object. onStartCommand changes its intervals before every updates request.
	 */
	private LocationRequest locationRequest;
	private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
	private com.google.android.gms.location.LocationCallback locationCallback;

	/**
	 * Sets up everything the fix path needs. Android calls this before the first onStartCommand,
	 * so the database, units, voice arrays and notification channel are ready by the time updates
	 * are requested.
	 */
	@Override
	public void onCreate() {
		Log.d(DT, "GPlayLocation:OnCreate()---");
		MyApplication.locationServiceStopped = false;
		appContext = getApplicationContext();
		
		// Intent for Broadcast
		positionIntent = new Intent(INTENT_POSITION);
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	liveUploader = new ServerApi(appContext);
		// --- parameters for recording route ---
		// 使用设备标识符上传
		uploadAccount = DirtUtils.getDeviceId(appContext);
		liveIntervalMs = UNKNOWN_SETTING;
		liveUploadCount = -1;// UNKNOWN

		// These initial intervals are always replaced in onStartCommand before
		// requestLocationUpdates runs.
		locationRequest = LocationRequest.create()
				.setInterval(3000L)
				.setFastestInterval(1000L)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		LocationSettingsRequest locationSettings = builder.build();

		com.google.android.gms.location.LocationServices.getSettingsClient(this).checkLocationSettings(locationSettings);

		fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(appContext);
		// When the provider delivers a batch of fixes, only the newest one, from getLastLocation,
		// is processed.
		locationCallback = new com.google.android.gms.location.LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				handleLocation(locationResult.getLastLocation());
			}
		};

		yesterdayText = getString(R.string.yesterday);
		// The unit words get a space on each side so they can sit between numbers in the spoken
		// text.
		hoursUnit = " " + getString(R.string.hours) + " ";
		minutesUnit = " " + getString(R.string.minutes) + " ";
		secondsUnit = " " + getString(R.string.seconds) + " ";
		meterUnit = " " + getString(R.string.meter) + " ";
		kmUnit = " " + getString(R.string.km) + " ";
		mileUnit = " " + getString(R.string.mile) + " ";
		nmUnit = " " + getString(R.string.nm) + " ";
		
		// Restoring the saved totals lets distance and max speed carry on across a service
		// restart. These literal keys match ROUTE_DISTANCE_KEY and MAX_SPEED_KEY.
		routeDistance = DirtUtils.getAppFloat(appContext,"ROUTE_DISTANCE",0.00f);
		maxSpeed = DirtUtils.getAppFloat(appContext,"MAX_SPEED",0.00f);		
		latitudes = new double[2];
		latitudes[1] = latitudes[0] = MAX_LATITUDE;
		longitudes = new double[2];
		longitudes[1] = longitudes[0] = MAX_LONGITUDE;
		
		// One Location object reused for the life of the service; each fix is copied into it with
		// set().
		lastLocation = new Location("GPlayLocationService");
		// 加载距离计量分位
		voiceFrequencyMinutes = getResources().getIntArray(
				R.array.voice_frequency_minute);
		//间隔数字的个数
		voiceFrequencyCount = voiceFrequencyMinutes.length;
		
		distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", DEFAULT_DISTANCE_UNIT);
		// 加载距离分位（公里数情况）
		loadVoiceDistanceUnits(distanceUnitValue);
		
		// Must run after the unit strings above are loaded, because it copies kmUnit and the other
		// labels into distanceUnitLabel.
		loadUnits();
		loadLocationIntervals();
		routeDatabase = new TrackDatabase(appContext);
		routeDatabase.open();
		
		// The returned lock is stored so that releaseWakeLock can release it in onDestroy.
		wakeLock = acquireWakeLock(this, wakeLock);
		// On Android O and later the channel must exist before startForeground posts a
		// notification on it.
		createNotificationChannel();
	}
	
	/**
	 * IMPORTANCE_LOW with no lights and no badge keeps the ongoing tracking notification quiet.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel(notificationChannelIdDefault, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			mChannel.enableLights(false);
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 返回START_STICKY，被异常停止时，将自动启动，需要再次调用才能停止
		Log.d(DT, "GPlayLocation:OnStart()---");
		// Voice settings are reloaded on every start command, so preference changes apply even
		// before the next counted fix.
		loadVoiceSettings();
		
		if(intent != null){
			// A start intent without the extra falls back to 30 seconds, while a null intent after
			// a sticky restart uses the 60-second default below.
			locationInterval = intent.getIntExtra(INTENTEXTRANAME_INTERVAL, 30);
		}
		else{
			// 自动启动的时候，无参数，恢复为默认间隔
			locationInterval = DEFAULT_LOCATION_INTERVAL_SECONDS;
		}
		// The caller stops tracking by sending an interval of -1. Updates are removed before
		// stopSelf so that no fix arrives after teardown begins.
		if(locationInterval == -1) {
			Log.d(DT, "GPlayLocation:receive CLOSE info, stop now!---");
			removeLocationUpdates();
			stopForeground(true);
			stopSelf();
			//When stop route
			return START_NOT_STICKY;
		}
		else{
			// For example, an interval of 10 becomes 10000 ms for both the normal and the fastest
			// interval, so fixes are not delivered more often than requested.
			int intervalMS = locationInterval * MILLIS_PER_SECOND;
			//设置间隔时间
			locationRequest.setFastestInterval(locationInterval * MILLIS_PER_SECOND);
			locationRequest.setInterval((long) (locationInterval * MILLIS_PER_SECOND));
			Log.d(DT, "GPlayLocation:INTERVAL="+intervalMS + "," + locationInterval*MILLIS_PER_SECOND);
			requestLocationUpdates();
			// Entering the foreground after each request keeps the notification text in line with
			// the current route and pause state.
			startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification());
			// START_STICKY asks the system to recreate the service after it is killed. It then
			// arrives here with a null intent.
			return START_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(DT, "GPlayLocation:onDestroy()---");
		// Clearing the flag first lets other code read it as soon as the service starts shutting
		// down.
		MyApplication.locationServiceStopped = true;
		removeLocationUpdates();
		stopForeground(true);
		releaseWakeLock();
		if (tts != null) {
			// Only the most recently created engine is held in tts, so this shuts down just that
			// one.
			tts.shutdown();
		}
		//可能已经被关闭
		if(routeDatabase != null) {
			routeDatabase.close();
		}
	}

	/**
	 * Fixes arrive on the looper of the calling thread. Called from onStartCommand, that is the
	 * main thread.
	 */
	private void requestLocationUpdates() {
		try{
		fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		}catch (SecurityException e){
			// Without location permission the request fails here; it is logged and no fixes
			// arrive.
			Log.e(DT,"Location SecurityException",e);
		}
	}

	private void removeLocationUpdates() {
		fusedLocationClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * Store route data in instance variables and broadcast the position.
	 *
	 * 以米计
	 */
	private void handleLocation(Location location)
	{
		// Steps for each fix: validate, fix a one-day-ahead timestamp, store and persist it, maybe
		// upload it live, update route distance and voice only while a route runs unpaused, then
		// broadcast it. An early return skips the broadcast.
		lastFixTime = location.getTime();
		latitudes[0] = latitudes[1] = location.getLatitude();
		longitudes[0] = longitudes[1] = location.getLongitude();
		// Converts m/s to km/h; for example, 5 m/s becomes 18 km/h.
		speedKmh = location.getSpeed() * M_PER_S_TO_KM_PER_H;
		accuracy = location.getAccuracy();
		// The formatted time is used only in the log line below.
		String locationTime = DirtUtils.formatRelativeTime(lastFixTime, TIME_FORMAT_ON_ACTIVITY, true, yesterdayText);
		if(!isLocationValid(lastFixTime, speedKmh, accuracy)){
			// 异常情况，丢弃。顺延取下一个位置
			Log.d(DT, "GPlayLocation:error location time:" + locationTime);
			return;
		}
		// 定位时间比当前时间超前一天（误差2分钟内），修正为今天
		if (Math.abs(lastFixTime - System.currentTimeMillis() - MILLIS_PER_DAY) < 120000L) {
			lastFixTime = lastFixTime - MILLIS_PER_DAY;
			location.setTime(lastFixTime);
		}
		lastLocation.set(location);
		DirtUtils.saveCurrentPosition(appContext, location, lastLocation);

		// 报文格式：纬度,经度,海拔,速度,航向,精度,时间戳

		/// Broadcast mode
		liveBeginTime = DirtUtils.getAppLong(appContext, LIVE_BROADCAST_BEGIN_TIME_KEY, 0);
		//Live mode setting
		if(liveBeginTime > 10000) {
			if (liveIntervalMs == -1) {
				liveIntervalMs = DirtUtils.getAppInt(appContext, LIVE_BROADCAST_INTERVAL_KEY, 60) * MILLIS_PER_SECOND;
			}
			if (liveUploadCount == -1) {
				liveUploadCount = DirtUtils.getAppInt(appContext, LIVE_BROADCAST_NUMBER_KEY, 0);
			}
			// Uploads when whole elapsed intervals reach the count. With a 60 s interval and a
			// count of 0, the first fix uploads at once and the count becomes 1. The next upload
			// waits until 60 s have passed, and so on.
			if ((System.currentTimeMillis() - liveBeginTime) / liveIntervalMs >= liveUploadCount) {
				liveUploadCount++;
				DirtUtils.setAppInt(appContext, LIVE_BROADCAST_NUMBER_KEY, liveUploadCount);
				Log.d(DT, "Live broadcast: upload location---");
				liveUploader.uploadLivePosition(uploadAccount, liveBeginTime, new LocationBean(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getTime()));
			}
		}

		// Begin and pause times are re-read on every fix. A zero begin time resets the totals. A
		// nonzero pause time sets prevLatitude to the marker, so the first fix after resuming only
		// sets a new anchor and the paused gap adds no distance.
		routeBeginTime = DirtUtils.getAppLong(appContext,ROUTE_BEGIN_TIME_KEY,0);
		/// is paused? pause time is an indicator
		pauseFromTime = DirtUtils.getAppLong(appContext,PAUSE_FROM_TIME_KEY,0);
		//NOT journey on, no distance...
		if(routeBeginTime == 0) {
			//NOT start, or STOP
			routeDistance = 0f;
			maxSpeed = 0f;
			voiceSpeakTimes = 0;
			// While no route runs, the anchor follows each fix, so the first segment after a route
			// starts is measured from the last fix before it.
			prevLatitude = latitudes[0];
			prevLongitude = longitudes[0];
		}
		else if(pauseFromTime > 0){
			//Is paused
			prevLatitude = MAX_LATITUDE;
		}
		else {
			//1.the first position! meaningless distance
			//2.already has a previous position to calculate
			if(prevLatitude < (MAX_LATITUDE-0.00001)){
				// The tolerance in the check above guards against floating-point error when
				// comparing with the marker value.
				segmentDistance = DirtUtils.distanceMeters(prevLatitude, prevLongitude, latitudes[0], longitudes[0]);
				loadMinDistanceInterval();
				// A move shorter than the minimum returns before the anchor moves. With a 5 m
				// minimum, a 3 m move is dropped, and a later fix 6 m from the same anchor is
				// counted in full.
				if (minDistanceInterval != 0 && minDistanceInterval > segmentDistance) {
					return;
				}
				// The total is saved after every counted segment, so it survives the service being
				// killed.
				routeDistance += segmentDistance;
				DirtUtils.setAppFloat(appContext,ROUTE_DISTANCE_KEY,routeDistance);
				// Max speed uses the instantaneous fix speed, while the spoken speed below is the
				// route average.
				if (speedKmh > maxSpeed) {
					maxSpeed = speedKmh;
					DirtUtils.setAppFloat(appContext,MAX_SPEED_KEY,maxSpeed);
				}
				//数据库可能已经关闭
				if(routeDatabase != null && routeDatabase.isOpen()) {
					// The database may already be closed during shutdown, so a fix is logged and
					// not saved in that case.
					routeDatabase.savePosition(location, lastLocation);
				}
				else{
					Log.e(DT, "------DB closed while saving----");
				}
				//语音播报
				loadVoiceSettings();
				// loadVoiceSettings runs again just above, so voice changes and the saved speak
				// count apply on each counted fix.
				if(voiceEnabled){
					long timeElapsed = lastFixTime - routeBeginTime;
					String voiceTexts = buildVoiceText(speedKmh, routeDistance, timeElapsed);
					if (voiceIntervalMs > 0) {
						voiceSettingTime = DirtUtils.getAppLong(appContext,VOICE_FREQUENCY_SETTING_TIME,0);
						// Counting starts from whichever is later, route start or the
						// voice-setting change, so changing the setting mid-route restarts the
						// schedule.
						if(voiceSettingTime < routeBeginTime) {
							voiceFromTime = routeBeginTime;
						}
						else{
							voiceFromTime = voiceSettingTime;
						}
						// The strict comparison means the first announcement comes after one full
						// interval. With 5 minutes, the quotient reaches 1 at 5:00 and is greater
						// than 0, so the service speaks and the count becomes 1. It speaks at most
						// once per fix.
						if ((lastFixTime - voiceFromTime) / voiceIntervalMs > voiceSpeakTimes) {
							voiceSpeakTimes++;
							DirtUtils.setAppInt(appContext, VOICE_SPEAK_TIMES_KEY, voiceSpeakTimes);
							Log.d(DT, "Now speak(time):" + voiceSpeakTimes + ", " + voiceTexts);
							speakText(voiceTexts);
						}
					} else if (voiceIntervalDistance > 0) {
						//route distance when the voice setting was made
						voiceDistanceSetting = DirtUtils.getAppFloat(appContext,VOICE_FREQUENCY_SETTING_DISTANCE,0);
						// The cast applies to the distance difference before division. For
						// example, 2300 m minus 0 with a 1000 m interval gives 2, so speaking
						// happens while that is above the count.
						int intervalTimes = (int) (routeDistance - voiceDistanceSetting) / voiceIntervalDistance;
						if (intervalTimes > voiceSpeakTimes) {
							voiceSpeakTimes++;
							DirtUtils.setAppInt(appContext, VOICE_SPEAK_TIMES_KEY, voiceSpeakTimes);
							Log.d(DT, "Now speak(distance):" + voiceSpeakTimes + ", " + voiceTexts);
							speakText(voiceTexts);
						}
					}
				}
			}
			// The anchor advances only for fixes that passed the minimum-distance filter.
			prevLatitude = latitudes[0];
			prevLongitude = longitudes[0];
		}

		// broadcast position
		positionIntent.putExtra(INTENTEXTRANAME_POSITION, location);
		// The same Intent is reused, and each fix replaces the extras of the one before.
		positionIntent.putExtra(INTENTEXTRANAME_POSITION_AO, lastLocation);
		localBroadcastManager.sendBroadcast(positionIntent);		
	}
	
	//load voice frequency setting
	private void loadVoiceSettings(){
		// The distance unit is re-read so that voiceFrequencyDistances matches the current unit
		// before it is indexed below.
		distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", DEFAULT_DISTANCE_UNIT);
		// 加载距离分位（公里数情况）
		loadVoiceDistanceUnits(distanceUnitValue);
		String prefVoiceFrequency = DirtUtils.getDefaultString(appContext,VOICE_FREQUENCY_KEY,"0");
		// The preference value "0" turns voice off; any other value is a 1-based option number.
		if("0".equals(prefVoiceFrequency)) {
			//------------ VOICE OFF
			voiceEnabled = false;
		}
		else{
			//------------ VOICE ON!
			voiceEnabled = true;
			// The speak count is restored from preferences, so it carries across restarts and
			// stays in step with the count saved in handleLocation.
			voiceSpeakTimes = DirtUtils.getAppInt(appContext,VOICE_SPEAK_TIMES_KEY,0);
			voiceSetting = -1;
			try {
				voiceSetting = Integer.parseInt(prefVoiceFrequency);
			}
			catch(Exception e)
			{
				// A value that is not a number sets both intervals to -1, so neither voice branch
				// in handleLocation will speak.
				voiceIntervalDistance = -1;
				voiceIntervalMs = -1;
				return;
			}
			// With four minute options, a setting of 3 uses minute entry 2, and a setting of 6
			// uses distance entry 6-1-4 = 1.
			if(voiceSetting <= voiceFrequencyCount){
				voiceIntervalDistance = -1;
				voiceIntervalMs = voiceFrequencyMinutes[voiceSetting - 1] * MILLIS_PER_MINUTE;
			}
			else{
				voiceIntervalMs = -1;
				voiceIntervalDistance = voiceFrequencyDistances[voiceSetting-1-voiceFrequencyCount];
			}
		}
	}
	
	//Get min interval of a real location change
	private void loadMinDistanceInterval(){
		// The preference is re-read on every counted fix, so a new minimum applies at once. The
		// default is 5 m.
		String minDistanceIndexValue = DirtUtils.getDefaultString(appContext,LOCATION_DISTANCE_INTERVAL_KEY,"5");
		try{
			minDistanceInterval = Integer.parseInt(minDistanceIndexValue);
		}
		catch(Exception e){
			// A value that is not a number turns the filter off.
			minDistanceInterval = 0;
			return;
		}
	}	

	/**
	 * 航程、时间、配速
	 * 
	 * @param speed km/h
	 * @param distance 米
	 * @param timeElapsed millis-seconds
	 * @return
	 */
	private String buildVoiceText(float speed, float distance,
			long timeElapsed) {
		// The spoken clock text is a fixed slice of the string DirtUtils.formatTimestamp returns,
		// so it depends on that string's layout.
		String timeString = DirtUtils.formatTimestamp(System.currentTimeMillis(), 16).substring(11, 16);
		// With zero elapsed time the average cannot be computed, so the speed passed in is spoken
		// instead.
		if(timeElapsed == 0){
			return String.format(getString(R.string.voice_text), timeString, formatSpeed(speed), formatDistance(distance), formatDuration(timeElapsed));
		}
		// average speed, km/h
		speed = 3600.0f * distance / timeElapsed;
		// Metres per millisecond times 3600 gives km/h. For example, 5000 m in 1,800,000 ms gives
		// 3600*5000/1800000 = 10 km/h. A negative elapsed time gives a negative speed, which
		// formatSpeed speaks as "0".
		return String.format(getString(R.string.voice_text), timeString, formatSpeed(speed), formatDistance(distance), formatDuration(timeElapsed));
	}

	/**
	 * Creates a new engine for each announcement. Speech starts in onInit once the engine is
	 * ready, and the engine is shut down after the utterance ends, when it fails, or when init or
	 * language setup fails.
	 */
	private void speakText(String text) {
		tts = new TextToSpeech(appContext,
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						Log.d(DT, "tts status:" + String.valueOf(status));
						if (status == TextToSpeech.SUCCESS) {
							// Uses the device's default locale, so the spoken language follows the
							// system setting.
							int result = tts.setLanguage(Locale.getDefault());
							if (result == TextToSpeech.LANG_MISSING_DATA
									|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
								Log.e(DT, "Language is not available.");
								ToastHelper.showToast(appContext, R.string.tts_missing);
								tts.shutdown();
							} else {
								//Language is available
								speakNow(text);
							}
						} else {
							tts.shutdown();
						}
					}
				});
		// The progress listener needs API 15 or later. On older devices the engine is not shut
		// down after speaking.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
				
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

				@Override
				public void onDone(String utteranceId) {

					Log.d(DT, "tts finished, shutdown.---");
					tts.shutdown();
				}

				@Override
				public void onError(String utteranceId) {
					tts.shutdown();
				}

				@Override
				public void onStart(String utteranceId) {

				}

			});
		}
	}

	private void speakNow(String text) {

		//Set Speaker On
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Turns on the speakerphone and routes the announcement to the notification stream.
		audioManager.setSpeakerphoneOn(true);
		if (Build.VERSION.SDK_INT < 21) {
			HashMap<String, String> myHashAlarm = new HashMap<>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		} else {
			Bundle params = new Bundle();
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);
			// QUEUE_FLUSH drops anything still queued on this engine.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "");
		}
	}

	/**
	 * 速度不超过2000km/h，且定位时间在当前时间前后24小时内才有效
	 */
	private boolean isLocationValid(long locationTime, float speed, float accuracy) {
		// Requires both a plausible speed and a fix time within one day of now, in either
		// direction.
		long currentTime = System.currentTimeMillis();
		//If speed > 2000 km/h: invalid
		if(speed > MAX_REASONABLE_SPEED_KMH){
			return false;
		}
		if (Math.abs(locationTime - currentTime) > MILLIS_PER_DAY) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Anything other than miles or nautical miles falls back to kilometres with a factor of 1.
	 * distanceFactor turns km-based values into the chosen unit.
	 */
	private void loadUnits() {
		distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", DEFAULT_DISTANCE_UNIT);
		speedUnitValue = DirtUtils.getDefaultString(this, "pref_speed_unit", DEFAULT_SPEED_UNIT);
		Log.d(DT, "GPL: DistanceUnitValue="+distanceUnitValue+", SpeedUnitValue="+speedUnitValue);
		distanceFactor = 1.0f;
		speedFactor = 1.0f;
		distanceUnitLabel = kmUnit;
		if (DISTANCE_UNIT_MILES.equals(distanceUnitValue)) {
			// mile
			distanceFactor = KM_TO_MILES;
			speedFactor = METER_TO_FEET;
			distanceUnitLabel = mileUnit;
		} else if (DISTANCE_UNIT_NM.equals(distanceUnitValue)) {
			// nautical mile
			distanceFactor = KM_TO_NM;
			speedFactor = METER_TO_FEET;
			distanceUnitLabel = nmUnit;
		}

		// The speed label depends on both preferences. For example, pace in nautical miles gives
		// "min/nm", and distance per hour in nautical miles gives "knot".
		if (SPEED_UNIT_MINUTE.equals(speedUnitValue)) {
			speedUnitLabel = "min/km";
			if(DISTANCE_UNIT_MILES.equals(distanceUnitValue)) {
				speedUnitLabel = "min/mi";
			}
			else if (DISTANCE_UNIT_NM.equals(distanceUnitValue)) {
				speedUnitLabel = "min/nm";
			}
		} else {
			speedUnitLabel = "km/h";
			if(DISTANCE_UNIT_MILES.equals(distanceUnitValue)) {
				speedUnitLabel = "mi/h";
			}
			else if (DISTANCE_UNIT_NM.equals(distanceUnitValue)) {
				speedUnitLabel = "knot";
			}
		}
		// The "##0.0" format always shows one decimal place, for example 1.553 becomes "1.6".
		distanceFormat = new DecimalFormat("##0.0");
	}

	/**
	 * Takes metres. In kilometres, 850 gives "850m" and 2500 gives "2.5km". In miles,
	 * 2500*0.621371/1000 gives "1.6mi".
	 */
	private String formatDistance(float distance) {
		//distance is in meters
		if (DISTANCE_UNIT_KM.equals(distanceUnitValue)) {
			if (distance < KM_TO_METERS) {
				return String.valueOf((int) (distance)) + "m";
			} else {			
				return distanceFormat.format((distance/KM_TO_METERS))+"km";
			}
		}
		if (DISTANCE_UNIT_MILES.equals(distanceUnitValue)) {
			return distanceFormat.format((distance * KM_TO_MILES/KM_TO_METERS))+"mi";
		}
		if (DISTANCE_UNIT_NM.equals(distanceUnitValue)) {
			return distanceFormat.format((distance * KM_TO_NM/KM_TO_METERS))+"nm";
		}
		// Handles a distance unit code other than the three known ones.
		return distanceFormat.format(distance/KM_TO_METERS)+"km";		
		
	}

	/**
	 * Takes km/h. At 10 km/h, pace in kilometres is 60/10 = "6.0min/km", and in miles it is
	 * 60/6.21 = "9.7min/mi". Speeds below 0.001 give "0", which keeps the pace division away from
	 * zero.
	 */
	private String formatSpeed(float speed) {
		if (SPEED_UNIT_MINUTE.equals(speedUnitValue)) {

			if (speed < 0.001f) {
				return "0";
			}
			// pace: minutes per distance unit
			return distanceFormat.format((60/(speed * distanceFactor)))+speedUnitLabel;
		}
		
		if (speed < 0.001f) {
			return "0";
		}
		// Scales km/h by the distance factor; for example, 36 km/h in nautical miles gives
		// "19.4knot".
		return distanceFormat.format(speed * distanceFactor)+speedUnitLabel;
	}

	/**
	 * 3,725,000 ms gives 1 hour and 2 minutes. 45,000 ms gives 45 seconds. 3,600,000 ms gives just
	 * the hour part.
	 */
	private String formatDuration(long millis) {
		long sec = millis / MILLIS_PER_SECOND;
		long min = sec / 60;
		long hour = min / 60;
		min -= hour * 60;
		String hourUnit = hour==0?"":Long.toString(hour)+hoursUnit;
		String minUnit = min==0?"":Long.toString(min)+minutesUnit;
		// Seconds appear only when both hours and minutes are zero, so sec is then always below
		// 60.
		return hourUnit + (hourUnit.equals("") && minUnit.equals("")?Long.toString(sec)+secondsUnit:minUnit);
	}
	

	/**
	 * 按距离单位加载语音播报的距离间隔
	 * 
	 * @param distanceUnitValue
	 */
	private void loadVoiceDistanceUnits(String distanceUnitValue) {
		// Any other unit value leaves the array loaded earlier in place.
		if (DISTANCE_UNIT_KM.equals(distanceUnitValue)) {
			voiceFrequencyDistances = getResources().getIntArray(
					R.array.voice_frequency_munit_distance_km);
		} else if (DISTANCE_UNIT_MILES.equals(distanceUnitValue)) {
			voiceFrequencyDistances = getResources().getIntArray(
					R.array.voice_frequency_munit_distance_miles);
		} else if (DISTANCE_UNIT_NM.equals(distanceUnitValue)) {
			voiceFrequencyDistances = getResources().getIntArray(
					R.array.voice_frequency_munit_distance_nm);
		}
	}

	private void loadLocationIntervals() {
		locationDistanceIntervals = getResources().getIntArray(
				R.array.location_distance_interval_value);
	}
	
	/**
	 * Picks the text from route state: the recording text while a route runs unpaused, otherwise
	 * the waiting text. The notification opens the main activity.
	 */
	private android.app.Notification buildNotification() {
		int notificationTextId = R.string.notification_content;

		routeBeginTime = DirtUtils.getAppLong(appContext,ROUTE_BEGIN_TIME_KEY,0);
		pauseFromTime = DirtUtils.getAppLong(appContext,PAUSE_FROM_TIME_KEY,0);
		//NOT journey on, no distance...
		if(routeBeginTime > 0 && pauseFromTime==0) {
			notificationTextId = R.string.notification_content;
		}
		else{
			notificationTextId = R.string.waitForLocation3;
		}
		
		
		Intent i = new Intent(this, MainActivity4.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// PendingIntent.FLAG_UPDATE_CURRENT to update intent extra
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// The channel constructor is used on O and later, where a notification needs a channel.
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, notificationChannelIdDefault);
		}
		else {
			builder = new Notification.Builder(this);
		}
		builder.setContentTitle(getString(R.string.notification_title)).setContentText(getString(notificationTextId))
				.setContentIntent(resultPendingIntent)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker(getString(notificationTextId))
				.setAutoCancel(true)
				.setOngoing(true)
				.setWhen(System.currentTimeMillis());
		Notification notification;
		// build() needs API 16 or later; older devices use getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		return notification;
	}

	/** WakeLock */
	public WakeLock acquireWakeLock(Context context, WakeLock wakeLock) {
		// Reuses the lock passed in if there is one and re-acquires it when it is not held;
		// otherwise it creates a partial lock, which keeps the CPU running with the screen off. On
		// a failure it logs and returns the lock as it stands, which may be null.
		Log.i(DT,"Acquiring wake lock.");
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				Log.e(DT,"Power manager null.");
				return wakeLock;
			}
			if (wakeLock != null) {
				if (wakeLock.isHeld() == false) {
					wakeLock.acquire();
					if(wakeLock.isHeld() == false) {
						Log.e(DT,"Cannot acquire wake lock.");
						return wakeLock;
					}
				}
				return wakeLock;
			}
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DT);
			if(wakeLock == null) {
				Log.e(DT,"Cannot create a new wake lock.");
				return wakeLock;
			}
			wakeLock.acquire();
		} catch (RuntimeException e) {
			Log.e(DT,e.getMessage(),e);
		}
		return wakeLock;
	}

	/**
	 * Releases the lock only if it is held, and only then clears the field.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

}
