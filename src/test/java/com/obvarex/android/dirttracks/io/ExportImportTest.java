/*
 * Puts a three-point track with two markers into the app's TrackDatabase, exports it through the
 * route menu's answer to the phone or to Drive as GPX, KML or KMZ, parses what was written with
 * the JDK's DOM and zip readers, then empties the tables and imports the file again through My
 * tracks' picker to compare the restored rows. Activities are built through start, which records
 * every controller so tearDown can destroy them before closing the database. Exports and imports
 * finish on other threads, so await alternates short real sleeps with advancing the main looper
 * until a condition holds. Phone files are found through the path the progress overlay prints;
 * Drive files through the client of the last signed-in account.
 */
package com.obvarex.android.dirttracks.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.PhotoActivityTest;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.entrance.RouteListActivity;
import com.obvarex.android.dirttracks.record.MainActivity4;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A track exported from the route menu (My tracks and the track screen) as GPX, KML and KMZ to the
 * phone and to Drive, the files read back and imported again; selected markers exported from the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Prefix of the extra keys in the route menu's answer; export builds exportType and exportTo
     * from it.
     */
    private static final String P = "com.obvarex.android.dirttracks.";
    /**
     * BEGIN is the fixed start time in epoch milliseconds that all Ridge times and file names
     * derive from; MIN is one minute in milliseconds.
     */
    private static final long BEGIN = 1500000000000L, MIN = 60000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller start builds lands here, so tearDown pauses, stops and destroys them in
     * start order even when a test fails midway.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private TrackDatabase db;

    @Before
    public void setUp() {
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        db.close();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; a null intent is allowed for screens started with
        // none.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its delayed messages) until done holds; tasks end on other threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of a 20 ms real sleep plus 100 ms of looper time: about 5 s of wall
        // clock and 25 s of virtual time for delayed messages. The final assert fails the test if
        // done still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** "Ridge": three points ten minutes apart (unless without points) and two markers along it. */
    private void saveRidge(boolean withPoints) {
        // Point i sits at latitude 46.5 + 0.005·i, altitude 1200 + 50·i, time BEGIN + 10·i
        // minutes; the third point (i = 2) gives 46.51, 1300 and BEGIN + 20 minutes, the values
        // the assertions check. With withPoints false the loop never runs and only markers and the
        // route are stored.
        for (int i = 0; withPoints && i < 3; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(46.5 + 0.005 * i);
            l.setLongitude(7.5);
            l.setAltitude(1200 + 50 * i);
            l.setSpeed(0.9f);
            l.setTime(BEGIN + 10 * MIN * i);
            db.savePosition(l, l);
        }
        // The markers fall at 5 and 15 minutes, between the points and inside the route's time
        // window.
        db.insertMarker(BEGIN + 5 * MIN, new double[]{46.5025, 46.5025}, new double[]{7.501, 7.501}, "Hut", 0);
        db.insertMarker(BEGIN + 15 * MIN, new double[]{46.5075, 46.5075}, new double[]{7.499, 7.499}, "Spring", 0);
        long rid = db.insertRoute("Ridge");
        // The route's begin and end equal the first and last point's times, so its window covers
        // all three points.
        db.finishRoute(rid, "Ridge", "", 1, "", BEGIN, BEGIN + 20 * MIN, 0, 0);
    }

    /** Ridge as the database holds it after an import of its file into an empty database. */
    private void assertRidgeIsBack() {
        List<MyRouteBean> routes = db.listRecentRoutes(10);
        assertEquals(1, routes.size());
        assertEquals("Ridge", routes.get(0).getRouteName());
        assertEquals(BEGIN, routes.get(0).getBeginTime());
        assertEquals(BEGIN + 20 * MIN, routes.get(0).getEndTime());
        // Two legs of 0.005° latitude each, about 0.01° in all; at roughly 111.2 km per degree
        // that is about 1112 m, allowed to be off by 5 m.
        assertEquals(1112f, routes.get(0).getDistance(), 5f);
        List<LocationBean> points = db.getLocationBeans(BEGIN, BEGIN + 20 * MIN, 0);
        assertEquals(3, points.size());
        assertEquals(46.51, points.get(2).getLatitude(), 1e-5);
        assertEquals(1300, points.get(2).getAltitude(), 0.1);
        List<MarkerBean> markers = db.listMarkers(0L, Long.MAX_VALUE); // newest first
        assertEquals(2, markers.size());
        assertEquals("Spring", markers.get(0).getTitle());
        assertEquals(BEGIN + 15 * MIN, markers.get(0).getMakeTime());
        assertEquals(46.5075, markers.get(0).getLatitude(), 1e-5);
        assertEquals("Hut", markers.get(1).getTitle());
        assertEquals(7.501, markers.get(1).getLongitude(), 1e-5);
    }

    /**
     * Raw deletes from the three tables so an import starts from nothing; the screen's list is not
     * refreshed by this.
     */
    private void emptyDatabase() {
        db.execSql("delete from tRoute");
        db.execSql("delete from tPosition");
        db.execSql("delete from tMarker");
    }

    private RouteListActivity openMyTracks() throws InterruptedException {
        final RouteListActivity list = start(RouteListActivity.class, null);
        // The fragment, its adapter and exactly one row must all exist before Ridge can be
        // long-pressed or clicked.
        await(() -> list.myRouteFragment != null && list.myRouteFragment.getListAdapter() != null
                && list.myRouteFragment.getListAdapter().getCount() == 1);
        return list;
    }

    /** Long-presses Ridge in My tracks: the route menu it opens. */
    private static ShadowActivity.IntentForResult longPress(RouteListActivity list) {
        ListView routes = list.myRouteFragment.getListView();
        // Calls the long-click listener directly with a fresh row view; the returned
        // IntentForResult is what the caller answers through receiveResult.
        routes.getOnItemLongClickListener().onItemLongClick(routes, routes.getAdapter().getView(0, null, routes), 0, 0);
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** Ridge opened from My tracks in the track screen. */
    private RoutePhotoActivity2 openTrack(RouteListActivity list) {
        ListView routes = list.myRouteFragment.getListView();
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        // Robolectric only records the started intent, so the track screen is built here from that
        // intent.
        return start(RoutePhotoActivity2.class, shadowOf(list).getNextStartedActivityForResult().intent);
    }

    /** The route menu's answer when the user confirms an export. */
    private static Intent export(String type, String to) {
        // For example export("KML", "PHONE") carries the KML type and the PHONE destination under
        // the prefixed keys.
        return new Intent().putExtra(P + "exportType", type).putExtra(P + "exportTo", to);
    }

    private static String progressText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvProgressMessage)).getText().toString();
    }

    /** The file an export to the phone names on the screen's progress overlay. */
    private static File exportedFile(Activity activity) {
        String text = progressText(activity);
        // The overlay text begins with the file's path followed by a newline; a text without a
        // newline would make substring throw and fail the test.
        File file = new File(text.substring(0, text.indexOf('\n')));
        assertEquals("dirttracks", file.getParentFile().getName());
        assertTrue(file.isFile());
        return file;
    }

    private static String ridgeFileName(String ext) {
        // Ridge plus BEGIN formatted as _yyyyMMddHHmmss in the default zone and locale, plus the
        // extension; it matches only if the app formats the begin time the same way.
        return "Ridge" + new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault()).format(new Date(BEGIN)) + "." + ext;
    }

    /** Picks the file in My tracks' import menu, as a document the picker hands over, and waits for the import. */
    private void importFile(final RouteListActivity list, File file) throws Exception {
        // The resolver shadow serves the file's bytes for a document uri ending in the file's
        // name; the menu item starts the picker, and its result hands that uri back.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(list).clickMenuItem(R.id.miImport);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Which task the activity started depends on the file type; whichever is set is the one
        // awaited.
        final AsyncTask<?, ?, ?> task = list.gpxImportTask != null ? list.gpxImportTask : list.kmlKmzImportTask;
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static Document xml(InputStream in) throws Exception {
        // The default factory is not namespace-aware, so prefixed tags such as gx:coord are
        // matched by their full qualified name.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    private static List<String> names(Document doc, String tag) {
        List<String> names = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            // Takes the first name element among each node's descendants in document order; a node
            // with none makes item(0) null and the test throws.
            names.add(((Element) nodes.item(i)).getElementsByTagName("name").item(0).getTextContent());
        }
        return names;
    }

    /** The entries of a KMZ archive by name. */
    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry is read until read returns -1 at its end, in 8192-byte chunks; a repeated
            // entry name would keep only the last one.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }

    /** A photo taken during Ridge, as MediaStore lists it. */
    private File takePhoto() throws IOException {
        // Registers the media provider so MediaStore queries reach it; the photo's time, BEGIN
        // plus 12 minutes, lies inside Ridge's window.
        Robolectric.setupContentProvider(PhotoActivityTest.MediaProvider.class, "media");
        return PhotoActivityTest.MediaProvider.addJpeg(21, BEGIN + 12 * MIN,
                new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_ridge.jpg"));
    }

    private DriveResourceClient drive() {
        return Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app));
    }

    /** The entries of the folder dirtTracks on the signed-in account's Drive, by title. */
    private Map<String, Metadata> driveFolder() {
        DriveResourceClient drive = drive();
        Query all = new Query.Builder().build();
        List<Metadata> folders = new ArrayList<>();
        // Only root children titled dirtTracks count; none returns an empty map, and more than one
        // fails the test.
        for (Metadata entry : drive.queryChildren(drive.getRootFolder().getResult(), all).getResult()) {
            if ("dirtTracks".equals(entry.getTitle())) folders.add(entry);
        }
        Map<String, Metadata> files = new HashMap<>();
        if (folders.isEmpty()) return files;
        assertEquals(1, folders.size());
        for (Metadata entry : drive.queryChildren(folders.get(0).getDriveId().asDriveFolder(), all).getResult()) {
            files.put(entry.getTitle(), entry);
        }
        return files;
    }

    /** A Drive file's contents, read through the Drive API. */
    private InputStream read(String title) {
        // The one-element array lets the anonymous callback hand the stream out; if the callback
        // has not run by the idle below, null is returned.
        final InputStream[] contents = new InputStream[1];
        drive().openFile(driveFolder().get(title).getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY, new OpenFileCallback() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
            }

            @Override
            public void onContents(DriveContents driveContents) {
                contents[0] = driveContents.getInputStream();
            }

            @Override
            public void onError(Exception exception) {
                // A Drive read error fails the test at once.
                throw new AssertionError(exception);
            }
        });
        idle();
        return contents[0];
    }

    /** The sign-in the Drive export asked for, answered with a chosen account. */
    private static void signIn(Activity activity) {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in must be the next activity started for result, with request code 191; it is
        // answered RESULT_OK with an account name.
        assertEquals(191, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "rider@example.com"));
    }

    @Test
    public void gpxExportedToThePhoneFromTheRouteMenuHoldsTrackAndMarkersAndImportsAsTheSameRoute() throws Exception {
        saveRidge(true);
        // past the first year, one reward: the export uses it up
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1000L);
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        RouteListActivity list = openMyTracks();
        ShadowActivity.IntentForResult menuStarted = longPress(list);
        LongPressRouteListActivity menu = start(LongPressRouteListActivity.class, menuStarted.intent);
        menu.findViewById(R.id.llOutput).performClick();
        ((RadioButton) menu.findViewById(R.id.rbGpx)).setChecked(true);
        ((RadioButton) menu.findViewById(R.id.rbPhone)).setChecked(true);
        menu.findViewById(R.id.btnConfirm).performClick();
        // Confirming the export takes the one unit stored above, leaving 0; -1 would mean the key
        // is gone.
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", -1));
        // The menu runs as its own activity; its result code and intent are handed to My tracks by
        // hand, since Robolectric does not deliver them.
        shadowOf(list).receiveResult(menuStarted.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        idle();

        File gpx = exportedFile(list);
        assertEquals(ridgeFileName("gpx"), gpx.getName());
        Document doc = xml(new FileInputStream(gpx));
        NodeList points = doc.getElementsByTagName("trkpt");
        assertEquals(3, points.getLength());
        assertEquals("46.51", ((Element) points.item(2)).getAttribute("lat"));
        assertEquals("[Ridge]", names(doc, "trk").toString());
        // Waypoints come newest first, Spring before Hut, the same order listMarkers returns.
        assertEquals("[Spring, Hut]", names(doc, "wpt").toString());

        emptyDatabase();
        importFile(list, gpx);
        // After the tables were emptied, the import alone restored the route, its three points and
        // both markers.
        assertRidgeIsBack();
        // the app's export puts the waypoints after the track: the track's name is reported
        assertEquals(list.getString(R.string.gpx_import_hint, "Ridge", 3), progressText(list));
    }

    @Test
    public void kmlExportedToThePhoneFromTheTrackScreenHoldsTrackStartEndAndMarkersAndImportsAsTheSameRoute() throws Exception {
        saveRidge(true);
        RouteListActivity list = openMyTracks();
        RoutePhotoActivity2 track = openTrack(list);
        shadowOf(track).clickMenuItem(R.id.miExport);
        ShadowActivity.IntentForResult menu = shadowOf(track).getNextStartedActivityForResult();
        // The export item opens the same menu as a long press in My tracks.
        assertEquals(LongPressRouteListActivity.class.getName(), menu.intent.getComponent().getClassName());
        // Answers the menu with result code 8 and the extras export builds, as if the user had
        // confirmed KML to the phone.
        shadowOf(track).receiveResult(menu.intent, 8, export("KML", "PHONE"));
        idle();

        File kml = exportedFile(track);
        assertEquals(ridgeFileName("kml"), kml.getName());
        Document doc = xml(new FileInputStream(kml));
        assertEquals(3, doc.getElementsByTagName("gx:coord").getLength());
        // gx:coord holds longitude, latitude and altitude separated by spaces, here those of the
        // third point.
        assertEquals("7.5 46.51 1300.0", doc.getElementsByTagName("gx:coord").item(2).getTextContent());
        // Markers come first, newest first, then the start placemark, the track named Ridge, and
        // the end placemark.
        assertEquals("[Spring, Hut, " + app.getString(R.string.marker_route_start) + ", Ridge, "
                + app.getString(R.string.marker_route_end) + "]", names(doc, "Placemark").toString());

        // its start and end placemarks and the track's placemark become no markers
        emptyDatabase();
        importFile(list, kml);
        assertRidgeIsBack();
        assertEquals(list.getString(R.string.gpx_import_hint, "Ridge", 3), progressText(list));

        // a file where the folder should be: the export shows its error, and the screen goes on
        assertTrue(kml.delete() && kml.getParentFile().delete() && kml.getParentFile().createNewFile());
        shadowOf(track).clickMenuItem(R.id.miExport);
        shadowOf(track).receiveResult(shadowOf(track).getNextStartedActivityForResult().intent, 8, export("KML", "PHONE"));
        idle();
        // The KML export reports its failure with the can_not_build_gpx text.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.can_not_build_gpx)));
    }

    @Test
    public void kmzExportedToThePhoneHoldsTheTrackAndItsPhotoAndImportsWithThePhoto() throws Exception {
        saveRidge(true);
        File photo = takePhoto();
        final RouteListActivity list = openMyTracks();
        // The KMZ export finishes in the background; the progress bar turning determinate and
        // reaching 100 marks its end.
        shadowOf(list).receiveResult(longPress(list).intent, 8, export("KMZ", "PHONE"));
        final ProgressBar bar = list.findViewById(R.id.progressBar);
        await(() -> !bar.isIndeterminate() && bar.getProgress() == 100);

        File kmz = exportedFile(list);
        assertEquals(ridgeFileName("kmz"), kmz.getName());
        Map<String, byte[]> entries = unzip(new FileInputStream(kmz));
        // Exactly two entries: doc.kml and the photo under images/.
        assertEquals(2, entries.size());
        Document doc = xml(new ByteArrayInputStream(entries.get("doc.kml")));
        assertEquals(3, doc.getElementsByTagName("gx:coord").getLength());
        assertTrue(names(doc, "Placemark").contains("Hut"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), entries.get("images/IMG_ridge.jpg"));

        emptyDatabase();
        importFile(list, kmz);
        assertRidgeIsBack();
        // The hint is filled with the name, 3 points and 1 photo.
        assertEquals(list.getString(R.string.kmz_import_hint, "Ridge", 3, 1), progressText(list));
        // The import writes the photo under dirtTracks/images on external storage, a different
        // folder from the dirttracks folder exports go to.
        File extracted = new File(Environment.getExternalStorageDirectory(), "dirtTracks/images/IMG_ridge.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void driveExportFromMyTracksGoesOnAfterTheSignInAndWritesGpxKmlAndKmzToTheDirtTracksFolder() throws Exception {
        saveRidge(true);
        File photo = takePhoto();
        RouteListActivity list = openMyTracks();
        // The first Drive export has no signed-in account yet, so it asks for a sign-in before
        // writing.
        shadowOf(list).receiveResult(longPress(list).intent, 8, export("GPX", "GOOGLEDRIVE"));
        signIn(list);
        await(() -> driveFolder().containsKey(ridgeFileName("gpx")));
        // the route keeps the id of its file on Drive
        assertTrue(db.hasDriveId(driveFolder().get(ridgeFileName("gpx")).getDriveId().encodeToString()));

        shadowOf(list).receiveResult(longPress(list).intent, 8, export("KML", "GOOGLEDRIVE"));
        assertNull(shadowOf(list).getNextStartedActivityForResult()); // signed in already
        shadowOf(list).receiveResult(longPress(list).intent, 8, export("KMZ", "GOOGLEDRIVE"));
        // Each format writes its own title into the folder, so three exports leave three entries.
        await(() -> driveFolder().size() == 3);

        Document gpx = xml(read(ridgeFileName("gpx")));
        assertEquals(3, gpx.getElementsByTagName("trkpt").getLength());
        assertEquals("[Spring, Hut]", names(gpx, "wpt").toString());
        Document kml = xml(read(ridgeFileName("kml")));
        assertEquals(3, kml.getElementsByTagName("gx:coord").getLength());
        assertTrue(names(kml, "Placemark").contains("Spring"));
        Map<String, byte[]> kmzEntries = unzip(read(ridgeFileName("kmz")));
        Document kmz = xml(new ByteArrayInputStream(kmzEntries.get("doc.kml")));
        assertEquals(3, kmz.getElementsByTagName("gx:coord").getLength());
        assertTrue(names(kmz, "Placemark").contains("Hut"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), kmzEntries.get("images/IMG_ridge.jpg"));
    }

    @Test
    public void driveExportFromTheTrackScreenGoesOnAfterTheSignIn() throws Exception {
        saveRidge(true);
        RoutePhotoActivity2 track = openTrack(openMyTracks());
        shadowOf(track).clickMenuItem(R.id.miExport);
        shadowOf(track).receiveResult(shadowOf(track).getNextStartedActivityForResult().intent, 8, export("KML", "GOOGLEDRIVE"));
        signIn(track);
        await(() -> driveFolder().containsKey(ridgeFileName("kml")));
        Document kml = xml(read(ridgeFileName("kml")));
        assertEquals(3, kml.getElementsByTagName("gx:coord").getLength());
    }

    @Test
    public void aTrackWithoutPointsExportsMarkersOnlyAndItsFileImportsNoRoute() throws Exception {
        saveRidge(false);
        RouteListActivity list = openMyTracks();
        shadowOf(list).receiveResult(longPress(list).intent, 8, export("GPX", "PHONE"));
        idle();
        File gpx = exportedFile(list);
        Document doc = xml(new FileInputStream(gpx));
        assertEquals(0, doc.getElementsByTagName("trkpt").getLength());
        assertEquals(2, doc.getElementsByTagName("wpt").getLength());

        emptyDatabase();
        importFile(list, gpx);
        assertEquals(list.getString(R.string.gpx_import_no_locations), progressText(list));
        assertEquals(0, db.listRecentRoutes(10).size());
        assertEquals(0, list.myRouteFragment.getListAdapter().getCount()); // the list shown is read again
        assertEquals(2, db.listMarkers(0L, Long.MAX_VALUE).size());
    }

    /**
     * Same search as in the group tests: depth-first for the snackbar's text view with exactly
     * this text.
     */
    private static boolean showsSnackbar(View view, String text) {
        if (view instanceof TextView && view.getId() == android.support.design.R.id.snackbar_text) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSnackbar(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void aFileThatIsNotGpxKmlOrKmzIsNotImported() throws Exception {
        saveRidge(true);
        RouteListActivity list = openMyTracks();
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/notes.txt");
        // The content looks like GPX but the name ends in .txt; since no import task starts, the
        // file is judged by its name, not its content.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("<gpx/>".getBytes()));
        shadowOf(list).clickMenuItem(R.id.miImport);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        idle();

        assertNull(list.gpxImportTask);
        assertNull(list.kmlKmzImportTask);
        // The error snackbar names the rejected file after the error text.
        assertTrue(showsSnackbar(list.getWindow().getDecorView(), list.getString(R.string.gpx_import_error) + ": notes.txt"));
        // Ridge is still the only route, so a refused import deletes nothing.
        assertEquals(1, db.listRecentRoutes(10).size());
    }

    @Test
    public void theMarkersSelectedOnTheMainScreenAreExportedToKml() throws Exception {
        // Fine location and external storage write are granted before the main screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The markers are stamped one and two minutes before the current time instead of BEGIN.
        long now = System.currentTimeMillis();
        db.insertMarker(now - 2 * MIN, new double[]{47.1, 47.1}, new double[]{8.1, 8.1}, "Hut", 0);
        db.insertMarker(now - MIN, new double[]{47.2, 47.2}, new double[]{8.2, 8.2}, "Spring", 0);
        MainActivity4 main = start(MainActivity4.class, null);
        ListView markers = main.findViewById(R.id.lvMarkerList);
        // The list's order is not assumed: Spring is found by title and only that row is clicked.
        for (int i = 0; i < markers.getAdapter().getCount(); i++) {
            if ("Spring".equals(((MarkerBean) markers.getAdapter().getItem(i)).getTitle())) {
                markers.performItemClick(markers.getAdapter().getView(i, null, markers), i, 0);
            }
        }

        main.findViewById(R.id.tvExportMarkers).performClick();
        String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString();
        // The toast's path starts at its first '/'; the full text must equal the hint filled with
        // a count of 1 and that path.
        File kml = new File(toast.substring(toast.indexOf('/')));
        assertEquals(main.getString(R.string.hint_export_markers, 1, kml.getPath()), toast);
        assertEquals("dirttracks", kml.getParentFile().getName());
        assertTrue(kml.getName().startsWith("Markers_"));
        Document doc = xml(new FileInputStream(kml));
        assertEquals("[Spring]", names(doc, "Placemark").toString());
        // KML coordinates are longitude then latitude, comma-separated, so Spring at 47.2, 8.2
        // reads 8.2,47.2.
        assertEquals("8.2,47.2", doc.getElementsByTagName("coordinates").item(0).getTextContent());

        // a file where the folder should be: the export shows its error, and the screen goes on
        assertTrue(kml.delete() && kml.getParentFile().delete() && kml.getParentFile().createNewFile());
        main.findViewById(R.id.tvExportMarkers).performClick();
        // The marker export reports a failed folder with the same can_not_build_gpx text as the
        // track export.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.can_not_build_gpx)));
    }
}
