/*
 * Drives RouteListActivity under Robolectric against a real TrackDatabase. Each test seeds routes
 * through the database and starts the activity. It then advances the main looper until the My
 * tracks fragment's adapter reaches an expected row count, and checks the rows, search filtering,
 * the group spinner after an interrupted start, the statistics menu, and GPX and KML imports read
 * through a registered content Uri. The database is opened before each test and closed only after
 * the activity is destroyed, so the test and the activity share one store. Database polls and
 * import AsyncTasks only complete when the looper is idled while real time passes, which is why
 * the waits alternate idling with short sleeps.
 */
package com.obvarex.android.dirttracks.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Choreographer;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.StatActivity;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.util.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.List;

/** RouteListActivity: the My tracks list, its search, and a GPX file picked from the menu. */
@RunWith(RobolectricTestRunner.class)
public class RouteListActivityTest {

    /**
     * One hour in milliseconds; saveRoute gives every route exactly this duration, which the row
     * is expected to show as 01:00.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private TrackDatabase db;
    /**
     * Set by each test that starts the activity, so tearDown can take it through pause, stop and
     * destroy.
     */
    private ActivityController<RouteListActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A second handle on the app's database; rows written through it are the ones the activity
        // reads.
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the database is closed so its loaders stop using it;
        // the null check covers a test that never built one.
        if (controller != null) controller.pause().stop().destroy();
        db.close();
    }

    /**
     * Inserts and finishes a route lasting exactly HOUR and returns its id. The last stat is the
     * average speed in km/h for the distance covered in that hour: 2340 m gives 2340 × 3.6 / 3600
     * = 2.34.
     */
    private long saveRoute(String name, String desc, long begin, float distance) {
        long rid = db.insertRoute(name);
        db.finishRoute(rid, name, desc, 1, "", begin, begin + HOUR, 0, 0);
        db.updateCurrentRouteStats(rid, distance, 20f, distance * 3.6f / 3600f);
        return rid;
    }

    private RouteListActivity start() {
        // setup() runs create, start, postCreate, resume and visible in one go; idling afterwards
        // runs whatever the activity posted while starting.
        controller = Robolectric.buildActivity(RouteListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the main looper (and the fragments' 150 ms database poll) until the My tracks list has rows. */
    private ListAdapter waitForMyTracks(RouteListActivity activity, int rows) throws InterruptedException {
        // Up to 100 passes of 150 ms looper time each; the 20 ms real sleep lets database work off
        // the main thread finish between passes.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
            MyRouteListFragment f = activity.myRouteFragment;
            // The fragment or its adapter may still be null early on. Only an exact count returns,
            // so a list with too many rows fails the wait rather than passing.
            if (f != null && f.getListAdapter() != null && f.getListAdapter().getCount() == rows) {
                return f.getListAdapter();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("My tracks never showed " + rows + " rows");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myTracksTabShowsTheSavedRoutesNewestFirst() throws Exception {
        // The second route begins 86400000 ms (one day) later, so it must come first in the
        // newest-first list.
        saveRoute("Morning ride", "along the river", 1588327200000L, 2340f);
        saveRoute("Hill climb", "", 1588413600000L, 850f);

        RouteListActivity activity = start();
        ListAdapter adapter = waitForMyTracks(activity, 2);

        View first = adapter.getView(0, null, activity.myRouteFragment.getListView());
        assertEquals("Hill climb", text(first, R.id.tvRouteName));
        // An empty description hides the description view rather than leaving a blank line.
        assertEquals(View.GONE, first.findViewById(R.id.tvRouteDesc).getVisibility());
        // Below a kilometre the distance is shown in metres; the 2340 m route below appears as
        // 2.34km.
        assertEquals("850m", text(first, R.id.tvDistanceInfo));
        assertEquals("01:00", text(first, R.id.tvDurationInfo));
        View second = adapter.getView(1, null, activity.myRouteFragment.getListView());
        assertEquals("Morning ride", text(second, R.id.tvRouteName));
        assertEquals("along the river", text(second, R.id.tvRouteDesc));
        assertEquals("2.34km", text(second, R.id.tvDistanceInfo));
        assertEquals("My tracks tab is the first page", activity.getString(R.string.tracks),
                ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getText());
    }

    @Test
    public void searchNarrowsMyTracksByNameOrDescriptionAndClosingRestoresThem() throws Exception {
        saveRoute("Morning ride", "along the river", 1588327200000L, 2340f);
        saveRoute("Hill climb", "", 1588413600000L, 850f);
        // The upper-case RIVER in this description is expected to match the query, so the filter
        // must ignore case and look at descriptions as well as names.
        saveRoute("Lake loop", "past the RIVER mouth", 1588500000000L, 5000f);
        RouteListActivity activity = start();
        waitForMyTracks(activity, 3);

        SearchView search = activity.findViewById(R.id.svRoutes);
        // Opening the search view is what sets searchExpanded.
        search.setIconified(false);
        assertTrue(activity.searchExpanded);
        // false submits nothing; the filter has to react to the text change alone.
        search.setQuery("river", false);
        ListAdapter adapter = waitForMyTracks(activity, 2);
        // The filtered results keep the newest-first order.
        assertEquals("Lake loop", ((MyRouteBean) adapter.getItem(0)).getRouteName());
        assertEquals("Morning ride", ((MyRouteBean) adapter.getItem(1)).getRouteName());

        // Clearing the query brings back all three rows before the search is collapsed.
        search.setQuery("", false);
        waitForMyTracks(activity, 3);
        activity.collapseSearch();
        assertTrue(!activity.searchExpanded);
    }

    @Test
    public void leftAsTheListsOpenTheGroupsStillLoadOnReturn() throws Exception {
        // The group is stored with this device's id, so it is the one entry the spinner should
        // offer.
        db.insertGroup(new GroupBean("Riders", "7788", "1234", "Sam", DirtUtils.getDeviceId(app), 0, 42));
        // The lifecycle is driven step by step, leaving visible() for later, so the frame callback
        // below is registered before the first layout.
        controller = Robolectric.buildActivity(RouteListActivity.class).create().start().postCreate(null).resume();
        // the user leaves as the pages are first laid out: the stop is queued before their first database poll
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            public void doFrame(long frameTimeNanos) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        controller.pause().stop();
                    }
                });
            }
        });
        // Attaching the window runs the first frame, which posts the pause and stop before the
        // pages' first database poll.
        controller.visible();
        // The activity returns from that stop; the spinner must still fill even though its first
        // load was cut short.
        controller.restart().start().resume();
        // 300 ms of looper time covers two 150 ms polls.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Spinner spinner = controller.get().findViewById(R.id.spGroup);
        assertEquals(1, spinner.getCount());
        assertEquals("Riders", spinner.getSelectedItem());
    }

    @Test
    public void statisticsInTheMenuOpensTheStatisticsScreen() {
        RouteListActivity activity = start();
        // The shadow dispatches the menu item as a tap would; the started intent is recorded
        // rather than launched.
        shadowOf(activity).clickMenuItem(R.id.miStat);
        assertEquals(StatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpxPickedFromTheMenuBecomesARouteWithItsPointsAndWaypointMarkers() throws Exception {
        // Three track points 0.005° of latitude apart over 20 minutes, plus one waypoint with a
        // name and a description.
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"46.5010\" lon=\"7.5010\"><time>2020-05-01T10:05:00Z</time><name>Camp</name><desc>tent</desc></wpt>\n"
                + "<trk><name>Alp trip</name><desc>two passes</desc><trkseg>\n"
                + "<trkpt lat=\"46.5000\" lon=\"7.5000\"><ele>1200</ele><time>2020-05-01T10:00:00Z</time></trkpt>\n"
                + "<trkpt lat=\"46.5050\" lon=\"7.5000\"><ele>1250</ele><time>2020-05-01T10:10:00Z</time></trkpt>\n"
                + "<trkpt lat=\"46.5100\" lon=\"7.5000\"><ele>1300</ele><time>2020-05-01T10:20:00Z</time></trkpt>\n"
                + "</trkseg></trk>\n</gpx>\n";
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Falp.gpx");
        // The shadow content resolver serves these bytes whenever the activity opens this Uri.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(gpx.getBytes("UTF-8")));
        RouteListActivity activity = start();
        // Waiting for zero rows confirms the list has finished loading empty before the import.
        waitForMyTracks(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.miImport);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Feeding the picker's result back with the Uri starts the import task.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Up to 200 real waits of 20 ms. Each one idles the main looper so the results the task
        // posts back are delivered.
        for (int i = 0; i < 200 && activity.gpxImportTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        long begin = DateTimeUtils.parseXmlDateTime("2020-05-01T10:00:00Z");
        List<MyRouteBean> routes = db.listRecentRoutes(10);
        assertEquals(1, routes.size());
        MyRouteBean route = routes.get(0);
        assertEquals("Alp trip", route.getRouteName());
        assertEquals("two passes", route.getRouteDesc());
        assertEquals(begin, route.getBeginTime());
        assertEquals(begin + 20 * 60000L, route.getEndTime());
        // Track length: 0.01° of latitude is about 111.2 km × 0.01 ≈ 1112 m. The 5 m tolerance
        // absorbs the exact distance formula.
        assertEquals(1112f, route.getDistance(), 5f);
        // All three points must be stored inside the route's time span.
        assertEquals(3, db.getLocationBeans(begin, begin + HOUR, 0).size());
        List<MarkerBean> markers = db.listMarkers(begin, begin + HOUR);
        assertEquals(1, markers.size());
        // A waypoint's title is its name followed by its description in parentheses.
        assertEquals("Camp(tent)", markers.get(0).getTitle());
        assertEquals(46.501, markers.get(0).getLatitude(), 1e-6);

        // the import is reported on the overlay and the My tracks list shows the new route
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flProgress).getVisibility());
        // The overlay message is the hint string formatted with the route name and its point
        // count, 3.
        assertEquals(activity.getString(R.string.gpx_import_hint, "Alp trip", 3),
                text(activity.findViewById(R.id.flProgress), R.id.tvProgressMessage));
        assertEquals("Alp trip", ((MyRouteBean) waitForMyTracks(activity, 1).getItem(0)).getRouteName());
        // Tapping the overlay dismisses it.
        activity.findViewById(R.id.flProgress).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.flProgress).getVisibility());
    }

    @Test
    public void kmlInTheAppsExportFormatBecomesARouteWithTimedPointsAndMarkers() throws Exception {
        // KML in the app's export layout: a timestamped Placemark point, and a gx:Track whose when
        // and gx:coord lists pair up by position.
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
                + "<Document><name>Lake tour</name>\n"
                + "<Placemark><name>Start</name><description>parking</description>"
                + "<TimeStamp><when>2020-06-01T08:00:00Z</when></TimeStamp><Point><coordinates>8.0,47.0</coordinates></Point></Placemark>\n"
                + "<Placemark id=\"tour\"><name>Lake tour</name><gx:MultiTrack><gx:Track>\n"
                + "<when>2020-06-01T08:00:00Z</when><when>2020-06-01T08:10:00Z</when><when>2020-06-01T08:20:00Z</when>\n"
                + "<gx:coord>8.0 47.0 400</gx:coord><gx:coord>8.0 47.005 410</gx:coord><gx:coord>8.0 47.01 420</gx:coord>\n"
                + "</gx:Track></gx:MultiTrack></Placemark>\n</Document></kml>\n";
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/lake.kml");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(kml.getBytes("UTF-8")));
        RouteListActivity activity = start();
        waitForMyTracks(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.miImport);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // This is the same bounded wait as the GPX test, on the KML/KMZ task.
        for (int i = 0; i < 200 && activity.kmlKmzImportTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        long begin = DateTimeUtils.parseXmlDateTime("2020-06-01T08:00:00Z");
        MyRouteBean route = db.listRecentRoutes(10).get(0);
        assertEquals("Lake tour", route.getRouteName());
        assertEquals(begin, route.getBeginTime());
        // The track runs from the first to the third when value, 20 minutes.
        assertEquals(begin + 20 * 60000L, route.getEndTime());
        assertEquals(3, db.getLocationBeans(begin, begin + HOUR, 0).size());
        boolean startMarker = false;
        for (MarkerBean m : db.listMarkers(begin, begin + HOUR)) {
            // KML coordinates put longitude first, so 8.0,47.0 must be stored as latitude 47.0.
            // Other markers may also exist, so the loop only looks for this one.
            startMarker |= "Start(parking)".equals(m.getTitle()) && Math.abs(m.getLatitude() - 47.0) < 1e-6;
        }
        assertTrue(startMarker);
        assertEquals("Lake tour", ((MyRouteBean) waitForMyTracks(activity, 1).getItem(0)).getRouteName());
    }
}
