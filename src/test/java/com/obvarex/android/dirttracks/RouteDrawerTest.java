/*
 * Checks RouteDrawer against the GoogleMap of a real SupportMapFragment obtained in setUp. Each
 * test first writes the distance preferences and reruns MyApplication.onCreate so the app reads
 * them. It then builds a drawer, feeds it locations or trace points, and reads the polylines and
 * markers back from the map. The first test covers the polyline, the arrow icons, marker titles in
 * miles and marker removal by display mode "0"; the second covers distances in yards.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RouteDrawer drawing a track and its direction arrows on the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RouteDrawerTest {

    private GoogleMap map;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The callback only stores the map. It runs once the main looper idles below, and map
        // stays null until then.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The distance settings as the app reads them when it starts. */
    private static void startAppWith(String distanceUnit, boolean yards) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_distance_unit", distanceUnit).putBoolean("pref_yards_and_miles", yards).commit();
        // onCreate is run again by hand because the preferences are written after the application
        // has already started.
        app.onCreate();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private static SparseArray<ArrayList<RoutePoint>> samples(RoutePoint... points) {
        // Key 0 gets an empty list and key 1 the given points, so the markers asserted later come
        // from key 1.
        SparseArray<ArrayList<RoutePoint>> samples = new SparseArray<ArrayList<RoutePoint>>(2);
        samples.put(0, new ArrayList<RoutePoint>());
        samples.put(1, new ArrayList<RoutePoint>(Arrays.asList(points)));
        return samples;
    }

    @Test
    public void drawsTheTrackAndArrowsWithDistancesInTheChosenUnit() {
        startAppWith("2", false);
        RouteDrawer drawer = new RouteDrawer(map);
        // The factor is applied to speeds: the first point's speed of 20 is expected as 20 ×
        // 0.621371 ≈ 12.43, shown as 12.4mi/h.
        drawer.setSpeedUnits(0.621371f, "1", "mi/h");
        drawer.createPolyline(map, Color.RED, 8);
        // Only the second location of each pair ends up in the polyline, as the expected points
        // show.
        drawer.addPoint(location(1, 2), location(1.5, 2.5), false);
        drawer.addPoint(location(3, 4), location(3.5, 4.5), false);

        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        assertEquals(Color.RED, lines.get(0).getColor());
        assertEquals(Arrays.asList(new LatLng(1.5, 2.5), new LatLng(3.5, 4.5)), lines.get(0).getPoints());

        // The first point has bearing 95 and speed 20. The second has bearing -1 and speed 0,
        // which is expected to get a still icon instead of an arrow.
        drawer.setTracePoints(samples(
                new RoutePoint(1.5, 2.5, 95f, 20f, 5f, 1000L, 2500f),
                new RoutePoint(3.5, 4.5, -1f, 0f, 5f, 2000L, 0f)));
        drawer.drawArrows(false, false);

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(R.drawable.arrow_4_9, markers.get(0).getIcon().resourceId);
        // The distance 2500 is expected as 2.5 × 0.621371 ≈ 1.553, shown as 1.55mi, with two
        // spaces between speed and distance.
        assertEquals("12.4mi/h  1.55mi", markers.get(0).getTitle());
        assertEquals(R.drawable.stillred8, markers.get(1).getIcon().resourceId);
        for (Marker marker : markers) {
            // Each icon resource must decode into a bitmap, so a drawable that is not a bitmap
            // fails here.
            assertNotNull("icon is no bitmap", BitmapFactory.decodeResource(
                    RuntimeEnvironment.getApplication().getResources(), marker.getIcon().resourceId));
        }

        // Display mode "0" must remove every marker.
        drawer.setDisplayMode("0", false, false);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void shortDistancesInYardsWhenChosen() {
        startAppWith("2", true);
        RouteDrawer drawer = new RouteDrawer(map);
        drawer.setTracePoints(samples(new RoutePoint(1, 2, 0f, 0f, 5f, 1000L, 1000f)));
        drawer.drawArrows(false, false);

        // With yards chosen, 1000 is expected as about 1000 × 1.0936 ≈ 1093.6, rounded to 1094yds.
        assertTrue(map.getMarkers().get(0).getTitle().endsWith("  1094yds"));
    }
}
