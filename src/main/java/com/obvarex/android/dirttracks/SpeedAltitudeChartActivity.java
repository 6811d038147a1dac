/*
 * Draws one recorded route as a two-line chart over a time axis, with speed on the left axis and
 * altitude on the right. onCreate reads the route name and a start/end time pair from the
 * launching intent and loads the unit preferences. onStart opens the track database and onStop
 * closes it, so the database is open whenever initChart rebuilds the chart on each onResume.
 * loadChartData resamples the stored position rows onto an even time grid and converts units
 * through convertSpeed and convertAltitude. It also leaves the maxima it finds in fields that
 * initChart then uses to size both y axes.
 */
package com.obvarex.android.dirttracks;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SpeedAltitudeChartActivity extends AppCompatActivity  implements OnChartValueSelectedListener {
    private TrackDatabase dataReader;
    /**
     * Holds the route start at [0] and the route end at [1], on the same millisecond clock as the
     * position rows' times; it is passed to getPositionCursor and also sets the grid step in
     * loadChartData.
     */
    private long[] routeTime;
    private LineChart chart;
    private AdView adView;
    private boolean showAd;
    private FirebaseAnalytics analytics;


    /**
     * These are written by loadChartData in display units and read by initChart for the axis tops;
     * every load restarts them at 0, so they never go below 0.
     */
    private float maxSpeed;
    private float maxAltitude;
    private DecimalFormat decimalFormat;

    private String distanceUnitValue, speedUnitValue, altitudeUnit;
    private String distanceUnitLabel, speedUnitLabel;
    /**
     * These are multipliers from km and metres to the chosen units, set by loadUnitSettings; both
     * stay 1 for the default metric setting.
     */
    private float distanceFactor, altitudeFactor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) DirtUtils.forceEnglishLocale(this);
        setContentView(R.layout.activity_speed_altitude_chart);
        // setStatusBarColor exists only from API 21, and the colour is drawn only once the
        // translucent flag is cleared and the bar-background flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);

        Intent thisIntent = getIntent();
        String routeName = thisIntent.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_routeName");
        routeTime = thisIntent.getLongArrayExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime");
        // The array must hold exactly a start and an end; any other length closes the screen
        // before any view or database work.
        if(routeTime.length != 2) { finish(); return; }

        // This runs before the title and before any data is loaded, because convertSpeed,
        // convertAltitude and the dataset labels all read the fields it sets.
        loadUnitSettings();
        ((TextView)findViewById(R.id.tvChartTitle)).setText(
                routeName + " (" + DirtUtils.formatTimestamp(routeTime[0], 10)+")"
        );

        chart = (LineChart) findViewById(R.id.mChart);
        chart.setOnChartValueSelectedListener(this);
        adView = (AdView)findViewById(R.id.ad);
        // The banner is shown only when the ad-free service is absent, and showAd is read again by
        // the lifecycle methods to decide whether to resume, pause or show it.
        showAd = !DirtUtils.hasAdFreeService(this);
        if (showAd) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("DirtTracks", "SpeedChart:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        // Landscape always hides the banner, and portrait shows it only when showAd allows it;
        // other orientation values leave the visibility as it is.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            adView.setVisibility(View.GONE);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(showAd)
                adView.setVisibility(View.VISIBLE);
            else adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d("DirtTracks", "SpeedChart:onStart---");
        dataReader = new TrackDatabase(this);
        // The database is opened here and closed in onStop, and initChart in onResume reads it in
        // between.
        dataReader.open();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (showAd) adView.resume();
        logEvent("resume_speed_altitude_chart");
        Log.d("DirtTracks", "SpeedChart:onResume---");
        // onConfigurationChanged reports only changes, so the orientation the screen resumes in is
        // checked here as well.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adView.setVisibility(View.GONE);
        // The chart is rebuilt from the database on every resume, so coming back to the screen
        // reloads the data and replays the x animation.
        initChart();
    }

    @Override
    public void onPause(){
        // The banner is paused before the superclass pause, which mirrors the resume order.
        if (showAd) adView.pause();
        super.onPause();
        Log.d("DirtTracks", "SpeedChart: onPause()---");
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("DirtTracks", "SpeedChart:onStop---");
        if(dataReader != null) dataReader.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("DirtTracks", "SpeedChart:onDestroy---");
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Each event carries the device id and the current wall-clock time in milliseconds.
     */
    public void logEvent(String eventName) {
        Bundle params = new Bundle();
        params.putString("aid", DirtUtils.getDeviceId(this));
        params.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, params);
    }

    private void initChart() {
        chart.setDescription("");
        chart.setNoDataTextDescription("You need to provide data for the chart.");
        // enable touch gestures
        chart.setTouchEnabled(true);
        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        // set an alternative background color
        chart.setBackgroundColor(Color.LTGRAY);
        // The data is set before the animation and before the legend and axes are styled, since
        // those read or act on the loaded data.
        loadChartData(routeTime);
        chart.animateX(1500);

        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        // get the legend (only possible after setting data)
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTypeface(tf);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The left axis top is 1.9 times the highest speed, so a 20 km/h peak gives a top of 38;
        // an empty load leaves the maximum from before.
        leftAxis.setAxisMaxValue(maxSpeed*1.9f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTypeface(tf);
        rightAxis.setTextColor(Color.RED);
        // The right axis top is 10% above the highest altitude, so a 100 m peak gives 110.
        rightAxis.setAxisMaxValue(maxAltitude*1.1f);
        rightAxis.setAxisMinValue(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
    }

    private void loadChartData(long[] routeTime) {
        // The cursor covers the rows between the route's start and end times; its columns are
        // speed, time and altitude, in that order.
        Cursor cursor = dataReader.getPositionCursor(routeTime[0], routeTime[1]);
        // With no rows the chart gets no data and shows its no-data text; the maxima are not reset
        // on this path.
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor != null) cursor.close();
            ToastUtils.showToastResId(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
            return;
        }
        int count = cursor.getCount();
        ArrayList<String> xVals = new ArrayList<>(count);
        ArrayList<Entry> yVals1 = new ArrayList<>(count);
        ArrayList<Entry> yVals2 = new ArrayList<>(count);
        float speed, altitude, preSpeed = 0f, preAltitude = 0f;
        long preTime = 0L;
        long time = 0, lastTimePoint = 0;
        maxSpeed = 0f;
        maxAltitude = 0f;
        int index=0;
        float minAltitude = 100000f, minSpeed = 5000f;
        // time step between two points on the x axis, at least 1 ms so the gap filling below ends
        final long timeStep = Math.max(1, (routeTime[1]-routeTime[0])/count);
    // For a 10-minute route (600000 ms) with 300 rows, timeStep is 2000 ms. Each row then lands
    // exactly on the next grid point, opens a gap that gets filled, or falls between grid points;
    // in that last case it only feeds the maxima and the previous-row values.
    while(cursor.moveToNext()) {
        // cursor index started from 0.
        speed = cursor.getFloat(0);
        // Column 0 is speed in m/s and is turned into km/h by 3.6 before unit conversion; a value
        // below -9998 counts as missing and repeats the previous speed, which is 0 for the first
        // row.
        if(speed < -9998f) speed = preSpeed; else speed = convertSpeed(speed*3.6f);
        time = cursor.getLong(1);
        altitude = cursor.getFloat(2);
        // Altitude is in metres; a missing value repeats the previous altitude in the same way.
        if(altitude < -9998f) altitude = preAltitude; else altitude = convertAltitude(altitude);
        maxSpeed = speed > maxSpeed ? speed : maxSpeed;
        minSpeed = speed < minSpeed ? speed : minSpeed;
        maxAltitude = altitude > maxAltitude ? altitude : maxAltitude;
        minAltitude = altitude < minAltitude ? altitude : minAltitude;
        // The first row always starts the grid at its own time; a later row is plotted directly
        // only when it falls exactly one step after the last grid point. xVals, yVals1 and yVals2
        // grow together under one shared index, so entry i lines up with label i.
        if(index == 0 || lastTimePoint + timeStep == time) {
            // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", so characters 11 to 16 are the
            // hh:mm label.
            xVals.add((new Timestamp(time) + "").substring(11,16));
            yVals1.add(new Entry(speed, index));
            yVals2.add(new Entry(altitude, index++));
            lastTimePoint = time;
        } else if(lastTimePoint + timeStep < time) {
            // fill the gap up to the current time with interpolated points
            for (long timePoint = lastTimePoint + timeStep; timePoint < time; timePoint += timeStep) {
                xVals.add((new Timestamp(timePoint) + "").substring(11,16));
                // Uses the previous row's values when timePoint is nearer to preTime than to
                // `time`, and the current row's values otherwise. With preTime 0, time 10000 and
                // step 2000, at timePoint 2000: 2000 < 8000, so the previous values are used.
                if(timePoint-preTime < time-timePoint) {
                    yVals1.add(new Entry(preSpeed, index));
                    yVals2.add(new Entry(preAltitude, index++));
                } else {
                    yVals1.add(new Entry(speed, index));
                    yVals2.add(new Entry(altitude, index++));
                }
                // The fill stops at the last grid point before time, so the current row is not
                // plotted itself; the next row is measured from this point.
                lastTimePoint = timePoint;
            }
        }
        // These are stored after either branch, and also for rows that fell between grid points,
        // so gap filling always blends with the row just before.
        preTime = time;
        preAltitude = altitude;
        preSpeed = speed;
    }
    cursor.close();
    // The legend text comes from a format string with the unit label put in, such as km/h, mph,
    // knot or min/km.
    LineDataSet set1 = new LineDataSet(yVals1, String.format(getString(R.string.speed_axis_hint), speedUnitLabel));
    // Speed is tied to the left axis and altitude to the right, matching the axis ranges initChart
    // sets from maxSpeed and maxAltitude.
    set1.setAxisDependency(YAxis.AxisDependency.LEFT);
    set1.setColor(ColorTemplate.getHoloBlue());
    set1.setCircleColor(ColorTemplate.getHoloBlue());
    set1.setCircleRadius(1.5f);
    set1.setLineWidth(2f);
    set1.setFillAlpha(65);
    set1.setFillColor(ColorTemplate.getHoloBlue());
    set1.setHighLightColor(Color.rgb(244, 117, 117));
    set1.setDrawCircleHole(false);

    LineDataSet set2 = new LineDataSet(yVals2, String.format(getString(R.string.altitude_axis_hint), altitudeUnit));
    set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
    set2.setColor(Color.RED);
    set2.setCircleColor(Color.RED);
    set2.setCircleRadius(1.5f);
    set2.setLineWidth(2f);
    set2.setFillAlpha(65);
    set2.setFillColor(Color.RED);
    set2.setDrawCircleHole(false);
    set2.setHighLightColor(Color.rgb(244, 117, 117));

    // Speed is added first, so it is dataset index 0 and altitude is index 1 in selection
    // callbacks.
    ArrayList<ILineDataSet> dataSets = new ArrayList<>();
    dataSets.add(set1); // add the datasets
    dataSets.add(set2); // add the datasets

    // create a data object with the datasets
    LineData lineData = new LineData(xVals, dataSets);
    lineData.setValueTextColor(Color.WHITE);
    lineData.setValueTextSize(9f);
    // set data
    chart.setData(lineData);
    }

    /**
     * Distance value "2" selects miles and feet, "3" nautical miles and feet, and anything else km
     * and metres. A speed value of "2" switches the speed label to pace; otherwise the speed label
     * follows the distance unit.
     */
    private void loadUnitSettings(){
        distanceUnitValue = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
        speedUnitValue = DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
        Log.d("DirtTracks", "RLA:DistanceUnitValue="+distanceUnitValue+", SpeedUnitValue="+speedUnitValue);

        distanceFactor = altitudeFactor = 1f;
        distanceUnitLabel = "km"; altitudeUnit = "m";
        if("2".equals(distanceUnitValue)){
            distanceFactor = 0.621371f;
            altitudeFactor = 3.28084f;
            distanceUnitLabel = "mi"; altitudeUnit = "ft";
        } else if("3".equals(distanceUnitValue)) {
            distanceFactor = 0.5399568f;
            altitudeFactor = 3.28084f;
            distanceUnitLabel = "nm"; altitudeUnit = "ft";
        }

        speedUnitLabel = "km/h";
        if("2".equals(speedUnitValue)) {
            speedUnitLabel = "min/km";
        } else if("2".equals(distanceUnitValue)){
            speedUnitLabel = "mph";
        } else if("3".equals(distanceUnitValue)) {
            speedUnitLabel = "knot";
        }

        decimalFormat = new DecimalFormat("##0.0");

    }

    private float convertSpeed(float kmhSpeed){
        if("2".equals(speedUnitValue)) {
            // Pace from speed: 12 km/h gives 5 min/km. A stop (about 0 km/h) has no pace and is
            // drawn at 0, as the other screens leave its pace empty.
            return kmhSpeed < 0.0001f ? 0f : 60f / kmhSpeed;
        }
        // A speed of 20 km/h becomes 20 × 0.621371 ≈ 12.43 mph, or 20 × 0.5399568 ≈ 10.80 knots.
        return kmhSpeed * distanceFactor;
    }

    private float convertAltitude(float metersAltitude){
        // With feet selected, 100 m becomes 100 × 3.28084 ≈ 328.08 ft.
        return metersAltitude * altitudeFactor;
    }
}
