/*
 * Tests two route planners. RoutePlanningActivity takes the current position from an intent extra
 * and its address history from TrackDatabase; RoutePlanningActivity2 plans from the markers in
 * MyApplication.markerList. Both return result code 10 with a string array under navigationParams:
 * travel mode, origin, destination and, for the marker planner, waypoints joined by "|". setUp
 * opens the database for each test. tearDown destroys the activity, closes the database and clears
 * the static marker list, so no test leaves state for the next one.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarex.android.dirttracks.bean.MarkerBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Directions requests MainActivity4 opens for result 107 (and the marker planner's result 10). */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanningActivityTest {

    private static final String PARAMS = "com.obvarex.android.dirttracks.navigationParams";
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackDatabase db;
    private ActivityController<RoutePlanningActivity> controller;

    @Before
    public void setUp() {
        db = new TrackDatabase(app);
        // The database is opened before the activity is built, so tests can insert history rows
        // first.
        db.open();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        db.close();
        // markerList is static and shared by every test in the process, so it must be emptied
        // here.
        MyApplication.markerList.clear();
    }

    private RoutePlanningActivity open(Location here) {
        Intent intent = new Intent(app, RoutePlanningActivity.class)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_position_ao", here);
        controller = Robolectric.buildActivity(RoutePlanningActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Location here() {
        Location l = new Location("gps");
        l.setLatitude(31.2304);
        l.setLongitude(121.4737);
        l.setTime(1500000000000L);
        return l;
    }

    private static void confirm(RoutePlanningActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.miConfirm);
    }

    @Test
    public void historyAddressAndCurrentPositionMakeTheDirectionsRequest() {
        db.insertAddress("Harbour Road 2");
        RoutePlanningActivity activity = open(here());
        ListView list = activity.findViewById(R.id.lvAddress);
        assertEquals(1, list.getAdapter().getCount());
        // Walking replaces the default mode, which the refusal test shows is driving.
        activity.findViewById(R.id.ivWalking).performClick();
        // the destination has the focus when the position is known: a history row fills it
        shadowOf(list).performItemClick(0);
        assertEquals("Harbour Road 2", ((EditText) activity.findViewById(R.id.etDirectionTo)).getText().toString());
        confirm(activity);

        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
        // The known position becomes the origin, written as "lat,lng" in plain decimals.
        assertArrayEquals(new String[]{"walking", "31.2304,121.4737", "Harbour Road 2"},
                shadowOf(activity).getResultIntent().getStringArrayExtra(PARAMS));
    }

    @Test
    public void missingDestinationOrUnknownPositionIsRefused() {
        RoutePlanningActivity activity = open(null);
        confirm(activity);
        // The destination is checked first: with both destination and position missing, the
        // destination message is shown.
        assertEquals(app.getString(R.string.no_destination), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.etDirectionTo)).setText("Harbour Road 2");
        confirm(activity);
        // With no typed origin and no known position the request is refused and the activity stays
        // open.
        assertEquals(app.getString(R.string.no_location2), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.etDirectionFrom)).setText(" Main Street 1 ");
        // The typed origin is trimmed of its surrounding spaces and used instead of the position,
        // and the mode stays driving.
        confirm(activity);
        assertArrayEquals(new String[]{"driving", "Main Street 1", "Harbour Road 2"},
                shadowOf(activity).getResultIntent().getStringArrayExtra(PARAMS));
    }

    @Test
    public void longPressedHistoryAddressIsDeleted() {
        db.insertAddress("Main Street 1");
        db.insertAddress("Harbour Road 2");
        RoutePlanningActivity activity = open(here());
        ListView list = activity.findViewById(R.id.lvAddress);
        // both may carry the same make time, so find Harbour Road 2's row
        int row = "Harbour Road 2".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("address")) ? 0 : 1;
        // The long press records the row, and the context item then deletes that row from the
        // database and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(0)));

        assertEquals(1, db.listAddresses().size());
        assertEquals("Main Street 1", db.listAddresses().get(0).get("address"));
        assertEquals(1, list.getAdapter().getCount());
        // with no row long-pressed the delete item is not consumed
        assertFalse(activity.onContextItemSelected(new RoboMenuItem(0)));
    }

    @Test
    public void markerPlannerSendsTheOtherMarkersAsWaypoints() {
        // The marker named with the current_position string is the origin. The last marker is the
        // destination, and the ones in between become waypoints.
        MyApplication.markerList.add(new MarkerBean(1, 31.23, 121.47, app.getString(R.string.current_position), "", 0, 0));
        MyApplication.markerList.add(new MarkerBean(2, 31.24, 121.48, "Spring", "", 0, 0));
        MyApplication.markerList.add(new MarkerBean(3, 31.25, 121.49, "Hut", "", 0, 0));
        MyApplication.markerList.add(new MarkerBean(4, 31.26, 121.5, "Peak", "", 0, 0));
        // a device language that writes decimal commas
        Locale before = Locale.getDefault();
        // The German default writes decimal commas, yet the expected params use points, so
        // coordinates must not follow the default locale. Only the build runs under it, and
        // finally restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        RoutePlanningActivity2 activity;
        try {
            activity = Robolectric.buildActivity(RoutePlanningActivity2.class).setup().get();
        } finally {
            Locale.setDefault(before);
        }
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ivBicycling).performClick();
        assertTrue(activity.findViewById(R.id.btnNavigate).isEnabled());
        activity.findViewById(R.id.btnNavigate).performClick();

        assertEquals(10, shadowOf(activity).getResultCode());
        String[] params = shadowOf(activity).getResultIntent().getStringArrayExtra(PARAMS);
        assertEquals("bicycling", params[0]);
        // Every coordinate is written with six decimal places.
        assertEquals("31.230000,121.470000", params[1]);
        assertEquals("31.260000,121.500000", params[2]);
        // Waypoints keep the list order and are separated by "|".
        assertEquals("31.240000,121.480000|31.250000,121.490000", params[3]);
    }

    @Test
    public void markerPlannerWithOnlyTheCurrentPositionOpens() {
        MyApplication.markerList.add(new MarkerBean(1, 31.23, 121.47, app.getString(R.string.current_position), "", 0, 0));
        RoutePlanningActivity2 activity = Robolectric.buildActivity(RoutePlanningActivity2.class).setup().get();
        // With no other markers the waypoint text is empty, and navigation is still enabled.
        assertEquals("", ((TextView) activity.findViewById(R.id.tvPassby)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnNavigate).isEnabled());
    }
}
