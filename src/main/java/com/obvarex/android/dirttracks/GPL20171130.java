/*
 * Runs as a started foreground service that takes fused location fixes from Google Play services
 * and turns each accepted fix into route progress. onCreate builds the API client, request, unit
 * labels and database, and restores saved distance and top speed. onStartCommand applies the
 * interval from the intent and reconnects, and onConnected then registers for updates. Each fix in
 * onLocationChanged is filtered, corrected and persisted. It may be added to the route distance
 * and saved to the database, and it may trigger a spoken summary. Each fix that is not rejected is
 * also broadcast locally to the screen. Route state is shared with the rest of the app through
 * stored app values.
 */
package com.obvarex.android.dirttracks;

import android.app.Notification;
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
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

public class GPL20171130 extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public GPL20171130() {
    }

    /**
     * Binding always throws, so the service can only be started with startService and stopped
     * through onStartCommand or stopSelf.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("DirtTracks", "GPlayLocation:OnCreate()---");

        // The application context is kept for preference reads, database access and
        // text-to-speech, because those can outlive any one call.
        context = getApplicationContext();

        positionIntent = new Intent("com.example.android.dirttracks.positionDisplay");
        localBroadcastManager = LocalBroadcastManager.getInstance(this); // this指明了目标上下文

        googleApiClient = new GoogleApiClient.Builder(this).
                addApi(LocationServices.API).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                build();

        // These 5 s and 1 s values only apply until onStartCommand replaces both intervals with
        // the interval sent in the intent.
        locationRequest = LocationRequest.create().
                        setInterval(5000L).
                        setFastestInterval(1000L).
                        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        yesterdayText = getString(R.string.yesterday);
        hoursUnit = " " + getString(R.string.hours) + " ";
        minutesUnit = " " + getString(R.string.minutes) + " ";
        secondsUnit = " " + getString(R.string.seconds) + " ";
        meterUnit = " " + getString(R.string.meter) + " ";
        kilometerUnit = " " + getString(R.string.km) + " ";
        mileUnit = " " + getString(R.string.mile) + " ";
        nauticalMileUnit = " " + getString(R.string.nm) + " ";
        // Distance and top speed are read back from stored values, so a route survives a service
        // restart and keeps adding to the same totals.
        routeDistance = DirtUtils.getAppFloat(context, "ROUTE_DISTANCE", 0.0f); // 取得已经存在状态里的数据
        maxSpeed = DirtUtils.getAppFloat(context, "MAX_SPEED", 0.0f);

        latitudes = new double[2];
        // 90 latitude and 180 longitude mark "no fix yet"; both slots of each array always hold
        // the same value.
        latitudes[1] = latitudes[0] = 90.0;// 表示初始位置
        longitudes = new double[2];
        longitudes[1] = longitudes[0] = 180.0;// 表示初始位置
        lastLocation = new Location("GPlayLocationService");

        voiceFrequencyMinuteValues = getResources().getIntArray(R.array.voice_frequency_minute);
        voiceMinuteCount = voiceFrequencyMinuteValues.length;
        distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");// 取一下公里单位的值
        // The distance table must be loaded before updateVoiceSettings indexes into it, and
        // updateUnits must run before any formatting method is called.
        loadVoiceDistanceValues(distanceUnitValue);
        updateUnits();

        loadLocationIntervalValues();

        dbHelper = new TrackDatabase(context);
        dbHelper.open();

        // A partial wake lock keeps the CPU running so fixes still arrive with the screen off; it
        // is released in onDestroy.
        wakeLock = acquireWakeLock(this, wakeLock);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DirtTracks", "GPlayLocation:OnStart()---");
        updateVoiceSettings();  // 重新读取语音设置
        if (intent != null) {
            // The extra is an interval in seconds, with 30 when it is absent; a restart with no
            // intent (after START_STICKY) uses 60 instead.
            locationInterval = intent.getIntExtra("com.example.android.dirttracks.intentExtraName_locationInterval", 30);
        } else {
            locationInterval = 60;
        }
        // An interval of -1 is the stop signal, so it returns before the request is changed or the
        // foreground notification is posted.
        if (locationInterval == -1) {
            Log.d("DirtTracks", "GPlayLocation:receive CLOSE info, stop now!---");
            googleApiClient.disconnect(); // google play service 断开
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // 以下是修改locationRequest参数
        int intervalMs = locationInterval * 1000;
        // Both intervals get the same value, e.g. 10 s gives 10000 ms, so updates come no faster
        // than the chosen period.
        locationRequest.setFastestInterval(locationInterval * 1000);
        locationRequest.setInterval((long) (locationInterval * 1000));
        Log.d("DirtTracks", "GPlayLocation:INTERVAL=" + intervalMs + "," + locationInterval * 1000);


        // A fresh connect is needed because onConnected is the only place the request is
        // registered, so the changed interval only takes effect after reconnecting.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        googleApiClient.connect();

        // Notification id 1110 is reused on every start, so repeated starts replace the same
        // notification instead of adding new ones.
        startForeground(1110, buildNotification());
        Log.d("DirtTracks", "start foreground---");

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("DirtTracks", "GPlayLocation:onDestroy()---");
        // Tear-down drops the notification, lock, speech engine, API connection and database,
        // which undoes what onCreate and onStartCommand set up.
        stopForeground(true);
        releaseWakeLock();
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }

        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        // A SecurityException is thrown when location permission is not granted; it is only
        // logged, so the service stays running but receives no fixes.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException se) {
            Log.e("DirtTracks", "GPL:SecurityException:" + se.toString());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("DirtTracks", "connection Failed:" + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Speed comes in metres per second; multiplying by 3.6 gives km/h, e.g. 5 m/s becomes 18
        // km/h, and all later speed logic works in km/h.
        locationTime = location.getTime();
        latitudes[1] = latitudes[0] = location.getLatitude();
        longitudes[1] = longitudes[0] = location.getLongitude();
        speed = location.getSpeed() * 3.6f;
        accuracy = location.getAccuracy();
        String sTime = DirtUtils.formatRelativeTime(locationTime, 19, true, yesterdayText);
        // A rejected fix returns before the broadcast, so the screen never sees it; the coordinate
        // arrays have already been overwritten by then, though.
        if (!isValidLocation(locationTime, speed, accuracy)) {
            Log.d("DirtTracks", "GPlayLocation:error location time:" + sTime);
            return; // 不显示不保存，退出，等待下一次定位
        }

        // GPS时间比系统时间快一天时校正
        if (Math.abs(locationTime - System.currentTimeMillis() - oneDayMillis) < 120 * 1000) {
            locationTime = locationTime - oneDayMillis;
            location.setTime(locationTime);
        }
        lastLocation.set(location);
        DirtUtils.saveCurrentPosition(context, location, lastLocation);

        // 以下为处理分段的功能
        routeBeginTime = DirtUtils.getAppLong(context, "ROUTE_BEGIN_TIME", 0L);//开始记录前为0
        pauseFromTime = DirtUtils.getAppLong(context, "PAUSE_FROM_TIME", 0L);//暂停时不为0
        // No route begin time means nothing is being recorded, so totals and the speak counter
        // reset and the current point becomes the reference for the next segment.
        if (routeBeginTime == 0) { // 如果开始记录时间为0
            // 如果是新路段则清零一些数据
            routeDistance = 0.0f; // 全部路段总距离清零
            maxSpeed = 0.0f; // 全部路段最大速度清零
            voiceSpeakTimes = 0;
            lastLatitude = latitudes[0];
            lastLongitude = longitudes[0];
        } else if (pauseFromTime > 0) { // 如果记录时间不为0，且暂停时间不为0，则是暂停中
            // Setting the 90 sentinel while paused makes the first fix after resuming go to the
            // branch below, so the paused gap is not added as distance.
            lastLatitude = 90.0; // 下次如果恢复了，就新路径了。不做距离计算，lastLatitude是非法值，下次自然是新路段
        } else if (lastLatitude >= 89.99999) {
            // 这里的正负0.00001是机器差，不能用==
            lastLatitude = latitudes[0];
            lastLongitude = longitudes[0];
        } else {
            // The segment is measured from the last stored point, not from the previous fix, so
            // short moves add up until they pass the minimum distance.
            segmentDistance = DirtUtils.distanceMeters(lastLatitude, lastLongitude, latitudes[0], longitudes[0]);
            updateDistanceInterval();

            // A minimum of 0 turns the filter off. A shorter move returns before the reference
            // point moves and before the broadcast; with the default 5 m, a 3 m move is dropped
            // completely.
            if (minLocationDistanceInterval != 0) {
                if (minLocationDistanceInterval > this.segmentDistance) {
                    return; // 距离太近不再存储
                }
            }

            lastLatitude = latitudes[0];
            lastLongitude = longitudes[0];

            // Route distance is in metres and is stored after each accepted segment; top speed is
            // in km/h and is stored only when it rises.
            routeDistance += segmentDistance;
            DirtUtils.setAppFloat(context, "ROUTE_DISTANCE", routeDistance); //存总距离
            if (speed > maxSpeed) {
                maxSpeed = speed;
                DirtUtils.setAppFloat(context, "MAX_SPEED", maxSpeed);
            }
            if (dbHelper != null && dbHelper.isOpen()) {
                dbHelper.savePosition(location, lastLocation);
            } else {
                Log.e("DirtTracks", "------------------DB closed while saving----");
            }

            updateVoiceSettings(); // 重新读取语音设置
            if (voiceEnabled) {
                // The elapsed time passed in is measured from the route start, so the announced
                // average covers the whole route.
                String voiceText = buildVoiceText(speed, routeDistance, locationTime - routeBeginTime);
                if (voiceIntervalMillis > 0) {
                    voiceFrequencySettingTime = DirtUtils.getAppLong(context, "pref_voice_frequency_setting_time", 0L);
                    // Time-based announcements count from the later of the route start or the last
                    // change to the frequency setting.
                    voiceLastSpeakBase = routeBeginTime;
                    if (voiceFrequencySettingTime > voiceLastSpeakBase) {
                        voiceLastSpeakBase = voiceFrequencySettingTime;
                    }
                    // This is integer division. Example: with a 5-minute interval of 300000 ms,
                    // after 620000 ms the result is 2; if 1 announcement was made, the count
                    // becomes 2 and the text is spoken. Only one announcement happens per fix.
                    if ((locationTime - voiceLastSpeakBase) / voiceIntervalMillis > voiceSpeakTimes) {
                        voiceSpeakTimes++;
                        DirtUtils.setAppInt(context, "pref_voice_speak_times", voiceSpeakTimes);
                        Log.d("DirtTracks", "Now speak(time):" + voiceSpeakTimes + ", " + voiceText);
                        speakText(voiceText);
                    }
                } else if (voiceIntervalDistance > 0) {
                    voiceFrequencySettingDistance = DirtUtils.getAppFloat(context, "pref_voice_frequency_setting_distance", 0.0f);
                    // Distance mode works the same way, counting multiples of the interval covered
                    // since the route distance stored when the setting last changed.
                    if ((routeDistance - voiceFrequencySettingDistance) / voiceIntervalDistance > voiceSpeakTimes) {
                        voiceSpeakTimes++;
                        DirtUtils.setAppInt(context, "pref_voice_speak_times", voiceSpeakTimes);
                        Log.d("DirtTracks", "Now speak(distance):" + voiceSpeakTimes + ", " + voiceText);
                        speakText(voiceText);
                    }
                }
            }
        }
        // The raw fix and the corrected copy are sent together under separate extras, reusing one
        // Intent object for every broadcast.
        positionIntent.putExtra("com.example.android.dirttracks.intentExtraName_position", location); //传原始位置
        positionIntent.putExtra("com.example.android.dirttracks.intentExtraName_position_ao", lastLocation);
        localBroadcastManager.sendBroadcast(positionIntent);
    }

    /**
     * The settings are read again on each call, so preference changes made during a recording
     * apply without restarting the service.
     */
    private void updateVoiceSettings() {
        distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");// 取一下公里单位的值
        loadVoiceDistanceValues(distanceUnitValue);
        // 每次Start，取一组设置，还可以取到边变的最新值
        String voiceFrequencyLabel = DirtUtils.getDefaultString(context, "pref_voice_frequency", "0");
        // The value "0" means voice is off; any other value is a 1-based position in the minute
        // choices followed by the distance choices.
        voiceEnabled = !"0".equals(voiceFrequencyLabel);
        if (voiceEnabled) {
            voiceSpeakTimes = DirtUtils.getAppInt(context, "pref_voice_speak_times", 0);
            int frequencyValueIndex = -1;
            try {
                // If the label cannot be parsed, both intervals become -1, so onLocationChanged
                // checks neither and nothing is announced.
                frequencyValueIndex = Integer.parseInt(voiceFrequencyLabel);
            } catch (Exception e) {
                if (frequencyValueIndex == -1) {
                    voiceIntervalDistance = -1;
                    voiceIntervalMillis = -1;
                    return;
                }

            }
            // Example: with three minute choices, "2" picks the second minute value, and "5" picks
            // distance index 5 - 1 - 3 = 1.
            if (frequencyValueIndex <= voiceMinuteCount) {
                voiceIntervalDistance = -1;
                voiceIntervalMillis = voiceFrequencyMinuteValues[frequencyValueIndex - 1] * 60 * 1000;
            } else {
                voiceIntervalMillis = -1;
                voiceIntervalDistance = voiceFrequencyDistanceValues[(frequencyValueIndex - 1) - voiceMinuteCount];
            }
        }
    }

    private void updateDistanceInterval() {
        // Any value that cannot be parsed gives 0, which turns off the minimum-distance filter in
        // onLocationChanged.
        String distanceInterval = DirtUtils.getDefaultString(context, "pref_location_distance_interval", "5");
        try {
            minLocationDistanceInterval = Integer.parseInt(distanceInterval);
        } catch (Exception e) {
            minLocationDistanceInterval = 0;
        }
    }

    /**
     * Distance is in metres and time in milliseconds. The clock read gives the current time of day
     * in HH:mm form, not the fix time.
     */
    private String buildVoiceText(float speed, float distance, long time) {
        String sTimeWhole = DirtUtils.formatTimestamp(System.currentTimeMillis(), 16); // 播放的是系统时间
        String sTimeWholeOnly = sTimeWhole.substring(11, 16); // 将当前系统时间作为参数传递给语音程序
        float announcedSpeed;
        if (time == 0) {
            announcedSpeed = speed;
        } else {
            // Metres per millisecond times 3600 gives km/h, e.g. 1000 m in 600000 ms gives 3600 ×
            // 1000 / 600000 = 6 km/h. With zero elapsed time, the current fix speed is used
            // instead.
            announcedSpeed = 3600.0f * distance / time;
        }
        String voiceText = String.format(getString(R.string.voice_text)
                , sTimeWholeOnly
                , formatSpeed(announcedSpeed)
                , formatDistance(distance)
                , formatDuration(time));
        return voiceText;
    }

    private TextToSpeech textToSpeech;
    private Context context;

    /**
     * Each announcement creates a new engine and stores it in the shared field. Speaking happens
     * in onInit once setup succeeds, and the progress listener shuts the engine down after the
     * utterance ends or fails.
     */
    private void speakText(final String text) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("DirtTracks", "tts status:" + String.valueOf(status));
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.getDefault());
                    // When the device language has no speech data, the user gets a toast and the
                    // engine is shut down instead of speaking.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("DirtTracks", "Language is not available.");
                        ToastHelper.showToast(GPL20171130.this.context, R.string.tts_missing);
                        textToSpeech.shutdown();
                    } else {
                        playVoice(text);
                    }
                } else {
                    textToSpeech.shutdown();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d("DirtTracks", "tts finished, shutdown.---");
                    textToSpeech.shutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    textToSpeech.shutdown();
                }
            });
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued on this engine, and the notification stream is
     * requested through the "streamType" parameter, using the map form before Lollipop and the
     * Bundle form after it.
     */
    private void playVoice(final String text) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> params = new HashMap<>();
            params.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("streamType", AudioManager.STREAM_NOTIFICATION);
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, "");
        }
    }

    /**
     * Any fix faster than 2000 km/h is rejected; otherwise the fix time must be within one day of
     * the device clock in either direction.
     */
    private boolean isValidLocation(long time, float speed, float accuracy) {
        long now = System.currentTimeMillis();
        if (speed > maxValidSpeed) {
            return false; // 速度不真实直接返回
        } else {
            // 时间差距在1天之内
            if (Math.abs(time - now) <= oneDayMillis) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The distance factor turns km/h into the chosen unit per hour; "1", or any unknown value,
     * stays metric with a factor of 1.
     */
    private void updateUnits() {
        distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");// 取一下公里单位的值
        speedUnitValue = DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
        Log.d("DirtTracks", "GPL: DistanceUnitValue=" + distanceUnitValue + ", SpeedUnitValue=" + speedUnitValue);
        distanceFactor = 1.0f;
        speedFactor = 1.0f;
        distanceUnitLabel = kilometerUnit;
        if ("2".equals(distanceUnitValue)) {
            distanceFactor = 0.621371f;
            speedFactor = 3.28084f;
            distanceUnitLabel = mileUnit;
        } else if ("3".equals(distanceUnitValue)) {
            distanceFactor = 0.5399568f;
            speedFactor = 3.28084f;
            distanceUnitLabel = nauticalMileUnit;
        }
        // Speed unit "2" selects pace, shown in minutes per distance unit, which formatSpeed
        // computes from the same distance factor.
        if ("2".equals(speedUnitValue)) {
            speedUnitLabel = "min/km";
            if ("2".equals(distanceUnitValue)) {
                speedUnitLabel = "min/mi";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnitLabel = "min/nm";
            }
        } else {
            speedUnitLabel = "km/h";
            if ("2".equals(distanceUnitValue)) {
                speedUnitLabel = "mi/h";
            } else if ("3".equals(distanceUnitValue)) {
                speedUnitLabel = "knot";
            }
        }
        // This pattern always shows one decimal place, e.g. 7.25 is shown as 7.2 or 7.3, depending
        // on DecimalFormat's rounding.
        decimalFormat = new DecimalFormat("##0.0");
    }

    /**
     * In metric, distances under 1000 m are cut to whole metres, e.g. 850.7 gives "850m" and 1234
     * gives "1.2km"; imperial units always show one decimal place.
     */
    private String formatDistance(float distance) {
        if ("1".equals(distanceUnitValue)) {
            if (distance < 1000) {
                return String.valueOf((int) distance) + "m";
            } else {
                return decimalFormat.format(distance / 1000) + "km";
            }
        } else if ("2".equals(distanceUnitValue)) {
            return decimalFormat.format(distance * 0.621371f / 1000) + "mi";
        } else if ("3".equals(distanceUnitValue)) {
            return decimalFormat.format(distance * 0.5399568f / 1000) + "nm";
        } else {
            return decimalFormat.format(distance / 1000) + "km";
        }
    }

    private String formatSpeed(float speed) {
        // 判断速度单位是否为配速
        if ("2".equals(speedUnitValue)) {
            if (speed < 0.001f) {
                return ""; //不显示 speedUnitLabel;
            }
            // Pace is 60 divided by the speed in the chosen unit, e.g. 12 km/h gives 5.0 min/km;
            // speeds near zero return an empty string instead of dividing by a tiny value.
            return decimalFormat.format(60.0f / ((speed) * distanceFactor)) + speedUnitLabel;  // 这里注意格式不能直接用long类型，应该用浮点型不然有的会＜1
        } else {
            if (speed < 0.001f) {
                return "0";
            }
            return decimalFormat.format((speed) * distanceFactor) + speedUnitLabel;  // 这里注意格式不能直接用long类型，应该用浮点型不然有的会＜1
        }
    }

    /**
     * Zero-valued parts are left out, e.g. 3725000 ms gives 1 hour, 2 minutes and 5 seconds. Under
     * one second, the result is an empty string.
     */
    private String formatDuration(long time) {
        long second = time / 1000; // 总共的秒数
        long minute = second / 60; // 总共的分钟数
        long hour = minute / 60;// 总共的小时数
        minute = minute - hour * 60;// 剩余的分钟数
        second = second - minute * 60 - hour * 60 * 60;// 剩余的秒数
        return (hour == 0 ? "" : Long.toString(hour) + hoursUnit)
                + (minute == 0 ? "" : Long.toString(minute) + minutesUnit)
                + (second == 0 ? "" : Long.toString(second) + secondsUnit);
    }

    private String distanceUnitValue;

    /**
     * An unknown unit value leaves the previously loaded table in place; for the first call from
     * onCreate, that means the table is still null.
     */
    private void loadVoiceDistanceValues(String distanceUnitValue) {
        if ("1".equals(distanceUnitValue)) {
            voiceFrequencyDistanceValues = getResources().getIntArray(R.array.voice_frequency_munit_distance_km);
        } else if ("2".equals(distanceUnitValue)) {
            voiceFrequencyDistanceValues = getResources().getIntArray(R.array.voice_frequency_munit_distance_miles);
        } else if ("3".equals(distanceUnitValue)) {
            voiceFrequencyDistanceValues = getResources().getIntArray(R.array.voice_frequency_munit_distance_nm);
        }
    }

    private void loadLocationIntervalValues() {
        locationDistanceIntervalValues = getResources().getIntArray(R.array.location_distance_interval_value);
    }


    // Notification用Builder构建，API 16以下用getNotification()
    private Notification buildNotification() {
        String notificationText = getString(R.string.waitForLocation3);
        routeBeginTime = DirtUtils.getAppLong(context, "ROUTE_BEGIN_TIME", 0L);
        pauseFromTime = DirtUtils.getAppLong(context, "PAUSE_FROM_TIME", 0L);
        if (routeBeginTime > 0 && pauseFromTime == 0) {
            Log.d("DirtTracks", "notification text should be route recording");
            notificationText = getString(R.string.notification_content);
        }

        Intent notificationIntent = new Intent(this, MainActivity4.class);
        // These flags reuse the existing activity task when the notification is tapped, and
        // FLAG_UPDATE_CURRENT refreshes the extras of any existing PendingIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder =
                new Notification.Builder(this)//实例化Builder
                        .setContentTitle(getString(R.string.notification_title))//设置标题
                        .setContentText(notificationText)//设置内容
                        .setContentIntent(pendingIntent)//设置PendingIntent对象，指定intent
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_launcher)//设置小图标
                        .setTicker(notificationText)//设置状态通知栏的简短消息
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis());//设置消息时间

        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= 16) // 如果版本大于api 16
        {
            notification = notificationBuilder.build(); // 标准写法
        } else // 如果版本低于api 16
        {
            notification = notificationBuilder.getNotification();
        }
        return notification;
    }


    // 休眠对策，用锁服务
    private PowerManager.WakeLock wakeLock;

    /**
     * A lock is only created when none is passed in; an existing lock is acquired again only if it
     * is not held. Runtime failures are logged, and the lock passed in (or the new one) is
     * returned.
     */
    public PowerManager.WakeLock acquireWakeLock(Context appContext, PowerManager.WakeLock currentLock) {
        Log.i("DirtTracks", "Acquiring wake lock.");
        try {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (currentLock == null) {
                    currentLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DirtTracks");
                    if (currentLock == null) {
                        Log.e("DirtTracks", "Cannot create a new wake lock.");
                    } else {
                        currentLock.acquire();
                    }
                } else if (!currentLock.isHeld()) {
                    currentLock.acquire();
                    if (!currentLock.isHeld()) {
                        Log.e("DirtTracks", "Cannot acquire wake lock.");
                    }
                }
            } else {
                Log.e("DirtTracks", "Power manager null.");
            }
        } catch (RuntimeException e) {
            Log.e("DirtTracks", e.getMessage(), e);
        }
        return currentLock;
    }

    private void releaseWakeLock() {
        // The reference is only cleared when the lock was held, so a lock that is not held stays
        // assigned.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private String yesterdayText;

    private Location lastLocation;

    private float segmentDistance; // 分段距离
    private long locationTime;
    /**
     * Both slots of each array are always written together in this service, so index 0 is the
     * value read everywhere.
     */
    private double[] latitudes;
    private double[] longitudes;
    private float speed;
    private float accuracy;

    private int locationInterval = 0;

    /**
     * It multiplies km/h to give the chosen unit, e.g. 0.621371 for miles per hour.
     */
    private float distanceFactor; // 距离单位系数，转换后每时的距离例如Mph
    private String distanceUnitLabel; // 距离单位标签
    private float speedFactor; // 米到英尺的换算系数
    private String speedUnitLabel; // 速度单位标签，例如mi/h
    private String speedUnitValue;

    // routeDistance单位为米，maxSpeed单位为km/h
    private float routeDistance;
    private float maxSpeed;

    private TrackDatabase dbHelper;

    private LocalBroadcastManager localBroadcastManager;

    private Intent positionIntent;

    /**
     * These are the last accepted route point; 90 and 180 act as the "no previous point" sentinel
     * checked in onLocationChanged.
     */
    private double lastLatitude = 90.0;
    private double lastLongitude = 180.0;
    private long routeBeginTime;
    private long pauseFromTime;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private DecimalFormat decimalFormat;

    /**
     * This counts announcements made for the current route; it is stored so updateVoiceSettings
     * can restore it, and it resets when no route is running.
     */
    private int voiceSpeakTimes;
    private boolean voiceEnabled;
    private int[] voiceFrequencyMinuteValues;
    private int voiceMinuteCount;
    private int[] voiceFrequencyDistanceValues;
    private long voiceFrequencySettingTime;
    private long voiceLastSpeakBase;
    private float voiceFrequencySettingDistance;
    /**
     * Exactly one of these two is positive when voice is on; the other is -1.
     */
    private int voiceIntervalMillis;
    private int voiceIntervalDistance;

    private int[] locationDistanceIntervalValues;
    private int minLocationDistanceInterval; // 新定位点与上一点的距离必须超过这个参数

    private String hoursUnit;
    private String minutesUnit;
    private String secondsUnit;
    private String meterUnit;
    private String kilometerUnit;
    private String mileUnit;
    private String nauticalMileUnit;

    private final float maxValidSpeed = 2000f; // 速度的最大阈值
    /**
     * One day in milliseconds, used both as the valid clock-drift window and as the correction
     * step for fixes stamped one day ahead.
     */
    private final long oneDayMillis = 24 * 60 * 60 * 1000; // GPS时间与系统时间差的最大阈值

}
