/*
 * Checks the speed-only chart from both ends. The track screen's menu entry must start it with the
 * route's name and time span. Given positions saved in a real TrackDatabase, the MAChart must hold
 * the converted speeds and axis titles and draw its line at the expected pixels. Private chart
 * fields are read by reflection, and NATIVE graphics mode makes drawing into a Bitmap produce real
 * pixels to sample.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvarex.android.dirttracks.charts.ChartSeries;
import com.obvarex.android.dirttracks.charts.MAChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The speed chart of a route, drawn with MAChart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedChartActivityTest {

    private static final long BEGIN = 1500000000000L, STEP = 60000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private TrackDatabase db;
    private ActivityController<SpeedChartActivity> controller;

    @Before
    public void setUp() {
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        db.close();
    }

    @Test
    public void theTrackScreensSpeedChartEntryOpensItForTheTrack() {
        long rid = db.insertRoute("Ridge");
        // The route is finished with a begin and end three minutes apart, which become the
        // routeTime extra checked below.
        db.finishRoute(rid, "Ridge", "", 1, "", BEGIN, BEGIN + 3 * STEP, 0, 0);
        // MyApplication.currentRoute is static, so the track screen finds this route without any
        // intent extra; nothing resets it after the test.
        MyApplication.currentRoute = db.getRoute(rid);
        ActivityController<RoutePhotoActivity2> track = Robolectric.buildActivity(RoutePhotoActivity2.class).setup();
        // clickMenuItem calls the screen's options-item handler for that id directly.
        shadowOf(track.get()).clickMenuItem(R.id.miSpeedOnlyChart);

        Intent started = shadowOf(track.get()).getNextStartedActivity();
        assertEquals(SpeedChartActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ridge", started.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_routeName"));
        assertArrayEquals(new long[]{BEGIN, BEGIN + 3 * STEP},
                started.getLongArrayExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime"));
        track.pause().stop().destroy();
    }

    /** Opens the chart on positions one minute apart, in m/s; a negative speed stands for a fix without speed. */
    private SpeedChartActivity open(float... speedsMs) {
        for (int i = 0; i < speedsMs.length; i++) {
            Location l = new Location("gps");
            l.setLatitude(31.2 + i * 0.001);
            l.setLongitude(121.4);
            if (speedsMs[i] >= 0) l.setSpeed(speedsMs[i]);
            l.setTime(BEGIN + i * STEP);
            assertTrue(db.savePosition(l, l) > 0);
        }
        Intent intent = new Intent(app, SpeedChartActivity.class)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", "Ridge")
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed", 20f)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime",
                        new long[]{BEGIN, BEGIN + (speedsMs.length - 1) * STEP});
        controller = Robolectric.buildActivity(SpeedChartActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void routeSpeedsAreDrawnOnTheChartScale() {
        // the fix without speed repeats the one before
        SpeedChartActivity activity = open(2.5f, 10f, -1f, 5f);

        assertEquals("Ridge", ((TextView) activity.findViewById(R.id.tvChartTitle)).getText().toString());
        MAChart chart = activity.findViewById(R.id.machart);
        List<ChartSeries> lines = ReflectionHelpers.getField(chart, "lineData");
        assertEquals(Arrays.asList(9f, 36f, 36f, 18f), lines.get(0).getData());
        List<String> yTitles = ReflectionHelpers.getField(chart, "axisYTitles");
        // The first y title is the lowest speed, 9 km/h.
        assertEquals("9.0", yTitles.get(0));
        List<String> xTitles = ReflectionHelpers.getField(chart, "axisXTitles");
        assertEquals(4, xTitles.size());

        // 400 x 300: plot area x 60..400 (85 px a point, centred), y 268 (9 km/h) up to 10 (36 km/h)
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Point centres are 60 + 42.5 + 85k, giving 102.5, 187.5, 272.5 and 357.5; the y scale is
        // 258 px over 27 km/h, about 9.56 px per km/h, so 18 km/h sits near y 182.
        chart.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // x 145 is halfway between the first two centres, and y 137 is near the middle of the
        // climb from 268 to 10; a red channel below 0x40 means a dark pixel.
        assertTrue(Color.red(bitmap.getPixel(145, 137)) < 0x40);   // black line from 9 up to 36 km/h
        // x 230 is halfway between 187.5 and 272.5, where both points are 36 km/h, so the line
        // stays on y 10.
        assertTrue(Color.red(bitmap.getPixel(230, 10)) < 0x40);    // held at the top for the fix without speed
        // x 315 is halfway between 272.5 and 357.5, and y 96 is halfway between 10 and 182.
        assertTrue(Color.red(bitmap.getPixel(315, 96)) < 0x40);    // down to 18 km/h
        // At x 102 the line is at y 268, so the top row there shows background, with a red channel
        // above 0x70.
        assertTrue(Color.red(bitmap.getPixel(102, 10)) > 0x70);    // the first point is not at the top
    }

    @Test
    public void nearlyEvenSpeedsGetAboutTenSpeedLabels() {
        // 36.0 and 36.0036 km/h: the labels run from 36 to 37 in tenths
        MAChart chart = open(10f, 10.001f).findViewById(R.id.machart);
        List<String> yTitles = ReflectionHelpers.getField(chart, "axisYTitles");
        assertEquals(Arrays.asList("36.0", "36.1", "36.2", "36.3", "36.4", "36.5", "36.6", "36.7", "36.8", "36.9", "37.0"),
                yTitles);
    }
}
