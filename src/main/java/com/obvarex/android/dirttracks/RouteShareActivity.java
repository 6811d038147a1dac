/*
 * Lets the user upload one recorded route, with optional photos, to a sharing server and then
 * share the stored route as a web link, globally or with a group. The activity opens in one of two
 * modes: a positive shared route id in the intent shows only the share choices, otherwise it
 * uploads MyApplication.currentRoute. Uploading is a chain of asynchronous steps that meet again
 * in dispatchMessage: country lookup, photo uploads one at a time, then the route data, whose
 * reply carries the new shared route id and switches the screen to the share choices. Fields such
 * as route, photos, photoIndex and sharedRouteId carry state between these steps, so each step
 * relies on the earlier ones having set them.
 */
package com.obvarex.android.dirttracks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LatLngBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.group.GroupActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class RouteShareActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton
        .OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {


    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory; once it has been collected, a message is logged and dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        public MessageHandler(RouteShareActivity routeShareActivity) {
            this.activityRef = new WeakReference<>(routeShareActivity);
        }

        public void handleMessage(Message message) {
            RouteShareActivity activity = (RouteShareActivity) this.activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(message);
            } else {
                Log.e("DirtTracks", "RSA: WeakReference is GCed====");
            }
        }
    }

    private String androidId;
    private long beginTime;
    private Button btnGroup;
    private Button btnSelectPhotos;
    private Button btnShare;
    private Button btnUpload;
    private Context context;
    private String country;
    private FirebaseAnalytics analytics;
    private long endTime;
    private final Handler handler;
    private InterstitialAdManager interstitialAd;
    private LinearLayout llChooseGroup;
    private ArrayList<GroupBean> groups;
    private Spinner spGroup;
    private long routeId;
    private MyRouteBean route;
    private SharedRouteBean sharedRoute;
    private ConnectivityManager connectivityManager;
    private long selectedGroupId;
    private String nickname;
    private CheckBox cbxSelectPhotos;
    private TrackDatabase database;
    private ContentResolver cResolver;
    private boolean photosSelected;
    private ProgressBar progressBar;
    private ArrayList<PhotoBean> photos;
    private String uploadToken;
    private UploadManager uploadManager;
    private UploadOptions uploadOptions;
    private ServerApi uploader;
    private TextView tvMaxPhotos;
    private TextView tvProgress;
    private int photoCount;
    private int photoIndex;
    private Resources resources;
    private long sharedRouteId;
    private int shareType;

    /**
     * shareType -1 means no share radio button is checked yet, and selectedGroupId -1 means no
     * group is chosen; shareRoute and shareToGroup test for these values.
     */
    public RouteShareActivity() {
        this.route = null;
        this.photoIndex = 0;
        this.photoCount = 0;
        this.handler = new MessageHandler(this);
        this.shareType = -1;
        this.selectedGroupId = -1;
    }

    /**
     * Routes every message posted to this activity's handler by its code. The ServerApi receives
     * the same handler in onCreate, and the photo completion callback posts 89 and 91 to it. Codes
     * 198 and 199 share enableUploadAgain, so a failed request brings Upload back only while
     * nothing is on the server yet.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case 82:
                handleUploadResult(message);
                return;
            case 83:
                startUpload();
                return;
            case 85:
                handleShareResult(message);
                return;
            case 89:
                // A failed photo is only reported here; the callback also posts 91, so the chain
                // still moves on to the next photo.
                showStatus(getString(R.string.qiniu_upload_file_failed));
                resetProgress();
                return;
            case 90:
                parseGeocodeResponse(message);
                return;
            case 91:
                uploadNextPhoto();
                return;
            case 198:
                showStatus(getString(R.string.parse_response_error));
                enableUploadAgain();
                return;
            case 199:
                enableUploadAgain();
                Snackbar.make(findViewById(R.id.container), "Uploading failed. Please connect to Internet", Snackbar.LENGTH_SHORT).show();
                return;
            default:
                Log.v("DirtTracks", "Unhandled message: " + message.what);
                return;
        }
    }

    /**
     * Sets up the views and picks the mode from the routeSrid extra. In upload mode the share
     * controls stay hidden until handleUploadResult reveals them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) {
            DirtUtils.forceEnglishLocale(this);
        }
        setContentView(R.layout.activity_route_share);
        Log.d("DirtTracks", "RouteShareActivity onCreate()---");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.context = this;
        this.resources = getResources();
        this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.cResolver = this.context.getContentResolver();
        this.database = new TrackDatabase(this);
        this.database.open();
        this.androidId = DirtUtils.getDeviceId(this);
        // A saved nickname hides the name field, and ensureAuthorName then skips asking for it.
        this.nickname = DirtUtils.getDefaultString(this, "pref_nickname_by_aid", "").trim();
        if (this.nickname.length() > 0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
        }
        this.uploader = new ServerApi(this.context);
        this.uploader.setHandler(this.handler);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.tvProgress = (TextView) findViewById(R.id.tvProgress);
        this.cbxSelectPhotos = (CheckBox) findViewById(R.id.cbxSelectPhotos);
        this.tvMaxPhotos = (TextView) findViewById(R.id.tvMaxPhotos);
        this.llChooseGroup = (LinearLayout) findViewById(R.id.llChooseGroup);
        this.spGroup = (Spinner) findViewById(R.id.spGroup);
        this.btnUpload = (Button) findViewById(R.id.btnUpload);
        this.btnSelectPhotos = (Button) findViewById(R.id.btnSelectPhotos);
        this.btnGroup = (Button) findViewById(R.id.btnGroup);
        this.btnShare = (Button) findViewById(R.id.btnShare);
        this.cbxSelectPhotos.setOnCheckedChangeListener(this);
        this.btnGroup.setVisibility(View.GONE);
        this.btnShare.setEnabled(false);
        this.btnUpload.setOnClickListener(this);
        this.btnSelectPhotos.setOnClickListener(this);
        this.btnGroup.setOnClickListener(this);
        this.btnShare.setOnClickListener(this);
        ((RadioGroup) findViewById(R.id.rgShare)).setOnCheckedChangeListener(this);
        this.cbxSelectPhotos.setText(getString(R.string.hint_select_photos_for_public, ""));
        this.tvMaxPhotos.setText(getString(R.string.hint_max_photos, 40));
        this.sharedRouteId = getIntent().getLongExtra("com.obvarex.android.dirttracks.routeSrid", 0);
        // Already-shared mode: the upload section, name field and progress are hidden, and only
        // the share radio group remains.
        if (this.sharedRouteId > 0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
            findViewById(R.id.llUpload).setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            this.tvProgress.setVisibility(View.GONE);
            this.llChooseGroup.setVisibility(View.GONE);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.tvProgress.setVisibility(View.GONE);
            findViewById(R.id.rgShare).setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.GONE);
            this.route = MyApplication.currentRoute;
            // Without a current route the method returns before loadGroups and ad setup, so the
            // spinner gets no adapter.
            if (this.route == null) {
                showStatus("Please return to choose a route for sharing");
                return;
            }
            this.routeId = this.route.getLid();
            this.beginTime = this.route.getBeginTime();
            this.endTime = this.route.getEndTime();
            // counts[1] becomes the shared selectedPhotoCount that the photo-limit check reads.
            int[] counts = DirtUtils.countPhotosShared(this.cResolver, this.database, this.beginTime, this.endTime);
            int totalNumber = counts[0];
            this.btnUpload.setEnabled(true);
            MyApplication.selectedPhotoCount = counts[1];
            updatePhotoLimit();
            // With no photos counted, the photo controls are hidden and photosSelected stays
            // false, so uploadRoute goes straight to the route data.
            if (totalNumber < 1) {
                this.photosSelected = false;
                this.cbxSelectPhotos.setVisibility(View.GONE);
                this.btnSelectPhotos.setVisibility(View.GONE);
            } else {
                this.photosSelected = true;
                this.cbxSelectPhotos.setChecked(true);
                this.cbxSelectPhotos.setText(getString(R.string.hint_select_photos_for_public, String.valueOf(MyApplication.selectedPhotoCount)));
                this.btnSelectPhotos.setEnabled(true);
                // When counts[1] equals the total, Upload is switched off even if the limit check
                // had just enabled it.
                if (totalNumber == counts[1]) {
                    this.btnUpload.setEnabled(false);
                }
            }
        }
        loadGroups();
        this.interstitialAd = null;
        if (DirtUtils.shouldShowAds(this)) {
            this.interstitialAd = new InterstitialAdManager(this, 0.7d);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        // The interstitial is shown only when the activity is really closing, not when another
        // screen covers it.
        if (isFinishing() && this.interstitialAd != null) {
            Log.d("DirtTracks", "display Interstitial Ad-----");
            this.interstitialAd.showAd();
        }
    }

    public void onStop() {
        super.onStop();
        Log.d("DirtTracks", "RSA:onStop---");
        // Only messages already queued when the activity stops are discarded; results for these
        // codes that arrive later are still delivered.
        this.handler.removeMessages(82);
        this.handler.removeMessages(85);
        this.handler.removeMessages(90);
        this.handler.removeMessages(91);
    }

    /**
     * Closing the database here is why the upload callbacks check isOpen before touching it.
     */
    protected void onDestroy() {
        if (this.database != null) {
            this.database.close();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            Log.d("DirtTracks", "RouteShare:home pressed---");
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGroup:
                startActivityForResult(new Intent(this, GroupActivity.class), 193);
                return;
            case R.id.btnSelectPhotos:
                startActivityForResult(new Intent(this, SelectPhotosActivity.class), 194);
                return;
            case R.id.btnShare:
                shareRoute();
                return;
            case R.id.btnUpload:
                // The author name must be known before anything is sent; without it the button
                // stays enabled and nothing starts.
                if (ensureAuthorName()) {
                    // Off until the upload fails, so a second tap cannot start a second upload.
                    this.btnUpload.setEnabled(false);
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.progressBar.setIndeterminate(true);
                    this.tvProgress.setVisibility(View.VISIBLE);
                    logEvent("Upload_route");
                    // Country lookup is the first step of the upload chain; every path through it
                    // ends in uploadRoute.
                    lookupCountry();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Any checked option enables Share. Codes: 0 web link, 1 global, 2 group; only the group
     * option shows the group picker and its button.
     */
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        this.btnShare.setEnabled(true);
        switch (checkId) {
            case R.id.rbGlobalShare:
                this.shareType = 1;
                this.llChooseGroup.setVisibility(View.GONE);
                this.btnGroup.setVisibility(View.GONE);
                return;
            case R.id.rbGroupShare:
                this.shareType = 2;
                this.llChooseGroup.setVisibility(View.VISIBLE);
                this.btnGroup.setVisibility(View.VISIBLE);
                return;
            case R.id.rbWebShare:
                this.shareType = 0;
                this.llChooseGroup.setVisibility(View.GONE);
                this.btnGroup.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Unchecking re-enables Upload without the 40-photo check, because no photos will be sent;
     * checking again reapplies the limit.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.cbxSelectPhotos:
                this.photosSelected = isChecked;
                this.btnSelectPhotos.setEnabled(this.photosSelected);
                if (this.photosSelected) {
                    updatePhotoLimit();
                    return;
                } else {
                    this.btnUpload.setEnabled(true);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Both results are handled whatever the result code. 193 reloads groups, which may have
     * changed, and 194 re-reads the shared selectedPhotoCount.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("DirtTracks", "RSA:onActivityResult---");
        if (requestCode == 193) {
            loadGroups();
        } else if (requestCode == 194) {
            this.cbxSelectPhotos.setText(getString(R.string.hint_select_photos_for_public, String.valueOf(MyApplication.selectedPhotoCount)));
            updatePhotoLimit();
        }
    }

    /**
     * Spinner positions match indexes in groups, so a selected position maps directly to that
     * group's sgid. With no groups, selectedGroupId keeps its previous value, -1 at first.
     */
    private void loadGroups() {
        this.groups = this.database.listGroups(this.androidId, false);
        ArrayList<String> groupNames = new ArrayList<>();
        for (GroupBean group : this.groups) {
            groupNames.add(group.getGroupName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, groupNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spGroup.setAdapter(arrayAdapter);
        this.spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                RouteShareActivity.this.selectedGroupId = RouteShareActivity.this.groups.get(position).getSgid();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        if (groupNames.size() > 0) {
            this.spGroup.setSelection(0);
        }
    }

    /**
     * Uses the saved nickname or else the trimmed text field; a new name is saved to preferences
     * so later visits skip the field.
     */
    private boolean ensureAuthorName() {
        if (this.nickname.length() < 1) {
            this.nickname = ((TextInputEditText) findViewById(R.id.tetMyName)).getText().toString().trim();
            if (this.nickname.length() < 1) {
                Snackbar.make(findViewById(R.id.container), "Please input your name as the route's author.", Snackbar.LENGTH_SHORT).show();
                return false;
            }
            DirtUtils.setDefaultString(this, "pref_nickname_by_aid", this.nickname);
        }
        return true;
    }

    /**
     * At most 40 photos may be uploaded: with 40 selected Upload stays enabled and the hint
     * hidden, with 41 Upload is disabled and the hint shown.
     */
    private void updatePhotoLimit() {
        boolean underLimit = MyApplication.selectedPhotoCount <= 40;
        this.tvMaxPhotos.setVisibility(underLimit ? View.GONE : View.VISIBLE);
        this.btnUpload.setEnabled(underLimit);
    }

    private void lookupCountry() {
        // The device locale's country is the fallback if geocoding gives none.
        this.country = Locale.getDefault().getCountry();
        LatLngBean latestPosition = this.database.getLatestPosition(this.beginTime, this.endTime);
        // a latitude below -500 marks a route without a usable position
        if (latestPosition.getLatitude() < -500.0d) {
            uploadRoute();
        } else {
            showStatus("GeoCoding to get country");
            // The reply comes back as message 90 and continues in parseGeocodeResponse.
            this.uploader.getGroupCountry(latestPosition.getLatitude(), latestPosition.getLongitude());
        }
    }

    /**
     * Reads a geocoding reply: only status "OK" is used, and the first result with an address
     * component whose types mention "country" supplies its short_name. A null reply, another
     * status, or no such component keeps the locale country; either way the upload continues.
     */
    private void parseGeocodeResponse(Message message) {
        JSONObject jsonObject = (JSONObject) message.obj;
        if (jsonObject != null && "OK".equals(jsonObject.getString("status"))) {
            JSONArray results = jsonObject.getJSONArray("results");
            String country = "";
            for (int i = 0; i < results.size(); i++) {
                JSONArray addressComponents = results.getJSONObject(i).getJSONArray("address_components");
                for (int j = 0; j < addressComponents.size(); j++) {
                    JSONObject addressComponent = addressComponents.getJSONObject(j);
                    // The types array is matched by its string form, so a component with types
                    // ["country","political"] is taken.
                    if (addressComponent.get("types").toString().contains("country")) {
                        country = addressComponent.getString("short_name");
                        Log.d("DirtTracks", "Country:" + country + ", " + addressComponent.getString("long_name"));
                        break;
                    }
                }
                if (country.length() > 0) {
                    this.country = country;
                    break;
                }
            }
        }
        showStatus("Country:" + this.country);
        uploadRoute();
    }

    /**
     * Builds the shared route record from the local route. With photos selected and found, it
     * assigns them locations, stores the count and asks for an upload token, returning early so
     * the route data goes only after the photos. Otherwise it goes straight to uploadRouteData.
     * With route null, nothing happens.
     */
    public void uploadRoute() {
        if (this.route != null) {
            showStatus(this.resources.getString(R.string.route_uploading));
            this.sharedRoute = new SharedRouteBean(0, 0, this.androidId, this.nickname, this.route.getRouteName(), this.route.getRouteDesc(), this.route.getRouteType(), this.beginTime, this.endTime, this.route.getDuration(), this.route.getDistance(), this.route.getAverageSpeed(), this.route.getMaxSpeed(), 0, 0, 0, 0, 0, this.country, 1, 0);
            if (this.photosSelected) {
                this.photos = DirtUtils.queryPhotosShared(this.cResolver, this.database, this.beginTime, this.endTime);
                if (this.photos != null && this.photos.size() > 0) {
                    this.database.assignPhotoLocations(this.beginTime, this.endTime, this.photos);
                    this.photoCount = this.photos.size();
                    Log.d("DirtTracks", "photo numbers:" + this.photoCount);
                    this.sharedRoute.setPhotos(this.photoCount);
                    this.uploader.fetchToken();
                    return;
                }
            }
            uploadRouteData();
        }
    }

    /**
     * Last step of the upload: attaches the route points as JSON, the markers and the photo list,
     * and sends the record; the reply arrives as message 82. photos is whatever uploadRoute last
     * queried, or null if it never queried.
     */
    private void uploadRouteData() {
        if (this.database == null || !this.database.isOpen()) {
            Log.e("DirtTracks", "RSA: DB closed when upload route info---");
            return;
        }
        showStatus(this.resources.getString(R.string.route_uploading));
        String routePointsJson = this.database.getRoutePointsJson(this.beginTime, this.endTime, this.route.getSpeedThreshold());
        // An empty JSON string means the route has no points to send, so the upload stops here and
        // the progress bar is reset.
        if ("".equals(routePointsJson)) {
            showStatus(this.resources.getString(R.string.noPointsInRoute));
            resetProgress();
            return;
        }
        this.sharedRoute.setZipPoints(routePointsJson);
        this.sharedRoute.setMarkerList(this.database.listMarkers(this.beginTime, this.endTime));
        this.sharedRoute.setPhotoList(this.photos);
        this.uploader.uploadRouteToShare(this.sharedRoute);
    }

    /**
     * Runs on message 83. Sets up the uploader for the configured zone, takes the token from
     * ServerApi, and starts the photo chain from index 0.
     */
    public void startUpload() {
        Configuration configuration = new Configuration.Builder().zone(ServerApi.getUploadZone()).build();
        this.uploadManager = new UploadManager(configuration);
        this.uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
            public void progress(String key, double percent) {
                RouteShareActivity.this.onUploadProgress(percent);
            }
        }, null);
        this.uploadToken = this.uploader.getToken();
        this.photoIndex = 0;
        uploadNextPhoto();
    }

    /**
     * Uploads one photo per call and is re-entered by message 91 from the completion callback;
     * once photoIndex reaches photoCount the route data goes out. Example: with photoIndex 0 and
     * photoCount 3 the status shows photo 1 of 3 and photoIndex becomes 1.
     */
    private void uploadNextPhoto() {
        if (this.photoIndex >= this.photoCount) {
            uploadRouteData();
            return;
        }
        showStatus(String.format(this.resources.getString(R.string.uploading_photo), this.photoIndex + 1, this.photoCount));
        PhotoBean photo = this.photos.get(this.photoIndex++);
        final long takeTime = photo.getTakeTime();
        final double latitude = photo.getLatitude();
        final double longitude = photo.getLongitude();
        final String photoPath = photo.getPath();
        Log.d("DirtTracks", "Photo fie:" + photoPath);
        File photoFile = new File(photoPath);
        // The stored object key is the device id and the photo's take time, joined by a slash.
        String photoName = this.androidId + "/" + Long.toString(takeTime);
        if (this.database == null || !this.database.isOpen()) {
            Log.e("DirtTracks", "RSA: DB closed when upload next photo---");
        } else if (this.database.isPhotoUploaded(photoPath)) {
            uploadNextPhoto();
        } else {
            this.uploadManager.put(photoFile, photoName, this.uploadToken, new UpCompletionHandler() {
                public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                    if (info.isOK()) {
                        if (RouteShareActivity.this.database != null & RouteShareActivity.this.database.isOpen()) {
                            // Recording the path lets a later retry skip this photo.
                            RouteShareActivity.this.database.insertUploadedPhoto(photoPath, latitude, longitude, takeTime);
                        }
                        Log.d("DirtTracks", "Photo upload succeed---");
                    } else {
                        RouteShareActivity.this.handler.sendEmptyMessage(89);
                        Log.d("DirtTracks", "PHOTO UPLOAD response:" + info.toString());
                        if (response != null) {
                            Log.d("DirtTracks", "-PHOTO UPLOAD:" + response.toString());
                        }
                    }
                    // Posted after success and failure alike, so one failed photo does not stop
                    // the rest.
                    RouteShareActivity.this.handler.sendEmptyMessage(91);
                }
            }, this.uploadOptions);
        }
    }

    private synchronized void onUploadProgress(double percent) {
    }

    /**
     * On error code 0 the reply message is the new shared route id, stored on the current route
     * and in the local database, and the screen switches to share mode with Share off until an
     * option is checked. A non-numeric message is logged and the method returns before any of the
     * UI changes.
     */
    private void handleUploadResult(Message message) {
        ResponseBean responseBean = (ResponseBean) message.obj;
        if (responseBean.getErrorCode() == 0) {
            try {
                this.sharedRouteId = Long.valueOf(responseBean.getMessage());
                if (MyApplication.currentRoute != null) {
                    MyApplication.currentRoute.setSrid(this.sharedRouteId);
                }
                if (this.database != null && this.database.isOpen()) {
                    this.database.setRouteSid(this.routeId, this.sharedRouteId);
                }
            } catch (Exception e) {
                Log.e("DirtTracks", "responseBean.getMessage() should be a LONG", e);
                return;
            }
            showStatus(getString(R.string.succeed_to_upload));
            this.btnUpload.setEnabled(false);
            findViewById(R.id.rgShare).setVisibility(View.VISIBLE);
            this.llChooseGroup.setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.VISIBLE);
            this.btnShare.setEnabled(false);
        } else {
            Log.e("DirtTracks", "Upload route Error:" + responseBean.getMessage());
            showStatus(getString(R.string.error_to_upload));
            // On a server error Upload is re-enabled so the user can retry.
            this.btnUpload.setEnabled(true);
        }
        resetProgress();
    }

    /**
     * Runs the action for the checked share option; with none checked (-1) only a hint is shown.
     */
    private void shareRoute() {
        if (this.shareType == 0) {
            shareWebLink();
        } else if (this.shareType == 2) {
            shareToGroup();
        } else if (this.shareType == 1) {
            shareGlobal();
        } else {
            Snackbar.make(findViewById(R.id.container), "No action for such choice.", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void shareWebLink() {
        logEvent("Share_webPage");
        // The device language is added as the "l" parameter, for example "&l=en".
        String link = DirtUtils.getShareLink(this.sharedRouteId) + "&l=" + Locale.getDefault().getLanguage();
        String title = this.context.getString(R.string.share_my_route);
        Log.d("DirtTracks", "----Share route  Link: " + link);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", link);
        this.context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Needs a chosen group and a network connection. Share stays disabled until the reply, message
     * 85, re-enables it in handleShareResult.
     */
    private void shareToGroup() {
        if (this.selectedGroupId < 0) {
            Snackbar.make(findViewById(R.id.container), R.string.select_group_hint, Snackbar.LENGTH_SHORT).show();
        } else if (DirtUtils.isNetworkConnected(this.connectivityManager)) {
            logEvent("Share_group");
            findViewById(R.id.btnShare).setEnabled(false);
            this.uploader.shareRouteWithGroup(this.sharedRouteId, this.selectedGroupId);
        } else {
            Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Global sharing uses group id 0 in the same server call. The global-tracks preference is set
     * before the network check, so it stays on even when offline.
     */
    private void shareGlobal() {
        DirtUtils.setDefaultBoolean(this.context, "pref_global_tracks_allowed", true);
        if (DirtUtils.isNetworkConnected(this.connectivityManager)) {
            logEvent("Share_global");
            findViewById(R.id.btnShare).setEnabled(false);
            DirtUtils.setDefaultBoolean(this.context, "pref_global_tracks_allowed", true);
            this.uploader.shareRouteWithGroup(this.sharedRouteId, 0L);
            return;
        }
        Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Both success cases show the same confirmation; the logs tell them apart, a record count of 1
     * being a new share. Share is re-enabled whatever the outcome.
     */
    private void handleShareResult(Message message) {
        ResponseBean responseBean = (ResponseBean) message.obj;
        if (responseBean.getErrorCode() == 0) {
            if (responseBean.getRecordsNumber() == 1) {
                Log.d("DirtTracks", "Succeed to Share a route.");
                Snackbar.make(findViewById(R.id.container), R.string.ok, Snackbar.LENGTH_SHORT).show();
            } else {
                Log.d("DirtTracks", "The route has been shared to this group.");
                Snackbar.make(findViewById(R.id.container), R.string.ok, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Log.e("DirtTracks", "Share route Error:" + responseBean.getMessage());
            Snackbar.make(findViewById(R.id.container), responseBean.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
        findViewById(R.id.btnShare).setEnabled(true);
    }

    /**
     * 198 and 199 also answer share requests, so Upload comes back only while the route is not on
     * the server yet.
     */
    private void enableUploadAgain() {
        if (this.sharedRouteId == 0) {
            this.btnUpload.setEnabled(true);
        }
    }

    /**
     * Each analytics event carries the device id and the current time in milliseconds.
     */
    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", this.androidId);
        bundle.putLong("time", System.currentTimeMillis());
        this.analytics.logEvent(event, bundle);
    }

    private void showStatus(String text) {
        this.tvProgress.setText(text);
    }

    /**
     * Ends the indeterminate spinner and shows a full bar (100 of 100), marking the current step
     * as finished.
     */
    private void resetProgress() {
        this.progressBar.setIndeterminate(false);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(100);
    }
}
