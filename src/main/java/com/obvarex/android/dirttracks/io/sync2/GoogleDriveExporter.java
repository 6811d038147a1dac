/*
 * Exports the current route to Google Drive as a gpx, kml or kmz file inside a folder named
 * dirtTracks under the Drive root. export starts a chain of asynchronous steps. Each Drive task's
 * success listener calls the next step: sign-in check, Drive client, root folder, tracks-folder
 * lookup or creation, new contents, write, then createFile. Each step stores its result in a field
 * the later steps read, so the steps only work in that order. Any failure shows a status and calls
 * finish. A kmz is written by KmzExportTask on a background thread before the same upload step
 * runs.
 */
package com.obvarex.android.dirttracks.io.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.io.gpx.GpxExporter;
import com.obvarex.android.dirttracks.io.kml.KmlWriter2;
import com.obvarex.android.dirttracks.io.kmz.KmzWriter;
import com.obvarex.android.dirttracks.record.MainActivity4;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;

public class GoogleDriveExporter {
    private Activity activity; // main activity calling from
    private DriveResourceClient driveClient;
    /**
     * Filled by writeFileContents. The kmz path reads it again in KmzExportTask.onPostExecute,
     * after the background write.
     */
    private DriveContents driveContents;
    /**
     * Set in findRootFolder and used by createTracksFolder as the parent of a new dirtTracks
     * folder.
     */
    private DriveFolder rootFolder;
    /**
     * Set either from the lookup in findTracksFolder or by createTracksFolder. createDriveFile
     * puts the exported file here.
     */
    private DriveFolder tracksFolder;
    private TrackDatabase database;
    /**
     * Fixed in the constructor from the route current at that moment, so later changes to
     * MyApplication.currentRoute do not rename the upload.
     */
    private String fileName;
    private String fileType;
    private int appVersion;
    /**
     * Built in writeFileContents and kept in a field so the kmz path can still reach it when the
     * background task finishes.
     */
    private MetadataChangeSet fileMetadata;
    private KmzWriter kmzWriter;
    /**
     * The export that started the sign-in. The calling activity gets the sign-in's result under
     * request code 191 and hands it to resumeAfterSignIn.
     */
    private static GoogleDriveExporter awaitingSignIn;

    public GoogleDriveExporter(Activity activity, TrackDatabase database, String fileType) {
        this.activity = activity;
        this.database = database;
        // A route named Ridge gives Ridge_ followed by the 14 digits of its begin time, then .kmz
        // for a kmz export. The extension is fileType exactly as passed in.
        fileName = buildFileName()+"."+fileType;
        this.fileType=fileType;
        appVersion=MyApplication.appVersion;
        Log.d("DirtTracks","write a file: "+fileName);
    }

    /**
     * resumeAfterSignIn calls this again after a successful sign-in, so the first status is shown
     * a second time and the scope check reruns from the start.
     */
    public void export(){
        showStatus("Writing---");
        ensureSignedIn();
    }

    /**
     * Uses the cached account only when it was granted both Drive scopes. Otherwise it launches
     * the interactive sign-in, and the export continues only through resumeAfterSignIn.
     */
    private void ensureSignedIn(){
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            connectDrive(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build()
                            ;
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
            // Set before the sign-in activity starts so the result can find this instance. A
            // second export started before that result arrives replaces the first one, which is
            // then never resumed.
            awaitingSignIn = this;
            activity.startActivityForResult(googleSignInClient.getSignInIntent(), 191);
        }
    }

    /**
     * Goes on with the export that waits for the sign-in once the user has signed in. Returns
     * false when no export goes on.
     */
    public static boolean resumeAfterSignIn(int resultCode, Intent data) {
        GoogleDriveExporter exporter = awaitingSignIn;
        // Cleared before any check, so a cancelled or failed sign-in cannot resume the same
        // exporter later.
        awaitingSignIn = null;
        if (exporter == null || resultCode != Activity.RESULT_OK
                || !GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) {
            return false;
        }
        // Restarts at export instead of using the account from data. ensureSignedIn then reads the
        // last signed-in account again.
        exporter.export();
        return true;
    }

