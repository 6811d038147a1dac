/*
 * Robolectric tests for the My tracks list (RouteListActivity's myRouteFragment), the route detail
 * screen (RoutePhotoActivity2), the route menu (LongPressRouteListActivity), the shared-route
 * screen (RoutePhotoActivity3) and the main map (MainActivity4). setUp writes five fixes and a
 * marker into TrackDatabase and finishes them as one route. Every activity is opened through
 * open(), which checks the expected target and records the controller so tearDown can destroy it.
 * The menu is always driven in this order: menu(screen) opens the started menu, the user acts,
 * then answer(screen, menu) hands the menu's result to the screen. tearDown also clears
 * MyApplication's static route fields and recordState.
 */
package com.obvarex.android.dirttracks.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.PhotoActivityTest;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RewardActivity;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.RoutePhotoActivity3;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * My routes as the user reaches them from My tracks: the detail screen, the route menu's edit,
 * re-cut and delete, and following an own or a shared route on the main map.
 */
@RunWith(RobolectricTestRunner.class)
public class MyRoutesJobsTest {

    /**
     * One minute in milliseconds; BEGIN and all fix times are whole-minute offsets built from it.
     */
    private static final long MIN = 60000L;
    /**
     * BEGIN is 10:00 local time, so pickTime(10, 2) in the tests means BEGIN + 2 * MIN. END, five
     * minutes later, covers the last fix at BEGIN + 4 * MIN.
     */
    private static final long BEGIN = localTime(10, 0), END = BEGIN + 5 * MIN;
    /**
     * The fixes climb 20, drop 10, climb 30 and drop 10. That gives a total ascent of 50 m, a
     * descent of 20 m, a maximum of 540 m and a minimum of 500 m, the figures the detail screen
     * must show.
     */
    private static final float[] ALTITUDES = {500f, 520f, 510f, 540f, 530f};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by open() lands here so tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private TrackDatabase db;
    private long rid;

