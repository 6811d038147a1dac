/*
 * Exports recorded routes to a "dirtTracks" folder in the signed-in user's Google Drive, or
 * imports KML and KMZ files from that folder back into the local track database. The Confirm
 * button starts one chain of asynchronous Drive calls: sign-in, root folder lookup, tracks folder
 * lookup or creation, and then the sync loop or the restore loop, as the mode field set by the
 * radio group decides. Each loop handles one item at a time, and the callback that finishes one
 * item starts the next. So the index fields and the current file name, contents and change set are
 * shared state that only one item uses at a time. Two app preferences carry progress between runs:
 * the begin time of the last uploaded route and the modified time of the last restored file.
 * Success and failure messages both end a run through showError, which stops the progress bar and
 * re-enables the controls.
 */
package com.obvarex.android.dirttracks.io.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.InterstitialAdManager;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.io.kml.KmlReader;
import com.obvarex.android.dirttracks.io.kml.KmlWriter2;
import com.obvarex.android.dirttracks.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;

// Sync: export tracks to Google Drive: philosophy is to create a new file for each session.
// Restore: read KML/KMZ files from the tracks folder.
public class SyncAndRestoreActivity extends AppCompatActivity implements View.OnClickListener {
    private RadioGroup syncRestoreGroup;
    private TextView hintView;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView detailText;
    private Button confirmButton;
    private Button okButton;
    private CheckBox photoCheckBox;

    private FirebaseAnalytics analytics;
    /**
     * Stays null when DirtUtils.shouldShowAds is false; onPause checks it before showing an ad,
     * and only does so when the activity is finishing.
     */
    private InterstitialAdManager adHelper;

    /**
     * Matched in onActivityResult to pick out the result of the sign-in intent that startSignIn
     * launches.
     */
    private static final int REQUEST_CODE_SIGN_IN = 191;
    /**
     * Built in onSignedIn from the signed-in account; every Drive call after sign-in goes through
     * it, so it must be set before queryRootFolder runs.
     */
    private DriveResourceClient driveClient;
    /**
     * Kept by queryRootFolder so that createTracksFolder can make the tracks folder directly under
     * the Drive root.
     */
    private DriveFolder rootFolder;
    /**
     * The folder found or created for this run; sync creates its files in it and restore queries
     * its children.
     */
    private DriveFolder tracksFolder;

    // For Sync:
    protected TrackDatabase routeStore;

    /**
     * Appends an underscore and a 14-digit local timestamp to the route name, so exports of routes
     * with the same name get distinct Drive file names.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Routes to upload, oldest first; routeCount holds its size and routeIndex the position of the
     * next route to start.
     */
    private List<MyRouteBean> routes;
    private int routeIndex = 0;
    private int routeCount;
    /**
     * Begin time of the route being uploaded; uploadFile saves it as the sync mark once that file
     * exists in Drive.
     */
    private long routeBeginTime;
    /**
     * Local id of the route being uploaded; uploadFile stores the new Drive id against this id.
     */
    private long routeId;

    /**
     * Created for each KMZ upload around the buffered Drive output stream; the background task
     * writes doc.kml and the photos through its zipStream.
     */
    private KmzWriter kmzExporter;
    private Activity activity;          // For use in inner class
    /**
     * Set in the createContents callback and read again when the KMZ task finishes, so the written
     * contents can be handed to uploadFile.
     */
    private DriveContents driveContents;
    private MetadataChangeSet fileChangeSet;
    /**
     * File name and mime type of the current upload, set in syncRoute before the contents are
     * created and used later when the change set is built.
     */
    private String fileName;
    private String mimeType;

    // mode==19: restore
    private MetadataBuffer searchResults;
    /**
     * Position in searchResults of the file being handled; it is always pre-incremented before
     * being passed on, so the field and the restoreRoute parameter hold the same value.
     */
    private int restoreIndex;
    private int restoreCount;
    /**
     * Numbers only the files actually imported, starting at 1, for the status line; skipped files
     * do not advance it.
     */
    private int displayIndex;
    /**
     * Counts files parsed without error; a final count of zero shows the nothing-to-restore
     * message instead of a success count.
     */
    private int successCount;
    /**
     * Drive modified time of the file being downloaded, read later in the open callback to advance
     * the restore mark.
     */
    private long fileModifiedTime;

