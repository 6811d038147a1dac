/*
 * Shows one stored route, taken from MyApplication.currentRoute, on a Google map together with its
 * statistics, its saved markers, hint markers from the database, and the photos that
 * DirtUtils.queryPhotos returns for the route's begin and end times. onCreate reads the route and
 * the unit preferences, loads the photos and sizes the thumbnail grid. onMapReady then draws the
 * markers and the route overlay, and onResume attaches the photo adapters. currentIndex is the
 * shared cursor that ties the pager, the thumbnail strip, the share checkbox and the azure photo
 * marker together. The edit, adjust, export and delete screens report back through
 * onActivityResult, and server replies and delayed callbacks arrive through uiHandler and
 * dispatchMessage.
 */
package com.obvarex.android.dirttracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.model.RouteHint;
import com.obvarex.android.dirttracks.io.gpx.GpxExporter;
import com.obvarex.android.dirttracks.io.kml.KmlWriter2;
import com.obvarex.android.dirttracks.io.kmz.KmzWriter;
import com.obvarex.android.dirttracks.io.sync2.GoogleDriveExporter;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for view clicks, the share checkbox and map readiness, so
 * onClick and onCheckedChanged tell their sources apart by view id.
 */
public class RoutePhotoActivity2 extends AppCompatActivity implements
        View.OnClickListener, 
        CompoundButton.OnCheckedChangeListener,
        OnMapReadyCallback {
    /**
     * Result code given to the caller on home, on back and after a delete when routeChanged is
     * set. Otherwise the caller gets RESULT_OK.
     */
    private final int resultRouteChanged = 11;

    private ServerApi routeSync;
    private TrackDatabase routeDb;
    private long routeId;
    /**
     * Set by refreshRoute, by route edits and settings changes, and by a successful delete from
     * the server. Only read when choosing the result code on leaving.
     */
    private boolean routeChanged;
    /**
     * When true, the next onResume skips fillPhotos once and clears the flag. Set by
     * onConfigurationChanged and by onActivityResult, which runs before onResume.
     */
    private boolean needsRefresh;
    /**
     * Read from preferences in onMapReady and passed to every formatLatLng call and to drawArrows.
     * It decides whether coordinates appear in marker snippets.
     */
    private boolean latLngAllowed;
    private boolean progressShown = false;

    private Intent editIntent, chartIntent;
    private String routeName, routeDesc;
    private long shareTime, duration;
    private long[] routeTimes;

    /**
     * Index into photos of the photo on show. fillPhotos resets it to -1, meaning none, and
     * showCurrentPhoto and onCheckedChanged ignore any value outside 0..photos.size()-1.
     */
    private int currentIndex;
    private ArrayList<PhotoBean> photos;
    private int photoCount;
    /**
     * Holds one entry per photo, in the same order as photos. The checkbox updates it in memory
     * alongside the database, and selectedCountText reads it to build the "rank/count" prefix.
     */
    private boolean[] sharedFlags;
    private ContentResolver resolver;

    private float density;
    private int pagerWidth, pagerHeight;
    /**
     * thumbWidth and thumbHeight are both 2/9 of the screen width. thumbStride adds the padding
     * and is the distance from one thumbnail to the next, so a scroll offset divided by it gives a
     * photo index.
     */
    private int thumbWidth, thumbHeight, thumbStride, gapPx;
    private HorizontalScrollView photoStrip;
    private LinearLayout routeInfoPanel;
    private RelativeLayout photoPanel;
    private ViewPager photoPager;
    private ViewPager.OnPageChangeListener pageListener;
    private GridView photoGrid;
    private TextView photoTimeText;

    private TextView speedText, altitudeText, routeNameText, routeDescText;

    /**
     * Message codes that dispatchMessage handles on uiHandler, alongside the literal codes 58, 81,
     * 97, 198 and 199.
     */
    private final int msgRouteOverlay = 91;
    private final int msgDeleteResponse = 92;

    private final int photoPadDp=6;
    /**
     * Zoom used for the first, world-wide camera position set in onMapReady, before any route is
     * drawn.
     */
    private final float defaultZoom = 1.0f;

    private final int pagerCount = 5;

    private LayoutInflater inflater;
    private Resources resources;
    private GoogleMap map = null;
    private SupportMapFragment mapFragment;
    private UiSettings uiSettings;
    private DecimalFormat wholeFormat,oneDecimalFormat,twoDecimalFormat,coordFormat;
    private View progressOverlay;
    private ProgressBar progressBar;

    private String currentPhotoPath = "";
    private double photoLat, photoLng;
    private long photoTakeTime, photoTakeTimeMs;

    private String speedUnit, speedLabel;
    private String distanceUnit, distanceLabel;
    private boolean yardsAndMiles;
    /**
     * Its parity picks the zoom on each ibZoom tap: odd counts zoom out to 5, even counts return
     * to zoomLevel.
     */
    private int zoomToggle=0;
    /**
     * zoomLevel and focusLatLng are overwritten by message 81 with the camera reached after the
     * route is zoomed to. Until then the zoom button uses 15 and the current camera target.
     */
    private float zoomLevel=15.0f;
    private LatLng focusLatLng;
    /**
     * distanceFactor converts km-based values to the chosen unit (0.621371 for miles, 0.5399568
     * for nautical miles). altitudeFactor is 3.28084 for either non-metric unit.
     */
    private float distanceFactor,altitudeFactor;
    private int mapWidth,mapHeight;

    private int lineWidth;               // user defined line width
    private float distance, maxSpeed, avgSpeed;

    private int arrowFrequency, speedThreshold;
    private int stopSeconds, speedExceed, altitudeExceed;

    private AdView adView;
    private boolean showAd;
    private InterstitialAdManager interstitialAd;

    /**
     * onPause disconnects it and an OK result for request 1001 reconnects it. Both steps run only
     * when it is non-null.
     */
    public GoogleApiClient apiClient;
    
    /**
     * Given to routeSync in onCreate, and posted to by bindRouteOverlay for message 81. It holds
     * the activity only weakly, through MessageHandler.
     */
    public final Handler uiHandler = new MessageHandler(this);

    private FirebaseAnalytics analytics;
    private Context appContext;
    private Activity activity;
    private RouteDrawer routeOverlay = null;
    private Marker photoMarker = null;
    /**
     * Holds only the hint markers from addPhotoMarkers, so they can be removed before each redraw.
     * The azure photo marker and the saved route markers are kept elsewhere or not kept at all.
     */
    private List<Marker> markers;

    private MyRouteBean routeBean;

    // implements View.OnClickListener
    @Override
    public void onClick(View view) {
        // btnSwitch closes the full-size photo view and brings back the route info and thumbnail
        // strip. It undoes what a grid tap does.
        if (view.getId() == R.id.btnSwitch) {
            photoPanel.setVisibility(View.GONE);

            routeInfoPanel.setVisibility(View.VISIBLE);
            photoStrip.setVisibility(View.VISIBLE);

        } else if (view.getId() == R.id.ibSatellite) {
            if (map == null) return;
            // cycle normal -> satellite -> terrain -> normal
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            } else if(map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if(view.getId() == R.id.ibZoom) {
            if(map == null) return;
            LatLng position = (focusLatLng == null) ? map.getCameraPosition().target : focusLatLng;
            // Example: zoomToggle starts at 0. The first tap makes it 1 (odd) and zooms out to 5,
            // the second makes it 2 (even) and returns to zoomLevel, and so on.
            float zoom = (++zoomToggle % 2 == 0) ? zoomLevel : 5.0f;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        } else if(view.getId() == R.id.llRouteInfo) {
            // Tapping the info panel toggles the detail lines. The speed line's visibility decides
            // which way the toggle goes.
            if(speedText.getVisibility() == View.VISIBLE) {
                speedText.setVisibility(View.GONE);
                altitudeText.setVisibility(View.GONE);
                routeNameText.setVisibility(View.GONE);
                routeDescText.setVisibility(View.GONE);
            } else {
                speedText.setVisibility(View.VISIBLE);
                altitudeText.setVisibility(View.VISIBLE);
                // Name and description come back only when non-blank, the same test
                // loadRouteDetails uses to hide them.
                routeNameText.setVisibility((routeName != null && !"".equals(routeName.trim()))?View.VISIBLE:View.GONE);
                routeDescText.setVisibility((routeDesc != null && !"".equals(routeDesc.trim()))?View.VISIBLE:View.GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // updatePhotoInfo calls setChecked whenever the photo changes, and that also fires this
        // listener. Only a real tap leaves the button pressed, so programmatic changes stop here
        // and nothing is written to the database.
        if(!compoundButton.isPressed()) return;
        if(compoundButton.getId()==R.id.cbxShare) {
            if(currentIndex < 0 || currentIndex>=photos.size()) return;
            // The flag is updated before the text is built because selectedCountText counts from
            // sharedFlags. Example: flags [true,false,true] at index 2 give "2/2    " followed by
            // the time.
            sharedFlags[currentIndex] = isChecked;
            photoTimeText.setText(new StringBuilder(30)
                    .append(isChecked?selectedCountText(currentIndex):"")
                    .append(DirtUtils.formatTimestamp(photoTakeTime,16))
                    .toString());
            // Sharing is stored per file path, so the same photo keeps its state when it turns up
            // in another route's range.
            routeDb.insertLocalPhotoShared(currentPhotoPath,isChecked);
        }
    }
    // implements OnMapReadyCallback
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("DirtTracks","---map ready------");
        map = googleMap;
        // A null map cannot draw anything, so the activity tells the user and closes.
        if(map != null) {
            uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setCompassEnabled(true);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setMapToolbarEnabled(true);
            // Move the camera instantly, unzoomed...
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24, -40), defaultZoom));
            // Listeners and the info window adapter are attached before any marker is added, so
            // every marker uses the adapter.
            bindMapListeners();
            latLngAllowed = DirtUtils.getDefaultBoolean(this, "pref_latitude_longitude_allowed", false);
            DirtUtils.setInfoWindowAdapter(this, map, latLngAllowed);
            // routeTimes is only allocated in onCreate once a valid route has been found, so null
            // means there is no route to draw. createRouteOverlay must run before refreshRoute,
            // which dereferences routeOverlay.
            if (routeTimes != null) {
                addRouteMarkers();
                createRouteOverlay();
                refreshRoute();
            }
        } else {
            Log.e("DirtTracks", "Google map = null, app will exit------");
            showSnackbar("Please upgrade Google Play and Google Map first, then try once more.");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is forced before setContentView so the layout and strings inflate in English.
        if(MyApplication.alwaysEnglish) {
            DirtUtils.forceEnglishLocale(this);
        }
        Log.d("DirtTracks","RPA2: onCreate---");
        appContext = this;
        activity = this;

        // The class lookup checks that the Maps library classes can be loaded before the map
        // layout that needs them is inflated.
        try {
            Class.forName("com.google.android.gms.maps.SupportMapFragment");
            Log.d("DirtTracks","Main:Class MapFragment installed---");
        } catch(Exception e){
            Log.e("DirtTracks", "No Google Map! program will exit.");
            showSnackbarRes(R.string.please_install_google_map);
            finish();
        }
        setContentView(R.layout.activity_route_photo23);
        // check for google service
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        // When Play services are missing or outdated, the platform's resolution dialog is shown in
        // a dialog fragment. Without a dialog the activity just finishes.
        if(result != ConnectionResult.SUCCESS) {
            Log.d("DirtTracks","Main:GooglePlayServices is NOT Available---X---");
            Dialog errorDialog = apiAvailability.getErrorDialog(this, result, 11);
            if(errorDialog != null) {
                Log.d("DirtTracks","Main:errorDialog ----------");
                CustomDialogFragment errorFragment = new CustomDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "DirtTracks");
            } else {
                Log.d("DirtTracks","Main:errorDialog = null, app will finish------");
                finish();
            }
        } else {
            Log.d("DirtTracks","Main:GooglePlayServices is Available---");
        }

        // From Lollipop on, the window draws its own status bar background so the app colour can
        // be set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // The map arrives later through onMapReady. Everything that needs the map waits for that
        // callback.
        mapFragment.getMapAsync(this);

        resources = getResources();
        resolver = getContentResolver();
        inflater = getLayoutInflater();

        // Server replies come back as messages on uiHandler, handled in dispatchMessage.
        routeSync = new ServerApi(this);
        routeSync.setHandler(uiHandler);

        // Opened for the activity's whole life and closed in onDestroy. Every database call below
        // relies on it being open.
        routeDb = new TrackDatabase(this);
        routeDb.open();
        
        // Swiping the pager moves currentIndex and refreshes the time text, checkbox and map
        // marker for the new photo.
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                updatePhotoInfo();
                showCurrentPhoto();
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
            @Override
            public void onPageScrolled(int i, float v, int i1) {}
        };
        
        photoStrip = (HorizontalScrollView) findViewById(R.id.hsvSmallPhoto);
        routeInfoPanel = (LinearLayout) findViewById(R.id.llRouteInfo);
        photoPanel = (RelativeLayout) findViewById(R.id.rlPhotos);

        // The full-size photo panel stays hidden until a thumbnail is tapped.
        photoPanel.setVisibility(View.GONE);

        photoTimeText = (TextView) findViewById(R.id.tvPhotoTime);
        photoPager = (ViewPager) findViewById(R.id.vpPhoto);
        photoPager.addOnPageChangeListener(pageListener);

        photoGrid = (GridView) findViewById(R.id.gvPhoto);

        speedText = (TextView) findViewById(R.id.tvRouteSpeed);
        altitudeText = (TextView) findViewById(R.id.tvRouteAltitude);
        routeNameText = (TextView) findViewById(R.id.tvRouteName);
        routeDescText = (TextView) findViewById(R.id.tvRouteDesc);
        
        routeInfoPanel.setOnClickListener(this);
        findViewById(R.id.ibSatellite).setOnClickListener(this);
        findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.cbxShare)).setOnCheckedChangeListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressOverlay = findViewById(R.id.flProgress);

        routeBean = MyApplication.currentRoute;

        // Without a current route, or with the -1 id, there is nothing to show and the activity
        // closes.
        if (routeBean == null || routeBean.getLid() == -1) {
            finish();
        } else {
            routeId = routeBean.getLid();
            if (routeId == -1) {finish();return;}
            wholeFormat = new DecimalFormat("##0");
            oneDecimalFormat = new DecimalFormat("##0.0");
            twoDecimalFormat = new DecimalFormat("##0.00");
            coordFormat = new DecimalFormat("##0.00000");
            // Units and number formats must exist before loadRouteDetails, because it calls
            // updateRouteInfo, which formats distance and speed with them. routeTimes is allocated
            // first for the same reason, since loadRouteDetails writes into it.
            loadUnitPrefs();
            routeTimes = new long[2];
            loadRouteDetails();

            // The edit intent carries the route's name, share time, description and type as they
            // are now. Each menu item adds its own action_type extra just before launching it.
            editIntent = new Intent(appContext, LongPressRouteListActivity.class);
            editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action","action_longpress_routelist");
            editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", routeName);
            editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", shareTime);
            editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", routeDesc);
            editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", routeBean.getRouteType());

            // Both chart screens share these extras. routeTimes is passed as the array, holding
            // begin and end.
            chartIntent = new Intent(appContext, SpeedAltitudeChartActivity.class);
            chartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime", routeTimes);
            chartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", routeName);
            chartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed", avgSpeed);

            needsRefresh = false;
            routeChanged = false;
            // The width comes from the preference, read as a string. A value that does not parse
            // is logged and lineWidth keeps the earlier assignment.
            lineWidth = 18;
            String lw = DirtUtils.getDefaultString(this, "pref_route_line_width", "12");
            try {
                lineWidth = Integer.valueOf(lw);
                Log.d("DirtTracks","RPA2:RouteLineWidth:" + lineWidth);
            } catch(NumberFormatException e) {
                Log.e("DirtTracks","",e);
            }

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
            // The pager and the map both span the full screen width. Example: 1080 px wide gives
            // thumbnails of 1080*2/9 = 240 px square.
            pagerWidth = mapWidth = dm.widthPixels;
            mapHeight = dm.heightPixels - (int)DirtUtils.scaleByInt(density, 50);
            pagerHeight = mapHeight-(int)DirtUtils.scaleByInt(density, 24);
            thumbWidth = thumbHeight = pagerWidth*2/9;
            gapPx = (int)DirtUtils.scaleByInt(density, 12);

            adView = (AdView) findViewById(R.id.ad);
            // The banner is only considered in portrait, and further down only when the route has
            // no photos, because the thumbnail strip and the banner take the same space.
            showAd = DirtUtils.shouldShowAds(this) && Math.random() < 1;
            showAd &= getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // The photo count just computed is written back to the route, so the stored count
            // matches what this screen finds.
            loadPhotos(routeTimes[0], routeTimes[1]);
            routeDb.setRoutePhotoCount(routeId, photoCount);

            // With no photos the strip is hidden. If the banner shows, mapHeight shrinks by its
            // height so zoomToRoute fits the route into the visible area.
            if (photos == null || photoCount <= 0) {
                photoStrip.setVisibility(View.GONE);
                if (showAd) {
                    adView.setVisibility(View.VISIBLE);
                    adView.setAdListener(new InterstitialAdListener(this));
                    adView.loadAd(new AdRequest.Builder().build());

                    Log.d("DirtTracks", "RPA2: AdViews---");
                    mapHeight -= (int) DirtUtils.scaleByInt(density, 50);
                } else {
                    adView.setVisibility(View.GONE);
                    Log.d("DirtTracks", "RPA2: No AdViews--");
                }
            } else {
                photoStrip.setVisibility(View.VISIBLE);

                // With photos the banner is turned off, and showAd false also skips the adView
                // resume, pause and destroy calls later.
                showAd = false;
                adView.setVisibility(View.GONE);
                Log.d("DirtTracks", "RPA2: No AdViews----");

                int edge = (int)DirtUtils.scaleByInt(density, photoPadDp);
                thumbStride = thumbWidth + edge;

                // The grid is one row as wide as all thumbnails. Example: 6 photos, thumbWidth 240
                // and edge 18 give 6*258 = 1548 px, wider than a 1080 px screen, so the strip
                // scrolls. mapHeight loses the strip's height.
                final int width = photoCount * (thumbWidth + edge);
                final int height = thumbHeight + gapPx;
                final int itemSize = thumbWidth;
                mapHeight -= height;

                // With four photos or fewer the row fits the screen, so its container wraps its
                // content and is centred.
                if(photoCount<=4) {
                    FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rlp.gravity = Gravity.CENTER_HORIZONTAL;
                    findViewById(R.id.llSmallPhoto).setLayoutParams(rlp);
                }
                LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(width, height);

                photoGrid.setLayoutParams(glp);
                photoGrid.setColumnWidth(itemSize);
                photoGrid.setHorizontalSpacing(edge);
                photoGrid.setStretchMode(GridView.NO_STRETCH);
                photoGrid.setNumColumns(photoCount);
                photoGrid.setSelector(new ColorDrawable(Color.GRAY));
                // Tapping a thumbnail switches to the pager view and opens it at the same index.
                // updatePhotoInfo and showCurrentPhoto are called here as well as from the page
                // listener because setCurrentItem on the current page does not report a new
                // selection.
                photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        Log.d("DirtTracks", "photo:" + pos + " clicked---");
                        routeInfoPanel.setVisibility(View.GONE);
                        photoStrip.setVisibility(View.GONE);
                        photoPanel.setVisibility(View.VISIBLE);
                        currentIndex = pos;
                        photoPager.setCurrentItem(pos);
                        updatePhotoInfo();
                        showCurrentPhoto();
                    }
                });

                // While the strip is dragged, its scroll offset picks the photo to mark on the
                // map. Example: thumbStride 258 and scrollX 600 give index 2. Returning false lets
                // the scroll view carry on scrolling.
                photoStrip.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                if (currentIndex != view.getScrollX()/thumbStride) {
                                    currentIndex = view.getScrollX()/thumbStride;
                                    showCurrentPhoto();
                                }
                                break;
                            default:break;
                        }
                        return false;
                    }
                });
                // Picasso's fetch warms its cache with the first photo at pager size, so the first
                // page can open from cache.
                Picasso.get().load(new File(photos.get(0).getPath())).resize(pagerWidth,pagerHeight).centerInside().fetch();
            }
            interstitialAd = null;
            // The interstitial is prepared here and shown from onPause once the activity is
            // finishing.
            if(DirtUtils.shouldShowAds(this)) {
                interstitialAd = new InterstitialAdManager(this,0.5);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activeScreen = 20;
        if(showAd) adView.resume();
        logAnalyticsEvent("resume_view_my_track");
        Log.d("DirtTracks","RPA2: onResume---");
        // A refresh already happened in onActivityResult, or the configuration changed, so the
        // adapters are not rebuilt this time.
        if (needsRefresh) {
            needsRefresh = false;
            return;
        }
        // Rebuilding the adapters reloads every page and thumbnail and resets currentIndex to -1.
        fillPhotos();
    }

    @Override
    public void onPause() {
        MyApplication.activeScreen = -100;
        Log.d("DirtTracks","RoutePhoto2:onPause-------------");
        if(showAd) adView.pause();
        if(apiClient != null) apiClient.disconnect();
        super.onPause();
        // The interstitial is only shown when the user is leaving this screen, not on every pause.
        if(isFinishing() && interstitialAd != null) {
            Log.d("DirtTracks","display Interstitial Ad-----");
            interstitialAd.showAd();
        }
    }

    @Override
    public void onDestroy() {
        if(showAd) adView.destroy();
        super.onDestroy();
        Log.d("DirtTracks","RoutePhoto2: onDestroy---");
        // The page listener is removed and the database closed here, which matches the open in
        // onCreate.
        photoPager.removeOnPageChangeListener(pageListener);
        if (routeDb != null) {
            routeDb.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DirtTracks","RoutePhoto2:onActivityResult---");
        MyApplication.activeScreen = 20;
        String message;
        int result;
        Bundle bundle = null;
        if(data != null)
            bundle = data.getExtras();

        // Request codes 1001 and 104 continue into the result-code switch below.
        if (requestCode == 1001) {
            // On success the Google API client reconnects, unless it is already connecting or
            // connected.
            if (resultCode == RESULT_OK) {
                Log.d("DirtTracks", "REQUEST_CODE_RESOLUTION ok---");
                if(apiClient != null && !apiClient.isConnecting() && !apiClient.isConnected())
                    apiClient.connect();
            } else {
                Log.d("DirtTracks", "REQUEST_CODE_RESOLUTION not ok:" + resultCode);
            }
        } else if (requestCode == 109) {
            // The gallery may have deleted photos, so they are read again. Its back arrow (result
            // 10) hands back the photo last shown there.
            needsRefresh = true;
            // needsRefresh makes the following onResume skip its own fillPhotos, because the
            // adapters are rebuilt here with the reloaded list. setCurrentItem then fires the page
            // listener for the returned index.
            loadPhotos(routeTimes[0], routeTimes[1]);
            fillPhotos();
            if (resultCode == 10)
                photoPager.setCurrentItem(data.getIntExtra("com.obvarex.android.dirttracks.photoIndex", 0));
            return;
        } else if (requestCode == 191) {
            // the Drive sign-in an export started: once signed in, the export goes on
            if (!GoogleDriveExporter.resumeAfterSignIn(resultCode, data)) hideProgress();
            return;
        } else if (requestCode != 104) {
            return;
        }
        // the resolution result also goes through the result codes below
        needsRefresh = true;
        // Each result code comes from the edit screen started with request 104. RESULT_CANCELED
        // changes nothing.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            // Deletes the route and every marker inside its time range. The caller gets
            // resultRouteChanged even when no row was removed.
            case 3:
                // Markers are removed by the route's time range, which is read before finish. The
                // snackbar and list flag only follow when a route row was actually removed.
                result = routeDb.deleteRoute(routeId);
                int deleteMarkerCount = routeDb.deleteMarkersInRange(routeTimes[0],routeTimes[1]);
                if(result>0) {
                    message = getString(R.string.routeDeleted) + routeName;
                    showSnackbar(message);
                    Log.d("DirtTracks","route(" + routeName + ") is deleted,  "+deleteMarkerCount+" markers deleted.");
                    MyApplication.routeListChanged = true;
                }
                setResult(resultRouteChanged);
                finish();
                break;
            case 4:
                String routeNewName = bundle.getString("com.obvarex.android.dirttracks.intentExtraName_routeName");
                String routeNewDesc = bundle.getString("com.obvarex.android.dirttracks.intentExtraName_routeDesc");
                int routeType = bundle.getInt("com.obvarex.android.dirttracks.intentExtraName_routeType1");
                String routeType2 = bundle.getString("com.obvarex.android.dirttracks.intentExtraName_routeType2");
                long newBegin = bundle.getLong("com.obvarex.android.dirttracks.intentExtraName_routeBegin");
                long newEnd = bundle.getLong("com.obvarex.android.dirttracks.intentExtraName_routeEnd");

                // An empty new name leaves the route unchanged and only shows a hint.
                if ("".equals(routeNewName)) {
                    showSnackbarRes(R.string.giveRouteNameHint);
                    Log.d("DirtTracks","route name is empty, No need to rename.");
                } else {
                    // A route with a duration under 1000 only gets its name, description and type
                    // updated. The same cut-off hides the speed line in updateRouteInfo.
                    if(duration < 1000) {
                        routeDb.updateRouteInfo(routeId,routeNewName,routeNewDesc,routeType);
                        message = "Only route name and desc can be edited to such route.";
                        showSnackbar(message);
                        MyApplication.routeListChanged = true;
                        long srid = routeBean.getSrid();
                        // The shared copy on the server is updated only for a route whose srid is
                        // above 1000.
                        if(srid > 1000)
                            routeSync.updateSharedRoute(srid,DirtUtils.getDeviceId(appContext),routeNewName,routeNewDesc,routeType);
                        MyApplication.currentRoute = routeDb.getRoute(routeId);
                        routeBean = MyApplication.currentRoute;
                        loadRouteDetails();
                    } else {
                        // For a timed route the new begin and end times are stored together with
                        // the photo count in that range. The overlay is then reset, or created if
                        // the map had no overlay yet, and redrawn from the updated positions.
                        int thld = MyApplication.currentRoute.getSpeedThreshold();
                        int numOfPhotos = DirtUtils.countPhotos(resolver, newBegin, newEnd);
                        routeDb.finishRoute(routeId, routeNewName, routeNewDesc, routeType, routeType2,
                                newBegin, newEnd, thld, numOfPhotos);
                        MyApplication.routeListChanged = true;
                        if (routeOverlay != null) {
                            routeOverlay.reset();
                        } else {
                            createRouteOverlay();
                        }
                        refreshRoute();
                        routeChanged = true;
                        long srid = routeBean.getSrid();
                        if(srid > 1000)
                            routeSync.updateSharedRoute(srid,DirtUtils.getDeviceId(appContext),routeNewName,routeNewDesc,routeType);
                        // The route is read back from the database so routeBean,
                        // MyApplication.currentRoute and the displayed details all match the
                        // stored record.
                        MyApplication.currentRoute = routeDb.getRoute(routeId);
                        routeBean = MyApplication.currentRoute;
                        loadRouteDetails();
                        // When the photo count in the new range differs from the list on screen,
                        // the photos are reloaded and the grid is sized again with the same
                        // arithmetic as in onCreate.
                        boolean countMismatched = photos != null && (numOfPhotos != photos.size());
                        if(countMismatched) {
                            loadPhotos(newBegin, newEnd);
                            int edge = (int)DirtUtils.scaleByInt(density, photoPadDp);
                            thumbStride = thumbWidth + edge;
                            final int width = (thumbWidth + edge) * numOfPhotos;
                            final int height = thumbHeight + gapPx;
                            final int itemSize = thumbWidth;

                            if(numOfPhotos<=4) {
                                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                rlp.gravity = Gravity.CENTER_HORIZONTAL;
                                findViewById(R.id.llSmallPhoto).setLayoutParams(rlp);
                            }
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

                            photoGrid.setLayoutParams(lp);
                            photoGrid.setColumnWidth(itemSize);
                            photoGrid.setHorizontalSpacing(edge);
                            photoGrid.setStretchMode(GridView.NO_STRETCH);
                            photoGrid.setNumColumns(numOfPhotos);
                            photoGrid.setSelector(new ColorDrawable(Color.GRAY));
                            fillPhotos();
                        }
                    }
                }
                break;
            case 8:
                // The export screen returns a format and a destination. An unknown format writes
                // nothing to the phone and falls back to the gpx suffix for Drive.
                String exportType = data.getExtras().getString("com.obvarex.android.dirttracks.exportType");
                String exportTo = data.getExtras().getString("com.obvarex.android.dirttracks.exportTo");
                Log.d("DirtTracks","export type:"+exportType + ", to:" + exportTo);
                if(exportTo.equals("PHONE")) {
                    if("GPX".equals(exportType)) {
                        logAnalyticsEvent("ExportGpxToLocal");
                        GpxExporter.export(RoutePhotoActivity2.this, routeDb);
                    } else if("KML".equals(exportType)) {
                        logAnalyticsEvent("ExportKmlToLocal");
                        KmlWriter2 kw = new KmlWriter2(this, routeDb);
                        kw.writeKml();
                        kw.close();
                    } else if("KMZ".equals(exportType)) {
                        logAnalyticsEvent("ExportKmzToLocal");
                        KmzWriter kmzWriter = new KmzWriter(activity, routeDb);
                        kmzWriter.startWriting();
                    }
                } else if(exportTo.equals("GOOGLEDRIVE")) {
                    String suffix = "gpx";
                    if("GPX".equals(exportType)) {
                        suffix = "gpx";
                        logAnalyticsEvent("ExportGpxToDrive");
                    } else if("KML".equals(exportType)) {
                        suffix = "kml";
                        logAnalyticsEvent("ExportKmlToDrive");
                    } else if("KMZ".equals(exportType)) {
                        suffix = "kmz";
                        logAnalyticsEvent("ExportKmzToDrive");
                    }
                    GoogleDriveExporter googleDriveExporter = new GoogleDriveExporter(activity, routeDb, suffix);
                    googleDriveExporter.export();
                }
                break;
            case 9:
                stopSeconds = bundle.getInt("com.obvarex.android.dirttracks.stopSeconds");
                speedExceed = bundle.getInt("com.obvarex.android.dirttracks.speedExceed");
                altitudeExceed = bundle.getInt("com.obvarex.android.dirttracks.altitudeExceed");
                speedThreshold = bundle.getInt("com.obvarex.android.dirttracks.speedThreshold");
                // The returned value is a position in the arrow_display_frequency2_arrays
                // resource. The stored frequency is the array entry at that position.
                arrowFrequency = getResources().getIntArray(R.array.arrow_display_frequency2_arrays)[bundle.getInt("com.obvarex.android.dirttracks.arrowFrequency")];
                Log.d("DirtTracks","speed threshold:"+speedThreshold+", frequency:"+arrowFrequency);
                // The new settings go both into the in-memory route and into the database, and the
                // overlay is redrawn with them.
                MyApplication.currentRoute.setArrowFrequency(arrowFrequency);
                MyApplication.currentRoute.setSpeedThreshold(speedThreshold);
                long routeLid = MyApplication.currentRoute.getLid();
                routeDb.updateRouteSettings(routeLid,arrowFrequency,speedThreshold,stopSeconds,speedExceed, altitudeExceed);
                MyApplication.routeListChanged = true;
                routeChanged = true;
                if (routeOverlay != null) {
                    routeOverlay.reset();
                } else {
                    createRouteOverlay();
                }
                refreshRoute();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("DirtTracks","RoutePhoto2: :onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        // The configuration change does not rebuild the photo adapters. The flag makes the next
        // onResume leave them as they are.
        needsRefresh = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route_photo2_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.miSpeedChart:
                startActivity(chartIntent);
                return true;
            case R.id.miSpeedOnlyChart:
                // The speed-only chart also draws the routeSpeed extra as the average.
                startActivity(new Intent(chartIntent).setClass(activity, SpeedChartActivity.class));
                return true;
            case R.id.miPhotos:
                // PhotoActivity gets begin time, end time and the current photo index in one long
                // array. -1, meaning none selected, becomes 0. Its result comes back under request
                // 109.
                startActivityForResult(new Intent(activity, PhotoActivity.class).putExtra("com.obvarex.android.dirttracks.photoParams",
                        new long[]{routeTimes[0], routeTimes[1], Math.max(currentIndex, 0)}), 109);
                return true;
            case R.id.miFollow:
                // Switches the recording screen to the local route before opening it.
                MyApplication.recordState = RouteVisibility.LOCAL;
                startActivity(new Intent(activity,MainActivity4.class));
                return true;
            case R.id.miEdit:
                // The same editIntent serves edit, adjust, export and delete. Only the action_type
                // extra, overwritten each time, tells the edit screen what to do, and all four
                // report back under request 104.
                editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type", "edit");
                startActivityForResult(editIntent, 104);
                return true;
            case R.id.miAdjust:
                editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type", "adjust");
                startActivityForResult(editIntent, 104);
                return true;
            case R.id.miExport:
                // Without any feature permission the reward screen opens instead of the export
                // choice.
                if (!DirtUtils.hasAnyPermission(activity)) {
                    startActivity(new Intent(activity,RewardActivity.class));
                } else {
                    editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type", "export");
                    startActivityForResult(editIntent, 104);
                }
                return true;
            case R.id.miShare:
                Intent detailIntent = new Intent(activity, RouteShareActivity.class);
                detailIntent.putExtra("com.obvarex.android.dirttracks.routeSrid", routeBean.getSrid());
                startActivity(detailIntent);
                return true;
            case R.id.miDelete:
                editIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type", "delete");
                startActivityForResult(editIntent, 104);
                return true;
            case R.id.miDeleteFromInternet:
                if (!DirtUtils.hasAnyPermission(appContext)) {
                    startActivity(new Intent(appContext,RewardActivity.class));
                } else {
                    // Deletion from the server needs confirmation and a network connection. One
                    // feature permission is consumed just before the request, and the reply
                    // arrives as msgDeleteResponse.
                    new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AppTheme))
                            .setTitle(R.string.delete_from_internet)
                            .setMessage(routeBean.getRouteName())
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!DirtUtils.isNetworkConnected(appContext)) {
                                        showSnackbarRes(R.string.connect_to_interent);
                                    } else {
                                        DirtUtils.consumeFeaturePermission(appContext);
                                        routeSync.deleteMySharedRoute(DirtUtils.getDeviceId(appContext),
                                                routeBean.getSrid());
                                    }
                                }
                            }).create().show();
                }
                return true;
            case android.R.id.home:
                // Leaving by the up arrow returns the same result as the back button.
                if(routeChanged)
                    setResult(resultRouteChanged);
                else
                    setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // resultRouteChanged tells the caller the route was edited, redrawn or unshared, so it can
        // reload its list.
        if(routeChanged)
            setResult(resultRouteChanged);
        else
            setResult(RESULT_OK);
        super.onBackPressed();
    }

    /*** My Methods ***/
    private void logAnalyticsEvent(String eventName) {
        // Each event carries the device id and the current time in milliseconds.
        Bundle bundle = new Bundle();
        bundle.putString("aid",DirtUtils.getDeviceId(appContext));
        bundle.putLong("time",System.currentTimeMillis());
        analytics.logEvent(eventName,bundle);
    }
    
    private void bindMapListeners() {
        // Returning false keeps the map's default marker tap: centre on the marker and open its
        // info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {return false;}
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if(marker.getSnippet() != null && !"".equals(marker.getSnippet())) return;
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) { }
        });
    }

    private void loadRouteDetails() {
        // Copies the route record into fields. Called in onCreate and again after each edit, after
        // MyApplication.currentRoute has been reloaded.
        routeTimes[0]   = routeBean.getBeginTime();
        routeTimes[1]   = routeBean.getEndTime();
        routeName       = routeBean.getRouteName();
        routeDesc       = routeBean.getRouteDesc();
        avgSpeed        = routeBean.getAverageSpeed();
        maxSpeed        = routeBean.getMaxSpeed();
        shareTime       = routeBean.getShareTime();
        distance        = routeBean.getDistance();
        duration        = routeBean.getDuration();
        arrowFrequency  = routeBean.getArrowFrequency();
        speedThreshold  = routeBean.getSpeedThreshold();

        // These three thresholds are app-wide preferences, not per-route values. An
        // onActivityResult case 9 overrides them in memory until the next call here.
        stopSeconds = DirtUtils.getAppInt(appContext, "pref_stop_seconds", 0);
        speedExceed = DirtUtils.getAppInt(appContext, "pref_speed_exceed", 0);
        altitudeExceed = DirtUtils.getAppInt(appContext, "pref_altitude_exceed", 0);

        updateRouteInfo();

        // A blank name or description hides its line. A non-blank one sets the text but does not
        // make the line visible again if it was hidden earlier.
        if(routeName != null && !"".equals(routeName.trim())) {
            TextView nameText = (TextView) findViewById(R.id.tvRouteName);
            nameText.setText(routeName);
        } else {
            findViewById(R.id.tvRouteName).setVisibility(View.GONE);
        }
        if(routeDesc != null && !"".equals(routeDesc.trim())) {
            TextView descText = (TextView) findViewById(R.id.tvRouteDesc);
            descText.setText(routeDesc);
        } else {
            findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
        }
    }

    private void createRouteOverlay() {
        // The overlay takes its speed units from loadUnitPrefs, so units must be loaded before the
        // map is ready.
        routeOverlay = new RouteDrawer(map);
        routeOverlay.setSpeedUnits(distanceFactor, speedUnit, speedLabel);
    }

    private void refreshRoute() {
        // Positions are reloaded on every call, so a reset overlay picks up changed begin and end
        // times. The distance and speed shown then come from MyApplication.currentRoute rather
        // than routeBean.
        routeOverlay.setPoints(routeDb.getRoutePositions(routeId));
        updateAltitudeText();
        bindRouteOverlay(routeOverlay);
        distance = MyApplication.currentRoute.getDistance();
        maxSpeed = MyApplication.currentRoute.getMaxSpeed();
        avgSpeed = MyApplication.currentRoute.getAverageSpeed();
        if(distance>0) updateRouteInfo();
        // Any redraw marks the route as changed, including the first one from onMapReady, so the
        // caller then always gets resultRouteChanged.
        routeChanged = true;
        addPhotoMarkers();
    }

    private void bindRouteOverlay(RouteDrawer routeDrawer) {
        boolean isSatellite = DirtUtils.getAppBoolean(this, "pref_is_satellite", false);
        // A route without points gets only a snackbar. Arrows and trace points are still set up
        // below.
        if (routeDrawer.getPointCount()<1) {
            showSnackbarRes(R.string.noPointsInRoute);
        } else {
            int color = DirtUtils.getAppInt(this, "pref_route_line_color", DirtUtils.colorBlue);
            routeDrawer.createPolyline(map, color, lineWidth);
            // mapWidth and mapHeight have already been reduced by the banner or thumbnail strip,
            // so the route fits the part of the map left visible.
            routeDrawer.zoomToRoute(map, isSatellite, mapWidth, mapHeight);
        }
        // remember the camera once the route has been drawn
        uiHandler.sendEmptyMessageDelayed(81,800);
        // The trace segments must be set before drawArrows, which draws from them.
        routeDrawer.setTracePoints(routeDb.getRouteSegments(routeId));
        routeDrawer.drawArrows(isSatellite, latLngAllowed);
    }

    private void addRouteMarkers() {
        ArrayList<MarkerBean> markerList = routeDb.listMarkers(routeTimes[0],routeTimes[1]);
        Log.d("DirtTracks","Marker count:"+markerList.size());
        for(MarkerBean item:markerList) {
            double latitude = item.getLatitude();
            double longitude = item.getLongitude();
            int colorIndex = item.getColor();
            String label = item.getTitle();
            long mkTime = item.getMakeTime();
            // A negative colour index falls back to the first hue, and larger ones wrap around.
            // Example: with 10 hues, colour 13 uses hue 3.
            int hueIndex = (colorIndex<0) ? 0 : colorIndex%DirtUtils.hues.length;
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[hueIndex]))
                    .title(label)
                    .snippet(DirtUtils.formatTimestamp(mkTime,16)
                            +DirtUtils.formatLatLng(coordFormat,(float)latitude,(float)longitude,latLngAllowed)));
        }
    }

    private void addPhotoMarkers() {
        // Previous hint markers are taken off the map first, so a redraw after an edit leaves no
        // stale ones behind.
        if (markers == null || markers.size() <= 0) {
            markers = new ArrayList<>();
        } else {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
        }

        // The hints depend on the distance unit, the route's time range and the stop, speed and
        // altitude thresholds, so changing any of these needs a redraw.
        SparseArray<ArrayList<RouteHint>> hints = routeDb.getRouteHints(distanceUnit, routeTimes[0], routeTimes[1],
                stopSeconds, speedExceed, altitudeExceed);

        // Groups are looked up by keys 0 to size-1. Group 1 is rose, group 2 violet, and all
        // others orange.
        for (int i = 0; i < hints.size(); i++) {
            ArrayList<RouteHint> element = hints.get(i);
            BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
            if (i == 1) {
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE);
            } else if (i == 2) {
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
            }
            for (int k = 0; k < element.size(); k++) {
                RouteHint hint = element.get(k);
                MarkerOptions opt = new MarkerOptions()
                        .position(hint.getLatLng()).icon(icon).title(hint.getTitle()).snippet(hint.getSnippet());
                Marker marker = map.addMarker(opt);
                markers.add(marker);
            }
        }
    }

    private void updateAltitudeText() {
        // A value of -9999 in MyApplication.altitudeStart hides the altitude line altogether.
        if (MyApplication.altitudeStart == -9999.0f) {
            findViewById(R.id.tvRouteAltitude).setVisibility(View.GONE);
        } else {
            TextView altitudeText = (TextView) findViewById(R.id.tvRouteAltitude);
            altitudeText.setText(
                    getString(R.string.track_altitutde_info,
                            formatAltitude(MyApplication.altitudeGain),
                            formatAltitude(MyApplication.altitudeLoss),
                            formatAltitude(MyApplication.altitudeMax),
                            formatAltitude(MyApplication.altitudeMin)));
        }
    }

    /**
     * No photos leave an empty list (queryPhotos gives null) and photoCount 0, and sharedFlags is
     * not rebuilt. Otherwise sharedFlags lines up index by index with photos.
     */
    private void loadPhotos(long beginTime, long endTime) {
        Log.d("DirtTracks","RPA2: getAllPhotosAndLocations---");
        // A null result is replaced by an empty list, so later code can call photos.size() without
        // a null check.
        photos = DirtUtils.queryPhotos(resolver,beginTime,endTime);
        if(photos == null) photos = new ArrayList<>();
        photoCount = photos.size();
        if(photoCount<1) return;
        sharedFlags = new boolean[photoCount];
        for(int i=0;i<photoCount;i++) {
            String path = photos.get(i).getPath();
            // The shared state is read per file path from the database, in the same order as
            // photos.
            sharedFlags[i] = routeDb.isPhotoShared(path);
        }

        // Called after the flags are built. Each PhotoBean gets the location showCurrentPhoto
        // later reads.
        routeDb.assignPhotoLocations(beginTime, endTime, photos);
    }

    private void fillPhotos() {
        Log.d("DirtTracks","RPA2: fillPhotos---");
        if(photos != null || photoCount > 0) {
            // The pager and the grid get new adapters over the same list. After a reload this
            // drops pages that show photos no longer in the list.
            PhotoPagerAdapter myPagerAdapter = new PhotoPagerAdapter(photos);
            photoPager.setAdapter(myPagerAdapter);

            PhotoThumbAdapter photoThumbAdapter = new PhotoThumbAdapter(photos);
            photoGrid.setAdapter(photoThumbAdapter);

            // No photo counts as selected after a rebuild until the user swipes, taps or scrolls
            // the strip.
            currentIndex = -1;
        }
    }

    private PhotoBean currentPhoto;
    private void showCurrentPhoto() {
        if(currentIndex < 0 || currentIndex >= photos.size()) return;

        // The photo's take time and coordinates are copied into fields so the marker snippet is
        // built from the photo on show.
        currentPhoto = photos.get(currentIndex);

        photoLat = currentPhoto.getLatitude();
        photoLng = currentPhoto.getLongitude();
        photoTakeTimeMs = currentPhoto.getTakeTime();

        LatLng position = new LatLng(photoLat,photoLng);

        // One azure marker is created on first use and then moved. It is only created once the map
        // exists.
        if(photoMarker == null) {
            if(map != null) {
                photoMarker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                        .snippet(DirtUtils.formatTimestamp(photoTakeTimeMs,16)
                                +DirtUtils.formatLatLng(coordFormat,(float)photoLat,(float)photoLng,latLngAllowed)));
            }
        } else {
            photoMarker.setPosition(position);
            photoMarker.setSnippet(DirtUtils.formatTimestamp(photoTakeTimeMs,16)
                    +DirtUtils.formatLatLng(coordFormat,(float)photoLat,(float)photoLng,latLngAllowed));
            // Hiding and showing the info window again redraws it with the new snippet.
            photoMarker.hideInfoWindow();
            photoMarker.showInfoWindow();
        }

        // The camera only pans, keeping the user's zoom level.
        if(map != null) map.animateCamera(CameraUpdateFactory.newLatLng(position));
    }

    private void updatePhotoInfo() {
        // No bounds check here. Callers only pass positions that come from the pager or the grid.
        PhotoBean photo = photos.get(currentIndex);
        currentPhotoPath = photo.getPath();
        photoTakeTime = photo.getTakeTime();
        boolean isShared = routeDb.isPhotoShared(currentPhotoPath);
        // The prefix shows the photo's rank among the shared ones only when this photo is shared.
        // The checkbox is set without a tap, so onCheckedChanged ignores it.
        photoTimeText.setText(new StringBuilder(30)
                .append(isShared?selectedCountText(currentIndex):"")
                .append(DirtUtils.formatTimestamp(photoTakeTime,16))
                .toString());
        ((CheckBox)findViewById(R.id.cbxShare)).setChecked(isShared);
    }

    /**
     * Pages are not reused. Each one is inflated on demand and removed in destroyItem.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<PhotoBean> photos;
        public PhotoPagerAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every page holds its own ZoomImageView, and the image is scaled to fit inside the
            // pager size with its aspect ratio kept.
            View zoomLayout = LayoutInflater.from(appContext).inflate(R.layout.zoom_image_layout, null);
            ZoomImageView imageView = (ZoomImageView)zoomLayout.findViewById(R.id.zoom_image_view);
            Picasso.get().load(new File(photos.get(position).getPath())).resize(pagerWidth, pagerHeight).centerInside().into(imageView);
            container.addView(zoomLayout);
            return zoomLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Caches the thumbnail ImageView in the row's tag so reused rows skip findViewById.
     */
    class ThumbHolder {
        ImageView thumbView;
    }

    public class PhotoThumbAdapter extends BaseAdapter {
        ArrayList<PhotoBean> photos;

        public PhotoThumbAdapter(ArrayList<PhotoBean> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ThumbHolder thumbHolder;
            // Recycled views reuse their holder. New ones are inflated and tagged.
            if (view == null) {
                view = inflater.inflate(R.layout.small_photo_wall_layout, null);
                thumbHolder = new ThumbHolder();
                thumbHolder.thumbView = (ImageView) view.findViewById(R.id.ivSmallPhoto);
                view.setTag(thumbHolder);
            } else {
                thumbHolder = (ThumbHolder)view.getTag();
            }
            // Thumbnails are cropped to fill the square cell, unlike the pager, which fits the
            // whole photo.
            Picasso.get().load(new File(RoutePhotoActivity2.this.photos.get(position).getPath())).resize(thumbWidth, thumbHeight).centerCrop().into(thumbHolder.thumbView);
            return view;
        }
    }

    private void handleDeleteResponse(Message msg) {
        ResponseBean response = (ResponseBean) msg.obj;
        // Success needs error code 0 and at least one affected record. Without an open database
        // the local record is left alone and no message is shown.
        if (response.getErrorCode() == 0 && response.getRecordsNumber() > 0) {
            if (routeDb != null && routeDb.isOpen()) {
                routeDb.deleteSharedRoute(routeBean.getLid(), routeBean.getSrid());
                // The route is no longer shared here nor, after the result, in the list.
                routeBean.setSrid(0);
                routeChanged = true;
                showSnackbarRes(R.string.succeed_delete_from_internet);
            }
        } else {
            showSnackbarRes(R.string.error_delete_from_internet);
        }
    }

    private String selectedCountText(int index) {
        int rank=0, count=0;
        // With no flags there is no prefix. Otherwise rank counts shared photos up to and
        // including index, and count counts all shared photos.
        if(sharedFlags == null | sharedFlags.length<=0) return "";
        for(int i=0;i<sharedFlags.length;i++) {
            if(i<=index && sharedFlags[i]) {rank++;}
            if(sharedFlags[i]) count++;
        }
        // Example: flags [true,false,true,true] at index 2 give rank 2 and count 3, so "2/3    ".
        // A zero rank or count gives an empty prefix.
        return (rank<=0 || count<=0) ? "" : rank+"/"+count+"    ";
    }

    private void loadUnitPrefs() {
        distanceUnit = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
        speedUnit = DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean(this, "pref_yards_and_miles", false);

        Log.d("DirtTracks", "RLA:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);

        // Unit "1", and any value other than "2" or "3", means metres and kilometres.
        distanceFactor = 1;
        altitudeFactor = 1;
        distanceLabel = "km";
        if ("2".equals(distanceUnit)) {
            distanceFactor = 0.621371f;
            altitudeFactor = 3.28084f;
            distanceLabel = "mi";
        } else if("3".equals(distanceUnit)) {
            distanceFactor = 0.5399568f;
            altitudeFactor = 3.28084f;
            distanceLabel = "nm";
        }
        // Speed unit "2" is a pace in minutes per distance unit. Any other value is a plain speed
        // in km/h, mi/h or knots, depending on the distance unit.
        if ("2".equals(speedUnit)) {
            speedLabel = "min/km";
            if ("2".equals(distanceUnit))
                speedLabel = "min/mi";
            else if ("3".equals(distanceUnit))
                speedLabel = "min/nm";
        } else {
            speedLabel = "km/h";
            if ("2".equals(distanceUnit))
                speedLabel = "mi/h";
            else if ("3".equals(distanceUnit))
                speedLabel = "knot";
        }
    }

    private void updateRouteInfo() {
        ((TextView)findViewById(R.id.tvRouteTime)).setText(
                DirtUtils.formatTimestamp(routeTimes[0],19)
                        + "   " + formatDistance(distance)
                        + "   " + DirtUtils.formatElapsedTime(duration));
        // Below 1000 the duration counts as too short for speeds, so the speed line is hidden
        // instead.
        if (duration < 1000) {
            findViewById(R.id.tvRouteSpeed).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.tvRouteSpeed)).setText(
                    getString(R.string.route_speed_info,
                            formatSpeed(avgSpeed),
                            formatSpeed(maxSpeed)));
        }
    }

    private String formatDistance(float distance) {
        String text = "";

        // Distance is in metres. Example, metric: 850 gives "850m", 4321 gives "4.32km" and 12345
        // gives "12.3km". An unknown unit gives an empty string.
        if("1".equals(distanceUnit)) {
            if (distance < 1000.0f) {
                text = wholeFormat.format(distance) + "m";
            } else if(distance < 10000.0f) {
                text = twoDecimalFormat.format(distance/1000.0f) + "km";
            } else {
                text = oneDecimalFormat.format(distance/1000.0f) + "km";
            }
        } else if("2".equals(distanceUnit)) {
            // With yards enabled, anything under one mile shows in yards. Example: 1000 m times
            // 1.0936133 gives "1094yds".
            if(yardsAndMiles) {
                if(distance < 1609.34f) {
                    text = wholeFormat.format(distance * 1.0936133f) + "yds";
                } else if(distance < 16093.4f) {
                    text = twoDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                } else {
                    text = oneDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                }
            } else {
                if(distance < 16093.4f) {
                    text = twoDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                } else {
                    text = oneDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                }
            }
        } else if("3".equals(distanceUnit)) {
            // Nautical miles show two decimals below 10 nm (18520 m) and one decimal above that.
            if(distance < 18520.0f) {
                text = twoDecimalFormat.format(distance / 1000.0f * 0.5399568f) + "nm";
            } else {
                text = oneDecimalFormat.format(distance / 1000.0f * 0.5399568f) + "nm";
            }
        }
        return text;
    }

    protected String formatSpeed(float speed) {
        if("2".equals(speedUnit)) {
            // A near-zero speed would divide by zero in the pace, so it shows as empty. Example:
            // speed 12 with factor 1 gives 60/12, "5.0min/km".
            if(speed < 0.0001f) {
                return "";
            } else {
                return oneDecimalFormat.format(60/(speed * distanceFactor)) + speedLabel;
            }
        } else {
            return oneDecimalFormat.format(speed * distanceFactor) + speedLabel;
        }
    }

    protected String formatAltitude(float altitude) {
        // Only unit "2" shows feet. Example: 100 m gives "328ft". Every other unit shows whole
        // metres.
        if("2".equals(distanceUnit)) {
            return wholeFormat.format(altitude * 3.28084f) + "ft";
        } else {
            return wholeFormat.format(altitude) + "m";
        }
    }

    public void showSnackbarRes(int resId) {
        Snackbar.make(findViewById(R.id.constraintLayout), resId, Snackbar.LENGTH_SHORT).show();
    }

    public void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.constraintLayout), message, Snackbar.LENGTH_SHORT).show();
    }

    public void showProgress(String message) {
        // The overlay is set up only on the first call. Later calls just replace the message. Its
        // empty click listener takes taps so the views below stay untouched while work runs.
        if(!progressShown) {
            progressOverlay.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressShown = true;
            progressOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { }
            });
        }
        TextView tv = (TextView) findViewById(R.id.tvProgressMessage);
        tv.setText(message);
    }

    public void hideProgress() {
        // The bar is filled to 100 but the overlay stays up. It closes on the user's next tap,
        // which also clears progressShown.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
        progressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DirtTracks", "RouteListActivity: flProgress.onClick()===");
                progressOverlay.setVisibility(View.GONE);
                progressShown = false;
            }
        });
    }
    
    /**
     * The weak reference means a message still queued does not keep a closed activity in memory.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference activityRef;
        
        public MessageHandler(RoutePhotoActivity2 activity) {
            activityRef = new WeakReference(activity);
        }
        
        @Override
        public void handleMessage(Message message) {
            // A message that arrives after the activity has been collected is only logged.
            RoutePhotoActivity2 activity = (RoutePhotoActivity2)activityRef.get();
            if(activity != null) {
                activity.dispatchMessage(message);
            } else {
                Log.e("DirtTracks", "RPA2: WeakReference is GCed====");
            }
        }
    }

    /**
     * Message 58 is ignored on purpose. msgRouteOverlay expects a RouteDrawer in obj.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case 58:
                break;
            case msgDeleteResponse:
                handleDeleteResponse(message);
                break;
            case 198:
                showSnackbarRes(R.string.parse_response_error);
                break;
            case 199:
                showSnackbarRes(R.string.network_error);
                break;
            case msgRouteOverlay:
                // The overlay to draw travels in message.obj and is bound like the activity's own
                // overlay.
                RouteDrawer routeOverlay = (RouteDrawer) message.obj;
                bindRouteOverlay(routeOverlay);
                break;
            case 81:
                // remember the current camera for the zoom toggle
                if (map != null) {
                    zoomLevel = map.getCameraPosition().zoom;
                    focusLatLng = map.getCameraPosition().target;
                }
                break;
            case 97:
                // Message 97 ends the progress display, leaving the overlay for the user to
                // dismiss.
                hideProgress();
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + message.what);
                break;
        }
    }

}
