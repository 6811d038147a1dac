/*
 * Checks the live chart controller against a hand-built host activity. setUp recreates the main
 * screen's chart container, inner chart holder, zoom controls and banner under their real ids. The
 * controller adds a TripChartView into the holder, and the tests read that view's private point
 * list by reflection. The tests follow those points through auto refresh, reset, a missing begin
 * time and imperial units, and also check which views are shown or hidden.
 */
package com.obvarex.android.dirttracks.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.stats.TripChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The live trip chart while a route is recorded: fixes go through TripStatsTracker into the view. */
@RunWith(RobolectricTestRunner.class)
public class TripChartControllerTest {

    /**
     * Used both as the route begin given to the controller and as the base of every fix time, so
     * elapsed times come out as whole multiples of 10 s.
     */
    private static final long BEGIN = 1500000000000L;
    private Activity host;
    private LinearLayout chartView;

    /** A plain host holding the main screen's chart views. */
    @Before
    public void setUp() {
        // The controller finds its views by id on this activity, so each id must exist here even
        // where only its visibility is checked.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(host);
        LinearLayout chart = new LinearLayout(host);
        chart.setId(R.id.llChart);
        // Starts hidden so the first test can see the controller make the chart visible.
        chart.setVisibility(View.GONE);
        chartView = new LinearLayout(host);
        chartView.setId(R.id.llChartView);
        ZoomControls zoom = new ZoomControls(host);
        zoom.setId(R.id.chart_zoom_controls);
        // The controller places its TripChartView as child 0 of this holder, which is where
        // pointsOnChart looks.
        chart.addView(chartView);
        chart.addView(zoom);
        View banner = new View(host);
        banner.setId(R.id.bannerAd2);
        root.addView(chart);
        root.addView(banner);
        host.setContentView(root);
    }

    /**
     * Fix i lies i times 0.001 degrees north and i times 10 s after BEGIN, with altitude always
     * 500 m, so fix(1, ...) lands at 10000 ms elapsed.
     */
    private static Location fix(int i, float speed) {
        Location l = new Location("gps");
        l.setLatitude(46.0 + i * 0.001);
        l.setLongitude(7.0);
        l.setAltitude(500);
        l.setSpeed(speed);
        l.setTime(BEGIN + i * 10000L);
        return l;
    }

    private List<double[]> pointsOnChart() {
        TripChartView view = (TripChartView) chartView.getChildAt(0);
        // Reads the private field by reflection, so renaming it in TripChartView breaks these
        // tests only when they run.
        return ReflectionHelpers.getField(view, "points");
    }

    @Test
    public void fixesWhileRecordingArePlottedAsTimeElevationAndSpeed() {
        TripChartController controller = new TripChartController(host, BEGIN, true, false);
        assertEquals(View.VISIBLE, host.findViewById(R.id.llChart).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.bannerAd2).getVisibility());

        controller.addLocation(fix(1, 5f));
        controller.addLocation(fix(2, 5f));
        List<double[]> points = pointsOnChart();
        assertEquals(2, points.size());
        assertEquals(10000, points.get(0)[0], 0);       // elapsed ms since the route began
        assertEquals(500, points.get(0)[1], 1e-9);      // elevation, m
        assertEquals(0, points.get(0)[2], 1e-9);        // no speed window yet
        assertEquals(20000, points.get(1)[0], 0);
        assertEquals(18, points.get(1)[2], 1e-9);       // 5 m/s in km/h

        // with auto refresh off the fixes wait for the next redraw
        controller.setAutoRefresh(false);
        controller.addLocation(fix(3, 5f));
        assertEquals(2, pointsOnChart().size());
        controller.setAutoRefresh(true);
        // Switching auto refresh back on is that redraw: the held fix appears without a further
        // addLocation.
        assertEquals(3, pointsOnChart().size());
        assertEquals(30000, pointsOnChart().get(2)[0], 0);

        // Reset both hides the chart container and empties the view's point list.
        controller.reset();
        assertEquals(View.GONE, host.findViewById(R.id.llChart).getVisibility());
        assertEquals(0, pointsOnChart().size());
    }

    @Test
    public void withoutABeginTimeFixesArePlottedAsGapsAndImperialUnitsConvert() {
        // A begin time of 0 means there is no route start yet; the last argument selects imperial
        // units for this test.
        TripChartController controller = new TripChartController(host, 0, false, true);
        controller.addLocation(fix(1, 5f));
        // Speed comes out NaN, which the chart is to plot as a gap.
        assertTrue(Double.isNaN(pointsOnChart().get(0)[2]));
        View view = chartView.getChildAt(0);
        // Laying out and drawing to a bitmap makes the view render a point holding NaN; the test
        // only requires that this does not throw.
        view.layout(0, 0, 300, 200);
        view.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

        // Once a begin time is set, later fixes get real values. The earlier NaN point stays
        // first, so the second of these two fixes is at index 2.
        controller.setRouteBeginTime(BEGIN);
        controller.addLocation(fix(1, 5f));
        controller.addLocation(fix(2, 5f));
        double[] last = pointsOnChart().get(2);
        // 500 m times 3.28083989376 feet per metre is about 1640.42 ft.
        assertEquals(500 * 3.28083989376, last[1], 1e-6);
        // 18 km/h times 0.621371192 is about 11.18 mph.
        assertEquals(18 * 0.621371192, last[2], 1e-9);

        controller.reset();
        // Reset brings the banner back, and isShown is false because the chart container is GONE
        // again.
        assertEquals(View.VISIBLE, host.findViewById(R.id.bannerAd2).getVisibility());
        assertFalse(host.findViewById(R.id.llChart).isShown());
    }
}
