/*
 * Runs SyncAndRestoreActivity end to end under Robolectric. Tracks are written straight into
 * TrackDatabase, the screen is opened and its radio buttons and confirm button are clicked, and
 * results are read back from the progress text, the Drive items kept under drive-standin/items,
 * and the database. setUp puts one photo on external storage and registers it with the media
 * provider, so a sync can pack it with the first track. open, confirm and emptyDatabase are called
 * in that order, because emptyDatabase tears down the screen that open built and replaces the
 * shared db. The first test syncs twice and then restores into a fresh database; the second test
 * walks three failures in turn on one screen.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Tracks synced to the Drive stand-in, a new one synced alone, then all restored into an empty database. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndRestoreActivityTest {

    /**
     * All times are in milliseconds. Every track is placed relative to BEGIN, so the photo taken
     * at BEGIN + MIN falls inside the first track, whose points run from BEGIN to BEGIN + 2 * MIN.
     */
    private static final long BEGIN = 1500000000000L, MIN = 60000L, HOUR = 60 * MIN;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * open sets this, and emptyDatabase clears it to null until the next open; tearDown checks for
     * null so it only tears down a live screen.
     */
    private ActivityController<SyncAndRestoreActivity> controller;
    /**
     * emptyDatabase replaces this with a new instance, so the tests always read through the field
     * and never through an older reference.
     */
    private TrackDatabase db;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // The storage permission is granted before any screen opens, because the photo lives on
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers PhotoActivityTest's media provider under the "media" authority, so the
        // screen's photo queries reach the rows added with MediaProvider.add.
        Robolectric.setupContentProvider(PhotoActivityTest.MediaProvider.class, "media");
        photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        // The restore later expects these same four bytes under dirtTracks/images.
        PhotoActivityTest.MediaProvider.add(1, BEGIN + MIN, photo); // during the first track
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        db.close();
    }

    /** A finished track of three points with one marker. */
    private void track(String name, long begin, double lat) {
        // savePosition takes no route id, so the fixes belong to this route only through their
        // times, which lie inside the begin and end given to finishRoute.
        long rid = db.insertRoute(name);
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            // Each step adds 0.001 degrees of latitude and one minute, giving fixes at begin,
            // begin + MIN and begin + 2 * MIN.
            l.setLatitude(lat + i * 0.001);
            l.setLongitude(8.0);
            l.setTime(begin + i * MIN);
            db.savePosition(l, l);
        }
        // The marker is placed half a minute in, with a title such as "Ridge spring", which the
        // restore checks by title.
        db.insertMarker(begin + MIN / 2, new double[]{lat, lat}, new double[]{8.0, 8.0}, name + " spring", 2);
        db.finishRoute(rid, name, "", 1, "", begin, begin + 2 * MIN, 0, 0);
    }

    private static void idle() {
        // Runs everything posted to the main looper so far; callbacks from the screen's work are
        // only delivered when the test idles the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SyncAndRestoreActivity open() {
        // setup takes the activity through create, start and resume before any view is clicked.
        controller = Robolectric.buildActivity(SyncAndRestoreActivity.class).setup();
        SyncAndRestoreActivity screen = controller.get();
        screen.findViewById(R.id.btnContinue).performClick(); // no Wi-Fi under Robolectric
        return screen;
    }

    /** Confirms the choice, signs in when asked, and waits (bounded) until the screen reports the end. */
    private String confirm(SyncAndRestoreActivity screen) throws InterruptedException {
        // The loop below uses the confirm button as its end signal: it waits while the button is
        // disabled, so a run counts as finished once the screen enables the button again.
        Button confirm = screen.findViewById(R.id.btnConfirm);
        confirm.performClick();
        // This is null when the screen started no sign-in activity; in that case the run goes on
        // without an account result.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        if (signIn != null) {
            shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra("authAccount", "sam@example.com"));
        }
        // Waits at most 200 rounds of about 10 ms, roughly two seconds, and then returns the
        // progress text whatever it says.
        for (int i = 0; i < 200 && !confirm.isEnabled(); i++) {
            idle();
            Thread.sleep(10); // the KMZ is written on a thread of its own
        }
        // tvProgress1 holds the closing message, for example sync_success filled in with the
        // number of tracks sent.
        return ((TextView) screen.findViewById(R.id.tvProgress1)).getText().toString();
    }

    /** Titles of the files in the Drive stand-in. */
    private List<String> driveFiles() throws Exception {
        List<String> titles = new ArrayList<>();
        File[] items = new File(app.getFilesDir(), "drive-standin/items").listFiles();
        for (File item : items) {
            // Entries without a contents file, such as folders, are skipped, so only files are
            // counted.
            if (!new File(item, "contents").isFile()) continue;
            Properties metadata = new Properties();
            try (FileInputStream in = new FileInputStream(new File(item, "metadata.properties"))) {
                metadata.load(in);
            }
            // The title is taken from the item's metadata.properties, so it is the name given when
            // the file was created on the Drive.
            titles.add(metadata.getProperty("title"));
        }
        return titles;
    }

    /** Drops the database file, as if the app were installed anew; the Drive stand-in stays. */
    private void emptyDatabase() {
        // The order matters. The screen is closed first, then the test's handle, and then
        // TrackDatabase's statics are cleared, so the next open creates the file anew instead of
        // reusing the cached database.
        controller.pause().stop().destroy();
        controller = null;
        db.close();
        TestMyApplication.resetDatabase();
        // dbPath is read from TrackDatabase's static field, so the file deleted is exactly the one
        // the app opened.
        app.deleteDatabase((String) ReflectionHelpers.getStaticField(TrackDatabase.class, "dbPath"));
        db = new TrackDatabase(app);
        db.open();
    }

    @Test
    public void syncSendsOnlyNewTracksAndRestoreBringsThemAllBack() throws Exception {
        track("Ridge", BEGIN, 47.0);
        // The two tracks are an hour apart, so both lie before any sync has happened.
        track("Lake", BEGIN + HOUR, 47.1);

        SyncAndRestoreActivity screen = open();
        screen.findViewById(R.id.rbSync).performClick();
        // Packs photos together with the tracks; this is how the restore further down gets
        // IMG_1.jpg back.
        screen.findViewById(R.id.cbxPhotoTogether).performClick();
        assertEquals(app.getString(R.string.sync_success, 2), confirm(screen));
        // There are two Drive files for two tracks, so the photo adds no file of its own.
        assertEquals(2, driveFiles().size());
        assertTrue(driveFiles().get(0).endsWith(".kmz"));

        // Pass begins after every track already synced, so the second confirm on the same screen
        // sends only Pass: the count is 1 and the Drive holds three files in all.
        track("Pass", BEGIN + 2 * HOUR, 47.2);
        assertEquals(app.getString(R.string.sync_success, 1), confirm(screen));
        assertEquals(3, driveFiles().size());
        // Track files on the Drive are named after the track, followed by an underscore.
        assertTrue(driveFiles().toString(), driveFiles().toString().contains("Pass_"));

        // Only the database is dropped. The Drive files remain, so the restore has three tracks to
        // read.
        emptyDatabase();
        assertEquals(0, db.listRoutesSinceDay(0).size());
        screen = open();
        screen.findViewById(R.id.rbRestore).performClick();
        assertEquals(app.getString(R.string.restore_success, 3), confirm(screen));

        List<MyRouteBean> routes = db.listRoutesSinceDay(0);
        assertEquals(3, routes.size());
        // The list comes back newest first, so Ridge, the earliest track, is at index 2.
        MyRouteBean ridge = routes.get(2);
        assertEquals("Ridge", ridge.getRouteName());
        assertEquals(BEGIN, ridge.getBeginTime());
        assertEquals(BEGIN + 2 * MIN, ridge.getEndTime());
        // All three of Ridge's fixes come back inside its time range.
        assertEquals(3, db.getLocationBeans(BEGIN, BEGIN + 2 * MIN, 0).size());
        List<String> markers = new ArrayList<>();
        for (MarkerBean marker : db.listMarkers(BEGIN, BEGIN + 2 * MIN)) markers.add(marker.getTitle());
        assertEquals(Arrays.asList("Ridge spring"), markers);
        // A restored photo is written to dirtTracks/images on external storage, not back to
        // DCIM/Camera where the original lies.
        File restoredPhoto = new File(Environment.getExternalStorageDirectory(), "dirtTracks/images/IMG_1.jpg");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(restoredPhoto.toPath()));

        // A second restore on the same screen adds nothing, so the count stays at three.
        confirm(screen); // again: nothing new on the Drive
        assertEquals(3, db.listRoutesSinceDay(0).size());
    }

    @Test
    public void aFailedDriveRequestAFileThatDoesNotParseAndAKmzThatCannotBeWrittenEndTheRunWithTheError() throws Exception {
        // the Drive stand-in cannot keep its entries: the root folder request fails
        File items = new File(app.getFilesDir(), "drive-standin/items");
        items.getParentFile().mkdirs();
        // items is created as a plain file, so its parent exists but the directory the Drive needs
        // cannot be made.
        assertTrue(items.createNewFile());
        SyncAndRestoreActivity screen = open();
        screen.findViewById(R.id.rbRestore).performClick();
        // The error is compared as literal text, not through a string resource.
        assertEquals("Error querying root folder from Google Drive.", confirm(screen));

        // a track file on the Drive that ends early
        assertTrue(items.delete());
        DriveResourceClient drive = Drive.getDriveResourceClient(app, null);
        // The file goes into a dirtTracks folder under the root with the KML mime type, so the
        // restore takes it up as a track.
        DriveFolder folder = drive.createFolder(drive.getRootFolder().getResult(), new MetadataChangeSet.Builder()
                .setTitle("dirtTracks").setMimeType(DriveFolder.MIME_TYPE).build()).getResult();
        DriveContents contents = drive.createContents().getResult();
        // The document is never closed, so reading it fails and the progress text starts with
        // gpx_import_error, a colon and a space, followed by details of the failure.
        contents.getOutputStream().write("<kml><Document>".getBytes());
        drive.createFile(folder, new MetadataChangeSet.Builder().setTitle("Broken.kml")
                .setMimeType("application/vnd.google-earth.kml+xml").build(), contents);
        assertTrue(confirm(screen).startsWith(app.getString(R.string.gpx_import_error) + ": "));

        // two photos of the track with one file name: the KMZ cannot hold the second
        track("Ridge", BEGIN, 47.0);
        // This photo has the same name, IMG_1.jpg, but lies in another folder. Both photos fall
        // inside Ridge's time, at BEGIN + MIN and one millisecond later, so the KMZ would need two
        // entries with the same name.
        File twin = new File(Environment.getExternalStorageDirectory(), "Pictures/IMG_1.jpg");
        twin.getParentFile().mkdirs();
        Files.write(twin.toPath(), new byte[]{5, 6});
        PhotoActivityTest.MediaProvider.add(2, BEGIN + MIN + 1, twin);
        screen.findViewById(R.id.rbSync).performClick();
        screen.findViewById(R.id.cbxPhotoTogether).performClick();
        assertEquals(app.getString(R.string.can_not_build_gpx), confirm(screen));
        // Nothing was uploaded: only the broken KML remains on the Drive, and the stored begin
        // time of the last synced route is still 0.
        assertEquals(Arrays.asList("Broken.kml"), driveFiles());
        assertEquals(0L, DirtUtils.getAppLong(app, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", 0L));
    }
}
