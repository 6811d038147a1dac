/*
 * Shows the speed profile of one recorded route on a custom MAChart, together with an average
 * speed supplied by the caller. onCreate reads the route name, the average speed and a start/end
 * time pair from the intent. onStart opens the track database, onResume rebuilds the chart through
 * initChart, and onStop closes the database again. loadData turns the position rows into km/h
 * values cut to one decimal, hh:mm labels spread across the rows and evenly spaced speed labels,
 * and records the extremes that initChart hands to the chart. When the screen is finishing,
 * onPause may show an interstitial ad.
 */
package com.obvarex.android.dirttracks;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.dirttracks.charts.ChartSeries;
import com.obvarex.android.dirttracks.charts.MAChart;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpeedChartActivity extends AppCompatActivity {
    private TrackDatabase dataReader;
    private String routeName;
    /**
     * This comes from the intent, defaults to 0 when the extra is missing, and is passed to the
     * chart unchanged.
     */
    private float averageSpeed;
    private long[] routeTime;
    private TextView titleView;
    private MAChart chart;
    private float maxSpeed;
    private float minSpeed;
    /**
     * These lists are created anew by loadData on every resume and then handed to the chart by
     * initChart.
     */
    private ArrayList<String> xAxisTitles;
    private ArrayList<String> yAxisTitles;
    private ArrayList<Float> speeds;
    private DecimalFormat decimalFormat;
    private float density;
    private AdView adView;
    private boolean showAd;
    private InterstitialAdManager interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_chart);
        density = getResources().getDisplayMetrics().density;

        Intent thisIntent = getIntent();
        routeName = thisIntent.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_routeName");
        averageSpeed = thisIntent.getFloatExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed", 0f);
        routeTime = thisIntent.getLongArrayExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime");
        if(routeTime.length != 2) finish();

        titleView = (TextView)findViewById(R.id.tvChartTitle);
        titleView.setText(routeName);

        chart = (MAChart)findViewById(R.id.machart);
        decimalFormat = new DecimalFormat("##0.0");

        adView = (AdView)findViewById(R.id.ad);
        showAd = !DirtUtils.hasAdFreeService(this);
        showAd = false;
        if (showAd) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        interstitialAd = null;
        // interstitialAd stays null unless ads should be shown, and onPause checks for null before
        // using it.
        if(DirtUtils.shouldShowAds(this)) {
            interstitialAd = new InterstitialAdManager(this, 0.5);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity through NavUtils instead of just finishing this
                // one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("DirtTracks", "SpeedChart:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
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
        dataReader = new TrackDatabase(getApplicationContext());
        dataReader.open();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (showAd) adView.resume();
        Log.d("DirtTracks", "SpeedChart:onResume---");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adView.setVisibility(View.GONE);
        // The chart is rebuilt on every resume from the database that onStart opened.
        initChart();
        Log.d("DirtTracks", "SpeedChart:draw finished---");
    }

    @Override
    public void onPause(){
        if (showAd) adView.pause();
        super.onPause();
        Log.d("DirtTracks", "SpeedChart: onPause()---");
        // The interstitial is shown only when the activity is being finished, not when it is
        // merely paused or covered.
        if(this.isFinishing()) {
            if(interstitialAd != null) {
                Log.d("DirtTracks", "display Interstitial Ad-----");
                interstitialAd.showAd();
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("DirtTracks", "SpeedChart:onStop---");
        if(dataReader != null) dataReader.close();
    }

    @Override
    public void onDestroy(){
        // The banner view is destroyed before the superclass teardown.
        adView.destroy();
        super.onDestroy();
        Log.d("DirtTracks", "SpeedChart:onDestroy---");
    }

    private void initChart() {
        List<ChartSeries> lineData = new ArrayList<ChartSeries>();

        // loadData must run first, because it fills speeds, the axis labels and the extremes used
        // below.
        loadData(routeTime);
        Log.d("DirtTracks", "SpeedChart:getSpeeds finished--");
        // With no rows the chart is left unconfigured, and the empty-route toast has already been
        // shown.
        if(speeds.size() == 0) return;

        ChartSeries series1 = new ChartSeries();
        series1.setTitle("Speed");
        series1.setColor(Color.BLACK);
        series1.setData(speeds);
        lineData.add(series1);

        // Both extremes are in km/h and come from the raw speeds, before they are cut to one
        // decimal.
        chart.setMaxValue(maxSpeed);
        chart.setMinValue(minSpeed);
        chart.setAverageSpeed(averageSpeed);

        chart.setBackgroudColor(Color.WHITE);
        chart.setAxisXColor(Color.BLACK);
        chart.setAxisYColor(Color.BLACK);
        chart.setBorderColor(Color.BLACK);
        chart.setLongtitudeFontColor(Color.BLACK);
        chart.setLatitudeFontColor(Color.BLACK);


        chart.setAxisMarginTop(10f);
        chart.setAxisMarginRight(0f);
        chart.setAxisMarginLeft(60f);
        chart.setAxisMarginBottom(32f);
        chart.setAxisYTitles(yAxisTitles);
        chart.setAxisXTitles(xAxisTitles);

        chart.setLongtitudeFontSize(24);
        chart.setLatitudeFontSize(24);
        chart.setLatitudeColor(Color.GRAY);
        chart.setLongitudeColor(Color.GRAY);
        // This gives one point slot for each stored speed value.
        chart.setMaxPointNum(speeds.size());

        chart.setDisplayAxisXTitle(true);
        chart.setDisplayAxisYTitle(true);
        chart.setDisplayLatitude(true);
        chart.setDisplayLongitude(true);

        chart.setLineData(lineData);
    }

    private void loadData(long[] routeTime) {
        speeds = new ArrayList<>();
        xAxisTitles = new ArrayList<>();
        yAxisTitles = new ArrayList<>();
        Cursor cursor = dataReader.getPositionCursor(routeTime[0], routeTime[1]);
        // On an empty route all three lists stay empty, so initChart returns before touching the
        // chart.
        if(cursor.getCount() == 0) {
            ToastUtils.showToastResId(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
        } else {
            maxSpeed = 0f;
            minSpeed = 5000f;
            // A label goes on every interval-th row: 95 rows give an interval of 10 and labels at
            // rows 0, 10, … 90, and 5 rows give an interval of 1, so every row is labelled.
            int interval = (cursor.getCount()/10)+1;
            int index = 0;
            float speed = 0f;
            while(cursor.moveToNext()) {
                // m/s to km/h. A fix without speed (stored as -9999) repeats the previous speed,
                // 0 for the first row.
                if (cursor.getFloat(0) > -9998f) speed = cursor.getFloat(0)*3.6f;
                long time = cursor.getLong(1);
                maxSpeed = speed > maxSpeed? speed : maxSpeed;
                minSpeed = speed < minSpeed? speed : minSpeed;
                // Speeds are cut toward zero to one decimal, so 12.37 is stored as 12.3.
                speeds.add((float)((int)(speed*10))/10f);
                if(index++%interval == 0)
                    xAxisTitles.add((new Timestamp(time) + "").substring(11,16));
            }
            // A flat profile, such as a route where every speed is 0, gets a single y label.
            if(maxSpeed == minSpeed) {
                yAxisTitles.add(decimalFormat.format(maxSpeed));
            } else {
                // The step is a tenth of the loop's own span, floor(min) to ceil(max), so there
                // are about 11 labels: for min 2.4 and max 12.4 the step is 1.1, giving labels 2
                // to 13.
                float step = (float) (Math.ceil(maxSpeed) - Math.floor(minSpeed))/10f;
                int min = (int) Math.floor(minSpeed);
                int max = (int) Math.ceil(maxSpeed);
                for (float i = min; i <= max; i += step) {
                    yAxisTitles.add(decimalFormat.format(i));
                }
            }
        }
        if(cursor != null) cursor.close();
    }
}
