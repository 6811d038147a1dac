/*
 * Shows route statistics for a chosen date range and exports them to CSV. The period tabs or the
 * two date fields set a yyyy-MM-dd range, and refreshStats turns it into millisecond bounds. It
 * then asks TrackDatabase for the route types in that range and fills a spinner; picking a type
 * shows its totals. exportCsv reuses the route list and bounds from the last refresh and writes
 * every type's legs and a total row. Unit preferences, read once in onCreate, decide how distances
 * and speeds are converted and labelled on screen and in the file.
 */
package com.obvarex.android.dirttracks;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class StatActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Export files go to a dirttracks folder under the external storage root, computed once when
     * the class loads.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().toString();
    private static final String exportDir = storageRoot + "/dirttracks/";
    private CoordinatorLayout container;
    private LinearLayout detailsLayout;
    private EditText fromTimeInput;
    private EditText toTimeInput;
    private Spinner routeTypeSpinner;
    /**
     * Id of the period tab currently marked selected; selectPeriod uses it to clear the old
     * highlight.
     */
    private int selectedPeriodId;
    private TrackDatabase tracks;
    private FirebaseAnalytics analytics;
    /**
     * Route types from the last refresh that passed the date check; the spinner indexes into it
     * and exportCsv walks it. It is null until such a refresh has run.
     */
    private ArrayList<String> routeNames;
    /**
     * Bounds of the last refreshed range in epoch milliseconds, shared by the totals view and the
     * export.
     */
    private long startMillis, endMillis;
    /**
     * Trimmed yyyy-MM-dd strings read by the last refresh; they also name the export file.
     */
    private String fromDate, toDate;
    private String distanceUnit;
    private String speedUnit;
    /**
     * Multiplier from km-based values to the chosen unit: 1 for km, 0.621371 for miles, 0.5399568
     * for nautical miles.
     */
    private float distanceFactor;
    private String distanceLabel, speedLabel;
    /**
     * With miles chosen, this makes distances under one mile show in yards.
     */
    private boolean yardsAndMiles;
    private SimpleDateFormat dateFormat;
    private DecimalFormat wholeNumberFormat, oneDecimalFormat, twoDecimalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated after the locale change.
        if (MyApplication.alwaysEnglish) {
            DirtUtils.forceEnglishLocale(this);
        }

        setContentView(R.layout.activity_stat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The database has to be open before refreshStats at the end of this method queries it.
        tracks = new TrackDatabase(this);
        tracks.open();
        container = findViewById(R.id.container);
        detailsLayout = findViewById(R.id.llDetails);
        fromTimeInput = findViewById(R.id.etFromtime);
        toTimeInput = findViewById(R.id.etTotime);
        routeTypeSpinner = findViewById(R.id.spRouteType);
        detailsLayout.setVisibility(View.GONE);
        findViewById(R.id.tvWeek).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
        findViewById(R.id.tvYear).setOnClickListener(this);
        findViewById(R.id.tvAllOthers).setOnClickListener(this);
        fromTimeInput.setOnClickListener(this);
        toTimeInput.setOnClickListener(this);
        findViewById(R.id.btnStat).setOnClickListener(this);
        findViewById(R.id.btnExport).setOnClickListener(this);

        // This pattern gives strings that refreshStats can compare as text and pass to
        // Timestamp.valueOf.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        wholeNumberFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");

        // Units must be loaded before the first refresh, because the formatters read the labels
        // and factors.
        loadUnitPrefs();
        // Starts on the week tab with the custom range hidden, covering the first day of this week
        // up to tomorrow.
        selectedPeriodId = R.id.tvWeek;
        findViewById(R.id.tvWeek).setSelected(true);
        findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        fromTimeInput.setText(getStartOfWeek());
        toTimeInput.setText(getTomorrow());
        refreshStats();
    }

    @Override
    public void onResume() {
        super.onResume();
        logEvent("resume_stat");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Preset tabs fill both fields and refresh at once.
            case R.id.tvWeek:
                selectPeriod(R.id.tvWeek);
                fromTimeInput.setText(getStartOfWeek());
                toTimeInput.setText(getTomorrow());
                refreshStats();
                break;
            case R.id.tvMonth:
                selectPeriod(R.id.tvMonth);
                fromTimeInput.setText(getStartOfMonth());
                toTimeInput.setText(getTomorrow());
                refreshStats();
                break;
            case R.id.tvYear:
                selectPeriod(R.id.tvYear);
                fromTimeInput.setText(getStartOfYear());
                toTimeInput.setText(getTomorrow());
                refreshStats();
                break;
            // The custom tab only reveals the date fields and hides the old totals; nothing is
            // queried until btnStat is pressed.
            case R.id.tvAllOthers:
                selectPeriod(R.id.tvAllOthers);
                findViewById(R.id.rlPeriod).setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                break;
            case R.id.etFromtime:
                showDatePicker(fromTimeInput, fromTimeInput.getText().toString());
                break;
            case R.id.etTotime:
                Log.d("DirtTracks", "to time clicked---");
                showDatePicker(toTimeInput, toTimeInput.getText().toString());
                break;
            case R.id.btnStat:
                refreshStats();
                break;
            case R.id.btnExport:
                exportCsv();
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tracks != null) tracks.close();
    }

    /**
     * Every analytics event carries the device id and the current wall-clock time.
     */
    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(event, bundle);
    }

    private void selectPeriod(int id) {
        // Clicking the current tab skips the highlight swap, but the custom-range row visibility
        // is still set.
        if (selectedPeriodId != id) {
            findViewById(id).setSelected(true);
            findViewById(selectedPeriodId).setSelected(false);
            selectedPeriodId = id;
        }
        findViewById(R.id.rlPeriod).setVisibility(id == R.id.tvAllOthers ? View.VISIBLE : View.GONE);
    }

    private void refreshStats() {
        // Old totals are hidden first, so a rejected range or an empty result never leaves figures
        // from a previous range on screen.
        detailsLayout.setVisibility(View.GONE);
        fromDate = ((EditText) findViewById(R.id.etFromtime)).getText().toString().trim();
        toDate = ((EditText) findViewById(R.id.etTotime)).getText().toString().trim();
        // yyyy-MM-dd strings sort like dates, so compareTo rejects an end equal to or before the
        // start; an empty field is rejected too.
        if (("".equals(fromDate)) || ("".equals(toDate)) || (fromDate.compareTo(toDate) >= 0)) {
            showMessage("date error");
        } else {
            // Timestamp.valueOf reads the date as local midnight; the one nanosecond is below
            // millisecond precision, so getTime returns exactly midnight. The end bound is
            // therefore the start of toDate's day, which is why the presets end on tomorrow so
            // that all of today is covered.
            startMillis = Timestamp.valueOf(fromDate + " 00:00:00.000000001").getTime();
            endMillis = Timestamp.valueOf(toDate + " 00:00:00.000000001").getTime();
            routeNames = tracks.listRouteTypes(startMillis, endMillis);
            if (routeNames.size() < 1) {
                showMessage("No Data");
            } else {
                detailsLayout.setVisibility(View.VISIBLE);
                // A new adapter replaces the previous list; the totals are filled by the selection
                // listener, not by this method.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(StatActivity.this,
                        android.R.layout.simple_spinner_item, routeNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                routeTypeSpinner.setAdapter(adapter);
                routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Index i matches routeNames because the adapter was built from that same
                        // list.
                        showRouteStats(routeNames.get(i));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                routeTypeSpinner.setSelection(0);
            }
        }
    }

    private void showRouteStats(String routeName) {
        // The casts expect distance and maxSpeed as Float and duration as Long; a different boxed
        // type throws ClassCastException and a missing key throws NullPointerException on
        // unboxing.
        Map<String, Object> stats = tracks.getRouteTotals(routeName, startMillis, endMillis);
        float distance = (float) stats.get("distance");
        float maxSpeed = (float) stats.get("maxSpeed");
        long duration = (long) stats.get("duration");
        ((TextView) findViewById(R.id.tvDistance)).setText(formatDistance(distance));
        ((TextView) findViewById(R.id.tvTotalTime)).setText(formatDuration(duration));
        ((TextView) findViewById(R.id.tvMaxSpeed)).setText(formatSpeed(maxSpeed));
        String avgSpeedStr;
        // A zero duration would divide by zero, so the average is shown as 0.0 directly.
        if (duration == 0) {
            avgSpeedStr = "0.0" + speedLabel;
        } else {
            // distance*3600/duration gives km/h when distance is in metres and duration in
            // milliseconds: 10000 m over 3600000 ms gives 10.0, which formatSpeed then converts to
            // the chosen unit.
            avgSpeedStr = formatSpeed(distance * 3600f / duration);
        }
        ((TextView) findViewById(R.id.tvAvgSpeed)).setText(avgSpeedStr);
    }

    private void showMessage(String message) {
        Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show();
    }

    private void exportCsv() {
        // Exports the route list and bounds from the last refresh, not whatever the date fields
        // hold now.
        if (routeNames.size() < 1) {
            showMessage("No Data");
            return;
        }
        String fileFullName = buildFilePath(fromDate, toDate);
        BufferedWriter writer;
        // Only a failure to open the file stops the export; a later write error shows a message,
        // but the remaining lines are still tried.
        try {
            FileWriter fw = new FileWriter(fileFullName);
            writer = new BufferedWriter(fw);
        } catch (Exception ex) {
            showMessage("write error");
            return;
        }
        writeHeader(writer);
        // A blank line follows each route type's block.
        for (int i = 0; i < routeNames.size(); i++) {
            writeRouteRows(routeNames.get(i), writer);
            try {
                writer.newLine();
            } catch (IOException ignored) {
            }
        }
        closeWriter(writer);
        // On success the snackbar shows the full file path.
        showMessage(fileFullName);
    }

    private void writeRouteRows(String routeType, BufferedWriter writer) {
        // A route type with no legs in the range is left out of the file.
        ArrayList<Map<String, Object>> legs = tracks.listRouteSummaries(routeType, startMillis, endMillis);
        if (legs.size() < 1) {
            return;
        }
        StringBuilder sb = new StringBuilder(1000);
        // Group row: the route type sits in the first of the eleven columns laid out by
        // writeHeader, and the other ten are empty.
        sb.append(routeType).append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("");
        writeLine(writer, sb.toString());

        // Totals build up over the legs: durations and distances are summed, and max speed is the
        // largest leg maximum, starting from 0.
        long totalDuration = 0, beginTime, endTime, legDuration;
        float legDistance, totalDistance = 0, legMaxSpeed, totalMaxSpeed = 0;
        String beginDate, endDate, beginTimeStr, endTimeStr, legName, avgSpeedStr, maxSpeedStr, totalDurationStr, totalDistanceStr, totalAvgSpeedStr, totalMaxSpeedStr;
        for (int i = 0; i < legs.size(); i++) {
            Map<String, Object> leg = legs.get(i);
            legDuration = (long) leg.get("duration");
            totalDuration += legDuration;
            legDistance = (float) leg.get("distance");
            totalDistance += legDistance;
            legMaxSpeed = (float) leg.get("maxSpeed");
            if (legMaxSpeed > totalMaxSpeed) totalMaxSpeed = legMaxSpeed;
            beginTime = (long) leg.get("beginTime");
            // The slices below expect a 19-character date, space, time string: characters 0 to 10
            // are the date and 11 to 19 the clock time.
            beginTimeStr = DirtUtils.formatTimestamp(beginTime, 19);
            endTime = (long) leg.get("endTime");
            endTimeStr = DirtUtils.formatTimestamp(endTime, 19);
            beginDate = beginTimeStr.substring(0, 10);
            endDate = endTimeStr.substring(0, 10);
            // A leg that ends on the day it began keeps only the end clock time; one that crosses
            // midnight keeps the full end date and time.
            if (beginDate.equals(endDate)) endTimeStr = endTimeStr.substring(11, 19);
            beginTimeStr = beginTimeStr.substring(11, 19);
            legName = String.valueOf(leg.get("routeName"));
            avgSpeedStr = formatSpeedValue((float) leg.get("averageSpeed"));
            maxSpeedStr = formatSpeedValue(legMaxSpeed);
            sb = new StringBuilder(1000);
            // Leg row: 1-based number, date, start, end, quoted name and duration, then distance,
            // average and max speed. Those three are quoted because DecimalFormat uses the
            // locale's decimal separator, which may be a comma.
            sb.append(i + 1).append(",")
                    .append(beginDate).append(",")
                    .append(beginTimeStr).append(",")
                    .append(endTimeStr).append(",")
                    .append("\"").append(legName).append("\",")
                    .append(DirtUtils.formatElapsedTime(legDuration)).append(",")
                    .append("\"").append(formatDistanceValue(legDistance)).append("\",").append(distanceLabel).append(",")
                    .append("\"").append(avgSpeedStr).append("\",")
                    .append("\"").append(maxSpeedStr).append("\",").append(speedLabel);
            writeLine(writer, sb.toString());
        }
        totalDurationStr = DirtUtils.formatElapsedTime(totalDuration);
        totalDistanceStr = formatDistanceValue(totalDistance);
        // The overall average uses the same formula as the screen, from summed distance and
        // duration rather than a mean of leg averages; a zero duration writes 0.0.
        totalAvgSpeedStr = totalDuration == 0 ? "0.0" : formatSpeedValue(totalDistance * 3600f / totalDuration);
        totalMaxSpeedStr = formatSpeedValue(totalMaxSpeed);
        sb = new StringBuilder(1000);
        sb.append(getString(R.string.total)).append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append("").append(",")
                .append(totalDurationStr).append(",")
                .append("\"").append(totalDistanceStr).append("\",").append(distanceLabel).append(",")
                .append("\"").append(totalAvgSpeedStr).append("\",")
                .append("\"").append(totalMaxSpeedStr).append("\",").append(speedLabel);
        writeLine(writer, sb.toString());
    }

    private void writeHeader(BufferedWriter writer) {
        StringBuilder sb = new StringBuilder(500);
        // The blank first heading sits over the column that holds route types, leg numbers and the
        // total label.
        sb.append("").append(",")
                .append(getString(R.string.date)).append(",")
                .append(getString(R.string.from)).append(",")
                .append(getString(R.string.to2)).append(",")
                .append(getString(R.string.route_name)).append(",")
                .append(getString(R.string.duration)).append(",")
                .append(getString(R.string.distance)).append(",")
                .append(getString(R.string.distance_unit)).append(",")
                .append(getString(R.string.avg_speed)).append(",")
                .append(getString(R.string.max_speed)).append(",")
                .append(getString(R.string.speed_unit));
        try {
            writer.write(sb.toString());
            writer.newLine();
        } catch (IOException ex) {
            showMessage("write error");
        }
    }

    private void writeLine(BufferedWriter writer, String line) {
        try {
            writer.write(line);
            writer.newLine();
        } catch (IOException ex) {
            showMessage("write error");
        }
    }

    private void closeWriter(BufferedWriter writer) {
        try {
            writer.close();
        } catch (IOException ex) {
            showMessage("write error");
        }
    }

    private String buildFilePath(String from, String to) {
        File dir = new File(exportDir);
        // mkdir creates only the last folder level. The name joins the app name and the two range
        // strings with underscores, as in <app>_<from>_<to>.csv.
        if (!dir.exists()) dir.mkdir();
        return exportDir + getString(R.string.app_name) + "_" + from + "_" + to + ".csv";
    }

    /**
     * Passes the field's current text and the field itself to the picker fragment; nothing is
     * refreshed here, so a new date takes effect only on the next refreshStats.
     */
    private void showDatePicker(EditText dateInput, String date) {
        DatePickerFragment datePicker = DatePickerFragment.newInstance(date);
        datePicker.setDateField(dateInput);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Tomorrow's date is every preset's end, so today's tracks fall before the midnight-based end
     * bound.
     */
    private String getTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Only the date is formatted, so the time of day left in the Calendar has no effect.
     */
    private String getStartOfYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, 0);
        return dateFormat.format(calendar.getTime());
    }

    private String getStartOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return dateFormat.format(calendar.getTime());
    }

    private String getStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // Moves to the locale's first weekday within the current week, so the start depends on the
        // device locale.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return dateFormat.format(calendar.getTime());
    }

    private void loadUnitPrefs() {
        distanceUnit = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
        speedUnit = DirtUtils.getDefaultString(this, "pref_speed_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean(this, "pref_yards_and_miles", false);
        Log.d("DirtTracks", "RLA:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);

        distanceFactor = 1.0f;
        distanceLabel = "km";
        // "2" switches to miles and "3" to nautical miles; any other value keeps km with factor 1.
        if ("2".equals(distanceUnit)) {
            distanceFactor = 0.621371f;
            distanceLabel = "mi";
        } else if ("3".equals(distanceUnit)) {
            distanceFactor = 0.5399568f;
            distanceLabel = "nm";
        }
        speedLabel = "km/h";
        // Speed unit "2" means a pace in min/km and overrides the distance unit; otherwise the
        // speed label follows the distance unit.
        if ("2".equals(speedUnit)) {
            speedLabel = "min/km";
        } else if ("2".equals(distanceUnit)) {
            speedLabel = "mi/h";
        } else if ("3".equals(distanceUnit)) {
            speedLabel = "knot";
        }
    }

    private String formatDistance(float distance) {
        if ("1".equals(distanceUnit)) { //km
            // Input is metres. Under 1000 shows whole metres, under 10000 shows km with two
            // decimals (2500 gives 2.50km), and anything larger uses one decimal.
            if (distance < 1000.0f) {
                return wholeNumberFormat.format(distance) + "m";
            } else if (distance < 10000.0f) {
                return twoDecimalFormat.format(distance / 1000.0f) + "km";
            } else {
                return oneDecimalFormat.format(distance / 1000.0f) + "km";
            }
        } else if ("2".equals(distanceUnit)) { //mi
            if (yardsAndMiles) {
                // 1609.34 m is one mile: shorter distances show as yards at 1.0936133 per metre,
                // and from 16093.4 m, ten miles, the value drops to one decimal.
                if (distance < 1609.34f) {
                    return wholeNumberFormat.format(distance * 1.0936133f) + "yds";
                } else if (distance < 16093.4f) {
                    return twoDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                } else {
                    return oneDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                }
            } else {
                if (distance < 16093.4f) {
                    return twoDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                } else {
                    return oneDecimalFormat.format(distance / 1000.0f * 0.621371f) + "mi";
                }
            }
        } else if ("3".equals(distanceUnit)) { //nm
            // 18520 m is ten nautical miles, where precision drops to one decimal.
            if (distance < 18520.0f) {
                return twoDecimalFormat.format(distance / 1000.0f * 0.5399568f) + "nm";
            } else {
                return oneDecimalFormat.format(distance / 1000.0f * 0.5399568f) + "nm";
            }
        }
        // An unrecognised distance unit yields an empty string.
        return "";
    }

    private String formatSpeed(float speed) {
        // Pace mode turns km/h into minutes per km: 12 km/h gives 60/12 = 5.0min/km. Speeds below
        // 0.0001 give an empty string instead of a huge or infinite pace.
        if ("2".equals(speedUnit)) {
            if (speed < 0.0001f) {
                return "";
            } else {
                return oneDecimalFormat.format(60.0f / speed) + speedLabel;
            }
        }
        // Otherwise the km/h value is scaled by distanceFactor; for example, 10 km/h in miles
        // gives 6.2mi/h.
        return oneDecimalFormat.format(speed * distanceFactor) + speedLabel;
    }

    /**
     * Same conversion as formatSpeed but without the label, because the CSV holds the speed label
     * in its own column.
     */
    private String formatSpeedValue(float speed) {
        if ("2".equals(speedUnit)) {
            if (speed < 0.0001f) {
                return "";
            } else {
                return oneDecimalFormat.format(60.0f / speed);
            }
        }
        return oneDecimalFormat.format(speed * distanceFactor);
    }

    private String formatDuration(long duration) {
        return DirtUtils.formatElapsedTime(duration);
    }

    /**
     * CSV distance: metres converted to the chosen unit, always with two decimals; an unknown unit
     * gives a single space.
     */
    private String formatDistanceValue(float distance) {
        if ("1".equals(distanceUnit)) { //km
            return twoDecimalFormat.format(distance / 1000.0f);
        } else if ("2".equals(distanceUnit)) { //mi
            return twoDecimalFormat.format(distance / 1000.0f * 0.621371f);
        } else if ("3".equals(distanceUnit)) { //nm
            return twoDecimalFormat.format(distance / 1000.0f * 0.5399568f);
        }
        return " ";
    }

}
