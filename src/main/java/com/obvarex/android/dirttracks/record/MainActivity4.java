/*
 * Main map screen of a GPS track recorder: it shows the current position, records a route while
 * the user rides, and manages markers, photos, planned directions and a settings panel. Positions
 * arrive as local broadcasts from the GPL service, which is started with an interval extra. The
 * receiver stores them in the two-slot locations, latitudes and longitudes arrays. While
 * recording, it feeds the route drawer and trip chart and moves the camera. The idle, playing and
 * paused state comes from begin and pause times that each setter persists, so onCreate can rebuild
 * the state after a restart. A main-thread Handler refreshes the statistics about once a second.
 * Screens opened for results (route summary, marker naming, planning, camera) report back through
 * onActivityResult, and directions are fetched off the main thread by DirectionsTask.
 */
package com.obvarex.android.dirttracks.record;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.AllAppsActivity;
import com.obvarex.android.dirttracks.CustomDialogFragment;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.FeedbackActivity2;
import com.obvarex.android.dirttracks.GPL;
import com.obvarex.android.dirttracks.HelpActivity;
import com.obvarex.android.dirttracks.InterstitialAdListener;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.PayActivity3;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RouteDrawer;
import com.obvarex.android.dirttracks.RoutePlanningActivity;
import com.obvarex.android.dirttracks.RoutePlanningActivity2;
import com.obvarex.android.dirttracks.SendLocationActivity;
import com.obvarex.android.dirttracks.ServerApi;
import com.obvarex.android.dirttracks.SettingsActivity3;
import com.obvarex.android.dirttracks.SpeedAltitudeChartActivity;
import com.obvarex.android.dirttracks.SwipeDetector;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.ToastUtils;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;

public class MainActivity4 extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, LocationSource, OnMapReadyCallback {
	//global environmental parameters:
	private Context context;
	private Resources resources;
	private ContentResolver contentResolver;
	/**
	 * Passed to DirtUtils.scaleByInt together with fixed sizes for every pixel size this screen
	 * computes: padding, panel sizes and button sizes.
	 */
	private float density;
	private Display display;

	//services
	private NotificationManager notificationManager;
	private LocationManager locationManager;
	private LocalBroadcastManager localBroadcastManager;
	public ServerApi shareHelper;
	/**
	 * Reconnected from onActivityResult after an OK result for request 1001, and disconnected in
	 * onPause; both steps do nothing while it is null.
	 */
	public GoogleApiClient apiClient;
	/**
	 * Read from the default preferences in onCreate and again in every onResume; it shows or hides
	 * the latitude/longitude rows and is passed on to marker snippets and the info window adapter.
	 */
	protected boolean latLngAllowed = false;

	//user interface elements.
	private SlidingPanel positionPanel;
	private FrameLayout mapContainer;
	private RelativeLayout actionsLayout;
	private ImageView markerButton;
	private ImageView startPauseButton;  //start/pause button
	private ImageView stopButton; //stop button
	private ImageView routeListButton;
	private ImageView positionButton;
	private ImageView settingButton;
	private ImageView routeExitButton; //exit button in TrackListFragment
	private ImageView routeHelpButton;
    private TableLayout positionTable;
    private TextView gpsTimeView;
    private TextView gpsSpeedView;
    private TextView durationView;
    private TextView distanceView;
    private TextView distanceUnitView;
    private TextView altitudeView;
    private TextView avgMaxSpeedView;
    private TextView latitudeHintView;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView longitude2View;
    private TextView navigateResultView;
    private LinearLayout trackMarkerList; //holds the route and marker lists of routeMarkerPanel.
    private ScrollView settingScroll;
    private TextView clearMapView;
    private TextView showZoomButtonView;
    private TextView settingView;
    private TextView helpView;
    private TextView feedbackView;
    private TextView sendLocationView;
    private TextView downloadView;
    private TextView routePlanningView;
	private TextView takePhotoView;
	private CheckBox alignBearingBox;
	private CheckBox alwaysCenterBox;
	private CheckBox voiceBox;
	private RadioGroup mapTypeGroup;
	private CheckBox trafficBox;
	private CheckBox nightBox;
	private View overlayView; //used for forbidding touch on map when setting view is displayed.
	private TextView infoTextView = null;
	private View infoView = null;

	private int screenWidth;
	/**
	 * After updateLayout this holds the usable height, not the raw one: the status bar and ad
	 * heights are subtracted. loadDisplayMetrics must run first so the subtraction is not applied
	 * twice.
	 */
	private int screenHeight;
	/**
	 * Shorter screen side; the action bar is made this wide so the buttons fit in both
	 * orientations.
	 */
	private int minScreenSide;
	private int statusOffset;
	private int mapWidth;
	private int mapHeight;
	private int settingWidth;
	/**
	 * Reset to false on each layout change so that the next pre-draw pass records the new map size
	 * into mapWidth and mapHeight.
	 */
	private boolean mapMeasured;
	/**
	 * Height of the banner ad in pixels, or 0 when no ad is shown; updateLayout subtracts it from
	 * screenHeight.
	 */
	private int adHeight = 0;

	private int headerPressedBg;
	private int headerBg;
	private int headerPressedText;
	private int headerText;
	private int settingTextColor;
	private int settingSelectedTextColor;
	/**
	 * Background given to a settings item when it is tapped; the items are cleared back to no
	 * background each time the panel opens.
	 */
	private int selectedBgColor;
	private boolean positionPanelVisible = false;
	/**
	 * Track list panel flag; the back key and the list button use it to decide whether to show or
	 * hide the panel.
	 */
	private boolean trackPanelVisible = false;

	/**
	 * Gates the startService calls in onResume and in the recording branch of onPause. The
	 * interval -1 that onPause sends in every other case is sent regardless.
	 */
	private boolean locationPermitted;
	/**
	 * One intent is reused for every request to the GPL service. The interval extra is overwritten
	 * before some startService calls, and the calls from startRoute, pauseRoute, saveRoute and
	 * discardRoute send whichever interval was put last.
	 */
	private Intent gpsServiceIntent;
	private Intent settingsIntent;
	private Intent feedbackIntent;
	private Intent sendLocationIntent;
	private Intent helpIntent;
	private Intent saveRouteIntent;
	private Intent shareIntent;
	private Intent chartIntent;
	private Intent routeListIntent;
	private Intent planningIntent;

	/**
	 * Opened in onCreate before the marker panel is built and closed in onDestroy; all route,
	 * marker, pause and feature-usage rows go through it.
	 */
	protected TrackDatabase routeManager;
	private String appId;
	private final String externalStorage = Environment.getExternalStorageDirectory().toString();
    private final String gpxRelativePath = "/Android/data/com.obvarex.android.dirttracks/gpx/";
    /**
     * The same relative folder appended to the external storage root.
     */
    private final String gpxPath = externalStorage + "/Android/data/com.obvarex.android.dirttracks/gpx/";
	private DecimalFormat oneDecimalFormat;
	private DecimalFormat wholeFormat;
	private DecimalFormat twoDecimalFormat;
	/**
	 * Five decimals are used for latitude and longitude: 31.2345678 is shown as 31.23457.
	 */
	private DecimalFormat fiveDecimalFormat;
	private ProgressDialog progressDialog;
	/**
	 * Two fixes from each broadcast. Index 1 is used whenever satelliteMode is false and index 0
	 * when it is true, for the camera, the map location layer, photo markers and the planning
	 * origin.
	 */
	private Location[] locations;
    /**
     * Reset in onStart. The first broadcast after that zooms to defaultZoom, and later ones only
     * recenter when alwaysCenter is on.
     */
    private int fixCount;
    private String yesterdayLabel;
    /**
     * Set by createPhotoFile before the camera opens and read by addPhotoToGallery when the camera
     * returns.
     */
    private String photoPath;
	private BroadcastReceiver positionReceiver;

	//the map
	protected GoogleMap map = null;
	private SupportMapFragment mapFragment;
	private UiSettings uiSettings;
	private LocationSource.OnLocationChangedListener locationListener;
	private RouteDrawer routeDrawer;
	/**
	 * Polyline of the last fetched directions. It is replaced by each new result and removed by
	 * clearRouteLines.
	 */
	private Polyline routeLine;
	/**
	 * Straight red line from the current position to the end of the planned route. While it
	 * exists, the position receiver redraws it on every fix.
	 */
	private Polyline routeHintLine = null;
	/**
	 * Created on the first photo marker, and emptied when a recorded route is saved or discarded.
	 */
	private List<Marker> photoMarkers;
	/**
	 * Marker shown in marker mode at the camera center. It follows camera moves until it is
	 * accepted (request 106) or cancelled, and is then removed.
	 */
	private Marker pendingMarker;
	/**
	 * Marker whose info window was tapped; the results of request 105 act on it, and navigate uses
	 * it when no destination is given.
	 */
	private Marker selectedMarker;
	/**
	 * Holds only the database-backed markers drawn by loadSavedMarkers; idToMarker is the reverse
	 * lookup. Both are created in onMapReady, so they are null until the map is ready.
	 */
	protected HashMap<Marker, Long> markerToId;
	protected HashMap<Long, Marker> idToMarker;
	private RouteMarkerPanel routeMarkerPanel;
	private TripChartController tripChart;
	/**
	 * Built by the handler one second after the map is ready, and only when
	 * MyApplication.recordState is not RouteVisibility.NONE; the clear-map item clears it.
	 */
	private RouteOverlay routeOverlay = null;
	/**
	 * End point of the last directions route, and the far end of routeHintLine.
	 */
	private LatLng lastLatLng;
	/**
	 * Stays null when the raw style resource is missing; updateNightMode then leaves the map style
	 * alone.
	 */
	private MapStyleOptions nightMapStyle;

	/**
	 * Kept parallel to locations. A pair with both values near zero means no position is known,
	 * and moveToLastPosition and addPhotoMarker then do nothing.
	 */
	private double[] latitudes;
	private double[] longitudes;
	private int recordState;
	private AdView adView;
	private boolean adShown;
	/**
	 * Time of the latest fix; 0 means none is known. onResume loads it from the stored key
	 * "ROUTE_REVIEW_DAYS", and the receiver updates it.
	 */
	private long lastFixTime;
	private FirebaseAnalytics analytics;

	private final int locationPermissionRequest = 22;
	private final int fullCircle = 360;
	/**
	 * The three recording states. onCreate derives the starting state from the persisted begin and
	 * pause times.
	 */
	private final int stateIdle = 0;
	private final int statePlaying = 1;
	private final int statePaused = 2;
	/**
	 * The handler's message codes; msgUpdateStats reschedules itself while recording.
	 */
	private final int msgUpdateStats = 11;
	private final int msgClearMap = 12;
	private final int msgClearNotification = 13;
	private final int msgInitOverlay = 14;
	private final float defaultZoom = 15.0f;
	private final int routeColorRed = Color.argb(200, 220, 20, 20);
	private final int routeColorBlue = Color.argb(140, 20, 20, 240);
	private final String routeListClickedKey = "WHEN_ROUTELIST_CLICKED";
	private final int msgSettingsKey = 11;
	private final float nightChance = 0.1f;
	private final float nightThreshold = 0.7f;

	private int locationIntervalFg;
	/**
	 * Each broadcast interval is parsed from a preference string. If parsing fails, the foreground
	 * interval falls back to 1 and the background one to 10, although the preference default for
	 * the background one is "3".
	 */
	private int locationIntervalBg;
    private String locationIntervalFgPref;
    private String locationIntervalBgPref;

	//bicyling parameters:
	private long routeBeginTime = 0L;
	/**
	 * Database id of the route being recorded, persisted as ROUTE_ID; -1 means no route row
	 * exists.
	 */
	private long routeId = -1L;
	/**
	 * Start of the open pause, or 0 when none; pauses already closed are summed in pauseDuration.
	 */
	private long pauseFromTime = 0L;
	private long routeDuration = 0L;
	private long pauseDuration = 0L;
	/**
	 * Metres. This value and maxSpeed are re-read from the app preferences on every position
	 * broadcast instead of being computed here.
	 */
	private float routeDistance = 0.0f;
	private float routeAvgSpeed = 0.0f;
	private float maxSpeed = 0.0f;
	private float currentSpeed = 0.0f;
	private float currentAltitude = 0.0f;
	private float currentBearing = 0.0f;
	/**
	 * Speed in km/h at or above which the live speed is shown in red; it is read from app
	 * preferences first, with -1 meaning unset.
	 */
	private float maxSpeedThreshold;
    private float distanceFactor;
	/**
	 * Multiplies metres for display: 1 for metric and 3.28084 (feet) for miles and nautical miles.
	 */
	private float altitudeFactor;
	/**
	 * Metres added to the GPS altitude before the unit factor, and only for display.
	 */
	private int altitudeCalibration = 0;
	private String distanceUnitPref;
	private String speedUnitPref;
	private String distanceUnitLabel;
	private String speedUnitLabel;
	private String startCode;
	private String pendingText = "";

	/**
	 * Chooses which of the two positions drives the camera and drawing; saved as pref_is_satellite
	 * whenever the map type changes.
	 */
	private boolean satelliteMode = false;
	private boolean trafficEnabled = false;
	private boolean settingsVisible = false;
	private boolean alwaysCenter = false;
	private boolean showZoomButton = false;
	private boolean rotateByBearing = true;
	private boolean nightMode = false;
	/**
	 * Travel mode for directions; showRouteInfo picks its label from it.
	 */
	private String navigationMode;
	private int routeLineWidth = 8;
	private int routeLineColor;
	/**
	 * Used for the route being recorded; routeLineColor is used for routes chosen in the list
	 * panel.
	 */
	private int defaultRouteColor;

	private boolean firstLocation;
	private boolean markerMode = false;
	private boolean yardsAndMiles;

