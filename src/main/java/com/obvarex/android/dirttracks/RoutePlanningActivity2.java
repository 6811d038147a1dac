/*
 * Plans a route through the markers in MyApplication.markerList. Two spinners over the marker
 * titles choose origin and destination, three icon buttons choose a travel mode, and the navigate
 * button returns the plan to the caller. populateSpinners records the chosen indexes, titles and
 * formatted coordinates. showPassbyNames displays the marker titles once in onCreate. submitRoute
 * joins the coordinates of the remaining markers after the first into a "|"-separated waypoint
 * string and returns everything with result code 10. The navigate button stays disabled until both
 * spinners have reported a selection.
 */
package com.obvarex.android.dirttracks;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.bean.MarkerBean;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RoutePlanningActivity2 extends AppCompatActivity implements View.OnClickListener {
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private Button navigateButton;
    /**
     * These defaults appear in routeInfo only until a spinner selection replaces them.
     */
    private String originName = "current position";
    private String destinationName = "current position";
    private String passbyNames = "";
    private String originCoordinates;
    private String destinationCoordinates;
    /**
     * Both are set to -1 in populateSpinners until the matching spinner reports a selection.
     * submitRoute uses them to leave origin and destination out of the waypoints.
     */
    private int originIndex;
    private int destinationIndex;
    private DecimalFormat coordinateFormat;

    private ImageView drivingButton;
    private ImageView bicyclingButton;
    private ImageView walkingButton;
    private Drawable drivingGreyIcon;
    private Drawable bicyclingGreyIcon;
    private Drawable walkingGreyIcon;
    private Drawable drivingSelectedIcon;
    private Drawable bicyclingSelectedIcon;
    private Drawable walkingSelectedIcon;

    private String travelMode;
    private Resources resources;
    private FirebaseAnalytics analytics;
    private InterstitialAdManager interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) DirtUtils.forceEnglishLocale(this);
        setContentView(R.layout.activity_route_planning2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        resources = getResources();
        // Always six decimals, with at least one integer digit and a point in every locale. For
        // example 31.23 gives "31.230000" and 121.4737 gives "121.473700".
        coordinateFormat = new DecimalFormat("##0.000000", DecimalFormatSymbols.getInstance(Locale.US));

        drivingButton = (ImageView) findViewById(R.id.ivDriving);
        bicyclingButton = (ImageView) findViewById(R.id.ivBicycling);
        walkingButton = (ImageView) findViewById(R.id.ivWalking);
        drivingButton.setOnClickListener(this);
        bicyclingButton.setOnClickListener(this);
        walkingButton.setOnClickListener(this);
        navigateButton = (Button) findViewById(R.id.btnNavigate);
        // Enabled by the spinner listeners once both indexes are above -1.
        navigateButton.setEnabled(false);
        navigateButton.setOnClickListener(this);
        fromSpinner = (Spinner) findViewById(R.id.spFrom);
        toSpinner = (Spinner) findViewById(R.id.spTo);
        // Both steps read MyApplication.markerList, so it must be filled before this activity
        // starts.
        populateSpinners();
        showPassbyNames();

        drivingGreyIcon = resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp);
        bicyclingGreyIcon = resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp);
        walkingGreyIcon = resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp);
        drivingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_car_black_24dp);
        bicyclingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_bike_black_24dp);
        walkingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_walk_black_24dp);
        drivingButton.setImageDrawable(drivingSelectedIcon);
        travelMode = "driving";

        interstitialAd = null;
        // Stays null when ads are off; onPause checks for null.
        if (DirtUtils.shouldShowAds(this)) interstitialAd = new InterstitialAdManager(this, 0.7);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logNavigateEvent("resume_navigate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity shows the ad, so navigating away without finishing does not.
        if (this.isFinishing() && interstitialAd != null) {
            Log.d("DirtTracks", "display Interstitial Ad-----");
            interstitialAd.showAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Mode buttons set travelMode and redraw all three icons so exactly one is black; the navigate
     * button submits.
     */
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ivDriving:
                travelMode = "driving";
                drivingButton.setImageDrawable(drivingSelectedIcon);
                bicyclingButton.setImageDrawable(bicyclingGreyIcon);
                walkingButton.setImageDrawable(walkingGreyIcon);
                break;
            case R.id.ivBicycling:
                travelMode = "bicycling";
                drivingButton.setImageDrawable(drivingGreyIcon);
                bicyclingButton.setImageDrawable(bicyclingSelectedIcon);
                walkingButton.setImageDrawable(walkingGreyIcon);
                break;
            case R.id.ivWalking:
                travelMode = "walking";
                drivingButton.setImageDrawable(drivingGreyIcon);
                bicyclingButton.setImageDrawable(bicyclingGreyIcon);
                walkingButton.setImageDrawable(walkingSelectedIcon);
                break;
            case R.id.btnNavigate:
                submitRoute();
                break;
            default:
                break;
        }
    }

    /**
     * Logs an analytics event with the device id and the current time; onResume calls it with
     * "resume_navigate".
     */
    public void logNavigateEvent(String eventName) {
        final Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }

    private void populateSpinners() {
        List<String> markerTitles = new ArrayList<>();
        // Titles keep markerList order, so a spinner position is also a marker index; both
        // listeners rely on that when they call markerList.get(position).
        for (MarkerBean marker : MyApplication.markerList) {
            markerTitles.add(marker.getTitle());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, markerTitles);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromSpinner.setAdapter(dataAdapter);
        // Both spinners share one adapter and therefore show identical entries.
        toSpinner.setAdapter(dataAdapter);

        originIndex = -1;
        fromSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("DirtTracks", "spFrom selected: " + position);
                originIndex = position;
                MarkerBean marker = MyApplication.markerList.get(position);
                originName = marker.getTitle();
                // Gives e.g. "31.230000,121.473700" for latitude 31.23 and longitude 121.4737.
                originCoordinates = coordinateFormat.format(marker.getLatitude()) + ","
                        + coordinateFormat.format(marker.getLongitude());
                if (destinationIndex > -1) {
                    navigateButton.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The origin defaults to the first marker.
        fromSpinner.setSelection(0);

        destinationIndex = -1;
        toSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("DirtTracks", "spTo selected: " + position);
                destinationIndex = position;
                MarkerBean marker = MyApplication.markerList.get(position);
                destinationName = marker.getTitle();
                destinationCoordinates = coordinateFormat.format(marker.getLatitude()) + ","
                        + coordinateFormat.format(marker.getLongitude());
                if (originIndex > -1) navigateButton.setEnabled(true);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The destination defaults to the last marker; with a single marker both spinners select
        // index 0.
        toSpinner.setSelection(markerTitles.size() - 1);
    }

    private void showPassbyNames() {
        int count = MyApplication.markerList.size();
        StringBuilder sb = new StringBuilder(count * 30);
        int i = 0;
        // The first marker is left out only when its title equals the localized current-position
        // string. Unlike submitRoute, this list also includes the origin and destination titles.
        if (MyApplication.markerList.get(0).getTitle().equals(getString(R.string.current_position))) {
            i = 1;
        }
        for (; i < count; i++) {
            MarkerBean marker = MyApplication.markerList.get(i);
            sb.append(marker.getTitle());
            sb.append(", ");
        }
        // Removes the final ", " separator; with no title added the names stay empty.
        passbyNames = sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "";
        TextView info = (TextView) findViewById(R.id.tvPassby);
        info.setText(passbyNames);
    }

    /**
     * Index 0 is always skipped, whatever its title. With markers 0 to 4, origin 0 and destination
     * 4, the waypoints are markers 1, 2 and 3, giving "lat1,lon1|lat2,lon2|lat3,lon3".
     * needDelimiter places "|" only between entries, so there is no leading or trailing separator,
     * and the string stays empty when nothing is left.
     */
    private void submitRoute() {
        //collect passby coordinates, skipping the first marker and the selected origin and destination
        int count = MyApplication.markerList.size();
        StringBuilder sb = new StringBuilder(count * 25);
        boolean needDelimiter = false;
        for (int i = 1; i < count; i++) {
            if (i != originIndex && i != destinationIndex) {
                if (needDelimiter) sb.append("|");
                MarkerBean marker = MyApplication.markerList.get(i);
                sb.append(coordinateFormat.format(marker.getLatitude()));
                sb.append(",");
                sb.append(coordinateFormat.format(marker.getLongitude()));
                needDelimiter = true;
            }
        }

        // A readable summary such as "From:A, To:B, Passby:C, D, Mode:walking", built from the
        // names recorded at selection time.
        String routeInfo = "From:" + originName + ", To:" + destinationName + ", Passby:"
                + passbyNames + ", Mode:" + travelMode;
        Intent intent = new Intent();
        // The array holds five elements in this order: mode, origin coordinates, destination
        // coordinates, waypoint string, summary.
        intent.putExtra("com.obvarex.android.dirttracks.navigationParams",
                new String[]{travelMode, originCoordinates, destinationCoordinates,
                        sb.toString(), routeInfo});
        setResult(10, intent);
        finish();
    }
}
