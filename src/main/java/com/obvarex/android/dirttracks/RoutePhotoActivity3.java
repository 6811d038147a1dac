/*
 * Shows one shared route: a Google map with its track, markers and photo positions, a thumbnail
 * strip, a full-screen photo pager, and star, review, share, follow and delete actions. onCreate
 * reads the route from MyApplication.currentSharedRoute, then either loads photos from the local
 * TrackDatabase at once or asks ServerApi for the route detail. Server replies arrive on
 * MessageHandler and run through dispatchMessage on the main thread. A downloaded detail is
 * written to the database on a worker thread, and message 69 then draws the route and loads the
 * photos. Thumbnail taps, pager swipes and strip scrolls all set currentPhotoIndex and call
 * showCurrentPhoto, which moves one shared marker.
 */
package com.obvarex.android.dirttracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.MemoryPolicy;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;
import com.obvarex.android.dirttracks.util.GzipUtils;
import com.obvarex.util.ServerAddress;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示分享的路线活动
 */
public class RoutePhotoActivity3 extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback{
	/**
	 * Returned to the caller through setResult when the route has been deleted, and also passed as
	 * the request code of the Play services error dialog in onCreate.
	 */
	private final int deletedResultCode=11;
	/**
	 * setupThumbnails compares photoCount with thumbColumnLimit-2, so a strip of at most 4 photos
	 * is centred rather than left-aligned.
	 */
	private final int thumbColumnLimit=6;
	private int screenWidth;
	private int mapHeight;
	private int photoWidth;
	private int photoHeight;
	private int smallPhotoWidth;
	private int smallPhotoHeight;
	private final float minScale=1.0f;
	/**
	 * The zoom button alternates between this level on odd presses and defaultZoom on even
	 * presses.
	 */
	private final int zoomInLevel=5;
	private GoogleMap googleMap=null;
	private int zoomToggleCount=0;
	/**
	 * Starts at 15 and is replaced by message 81 with the zoom the camera holds about 800 ms after
	 * showRouteOnMap has fitted the route.
	 */
	private float defaultZoom=15.0f;
    /**
     * Receives ServerApi replies and the worker thread's message 69. Every message is handled on
     * the main thread through dispatchMessage.
     */
    private final Handler handler=new MessageHandler(this);
	private ArrayList<PhotoBean> photoList;
	private LayoutInflater layoutInflater;
	private Marker currentMarker=null;
	/**
	 * Read once in onCreate. It decides between loading photos at once and downloading the route,
	 * and onMapReady uses it to decide whether to draw the route.
	 */
	private int localPositionCount;//本地数据库中是否保存着这套路线的坐标，0为没有，其它为有，这个值也表示坐标数量；
	private boolean starred;
	/**
	 * The starred state at onCreate. onStop sends a rating only when the current state differs
	 * from it, so starring and then unstarring sends nothing.
	 */
	private boolean savedStarred;
	private int stars;
	private TextView starsText;
	private TextView reviewsText;
	private int photoCount;//照片数量
	/**
	 * An index into photoList. It stays -1 until a photo is chosen, and showCurrentPhoto ignores
	 * any value outside the list.
	 */
	private int currentPhotoIndex;//当前显示照片的ID
	private long srid;
	private TrackDatabase dbHelper;
	private Intent routeIntent;
	private Context context;
	private ConnectivityManager cManager;
	private ServerApi routeService;
    private String routeName;
    private String routeDesc;
	private SharedRouteBean routeBean;
	private HorizontalScrollView thumbScroll;
	private LinearLayout routeInfoLayout;
	private RelativeLayout photoViewerLayout;
	private GridView thumbGrid;
	private TextView photoTimeView;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private ViewPager photoPager;
	private ImageView starImage;
	private float density;
	private int lineWidth;
	private int lineColor;
	private RouteDrawer mapOverlayHelper;
	private boolean satelliteEnabled;
	private String routeKey;
    private DecimalFormat integerFormat;
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat coordFormat;
    private boolean latLngAllowed;
    /**
     * Stays null until message 81 records the camera target. From then on the zoom button centres
     * on this point instead of the current camera target.
     */
    private LatLng lastLatLng;
    private AdView adView;
    private boolean showAds;
	/**
	 * The horizontal distance from one thumbnail to the next, in pixels. The strip's touch
	 * listener divides the scroll offset by it to find the photo under the left edge.
	 */
	private int photoStride;
	private InterstitialAdManager interstitialAd;
    private FirebaseAnalytics analytics;

    /**
     * Multiplier from kilometres to the chosen distance unit, set by loadUnitSettings and handed
     * to RouteDrawer for speed labels.
     */
    private float distanceFactor;
    private float feetFactor;
    private String distanceUnitLabel;
    private String speedUnitLabel;
    private String distanceUnitValue;
    private String speedUnitValue;
    private boolean yardsAndMiles;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below are ordered: views and listeners are bound before the route fields are
		// read, and the unit formats are built before formatDistance is first called.
		super.onCreate(savedInstanceState);
        Log.d("DirtTracks", "RPA3: onCreate---");
        this.context=this;

        try {
            // Probes for the Maps fragment class. finish() only schedules the close, so the rest
            // of onCreate still runs after the toast.
            Class.forName("com.google.android.gms.maps.SupportMapFragment");
        } catch (Exception e) {
            Log.e("DirtTracks", "No Google Map! program will exit.");
            ToastUtils.showToastResId(context, R.string.please_install_google_map, Toast.LENGTH_SHORT);
            this.finish();
        }
        if(MyApplication.alwaysEnglish) {
            DirtUtils.forceEnglishLocale(this);
        }
        setContentView(R.layout.activity_route_photo3);