	/**
	 * Created on the main thread, so every message runs there. msgUpdateStats loops through
	 * updateStats. msgClearMap hides settings after a delay. msgInitOverlay needs both the map and
	 * its measured size.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgUpdateStats:
                	updateStats();
                	break;
                case msgClearMap:
                    hidePanel(settingScroll);
                    break;
                case msgClearNotification:
					Log.d("DirtTracks","clear notification----");
                    notificationManager.cancel(1110);
                    break;
                case msgInitOverlay:
                    // RouteOverlay is given the measured map size, which watchMapMeasure fills in
                    // on the first pre-draw pass.
                    routeOverlay=new RouteOverlay(context,map, routeManager,mapWidth,mapHeight);
                    routeOverlay.update();
                    break;
                default:
					Log.v("DirtTracks", "Unhandled message: " + msg.what);
					break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DirtTracks", "Main:onCreate---");
		context=this;
        try {
            // Checks that the Maps classes can be loaded. finish() only schedules closing, so the
            // rest of onCreate still runs after the toast.
            Class.forName("com.google.android.gms.maps.SupportMapFragment");
            Log.d("DirtTracks","Main:Class MapFragment installed---");
        } catch(Exception e){
            Log.e("DirtTracks", "No Google Map! program will exit.");
			ToastUtils.showToastResId(context, R.string.please_install_google_map,Toast.LENGTH_SHORT);
            finish();
        }
		this.setContentView(R.layout.activity_main3);
        Log.d("DirtTracks","Main:ContentView set---");

		//adjust status bar on Lollipop and above.
		Window window=getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //prevent the screen being turned off.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			// With layout-fullscreen the content draws under the status bar, which is why
			// statusOffset and the top map padding are added elsewhere.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background_main3));
		}
		//dynamic permission not necessary before 23:
		locationPermitted=false;
		// Below Android M the permission is granted at install. Otherwise the request is answered
		// later in onRequestPermissionsResult, and locationPermitted stays false until then.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M  ||
			checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {  //version before 23/ dynamic permission check
			locationPermitted=true;
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					locationPermissionRequest);
		}

		resources=getResources();
		contentResolver=getContentResolver();
		density =(resources.getDisplayMetrics()).density;
		display =getWindowManager().getDefaultDisplay();

		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		localBroadcastManager= LocalBroadcastManager.getInstance(this);
        analytics= FirebaseAnalytics.getInstance(this);
		shareHelper=new ServerApi(this);
        appId=DirtUtils.getDeviceId(context);
		gpsServiceIntent=new Intent(context, GPL.class);
		settingsIntent=new Intent(context,SettingsActivity3.class);
		feedbackIntent=new Intent(context,FeedbackActivity2.class);
		sendLocationIntent=new Intent(context,SendLocationActivity.class);
		helpIntent=new Intent(context,HelpActivity.class);
		shareIntent=new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		saveRouteIntent=new Intent(context,SaveRouteInfoActivity.class);
		chartIntent=new Intent(context,SpeedAltitudeChartActivity.class);
		routeListIntent=new Intent(context,LongPressRouteListActivity.class);
		planningIntent=new Intent(context,RoutePlanningActivity.class);

		//check the presence of Google Play services
		GoogleApiAvailability apiAvailable= GoogleApiAvailability.getInstance();
        int result= apiAvailable.isGooglePlayServicesAvailable(this);
        if (result!= ConnectionResult.SUCCESS) {
			Log.d("DirtTracks","Main:GooglePlayServices is NOT Available---X---");
			// Request code 11 makes the dialog's outcome come back to onActivityResult, which then
			// asks for a restart and finishes.
			Dialog errorDialog=apiAvailable.getErrorDialog(this, result, 11);
			if (errorDialog!=null) {
				Log.d("DirtTracks","Main:errorDialog ----------");
				CustomDialogFragment dialogFragment=new CustomDialogFragment();
				dialogFragment.setDialog(errorDialog);
				dialogFragment.show(getSupportFragmentManager(), "DirtTracks");
			} else {
				Log.d("DirtTracks","Main:errorDialog = null, app will finish------");
				finish();
			}
        } else {
			Log.d("DirtTracks","Main:GooglePlayServices is Available---");
        }

		statusOffset=(int)DirtUtils.scaleByInt(density,10);  //statusOffset due to the transparent statusBar
		wholeFormat=new DecimalFormat("##0");
        oneDecimalFormat=new DecimalFormat("##0.0");
		twoDecimalFormat=new DecimalFormat("##0.00");
		fiveDecimalFormat=new DecimalFormat("##0.00000");
        yesterdayLabel=getString(R.string.yesterday);
		headerPressedBg=resources.getColor(R.color.headerPressed_bg);
		headerBg=resources.getColor(R.color.header_bg);
		headerPressedText=resources.getColor(R.color.headerPressed_text_color);
		headerText=resources.getColor(R.color.header_text_color);
		settingTextColor=resources.getColor(R.color.setting_text_color);
		settingSelectedTextColor=resources.getColor(R.color.setting_selected_text_color);
		selectedBgColor= resources.getColor(R.color.setting_selected_background_color);

		// The recording state is rebuilt from persisted values. For example, begin 1000 with
		// pause-from 5000 gives paused, begin 1000 with pause-from 0 gives playing, and both 0
		// gives idle.
		routeId= DirtUtils.getAppLong(this, "ROUTE_ID", -1L);
		routeBeginTime=DirtUtils.getAppLong(this, "ROUTE_BEGIN_TIME", 0L);
		pauseFromTime=DirtUtils.getAppLong(this, "PAUSE_FROM_TIME", 0L);
		pauseDuration= DirtUtils.getAppLong(this,"PAUSE_DURATION", 0L);
		routeDistance=DirtUtils.getAppFloat(this,"ROUTE_DISTANCE", 0.0f);
		maxSpeed=DirtUtils.getAppFloat(this,"MAX_SPEED", 0.0f);
		if (pauseFromTime>0)
			recordState=statePaused;
		else if (routeBeginTime>0)
			recordState=statePlaying;
		else
			recordState=stateIdle;

		latLngAllowed=DirtUtils.getDefaultBoolean(this,"pref_latitude_longitude_allowed",false);
		latitudes=new double[2];
        longitudes=new double[2];
        // Placeholder Location objects, so that onResume can set stored coordinates and times
        // before the first broadcast replaces them.
        locations=new Location[2];
        locations[0]=new Location("GPlayLocationService");
        locations[1]=new Location("GPlayLocationService");
        firstLocation=true;
		Log.d("DirtTracks","Main:GP.getPref and init parameters---");

		loadDisplayMetrics();
		initViews();
		initActionViews();

		//loading ad if necessary
		adView=(AdView) findViewById(R.id.ad);
		// About 70% of starts show a banner, and only in portrait and when DirtUtils.shouldShowAds
		// allows it. This must be decided before updateLayout, which reads the ad height.
		adShown =DirtUtils.shouldShowAds(this) && Math.random() < 0.7f &&
				resources.getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT;
		if (adShown) {
			Log.d("DirtTracks","Main:AdViews Yes---");
			adView.setVisibility(View.VISIBLE);
			adView.setAdListener(new InterstitialAdListener(this));
			AdRequest adRequest= new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			Log.d("DirtTracks","Main:AdViews No---");
			adView.setVisibility(View.GONE);
		}
        Log.d("DirtTracks","Main:get Views---");
		updateLayout();
		layoutActionButtons();
		mapMeasured=false;
		// Map size is recorded lazily on the next pre-draw, because the container is not measured
		// yet inside onCreate.
		watchMapMeasure();
		routeManager =new TrackDatabase(this);
		routeManager.open();
		routeMarkerPanel=new RouteMarkerPanel(this, routeManager);
		// Loads the panel's route and marker lists and opens it on the route list tab.
		routeMarkerPanel.reload();
		routeMarkerPanel.showPanelForView(R.id.tvRouteList);

		//putting map fragment:
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives asynchronously in onMapReady; until then map is null and every map call
		// here is guarded.
		mapFragment.getMapAsync(this);

		try {
			// Customise the styling of the base map using a JSON object defined
			// in a raw resource file.
			nightMapStyle = MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_in_night);
		} catch (Resources.NotFoundException e) {
			Log.e("DirtTracks", "Can't find map style. Error: ", e);
		}
    }

	@Override
	public void onStart() {
		super.onStart();
		Log.d("DirtTracks", "Main3:onStart---");
        checkGpsEnabled();
        fixCount=0;
		loadUnitPrefs();
		startCode="1";
		String routeLineWidthPref=DirtUtils.getDefaultString(this, "pref_route_line_width","12");
		try {
			// A value that does not parse keeps the previous width (8 on the first start).
			routeLineWidth= Integer.valueOf(routeLineWidthPref);
			Log.d("DirtTracks","RouteLineWidth:"+routeLineWidth);
		} catch(NumberFormatException nfe) {
			//do nothing.
		}

        // -99999 marks "not stored in app preferences"; the code then falls back to the string
        // preference. For example, nothing stored gives -99999 and then the default "0", so the
        // calibration is 0. The cast truncates, so 12.7 becomes 12.
        altitudeCalibration=(int)DirtUtils.getAppFloat(this,"pref_altitude_calibration",-99999.0f);
		if (altitudeCalibration<-99990) {
			String altitudeCalibrationValue=DirtUtils.getDefaultString(this,"pref_altitude_calibration","0");
			try {
				altitudeCalibration= Integer.valueOf(altitudeCalibrationValue);
			} catch(NumberFormatException nfe) {
				//do nothing.
			}
		}
		Log.d("DirtTracks","AltitudeCalibration:"+altitudeCalibration+" meter");
		// Same fallback pattern, with -1 as the unset mark; the string default is "80" km/h.
		maxSpeedThreshold=DirtUtils.getAppFloat(this, "pref_max_speed_threshold", -1.0f);
		if (maxSpeedThreshold<0.0f) {
			String maxSpeedThresholdPref = DirtUtils.getDefaultString(this, "pref_max_speed_threshold", "80");
			try {
				maxSpeedThreshold=Float.valueOf(maxSpeedThresholdPref);
			} catch (NumberFormatException nfe) {
				//do nothing
			}
		}
		Log.d("DirtTracks","MaxSpeedThreshold:"+maxSpeedThreshold+" km/h");

        // Only when the map is already ready, that is on a return rather than a first start.
        // onMapReady does these steps itself the first time.
        if (map!=null) {
            if (lastFixTime!=0) {
                if (firstLocation) {
                    moveToLastPosition(defaultZoom);
                } else {
					firstLocation=true;
				}
            }

			if (routeBeginTime>0) {
				// A recording is in progress, so its line is rebuilt from the database points
				// since the begin time.
				restoreRoute();
			} else {
				routeDrawer.setWidth(routeLineWidth+2);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DirtTracks","Main3:onActivityResult---");
		MyApplication.activeScreen=30;
        super.onActivityResult(requestCode,resultCode,data);
        // Request codes: 11 comes from the Play services error dialog, 101 from the route summary,
        // 105 from a marker info window, 106 from adding a marker, 107 from route planning, 108
        // from the camera, 118 from a marker of the list panel and 191 from the Drive sign-in.
        if (requestCode==11) {
            ToastUtils.showToast(context, "Please restart the application.", Toast.LENGTH_LONG);
            finish();
        } else if (requestCode==1001) {
			if (resultCode== Activity.RESULT_OK) {
				Log.d("DirtTracks", "REQUEST_CODE_RESOLUTION ok---");
				if (apiClient!=null && !apiClient.isConnecting() && !apiClient.isConnected()) {
					apiClient.connect();
				}
			} else {
				Log.d("DirtTracks", "REQUEST_CODE_RESOLUTION not ok:"+resultCode);
			}
		} else if (101==requestCode) {
			// -2 discards the recorded route; 1 saves it with the name and types typed on the
			// summary screen.
			if (resultCode==-2) {
				Log.d("DirtTracks", "main3:route discarded.");
				discardRoute();
				clearRouteLines();
			} else if (resultCode==1) {
				Bundle extras= data.getExtras();
				String routeName= extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeName");
				String routeDesc= extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeDesc");
				int routeType1= extras.getInt("com.obvarex.android.dirttracks.intentExtraName_routeType1");
				String routeType2= extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeType2");
				if ("".equals(routeName))
					routeName=getString(R.string.routeNameBeginFrom)+" "+ DirtUtils.formatRelativeTime(routeBeginTime, 16, false, yesterdayLabel);

				logEvent("SaveARoute");
				Log.d("DirtTracks","main:route will be saved! name:"+routeName);
				saveRoute(routeName, routeDesc, routeType1, routeType2,false);
				clearRouteLines();
			}
		} else if (105==requestCode) { //renaming/deleting marker
			// Result 4 renames and recolors, 3 deletes, and 7 starts directions to the marker in
			// the mode returned.
			if (resultCode==4) {
				selectedMarker.getTitle();
				String name= data.getExtras().getString("com.obvarex.android.dirttracks.intentExtraName_markerName");
                int colorId= data.getExtras().getInt("com.obvarex.android.dirttracks.intentExtraName_markerColorId");
				if ("".equals(name))
                    name = " ";  //a marker without title will be very hard to click for its windows.
				selectedMarker.hideInfoWindow();
                selectedMarker.setTitle(name);
				selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[colorId]));
                // Database-backed markers are updated in the table. Any other marker belongs to
                // the list panel, which updates its own record.
                if (markerToId.get(selectedMarker)!=null) {
                    int count= routeManager.updateMarker(markerToId.get(selectedMarker).longValue(), name, colorId);
					Log.d("DirtTracks","The marker is renamed:"+name+", result:"+count);
                } else {
                    routeMarkerPanel.updateMarkerOverlay(selectedMarker, name, colorId);
                }
                selectedMarker.showInfoWindow();
			} else if (resultCode==3) {
				if (markerToId.get(selectedMarker)==null) { //a marker of the list panel
					routeMarkerPanel.removeMarkerOverlay(selectedMarker);
					selectedMarker.remove();
				}
				// deleteMarker returns early for markers it does not track, so a panel marker is
				// removed only by the branch above.
				deleteMarker(selectedMarker);
			} else if (resultCode==7) {
				navigationMode= data.getExtras().getString("com.obvarex.android.dirttracks.navigationMode");
				// Empty origin and destination make navigate use the current position and
				// selectedMarker.
				navigate(navigationMode,"","");
			}
		} else if (106==requestCode) { //adding marker
			if (resultCode==4){
                String name= data.getExtras().getString("com.obvarex.android.dirttracks.intentExtraName_markerName");
                if (name==null)
                    name = "";
                int colorId= data.getExtras().getInt("com.obvarex.android.dirttracks.intentExtraName_markerColorId");
                saveMarker(name,colorId);
            }  else if (resultCode==0) {
                if (pendingMarker!=null)
                    pendingMarker.remove();
            }
		} else if (107==requestCode) {  //plan processing
			if (resultCode==10) {
				String[] params=data.getExtras().getStringArray("com.obvarex.android.dirttracks.navigationParams");
				// RoutePlanningActivity gives mode, origin and destination; RoutePlanningActivity2
				// adds the waypoints and a summary.
				if (params.length==3) {
					navigationMode=params[0];
					navigate(params[0],params[1],params[2]);
				} else if (params.length==5) {
					navigationMode=params[0];
					ToastUtils.showToast(context, params[4], Toast.LENGTH_LONG);
					// params[4] is a summary shown as a toast, and params[3] holds the waypoints
					// passed to the directions request.
					navigate(params[0],params[1],params[2],params[3]);
				}
			}
		} else if (108==requestCode) {
			if (resultCode==Activity.RESULT_OK) {
				// The camera wrote to photoPath, which was given as EXTRA_OUTPUT. The file is
				// registered in the gallery first, so that lastPhotoThumbnail can find it as the
				// newest image.
				addPhotoToGallery();
                addPhotoMarker();

				if (data != null && data.hasExtra("data")) {
					Log.d("DirtTracks","photo taken："+data.getAction()+","+data.getData()+","+data.getDataString()+",scheme:"+data.getScheme());
				} else {
					Log.d("DirtTracks","NO photo return?---");
				}
			}
		} else if (118==requestCode) { //the marker of the list panel whose overflow was clicked
			if (resultCode==4) {
				String name= data.getExtras().getString("com.obvarex.android.dirttracks.intentExtraName_markerName");
				int colorId= data.getExtras().getInt("com.obvarex.android.dirttracks.intentExtraName_markerColorId");
				if ("".equals(name))
					name = " ";
				// The panel's record is renamed first, then its map overlay, if it has one, gets
				// the same title and hue.
				routeMarkerPanel.renameSelectedMarker(name, colorId);
				Marker overlay=routeMarkerPanel.getSelectedOverlay();
				if (overlay!=null) {
					overlay.setTitle(name);
					overlay.setIcon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[colorId]));
				}
			} else if (resultCode==3) {
				routeMarkerPanel.deleteSelectedMarker();
			} else if (resultCode==7) {
				navigationMode= data.getExtras().getString("com.obvarex.android.dirttracks.navigationMode");
				LatLng target=routeMarkerPanel.getSelectedLatLng();
				// The destination is the selected panel marker, written as "lat,lng".
				navigate(navigationMode,"",target.latitude+","+target.longitude);
			}
		} else if (191==requestCode) {
			// This screen shows no export progress, and the export does not resume by itself: the
			// user exports again once signed in.
			Log.d("DirtTracks", "Main:Drive sign-in result:"+resultCode);
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("DirtTracks","Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
		trackPanelVisible =false;
		positionPanelVisible =false;
		loadDisplayMetrics();
		applyMapPadding(newConfig);
		// Landscape never shows the banner; each change to portrait rolls the 70% chance again.
		if (newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) {
			adShown =false;
			adView.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adShown =DirtUtils.shouldShowAds(this) && Math.random() < 0.7f;
			if (adShown) {
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new InterstitialAdListener(this));
				AdRequest adRequest= new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			} else {
				adView.setVisibility(View.GONE);
			}
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
			//do nothing
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			//do nothing
		}
		updateLayout();
		// Clearing the flag lets the next pre-draw record the new map size. watchMapMeasure adds
		// one more listener on each call, and all of them check this same flag.
		mapMeasured =false;
		watchMapMeasure();
		if (settingsVisible) {
			hidePanel(settingScroll);
		}
    }

	@Override
    public void onResume() {
        super.onResume();
		MyApplication.activeScreen=30;
		if (adShown) {
			adView.resume();
		}

		Log.d("DirtTracks","Main3:onResume, mapLayoutHeight:"+mapContainer.getMeasuredHeight());
		String currentVoiceFrequency= DirtUtils.getDefaultString(this,"pref_voice_frequency","0");
		// "0" means voice is off. setChecked calls onCheckedChanged only when the state changes,
		// and that call rewrites the voice preferences.
		voiceBox.setChecked(!currentVoiceFrequency.equals("0"));

        // The last stored positions, kept as floats, seed the arrays and placeholder Locations, so
        // the camera and planning have a position before the first new fix.
        SharedPreferences positionPref=getSharedPreferences("com.obvarex.android.dirttracks.prefs", Context.MODE_PRIVATE);
        latitudes[0]=positionPref.getFloat("CURRENT_POSITION_LATITUDE",0.0f);
        longitudes[0]=positionPref.getFloat("CURRENT_POSITION_LONGITUDE",0.0f);
        latitudes[1]=positionPref.getFloat("CURRENT_POSITION_LATITUDE_AO",0.0f);
		longitudes[1]=positionPref.getFloat("CURRENT_POSITION_LONGITUDE_AO",0.0f);
        lastFixTime=positionPref.getLong("ROUTE_REVIEW_DAYS",0L);
        locations[0].setTime(lastFixTime);
        locations[0].setLatitude(latitudes[0]);
        locations[0].setLongitude(longitudes[0]);
        locations[1].setTime(lastFixTime);
        locations[1].setLatitude(latitudes[1]);
        locations[1].setLongitude(longitudes[1]);

		defaultRouteColor= DirtUtils.colorRed;
		routeLineColor=DirtUtils.getAppInt(context,"pref_route_line_color", DirtUtils.colorBlue);

        if (settingsVisible)
            hidePanel(settingScroll);

        // Restarts the once-a-second loop that onPause stopped.
        if (recordState==statePlaying) {
            handler.sendEmptyMessage(msgUpdateStats);
        }
		// A new receiver object is made each time, and onPause unregisters that same object, so
		// register and unregister must stay paired.
		registerPositionReceiver(); //a broadcastReceiver for location updates.
		// Routes changed on another screen: the lists are loaded again and the markers selected
		// before (saved in onPause) are shown again once the map is there.
		if (MyApplication.routeListChanged) {
			MyApplication.routeListChanged=false;
			routeMarkerPanel.reloadAll();
			if (map!=null) {
				routeMarkerPanel.restoreSelectedMarkers();
			}
		}

        locationIntervalFgPref= DirtUtils.getDefaultString(this,"pref_location_interval_foreground","1");
		locationIntervalBgPref= DirtUtils.getDefaultString(this,"pref_location_interval_background","3");
		locationIntervalFg=1;
		locationIntervalBg=10;
		try {
            // For example, "5" gives 5, while "x" keeps the fallback of 1 set above.
            locationIntervalFg = Integer.valueOf(locationIntervalFgPref);
        } catch (NumberFormatException nfe) {
			//do nothing
        }
		try {
            locationIntervalBg = Integer.valueOf(locationIntervalBgPref);
        } catch (NumberFormatException nfe) {
			//do nothing
        }
        gpsServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval",locationIntervalFg);
		if (locationPermitted) {
			Log.d("DirtTracks","Main3: onResume,LocationPermissionGranted, start location service----");
			startService(gpsServiceIntent);
		} else {
			Log.d("DirtTracks","Main3: onResume,No LocationPermission, No location service----");
		}

		latLngAllowed=DirtUtils.getDefaultBoolean(this, "pref_latitude_longitude_allowed",false);
		// Both latitude/longitude rows follow the preference; the map may still be null here on
		// the first resume.
		findViewById(R.id.trllHint).setVisibility(latLngAllowed?View.VISIBLE:View.GONE);
		findViewById(R.id.trll).setVisibility(latLngAllowed?View.VISIBLE:View.GONE);
		DirtUtils.setInfoWindowAdapter(this,map, latLngAllowed);

        logEvent("resume_main_activity3");
    }

	@Override
	public void onPause() {
		// activeScreen is set to 30 on resume and on activity results, and to -100 here.
		MyApplication.activeScreen=-100;
        // Paused while in the background and resumed in onResume.
        if (adShown) {
            adView.pause();
        }
		if (apiClient!=null) apiClient.disconnect();
        super.onPause();
		Log.d("DirtTracks","Main:onPause---");
        // The stats loop stops here; onResume restarts it while recording.
        handler.removeMessages(msgUpdateStats);
		unregisterPositionReceiver();
		// The selected ids are saved so that onResume and onMapReady can draw the same selections
		// again.
		routeMarkerPanel.saveSelectedMarkerIds();
		// While recording and not paused, the service keeps running at the background interval. In
		// every other case -1 is sent, which the log calls the close interval.
		if (routeBeginTime>0 && pauseFromTime==0) {
			Log.d("DirtTracks","Main:onPause, GP.LOCATION_INTERVAL_BACKGROUND");
			gpsServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval", locationIntervalBg);
			if (locationPermitted)
				startService(gpsServiceIntent);
		} else {
			Log.d("DirtTracks","Main:onPause, GP.LOCATION_INTERVAL_CLOSE");
			gpsServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval", -1);
			startService(gpsServiceIntent);
		}
	}

    @Override
    public void onStop() {
        super.onStop();
		Log.d("DirtTracks","Main:onStop---");
    }

	@Override
    public void onDestroy() {
        // Only a banner that was loaded is destroyed.
        if (adShown) {
            adView.destroy();
        }

        super.onDestroy();
		// Closed after super.onDestroy; routeManager is null only if onCreate never got that far.
		if (routeManager != null)
			routeManager.close();
		Log.d("DirtTracks","Main:onDestroy---");
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode==locationPermissionRequest) {
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { //permission granted!
				locationPermitted=true;
				Log.d("DirtTracks","Main3: onRequestPermissionsResult: LocationPermissionGranted, start location service---");
				// A map that became ready before the grant gets its my-location layer now.
				if (map!=null) map.setMyLocationEnabled(true);
                // The interval is at least 1: if onResume has not parsed it yet, the field is
                // still 0 and 1 is sent instead.
                gpsServiceIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval",locationIntervalFg>=1?locationIntervalFg:1);
				startService(gpsServiceIntent);
			} else {
				locationPermitted=false;
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Log.d("DirtTracks","---map ready------");
		this.map = map;
		if (this.map!=null) {
			applyMapPadding(resources.getConfiguration());
			// The map takes its blue location dot from this activity, which forwards each
			// broadcast fix to it.
			this.map.setLocationSource(this);
			// When neither fine nor coarse location is granted, fine location is requested, unless
			// Android asks for a rationale first; otherwise the my-location layer is turned on
			// now.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							locationPermissionRequest);
				}
			} else {
				this.map.setMyLocationEnabled(true);
			}

			// Units are loaded before the route drawer is created, because setSpeedUnits needs the
			// factor and labels.
			loadUnitPrefs();
			uiSettings = this.map.getUiSettings();
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setCompassEnabled(true);
			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);
			uiSettings.setTiltGesturesEnabled(true);
			uiSettings.setRotateGesturesEnabled(true);
			uiSettings.setMapToolbarEnabled(false);
			setupMapListeners();
			DirtUtils.setInfoWindowAdapter(this, this.map, latLngAllowed);

			showZoomButton = DirtUtils.getAppBoolean(this, "pref_show_zoom_button", false);
			updateZoomButton();

			alwaysCenter = DirtUtils.getAppBoolean(this, "pref_always_center", true);
			// setChecked fires the listener only when the state changes, and that listener
			// rewrites the preference and calls updateCenterMode. The explicit call covers the
			// case where nothing changed.
			alwaysCenterBox.setChecked(alwaysCenter);
			updateCenterMode();

			trafficEnabled = DirtUtils.getAppBoolean(this, "pref_is_traffic", false);
			trafficBox.setChecked(trafficEnabled);

			nightMode = DirtUtils.getAppBoolean(this, "pref_night_mode", false);
			// The night box listener restyles the map; a later switch to hybrid or terrain
			// unchecks it again.
			nightBox.setChecked(nightMode);

			// GoogleMap.MAP_TYPE_NORMAL is 1, the default. Checking a radio button runs the group
			// listener, which applies and saves the type.
			int mapType=DirtUtils.getAppInt(this, "pref_map_type",1);
			if (mapType== GoogleMap.MAP_TYPE_HYBRID) {
				mapTypeGroup.check(R.id.rbMapTypeSatellite);
			} else if (mapType== GoogleMap.MAP_TYPE_TERRAIN) {
				mapTypeGroup.check(R.id.rbMapTypeTerrain);
			} else {
				mapTypeGroup.check(R.id.rbMapTypeDefault);
			}

			rotateByBearing = DirtUtils.getAppBoolean(this, "pref_rotate_by_bearing", true);
			alignBearingBox.setChecked(rotateByBearing);
			updateBearingMode();

			if (lastFixTime != 0) {
				moveToLastPosition(defaultZoom);
			}

			// onStart and the position receiver rely on this drawer; the receiver logs an
			// analytics event if it is still null.
			routeDrawer=new RouteDrawer(this.map);
			routeDrawer.setSpeedUnits(distanceFactor,speedUnitPref,speedUnitLabel);
			if (routeBeginTime>0) {
				restoreRoute();
			} else {
				routeDrawer.setWidth(routeLineWidth+2);
			}

			// Created before loadSavedMarkers fills them; clearMarkers guards against them being
			// null for clicks that happen before the map is ready.
			markerToId =new HashMap<Marker,Long>();
			idToMarker =new HashMap<Long,Marker>();
			loadSavedMarkers();
			routeMarkerPanel.restoreSelectedMarkers();

			if (MyApplication.recordState!=RouteVisibility.NONE) {
				// The overlay is built through the handler one second later, using the map size
				// measured by then.
				handler.sendEmptyMessageDelayed(msgInitOverlay, 1000);
			}

		} else {
			Log.e("DirtTracks","Google map = null, app will exit------");
			ToastUtils.showToast(context, "Please upgrade Google Play and Google Map first, then try once more.", Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		int id=compoundButton.getId();
		switch (id) {
			case R.id.cbxAlignBearing:
				rotateByBearing=isChecked;
				Log.d("DirtTracks","isRotateByBearing:"+rotateByBearing);
				DirtUtils.setAppBoolean(this, "pref_rotate_by_bearing", rotateByBearing);
				updateBearingMode();
				break;
			case R.id.cbxAlwaysCenter:
				alwaysCenter=isChecked;
				Log.d("DirtTracks","isAlwaysCenter:"+alwaysCenter);
				DirtUtils.setAppBoolean(this, "pref_always_center", alwaysCenter);
				updateCenterMode();
				break;
			case R.id.cbxVoice:
				// Turning voice on restores the frequency saved under pref_voice_frequency_old
				// (default "4"); turning it off stores "0".
				if (isChecked){
					String oldFrequency= DirtUtils.getAppString(context,"pref_voice_frequency_old","4");
					DirtUtils.setDefaultString(context,"pref_voice_frequency",oldFrequency);
				} else {
					DirtUtils.setDefaultString(context,"pref_voice_frequency","0");
				}
				// The setting time, a distance baseline taken from the current route distance and
				// the spoken count are all reset, so voice counting restarts from now.
				DirtUtils.setAppLong(context, "pref_voice_frequency_setting_time", System.currentTimeMillis());
				DirtUtils.setAppFloat(context, "pref_voice_frequency_setting_distance", DirtUtils.getAppFloat(context, "ROUTE_DISTANCE", 0.0f));
				DirtUtils.setAppInt(context,"pref_voice_speak_times",0);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
            case R.id.ivMarker:
                Log.d("DirtTracks", "ivMarker pressed!");
                // Marker mode puts a hue-0 marker at the camera center; the camera-move listener
                // keeps it there while the user pans.
                if (!markerMode) {
                    markerMode=true;
					showMarkerModeButtons(true);
					if (map!=null) {
						pendingMarker = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target).icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[0])));
					}
                }
				break;
			case R.id.ivPosition:
                Log.d("DirtTracks", "ivPosition pressed!");
                togglePositionPanel();
				break;
			case R.id.ivRoute1:
				Log.d("DirtTracks", "ivRoute1 pressed!");
                toggleRecording();
				break;
			case R.id.ivRoute2:
				Log.d("DirtTracks", "ivRoute2 pressed!");
                openRouteSummary();
				break;
            case R.id.ivRouteExit:
                Log.d("DirtTracks", "ivRouteExit pressed!");
                toggleTrackPanel();
                break;
			case R.id.ivRouteHelp:
				Log.d("DirtTracks", "ivRouteHelp pressed!");
				showHelpDialog();
				break;
			case R.id.ivRouteList:
                Log.d("DirtTracks", "ivRouteList pressed!");
                // In marker mode this button is the accept button: the naming screen opens, and
                // request 106 saves or drops the pending marker.
                if (markerMode) {
                    markerMode=false;
					showMarkerModeButtons(false);
					routeListIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action","action_new_markername");
                    routeListIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName","");
                    startActivityForResult(routeListIntent,106);
                } else {
                    toggleTrackPanel();
                }
                break;
			case R.id.ivSetting:
                Log.d("DirtTracks", "ivSetting pressed!");
				// In marker mode this button is the cancel button and drops the pending marker.
				if (markerMode){
					markerMode=false;
					showMarkerModeButtons(false);
					pendingMarker.remove();
				} else if (settingsVisible) {
					hidePanel(settingScroll);
				} else {
					// Clears the highlight that a previous tap left on each item before the panel
					// opens again.
					takePhotoView.setBackgroundResource(0);
                    routePlanningView.setBackgroundResource(0);
                    sendLocationView.setBackgroundResource 	(0);
                    settingView.setBackgroundResource		(0);
                    helpView.setBackgroundResource			(0);
                    feedbackView.setBackgroundResource		(0);
                    downloadView.setBackgroundResource 		(0);
                    // Other panels close first, so only the settings panel is open.
                    if (trackPanelVisible) {
                        trackPanelVisible =!trackPanelVisible;
                        hidePanel(trackMarkerList);
                    }
                    if (positionPanelVisible) {
                        positionPanelVisible =!positionPanelVisible;
                        positionPanel.slideOut();
                    }
					showSettingPanel();
				}
				break;
            case R.id.tvClearMap:
                Log.d("DirtTracks","tvClearMap pressed!");
				// Settings close 400 ms later through the handler. Selections, the overlay, saved
				// markers and planned lines go now. The route being recorded is kept.
				handler.sendEmptyMessageDelayed(msgClearMap, 400);
                routeMarkerPanel.clearAllSelections();
                if (routeOverlay!=null) {
                    routeOverlay.clear();
                }
                MyApplication.recordState=RouteVisibility.NONE;
                clearMarkers();
                clearRouteLines();
                break;
			case R.id.tvDownload:
				Log.d("DirtTracks","tvDownload pressed!");
				downloadView.setBackgroundColor(selectedBgColor);
				startActivity(new Intent(context, AllAppsActivity.class));
				break;
			case R.id.tvFeedback:
				Log.d("DirtTracks","tvFeedback pressed!");
				feedbackView.setBackgroundColor(selectedBgColor);
				startActivity(feedbackIntent);
				break;
			case R.id.tvHelp:
				Log.d("DirtTracks","tvHelp pressed!");
				helpView.setBackgroundColor(selectedBgColor);
				startActivity(helpIntent);
				break;
            case R.id.tvRoutePlanning:
                Log.d("DirtTracks","tvRoutePlanning pressed!");
                routePlanningView.setBackgroundColor(selectedBgColor);
                // Planning is given the position in slot 1 as its starting point.
                planningIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_position_ao", locations[1]);
                startActivityForResult(planningIntent, 107);
                break;
			case R.id.tvSendLocation:
				Log.d("DirtTracks","tvSendLocation pressed!");
				sendLocationView.setBackgroundColor(selectedBgColor);
				sendLocationIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_position", locations[0]);
				startActivity(sendLocationIntent);
				break;
			case R.id.tvSetting:
				Log.d("DirtTracks","tvSetting pressed!");
				settingView.setBackgroundColor(selectedBgColor);
				startActivity(settingsIntent);
				break;
            case R.id.tvShowZoomButton:
                Log.d("DirtTracks","tvShowZoomButton pressed!");
                showZoomButton =!showZoomButton;
                DirtUtils.setAppBoolean(this,"pref_show_zoom_button", showZoomButton);
                updateZoomButton();
                hidePanel(settingScroll);
                break;
			case R.id.tvRouteList:
			case R.id.tvMarkerList:
				routeMarkerPanel.showPanelForView(id);
				break;
			case R.id.tvExportMarkers:
				routeMarkerPanel.exportMarkers();
				break;
			case R.id.tvPlanMarkers:
				planThroughMarkers();
				break;
			case R.id.tvMyRoutes:
				startActivity(new Intent(context, RouteListActivity.class));
				break;
			case R.id.tvTakePhoto:
				Log.d("DirtTracks","tvTakePhoto pressed!");
				takePhotoView.setBackgroundColor(selectedBgColor);
				Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera opens only if some app can take the intent. It writes to a
				// DCIM/Camera file exposed through the FileProvider authority formed from the
				// package name plus ".provider".
				if (pictureIntent.resolveActivity(getPackageManager()) != null) {
					File photoFile = createPhotoFile();
					if (photoFile != null) {
                        Uri outputUri= FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider",photoFile);
                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
						startActivityForResult(pictureIntent, 108);
					}
				}
				break;
            default:
                break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the track panel first, and only leaves the screen when that panel is hidden.
		if ((keyCode==KeyEvent.KEYCODE_BACK) && trackPanelVisible) {
			trackPanelVisible =!trackPanelVisible;
			hidePanel(trackMarkerList);
			return  true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//***************************** Map Location Source as well
	@Override
	public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
		// The map hands over this listener when its location layer is on; the position receiver
		// feeds it each fix until deactivate clears it.
		locationListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		locationListener = null;
	}

	/**
	 * Changes the map padding so that it is not covered by the windows and buttons.
	 * @param config the current configuration
	 */
	private void applyMapPadding(Configuration config) {
		// Both orientations reserve a 24-scaled top margin; portrait also reserves 54 at the
		// bottom. With map still null nothing changes; onMapReady calls this again.
		if (config.orientation==Configuration.ORIENTATION_LANDSCAPE && map!=null) {
			map.setPadding(0,(int)DirtUtils.scaleByInt(density,24),0,0);
		} else if (config.orientation==Configuration.ORIENTATION_PORTRAIT && map!=null){
			map.setPadding(0,(int)DirtUtils.scaleByInt(density,24), 0,(int)DirtUtils.scaleByInt(density,54));
		}
	}

