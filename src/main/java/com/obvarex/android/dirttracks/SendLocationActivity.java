/*
 * Shows the latest location fix and offers two actions: share that fix once through the system
 * share chooser, or start a live broadcast by sending an encrypted request through ServerApi and
 * then sharing a link. While resumed, fixes arrive as "positionDisplay" local broadcasts, and a
 * handler ticks about once a second, animating a waiting hint until a first fix exists. onResume
 * registers the receiver, sends interval 1 to the location service and starts the ticks. onPause
 * undoes those and sends either -1 or the background interval, depending on whether a broadcast
 * begin time is stored. Server replies come back on the same handler as codes 98, 198 and 199.
 */
package com.obvarex.android.dirttracks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.util.ServerAddress;

import java.lang.ref.WeakReference;

/**
 * 发送一次位置或开始位置直播的界面。
 */
public class SendLocationActivity extends AppCompatActivity implements
                View.OnClickListener,
                RadioGroup.OnCheckedChangeListener {
        /**
         * False when DirtUtils.hasAdFreeService reports the ad-free service; onResume and onPause
         * call the banner's resume and pause only when true.
         */
        private boolean showAds;

        private FirebaseAnalytics analytics;
        private Context context;
        private AdView adView;
        private LinearLayout oneTimeHintLayout;
        private LocalBroadcastManager localBroadcastManager;
        private Intent locationServiceIntent;
        private Intent shareIntent;
        private Button sendButton;
        private TextView locationHintView;
        private ProgressBar progressBar;

        private BroadcastReceiver positionReceiver;
        
        /**
         * Latest fix, first from the launching intent and then from each position broadcast;
         * refreshWaitState reads a locationTime of 0 as no fix yet.
         */
        private Location location;
        private long locationTime;
        private float latitude, longitude;
        private int accuracy;

        private String accuracyUnit;
        private String successText;
        private String userId;
        
        /**
         * A final int with a constant initializer is a compile-time constant, which is what lets
         * dispatchMessage use it as a case label.
         */
        private final int msgLocationUpdate = 6;
        private final Handler handler;

        private Boolean isPaused = false;
        
        /**
         * Uptime when the current tick chain began; refreshWaitState measures its one-second
         * spacing from here.
         */
        private long startTime;
        private int waitDotIndex = 0;

        /**
         * The handler is final and needs this activity, so it is created in the constructor rather
         * than in onCreate.
         */
        public SendLocationActivity() {
                handler = new LocationHandler(SendLocationActivity.this);
        }

        /**
         * Holds the activity only through a WeakReference, so a queued delayed tick does not keep
         * the activity reachable; once the activity is collected, messages are logged and dropped.
         */
        private static class LocationHandler extends Handler {
                private final WeakReference activityRef;

                public LocationHandler(SendLocationActivity activity) {
                        activityRef = new WeakReference<>(activity);
                }

                @Override
                public void handleMessage(Message message) {
                        SendLocationActivity activity = (SendLocationActivity)activityRef.get();
                        if(activity != null) {
                                activity.dispatchMessage(message);
                        } else {
                                Log.e("DirtTracks", "SLA: WeakReference is GCed====");
                        }
                }
        }

        /**
         * Each server outcome handled here (198, 199, 98) re-enables the send button and hides the
         * progress bar, undoing what startLiveBroadcast set before its request.
         */
        private void dispatchMessage(Message message) {
                switch (message.what) {
                        case msgLocationUpdate:
                                refreshWaitState();
                                break;
                        case 198:
                                showSnackbar(getString(R.string.parse_response_error));
                                sendButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                break;
                        case 199:
                                showSnackbar(getString(R.string.connect_to_interent));
                                sendButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                break;
                        case 98:
                                handleLiveBroadcastResult(message);
                                sendButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                break;
                        default:
                                Log.v("DirtTracks", "Unhandled message: " + message.what);
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_send_location);

                Log.d("DirtTracks", "SendLocation: onCreate---");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
                }
        
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                context = SendLocationActivity.this;
                localBroadcastManager = LocalBroadcastManager.getInstance(context);
                analytics = FirebaseAnalytics.getInstance(this);
        
                oneTimeHintLayout = (LinearLayout)findViewById(R.id.llSendOneTimeHint);
                oneTimeHintLayout.setVisibility(View.GONE);
                
                RadioGroup radioGroup = (RadioGroup)findViewById(R.id.rgSendLocation);
                radioGroup.setOnCheckedChangeListener(this);

                // Checking the live option after the listener is attached runs onCheckedChanged,
                // which keeps the one-time hint hidden.
                RadioButton radioButton = (RadioButton)findViewById(R.id.rbLiveBroadcast);
                radioButton.setChecked(true);

                locationHintView = (TextView)findViewById(R.id.tvLocationHint);
                        
                sendButton = (Button)findViewById(R.id.btnSend);
                sendButton.setOnClickListener(this);
        
                progressBar = (ProgressBar)findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
        
                accuracyUnit = getString(R.string.mi);
                successText = getString(R.string.locationSuccess);                
        
                userId = DirtUtils.getDeviceId(SendLocationActivity.this);
        
                Intent intent = getIntent();
                // A location extra is required, since its time, coordinates and accuracy are read
                // straight away. Accuracy is truncated to an int, so 12.7 shows as "+-12" followed
                // by the unit string.
                location = intent.getParcelableExtra("com.obvarex.android.dirttracks.intentExtraName_position");
                locationTime = location.getTime();
                latitude = (float)location.getLatitude();
                longitude = (float)location.getLongitude();
                accuracy = (int)location.getAccuracy();
                
                // The hint is shown only for a fix with a positive time, and an accuracy of 0
                // drops the accuracy suffix.
                if(locationTime > 0)
                        locationHintView.setText(successText+"  "
                                        +DirtUtils.formatRelativeTime(locationTime, 19, true, "")
                                        +(accuracy > 0 ? ("    +-"+accuracy+accuracyUnit) : ""));

                locationServiceIntent = new Intent(SendLocationActivity.this, GPL.class);
                
                // One share intent serves both the one-time link and the broadcast link; each use
                // replaces its EXTRA_TEXT.
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Same parsing as the launch extra; the fields always take the new fix, but the
                // text update is skipped while paused.
                positionReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                                if("com.obvarex.android.dirttracks.positionDisplay".equals(intent.getAction())) {
                                        location = intent.getParcelableExtra("com.obvarex.android.dirttracks.intentExtraName_position");
                                        locationTime = location.getTime();
                                        latitude = (float)location.getLatitude();
                                        longitude = (float)location.getLongitude();
                                        accuracy = (int)location.getAccuracy();
                        
                                        if(!isPaused && locationTime > 0)
                                                locationHintView.setText(successText+"  "
                                                        +DirtUtils.formatRelativeTime(locationTime, 19, true, "")
                                                        +(accuracy > 0 ? ("    +-"+accuracy+accuracyUnit) : ""));
                                }
                        }
                };

                adView = (AdView)findViewById(R.id.ad);
                // The banner is loaded only for users without the ad-free service and hidden
                // otherwise; onDestroy destroys it either way.
                showAds = !DirtUtils.hasAdFreeService(this);
                if(showAds) {
                        adView.setVisibility(View.VISIBLE);
                        adView.setAdListener(new InterstitialAdListener(this));
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                } else {
                        adView.setVisibility(View.GONE);
                }
        }

        @Override
        protected void onResume() {
                super.onResume();

                if(showAds)
                        adView.resume();

                Log.d("DirtTracks", "SendLocation: onResume---");
                
                isPaused = false;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvarex.android.dirttracks.positionDisplay");
                // Registered here and unregistered in onPause, so fixes are received only while
                // the screen is in front.
                localBroadcastManager.registerReceiver(positionReceiver, filter);
                
                // Interval 1 goes to the location service whenever this screen is in front;
                // onPause replaces it with another value.
                locationServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval", 1);
                startService(locationServiceIntent);

                // Resetting startTime realigns the tick chain, and the immediate message runs the
                // first refreshWaitState without delay.
                startTime = SystemClock.uptimeMillis();
                handler.sendEmptyMessage(msgLocationUpdate);
        }
        
        @Override
        public void onPause() {
                if(showAds)
                        adView.pause();

                super.onPause();

                Log.d("DirtTracks", "SendLocation: onPause---");

                isPaused = true;
                localBroadcastManager.unregisterReceiver(positionReceiver);
                // The wait ticks stop here; onResume starts them again.
                handler.removeMessages(msgLocationUpdate);
                
                // A begin time below 10000 (the default is 0) means no live broadcast is recorded,
                // so the service gets -1. Otherwise it gets the background interval from the
                // default preferences, default "3": a stored "5" gives 5, while a non-numeric
                // value such as "abc" falls back to 10.
                long liveBroadcastBeginTime = DirtUtils.getAppLong(context, "pref_live_broadcast_begin_time", 0L);
                if(liveBroadcastBeginTime < 10000L) {
                        locationServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval", -1);
                        startService(locationServiceIntent);
                } else {
                        String intervalString;
                        int newLocationInterval;

                        intervalString = DirtUtils.getDefaultString(this, "pref_location_interval_background","3");
                        try{
                                newLocationInterval = Integer.valueOf(intervalString);
                        }catch(NumberFormatException nfe){
                                newLocationInterval = 10;
                        }

                        locationServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval",newLocationInterval);
                        startService(locationServiceIntent);
                }
        }

        @Override
        public void onStart() {
                super.onStart();
        }
        
        @Override
        public void onStop() {
                super.onStop();
        }
        
        @Override
        public void onDestroy() {
                adView.destroy();

                super.onDestroy();

                Log.d("DirtTracks","SendLocation: onDestroy---");
        }
        
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == android.R.id.home) {
                        Log.d("DirtTracks", "SendLocation:home pressed------");
                        finish();
                }
                return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                // Only the one-time option shows the extra hint layout.
                case R.id.rbLiveBroadcast:
                        oneTimeHintLayout.setVisibility(View.GONE);
                        break;
                case R.id.rbSendOneTime:
                        oneTimeHintLayout.setVisibility(View.VISIBLE);
                        break;
                }
        }

        @Override
        public void onClick(View view) {
                switch(view.getId()) {
                case R.id.btnSend:
                        // The one-time path shares and closes at once; the live path keeps the
                        // screen open because its result arrives later on the handler.
                        if(((RadioButton)findViewById(R.id.rbSendOneTime)).isChecked()) {
                                logEvent("send_message");
                                shareLocation();
                                finish();
        
                        } else if(((RadioButton)findViewById(R.id.rbLiveBroadcast)).isChecked()) {
                                logEvent("live_broadcast");
                                startLiveBroadcast();
                        }
        
                        break;
                }
        }

        private void logEvent(String eventName) {
                Bundle eventInfo = new Bundle();
                eventInfo.putString("aid",DirtUtils.getDeviceId(context));
                eventInfo.putLong("time", System.currentTimeMillis());

                analytics.logEvent(eventName, eventInfo);
        }
        
        private void shareLocation() {
                // The text is the app name in brackets, then a link from ServerAddress.url
                // carrying latitude,longitude, the fix time, the integer accuracy and the language
                // code; the same text doubles as the chooser title.
                String smsText = "["+context.getString(R.string.app_name)+"]  "+ServerAddress.url("http://tracks.example/pt.html?ll=")
                        +latitude+","+longitude
                        +"&t="+locationTime
                        +"&a="+accuracy
                        +"&hl="+DirtUtils.getLanguageCode();

                shareIntent.putExtra(Intent.EXTRA_TEXT, smsText);
                startActivity(Intent.createChooser(shareIntent, smsText));
        }
        
        /**
         * Set when a broadcast request is built and read again in handleLiveBroadcastResult, so
         * the stored begin time and the shared link carry the same timestamp as the encrypted
         * payload.
         */
        long liveBroadcastStartTime = 0;
        private void startLiveBroadcast() {
                // A stored begin time above 10000 means a broadcast is already recorded, so a
                // second one is refused with a hint; a missing network also stops here, before any
                // change to the UI.
                if(DirtUtils.getAppLong(context, "pref_live_broadcast_begin_time", 0L) > 10000L) {
                        showSnackbar(getString(R.string.hint_now_in_live));
                        return;
                }
                
                if(!DirtUtils.isNetworkConnected(context)) {
                        showSnackbar(getString(R.string.connect_to_interent));
                        return;
                }
                
                // The button stays disabled and the progress bar visible until dispatchMessage
                // gets a reply; refreshWaitState checks the progress bar, so its ticks do not
                // re-enable the button in the meantime.
                sendButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                
                liveBroadcastStartTime = System.currentTimeMillis();
                String encryptedText;
                try {
                        // The payload is the device id, the start time and 60, comma-separated;
                        // the same 60 is later stored as the broadcast interval. If encryption
                        // throws, the button and progress bar are restored and nothing is sent.
                        encryptedText = StringEncryptor.encrypt("ENCRYPTION_KEY", userId+","+String.valueOf(liveBroadcastStartTime)+",60");
                } catch (Exception e) {
                        Log.e("DirtTracks", "encrypt error", e);
                        sendButton.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        return;
                }
                
                // The encrypted text is saved before the request is made, whatever its outcome.
                DirtUtils.setAppString(context, "pref_live_broadcast_encrypted", encryptedText);
                
                ServerApi liveBroadcastRequester = new ServerApi(context);
                // Replies come back through this activity's handler, so the result codes land in
                // dispatchMessage.
                liveBroadcastRequester.setHandler(handler);
                liveBroadcastRequester.doLiveBroadcast(1, encryptedText);
        }
        
        private void refreshWaitState() {
                // A locationTime of 0 means no fix has arrived yet. The four hint strings cycle
                // 0..3, and once a fix exists the send button is enabled, unless a broadcast
                // request is still waiting for its reply (progress bar shown).
                if(locationTime == 0) {
                        if(waitDotIndex == 0) {
                                locationHintView.setText(R.string.waitForLocation0);
                        } else if(waitDotIndex == 1) {
                                locationHintView.setText(R.string.waitForLocation1);
                        } else if(waitDotIndex == 2) {
                                locationHintView.setText(R.string.waitForLocation2);
                        } else if(waitDotIndex == 3) {
                                locationHintView.setText(R.string.waitForLocation3);
                        }
                        waitDotIndex = (waitDotIndex+1)%4;
                } else if(progressBar.getVisibility() != View.VISIBLE) {
                        sendButton.setEnabled(true);
                }

                // 下一次刷新对齐到从 startTime 起的整秒
                long delay = (SystemClock.uptimeMillis() - startTime) % 1000;
                // delay always falls between 1 and 1000 ms. Example: startTime 5000 and uptime
                // 7350 give 2350 % 1000 = 350, so the delay is 650 and the next tick falls at
                // 8000, exactly 3 seconds after startTime; this keeps ticks on whole seconds
                // instead of letting processing time add up.
                delay = 1000 - delay;

                handler.sendEmptyMessageDelayed(msgLocationUpdate, delay);
        }

        private void handleLiveBroadcastResult(Message msg) {
                // For code 98, msg.obj is read as a ResponseBean.
                ResponseBean result = (ResponseBean)msg.obj;

                // Error code 0 with one record counts as success; zero records shows the failure
                // message, and any other record count shows nothing.
                if(result.getErrorCode() == 0) {
                        switch(result.getRecordsNumber()) {
                        case 0:
                                Log.e("DirtTracks", "Failed to save live broadcast------");
                                showSnackbar(getString(R.string.failed_save_live_broadcast));
                                break;
                        case 1:
                                Log.d("DirtTracks", "Succeed to save live broadcast------");
                                logEvent("live_broadcast_success");
                                showSnackbar(getString(R.string.succeed_save_live_broadcast));
                
                                // Storing the begin time marks a broadcast as running:
                                // startLiveBroadcast then refuses a new one, and onPause sends the
                                // background interval instead of -1. The interval is stored as 60
                                // to match the payload, and the count starts at 0.
                                DirtUtils.setAppLong(context, "pref_live_broadcast_begin_time", liveBroadcastStartTime);
                                DirtUtils.setAppInt(context, "pref_live_broadcast_interval", 60);
                                DirtUtils.setAppInt(context, "pref_live_broadcast_number", 0);
                                
                                // The link carries the device id, the interval 60, the begin time
                                // and the language code; it is saved in preferences and then
                                // offered through the share chooser.
                                String smsText = "[Live from "+context.getString(R.string.app_name)+"]  "
                                        +ServerAddress.url("http://tracks.example/liveb.html?a=")
                                        +userId+"&itv="+60
                                        +"&bt="+liveBroadcastStartTime
                                        +"&l="+DirtUtils.getLanguageCode();

                                DirtUtils.setAppString(context, "pref_live_broadcast_url", smsText);
                
                                shareIntent.putExtra(Intent.EXTRA_TEXT, smsText);
                                startActivity(Intent.createChooser(shareIntent, smsText));
                                
                                break;
                        }
                } else {
                        Log.e("DirtTracks", "Error of start live broadcast:"+result.getMessage());
                        showSnackbar("Error:"+result.getMessage());
                }
        }

        private void showSnackbar(String message) {
                // The snackbar is anchored on the layout's container view.
                Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT).show();
        }
}