        analytics = FirebaseAnalytics.getInstance(this);
        this.cManager =(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ServerApi posts its replies to this activity's handler, so it has to be set before
        // requestRouteDetail, rateRoute or deleteMySharedRoute are called.
        this.routeService = new ServerApi(context);
        this.routeService.setHandler(handler);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int availabilityResult = apiAvailability.isGooglePlayServicesAvailable(this);
        // When Play services is unavailable, the platform error dialog is shown through
        // CustomDialogFragment. If no dialog exists for the result, the activity finishes.
        if(availabilityResult != ConnectionResult.SUCCESS){
            Log.d("DirtTracks", "Main:GooglePlayServices is NOT Available---X---");
            @SuppressWarnings("deprecation")
            final Dialog errorDialog = apiAvailability.getErrorDialog(this, availabilityResult, deletedResultCode);
            if(errorDialog != null) {
                Log.d("DirtTracks", "RPA3:errorDialog ----------");
                CustomDialogFragment customDialogFragment = new CustomDialogFragment();
                customDialogFragment.setDialog(errorDialog);
                customDialogFragment.show(getSupportFragmentManager(), "DirtTracks");
            } else {
                Log.d("DirtTracks", "RPA3:errorDialog = null, app will finish------");
                finish();
            }
        }

        // Status bar colouring is only available from Lollipop on, so older devices keep the
        // theme's bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // 初始化地图视图
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		Resources resources = getResources();
		layoutInflater = getLayoutInflater();

        this.dbHelper=new TrackDatabase(this);
        this.dbHelper.open();

		// A pager swipe to another page updates the counter line and moves the photo marker, the
		// same way a thumbnail tap does.
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				RoutePhotoActivity3.this.currentPhotoIndex=position;
				int numberOfPhoto=position+1;
				// Builds the viewer caption; for position 2 of 7 photos it reads "3/7" followed by
				// six spaces and the take time from DirtUtils.formatTimestamp with style 16.
				RoutePhotoActivity3.this.photoTimeView.setText((new StringBuilder(30)).append(numberOfPhoto).append("/").append(RoutePhotoActivity3.this.photoCount).append("      ").append(DirtUtils.formatTimestamp(photoList.get(position).getTakeTime(), 16)).toString());
				showCurrentPhoto();
			}
		};

		thumbScroll = (HorizontalScrollView) findViewById(R.id.hsvSmallPhoto);
		routeInfoLayout = (LinearLayout) findViewById(R.id.llRouteInfo);
		photoViewerLayout = (RelativeLayout) findViewById(R.id.rlPhotos);
		// The full-screen viewer stays hidden until a thumbnail is tapped. btnSwitch hides it
		// again and brings back the route info and the strip.
		photoViewerLayout.setVisibility(View.GONE);
		photoTimeView = (TextView) findViewById(R.id.tvPhotoTime);
		photoPager = (ViewPager) findViewById(R.id.vpPhoto);
		photoPager.addOnPageChangeListener(pageChangeListener);
        thumbGrid = (GridView) findViewById(R.id.gvPhoto);
        starImage=(ImageView) findViewById(R.id.ivStar);
        starsText = (TextView) findViewById(R.id.tvStars);
        reviewsText = (TextView) findViewById(R.id.tvReviews);
		findViewById(R.id.ibSatellite).setOnClickListener(this);
		findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);
		findViewById(R.id.llStar).setOnClickListener(this);
        findViewById(R.id.llReview).setOnClickListener(this);

		// The caller has to store the route in MyApplication.currentSharedRoute before starting
		// this activity. A null route or an srid of -1 closes the screen before any data is
		// loaded.
		this.routeBean = MyApplication.currentSharedRoute;
        if (this.routeBean == null) {
			finish();
			return;
		} else {
			this.srid=this.routeBean.getSrid();
			if (srid==-1) {
				finish();
				return;
			} else {
				// -1 means no photo is selected, so showCurrentPhoto does nothing until a tap or
				// swipe sets a real index.
				currentPhotoIndex=-1;
				routeName=this.routeBean.getRouteName();
				routeDesc=this.routeBean.getRouteDesc();
                this.routeKey = DirtUtils.getShareLink(srid);
				long[] routeTimes = {routeBean.getBeginTime(), routeBean.getEndTime()};
				long shareTime = routeBean.getShareTime();
				float length = routeBean.getDistance();
				long duration = routeBean.getDuration();
                String myName=routeBean.getMyName();

                this.integerFormat = new DecimalFormat("##0");
                this.oneDecimalFormat = new DecimalFormat("##0.0");
                this.twoDecimalFormat = new DecimalFormat("##0.00");
                this.coordFormat = new DecimalFormat("##0.00000");
                loadUnitSettings();

                TextView trTimeTextView = (TextView) findViewById(R.id.tvRouteTime);
				// Shows begin time with style 19, distance in the user's unit and elapsed time,
				// separated by three spaces. loadUnitSettings must have run first so
				// formatDistance knows the unit.
				trTimeTextView.setText(DirtUtils.formatTimestamp(routeTimes[0], 19) + "   " + formatDistance(length) + "   " + DirtUtils.formatElapsedTime(duration));
                // Name, author and description are hidden when null or blank instead of showing an
                // empty line.
                if(null!=routeName && !"".equals(routeName.trim())){
                    ((TextView) findViewById(R.id.tvRouteName)).setText(routeName);
                }else{
                    findViewById(R.id.tvRouteName).setVisibility(View.GONE);
                }
                if(null!=myName&&!"".equals(myName.trim())){
                    ((TextView) findViewById(R.id.tvRouteAuthor)).setText(myName);
                }else{
                    findViewById(R.id.tvRouteAuthor).setVisibility(View.GONE);
                }
                if(null!=routeDesc&&!"".equals(routeDesc.trim())){
                    ((TextView) findViewById(R.id.tvRouteDesc)).setText(routeDesc);
                }else{
                    findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
                }
                // The star state comes from MyApplication.sharedRouteStarred, not from routeBean,
                // and the same flag is updated on every tap of llStar.
                starred=MyApplication.sharedRouteStarred;
				if (starred) {
					starImage.setBackgroundResource(R.drawable.redstar_128);	
				}
                savedStarred=starred;
                stars=this.routeBean.getStars();
                // A zero count leaves the text view as the layout set it instead of showing "0".
                // onClick also blanks it when the count drops back to 0.
                if (stars!=0) {
                	starsText.setText(String.valueOf(stars));
                }
                if(this.routeBean.getReviews()!=0){
                    reviewsText.setText(String.valueOf(this.routeBean.getReviews()));
                }

				// Prepared once and reused by the delete menu item, which adds the action type and
				// starts it with request code 104.
				routeIntent = new Intent(context, LongPressRouteListActivity.class);
				routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
				routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", routeName);
				routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", shareTime);
			}
		}

        String lineWidthStr = DirtUtils.getDefaultString(this, "pref_route_line_width", "12");

        // Used only if the stored preference does not parse as an integer. The preference itself
        // defaults to "12".
        this.lineWidth = 18;
        try {
            this.lineWidth = Integer.valueOf(lineWidthStr);
            Log.d("DirtTracks", "RouteLineWidth:" + this.lineWidth);
        } catch (NumberFormatException e) {
            // keep the default line width
        }

        latLngAllowed = DirtUtils.getDefaultBoolean(context, "pref_latitude_longitude_allowed", false);
        satelliteEnabled = DirtUtils.getAppBoolean(this, "pref_is_satellite", false);
        this.lineColor = DirtUtils.getAppInt(this, "pref_route_line_color", DirtUtils.colorBlue);

        // Screen metrics fix the layout sizes. For a 1080 px wide screen, each thumbnail is
        // 2*1080/9 = 240 px square, and the map and photo heights are the screen height minus
        // scaled 50 and 68 dp bands.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        int dw=dm.widthPixels;
        int dh=dm.heightPixels;
        screenWidth = dw;
        mapHeight=dh-(int)DirtUtils.scaleByInt(density, 50);
        photoWidth=dw;
        photoHeight=dh-(int)DirtUtils.scaleByInt(density, 68);
        smallPhotoWidth=2*dw/9;
        smallPhotoHeight=smallPhotoWidth;
        this.findViewById(R.id.llRouteInfo).setOnClickListener(this);
        this.adView = (AdView)findViewById(R.id.ad);
        // Banner ads are only considered in portrait. loadPhotos later turns them off whenever the
        // route has photos.
        showAds = DirtUtils.shouldShowAds(this) && Math.random() < 1 && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        this.dbHelper.close();	// the one opened above, before it is replaced
        this.dbHelper=new TrackDatabase(this);
        this.dbHelper.open();
        // A count above zero means an earlier download saved this route's positions, so photos
        // load from the database at once. Otherwise the detail is requested and saveRouteResponse
        // fills the tables.
        localPositionCount=this.dbHelper.countGroupPositions(srid);
        if(localPositionCount>0){
            Log.d("DirtTracks", "route positions have been downloaded:" + localPositionCount);
            loadPhotos(srid);
        } else {
            Log.d("DirtTracks", "route positions will be downloaded.");
            requestRouteDetail(srid);
        }
        this.interstitialAd = null;
        if (DirtUtils.shouldShowAds(this)) {
            this.interstitialAd= new InterstitialAdManager(this, 0.5d);
        }
	}

    /**
     * Main-thread dispatcher for handler messages. 199 and 198 only show a toast, 80 carries the
     * route-detail ResponseBean, 69 follows the database inserts, 92 answers the delete request,
     * and 81 records the camera.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 199:
                ToastUtils.showToastResId(context, R.string.network_error, Toast.LENGTH_SHORT);
                break;
            case 198:
                ToastUtils.showToastResId(context, R.string.parse_response_error, Toast.LENGTH_SHORT);
                break;
            case 80:
                saveRouteResponse(msg);
                break;
            // The route is drawn here only when the map is already ready. If it is not, nothing
            // draws the route on this path.
            case 69:
                if (googleMap != null) {
                    showRouteOnMap(srid);
                }
                loadPhotos(srid);
                break;
            case 84:
                break;
            case 92:
                ResponseBean deleted = (ResponseBean) msg.obj;
                // The delete counts as done only when the error code is 0 and at least one record
                // was affected. Anything else keeps the screen open with an error toast.
                if (deleted.getErrorCode() == 0 && deleted.getRecordsNumber() > 0) {
                    // Also marks the local route it was uploaded from as no longer shared.
                    dbHelper.deleteSharedRoute(dbHelper.getRouteIdBySid(srid), srid);
                    ToastUtils.showToastResId(context, R.string.succeed_delete_from_internet, Toast.LENGTH_SHORT);
                    setResult(deletedResultCode);
                    finish();
                } else {
                    ToastUtils.showToastResId(context, R.string.error_delete_from_internet, Toast.LENGTH_SHORT);
                }
                break;
            case 81:
                // Sent 800 ms after showRouteOnMap. It keeps the fitted zoom and centre, so the
                // zoom button can return to them later.
                if (googleMap != null) {
                    defaultZoom = googleMap.getCameraPosition().zoom;
                    lastLatLng=googleMap.getCameraPosition().target;
                }
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + msg.what);
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a closed
     * activity reachable. Messages arriving after collection are only logged.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        public MessageHandler(RoutePhotoActivity3 activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RoutePhotoActivity3 activity = (RoutePhotoActivity3) activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("DirtTracks", "RPA3: WeakReference is GCed====");
            }
        }
    }

	@Override
	public void onMapReady(GoogleMap map) {
		Log.d("DirtTracks", "---map ready------");
		googleMap = map;
		if (googleMap != null) {
			UiSettings mapSettings = googleMap.getUiSettings();
			mapSettings.setZoomControlsEnabled(false);
		    mapSettings.setCompassEnabled(true);
		    mapSettings.setMyLocationButtonEnabled(false);
		    mapSettings.setScrollGesturesEnabled(true);
		    mapSettings.setZoomGesturesEnabled(true);
		    mapSettings.setTiltGesturesEnabled(true);
		    mapSettings.setRotateGesturesEnabled(true);
		    mapSettings.setMapToolbarEnabled(false);
		    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(24, -40), 1));

			setMapListeners();
			latLngAllowed = DirtUtils.getDefaultBoolean(context, "pref_latitude_longitude_allowed", false);
			DirtUtils.setInfoWindowAdapter(this, googleMap, latLngAllowed);

			// RouteDrawer needs the map, so it exists only from here on. showRouteOnMap must never
			// run before this line.
			mapOverlayHelper = new RouteDrawer(googleMap);

            mapOverlayHelper.setSpeedUnits(this.distanceFactor, this.speedUnitValue, this.speedUnitLabel);

			// The route is drawn here only when its positions were already local at onCreate. For
			// a fresh download, message 69 draws it once the inserts finish.
			if(localPositionCount>0){
				showRouteOnMap(srid);
			}

		} else {
			Log.e("DirtTracks", "Google map = null, app will exit------");
			Toast.makeText(context, "Please upgrade Google Play and Google Map first, then try once more.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		if(showAds) {
			adView.resume();
		}
        logFirebaseEvent("resume_view_shared_track");

        Log.d("DirtTracks", "RPA3:onResume-----");
	}

	@Override
	public void onPause(){
		// adView is paused before super.onPause, mirroring onResume, which resumes it after
		// super.onResume.
		if(showAds) {
			adView.pause();
		}
		super.onPause();
		Log.d("DirtTracks", "RPA3:onPause-----");
		// The interstitial is shown only when the activity is really closing, not when another
		// screen covers it.
		if (isFinishing() && interstitialAd != null) {
			Log.d("DirtTracks", "display Interstitial Ad-----");
			interstitialAd.showAd();
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.d("DirtTracks", "RPA3:onStop---");
        // Rating is sent to the server only here, once per stop, and only when the net change
        // since onCreate is non-zero. It is skipped without a network connection.
        if(starred!=savedStarred){
            rateRoute(srid, starred);
        }
        // Drops pending route and camera messages so they are not handled after the screen has
        // stopped. 199, 198 and 92 are not removed.
        handler.removeMessages(69);
		handler.removeMessages(84);
		handler.removeMessages(81);
		handler.removeMessages(80);
	}
	
	@Override
    public void onDestroy(){
        if(showAds) {
            adView.destroy();
        }
        super.onDestroy();
        Log.d("DirtTracks", "RPA3: onDestroy---");
        // The pager listener is detached before the database is closed. dbHelper may be null only
        // if onCreate never reached its creation.
        photoPager.removeOnPageChangeListener(pageChangeListener);
		if(dbHelper!=null){
			dbHelper.close();
		}

    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 112 returns from RouteReviewActivity. The review count is re-read from routeBean, the
		// same object held in MyApplication.currentSharedRoute.
		if (requestCode==112) {
			Log.d("DirtTracks", "RoutePhoto: returned from subActivity-----");
			if(this.routeBean.getReviews()!=0){
                reviewsText.setText(String.valueOf(this.routeBean.getReviews()));
            }
		} else if(requestCode== 104) {
			Log.d("DirtTracks", "RoutePhoto:returned from longpressRoutelist---");
			// Only result code 3 from LongPressRouteListActivity acts. It marks the route's
			// relation as deleted locally, and only when a row changes does it report
			// deletedResultCode and close.
			if(resultCode!= RESULT_CANCELED) {
				switch (resultCode){
					case 3:
						int countRemoved=dbHelper.markRelationDeleted(routeBean.getSgid(),srid);
						if(countRemoved>0){
							ToastUtils.showToast(context, getString(R.string.routeDeleted)+routeName, Toast.LENGTH_SHORT);
							Log.d("DirtTracks", "route name:"+routeName + "," + String.valueOf(srid) + " is deleted!");
                            this.setResult(this.deletedResultCode);
							finish();
						}else{
							ToastUtils.showToast(context, getString(R.string.routeNotDeleted)+routeName, Toast.LENGTH_SHORT);
							Log.d("DirtTracks", "route name:"+routeName + "," + String.valueOf(srid) + " is NOT deleted!");
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_route_photo3, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The toolbar's up arrow reports RESULT_OK and closes, as the back key does.
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				return true;
			case R.id.miDelete:
				routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type", "delete");
				startActivityForResult(routeIntent, 104);
				return true;
            case R.id.miShare:
                Intent shareIntent = new Intent(context,RouteShareActivity.class);
                shareIntent.putExtra("com.obvarex.android.dirttracks.routeSrid",this.routeBean.getSrid());
                startActivity(shareIntent);
                return true;
            case R.id.miFollow:
                // Follow and delete-from-internet both need a feature permission. Without one,
                // RewardActivity opens instead, and with one the permission is consumed before the
                // action.
                if (!DirtUtils.hasAnyPermission(this.context)) {
                    this.startActivity(new Intent(this.context, RewardActivity.class));
                } else {
                    DirtUtils.consumeFeaturePermission(this.context);
                    // Sets the shared recording state before MainActivity4 starts, so that screen
                    // begins in the SHARED mode.
                    MyApplication.recordState = RouteVisibility.SHARED;
                    this.startActivity(new Intent(this.context, MainActivity4.class));
                }
                return true;
            case R.id.miDeleteFromInternet:
                if (!DirtUtils.hasAnyPermission(this.context)) {
                    this.startActivity(new Intent(this.context, RewardActivity.class));
                } else {
                    // Asks for confirmation, with the route name as the message, and cannot be
                    // dismissed by tapping outside.
                    new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.AppTheme))
                            .setTitle(R.string.delete_from_internet)
                            .setMessage(this.routeBean.getRouteName())
                            .setCancelable(false)
                            .setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The network check happens inside the OK handler, so
                                            // with no connection the permission is not consumed
                                            // and no request is sent.
                                            if (!DirtUtils.isNetworkConnected(cManager)) {
                                                ToastUtils.showToastResId(context, R.string.connect_to_interent, Toast.LENGTH_SHORT);
                                            } else {
                                                // The reply comes back as 92.
                                                DirtUtils.consumeFeaturePermission(RoutePhotoActivity3.this.context);
                                                routeService.deleteMySharedRoute(DirtUtils.getDeviceId(context), srid);
                                            }
                                        }
                                    }).create().show();
                }
                return true;
            default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llStar:
			// Each tap flips the star, adjusts the count by one, updates the shared route and the
			// global flag, and stores the new state locally through setRouteStarred. The server is
			// told later, in onStop.
			this.starred=!this.starred;
			if (starred) {
				starImage.setBackgroundResource(R.drawable.redstar_128);
				stars+=1;
				routeBean.setStars(stars);
				MyApplication.sharedRouteStarred=true;
			} else {
				starImage.setBackgroundResource(R.drawable.whitestar_128);
				stars-=1;
				routeBean.setStars(stars);
				MyApplication.sharedRouteStarred=false;
			}
			// A count of 0 is shown as blank text, matching how onCreate leaves it empty.
			starsText.setText(stars==0?"":String.valueOf(stars));
			dbHelper.setRouteStarred(srid,starred,stars);
			break;
		case R.id.llReview:
			Intent reviewIntent = new Intent(context,RouteReviewActivity.class);
			this.startActivityForResult(reviewIntent, 112);
			break;
		case R.id.btnSwitch:
			photoViewerLayout.setVisibility(View.GONE);
			routeInfoLayout.setVisibility(View.VISIBLE);
			thumbScroll.setVisibility(View.VISIBLE);
			break;
		case R.id.ibSatellite:
			if (googleMap!=null) {
				// Cycles normal, satellite, terrain and back to normal. Any other map type stays
				// as it is.
				if(googleMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
					googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}else if(googleMap.getMapType()==GoogleMap.MAP_TYPE_SATELLITE){
					googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}else if(googleMap.getMapType()==GoogleMap.MAP_TYPE_TERRAIN){
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
			break;
		case R.id.ibZoom:
			if (googleMap!=null) {
				LatLng latLng;
				float zoom;
				if(lastLatLng==null){
					latLng=googleMap.getCameraPosition().target;
				}else{
					latLng=lastLatLng;
				}
				// The first press zooms to level 5, the second returns to defaultZoom, and so on.
				// Both keep lastLatLng as the centre once message 81 has set it.
				++zoomToggleCount;
				if(zoomToggleCount%2==0){
					zoom=this.defaultZoom;
				}else{
					zoom=this.zoomInLevel;
				}
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
			}
			break;
		case R.id.llRouteInfo:
			// Toggles the route time, name and description together. When showing them again, the
			// name and description stay hidden if blank, and the author line is never changed.
			if(findViewById(R.id.tvRouteTime).getVisibility()==View.VISIBLE){
                findViewById(R.id.tvRouteTime).setVisibility(View.GONE);
                findViewById(R.id.tvRouteName).setVisibility(View.GONE);
                findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
			}else{
                findViewById(R.id.tvRouteTime).setVisibility(View.VISIBLE);
                findViewById(R.id.tvRouteName).setVisibility((null!=routeName&&!"".equals(routeName.trim()))? View.VISIBLE:View.GONE);
                findViewById(R.id.tvRouteDesc).setVisibility((null!=routeDesc&&!"".equals(routeDesc.trim()))? View.VISIBLE:View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_OK);
	}

    private void logFirebaseEvent(String eventType) {
        // Each event carries the device id under "aid" and the current time in milliseconds under
        // "time".
        Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(this.context));
        bundle.putLong("time", System.currentTimeMillis());

        this.analytics.logEvent(eventType, bundle);
    }

    private void setMapListeners() {
		// Returning false lets the map keep its default marker behaviour: centring on the marker
		// and opening its info window.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
                return false;
			}
		});

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker.getSnippet()!= null && !"".equals(marker.getSnippet())){
					return;
				}
			}
		});
	}

	private void setupThumbnails(){
		// The thumbnail grid is laid out as a single row as wide as all photos. Its width is
		// photoCount times photoStride, and its height is one thumbnail plus a 12 dp label band.
		int labelDepth=(int)DirtUtils.scaleByInt(this.density, 12);
		int thumbSpace=(int)DirtUtils.scaleByInt(this.density, 6);
		int containerHeight;
		int thumbsWidth;
		int thumbWidth;
		this.photoStride=this.smallPhotoWidth+thumbSpace;
		thumbsWidth=this.photoCount*photoStride;
		containerHeight=this.smallPhotoHeight+labelDepth;
		thumbWidth=this.smallPhotoWidth;
		Log.d("DirtTracks", "itemwidth="+thumbWidth+", photoHeight:"+this.photoHeight);
		if (this.photoCount<=(thumbColumnLimit-2)) {
			FrameLayout.LayoutParams stripParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
			findViewById(R.id.llSmallPhoto).setLayoutParams(stripParams);
		}
		// The grid gets an exact pixel width so the enclosing HorizontalScrollView can scroll it.
		// With 10 photos and a 250 px stride it is 2500 px wide.
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(thumbsWidth, containerHeight);
		thumbGrid.setLayoutParams(gridParams);
		thumbGrid.setColumnWidth(thumbWidth);
		thumbGrid.setHorizontalSpacing(thumbSpace);
		thumbGrid.setStretchMode(GridView.NO_STRETCH);
		// One column per photo keeps every thumbnail on the same row.
		thumbGrid.setNumColumns(photoCount);
		thumbGrid.setSelector(new ColorDrawable(Color.GRAY));
		thumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int numberOfPhoto=position+1;
				Log.d("DirtTracks", "photo:"+position+" clicked---");
				routeInfoLayout.setVisibility(View.GONE);
				thumbScroll.setVisibility(View.GONE);
				photoViewerLayout.setVisibility(View.VISIBLE);
				RoutePhotoActivity3.this.currentPhotoIndex=position;
				photoPager.setCurrentItem(position);
				photoTimeView.setText((new StringBuilder(30)).append(numberOfPhoto).append("/").append(RoutePhotoActivity3.this.photoCount).append("      ").append(DirtUtils.formatTimestamp(photoList.get(position).getTakeTime(), 16)).toString());
				showCurrentPhoto();
			}
		});
		thumbScroll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN: 
					break;
				case MotionEvent.ACTION_MOVE:
					// While dragging, the photo under the strip's left edge becomes current. With
					// a 250 px stride, scrollX 600 gives index 2. showCurrentPhoto runs only when
					// the index changes, and returning false leaves scrolling to the view.
					if(currentPhotoIndex!=v.getScrollX()/photoStride){
						currentPhotoIndex=v.getScrollX()/photoStride;
						showCurrentPhoto();
					}
					break;
				case MotionEvent.ACTION_UP:
					break;
				}
				return false;
			}
        });
	}

	private void rateRoute(long srid,boolean isStarred){
		 // Sends "1" for a star and "-1" for its removal, with the device id. Without a network
		 // connection nothing is sent and the change stays local.
		 if(DirtUtils.isNetworkConnected(cManager)){
            routeService.postRateRoute(srid, isStarred ? "1" : "-1", DirtUtils.getDeviceId(context));
		 }
	}
	
	private void requestRouteDetail(long srid){
		 // Nothing is requested without a network connection, so the screen then shows no route
		 // and no photos.
		 if(DirtUtils.isNetworkConnected(cManager)){
			routeService.getRouteDetailsById(srid);
		 }
	}

	// doubles double quotes so that a value stays inside its double-quoted SQL literal
	private static String quoteSafe(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}
	
	private void saveRouteResponse(Message msg){
		// Only an error code of 0 with at least one record leads to a download. The message body
		// is the route as JSON, parsed into SharedRouteBean on the main thread.
		final ResponseBean rb=(ResponseBean) msg.obj;
		if (rb.getErrorCode()==0) {
			if(rb.getRecordsNumber()>0){
				final SharedRouteBean sb=JSON.parseObject(rb.getMessage(), SharedRouteBean.class);
				Runnable downloadPosition = new Runnable() {
				    @Override
				    public void run() {
                        String aid=sb.getAid();
                        String sridStr=String.valueOf(sb.getSrid());
                        List<MarkerBean> mList=sb.getMarkerList();
                        List<PhotoBean> pList=sb.getPhotoList();
                        String zipPts= "";
                        try {
                            // The track points travel gzip-compressed inside the route JSON. On an
                            // IOException the error is logged and zipPts stays as initialised.
                            zipPts=GzipUtils.decompress(sb.getZipPoints());
                        } catch (IOException e) {
                            Log.e("DirtTracks", "IOException", e);
                        }
                        List<LocationBean> ptList=JSON.parseArray(zipPts, LocationBean.class);
                        // All points, markers and photos go in one transaction, so a failure
                        // leaves none of them saved. INSERT OR IGNORE skips rows that a table
                        // constraint rejects instead of aborting.
                        dbHelper.beginTransaction();
                        try {
                            for(LocationBean pt:ptList){
                                dbHelper.execSql("INSERT OR IGNORE  into tGroupPosition(srid, lat, lng, alt, speed, bearing, accuracy, positionTime) " +
                                        "values ("+sridStr+","+String.valueOf(pt.getLatitude())+","+String.valueOf(pt.getLongitude())+
                                        ","+String.valueOf(pt.getAltitude())+","+String.valueOf(pt.getSpeed())+","+String.valueOf(pt.getBearing())+
                                        ","+String.valueOf(pt.getAccuracy())+","+String.valueOf(pt.getLocationTime())+")");
                            }
                            //处理标记坐标点和照片
                            String path;
                            for(MarkerBean mb:mList){
                                dbHelper.execSql("INSERT OR IGNORE  into tGroupRouteMarker(srid, lat, lng, title, snippet, color, makeTime) "
                                        +"values ("+sridStr+","+String.valueOf(mb.getLatitude())+","+String.valueOf(mb.getLongitude())
                                        +",\""+quoteSafe(mb.getTitle())+"\",\""+quoteSafe(mb.getSnippet())+"\","+String.valueOf(mb.getColor())+","
                                        +String.valueOf(mb.getMakeTime())+")");
                            }
                            for (PhotoBean pb:pList){
                                // Photo paths are stored as full image URLs under the author's
                                // aid, with resize parameters built from this device's photoWidth
                                // and photoHeight. The stored path already fits this screen.
                                path=ServerAddress.url("http://images.example/")+aid+"/" + pb.getPath() + "?imageView2/2/w/" + RoutePhotoActivity3.this.photoWidth + "/h/" + RoutePhotoActivity3.this.photoHeight;
                                dbHelper.execSql("INSERT OR IGNORE  into tGroupRoutePhoto(srid, lat, lng, path, takeTime, orientation) "
                                        +"values ("+sridStr+","+String.valueOf(pb.getLatitude())+","+String.valueOf(pb.getLongitude())
                                        +",\""+quoteSafe(path)+"\","+String.valueOf(pb.getTakeTime())+","+String.valueOf(pb.getOrientation())+")");
                            }
                            dbHelper.setTransactionSuccessful();
                        } finally {
                            dbHelper.endTransaction();
                        }
                        // Handled on the main thread, which draws the route if the map is ready
                        // and loads the photos from the rows just written.
                        handler.sendEmptyMessage(69);
                        // gives back the hold taken below once 69 has read the positions
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dbHelper.close();
                            }
                        });
				    }
                };
				Thread thread =new Thread(downloadPosition);
				dbHelper.open();	// held for the thread, so leaving the screen does not close it under the inserts
				thread.start();
			}
		} else {
			Log.e("DirtTracks", "Download Error:"+rb.getMessage());
		}
	}

	private void showRouteOnMap(long srid){
		// loadGroupRouteTracks fills both sparse arrays from the database. The plain points become
		// the polyline, and the trace points carry what drawArrows needs.
		SparseArray<ArrayList<LatLng>> points=new SparseArray<ArrayList<LatLng>>();
		SparseArray<ArrayList<RoutePoint>> tracePoints=new SparseArray<ArrayList<RoutePoint>>();
		dbHelper.loadGroupRouteTracks(srid, points, tracePoints);
		mapOverlayHelper.setPoints(points);
		mapOverlayHelper.createPolyline(googleMap, this.lineColor, this.lineWidth);
		// Fits the camera to the route inside screenWidth by mapHeight. Message 81, 800 ms later,
		// records the zoom and centre this produced.
		mapOverlayHelper.zoomToRoute(googleMap, satelliteEnabled, screenWidth, mapHeight);
        RoutePhotoActivity3.this.handler.sendEmptyMessageDelayed(81,800);

        //draw trace route---
		mapOverlayHelper.setTracePoints(tracePoints);
		mapOverlayHelper.drawArrows(satelliteEnabled, latLngAllowed);
		addMarkers(srid);
	}

	private void addMarkers(long srid){
		// Marker colours come as an index into DirtUtils.hues. Any index outside the array, such
		// as -1 or hues.length, falls back to the first hue.
		List<MarkerBean> mList=this.dbHelper.listGroupMarkers(srid);
		for(MarkerBean mb:mList)
		{
			double lat=mb.getLatitude();
			double lng=mb.getLongitude();
			long mkTime=mb.getMakeTime();
			int iconIndex=mb.getColor();
			if(iconIndex<0 || iconIndex>=DirtUtils.hues.length){
				iconIndex=0;
			}
			LatLng latLng = new LatLng(lat,lng);
			// The snippet is the make time followed by the coordinates. Whether the coordinates
			// are shown is left to DirtUtils.formatLatLng through latLngAllowed.
			googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[iconIndex])).title(mb.getTitle()).snippet(DirtUtils.formatTimestamp(mkTime,16)+DirtUtils.formatLatLng(this.coordFormat, (float)lat, (float)lng, latLngAllowed)));
		}
	}
	
	private void loadPhotos(long srid){
		// A null list is treated as zero photos.
		this.photoList=this.dbHelper.listGroupPhotos(srid);
		this.photoCount = photoList==null?0:photoList.size();
		// Without photos, the strip is hidden and the space may hold a banner ad. The map height
		// then shrinks by a scaled 50 dp, and the ad listener gets this activity.
		if(this.photoCount<=0){
			thumbScroll.setVisibility(View.GONE);
			if(showAds){
				this.adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new InterstitialAdListener(RoutePhotoActivity3.this));
				this.adView.loadAd(new AdRequest.Builder().build());
				Log.d("DirtTracks", "RPA3: AdViews---");
				mapHeight-=(int)DirtUtils.scaleByInt(density, 50);
			}else{
				this.adView.setVisibility(View.GONE);	
				Log.d("DirtTracks", "RPA3: No AdViews----");
			}
		}else{
			thumbScroll.setVisibility(View.VISIBLE);
			// A route with photos never shows the banner. The map height loses one thumbnail
			// height, for example 240 px on a 1080 px wide screen.
			showAds=false;
			this.adView.setVisibility(View.GONE);
			Log.d("DirtTracks", "RPA3: No AdViews----");
			mapHeight-=this.smallPhotoHeight;
			setupThumbnails();
			Log.d("DirtTracks", "photo0 path:"+ photoList.get(0).getPath());
			if (this.photoCount > 1) {
				Log.d("DirtTracks", "photo1 path:"+ photoList.get(1).getPath());
			}
            // fetch() only loads the first photo at full-page size into Picasso's cache, so
            // opening it in the viewer is quicker. It puts nothing on screen.
            Picasso.get().load(photoList.get(0).getPath()).resize(this.photoWidth, this.photoHeight).centerInside().fetch();
			PhotoPagerAdapter vpAdapter = new PhotoPagerAdapter(R.layout.zoom_image_layout,this.photoList);
			photoPager.setAdapter(vpAdapter);
			PhotoThumbAdapter gvAdapter = new PhotoThumbAdapter(this.photoList);
			thumbGrid.setAdapter(gvAdapter);
		}
	}
	
	private void showCurrentPhoto(){
		// Guards against the initial -1 and against a strip scroll offset past the last photo.
		if(this.currentPhotoIndex<0 || currentPhotoIndex >= this.photoList.size()){
			return;		
		}
		PhotoBean pb=this.photoList.get(currentPhotoIndex);
		double lat = pb.getLatitude();
        double lng = pb.getLongitude();
		long ts=pb.getTakeTime();
		LatLng latLng = new LatLng(lat,lng);
		// One azure marker serves all photos. It is created on first use if the map is ready, and
		// otherwise the next call creates it.
		if(this.currentMarker==null){
			if (googleMap!=null) {
                this.currentMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).snippet(DirtUtils.formatTimestamp(ts,16)+ DirtUtils.formatLatLng(this.coordFormat, (float)lat, (float)lng, latLngAllowed)));
			}
		}else{
            // The info window is hidden and shown again so it redraws with the new snippet at the
            // new position.
            this.currentMarker.hideInfoWindow();
            this.currentMarker.setPosition(latLng);
            this.currentMarker.setSnippet(DirtUtils.formatTimestamp(ts, 16)+DirtUtils.formatLatLng(this.coordFormat, (float)lat, (float)lng, latLngAllowed));
            this.currentMarker.showInfoWindow();
		}
		if (googleMap!=null) {
			// Pans to the photo's position and keeps the current zoom.
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		}
	}
	
	/**
	 * Feeds the thumbnail grid. loadPhotos builds it from photoList, so photos and photoList are
	 * the same list.
	 */
	public class PhotoThumbAdapter extends BaseAdapter {
		
		private List<PhotoBean> photos;
		public PhotoThumbAdapter(List<PhotoBean> sourceList) {
			photos=sourceList;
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
			PhotoThumbHolder holder = null;
			// Inflated rows keep their ImageView in a PhotoThumbHolder tag, so recycled rows skip
			// findViewById.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.small_photo_wall_layout, null);
				holder = new PhotoThumbHolder();
				holder.thumbView = (ImageView) convertView.findViewById(R.id.ivSmallPhoto);
                convertView.setTag(holder);
            } else {
                holder = (PhotoThumbHolder)convertView.getTag();
            }
            // Each thumbnail is cropped to fill the square smallPhotoWidth by smallPhotoHeight
            // cell.
            Picasso.get().load(photoList.get(position).getPath()).resize(smallPhotoWidth, smallPhotoHeight).centerCrop().into(holder.thumbView);
			return convertView;
		}
	};

	private void loadUnitSettings() {
		// "1" means kilometres, "2" miles and "3" nautical miles. Any other value keeps the
		// kilometre factors and labels here, but formatDistance then returns an empty string.
		distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
		speedUnitValue = DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
		yardsAndMiles = DirtUtils.getDefaultBoolean(this, "pref_yards_and_miles", false);

		Log.d("DirtTracks", "RLA:DistanceUnitValue=" + distanceUnitValue + ", SpeedUnitValue=" + speedUnitValue);

		distanceFactor = 1.0f;
		feetFactor=1.0f;
		distanceUnitLabel= "km";
		if ("2".equals(distanceUnitValue)) {
			// 0.621371 miles per kilometre; feetFactor 3.28084 is feet per metre.
			distanceFactor = 0.621371f;
			feetFactor = 3.28084f;
			distanceUnitLabel= "mi";
		} else if ("3".equals(distanceUnitValue)) {
			distanceFactor = 0.5399568f;
			feetFactor = 3.28084f;
			distanceUnitLabel= "nm";
		}

		// Speed unit "2" selects a pace label in minutes per distance unit. Every other value
		// selects a speed label, with "knot" for nautical miles.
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
	}

	/**
	 * Takes a distance in metres and returns it in the chosen unit with its suffix. For
	 * kilometres, 850 gives "850m", 2500 gives "2.50km" and 12345 gives "12.3km". Values are
	 * rounded by the DecimalFormat patterns built in onCreate.
	 */
	private String formatDistance(float distance) {
		StringBuilder sb = new StringBuilder();
		if ("1".equals(distanceUnitValue)) {//m/km---
			if (distance < 1000) {
				sb.append(integerFormat.format(distance));
				sb.append("m");
			} else if (distance < 10000) {
				sb.append(twoDecimalFormat.format(distance / 1000));
				sb.append("km");
			} else {
				sb.append(oneDecimalFormat.format(distance / 1000));
				sb.append("km");
			}
		} else if ("2".equals(distanceUnitValue)) {//yds/mi---
			if(yardsAndMiles){ //英里和yds
				// 1609.34 m is one mile, so shorter distances appear in yards. 1000 m times
				// 1.0936133 gives "1094yds", and from ten miles on one decimal is shown.
				if (distance < 1609.34f) {
                    sb.append(integerFormat.format(distance * 1.0936133f));
					sb.append("yds");
				} else if (distance < 16093.4f) {
                    sb.append(twoDecimalFormat.format(distance / 1000.0f * 0.621371f));
					sb.append("mi");
				} else {
					sb.append(oneDecimalFormat.format(distance / 1000.0f * 0.621371f));
					sb.append("mi");
				}
			}else{ //只用英里
				// Without yards, even short distances appear in miles. 500 m gives "0.31mi".
				if (distance < 16093.4f) {
                    sb.append(twoDecimalFormat.format(distance / 1000.0f * 0.621371f));
					sb.append("mi");
				} else {
					sb.append(oneDecimalFormat.format(distance / 1000.0f * 0.621371f));
					sb.append("mi");
				}
			}
		} else if ("3".equals(distanceUnitValue)) {//海里单位knot---
			// 18520 m is ten nautical miles. Below that two decimals are shown, for example 3704 m
			// gives "2.00nm".
			if (distance < 18520.0f) {
                sb.append(twoDecimalFormat.format(distance / 1000.0f * 0.5399568f));
				sb.append("nm");
			} else {
				sb.append(oneDecimalFormat.format(distance / 1000.0f * 0.5399568f));
				sb.append("nm");
			}
		}
		return sb.toString();
	}

	class PhotoThumbHolder {
		ImageView thumbView;
	}

	/**
	 * Feeds the full-screen viewer. Each page is inflated fresh and handed back as its own key
	 * object, which isViewFromObject compares by identity.
	 */
	class PhotoPagerAdapter extends PagerAdapter {

		private int layoutId;
		private ArrayList<PhotoBean> photos;
		public PhotoPagerAdapter(int layoutRes,ArrayList<PhotoBean> photoList) {
			layoutId = layoutRes;
			photos = photoList;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View wrapperView = LayoutInflater.from(context).inflate(layoutId, null);
			ZoomImageView zoomImageView=(ZoomImageView) wrapperView.findViewById(R.id.zoom_image_view);
            // Full pages are decoded as RGB_565, two bytes per pixel, and skip Picasso's memory
            // cache in both directions, so large photos do not fill the cache. Each is fitted
            // inside photoWidth by photoHeight.
            Picasso.get().load(photos.get(position).getPath()).config(Bitmap.Config.RGB_565).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_CACHE).resize(photoWidth,photoHeight).centerInside()
					.into(zoomImageView);
			container.addView(wrapperView);
			return wrapperView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages scrolled out of the pager's range are removed from the container. They are not
			// reused, so instantiateItem inflates a new one each time.
			container.removeView((View) object);
		}
	}
}