	private void setupMapListeners() {
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker marker) {
				String markerTitle=marker.getSnippet();
				if (markerTitle!=null) {
					markerTitle.startsWith("phoToEs_");
				}
				// Returning false leaves the Maps default in place: the camera centers on the
				// marker and opens its info window.
				return false;
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

			@Override
			public void onInfoWindowClick(Marker clickedMarker) {
				// Only markers with a non-empty snippet open the rename screen; the title is
				// passed on as the name.
				if (clickedMarker.getSnippet()!=null && !"".equals(clickedMarker.getSnippet())) { //popup window of the marker: go to renaming.
					selectedMarker=clickedMarker;
					routeListIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_click_infowindow");
					routeListIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", clickedMarker.getTitle());
					startActivityForResult(routeListIntent, 105);
				}
			}
		});

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragEnd(Marker marker) {
				String markerId= marker.getId();
				// Only markers tracked in markerToId have their new position written to the
				// database.
				for (Map.Entry<Marker,Long> entry:markerToId.entrySet()) {
					if (markerId.equals(entry.getKey().getId())) {
						long mid=entry.getValue().longValue();
						routeManager.updateMarkerPosition(mid,marker.getPosition(),satelliteMode);
					}
				}
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
			}

			@Override
			public void onMarkerDrag(Marker marker) {
			}
		});

		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// Keeps the pending marker at the camera center while the map moves in marker
				// mode.
				if (markerMode && pendingMarker!=null){
					pendingMarker.setPosition(map.getCameraPosition().target);
				}
			}
		});
    }

    /**
     * In marker mode only the accept and cancel buttons stay. On leaving it, the stop button is
     * hidden again when no route is being recorded.
     */
    private void showMarkerModeButtons(boolean inMarkerMode) {
		positionButton.setVisibility(inMarkerMode?View.GONE:View.VISIBLE);
        startPauseButton.setVisibility(inMarkerMode?View.GONE:View.VISIBLE);
        stopButton.setVisibility(inMarkerMode?View.GONE:View.VISIBLE);
		markerButton.setVisibility(inMarkerMode?View.GONE:View.VISIBLE);
        if (inMarkerMode) {
            routeListButton.setImageResource(R.drawable.ic_action_accept);
            settingButton.setImageResource(R.drawable.ic_action_cancel);
        } else {
            routeListButton.setImageResource(R.drawable.ic_action_view_as_list);
            settingButton.setImageResource(R.drawable.ic_action_overflow);
            if (recordState==stateIdle)
                stopButton.setVisibility(View.GONE);
        }
    }

    /**
     * The file name comes from the date pattern in a string resource plus ".jpg". The method only
     * builds the path and does not create the file or folder. photoPath is set as a side effect
     * for the gallery step.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private File createPhotoFile() {
        String timeStamp=new SimpleDateFormat(getString(R.string.image_file_name_format), Locale.getDefault()).format(new Date());
        Log.d("DirtTracks","photo path:"+timeStamp);
        String directoryPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()+"/Camera";
        File file = new File(directoryPath, timeStamp+".jpg");
        Log.d("DirtTracks","photo path:"+file.getAbsolutePath());
        photoPath =file.getAbsolutePath();
        return file;
    }

    private void addPhotoToGallery() {
        try {
            long currentTime=System.currentTimeMillis();
            // MediaStore keeps DATE_TAKEN in milliseconds but DATE_ADDED and DATE_MODIFIED in
            // seconds, so 1700000000123 ms becomes 1700000000.
            long entryTime=currentTime/1000;
            ContentValues values=new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photoPath);
            // If the path holds no "IMG", indexOf gives -1, substring throws, and the catch below
            // skips the insert; the scan broadcast still runs.
            int begin= photoPath.indexOf("IMG");
            values.put(MediaStore.Images.Media.TITLE, photoPath.substring(begin));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photoPath.substring(begin));
            values.put(MediaStore.Images.Media.DATE_TAKEN, currentTime);
            values.put(MediaStore.Images.Media.DATE_ADDED, entryTime);
            values.put(MediaStore.Images.Media.DATE_MODIFIED,entryTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.SIZE, new File(photoPath).length());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {}

        // Asks the media scanner to index the file.
        if(photoPath != null){
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(photoPath));
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        }
    }

	/**
	 * Acts only on markers tracked in markerToId: the table row is deleted first, then the map
	 * marker.
	 */
	private void deleteMarker(Marker theMarker) {
		//delete the marker in the DB
		if (markerToId.get(theMarker)==null) {
			return;
		}
		Log.d("DirtTracks","---delete markerId in Map:"+String.valueOf(markerToId.get(theMarker)));
		int count= routeManager.deleteMarker(markerToId.get(theMarker).longValue());
		markerToId.remove(theMarker);
		theMarker.hideInfoWindow();
		theMarker.remove();
		Log.d("DirtTracks","------marker deleted:"+count);
	}

	/**
	 * Highlights the settings item while the zoom buttons are on; before the map is ready only the
	 * item changes, and onMapReady calls this again.
	 */
	private void updateZoomButton() {
		if (showZoomButton) {
			showZoomButtonView.setBackgroundColor(selectedBgColor);
			showZoomButtonView.setTextColor(settingSelectedTextColor);
		} else {
			showZoomButtonView.setBackgroundResource(0);
			showZoomButtonView.setTextColor(settingTextColor);
		}
		if (uiSettings!=null) {
			uiSettings.setZoomControlsEnabled(showZoomButton);
		}
	}

	private void updateCenterMode() {
		if (uiSettings!=null) {
			// The built-in my-location button is hidden while the camera already follows every
			// fix.
			uiSettings.setMyLocationButtonEnabled(!alwaysCenter);
		}
	}

	private void updateBearingMode() {
		// The rotation is applied only when the last fix carries a bearing; turning the option off
		// turns the map back to north (0 degrees).
		if (rotateByBearing) {
			if (locations[0].hasBearing()) {
				rotateCamera(currentBearing);
			}
		} else {
			rotateCamera(0.0f);
		}
	}

	private void setMapType(int type) {
		if (map==null) return;
		// Nothing happens when the type is already set. Hybrid and terrain uncheck the night box,
		// whose listener then removes the night style.
		if (map.getMapType()!=type) {
			if (type==GoogleMap.MAP_TYPE_NORMAL) {
				satelliteMode=false;
				DirtUtils.setAppBoolean(context,"pref_is_satellite",satelliteMode);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else if (type==GoogleMap.MAP_TYPE_HYBRID) {
				satelliteMode=true;
				DirtUtils.setAppBoolean(context,"pref_is_satellite",satelliteMode);
                nightBox.setChecked(false);
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else if (type==GoogleMap.MAP_TYPE_TERRAIN) {
				satelliteMode=false;
				DirtUtils.setAppBoolean(context,"pref_is_satellite",satelliteMode);
                nightBox.setChecked(false);
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
		}
	}

	private void updateTrafficLayer() {
		if(map!=null) {
            map.setTrafficEnabled(trafficEnabled);
		}
	}

	private void updateNightMode() {
		if (nightMode) {
			//set to night style.
			if (map!=null && nightMapStyle!=null) {
				// The night style applies only to the normal type, so the type is forced first,
				// and the radio group is moved to Default to match.
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				Log.d("DirtTracks", map.setMapStyle(nightMapStyle) ? "night mode success." : "night mode failed.");
			}
			((RadioButton)findViewById(R.id.rbMapTypeDefault)).setChecked(true);
		} else {
			if (map!=null) {
				map.setMapStyle(null);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}

	private void loadDisplayMetrics()  {
		DisplayMetrics displayMetrics=new DisplayMetrics();
		// Raw display size, before updateLayout subtracts the status bar and ad.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); //only after the content view is set!!!
		this.screenWidth = displayMetrics.widthPixels;
		this.screenHeight = displayMetrics.heightPixels;
	}

	private void initViews() {
        // Finds every view, wires the click and check listeners to this activity, and adds the
        // drag and swipe gesture detectors.
        minScreenSide =(screenWidth<screenHeight)?screenWidth:screenHeight;
		mapContainer=(FrameLayout)findViewById(R.id.main);

		routeExitButton=(ImageView) findViewById(R.id.ivRouteExit);
		routeExitButton.setOnClickListener(this);
		routeHelpButton=(ImageView) findViewById(R.id.ivRouteHelp);
		routeHelpButton.setOnClickListener(this);

		positionTable =(TableLayout)findViewById(R.id.tlPosition);
        positionPanel=new SlidingPanel(context,positionTable,display);

        gpsTimeView=(TextView)findViewById(R.id.tvGpsTime);
        gpsSpeedView=(TextView)findViewById(R.id.tvGpsSpeed);
        durationView=(TextView)findViewById(R.id.tvDuration);
        distanceView=(TextView)findViewById(R.id.tvDistance);
        distanceUnitView =(TextView)findViewById(R.id.tvDistanceUnit);
        altitudeView=(TextView)findViewById(R.id.tvAltitude);
        avgMaxSpeedView =(TextView)findViewById(R.id.tvAvgMaxSpeed);
        latitudeHintView =(TextView)findViewById(R.id.tvLatitudeHint);
        latitudeView=(TextView)findViewById(R.id.tvLatitude);
        longitudeView =(TextView)findViewById(R.id.tvLongitude);
        longitude2View=(TextView)findViewById(R.id.tvLongitude2);
        navigateResultView=(TextView)findViewById(R.id.tvNavigateResult);

		trackMarkerList=(LinearLayout) findViewById(R.id.llTrackMarkerList);

		settingScroll=(ScrollView)findViewById(R.id.svSetting);
		clearMapView=(TextView)findViewById(R.id.tvClearMap);
		settingView=(TextView)findViewById(R.id.tvSetting);
		helpView=(TextView)findViewById(R.id.tvHelp);
		feedbackView=(TextView)findViewById(R.id.tvFeedback);
		sendLocationView=(TextView)findViewById(R.id.tvSendLocation);
		downloadView=(TextView)findViewById(R.id.tvDownload);
		routePlanningView=(TextView)findViewById(R.id.tvRoutePlanning);
		showZoomButtonView=(TextView)findViewById(R.id.tvShowZoomButton);
		takePhotoView=(TextView)findViewById(R.id.tvTakePhoto);
		alignBearingBox=(CheckBox)findViewById(R.id.cbxAlignBearing);
		alwaysCenterBox=(CheckBox)findViewById(R.id.cbxAlwaysCenter);
		voiceBox=(CheckBox)findViewById(R.id.cbxVoice);
		mapTypeGroup=(RadioGroup)findViewById(R.id.rgMapType);
		mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
					case R.id.rbMapTypeDefault:
						setMapType(GoogleMap.MAP_TYPE_NORMAL);
						DirtUtils.setAppInt(context, "pref_map_type", GoogleMap.MAP_TYPE_NORMAL);
						// satelliteMode is saved again here because setMapType returns early,
						// without saving, when the type is unchanged.
						DirtUtils.setAppBoolean(context, "pref_is_satellite", satelliteMode);
						break;
					case R.id.rbMapTypeSatellite:
						setMapType(GoogleMap.MAP_TYPE_HYBRID);
						DirtUtils.setAppInt(context, "pref_map_type", GoogleMap.MAP_TYPE_HYBRID);
						DirtUtils.setAppBoolean(context, "pref_is_satellite", satelliteMode);
						break;
					case R.id.rbMapTypeTerrain:
						setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						DirtUtils.setAppInt(context, "pref_map_type", GoogleMap.MAP_TYPE_TERRAIN);
						DirtUtils.setAppBoolean(context, "pref_is_satellite", satelliteMode);
						break;
					default:
						break;
				}
			}
		});
		trafficBox=(CheckBox)findViewById(R.id.cbxMapModeTraffic);
		trafficBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				trafficEnabled=isChecked;
				DirtUtils.setAppBoolean(context, "pref_is_traffic", trafficEnabled);
				updateTrafficLayer();
			}
		});
		nightBox=(CheckBox)findViewById(R.id.cbxMapModeNight);
		nightBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				nightMode=isChecked;
				DirtUtils.setAppBoolean(context, "pref_night_mode", nightMode);
				updateNightMode();
			}
		});

		clearMapView.setOnClickListener(this);
		settingView.setOnClickListener(this);
		helpView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		sendLocationView.setOnClickListener(this);
		downloadView.setOnClickListener(this);
        routePlanningView.setOnClickListener(this);
        showZoomButtonView.setOnClickListener(this);
		takePhotoView.setOnClickListener(this);
		findViewById(R.id.tvMyRoutes).setOnClickListener(this);
		findViewById(R.id.tvRouteList).setOnClickListener(this);
		findViewById(R.id.tvMarkerList).setOnClickListener(this);
		findViewById(R.id.tvExportMarkers).setOnClickListener(this);
		findViewById(R.id.tvPlanMarkers).setOnClickListener(this);
		alignBearingBox.setOnCheckedChangeListener(this);
		alwaysCenterBox.setOnCheckedChangeListener(this);
        voiceBox.setOnCheckedChangeListener(this);

        overlayView=findViewById(R.id.vNull);
        // The overlay covers the map while settings are open, so a tap outside the panel closes
        // it.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsVisible)
                    hidePanel(settingScroll);
            }
        });

		final GestureDetector tablePanelDetector=createDragDetector(positionTable);
		positionTable.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return tablePanelDetector.onTouchEvent(event);
			}
		});
		// A click listener makes the view clickable, so it takes the down event and keeps
		// receiving the moves that the detector turns into drags.
		positionTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		final GestureDetector settingDetector=createSettingGestureDetector();
		settingScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves scrolling to the ScrollView; the detector only watches
				// for a horizontal fling.
				settingDetector.onTouchEvent(event);
				return false;
			}
		});

		final GestureDetector trackDetector=createDragDetector(trackMarkerList);
		trackMarkerList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return  trackDetector.onTouchEvent(event);
			}
		});
		trackMarkerList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * The action bar is placed at the bottom center and made as wide as the shorter screen side,
	 * so the buttons keep the same spacing after rotation.
	 */
	private void initActionViews() {
		actionsLayout=(RelativeLayout)findViewById(R.id.rlActions);
		markerButton=(ImageView)findViewById(R.id.ivMarker);
		markerButton.setOnClickListener(this);
		startPauseButton=(ImageView)findViewById(R.id.ivRoute1);
		startPauseButton.setOnClickListener(this);
		stopButton=(ImageView)findViewById(R.id.ivRoute2);
		stopButton.setOnClickListener(this);
		routeListButton=(ImageView)findViewById(R.id.ivRouteList);
		routeListButton.setOnClickListener(this);
		positionButton=(ImageView)findViewById(R.id.ivPosition);
		positionButton.setOnClickListener(this);
		settingButton=(ImageView)findViewById(R.id.ivSetting);
		settingButton.setOnClickListener(this);
		DisplayMetrics displayMetrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); //only after the content view is set!!!
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
        minScreenSide =(screenWidth<screenHeight)?screenWidth:screenHeight;
		FrameLayout.LayoutParams paramsActionButtons=new FrameLayout.LayoutParams(minScreenSide, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		actionsLayout.setLayoutParams(paramsActionButtons);
	}

	private void layoutActionButtons() {
		//layout action button buttons
		int actionWidth=(int)DirtUtils.scaleByInt(density,56);
		// The spacing is split from the width left after six button widths. For example, with 112
		// px buttons and a 1080 px short side, it is (1080 - 672 - 4) / 4 = 101 px.
		int distance=(minScreenSide-(actionWidth*6)-4)/4;
		Log.d("DirtTracks","＝＝＝screenWidth="+screenWidth+",actionSize="+actionWidth+",distance="+distance);
		RelativeLayout.LayoutParams paramsButton=new RelativeLayout.LayoutParams(actionWidth,actionWidth);
		// The position button sits right of the settings button and the marker button left of the
		// list button, each one gap away.
		paramsButton.addRule(RelativeLayout.RIGHT_OF, R.id.ivSetting);
		paramsButton.setMargins(distance,0,0,0);
		positionButton.setLayoutParams(paramsButton);
		positionButton.requestLayout();
		paramsButton=new RelativeLayout.LayoutParams(actionWidth,actionWidth);
		paramsButton.addRule(RelativeLayout.LEFT_OF, R.id.ivRouteList);
		paramsButton.setMargins(0,0,distance,0);
		markerButton.setLayoutParams(paramsButton);
		markerButton.requestLayout();
	}

	private void updateLayout() {
		positionPanel.setScreenSize(screenWidth,screenHeight);

		Log.d("DirtTracks","--- screen display:"+screenWidth+","+screenHeight);
		if (adShown) {
			adHeight = adView.getAdSize().getHeightInPixels(context);
		} else {
			adHeight=0;
		}
		int statusBarHeight = DirtUtils.getStatusBarHeight(context);
		// For example, a raw 1920 px height with a 72 px status bar and a 150 px ad leaves 1698
		// px.
		screenHeight-= statusBarHeight +adHeight;

		// measure(0, 0) uses UNSPECIFIED specs, so the width is the panel's natural width, which
		// showSettingPanel uses as its slide distance.
		settingScroll.measure(0,0);
		settingWidth=settingScroll.getMeasuredWidth();

		positionTable.setVisibility(View.GONE);
		trackMarkerList.setVisibility(View.GONE);

		switch (recordState) {
			case stateIdle:
				showIdleButtons();
				break;
			case statePlaying:
				// Restarts the stats loop and shows pause and stop while a restored or ongoing
				// route is recording.
				handler.sendEmptyMessage(msgUpdateStats);
				showRecordingButtons();
				break;
			case statePaused:
				showPausedButtons();
				break;
			default:
				break;
		}
	}

	private void watchMapMeasure() {
        mapContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
				// Only the first pre-draw after the flag is reset records the size; returning true
				// lets drawing go on.
				if (!mapMeasured) {
					mapHeight=mapContainer.getMeasuredHeight();
					mapWidth=mapContainer.getMeasuredWidth();
					mapMeasured=true;
					Log.d("DirtTracks","---Measure map:H"+mapHeight+",W"+mapWidth);
				}
				return true;
			}
        });
	}

	/**
	 * for processing position messages -- listens to broadcast intents for position update. only when app is in foreground.
	 */
	private void registerPositionReceiver(){
		positionReceiver =new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.obvarex.android.dirttracks.positionDisplay".equals(intent.getAction())) {
					// Each fix updates the arrays and the position table. While recording and not
					// paused, the point also goes to the route drawer and chart. The camera and
					// the hint line then follow.
					fixCount++;
                    locations[0]=(Location)intent.getParcelableExtra("com.obvarex.android.dirttracks.intentExtraName_position");
                    locations[1]=(Location)intent.getParcelableExtra("com.obvarex.android.dirttracks.intentExtraName_position_ao");
                    lastFixTime=locations[0].getTime();
					latitudes[0]=locations[0].getLatitude();
					longitudes[0]= locations[0].getLongitude();
					latitudes[1]=locations[1].getLatitude();
					longitudes[1]= locations[1].getLongitude();
					// Location speed is in m/s, so 5 m/s becomes 18 km/h. Speeds at or above the
					// threshold turn red.
					currentSpeed =locations[0].getSpeed()*3.6f;
					currentBearing=locations[0].getBearing();
                    currentAltitude =(float)locations[0].getAltitude(); //the altitude calibration is only used when showing altitude.
					routeDistance=DirtUtils.getAppFloat(context, "ROUTE_DISTANCE", 0.0f);
					maxSpeed=DirtUtils.getAppFloat(context, "MAX_SPEED", 0.0f);

					gpsTimeView.setText(DirtUtils.formatRelativeTime(lastFixTime,  19, true, yesterdayLabel));
					latitudeView.setText(fiveDecimalFormat.format(latitudes[0]));
					longitudeView.setText(fiveDecimalFormat.format(longitudes[0]));
					// Both longitude views are filled; which one shows depends on whether the
					// table is in its idle or recording layout.
					longitude2View.setText(fiveDecimalFormat.format(longitudes[0]));
					if (locations[0].hasSpeed()) {
						gpsSpeedView.setText(formatSpeed(currentSpeed));
                        gpsSpeedView.setTextColor((currentSpeed>=maxSpeedThreshold)?0xffff0000:0xffffffff);
					} else {
						gpsSpeedView.setText("-");
					}
                    if (locations[0].hasAltitude()) {
                        // For example, 100 m plus a 12 m calibration with the feet factor gives
                        // 112 * 3.28084 = 367.45, shown as "~367".
                        altitudeView.setText("~" + String.valueOf((int) ((currentAltitude+altitudeCalibration)*altitudeFactor)));
                    } else {
                        altitudeView.setText("-");
                    }

					if (routeBeginTime>0 && pauseFromTime==0) {
						if (routeDrawer==null) {
							Log.e("DirtTracks", "MainActivity3.onReceive() curentRoute==null!?");
							logEvent("MainActivity3.onReceive() curentRoute==null");
						} else {
                            routeDrawer.addPoint(locations[0],locations[1],satelliteMode);
						}
						tripChart().addLocation(locations[0]);
					}
					if (locationListener!=null) {
						// The map's location layer gets the slot chosen by satelliteMode, the same
						// slot the camera uses.
						locationListener.onLocationChanged(locations[!satelliteMode?1:0]);
					}

					// The first fix after onStart zooms to 15; later fixes recenter without
					// zooming, and only when alwaysCenter is on.
					if (fixCount==1) {
						moveToLastPosition(defaultZoom);
					} else if (alwaysCenter){
						moveToLastPosition(-1.0f);
					}
					if (rotateByBearing && locations[0].hasBearing()) {
						rotateCamera(currentBearing);
					}
					// Redraws the red line from the current position to the end of the planned
					// route.
					if (routeHintLine!=null) {
						drawHintLine(new LatLng(latitudes[1], longitudes[1]), lastLatLng);
					}
				}
			}
		};

		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.obvarex.android.dirttracks.positionDisplay");
		localBroadcastManager.registerReceiver(positionReceiver, intentFilter);
	}

	/**
	 * unregister positionBroadcastReceiver.
	 */
	private void unregisterPositionReceiver(){
		localBroadcastManager.unregisterReceiver(positionReceiver);
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private GestureDetector createSettingGestureDetector() {
		return new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
			private SwipeDetector swipeDetector =new SwipeDetector();
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					if (swipeDetector.isHorizontalSwipe(e1,e2,velocityX)) {
						Log.d("DirtTracks","main:setting Swipe left---");
						hidePanel(settingScroll);
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private GestureDetector createDragDetector(final View draggableView) {
		return new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				dragView(draggableView,e1,e2);
				return false;
			}
		});
	}

	private void dragView(View view, MotionEvent event1,MotionEvent event2) {
		// dx and dy run from the down event to the current event and are added to the view's
		// current margins; the new params drop any gravity and zero the right and bottom margins.
		float dx=event2.getX()-event1.getX();
		float dy=event2.getY()-event1.getY();
		FrameLayout.LayoutParams originalParams=(FrameLayout.LayoutParams)view.getLayoutParams();
		FrameLayout.LayoutParams paramsDragging=new FrameLayout.LayoutParams(originalParams.width,originalParams.height);
		paramsDragging.setMargins(originalParams.leftMargin +(int)dx,originalParams.topMargin+(int)dy,0,0);
		view.setLayoutParams(paramsDragging);
	}

	private void showTrackPanel() {
        // An empty list is sized as if it held 10 routes.
        int trackNumber=((ListView)findViewById(R.id.lvRouteList)).getCount();

		Log.d("DirtTracks","----route number:"+trackNumber);
		if (trackNumber==0) trackNumber=10;
		// The width is the screen minus a 40-scaled margin on each side, capped at 360 scaled.
		int w=screenWidth-(int)DirtUtils.scaleByInt(density,40)*2;
		int wMax=(int)DirtUtils.scaleByInt(density,360);
        if (w>wMax)
            w=wMax;
		int margins=(int)DirtUtils.scaleByInt(density,24);
		// The height grows by 95 scaled per route plus 48, for example scaleByInt(density, 333)
		// for 3 routes. It is capped by the map height minus 94 (landscape) or 122 (portrait)
		// scaled, and centered in the space left.
		int h=(int)DirtUtils.scaleByInt(density,trackNumber*95+48);
		int y;
		int hMax;
        // A map height of 100 px or less means it was not measured yet, so the usable screen
        // height is used.
        if (mapHeight<=100)
            mapHeight=screenHeight;
		if (resources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			hMax = mapHeight -(int)DirtUtils.scaleByInt(density,94);
			if (h > hMax)
				h = hMax;
			y = statusOffset +margins+(hMax - h) / 2;
		} else {
			hMax = mapHeight-(int)DirtUtils.scaleByInt(density,122);
			if (h > hMax)
				h = hMax;
			y = margins*2+(hMax - h) / 2;
		}

		Log.d("DirtTracks","=====Height: "+h+","+hMax);
		FrameLayout.LayoutParams paramsMarkerList=new FrameLayout.LayoutParams(w, h);
		paramsMarkerList.setMargins((screenWidth -w)/2, y, 0, 0);
		trackMarkerList.setLayoutParams(paramsMarkerList);
		trackMarkerList.setVisibility(View.VISIBLE);

		// Slides up from the bottom into place over 300 ms.
		TranslateAnimation translateAnim=new TranslateAnimation(0,0,screenHeight-y, 0);
        translateAnim.setDuration(300);
		trackMarkerList.setAnimation(translateAnim);
		translateAnim.startNow();
	}

	/**
	 * The panel is pinned to the start edge and slides in from its own width off-screen. The touch
	 * overlay appears and the action buttons hide until hidePanel closes it.
	 */
	private void showSettingPanel() {
		FrameLayout.LayoutParams originalParams=(FrameLayout.LayoutParams)settingScroll.getLayoutParams();
		FrameLayout.LayoutParams paramsSettingPanel=new FrameLayout.LayoutParams(originalParams.width,originalParams.height, Gravity.START);
		settingScroll.setLayoutParams(paramsSettingPanel);
		settingScroll.setVisibility(View.VISIBLE);
		TranslateAnimation translateAnim=new TranslateAnimation(0-settingWidth,0, 0, 0);
		translateAnim.setDuration(300);
		settingScroll.setAnimation(translateAnim);
        settingsVisible =true;overlayView.setVisibility(View.VISIBLE);
		translateAnim.startNow();

        actionsLayout.setVisibility(View.GONE);
	}

	private void hidePanel(final View panelView) {
		// The panel is parked left of the screen with a negative margin of 1.1 times its width
		// passed through scaleByInt, instead of being set GONE. For the settings panel the overlay
		// and flags are reset as well.
		int panelWidth=(int)DirtUtils.scaleByInt(density,(int)(panelView.getMeasuredWidth()*1.1));
		FrameLayout.LayoutParams originalParams=(FrameLayout.LayoutParams)panelView.getLayoutParams();
        final int destinedMargin=originalParams.leftMargin+panelWidth;
		FrameLayout.LayoutParams paramsSettingPanel=new FrameLayout.LayoutParams(originalParams.width,originalParams.height);
		if (panelView.getId()==R.id.svSetting) {
            settingsVisible =false;
            overlayView.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
        }
		paramsSettingPanel.setMargins(-panelWidth, originalParams.topMargin, 0, 0);
		panelView.setLayoutParams(paramsSettingPanel);
		panelView.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnim=new TranslateAnimation(destinedMargin,0,0,0);
        translateAnim.setDuration(400);
		panelView.setAnimation(translateAnim);
		translateAnim.startNow();
	}

	private void moveToLastPosition(float targetZoom) {
		// A zero pair means no fix has been stored, so the camera stays where it is.
		int positionIndex=!satelliteMode?1:0;
		double lat = latitudes[positionIndex];
		double lng = longitudes[positionIndex];
		if (Math.abs(lat) < 0.000001 && Math.abs(lng) < 0.000001) {
			return;
		}
		moveCamera(new LatLng(lat, lng), targetZoom);
	}

	private void moveCamera(LatLng latLng, float targetZoom) {
		if (map!=null) {
			// A negative zoom keeps the current zoom and only pans.
			if (targetZoom<0) {
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			} else {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,targetZoom));
			}
		}
	}

	private void rotateCamera(float degree) {
		if (map != null) {
			// Bearing 0 only turns the map to north; any other bearing also recenters on the
			// current position.
			if (degree==0.0f) {
				map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition())
						.bearing(degree).build()));
			} else {
				int positionIndex = !satelliteMode ? 1 : 0; //AO choice
				double lat = latitudes[positionIndex];
				double lng = longitudes[positionIndex];
				map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(map.getCameraPosition())
						.target(new LatLng(lat, lng)).bearing(degree).build()));
			}
		}
	}

	private void saveMarker(String name, int colorId) {
		// The time is taken once and used both in the snippet and in the stored record. A blank
		// name leaves the marker untitled.
		long markerTime=System.currentTimeMillis();
        if (pendingMarker==null) return;
        pendingMarker.setIcon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[colorId]));
        if (name!=null && !"".equals(name.trim())) {
			pendingMarker.setTitle(name);
		}
        pendingMarker.setSnippet(DirtUtils.formatRelativeTime(markerTime, 16, true, yesterdayLabel) + DirtUtils.formatLatLngObject(fiveDecimalFormat,pendingMarker.getPosition(),latLngAllowed));
        // The panel stores it, lists it first and keeps it as its overlay. On failure the marker
        // stays on the map but is not tracked, so it can later be neither renamed nor deleted.
        routeMarkerPanel.saveNewMarker(pendingMarker, name, colorId, markerTime);
	}

	private void toggleRecording() {
		// From idle or paused this starts or resumes recording; while recording it pauses.
		switch (recordState) {
			case stateIdle:
			case statePaused:
				startRoute();
				ToastUtils.showToast(context,getString(R.string.routeRecording),Toast.LENGTH_SHORT);
				break;
			case statePlaying:
				pauseRoute();
				ToastUtils.showToast(context,getString(R.string.routePaused),Toast.LENGTH_SHORT);
				break;
			default:
				break;
		}
	}

	private void openRouteSummary() {
		// Any pause still open counts as riding time here; saveRoute closes it first. For example,
		// 5000 m over 1,200,000 ms gives 5000 * 3600 / 1200000 = 15 km/h.
		routeDuration = System.currentTimeMillis() - routeBeginTime - pauseDuration;
		if (routeDuration > 0) {
			routeAvgSpeed = routeDistance * 3600f / routeDuration;
		}
		saveRouteIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed",routeAvgSpeed);
		saveRouteIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeBegin", routeBeginTime);
		startActivityForResult(saveRouteIntent, 101);
	}

	private void togglePositionPanel() {
        positionPanelVisible =!positionPanelVisible;
        if (positionPanelVisible)
            positionPanel.slideIn();
        else
            positionPanel.slideOut();
    }

    /**
     * Slides out only if the panel is shown, then stores the requested state.
     */
    private void setPositionPanelState(boolean visible) {
        if (visible) {
            positionPanel.slideIn();
        } else {
            if (positionPanelVisible)
                positionPanel.slideOut();
        }
        positionPanelVisible=visible;
    }

    private void toggleTrackPanel() {
        trackPanelVisible =!trackPanelVisible;
        if (trackPanelVisible) {
            showTrackPanel();
		} else {
			hidePanel(trackMarkerList);
        }
    }

	private void showIdleButtons() {
        startPauseButton.setImageResource(R.drawable.red_circle_record);
        stopButton.setVisibility(View.GONE);
		showIdleTable();
	}

	private void showRecordingButtons() {
        startPauseButton.setImageResource(R.drawable.ic_action_pause);
        stopButton.setImageResource(R.drawable.ic_action_stop);
        stopButton.setVisibility(View.VISIBLE);
		// startRoute calls this before it sets recordState, so the check sees the previous state:
		// from idle the table switches to its recording layout, and from paused it is left alone.
		if (recordState==stateIdle) {
			showRecordingTable();
		}
	}

	private void showPausedButtons() {
        startPauseButton.setImageResource(R.drawable.red_circle_record);
        stopButton.setImageResource(R.drawable.ic_action_stop);
        stopButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Idle layout: the second column is collapsed, the combined lat/lng label and second longitude
	 * view are used, and the panel slides out.
	 */
	private void showIdleTable() {
		positionTable.setColumnCollapsed(1, true);
		positionTable.setColumnStretchable(0, true);
		latitudeHintView.setText(getString(R.string.latlng));
		longitude2View.setVisibility(View.VISIBLE);
		positionTable.invalidate();

        setPositionPanelState(false);
	}

	/**
	 * Recording layout: both columns are stretched, latitude and longitude get separate rows, and
	 * the panel slides in.
	 */
	private void showRecordingTable() {
        positionTable.setColumnCollapsed(1, false);
		positionTable.setStretchAllColumns(true);
		latitudeHintView.setText(getString(R.string.latitude));
		longitude2View.setVisibility(View.GONE);
        positionTable.invalidate();

        setPositionPanelState(true);
	}

	private void startRoute() {
	    // A new route gets its begin time, a chart start, a table row named from the begin time
	    // and a new line. A paused route only closes its pause.
	    if (recordState==stateIdle) {
            setRouteBeginTime(System.currentTimeMillis());
            tripChart().setRouteBeginTime(routeBeginTime);
		    routeId = routeManager.insertRoute(getString(R.string.routeNameBeginFrom)+ DirtUtils.formatRelativeTime(routeBeginTime, 16, false, yesterdayLabel));
            DirtUtils.setAppLong(this,"ROUTE_ID",routeId);

		    routeDrawer.createPolyline(map,defaultRouteColor,routeLineWidth+2);
        } else if (recordState==statePaused) {
            accumulatePause();
        }
		showRecordingButtons();
		recordState = statePlaying;
		handler.sendEmptyMessage(msgUpdateStats);
		// Resends the service intent with the last interval put into it.
		startService(gpsServiceIntent);
	}

	/**
	 * Each setter persists its value right away, so onCreate can restore the recording state after
	 * the process ends.
	 */
	private void setRouteBeginTime(long time) {
		routeBeginTime=time;
		DirtUtils.setAppLong(this,"ROUTE_BEGIN_TIME",time);
	}

	private void setPauseFromTime(long time) {
		pauseFromTime=time;
		DirtUtils.setAppLong(this,"PAUSE_FROM_TIME",time);
	}

	private void setPauseDuration(long duration) {
		pauseDuration=duration;
		DirtUtils.setAppLong(this,"PAUSE_DURATION",duration);
	}

	private void setRouteDistance(float distance) {
		routeDistance=distance;
		DirtUtils.setAppFloat(this,"ROUTE_DISTANCE",distance);
	}

	private void setMaxSpeed(float speed) {
		maxSpeed=speed;
		DirtUtils.setAppFloat(this,"MAX_SPEED",speed);
	}

	private void accumulatePause() {
		// Needs a route and an open pause. For example, a pause from 10:00:00 to 10:05:00 stores a
		// pause row and adds 300000 ms.
		if (routeId>=0 && pauseFromTime>0) {
			long now=System.currentTimeMillis();
			routeManager.insertRoutePause(routeId,pauseFromTime,now);
			pauseDuration+=(now-pauseFromTime);
			DirtUtils.setAppLong(this,"PAUSE_DURATION",pauseDuration);
			setPauseFromTime(0);
		}
	}

	/**
	 * The pause start is persisted so that a restart comes back paused; the stats loop stops until
	 * recording resumes.
	 */
	private void pauseRoute() {
        recordState = statePaused;
		showPausedButtons();
		handler.removeMessages(msgUpdateStats);
		setPauseFromTime(System.currentTimeMillis());
		startService(gpsServiceIntent);
	}

	private void saveRoute(String routeName, String routeDesc, int routeType1, String routeType2, boolean shareByDefault) {
		// An open pause is closed first, so the duration and average speed leave it out.
		accumulatePause();
		// Average speed is metres times 3600 over milliseconds, which gives km/h.
		routeDuration = System.currentTimeMillis() - routeBeginTime - pauseDuration;
		if (routeDuration > 0) {
			routeAvgSpeed = routeDistance * 3600f / routeDuration;
		}
		// The summary is written before resetRoute, which zeroes every one of these values.
		saveRouteRecord(routeName, routeDesc, routeType1, routeType2, routeBeginTime,shareByDefault);
		routeDrawer.clear();
        clearPhotoMarkers();
		resetRoute();
		startService(gpsServiceIntent);
	}

	private void discardRoute() {
		// The route row is deleted with its id; the counters are then cleared as on save.
		routeManager.deleteRoute(routeId);
		routeDrawer.clear();
        clearPhotoMarkers();
		resetRoute();
		startService(gpsServiceIntent);
	}

	/**
	 * The live trip chart below the map, made when first needed: it shows itself on creation and
	 * when a route begins, and hides on reset.
	 */
	private TripChartController tripChart() {
		if (tripChart==null)
			tripChart=new TripChartController(this, routeBeginTime, "1".equals(distanceUnitPref), false);
		return tripChart;
	}

	private void resetRoute() {
		// Every persisted value is zeroed, so the next onCreate comes back idle; the voice counter
		// restarts too.
		recordState = stateIdle;
		showIdleButtons();
		handler.removeMessages(msgUpdateStats);
		if (tripChart!=null) tripChart.reset();
		setRouteBeginTime(0);
		setPauseFromTime(0);
		setPauseDuration(0);
		setRouteDistance(0.0f);
		setMaxSpeed(0.0f);

		routeDuration = 0;
		routeAvgSpeed = 0;
		DirtUtils.setAppInt(context,"pref_voice_speak_times",0);
	}

	private void saveRouteRecord(String routeName, String routeDesc, int routeType1, String routeType2, long beginTime,boolean shareByDefault) {
		// Closes any pause still open; when saveRoute has already closed it, nothing happens.
		accumulatePause();
		if (routeId >= 0) {
			// A route with no stored positions since its begin time is deleted instead of saved.
			if (routeManager.countPositions(beginTime) <= 0) {
				routeManager.deleteRoute(routeId);
				ToastUtils.showToastResId(context, R.string.noPoints_saveRouteFailed, Toast.LENGTH_SHORT);
			} else {
				routeManager.updateRouteSummary(routeId, routeName, routeDesc, routeType1, routeType2, routeDuration,
						routeDistance, routeAvgSpeed, maxSpeed, System.currentTimeMillis(),0);
				Log.d("DirtTracks", "route saved:" + routeId);
				ToastUtils.showToastResId(context, R.string.routeSaved, Toast.LENGTH_SHORT);
				// The list panel shows the just-saved route.
				routeMarkerPanel.addNewestRoute();
			}
		} else {
			Log.e("DirtTracks","Main:saveRouteAndShare error: No routeId----");
		}
	}

	/**
	 * removes all saved markers from the map.
	 */
	private void clearMarkers() {
		// Before the map is ready the maps do not exist, so there is nothing to clear.
		if (markerToId==null) return;
		for (Marker marker:markerToId.keySet()) {
			marker.remove();
		}
		Log.d("DirtTracks",markerToId.size()+" markers are removed!---");
		markerToId.clear();
		idToMarker.clear();
	}

	private void clearRouteLines() {
        // Removes the planned route, its hint line and the distance/time text.
        navigateResultView.setVisibility(View.GONE);
		if (routeHintLine!=null) {
			routeHintLine.remove();
			routeHintLine=null;
		}
		if (routeLine!=null) {
			routeLine.remove();
			routeLine=null;
		}
	}

    private void clearPhotoMarkers() {
        // Markers from photos taken during the route just saved or discarded.
        if (photoMarkers!=null) {
            for (int i=0;i<photoMarkers.size();i++) {
                photoMarkers.get(i).remove();
            }
            photoMarkers.clear();
        }
    }

	private void loadSavedMarkers() {
		// Only markers made between the display start time from DirtUtils and now are drawn; each
		// one is tracked in both maps.
		long timeLowBound= DirtUtils.getMarkerDisplayStartTime(this);
		ArrayList<MarkerBean> markers=routeManager.listMarkers(timeLowBound, System.currentTimeMillis());
        for (MarkerBean markerBean:markers) {
            Marker marker = addMarker(markerBean);
            markerToId.put(marker, markerBean.getMid());
            idToMarker.put(markerBean.getMid(),marker);
        }
		Log.d("DirtTracks","---Main3:markers length="+markers.size()+",Map length="+markerToId.size());
	}

	private Marker addMarker(MarkerBean markerBean) {
            String title = markerBean.getTitle();
            int colorId = markerBean.getColor();
            // A negative stored color falls back to hue index 0. The snippet carries the time and,
            // when allowed, the coordinates, and info windows are only clickable when the snippet
            // is non-empty.
            colorId = (colorId >= 0) ? colorId : 0;
            LatLng latLng = new LatLng(markerBean.getLatitude(), markerBean.getLongitude());
			Marker marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[colorId])).snippet(DirtUtils.formatRelativeTime(markerBean.getMakeTime(), 16, true, yesterdayLabel) + DirtUtils.formatLatLngObject(fiveDecimalFormat, latLng, latLngAllowed)));
            if (title!=null && !title.trim().equals("")) {
                marker.setTitle(title);
            }
            return marker;
	}

	/**
	 * Draws a marker selected in the list panel and moves the camera to it. The panel keeps it from
	 * then on, so a marker of the same id shown by loadSavedMarkers is taken off first.
	 */
	public Marker drawMarker(MarkerBean markerBean) {
		if (map==null) return null;
		Marker shown=idToMarker.remove(markerBean.getMid());
		if (shown!=null) {
			markerToId.remove(shown);
			shown.remove();
		}
		Marker marker=addMarker(markerBean);
		map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return marker;
	}

	/**
	 * Draws a route selected in the list panel with its direction arrows and zooms to it; null when
	 * the route has no points.
	 */
	public RouteDrawer drawRoute(MyRouteBean route) {
		if (map==null) return null;
		// Steps: load points, stop if there are none, draw the line, zoom to fit, then add segment
		// trace points and direction arrows.
		RouteDrawer drawer=new RouteDrawer(map);
		drawer.setTimeFormat(yesterdayLabel);
		drawer.setSpeedUnits(distanceFactor, speedUnitPref, speedUnitLabel);
		drawer.setWidth(routeLineWidth);
		drawer.setDisplayMode("1", satelliteMode, latLngAllowed);
		drawer.setPoints(routeManager.getRoutePositions(route.getLid()));
		if (drawer.getPointCount()<1) {
			ToastUtils.showToastResId(context, R.string.noPointsInRoute, Toast.LENGTH_SHORT);
			return null;
		}
		drawer.createPolyline(map, routeLineColor, routeLineWidth);
		drawer.zoomToRoute(map, satelliteMode, screenWidth, screenHeight);
		drawer.setTracePoints(routeManager.getRouteSegments(route.getLid()));
		drawer.drawArrows(satelliteMode, latLngAllowed);
		return drawer;
	}

	/**
	 * Closes the list panel so that the route just selected shows on the map.
	 */
	public void gotoMap() {
		if (trackPanelVisible) {
			toggleTrackPanel();
		}
	}

	public void showMessage(String message) {
		ToastUtils.showToast(context, message, Toast.LENGTH_LONG);
	}

	/**
	 * Plans a route through the markers selected in the list panel, from the current position when
	 * it is known (RoutePlanningActivity2 takes a first entry named current_position as the start).
	 */
	private void planThroughMarkers() {
		// Without any selected marker there is no destination, so only a toast is shown.
		if (routeMarkerPanel.countSelectedMarkers()<1) {
			ToastUtils.showToastResId(context, R.string.no_destination, Toast.LENGTH_SHORT);
			return;
		}
		routeMarkerPanel.copySelectedMarkersToApp();
		// The current position goes first, with id -1, only when a fix is known; otherwise the
		// first selected marker is the start.
		if (lastFixTime!=0) {
			MyApplication.markerList.add(0, new MarkerBean(-1L, latitudes[1], longitudes[1],
					getString(R.string.current_position), "", 0, lastFixTime));
		}
		startActivityForResult(new Intent(context, RoutePlanningActivity2.class), 107);
	}

	private void showHelpDialog() {
		// The help text is an HTML string resource rendered with Html.fromHtml.
		AlertDialog helpDialog=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
				.setTitle(R.string.help)
				.setMessage(Html.fromHtml(getString(R.string.ht2727)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		helpDialog.show();
	}

	private boolean isGpsEnabled() {
		boolean result=false;
		try {
			// A failing provider check counts as GPS off.
			result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			result=false;
		}
		return result;
	}

	private void checkGpsEnabled() {
		// Offers the location settings screen when GPS is off; cancel just closes the dialog.
		if (!isGpsEnabled()) {
			AlertDialog customAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
					.setTitle(R.string.gpsLocation)
					.setMessage(R.string.pleaseOpenGps)
					.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			customAlertDialog.show();
		}
	}

	private void updateStats() {
		// Nothing is shown when idle, and the loop ends because no message is sent again.
		if (recordState==stateIdle) return;
		long durationInMiliseconds = System.currentTimeMillis() - routeBeginTime-pauseDuration;

		// Waits until the next whole second of ride time. For example, 65,300 ms waits 700 ms and
		// is shown as "00:01:05".
		long sleepTimePeriod = (1000 - (durationInMiliseconds  % 1000));
		if (durationInMiliseconds > 0) {
			routeAvgSpeed = routeDistance * 3600f / durationInMiliseconds;
		}
	    durationView.setText(formatDuration(durationInMiliseconds));
	    updateDistanceView(routeDistance);
		avgMaxSpeedView.setText(formatSpeedInt(routeAvgSpeed)+"/"+formatSpeedInt(maxSpeed));

		handler.sendEmptyMessageDelayed(msgUpdateStats, sleepTimePeriod);
	}

	private void showProgress(String message) {
		// One dialog is shared: a second call only changes its message, and cancelling clears the
		// field so the next call builds a new one.
		if (progressDialog==null) {
			progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    progressDialog=null;
                }
            });
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.show();
		} else {
			progressDialog.setMessage(message);
		}
	}

	private void dismissProgress() {
		// Dismissing while the activity is finishing is skipped; the field is cleared after any
		// successful or failed dismiss.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.e("DirtTracks", "", e);
			}
			progressDialog = null;
		}
	}

	/**
	 * Converts a period in milliseconds to a String in xx:xx:xx format.
	 *
	 * @param periodInMiliseconds
	 *            the input period to be converted
	 * @return xx:xx:xx formatted string for the input period
	 */
	private static String formatDuration(long periodInMiliseconds) {
		// For example, 3,725,000 ms gives 3725 s, 62 min and 1 h, then 2 min and 5 s remain:
		// "01:02:05". Under an hour, hours are written "00", and beyond 99 hours more digits
		// appear.
		long periodInSeconds = periodInMiliseconds / 1000;
		long periodInMinutes = periodInSeconds / 60;
		long periodInHours = periodInMinutes / 60;

		periodInMinutes = periodInMinutes - (periodInHours * 60);
		periodInSeconds = periodInSeconds - (periodInMinutes * 60)
		                  - (periodInHours * 3600);

		String hoursStr = Long.toString(periodInHours);
		if (hoursStr.length() < 2) {
			hoursStr = "0" + hoursStr;
		}
		String minutesStr = Long.toString(periodInMinutes);
		if (minutesStr.length() < 2) {
			minutesStr = "0" + minutesStr;
		}
		String secondsStr = Long.toString(periodInSeconds);
		if (secondsStr.length() < 2) {
			secondsStr = "0" + secondsStr;
		}
		String formattedTime;
		if (periodInHours > 0) {
			formattedTime = hoursStr + ":" + minutesStr + ":" + secondsStr;
		} else {
			formattedTime = "00:" + minutesStr + ":" + secondsStr;
		}
		return formattedTime;
	}

	private void loadUnitPrefs() {
		// Distance unit "1" is km, "2" miles and "3" nautical miles. Speed unit "2" shows pace in
		// minutes per distance unit; anything else shows a rate.
		distanceUnitPref=DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
		speedUnitPref=DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
		yardsAndMiles=DirtUtils.getDefaultBoolean(this, "pref_yards_and_miles",false);
		Log.d("DirtTracks","Main3:DistanceUnitValue="+distanceUnitPref+", SpeedUnitValue="+speedUnitPref);
		distanceFactor=1.0f;
		altitudeFactor=1.0f;
		distanceUnitLabel="km";
		if ("2".equals(distanceUnitPref)) {
			distanceFactor=0.621371f;
			altitudeFactor=3.28084f;
			distanceUnitLabel="mi";
		} else if ("3".equals(distanceUnitPref)) {
			distanceFactor=0.5399568f;
			altitudeFactor=3.28084f;
			distanceUnitLabel="nm";
		}
		if ("2".equals(speedUnitPref)) {
			speedUnitLabel="min/km";
			if ("2".equals(distanceUnitPref)) speedUnitLabel="min/mi";
			else if ("3".equals(distanceUnitPref)) speedUnitLabel="min/nm";
		} else {
			speedUnitLabel="km/h";
			if ("2".equals(distanceUnitPref)) speedUnitLabel="mi/h";
			else if ("3".equals(distanceUnitPref)) speedUnitLabel="knot";
		}
		distanceUnitView.setText(distanceUnitLabel);
		((TextView)findViewById(R.id.tvSpeedUnit1)).setText(speedUnitLabel);
		((TextView)findViewById(R.id.tvSpeedUnit2)).setText(speedUnitLabel);
		if ("1".equals(distanceUnitPref)) {
			((TextView)findViewById(R.id.tvAltitudeUnit)).setText("m");
		} else {
			((TextView)findViewById(R.id.tvAltitudeUnit)).setText("ft");
		}
	}

    private void updateDistanceView(float distance) {
        // Distances are stored in metres and switch units or decimals at set limits. For example,
        // 850 m shows "850 m", 2500 m "2.50 km" and 12500 m "12.5 km".
        if ("1".equals(distanceUnitPref)) {
            if (distance<1000.0f) {
                distanceUnitView.setText("m");
                distanceView.setText(wholeFormat.format(distance));
            } else if (distance<10000.0f) {
                distanceUnitView.setText("km");
                distanceView.setText(twoDecimalFormat.format(distance/1000.0f));
            } else {
                distanceUnitView.setText("km");
                distanceView.setText(oneDecimalFormat.format(distance/1000.0f));
            }
        } else if ("2".equals(distanceUnitPref)) {
			if (yardsAndMiles) {
				// 1609.34 m is one mile; below it yards are shown, for example 800 m becomes 875
				// yds.
				if (distance<1609.34f) {
					distanceUnitView.setText("yds");
					distanceView.setText(wholeFormat.format(distance*1.0936133f));
				} else if (distance<16093.4f) {
					distanceUnitView.setText("mi");
					distanceView.setText(twoDecimalFormat.format(distance/1000.0f*0.621371f));
				} else {
					distanceUnitView.setText("mi");
					distanceView.setText(oneDecimalFormat.format(distance/1000.0f*0.621371f));
				}
			} else {
				if (distance<16093.4f) {
					distanceUnitView.setText("mi");
					distanceView.setText(twoDecimalFormat.format(distance/1000.0f*0.621371f));
				} else {
					distanceUnitView.setText("mi");
					distanceView.setText(oneDecimalFormat.format(distance/1000.0f*0.621371f));
				}
			}
        } else if ("3".equals(distanceUnitPref)) {
            distanceUnitView.setText("nm");
			// 18520 m is ten nautical miles; below it two decimals are shown.
			if (distance<18520.0f) {
				distanceView.setText(twoDecimalFormat.format(distance/1000.0f*0.5399568f));
			} else {
				distanceView.setText(oneDecimalFormat.format(distance/1000.0f*0.5399568f));
			}
        }
    }

	/**
	 * Same limits as updateDistanceView, with the unit appended; an unknown unit preference gives
	 * "".
	 */
	private String formatDistance(float distance) {
		if ("1".equals(distanceUnitPref)) {
			if (distance<1000.0f) {
				return wholeFormat.format(distance)+"m";
			} else if (distance<10000.0f) {
				return twoDecimalFormat.format(distance/1000.0f)+"km";
			} else {
				return oneDecimalFormat.format(distance/1000.0f)+"km";
			}
		} else if ("2".equals(distanceUnitPref)) {
			if (yardsAndMiles) {
				if (distance<1609.34f) {
					return wholeFormat.format(distance*1.0936133f)+"yds";
				} else if (distance<16093.4f) {
					return twoDecimalFormat.format(distance/1000.0f*0.621371f)+"mi";
				} else {
					return oneDecimalFormat.format(distance/1000.0f*0.621371f)+"mi";
				}
			} else {
				if (distance<16093.4f) {
					return twoDecimalFormat.format(distance/1000.0f*0.621371f)+"mi";
				} else {
					return oneDecimalFormat.format(distance/1000.0f*0.621371f)+"mi";
				}
			}
		} else if ("3".equals(distanceUnitPref)) {
			if (distance<18520.0f) {
				return twoDecimalFormat.format(distance/1000.0f*0.5399568f)+"nm";
			} else {
				return oneDecimalFormat.format(distance/1000.0f*0.5399568f)+"nm";
			}
		}
		return "";
	}

    private String formatSpeed(float speed) {
		if ("2".equals(speedUnitPref)) {
			if (speed < 0.0001f) {
				return "";
			} else {
               	// Pace is 60 divided by the speed in the chosen unit, for example 12 km/h gives
               	// 5.0 min/km. Near-zero speed gives "" instead of dividing by zero.
               	return oneDecimalFormat.format((60.0f / (speed * distanceFactor)));
			}
		} else {
			return oneDecimalFormat.format((speed * distanceFactor));
		}
    }

	/**
	 * Same as formatSpeed, rounded to whole numbers, for the average/maximum label.
	 */
	private String formatSpeedInt(float speed) {
		if ("2".equals(speedUnitPref)) {
			if (speed < 0.0001f) {
				return "";
			} else {
				return wholeFormat.format((60.0f / (speed * distanceFactor)));
			}
		} else {
			return wholeFormat.format((speed * distanceFactor));
		}
	}

	private void restoreRoute() {
		// The line is rebuilt from every stored point since the begin time, and the camera zooms
		// to fit it.
		routeDrawer.createPolyline(map,defaultRouteColor,routeLineWidth+2);
		routeDrawer.setPoints(routeManager.getPositionLatLngs(routeBeginTime, System.currentTimeMillis()));
		routeDrawer.zoomToRoute(map, satelliteMode, screenWidth, screenHeight);
	}

	/**
	 * add the last taken photo as a marker into the map
	 */
    private void addPhotoMarker() {
		// Uses the same slot as the camera, and skips the marker when no position is known or no
		// photo thumbnail can be read.
		int positionIndex=!satelliteMode?1:0;
		double lat = latitudes[positionIndex];
		double lng = longitudes[positionIndex];
		if (Math.abs(lat) < 0.000001 && Math.abs(lng) < 0.000001) {
			return;
		}
        BitmapDescriptor thumbnail= lastPhotoThumbnail();
        if (thumbnail==null) return;
		if (map==null) return;
		Marker marker=map.addMarker(new MarkerOptions().position(new LatLng(lat,lng)).icon(thumbnail));
		if (marker==null) return;
        if (photoMarkers==null)
            photoMarkers=new ArrayList<Marker>();
        photoMarkers.add(marker);
    }

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private BitmapDescriptor lastPhotoThumbnail() {
		// The newest JPEG is found by date taken, then by id, both descending; a "limit" query
		// parameter is also appended. Its micro thumbnail is turned by the stored orientation.
		Uri uri= MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
				.appendQueryParameter("limit", "1")
				.build();
		String[] projection={MediaStore.Images.Media._ID,MediaStore.Images.ImageColumns.ORIENTATION,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_TAKEN};
		Cursor imageCursor= null;
		try {
			imageCursor=contentResolver.query(uri, projection,MediaStore.Images.Media.MIME_TYPE+"='image/jpeg' ", null,
					MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC" + "," +
							MediaStore.Images.ImageColumns._ID + " DESC");
			if (imageCursor==null || !imageCursor.moveToFirst()) {
				return null;
			}
			long id=imageCursor.getLong(0);
			int orientation=imageCursor.getInt(1);
			Log.d("DirtTracks","---last photo:"+imageCursor.getString(2)+",orientation:"+orientation);
			Bitmap rotatedBitmap=DirtUtils.rotateBitmap(MediaStore.Images.Thumbnails.getThumbnail(contentResolver,id, MediaStore.Images.Thumbnails.MICRO_KIND, null),orientation);
			return BitmapDescriptorFactory.fromBitmap(rotatedBitmap);
		} finally {
			// The cursor is closed on every path, including the early null return.
			if (imageCursor!=null) imageCursor.close();
		}
	}

	public void logEvent(String eventName) {
		Bundle arg = new Bundle();
        // Every event carries the device id and the current time.
        arg.putString("aid", DirtUtils.getDeviceId(context));
		arg.putLong("time", System.currentTimeMillis());
		analytics.logEvent(eventName, arg);
	}

	protected void navigate(String mode, String origin, String destination) {
		navigate(mode, origin, destination, "");
	}

	/**
	 * Each directions fetch uses one planning credit (TrackDatabase tGoogleChargePermission: a trial
	 * of 4, 50 per purchase); with none left the user is sent to PayActivity3 instead.
	 */
	private void navigate(String mode, String origin, String destination, String waypoints) {
    	// An empty origin becomes the current position in slot 1 as "lat,lng", and a fix is
    	// required; an empty destination becomes selectedMarker's position.
    	if ("".equals(origin)) {
            if (lastFixTime == 0) {
                ToastUtils.showToastResId(context, R.string.no_location2, Toast.LENGTH_SHORT);
                return;
            }
			origin=Double.toString(latitudes[1])+","+Double.toString(longitudes[1]);
        }
    	if ("".equals(destination)) {
			destination=Double.toString(selectedMarker.getPosition().latitude)+","+Double.toString(selectedMarker.getPosition().longitude);
		}
    	Log.d("DirtTracks","navigate from:" + origin + ", to:" + destination);
		Map<String,String> para=new HashMap<String,String>();
		para.put("DIRECTIONS_SOURCE_LAT", origin);
		para.put("DIRECTIONS_DESTINATION_LAT", destination);
		para.put("DIRECTIONS_MODE", mode);
		para.put("DIRECTIONS_WAYPOINTS", waypoints);
		// The credit check comes after origin and destination are built. One usage row is inserted
		// before the fetch starts, whether or not the fetch later succeeds.
		if (routeManager.getTotalFeatureNumber()<=0) {
			startActivity(new Intent(context, PayActivity3.class));
			return;
		}
		routeManager.insertFeatureUsage("planning", destination);
		new DirectionsTask().execute(para);
    }

	private boolean isInChina() {
		// Without a fix, the decision falls back to whether the default locale is Locale.CHINA.
		if (lastFixTime==0) {
			return Locale.getDefault().equals(Locale.CHINA);
		} else {
			double lat=latitudes[1];
			double lng=longitudes[1];
			// A point inside the outer box counts unless it falls in one of the two excluded
			// boxes. For example, 37.5, 127 lies in the first excluded box and gives false.
			if (lat>18 && lat<54 && lng>73 && lng<135) { //rough border of all China land.
				if (lat>25 && lat <40 && lng>124.4 && lng<135) { //Northeast Asia and Korea
					return false;
				}
				if (lat>21.8 && lat <25.4 && lng>120 && lng<122.1) { //Taiwan
					return false;
				}
				return true;
			}
			return false;
		}
	}

    private void drawRoute(ArrayList<LatLng> mDirections) {
		// Fewer than two points cannot form a line.
		if (mDirections.size() < 2) return;

		// Widths above 3 are drawn one narrower, so 12 becomes 11.
		PolylineOptions rectLine = new PolylineOptions().width((float)(routeLineWidth <= 3 ? routeLineWidth : (routeLineWidth-1)	)).color(Color.BLUE);

		for(int i = 0 ; i < mDirections.size(); i++) {
			rectLine.add(mDirections.get(i));
		}
		if (routeLine!=null) {
			routeLine.remove();
			routeLine=null;
		}
		// Replaces any previous planned line; the end point is kept for the hint line the receiver
		// redraws.
		routeLine =map.addPolyline(rectLine);
		LatLng startLatLng= mDirections.get(0);
		lastLatLng= mDirections.get(mDirections.size() - 1);
		drawHintLine(startLatLng,lastLatLng);
    }

	/**
	 * draw red start-end line
	 * @param start
	 * @param end
	 */
	private void drawHintLine(LatLng start, LatLng end) {
		if (routeHintLine!=null) {
			routeHintLine.remove();
		}
		// A geodesic two-point line; any previous hint line is removed first, so only one exists.
		PolylineOptions options=new PolylineOptions().color(0xffff0000).width(6.0f).geodesic(true);
		routeHintLine=map.addPolyline(options);
		ArrayList<LatLng> points=new ArrayList<LatLng>(2);
		points.add(start);
		points.add(end);
		routeHintLine.setPoints(points);
	}

	private void showRouteInfo(int distance, int duration) {
		// The hour and minute parts are built from seconds. For example, 3900 s shows "1" hour
		// plus "5" minutes, 1800 s shows only "30" minutes, 3600 s only the hour, and 0 s shows
		// "0" minutes.
		int durationHours=duration/3600;
		int durationMinutes=(duration % 3600)/60;
		String hourHint=(durationHours==0)?"":(durationHours+getString(R.string.hour));
		String minuteHint=(durationMinutes==0)?((!"".equals(hourHint))?"":"0"+ getString(R.string.minute)):(durationMinutes+ getString(R.string.minute));
		String modeHint="";
		if ("driving".equals(navigationMode)) {
			modeHint=getString(R.string.drive)+": ";
		} else if ("walking".equals(navigationMode)) {
			modeHint=getString(R.string.walk)+": ";
		} else if ("bicycling".equals(navigationMode)) {
			modeHint=getString(R.string.bike)+": ";
		}
		navigateResultView.setVisibility(View.VISIBLE);
		navigateResultView.setText(modeHint+formatDistance(distance)+", "+hourHint+minuteHint);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items keeps the options menu empty.
        return true;
    }

	/**
	 * Fetches directions on a background thread; any exception is kept in error so the main-thread
	 * callback can show a toast instead.
	 */
	private class DirectionsTask extends AsyncTask<Map<String, String>, Object, Object> {
		private Exception error;
		private String destination;

		public DirectionsTask() {
		}

		@Override
		protected Document doInBackground(Map<String, String>... params) {
			Map<String, String> paramMap= params[0];
			try {
				DirectionsParser parser=new DirectionsParser(isInChina());
				// The destination is kept so that onDirectionsReceived can store it as an address.
				destination=paramMap.get("DIRECTIONS_DESTINATION_LAT");
				return parser.fetchDirections(paramMap.get("DIRECTIONS_SOURCE_LAT"), paramMap.get("DIRECTIONS_DESTINATION_LAT"), paramMap.get("DIRECTIONS_MODE"), paramMap.get("DIRECTIONS_WAYPOINTS"));
			} catch (Exception e) {
				this.error=e;
				return null;
			}
		}

		@Override
		public void onPostExecute(Object document) {
			onDirectionsReceived((Document)document);
		}

		@Override
		public void onPreExecute() {
			// Runs on the main thread before the fetch, showing the shared progress dialog.
			MainActivity4.this.showProgress(MainActivity4.this.getString(R.string.getting_direction));
		}

		/**
		 * Invoked by the directions AsyncTask instance when directions become available.
		 */
		public void onDirectionsReceived(Document domDoc) {
			dismissProgress();
			if (this.error!=null || domDoc == null) {
				ToastUtils.showToastResId(MainActivity4.this.context, R.string.error_when_getting_direction, Toast.LENGTH_SHORT);
			} else {
				ArrayList<LatLng> routePoints= DirectionsParser.getRoutePoints(domDoc);
				if (routePoints.size() < 2) {
					ToastUtils.showToastResId(MainActivity4.this.context, R.string.error_of_no_such_direction, Toast.LENGTH_SHORT);
					return;
				}
				// a destination which is not a "lat,lng" pair is saved as an address.
				String[] latLngStrings = destination.split(",");
				if (latLngStrings.length == 2) {
					boolean notNumeric = false;
					try {
						Double.parseDouble(latLngStrings[0]);
						Double.parseDouble(latLngStrings[1]);
					} catch (Exception e) {
						notNumeric = true;
					}
					if (notNumeric) {
						routeManager.insertAddress(destination);
					}
				} else {
					routeManager.insertAddress(destination);
				}
				drawRoute(routePoints);
				// The bounds come as two corners, latitude and longitude each; the camera fits
				// them with 80 px of padding over 1000 ms.
				double[] bounds = DirectionsParser.getBounds(domDoc);
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(bounds[0], bounds[1]));
				builder.include(new LatLng(bounds[2], bounds[3]));
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80), 1000, null);
				int distance = DirectionsParser.getTotalDistance(domDoc); //meters
				int duration = DirectionsParser.getTotalDuration(domDoc); //seconds
				showRouteInfo(distance, duration);
			}
		}
	}
}