    /**
     * clear() zeroes seconds and milliseconds, so the result is an exact minute in the default
     * time zone, matching what the time picker produces.
     */
    private static long localTime(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.MAY, 1, hour, minute);
        return c.getTimeInMillis();
    }

    /** A ridge track: five fixes a minute apart going north (~111 m each), a marker, saved as type 1001. */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Picasso provider is registered under the app's authority, so the image loading the
        // screens use can start under Robolectric.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "com.obvarex.android.dirttracks.com.squareup.picasso");
        db = new TrackDatabase(app);
        db.open();
        for (int i = 0; i < 5; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(47.0 + 0.001 * i);
            fix.setLongitude(8.0);
            fix.setAltitude(ALTITUDES[i]);
            fix.setSpeed(5f);
            fix.setTime(BEGIN + i * MIN);
            db.savePosition(fix, fix);
        }
        rid = db.insertRoute("Ridge");
        db.finishRoute(rid, "Ridge", "dusty", 1001, "", BEGIN, END, 0, 0);
        db.insertMarker(BEGIN + 210000L, new double[]{47.0035, 47.0035}, new double[]{8.001, 8.001}, "Spring", 2);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        db.close();
        // These are static fields, so a followed route or recordState left by one test would
        // otherwise change what the next test's screens show.
        MyApplication.currentRoute = null;
        MyApplication.currentSharedRoute = null;
        MyApplication.myRoutes = null;
        MyApplication.recordState = RouteVisibility.NONE;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The assertion catches a screen that started a different activity than expected, before that
     * intent is launched as the wrong class.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /** RouteListActivity on its My tracks tab, once the list shows the route. */
    private RouteListActivity myTracks(int rows) throws InterruptedException {
        RouteListActivity list = open(RouteListActivity.class, new Intent(app, RouteListActivity.class));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            if (list.myRouteFragment.getListAdapter() != null && list.myRouteFragment.getListAdapter().getCount() == rows) {
                return list;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("My tracks never showed " + rows + " rows");
    }

    /**
     * Builds a fresh row from the adapter with no view to recycle, so the row reflects the
     * adapter's current data even when nothing has been laid out.
     */
    private static View row(RouteListActivity list, int position) {
        ListView lv = list.myRouteFragment.getListView();
        return lv.getAdapter().getView(position, null, lv);
    }

    /** A tap on the first row of My tracks opens the detail screen. */
    private RoutePhotoActivity2 details(RouteListActivity list) {
        ListView lv = list.myRouteFragment.getListView();
        lv.performItemClick(row(list, 0), 0, 0);
        return open(RoutePhotoActivity2.class, shadowOf(list).peekNextStartedActivityForResult().intent);
    }

    /** The route menu the screen started for a result; the user acts; its result goes back to the screen. */
    private LongPressRouteListActivity menu(Activity screen) {
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        return open(LongPressRouteListActivity.class, started.intent);
    }

    /**
     * Delivers the menu's result code and intent to the screen's onActivityResult, as if the menu
     * had finished and returned to it.
     */
    private static void answer(Activity screen, Activity dialog) {
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
    }

    /**
     * The map arrives through a callback that runs while idling; the one-element array lets the
     * anonymous class hand it out. The method returns null if the callback never ran.
     */
    private static GoogleMap mapOf(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        idle();
        return map[0];
    }

    /**
     * Returns the first polyline with any point within 1e-5 degrees (about 1 m) of the given
     * position, or null.
     */
    private static Polyline lineThrough(GoogleMap map, double lat, double lng) {
        for (Polyline line : map.getPolylines()) {
            for (LatLng p : line.getPoints()) {
                if (Math.abs(p.latitude - lat) < 1e-5 && Math.abs(p.longitude - lng) < 1e-5) return line;
            }
        }
        return null;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no snackbar is attached, so callers can tell a missing message from a
     * different one.
     */
    private static String snackbar(Activity activity) {
        idle();
        TextView t = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** The date dialog is accepted as shown, the time dialog set to hour:minute. */
    private static void pickTime(int hour, int minute) {
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aRouteOpenedFromMyTracksShowsItsLineFiguresMarkerAndPhotos() throws Exception {
        // photos in MediaStore (PhotoActivityTest's stand-in provider): two taken during the track, one after it
        Robolectric.setupContentProvider(PhotoActivityTest.MediaProvider.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (int i = 0; i < 3; i++) {
            PhotoActivityTest.MediaProvider.addJpeg(i + 1, BEGIN + 90000L + i * 2 * MIN, new File(dir, "IMG_" + i + ".jpg"));
        }

        RoutePhotoActivity2 details = details(myTracks(1));
        GoogleMap map = mapOf(details);

        Polyline line = lineThrough(map, 47.004, 8.0);
        assertNotNull(line);
        assertEquals(5, line.getPoints().size());
        assertNotNull(marker(map, "Spring"));
        // The four steps of about 111.2 m give 444.8 m, shown as 445m. The average of 444.8 m over
        // 5 min is 5.34 km/h, and the top speed of 5 m/s times 3.6 is 18.0 km/h.
        assertEquals(DirtUtils.formatTimestamp(BEGIN, 19) + "   445m   " + DirtUtils.formatElapsedTime(5 * MIN),
                text(details.getWindow().getDecorView(), R.id.tvRouteTime));
        assertEquals(details.getString(R.string.route_speed_info, "5.3km/h", "18.0km/h"),
                text(details.getWindow().getDecorView(), R.id.tvRouteSpeed));
        assertEquals(details.getString(R.string.track_altitutde_info, "50m", "20m", "540m", "500m"),
                text(details.getWindow().getDecorView(), R.id.tvRouteAltitude));
        assertEquals("Ridge", text(details.getWindow().getDecorView(), R.id.tvRouteName));
        assertEquals(2, ((GridView) details.findViewById(R.id.gvPhoto)).getAdapter().getCount());
    }

    @Test
    public void theRouteMenuRenamesRetypesAndRecutsTheRouteInMyTracks() throws Exception {
        RouteListActivity list = myTracks(1);
        row(list, 0).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity menu = menu(list);
        menu.findViewById(R.id.llEdit).performClick();
        idle();
        ((EditText) menu.findViewById(R.id.etRouteName)).setText("Ridge north");
        ((Spinner) menu.findViewById(R.id.spRouteType)).setSelection(2);
        menu.findViewById(R.id.etRouteEnd).performClick();
        pickTime(10, 2); // the track now ends at the third fix
        menu.findViewById(R.id.btnConfirm).performClick();
        answer(list, menu);

        MyRouteBean route = db.getRoute(rid);
        assertEquals("Ridge north", route.getRouteName());
        // The description was not touched in the menu and must survive the edit unchanged.
        assertEquals("dusty", route.getRouteDesc());
        assertEquals(1002, route.getRouteType());
        assertEquals(BEGIN, route.getBeginTime());
        assertEquals(BEGIN + 2 * MIN, route.getEndTime());
        assertEquals(2 * MIN, route.getDuration());
        // Cutting the end to 10:02 keeps fixes 0 to 2: two steps of about 111.2 m give 222.4 m.
        // Metres per millisecond times 3600 is km/h, so 3600 * 222.4 / 120000 gives about 6.67
        // km/h.
        assertEquals(222.4f, route.getDistance(), 0.5f);
        assertEquals(3600f * route.getDistance() / (2 * MIN), route.getAverageSpeed(), 0.01f);
        View shown = row(list, 0);
        assertEquals("Ridge north", text(shown, R.id.tvRouteName));
        assertEquals("222m", text(shown, R.id.tvDistanceInfo));
    }

    @Test
    public void anEmptyRouteNameIsRefusedWithAHintAndNothingIsSaved() throws Exception {
        RouteListActivity list = myTracks(1);
        row(list, 0).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity menu = menu(list);
        menu.findViewById(R.id.llEdit).performClick();
        ((EditText) menu.findViewById(R.id.etRouteName)).setText("");
        menu.findViewById(R.id.btnConfirm).performClick();
        answer(list, menu);
        assertEquals(app.getString(R.string.giveRouteNameHint), snackbar(list));
        assertEquals("Ridge", db.getRoute(rid).getRouteName());

        RoutePhotoActivity2 details = details(list);
        shadowOf(details).clickMenuItem(R.id.miEdit);
        menu = menu(details);
        ((EditText) menu.findViewById(R.id.etRouteName)).setText("   "); // blanks are trimmed away
        menu.findViewById(R.id.btnConfirm).performClick();
        answer(details, menu);
        assertEquals(app.getString(R.string.giveRouteNameHint), snackbar(details));
        MyRouteBean route = db.getRoute(rid);
        assertEquals("Ridge", route.getRouteName());
        assertEquals(1001, route.getRouteType());
        assertEquals(END, route.getEndTime());
    }

    @Test
    public void theDetailScreenRenamesRecutsAndRedrawsTheRouteThenDeletesItWithItsMarker() throws Exception {
        RouteListActivity list = myTracks(1);
        RoutePhotoActivity2 details = details(list);
        GoogleMap map = mapOf(details);

        shadowOf(details).clickMenuItem(R.id.miEdit);
        LongPressRouteListActivity menu = menu(details);
        ((EditText) menu.findViewById(R.id.etRouteName)).setText("Ridge top");
        menu.findViewById(R.id.etRouteStart).performClick();
        pickTime(10, 2); // the track now begins at the third fix
        menu.findViewById(R.id.btnConfirm).performClick();
        answer(details, menu);

        assertEquals("Ridge top", text(details.getWindow().getDecorView(), R.id.tvRouteName));
        assertEquals(BEGIN + 2 * MIN, db.getRoute(rid).getBeginTime());
        assertEquals(222.5f, db.getRoute(rid).getDistance(), 0.5f);
        assertNull(lineThrough(map, 47.001, 8.0));
        assertEquals(3, lineThrough(map, 47.004, 8.0).getPoints().size());
        assertEquals(DirtUtils.formatTimestamp(BEGIN + 2 * MIN, 19) + "   223m   " + DirtUtils.formatElapsedTime(3 * MIN),
                text(details.getWindow().getDecorView(), R.id.tvRouteTime));

        // Deleting also removes the marker, whose time BEGIN + 3.5 min lies inside the route.
        // listMarkers over 0 to Long.MAX_VALUE covers every time, so an empty list means no marker
        // remains anywhere.
        shadowOf(details).clickMenuItem(R.id.miDelete);
        menu = menu(details);
        menu.findViewById(R.id.btnConfirm).performClick();
        answer(details, menu);

        assertNull(db.getRoute(rid));
        assertTrue(db.listMarkers(0L, Long.MAX_VALUE).isEmpty());
        assertTrue(details.isFinishing());
        // back on My tracks the list is loaded again
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(details).getResultCode(), null);
        assertEquals(0, list.myRouteFragment.getListAdapter().getCount());
    }

    @Test
    public void followingMyRouteDrawsItsLineAndMarkerOnTheMainMap() throws Exception {
        RouteListActivity list = myTracks(1);
        // from the route menu of My tracks
        row(list, 0).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity menu = menu(list);
        menu.findViewById(R.id.llFollow).performClick();
        answer(list, menu);
        assertEquals(RouteVisibility.LOCAL, MyApplication.recordState);
        assertEquals(MainActivity4.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // from the detail screen's menu
        MyApplication.recordState = RouteVisibility.NONE;
        RoutePhotoActivity2 details = details(list);
        shadowOf(details).clickMenuItem(R.id.miFollow);
        assertEquals(RouteVisibility.LOCAL, MyApplication.recordState);
        MainActivity4 main = open(MainActivity4.class, shadowOf(details).getNextStartedActivity());
        // The looper is advanced 1.1 s so tasks the main screen posts with up to that delay run
        // before the map is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        GoogleMap map = mapOf(main);
        Polyline line = lineThrough(map, 47.0, 8.0);
        assertNotNull(line);
        assertEquals(5, line.getPoints().size());
        // The marker keeps its stored latitude of 47.0035 on the main map.
        assertEquals(47.0035, marker(map, "Spring").getPosition().latitude, 1e-6);
    }

    @Test
    public void followingAnotherUsersRouteNeedsAFeaturePermissionAndUsesOneUp() {
        long srid = 4711;
        SharedRouteBean shared = new SharedRouteBean(0, srid, "AID9", "Ann", "Pass road", "", 1, BEGIN, END,
                5 * MIN, 2000f, 24f, 30f, 0, 0, 0, 0, END + MIN, "CH", 0, 0);
        db.insertSharedRoute(shared);
        for (int i = 0; i < 3; i++) {
            db.execSql("INSERT INTO tGroupPosition(srid, lat, lng, alt, speed, bearing, accuracy, positionTime) values ("
                    + srid + "," + (46.5 + 0.01 * i) + ",7.5,1000,6,0,5," + (BEGIN + i * MIN) + ")");
        }
        db.execSql("INSERT INTO tGroupRouteMarker(srid, lat, lng, title, snippet, color, makeTime) values ("
                + srid + ",46.51,7.51,'Hut','',1," + (BEGIN + MIN) + ")");
        MyApplication.currentSharedRoute = shared;
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1000L); // past the first year, no rewards, no subscription

        RoutePhotoActivity3 sharedScreen = open(RoutePhotoActivity3.class, new Intent(app, RoutePhotoActivity3.class));
        // Without any permission, following opens RewardActivity and leaves recordState at NONE.
        shadowOf(sharedScreen).clickMenuItem(R.id.miFollow);
        assertEquals(RewardActivity.class.getName(), shadowOf(sharedScreen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RouteVisibility.NONE, MyApplication.recordState);

        DirtUtils.setAppInt(app, "pref_feature_permissions", 1); // one rewarded video watched
        shadowOf(sharedScreen).clickMenuItem(R.id.miFollow);
        // A default of -1 tells a stored 0 from a missing key: the single permission was spent,
        // not left unset.
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", -1));
        assertEquals(RouteVisibility.SHARED, MyApplication.recordState);
        MainActivity4 main = open(MainActivity4.class, shadowOf(sharedScreen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        GoogleMap map = mapOf(main);
        Polyline line = lineThrough(map, 46.52, 7.5);
        assertNotNull(line);
        assertEquals(3, line.getPoints().size());
        assertNotNull(marker(map, "Hut"));
    }
}
