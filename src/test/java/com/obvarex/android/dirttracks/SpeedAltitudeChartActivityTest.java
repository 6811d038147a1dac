/*
 * Tests the speed/altitude chart against a real TrackDatabase, opened before and closed after each
 * test. Positions are saved one minute apart with speeds in m/s and altitudes in metres, the
 * activity is started with a route name and a begin/end time array, and the LineChart's data sets
 * are read back. The tests cover unit conversion from preferences, positions without speed, and
 * the early exits for an empty route or a time array that lacks its bounds.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The speed/altitude chart the route lists open with a route's begin and end time. */
@RunWith(RobolectricTestRunner.class)
public class SpeedAltitudeChartActivityTest {

    /**
     * Four positions sit at 0 to 3 minutes, so END, four steps after BEGIN, lies one minute past
     * the last one.
     */
    private static final long BEGIN = 1500000000000L, STEP = 60000L, END = BEGIN + 4 * STEP;
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackDatabase db;
    private ActivityController<SpeedAltitudeChartActivity> controller;

    @Before
    public void setUp() {
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the database closes; a test that never opens the chart
        // leaves controller null.
        if (controller != null) controller.pause().stop().destroy();
        db.close();
    }

    /** One position a minute from BEGIN; a negative speed stands for a fix without speed. */
    private void savePositions(float... speedsMs) {
        for (int i = 0; i < speedsMs.length; i++) {
            Location l = new Location("gps");
            // Each position moves 0.001 degree north and altitude climbs 20 m, so both series vary
            // from point to point.
            l.setLatitude(31.2 + i * 0.001);
            l.setLongitude(121.4);
            l.setAltitude(100 + 20 * i);
            // setSpeed is left uncalled, which keeps hasSpeed() false for that Location.
            if (speedsMs[i] >= 0) l.setSpeed(speedsMs[i]);
            l.setTime(BEGIN + i * STEP);
            assertTrue(db.savePosition(l, l) > 0);
        }
    }

    private SpeedAltitudeChartActivity open(long[] routeTime) {
        Intent intent = new Intent(app, SpeedAltitudeChartActivity.class)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", "Ridge")
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime", routeTime);
        controller = Robolectric.buildActivity(SpeedAltitudeChartActivity.class, intent).setup();
        // Idling lets work posted during setup finish before getData is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static float value(ILineDataSet set, int index) {
        // getVal reads the entry's y value.
        return set.getEntryForIndex(index).getVal();
    }

    @Test
    public void routePositionsAreDrawnAsSpeedAndAltitudeDataSets() {
        savePositions(5f, 10f, -1f, 2.5f);
        SpeedAltitudeChartActivity activity = open(new long[]{BEGIN, END});

        assertEquals("Ridge (" + DirtUtils.formatTimestamp(BEGIN, 10) + ")",
                ((TextView) activity.findViewById(R.id.tvChartTitle)).getText().toString());
        LineData data = ((LineChart) activity.findViewById(R.id.mChart)).getData();
        assertEquals(2, data.getDataSetCount());
        // One x value per saved position.
        assertEquals(4, data.getXValCount());
        ILineDataSet speed = data.getDataSets().get(0), altitude = data.getDataSets().get(1);
        assertEquals("Speed (km/h)", speed.getLabel());
        assertEquals(YAxis.AxisDependency.LEFT, speed.getAxisDependency());
        assertEquals("Altitude (m)", altitude.getLabel());
        assertEquals(YAxis.AxisDependency.RIGHT, altitude.getAxisDependency());
        // m/s to km/h; the fix without speed repeats the previous speed
        float[] kmh = {18f, 36f, 36f, 9f};
        // 5, 10 and 2.5 m/s times 3.6 give 18, 36 and 9 km/h, with 36 repeated for the position
        // without speed; altitude runs 100, 120, 140 and 160.
        for (int i = 0; i < 4; i++) {
            assertEquals(kmh[i], value(speed, i), 0.01f);
            assertEquals(100 + 20 * i, value(altitude, i), 0.01f);
        }
    }

    @Test
    public void distanceAndSpeedUnitsConvertTheChart() {
        savePositions(10f, 10f, 10f, 0f);
        // Distance unit "2" switches both series, speed to mph and altitude to feet.
        DirtUtils.setDefaultString(app, "pref_distance_unit", "2");
        LineData data = ((LineChart) open(new long[]{BEGIN, END}).findViewById(R.id.mChart)).getData();
        assertEquals("Speed (mph)", data.getDataSets().get(0).getLabel());
        assertEquals("Altitude (ft)", data.getDataSets().get(1).getLabel());
        // 10 m/s is 36 km/h, and 36 × 0.621371 ≈ 22.37 mph; 100 m × 3.28084 ≈ 328.08 ft.
        assertEquals(36f * 0.621371f, value(data.getDataSets().get(0), 0), 0.01f);
        assertEquals(100f * 3.28084f, value(data.getDataSets().get(1), 0), 0.01f);
        // The activity is closed here so the next open builds a new one that reads the changed
        // speed unit; that second controller is destroyed in tearDown.
        controller.pause().stop().destroy();

        // Speed unit "2" turns the left series into a pace.
        DirtUtils.setDefaultString(app, "pref_speed_unit", "2");
        LineChart chart = open(new long[]{BEGIN, END}).findViewById(R.id.mChart);
        data = chart.getData();
        assertEquals("Speed (min/km)", data.getDataSets().get(0).getLabel());
        // Pace is 60 divided by the km/h value: 60 / 36 ≈ 1.667 min/km.
        assertEquals(60f / 36f, value(data.getDataSets().get(0), 0), 0.001f);
        // the stop at the end has no pace: the axis stays on the pace of the moving fixes
        assertEquals(60f / 36f * 1.9f, chart.getAxisLeft().getAxisMaxValue(), 0.001f);
    }

    @Test
    public void aRouteOfSeveralWeeksIsDrawnOnItsOwnTimeGrid() {
        // two fixes 25 days apart in a route of 50 days: each fix on a grid step, nothing between
        long day = 86400000L;
        // Altitude is never set on these two positions; only speed and time matter for the grid.
        for (int i = 0; i < 2; i++) {
            Location l = new Location("gps");
            l.setLatitude(31.2 + i * 0.001);
            l.setLongitude(121.4);
            l.setSpeed(5f);
            l.setTime(BEGIN + i * 25 * day);
            assertTrue(db.savePosition(l, l) > 0);
        }
        LineData data = ((LineChart) open(new long[]{BEGIN, BEGIN + 50 * day}).findViewById(R.id.mChart)).getData();
        // A one-minute grid over 50 days would hold 72,000 x values; the route gets exactly one
        // per saved position.
        assertEquals(2, data.getXValCount());
    }

    @Test
    public void routeWithoutPositionsShowsNoSpeedAndNoData() {
        SpeedAltitudeChartActivity activity = open(new long[]{BEGIN, END});
        // With no positions the chart never receives data, so getData stays null.
        assertNull(((LineChart) activity.findViewById(R.id.mChart)).getData());
        // The toast uses a custom view, so its text is read from the tvToast TextView inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast);
        assertEquals(app.getString(R.string.no_speed), toast.getText().toString());
    }

    @Test
    public void routeTimeWithoutBeginAndEndClosesTheChart() {
        Intent intent = new Intent(app, SpeedAltitudeChartActivity.class)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime", new long[0]);
        SpeedAltitudeChartActivity activity =
                Robolectric.buildActivity(SpeedAltitudeChartActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