    /**
     * Starts at 0, becomes 11 for sync or 19 for restore; Confirm stays disabled until one of the
     * two radio buttons is picked, so the Drive chain only ever starts with 11 or 19.
     */
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_and_restore);
        activity = this; // For use in inner class

        if (Build.VERSION.SDK_INT >= 21) { // Lollipop
            // Clearing the translucent flag and asking to draw system bar backgrounds are both
            // needed for setStatusBarColor to take effect.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        analytics = FirebaseAnalytics.getInstance(this);

        dateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());

        syncRestoreGroup = (RadioGroup) this.findViewById(R.id.rgSyncRestore);
        hintView = (TextView)this.findViewById(R.id.tvSyncRestoreHint);
        // The hint, photo option, progress area and OK button start hidden, and Confirm starts
        // disabled; choosing sync or restore shows the hint and enables Confirm.
        hintView.setVisibility(View.GONE);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        statusText = (TextView) this.findViewById(R.id.tvProgress1);
        detailText = (TextView) this.findViewById(R.id.tvProgress2);
        photoCheckBox = (CheckBox)this.findViewById(R.id.cbxPhotoTogether);
        photoCheckBox.setVisibility(View.GONE);
        confirmButton = (Button)this.findViewById(R.id.btnConfirm);
        confirmButton.setEnabled(false);
        okButton = (Button)this.findViewById(R.id.btnOk);
        okButton.setVisibility(View.GONE);
        this.findViewById(R.id.llProgress).setVisibility(View.GONE);
        this.findViewById(R.id.btnContinue).setOnClickListener(this);
        this.findViewById(R.id.btnSetWifi).setOnClickListener(this);
        this.findViewById(R.id.btnConfirm).setOnClickListener(this);
        this.findViewById(R.id.btnOk).setOnClickListener(this);

        ((RadioGroup) this.findViewById(R.id.rgSyncRestore)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing either option hides the progress area, and with it any result left from
                // the previous run.
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                switch(checkedId) {
                    case R.id.rbRestore:
                        mode = 19;  // restore
                        // The photo option only matters for sync, where it switches the upload
                        // from plain KML to KMZ with photos.
                        photoCheckBox.setVisibility(View.GONE);
                        confirmButton.setEnabled(true);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.setText(R.string.restore_hint3);
                        break;
                    case R.id.rbSync:
                        mode = 11;  // sync
                        photoCheckBox.setVisibility(View.VISIBLE);
                        confirmButton.setEnabled(true);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.setText(R.string.sync_hint2);
                        break;
                    default:
                        break;
                }
            }
        });

        adHelper = null;
        if (DirtUtils.shouldShowAds(this)) {
            adHelper = new InterstitialAdManager(this, 0.5);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnConfirm:
                // The progress area is shown before sign-in because sign-in may open a separate
                // screen and every later step is asynchronous.
                startProgress();
                if (mode==11) {
                    logAnalyticsEvent("Sync");
                } else if (mode==19) {
                    logAnalyticsEvent("Restore");
                }
                // The chain goes on in onSignedIn, either at once when the stored account has the
                // scopes or later from onActivityResult.
                startSignIn();
                break;
            case R.id.btnContinue:
                // Lets the user go on without Wi-Fi by swapping the hint panel for the sync and
                // restore controls.
                findViewById(R.id.llWifiHint).setVisibility(View.GONE);
                findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                break;
            case R.id.btnSetWifi:
                // When the user comes back from the settings screen, onResume checks Wi-Fi again
                // and picks which panel to show.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.btnOk:
                this.finish();
                break;
            default:break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DirtTracks", "SAR onResume-----");
        // A new database object is opened on each resume to match the close in onPause;
        // prepareSync checks isOpen before using it.
        routeStore = new TrackDatabase(this);
        routeStore.open();

        // Without Wi-Fi the hint panel replaces the controls, until Wi-Fi appears or the user
        // presses Continue.
        if (DirtUtils.isWifiAvailable(this)) {
            findViewById(R.id.llWifiHint).setVisibility(View.GONE);
            findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llWifiHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llSyncRestore).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause(){
        if (routeStore != null) {
            routeStore.close();
        }
        super.onPause();
        // The ad only shows when the screen is left for good, not on a plain pause such as opening
        // Wi-Fi settings.
        if(isFinishing()){
            if (adHelper != null) {
                Log.d("DirtTracks", "display Interstitial Ad-----");
                adHelper.showAd();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DirtTracks", "SyncAndRestore:onStop---");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                // Sign-in may fail or be cancelled by the user.
                Log.e("DirtTracks", "Sign-in failed. resultCode:" +resultCode );
                showError("Sign-in failed. resultCode:" +resultCode );
                return;
            }

            // The account task is read at once; isSuccessful decides between continuing in
            // onSignedIn and reporting failure.
            Task<GoogleSignInAccount> getAccountTask =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            if (getAccountTask.isSuccessful()) {
                onSignedIn(getAccountTask.getResult());
            } else {
                Log.e("DirtTracks", "Sign-in failed-2.");
                showError("Sign-in failed.");
            }
        }
    }

    /**
     * Records which action was confirmed, with the device id and the current time in milliseconds.
     */
    private void logAnalyticsEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }
    /**
     * Records how many routes a finished run handled, under the route_number key.
     */
    private void logCountEvent(String eventName, int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("route_number", count);
        analytics.logEvent(eventName, bundle);
    }
    /**
     * Locks the choice and Confirm for the length of the run and shows an indeterminate bar with
     * empty texts; showError undoes this.
     */
    private void startProgress() {
        syncRestoreGroup.setEnabled(false);
        confirmButton.setEnabled(false);
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        setProgressText("", "");
    }

    /**
     * Switches the bar to a full determinate state so the end of a run is visible whatever the
     * outcome.
     */
    private void finishProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    /**
     * A null argument leaves that line as it is, while an empty string clears it; the KMZ task
     * passes null so that only the detail line changes.
     */
    public void setProgressText(String status, String detail) {
        if (status != null) {
            statusText.setText(status);
        }
        if (detail != null) {
            detailText.setText(detail);
        }
    }

    /**
     * Ends a run by filling the bar, showing the message and making the controls usable again;
     * success messages also come through here.
     */
    private void showError(String message) {
        finishProgress();
        statusText.setText(message);
        detailText.setText("");
        confirmButton.setEnabled(true);
        syncRestoreGroup.setEnabled(true);
    }
    /**
     * Replaces the status and clears the detail line; restore uses it to name each route it has
     * just imported.
     */
    private void setStatusText(String message) {
        statusText.setText(message);
        detailText.setText("");
    }

    /**
     * Signs in with the Drive scopes, reusing the last signed-in account when it
     * already has them.
     */
    protected void startSignIn() {
        // The stored account is reused only if both Drive scopes are already granted; otherwise
        // the sign-in screen asks for them.
        Set requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            onSignedIn(signInAccount);
        } else {
            // The result comes back to onActivityResult under REQUEST_CODE_SIGN_IN.
            startActivityForResult(GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build()).getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Called after the user has signed in; initializes the Drive client.
     */
    private void onSignedIn(GoogleSignInAccount signInAccount) {
        // Every Drive step from here on uses this client, so it is set before the folder lookups
        // begin.
        driveClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        queryRootFolder();
    }

    /**
     * Queries the Drive root folder, then looks for the tracks folder in it.
     */
    private void queryRootFolder() {
        // Listeners registered with the activity are tied to it and are removed when it stops.
        driveClient.getRootFolder()
                .addOnSuccessListener(this, new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        rootFolder = driveFolder;
                        queryTracksFolder(driveFolder);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error querying root folder from Google Drive.", e);
                        showError("Error querying root folder from Google Drive.");
                    }
                });
    }
    private void queryTracksFolder(DriveFolder driveFolder) {
        // Newest modification first, so when several folders match, the one changed most recently
        // becomes the tracks folder.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        // Only items that are not trashed, titled exactly "dirtTracks" and carrying the folder
        // mime type are returned.
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TRASHED, false),
                        Filters.eq(SearchableField.TITLE, "dirtTracks"),
                        Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE)))
                .setSortOrder(sortOrder).build();
        driveClient.queryChildren(driveFolder, query)
                .addOnSuccessListener(this, new OnSuccessListener<MetadataBuffer>() {
                        @Override
                        public void onSuccess(MetadataBuffer metadataBuffer) {
                        // The tracks folder is the first child named "dirtTracks" with the folder
                        // mime type that passes metadata.isFolder(). If there is no such child, sync
                        // creates the folder, while restore stops because there is nothing to
                        // read.
                        if(metadataBuffer.getCount() > 0) {
                            Log.d("DirtTracks", "SAR: query dirttracks folder: " + metadataBuffer.getCount());
                            for (int index=0; index<metadataBuffer.getCount(); index++) {
                                Metadata metadata = metadataBuffer.get(index);
                                if (metadata.isFolder()) {
                                    tracksFolder = metadata.getDriveId().asDriveFolder();
                                    Log.d("DirtTracks", "SAR: The 1st dirttracks folder: " + metadata.getTitle()
                                            + ",  " + metadata.getCreatedDate() + ",  " + metadata.getModifiedDate());
                                    onTracksFolderReady();
                                    return;
                                }
                            }
                        }
                        Log.e("DirtTracks", "SAR: dirttracks folder NOT exists in Google Drive.");
                        if (mode==11) {
                                createTracksFolder();
                        } else if (mode==19) {
                                showError(getString(R.string.no_dirttracks_folder));
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error querying tracks folder from Google Drive.", e);
                        showError("Error querying tracks folder from Google Drive.");
                    }
                });
    }

    /**
     * Makes the folder under the root kept by queryRootFolder, then continues the run with it just
     * as if it had been found.
     */
    private void createTracksFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("dirtTracks")
                .setMimeType(DriveFolder.MIME_TYPE)
                .build();
        driveClient.createFolder(rootFolder, changeSet)
                .addOnSuccessListener(this, new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        tracksFolder = driveFolder;
                        Log.d("DirtTracks", "Created tracks folder. ");
                        onTracksFolderReady();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error while trying to create tracks folder", e);
                        showError(getString(R.string.error_creating_dirttracks_folder));
                    }
                });
    }

    /**
     * Both the found folder and the newly created one lead here, and the mode picks which loop to
     * start.
     */
    private void onTracksFolderReady() {
        if (mode==11) {
            prepareSync();
        } else if (mode==19) {
            prepareRestore();
        }
    }

    private void prepareSync() {
        // Needs the database opened in onResume; the route list comes from it.
        if (routeStore==null || !routeStore.isOpen()) return;
        // The sync mark is 0 until an upload has been saved, and it is then the begin time of the
        // last route uploaded.
        routeBeginTime = DirtUtils.getAppLong(this, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", (long)0);
        routes = routeStore.listRoutesSinceDay(routeBeginTime);
        // Oldest first, so the sync mark set after each upload only moves forward.
        Collections.reverse(routes);
        routeCount = routes.size();
        // An empty list ends the run with the nothing-to-sync message.
        if (routeCount < 1) {
            showError(getString(R.string.no_tracks_to_sync));
        } else {
            // The post-increment passes the current field value and then advances the field. The
            // first call writes route 0 and leaves the field at 1, so uploadFile's
            // syncRoute(routeIndex++) then writes route 1. Each run starts again from route 0.
            routeIndex = 0;
            syncRoute(routeIndex++);
        }
    }

    /**
     * Exports the route at the given position and starts its upload; uploadFile calls this again
     * for the next position, and a position past the end reports the count. With 3 routes,
     * positions 0, 1 and 2 are exported in turn, and position 3 shows the success message with 3.
     */
    private void syncRoute(int routeIndex) {
        if (routeIndex < 0) return;
        if (routeIndex >= routeCount) {
            showError(getString(R.string.sync_success, routeCount));
            logCountEvent("Success_sync", routeCount);
            return;
        } else {
            MyRouteBean route = routes.get(routeIndex);
            // The photo option picks the format; a route named Ridge becomes Ridge, an underscore,
            // 14 digits and .kmz or .kml.
            if (photoCheckBox.isChecked()) {
                fileName = route.getRouteName() + formatDate(route.getBeginTime()) + ".kmz";
                mimeType = "application/vnd.google-earth.kmz";
            } else {
                fileName = route.getRouteName() + formatDate(route.getBeginTime()) + ".kml";
                mimeType = "application/vnd.google-earth.kml+xml";
            }
            routeBeginTime = route.getBeginTime();
            routeId = route.getLid();
            // Assigned before createContents is called, so the export in its callback runs while
            // this route is the current one.
            MyApplication.currentRoute = route;
            // Positions are shown 1-based: position 0 of 3 appears as 1 of 3, with the file name
            // on the detail line.
            setProgressText(getString(R.string.sync_index_date, (routeIndex+1), routeCount,
                    DirtUtils.formatTimestamp(routeBeginTime, 19)),
                    fileName);
        }

        // The new contents supply the output stream the export writes into, and uploadFile later
        // attaches them to a file.
        driveClient.createContents()
                .addOnSuccessListener(this, new OnSuccessListener<DriveContents> () {
                    @Override
                    public void onSuccess(DriveContents driveContents) {
                        SyncAndRestoreActivity.this.driveContents = driveContents;
                        OutputStream outputStream = driveContents.getOutputStream();
                        BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
                        Log.d("DirtTracks", "Creating " + fileName + " with " + mimeType);
                        fileChangeSet = new MetadataChangeSet.Builder()
                                .setTitle(fileName)
                                .setMimeType(mimeType)
                                .setStarred(false)
                                .build();
                        // KMZ writing with photos runs off the main thread on a one-thread
                        // executor; shutdown lets the submitted task finish and then lets the
                        // thread end, and the upload starts from onExportDone.
                        if (photoCheckBox.isChecked()) {
                            kmzExporter = new KmzWriter(activity, routeStore, bufferedStream);
                            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
                            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,workQueue);
                            new KmzExportTask().executeOnExecutor(threadPoolExecutor);
                            threadPoolExecutor.shutdown();
                        } else {
                            // KML is written on the main thread straight into the Drive stream,
                            // and the upload follows at once.
                            KmlWriter2 kmlWriter2 = new KmlWriter2(activity,routeStore,outputStream);
                            kmlWriter2.writeKml();
                            kmlWriter2.close();

                            uploadFile(fileChangeSet, driveContents);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showError("Error creating new file content");
                    }
                });
    }

    /**
     * Creates the Drive file in the tracks folder from the written contents and change set,
     * records the route as synced and moves on; a failure stops the run, leaving the mark at the
     * last route that did upload.
     */
    private void uploadFile(MetadataChangeSet fileChangeSet, DriveContents driveContents) {
        Log.d("DirtTracks", "begin to createGoogleDriveFile---- ");
        driveClient.createFile(tracksFolder,fileChangeSet,driveContents)
                .addOnSuccessListener(this, new OnSuccessListener<DriveFile>(){
                    @Override
                    public void onSuccess(DriveFile driveFile) {
                        Log.d("DirtTracks", "Created: " + driveFile.getDriveId());
                        // set the track mark:
                        DirtUtils.setAppLong(activity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", routeBeginTime);

                        if (routeStore!=null) {
                            // Storing the Drive id with the route lets restore recognise this file
                            // later through hasDriveId and not import a route the phone
                            // already has.
                            routeStore.setRouteDriveId(routeId, driveFile.getDriveId().encodeToString());
                        }
                        syncRoute(routeIndex++);    // sync next route
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error creating the file!", e);
                        showError("Error creating the file!");
                    }
                });
    }

    /**
     * Turns a millisecond timestamp into the file-name suffix, using the device's default locale
     * and time zone.
     */
    private String formatDate(long timestamp) {
        return dateFormat.format(new Date(timestamp));
    }

    // Queries KML/KMZ files in the tracks folder modified after the last restore.
    private void prepareRestore() {
        // Oldest change first, so the restore mark can move up one file at a time.
        SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.MODIFIED_DATE).build();
        // Only files modified after this mark are fetched. For files changed at times 10, 20 and
        // 30, if 10 and 20 import and 30 fails, the mark is 20 and the next run queries only 30.
        long restoreTime = DirtUtils.getAppLong(activity, "PREFS_RESTORE_TIME", (long)0);
        Log.d("DirtTracks", "Query from " + DirtUtils.formatTimestamp(restoreTime, 19));
        // Files are matched by mime type only, the KML and KMZ types that sync writes; their names
        // are not checked.
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.or(
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kml+xml"),
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kmz")),
                        Filters.greaterThan(SearchableField.MODIFIED_DATE, new Date(restoreTime))))
                .setSortOrder(sortOrder).build();
        driveClient.queryChildren(tracksFolder, query)
                .addOnSuccessListener(activity, new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // The buffer is kept in a field because restoreRoute reads from it across
                        // later callbacks.
                        searchResults = metadataBuffer;
                        int count = metadataBuffer.getCount();
                        int index = 0;
                        // This loop only logs the list; the actual work begins in startRestore.
                        for (Metadata metadata : metadataBuffer) {
                            index++;
                            Log.d("DirtTracks", index + "/" + count + "  " + metadata.getTitle()
                                    + "; " + metadata.getCreatedDate() + ", " + metadata.getModifiedDate());
                        }
                        startRestore();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error querying tracks folder from Google Drive.", e);
                        showError("Error querying tracks folder from Google Drive.");
                    }
                });
    }

    private void startRestore() {
        restoreCount = searchResults.getCount();
        displayIndex = 1;
        successCount = 0;
        Log.d("DirtTracks", "SAR: "+String.valueOf(restoreCount)+" tracks need restored.");
        if (restoreCount < 1) {
            showError(getString(R.string.no_tracks_in_google_drive));
        } else {
            // Starting at -1 and pre-incrementing passes 0 and leaves the field at 0, so field and
            // parameter agree from the first call.
            restoreIndex = -1;
            restoreRoute(++restoreIndex);
        }
    }

    /**
     * Handles the file at the given position: past the end it reports the result, a folder or
     * already known file is skipped, and any other file is downloaded. onContents calls back here
     * with the next position after a good import.
     */
    private void restoreRoute(int restoreIndex) {
        if (restoreIndex < 0) return;
        if (restoreIndex >= restoreCount) {
            // If every file was skipped, successCount is 0 and the nothing-to-restore message is
            // shown; otherwise the number of imported files is shown.
            showError(successCount==0? getString(R.string.no_tracks_to_restore) : getString(R.string.restore_success, successCount));
            logCountEvent("Success_restore", successCount);
            return;
        }

        Metadata metadata = searchResults.get(restoreIndex);
        DriveId driveId = metadata.getDriveId();
        // A Drive id already stored locally, such as the one uploadFile saves after a sync, means
        // the route is already on the phone, so it is not imported again.
        if (metadata.isFolder() || routeStore.hasDriveId(driveId.encodeToString())) {
            Log.d("DirtTracks", "SAR: File existed in the phone: "+metadata.getTitle()+".  "+metadata.getCreatedDate());
            // Skipping advances the field through this, because the parameter of the same name
            // hides it.
            restoreRoute(++this.restoreIndex);
            return;
        }

        Log.d("DirtTracks", "SAR: To restore: "+metadata.getTitle()+".  "+metadata.getCreatedDate());
        // Kept before the download because the open callback receives only the contents, not the
        // metadata.
        fileModifiedTime = metadata.getModifiedDate().getTime(); // Date
        downloadFile(driveId, metadata.getMimeType());
    }


    /**
     * Opens the file read-only and parses it into the database in the callback; only one file is
     * open at a time, because the next one starts from onContents.
     */
    private void downloadFile(final DriveId driveId, String driveMimeType) {
        // KmlReader names the format "kml" or "kmz", not by the Drive mime type.
        final KmlReader kmlReader = new KmlReader(activity,routeStore,"",driveMimeType.endsWith("kmz") ? "kmz" : "kml",true);

        OpenFileCallback openFileCallback = new OpenFileCallback() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // Log the current progress
                int progress = (int)(bytesDownloaded*100/bytesExpected);
                Log.d("DirtTracks", String.format("Loading progress: %d percent", progress));
            }

            @Override
            public void onContents(DriveContents driveContents) {
                // The reader gets the Drive id before parseStream runs; restoreRoute checks that
                // same id with hasDriveId.
                kmlReader.setDriveId(driveId.encodeToString());
                try {
                    kmlReader.parseStream(driveContents.getInputStream());
                    setStatusText(String.valueOf(displayIndex)+". "+kmlReader.routeName);

                    // The mark only moves forward; because files come sorted by modified time, it
                    // ends at the time of the last imported file.
                    long lastModified = DirtUtils.getAppLong(activity, "PREFS_RESTORE_TIME", (long)0);
                    if (fileModifiedTime > lastModified) {
                        Log.d("DirtTracks", "SAR: Restore finished, set GP.PREFS_MODIFIED_DATE_OF_LAST_RESTORED_TRACK to "+new Date(fileModifiedTime).toString());
                        DirtUtils.setAppLong(activity, "PREFS_RESTORE_TIME", fileModifiedTime);
                    }

                    // The counters move only after a good parse, and then the next position is
                    // handled.
                    ++successCount;
                    ++displayIndex;
                    restoreRoute(++restoreIndex);
                } catch (Exception ex) {
                    // A parse failure ends the run here; the mark has not passed this file, so the
                    // next run queries it again.
                    Log.e("DirtTracks", "Exception::", ex);
                    showError(getString(R.string.gpx_import_error) + ": " + ex);
                }
            }

            @Override
            public void onError(Exception error) {
                // A failed open also ends the run and leaves the mark unchanged.
                Log.e("DirtTracks", "Unable to read contents", error);
                showError("Unable to read contents");
            }
        };

        // The callback runs once the contents are ready; onProgress may be called before that.
        driveClient.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY, openFileCallback);
    }

    /**
     * Writes the KMZ archive on a background thread and starts the upload on the main thread when
     * done; it shares kmzExporter, fileChangeSet and driveContents with the activity.
     */
    class KmzExportTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            Log.d("DirtTracks", "-----onPreExecute:");
        }

        @Override
        protected String doInBackground(String... params) {
            // executeOnExecutor is called without arguments, so params is empty here.
            return writeKmz(params);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            showExportProgress(progress);
        }

        @Override
        protected void onPostExecute(String filePath) {
            onExportDone(filePath);
        }


        /**
         * Writes doc.kml as the first entry, then each photo taken between the exporter's begin
         * and end times, and returns an empty string on success.
         */
        protected String writeKmz(String... params) {
            String result = "";
            try {
                publishProgress("writing kmz file.");
                // The KML document goes in under the name doc.kml; the PrintWriter writes through
                // the zip stream into that entry.
                ZipEntry kmlZipEntry = new ZipEntry("doc.kml");
                kmzExporter.zipStream.putNextEntry(kmlZipEntry);
                kmzExporter.writer = new PrintWriter(kmzExporter.zipStream);
                kmzExporter.writeDocument();
                // checkError flushes the PrintWriter and reports any error it swallowed, so a
                // failed write still reaches the catch below.
                if (kmzExporter.writer.checkError()) {
                    throw new IOException("unable to write doc.kml");
                }
                kmzExporter.zipStream.closeEntry();

                Log.d("DirtTracks", "begin to write photo files ");
                int i = 0;
                // A null list means no photos, and the archive then holds doc.kml alone.
                ArrayList<PhotoBean> photos = DirtUtils.queryPhotos(kmzExporter.resolver,kmzExporter.beginTime,kmzExporter.endTime);
                if (photos != null) {
                    int count = photos.size();
                    Log.d("DirtTracks", "photo count=" + count);
                    for (i = 0; i < count; i++) {
                        PhotoBean pb = photos.get(i);
                        String photoPath = pb.getPath();
                        // The detail line reads like "2/5:" followed by the photo path.
                        publishProgress((i+1) + "/" + count+": "+photoPath);
                        kmzExporter.writePhoto(kmzExporter.zipStream, photoPath);
                    }
                } else {
                    Log.d("DirtTracks", "No photoes!----");
                }
                publishProgress("Done: "+kmzExporter.filePath);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DirtTracks", "IO Exception when writing kmz file", e);
                result = null;
            } finally {
                // Closing zipStream in the finally block ends the archive before onPostExecute
                // runs, whether or not writing succeeded.
                if (kmzExporter.zipStream != null) {
                    try {
                        // Closing the zip stream also closes the buffered stream and the Drive
                        // output stream beneath it, which flushes the remaining bytes into the
                        // contents.
                        kmzExporter.zipStream.close();
                    } catch (IOException e) {
                        Log.e("DirtTracks", "unable to close kmz output stream.");
                        result = null;
                    }
                }
            }

            // The returned string is null after a write error, so onExportDone reports it and
            // uploads nothing. Otherwise the upload reads the fields set before the task started.
            return result;
        }

        /**
         * Runs on the main thread and changes only the detail line, leaving the status line that
         * shows the route position and count.
         */
        protected void showExportProgress(String... progress) {
            Log.d("DirtTracks", "-onProgressUpdate:" + progress[0]);
            setProgressText(null, progress[0]);
        }

        /**
         * Runs on the main thread; by now writeKmz has closed the archive, so the contents hold
         * all of it when uploadFile attaches them.
         */
        protected void onExportDone(String filePath) {
            Log.d("DirtTracks", "-onPostExecute:");
            setProgressText(null, "");
            if (filePath == null) {
                showError(getString(R.string.can_not_build_gpx));
                return;
            }
            uploadFile(fileChangeSet, driveContents);
        }
    }
}
