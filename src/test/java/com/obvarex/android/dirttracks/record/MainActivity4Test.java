/*
 * Robolectric tests that drive MainActivity4 the way a user would: launch, map settings, recording
 * with the GPL location service, markers, directions that spend planning credits, and sending the
 * last position. Every test grants location and storage permissions, starts a local
 * ReplacementServer and points ServerAddress.PROPERTY at it; tearDown restores the property and
 * shuts down the screen and server. open builds the screen and runs its queued main-thread work.
 * answer takes the screen MainActivity4 started for a result, builds it, lets a User act on it,
 * then delivers its result back. Location fixes come from the shadow LocationManager, and a
 * background directions fetch is awaited by polling the result text.
 */
package com.obvarex.android.dirttracks.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.GPL;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.PayActivity3;
import com.obvarex.android.dirttracks.PermissionActivity;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePlanningActivity;
import com.obvarex.android.dirttracks.RoutePlanningActivity2;
import com.obvarex.android.dirttracks.SendLocationActivity;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The main screen: the start, recording a track, markers, and directions with planning credits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test {

    /**
     * Prefix of the intent extra keys; tests append "locationInterval" and "position" to read
     * extras the screen put on its intents.
     */
    private static final String X = "com.obvarex.android.dirttracks.intentExtraName_";
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    /**
     * Value the property had before setUp, or null if it was unset, so tearDown can put it back.
     */
    private String serverBefore;
    /**
     * Set by open; stays null if a test never builds the screen, which tearDown checks.
     */
    private ActivityController<MainActivity4> controller;
    private MainActivity4 main;

    @Before
    public void setUp() throws Exception {
        // Granted before any screen is built so onCreate takes the granted path; the
        // permission-denial test revokes location again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = ReplacementServer.start(0, null);
        // setProperty returns the previous value, which is kept so the property can be restored
        // afterwards.
        serverBefore = System.setProperty(ServerAddress.PROPERTY, server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Takes the screen down through the normal lifecycle order so it releases the map and
        // service connection before the next test.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Clears the property if it was unset before, so no later test sees this test's server
        // address.
        if (serverBefore == null) System.clearProperty(ServerAddress.PROPERTY);
        else System.setProperty(ServerAddress.PROPERTY, serverBefore);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted UI updates and delivered
        // results; steps that post work are followed by this call before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity4 open(Intent intent) {
        // setup runs create, start, resume and makes the window visible, so views and the map
        // exist once it returns.
        controller = Robolectric.buildActivity(MainActivity4.class, intent).setup();
        main = controller.get();
        idle();
        return main;
    }

    /** Runs the screen the main screen started for a result, lets the user act, hands the result back. */
    private <T extends Activity> void answer(Class<T> type, User<T> user) {
        // Takes the most recent start-for-result and fails if it was for a different screen; the
        // same intent is used later to route the result back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        user.act(screen);
        // Calls MainActivity4's onActivityResult with whatever result code and data the screen
        // set, as if it had finished.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private interface User<T> {
        void act(T screen);
    }

    /** A GPS fix as LocationManager hands it (SendLocationActivityTest uses it too). */
    public static Location fix(double lat, double lng, long time) {
        // Builds a fix from the GPS provider with a fixed 5 m accuracy and the given latitude,
        // longitude and millisecond time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L); // LocationManager spaces fixes by this clock
        return location;
    }

    /** A line on the map through the point (stored coordinates are floats: compared to 1e-5). */
    private static Polyline lineThrough(List<Polyline> lines, LatLng point) {
        // Returns the first line with any point within 1e-5 degrees (about 1 m) of the target in
        // both axes, or null when none matches.
        for (Polyline line : lines) {
            for (LatLng p : line.getPoints()) {
                if (Math.abs(p.latitude - point.latitude) < 1e-5 && Math.abs(p.longitude - point.longitude) < 1e-5) return line;
            }
        }
        return null;
    }

    /** Waits (bounded) for a directions reply fetched on a background thread. */
    private void waitForDirections() throws InterruptedException {
        TextView result = main.findViewById(R.id.tvNavigateResult);
        // Polls at most 100 times at 50 ms, about 5 s, and stops once the result text is
        // non-empty; on timeout it returns quietly and the caller's assertions fail instead.
        for (int i = 0; i < 100 && result.getText().length() == 0; i++) {
            Thread.sleep(50);
            // Queued main-thread work has to run on each pass, or the reply posted from the
            // background thread never reaches the text view.
            idle();
        }
    }

    @Test
    public void theLauncherWithPermissionsGrantedOpensTheMainScreenWithItsMap() {
        // The app's launcher entry is PermissionActivity; because setUp already granted the
        // permissions, it finishes at once and starts the main screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PermissionActivity.class.getName(), launch.getComponent().getClassName());
        PermissionActivity start = Robolectric.buildActivity(PermissionActivity.class, launch).setup().get();
        assertTrue(start.isFinishing());

        // The intent PermissionActivity started is used as-is, so the main screen is built the way
        // a real launch would build it.
        open(shadowOf(start).getNextStartedActivity());
        assertNotNull(main.map);
        assertTrue(main.map.isMyLocationEnabled());
        // MainActivity4 registers itself as the map's location source, so the blue dot follows the
        // fixes it forwards.
        assertEquals(main, main.map.getLocationSource());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPL.class.getName(), service.getComponent().getClassName());
        // The GPL service is started with a location interval extra of 1; a default of 0 would
        // show the extra was missing.
        assertEquals(1, service.getIntExtra(X + "locationInterval", 0));
    }

    @Test
    public void withoutTheLocationPermissionTheMyLocationLayerWaitsForTheGrant() {
        // Revokes the location permission setUp granted, so the screen has to ask for it and keep
        // the my-location layer off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(null);
        assertNotNull(main.map);
        assertFalse(main.map.isMyLocationEnabled());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant with the same request code the screen used, as the system would after
        // the user agrees.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(main.map.isMyLocationEnabled());
        // The location service only starts after the grant, not during onCreate.
        assertEquals(GPL.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theSidePanelsMapTypeStandsAfterNightStyleAndTrafficIsShown() {
        open(null);
        CheckBox night = main.findViewById(R.id.cbxMapModeNight);
        // Night mode sets a map style; picking satellite must clear that style and untick the box,
        // because a style would conflict with the satellite imagery.
        night.performClick();
        assertNotNull(main.map.getMapStyle());
        main.findViewById(R.id.rbMapTypeSatellite).performClick();
        assertFalse(night.isChecked());
        assertNull(main.map.getMapStyle());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.map.getMapType());
        // Satellite is stored as MAP_TYPE_HYBRID in the "pref_map_type" preference, so the choice
        // survives a restart.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, DirtUtils.getAppInt(app, "pref_map_type", 0));
        main.findViewById(R.id.cbxMapModeTraffic).performClick();
        assertTrue(main.map.isTrafficEnabled());
    }

    @Test
    public void aRecordedTrackIsSavedWithItsDistanceAndTimesDrawnAndListed() throws Exception {
        open(null);
        // the location service the screen started, with a first fix where the track begins
        ServiceController<GPL> service = Robolectric.buildService(GPL.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // A fix two seconds in the past, before recording starts, gives the service a current
        // position to start from.
        shadowOf(locationManager).simulateLocation(fix(47.0, 8.0, now - 2000L));
        idle();

        // First tap on ivRoute1 starts recording, which sends a second start command to the
        // service (start id 2).
        main.findViewById(R.id.ivRoute1).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        long begin = System.currentTimeMillis();
        // Each step of 0.001 degrees of latitude is about 111.2 m, so the three steps from 47.0 to
        // 47.003 come to about 333.6 m, within the 2 m tolerance of the 333.5 checked at 284.
        for (int i = 1; i <= 3; i++) { // ~111 m apart, one second apart (the service's fastest interval)
            shadowOf(locationManager).simulateLocation(fix(47.0 + 0.001 * i, 8.0, begin + 1000L * i));
            idle();
        }
        while (System.currentTimeMillis() <= begin + 3000L) Thread.sleep(50);
        main.findViewById(R.id.ivRoute1).performClick(); // paused, then stopped: the pause is no riding time
        long pausedAt = System.currentTimeMillis();
        // The two seconds spent paused must not be counted: the duration check at 286 measures
        // only from the begin time to pausedAt, within 1 s.
        Thread.sleep(2000);

        // ivRoute2 stops the track and opens SaveRouteInfoActivity, where the name is typed and
        // Save is pressed.
        main.findViewById(R.id.ivRoute2).performClick();
        answer(SaveRouteInfoActivity.class, new User<SaveRouteInfoActivity>() {
            public void act(SaveRouteInfoActivity screen) {
                ((EditText) screen.findViewById(R.id.etRouteName)).setText("Ridge loop");
                screen.findViewById(R.id.btnSave).performClick();
            }
        });
        // The service is destroyed only after the save result has been handled, so the track is
        // still available when it is stored.
        service.destroy();

        ListView routes = main.findViewById(R.id.lvRouteList);
        MyRouteBean route = (MyRouteBean) routes.getAdapter().getItem(0); // as stored on saving
        assertEquals("Ridge loop", route.getRouteName());
        assertEquals(333.5, route.getDistance(), 2.0);
        assertTrue(route.getBeginTime() <= begin && route.getEndTime() >= begin + 3000L);
        assertEquals(pausedAt - route.getBeginTime(), route.getDuration(), 1000L);
        // Average speed is distance × 3600 / duration in ms, which gives km/h from metres; for
        // example, 333.5 m over 4000 ms is 300.15.
        assertEquals(route.getDistance() * 3600f / route.getDuration(), route.getAverageSpeed(), 1e-3);
        // The first row of the list is also the newest route routeManager returns, so the list and
        // the database agree.
        assertEquals(route.getLid(), main.routeManager.listRecentRoutes(1).get(0).getLid());
        Polyline drawn = lineThrough(main.map.getPolylines(), new LatLng(47.003, 8.0));
        assertNotNull(drawn);
        assertEquals(3, drawn.getPoints().size());
        // The save button is hidden again once the track has been saved.
        assertFalse(main.findViewById(R.id.ivRoute2).isShown());
    }

    @Test
    public void theLiveTripChartIsFedWhileRecordingAndClearedWhenTheTrackIsDiscarded() {
        open(null);
        ServiceController<GPL> service = Robolectric.buildService(GPL.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(47.0, 8.0, System.currentTimeMillis() - 2000L));
        idle();
        // The chart panel stays hidden until a recording produces points.
        assertFalse(main.findViewById(R.id.llChart).isShown());

        main.findViewById(R.id.ivRoute1).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The begin time the recording stored in the "ROUTE_BEGIN_TIME" preference; fix times are
        // set relative to it so the chart's x values are exact.
        long begin = DirtUtils.getAppLong(app, "ROUTE_BEGIN_TIME", 0L);
        for (int i = 1; i <= 3; i++) {
            shadowOf(locationManager).simulateLocation(fix(47.0 + 0.001 * i, 8.0, begin + 1000L * i));
            idle();
        }
        assertTrue(main.findViewById(R.id.llChart).isShown());
        View chart = ((LinearLayout) main.findViewById(R.id.llChartView)).getChildAt(0);
        // Reads the chart view's private "points" list by reflection; the same list object is
        // checked again at 326, so it has to be emptied rather than replaced.
        List<double[]> points = ReflectionHelpers.getField(chart, "points");
        assertEquals(3, points.size());
        // The third fix is at begin + 3000, so its x value is 3000.
        assertEquals(3000, points.get(2)[0], 0); // ms since the track began

        main.findViewById(R.id.ivRoute2).performClick();
        answer(SaveRouteInfoActivity.class, new User<SaveRouteInfoActivity>() {
            public void act(SaveRouteInfoActivity screen) {
                // Discarding instead of saving must also clear the live chart.
                screen.findViewById(R.id.btnDiscard).performClick();
            }
        });
        service.destroy();
        assertFalse(main.findViewById(R.id.llChart).isShown());
        assertTrue(points.isEmpty());
    }

    @Test
    public void theListsAreLoadedAgainWhenRoutesChangedOnAnotherScreen() {
        TrackDatabase db = new TrackDatabase(app);
        db.open();
        long id = db.insertRoute("Old track");
        // The database is filled before the screen opens, so the first load shows one route and
        // one marker.
        db.updateRouteSummary(id, "Old track", "", 1000, "", 60000L, 500f, 30f, 0f, System.currentTimeMillis(), 0);
        db.insertMarker(System.currentTimeMillis() - 1000L, new double[]{47.1, 47.1}, new double[]{8.1, 8.1}, "Hut", 0);
        open(null);
        ListView routes = main.findViewById(R.id.lvRouteList);
        ListView markers = main.findViewById(R.id.lvMarkerList);
        assertEquals(1, routes.getAdapter().getCount());
        // Clicking the marker row selects it and shows it on the map; this selection must survive
        // the reload below.
        markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, 0); // selected, on the map

        db.deleteRoute(id); // as the route list screen does, then flags it
        // The static flag is what another screen sets after changing routes; the main screen
        // reloads its lists on resume when it is set.
        MyApplication.routeListChanged = true;
        // Pausing and resuming triggers the reload; afterwards the deleted route is gone, the flag
        // is reset to false, and the selected marker stays selected and on the map.
        controller.pause().resume();
        idle();
        assertEquals(0, routes.getAdapter().getCount());
        assertFalse(MyApplication.routeListChanged);
        assertTrue(((MarkerBean) markers.getAdapter().getItem(0)).getSelected());
        assertEquals(1, main.map.getMarkers().size());
        db.close();
    }

    @Test
    public void aMarkerAddedOnTheMapIsNamedStoredAndListed() {
        open(null);
        // ivMarker starts placing a marker at the map centre; the next tap confirms it and opens
        // LongPressRouteListActivity to name it.
        main.findViewById(R.id.ivMarker).performClick();
        main.findViewById(R.id.ivRouteList).performClick(); // accept the marker at the map's centre
        answer(LongPressRouteListActivity.class, new User<LongPressRouteListActivity>() {
            public void act(LongPressRouteListActivity screen) {
                ((EditText) screen.findViewById(R.id.etName)).setText("Spring");
                screen.findViewById(R.id.btnConfirm).performClick();
            }
        });

        // A time range from 0 to now covers every stored marker, so exactly one means the marker
        // was stored once.
        List<MarkerBean> stored = main.routeManager.listMarkers(0L, System.currentTimeMillis());
        assertEquals(1, stored.size());
        assertEquals("Spring", stored.get(0).getTitle());
        assertEquals("Spring", main.map.getMarkers().get(0).getTitle());
        // Opens the list panel and switches to the marker tab, which must show the new marker
        // under its name.
        main.findViewById(R.id.ivRouteList).performClick();
        main.findViewById(R.id.tvMarkerList).performClick();
        assertTrue(main.findViewById(R.id.llMarkerList).isShown());
        ListView markers = main.findViewById(R.id.lvMarkerList);
        assertEquals(1, markers.getAdapter().getCount());
        assertEquals("Spring", ((MarkerBean) markers.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aListedMarkerIsRenamedOnListMapAndDatabaseThenDeleted() {
        TrackDatabase db = new TrackDatabase(app);
        db.open();
        long id = db.insertMarker(System.currentTimeMillis() - 60000L, new double[]{47.1, 47.1}, new double[]{8.1, 8.1}, "Hut", 0);
        open(null);
        ListView markers = main.findViewById(R.id.lvMarkerList);
        // The database id is passed as the row id when the marker is shown on the map.
        markers.performItemClick(markers.getAdapter().getView(0, null, markers), 0, id); // shows it on the map
        idle();
        Marker shown = main.map.getMarkers().get(0);
        // A fresh row view's overflow icon opens LongPressRouteListActivity for that marker.
        markers.getAdapter().getView(0, null, markers).findViewById(R.id.ivOverflow).performClick();
        answer(LongPressRouteListActivity.class, new User<LongPressRouteListActivity>() {
            public void act(LongPressRouteListActivity screen) {
                // Choosing edit first makes the confirm button rename the marker instead of
                // deleting it.
                screen.findViewById(R.id.llEdit).performClick();
                ((EditText) screen.findViewById(R.id.etName)).setText("Old hut");
                screen.findViewById(R.id.btnConfirm).performClick();
            }
        });
        assertEquals("Old hut", db.listMarkers(0L, System.currentTimeMillis()).get(0).getTitle());
        assertEquals("Old hut", ((MarkerBean) markers.getAdapter().getItem(0)).getTitle());
        assertEquals("Old hut", shown.getTitle());

        // A new row view is built because the list was rebuilt after the rename.
        markers.getAdapter().getView(0, null, markers).findViewById(R.id.ivOverflow).performClick();
        answer(LongPressRouteListActivity.class, new User<LongPressRouteListActivity>() {
            public void act(LongPressRouteListActivity screen) {
                // Choosing delete before confirming removes the marker from the database, the list
                // and the map.
                screen.findViewById(R.id.llDelete).performClick();
                screen.findViewById(R.id.btnConfirm).performClick();
            }
        });
        assertTrue(db.listMarkers(0L, System.currentTimeMillis()).isEmpty());
        assertEquals(0, markers.getAdapter().getCount());
        assertTrue(main.map.getMarkers().isEmpty());
        db.close();
    }

    @Test
    public void eachDirectionsFetchUsesACreditAndWithNoneLeftTheUserIsSentToBuyMore() throws Exception {
        open(null);
        // A fresh install starts with 4 credits; one successful directions fetch takes it to 3 at
        // 427.
        assertEquals(4, main.routeManager.getTotalFeatureNumber()); // the trial
        User<RoutePlanningActivity> askForDirections = new User<RoutePlanningActivity>() {
            public void act(RoutePlanningActivity screen) {
                ((EditText) screen.findViewById(R.id.etDirectionFrom)).setText("47.0,8.0");
                ((EditText) screen.findViewById(R.id.etDirectionTo)).setText("47.01,8.0");
                screen.onOptionsItemSelected(new RoboMenuItem(R.id.miConfirm));
            }
        };
        main.findViewById(R.id.tvRoutePlanning).performClick();
        answer(RoutePlanningActivity.class, askForDirections);
        // The directions are fetched off the main thread from the local server, so the reply has
        // to be waited for before the line is looked for.
        waitForDirections();
        assertNotNull(lineThrough(main.map.getPolylines(), new LatLng(47.01, 8.0)));
        assertEquals(3, main.routeManager.getTotalFeatureNumber());

        // Three more recorded uses spend the remaining credits: 3 − 3 = 0.
        for (int i = 0; i < 3; i++) main.routeManager.insertFeatureUsage("planning", "elsewhere");
        int lines = main.map.getPolylines().size();
        main.findViewById(R.id.tvRoutePlanning).performClick();
        answer(RoutePlanningActivity.class, askForDirections);
        // With no credits left, the screen opens PayActivity3 instead of fetching, and no new line
        // is drawn (435).
        assertEquals(PayActivity3.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, main.routeManager.getTotalFeatureNumber());
        assertEquals(lines, main.map.getPolylines().size());
    }

    @Test
    public void aRouteIsPlannedThroughTheSelectedMarkers() throws Exception {
        TrackDatabase db = new TrackDatabase(app);
        db.open();
        // Three markers with rising times; B is moved east to 8.02, so a line through it at 460
        // shows the route went past it.
        db.insertMarker(System.currentTimeMillis() - 3000L, new double[]{47.0, 47.0}, new double[]{8.0, 8.0}, "A", 0);
        db.insertMarker(System.currentTimeMillis() - 2000L, new double[]{47.01, 47.01}, new double[]{8.02, 8.02}, "B", 0);
        db.insertMarker(System.currentTimeMillis() - 1000L, new double[]{47.02, 47.02}, new double[]{8.0, 8.0}, "C", 0);
        // Closed before the screen opens so the screen reads the markers through its own
        // connection.
        db.close();
        open(null);
        main.findViewById(R.id.tvPlanMarkers).performClick();
        // With no markers selected, planning starts nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult()); // none selected yet

        ListView markers = main.findViewById(R.id.lvMarkerList);
        // Selects rows 0 to 2 in list order, which fixes which markers become origin, waypoint and
        // destination.
        for (int i = 0; i < 3; i++) markers.performItemClick(markers.getAdapter().getView(i, null, markers), i, i);
        main.findViewById(R.id.tvPlanMarkers).performClick();
        answer(RoutePlanningActivity2.class, new User<RoutePlanningActivity2>() {
            public void act(RoutePlanningActivity2 screen) {
                // origin and destination are the first and last marker; the one between is passed by
                screen.findViewById(R.id.btnNavigate).performClick();
            }
        });
        waitForDirections();
        Polyline planned = lineThrough(main.map.getPolylines(), new LatLng(47.01, 8.02));
        assertNotNull(planned);
        // A route from origin through B to destination has at least three points.
        assertTrue(planned.getPoints().size() >= 3);
    }

    @Test
    public void sendLocationIsHandedTheLastFix() {
        DirtUtils.saveCurrentPosition(app, fix(47.5, 8.5, 1234L), fix(47.5, 8.5, 1234L)); // as the service keeps it
        open(null);
        main.findViewById(R.id.tvSendLocation).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(SendLocationActivity.class.getName(), sent.getComponent().getClassName());
        // The position extra is read under the X prefix and must be the fix stored before the
        // screen opened.
        Location last = sent.getParcelableExtra(X + "position");
        assertEquals(47.5, last.getLatitude(), 1e-6);
        assertEquals(1234L, last.getTime());
        // Building SendLocationActivity from the sent intent shows it can start from that extra
        // without failing.
        Robolectric.buildActivity(SendLocationActivity.class, sent).setup(); // it reads the extra
    }
}