    private void connectDrive(GoogleSignInAccount signInAccount) {
        // Built on the application context, while every listener below is registered with the
        // activity, which scopes the callbacks to that activity's lifecycle.
        driveClient = Drive.getDriveResourceClient(activity.getApplicationContext(), signInAccount);
        findRootFolder();
    }

    private void findRootFolder() {
        driveClient.getRootFolder()
                .addOnSuccessListener(activity, new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder folder) {
                        rootFolder = folder;
                        findTracksFolder(folder);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error querying root folder from Google Drive.", e);
                        showStatus("Error querying root folder from Google Drive.");
                        finish();
                    }
                });
    }

    private void findTracksFolder(DriveFolder parentFolder) {
        // Newest modified first, so if several matching folders exist, the loop below takes the
        // most recently modified one.
        SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();
        // Matches only untrashed items titled exactly dirtTracks with the Drive folder mime type.
        Query query = new Query.Builder()
                .addFilter(Filters.and(Filters.eq(SearchableField.TRASHED,false),
                        Filters.eq(SearchableField.TITLE,"dirtTracks"),
                        Filters.eq(SearchableField.MIME_TYPE,"application/vnd.google-apps.folder")
                ))
                .setSortOrder(sortOrder)
                .build();
        // Searches only the direct children of the root folder, so a dirtTracks folder nested
        // deeper is not found and a new one is created.
        driveClient.queryChildren(parentFolder,query)
                .addOnSuccessListener(activity, new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // The first result for which metadata.isFolder() returns true becomes the tracks
                        // folder. If the buffer is empty or no entry qualifies, a new folder is
                        // created.
                        if(metadataBuffer.getCount()>0){
                            for (int i = 0; i < metadataBuffer.getCount(); i++){
                                Metadata metadata = metadataBuffer.get(i);
                                if(metadata.isFolder()) {
                                    tracksFolder = metadata.getDriveId().asDriveFolder();
                                    Log.d("DirtTracks", "dirttracks folder:"+metadata.getTitle()+","+metadata.getCreatedDate()+","+metadata.getModifiedDate());
                                    writeFileContents();
                                    return;
                                }
                            }
                            // Reached only when results came back but none was a folder. It falls
                            // through to creating one.
                            Log.e("DirtTracks", "dirttracks folder NOT exists in Google Drive.");
                        }
                        createTracksFolder();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error querying tracks folder from Google Drive.", e);
                        showStatus("Error querying tracks folder from Google Drive.");
                        finish();
                    }
                });
    }

    private void createTracksFolder(){
        MetadataChangeSet folderMetadata = new MetadataChangeSet.Builder()
                .setTitle("dirtTracks")
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        // Relies on rootFolder, which findRootFolder has set, because this method is only reached
        // through that chain.
        driveClient.createFolder(rootFolder,folderMetadata)
                .addOnSuccessListener(activity, new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder folder) {
                        tracksFolder=folder;
                        Log.d("DirtTracks", "Created tracks folder. ");
                        // The encoded id is stored in app preferences only when a folder is
                        // created. A folder found by the query is not recorded here.
                        DirtUtils.setAppString(activity, "PREFS_DIRTTRACKS_DRIVEID",tracksFolder.getDriveId().encodeToString());
                        writeFileContents();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error while trying to create tracks folder", e);
                        showStatus("Error while creating the dirttracks folder on Google Drive");
                        finish();
                    }
                })
        ;

    }

    private void writeFileContents() {
        driveClient.createContents()
                .addOnSuccessListener(activity, new OnSuccessListener<DriveContents>() {
                    @Override
                    public void onSuccess(DriveContents driveContents) {
                        // Kept in a field because the kmz branch uploads later from onPostExecute
                        // instead of inside this callback.
                        GoogleDriveExporter.this.driveContents = driveContents;
                        OutputStream outputStream = driveContents.getOutputStream();
                        // Only the kmz writer gets the buffered wrapper. The gpx and kml writers
                        // write straight to outputStream.
                        BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
                        String mime;
                        // Any fileType other than kml or kmz gets text/xml. If it is also not gpx,
                        // none of the write branches below runs, so nothing is uploaded and finish
                        // is not called.
                        if(fileType.equals("kml")){
                            mime = "application/vnd.google-earth.kml+xml";
                        }
                        else if(fileType.equals("kmz")){
                            mime = "application/vnd.google-earth.kmz";
                        }
                        else{  // gpx
                            mime="text/xml";
                        }
                        Log.d("DirtTracks", "Creating " + fileName + " with "+mime);
                        fileMetadata = new MetadataChangeSet.Builder()
                                .setTitle(fileName)
                                .setMimeType(mime)
                                .setStarred(false)
                                .build();
                        //begin to write files
                        if (fileType.equals("gpx")) {
                            // Writes synchronously inside this callback and uploads right after it
                            // returns.
                            GpxExporter.writeGpx(activity, database,outputStream);
                            createDriveFile(fileMetadata,driveContents);
                        }
                        else if(fileType.equals("kml")){
                            KmlWriter2 kmlWriter = new KmlWriter2(activity,database,outputStream);
                            kmlWriter.writeKml();
                            // Closed before createDriveFile so all kml output is written before
                            // the contents are committed.
                            kmlWriter.close();
                            createDriveFile(fileMetadata,driveContents);
                        }
                        else if(fileType.equals("kmz")){ // kmz
                            kmzWriter = new KmzWriter(activity,database,bufferedStream);
                            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                            // A single-thread executor with an unbounded queue. Running on its own
                            // executor keeps the task off AsyncTask's shared default executor.
                            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);
                            // The parameter array is empty, and doInBackground does not read its
                            // params.
                            new KmzExportTask().executeOnExecutor(executor, new String[0]);
                            // shutdown lets the submitted task run to completion and then lets the
                            // single thread end. It accepts no further tasks.
                            executor.shutdown();
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error while trying to create new file contents", e);
                        showStatus("Error while trying to create new file contents");
                        finish();
                    }
                })
        ;
    }


    private void createDriveFile(MetadataChangeSet file , DriveContents contents){
        Log.d("DirtTracks","begin to createGoogleDriveFile---- ");
        // Commits the written contents as a new file in tracksFolder, with the title and mime type
        // from the metadata.
        driveClient.createFile(tracksFolder, file, contents)
                .addOnSuccessListener(activity, new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile googleDriveFile) {
                        Log.d("DirtTracks", "Created: "+googleDriveFile.getDriveId());
                        showStatus("Success to export to Google Drive/dirttracks/"+fileName);
                        // The drive id is written back only for a non-null database that is open.
                        // It is keyed by MyApplication.currentRoute, so currentRoute must still be
                        // the exported route when this callback runs.
                        if(database!=null&&database.isOpen()){// store the drive id of the new file for the current route
                            Log.d("DirtTracks", "write to DB: " +  MyApplication.currentRoute.getLid() + "," + googleDriveFile.getDriveId().encodeToString());
                            database.setRouteDriveId(MyApplication.currentRoute.getLid(),googleDriveFile.getDriveId().encodeToString());
                        }
                        finish();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("DirtTracks", "Error while trying to create the file---");
                        showStatus("Error while trying to create the file on Google Drive/dirttracks/---");
                        finish();
                    }
                })
        ;

    }

    private String buildFileName (){
        // The begin time is taken as milliseconds for Date, and the pattern's leading underscore
        // separates it from the route name.
        Date date = new Date(MyApplication.currentRoute.getBeginTime());
        SimpleDateFormat df = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
        return MyApplication.currentRoute.getRouteName()+df.format(date);
    }

    private void finish(){
        // Every terminal path of the export, success or failure, ends here.
        sendFinishMessage();
    }

    private void showStatus(String status){
        Log.d("DirtTracks",status);
        // The progress view is updated only for the two activity types below. For any other
        // activity the status only goes to the log.
        if(activity instanceof RouteListActivity){
            ((RouteListActivity) activity).showProgress(status);
        }
        else if(activity instanceof RoutePhotoActivity2){
            ((RoutePhotoActivity2) activity).showProgress(status);
        }
        else if(activity instanceof MainActivity4){
        }
    }

    private void sendFinishMessage(){
        // Message 97 is posted with an 1800 ms delay, leaving the last status on screen for that
        // time before the activity handles it. Other activity types get no message.
        if(activity instanceof RouteListActivity){
            ((RouteListActivity) activity).handler.sendEmptyMessageDelayed(97,1800);
        }
        else if(activity instanceof RoutePhotoActivity2){
            ((RoutePhotoActivity2) activity).uiHandler.sendEmptyMessageDelayed(97,1800);
        }
    }
    /**
     * Writes the kmz off the UI thread. onPostExecute runs only after doInBackground returns,
     * which is after the finally block has closed the zip stream, so the Drive file is created
     * from finished contents. After an IOException it returns null and nothing is uploaded.
     */
    class KmzExportTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // An empty string marks success. null tells onPostExecute to skip the upload.
            String result = "";
            try{
                publishProgress("writing kmz file.");

                ZipEntry zipEntry = new ZipEntry("doc.kml");
                // The kml goes into a zip entry named doc.kml, placed before the photo entries.
                kmzWriter.zipStream.putNextEntry(zipEntry);
                // A PrintWriter does not throw IOException on write failures, so the checkError
                // call below is the only sign that doc.kml failed.
                kmzWriter.writer=new PrintWriter(kmzWriter.zipStream);
                kmzWriter.writeDocument();
                if (kmzWriter.writer.checkError()) {
                    throw new IOException("unable to write doc.kml");
                }
                Log.d("DirtTracks","begin to write photo files ");
                // Fetches photos taken between the route's begin and end times. A null result is
                // treated like having no photos.
                ArrayList<PhotoBean> photos = DirtUtils.queryPhotos(kmzWriter.resolver, kmzWriter.beginTime, kmzWriter.endTime);
                if(photos!=null){
                    int photoCount=photos.size();
                    Log.d("DirtTracks","photo count="+photoCount);
                    int i=0;
                    while (i<photoCount){
                        String photoPath = photos.get(i).getPath();
                        // Incremented before the progress message, so the count starts at 1: the
                        // third of five photos shows as 3/5 with its path.
                        ++i;
                        publishProgress(String.valueOf(i)+"/"+photoCount+": "+photoPath);
                        // An IOException from any photo jumps to the catch. The photos written so
                        // far stay in the stream, but the result becomes null, so nothing is
                        // uploaded.
                        kmzWriter.writePhoto(kmzWriter.zipStream,photoPath);
                    }
                }
                else{
                    Log.d("DirtTracks","No photoes!----");
                }
                // Sent before the finally block closes the zip stream, so Done can appear before
                // the archive is finished.
                publishProgress("Done: \n"+kmzWriter.filePath);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DirtTracks", "IO Exception when writing kmz file", e);
                result = null;
            } finally {
                // This closes the zip stream even after a failed write. A failure to close also
                // leaves nothing to upload.
                if (kmzWriter.zipStream != null) {
                    try {
                        kmzWriter.zipStream.close();
                    } catch (IOException e) {
                        Log.e("DirtTracks", "unable to close kmz output stream.");
                        result = null;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.d("DirtTracks","-----onProgressUpdate:"+values[0]);
            showStatus(values[0]);

        }

        @Override
        protected void onPreExecute(){
            Log.d("DirtTracks","-----onPreExecute:");

        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DirtTracks","-----onPostExecute:");
            if (result == null) {
                showStatus("IO Exception when writing kmz file");
                finish();
                return;
            }
            createDriveFile(fileMetadata,driveContents);
        }


    }
}
