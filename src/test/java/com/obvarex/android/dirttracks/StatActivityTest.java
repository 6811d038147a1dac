/*
 * Tests the statistics screen over a real TrackDatabase. route() stores positions and a finished
 * route, pickDate drives the support DatePicker dialog fragment, and the assertions read the
 * summary views, the route-type spinner, the snackbar and the exported CSV. A custom period is
 * chosen by tapping tvAllOthers, picking both dates and pressing btnStat. The main looper is idled
 * after each step because dialogs, fragment transactions and results arrive as posted work. One
 * test changes the default Locale and restores it in finally, so the other tests keep theirs.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;

/** Statistics of my tracks for a period picked with the date pickers, and their CSV export. */
@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackDatabase db;
    private ActivityController<StatActivity> controller;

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

    private static long time(String s) {
        // Timestamp.valueOf parses "yyyy-mm-dd hh:mm:ss" in the JVM's default time zone, so these
        // times are local.
        return Timestamp.valueOf(s).getTime();
    }

    /** A finished track: one fix every ten minutes from begin, 0.01 degree north each, at the given speed. */
    private float route(String name, String type, long begin, int steps, float speedMs) {
        // Saves steps + 1 positions: steps 3 gives 4 positions spanning 30 minutes.
        for (int i = 0; i <= steps; i++) {
            Location l = new Location("gps");
            // 0.01 degree of latitude is roughly 1.1 km per step.
            l.setLatitude(30 + i * 0.01);
            l.setLongitude(120);
            l.setSpeed(speedMs);
            l.setTime(begin + i * 600000L);
            assertTrue(db.savePosition(l, l) > 0);
        }
        // The route row is added after its positions, and finishRoute gives it the begin and end
        // that cover them.
        long rid = db.insertRoute(name);
        db.finishRoute(rid, name, "", 1, type, begin, begin + steps * 600000L, 0, 0);
        // The expected totals use the distance the database reports rather than repeating its
        // distance formula.
        return db.getRoute(rid).getDistance();
    }

    private void pickDate(StatActivity activity, int fieldId, int year, int month, int day) {
        activity.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by its "datePicker" tag; its dialog exists only after the idle
        // above.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based: 2 is the third month and 3 the fourth.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(StatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbarText(StatActivity activity) {
        // The snackbar's message view id from the support design library.
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    @Test
    public void twoRoutesOfAMonthAreSummedAndExportedAsCsv() throws Exception {
        float d1 = route("Ride A", "Bike", time("2024-03-05 10:00:00"), 3, 5f);
        float d2 = route("Ride B", "Bike", time("2024-03-20 08:00:00"), 5, 12f);
        // The walk starts on the second day of the following month, after the chosen period ends,
        // and has a different type.
        route("April walk", "Walk", time("2024-04-02 09:00:00"), 2, 1.5f);
        controller = Robolectric.buildActivity(StatActivity.class).setup();
        StatActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping tvAllOthers shows the custom period row with the two date fields.
        activity.findViewById(R.id.tvAllOthers).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPeriod).getVisibility());
        pickDate(activity, R.id.etFromtime, 2024, 2, 1);
        // The period runs from the first of the third month to the first of the fourth, which
        // leaves the walk outside it.
        pickDate(activity, R.id.etTotime, 2024, 3, 1);
        assertEquals("2024-03-01", ((EditText) activity.findViewById(R.id.etFromtime)).getText().toString());
        assertEquals("2024-04-01", ((EditText) activity.findViewById(R.id.etTotime)).getText().toString());
        activity.findViewById(R.id.btnStat).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // only the March type is offered; its totals fill the details
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDetails).getVisibility());
        Spinner types = activity.findViewById(R.id.spRouteType);
        assertEquals(1, types.getCount());
        assertEquals("Bike", types.getItemAtPosition(0));
        DecimalFormat two = new DecimalFormat("##0.00"), one = new DecimalFormat("##0.0");
        String km = two.format((d1 + d2) / 1000f);
        assertEquals(km + "km", text(activity, R.id.tvDistance));
        // 30 + 50 minutes = 80 minutes = 4,800,000 ms.
        assertEquals("01:20:00", text(activity, R.id.tvTotalTime));
        // The highest speed is 12 m/s × 3.6 = 43.2 km/h.
        assertEquals(one.format(12f * 3.6f) + "km/h", text(activity, R.id.tvMaxSpeed));
        // Metres per millisecond times 3600 is km/h: total metres × 3600 / 4,800,000.
        assertEquals(one.format((d1 + d2) * 3600f / 4800000L) + "km/h", text(activity, R.id.tvAvgSpeed));

        activity.findViewById(R.id.btnExport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar shows the exported file's path, which is opened directly.
        File csv = new File(snackbarText(activity));
        assertEquals(app.getString(R.string.app_name) + "_2024-03-01_2024-04-01.csv", csv.getName());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(",Date,From,To,Track name,Duration,Distance,Distance unit,Average speed,Max speed,Speed unit",
                lines.get(0));
        // Each type's group begins with a row holding only the type.
        assertEquals("Bike,,,,,,,,,,", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith(
                "1,2024-03-05,10:00:00,10:30:00,\"Ride A\",00:30:00,\"" + two.format(d1 / 1000f) + "\",km,"));
        assertTrue(lines.get(3), lines.get(3).startsWith(
                "2,2024-03-20,08:00:00,08:50:00,\"Ride B\",00:50:00,\"" + two.format(d2 / 1000f) + "\",km,"));
        assertTrue(lines.get(3), lines.get(3).endsWith(",\"" + one.format(12f * 3.6f) + "\",km/h"));
        // The Total row repeats the summed duration and distance; a total of six lines means one
        // more line follows it.
        assertTrue(lines.get(4), lines.get(4).startsWith("Total,,,,,01:20:00,\"" + km + "\",km,"));
        assertEquals(6, lines.size());
    }

    @Test
    public void theWeekBeginsOnTheLocalesFirstDayAndShowsTodaysRoute() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // weeks begin on Monday
        try {
            LocalDate today = LocalDate.now();
            // The route starts one minute after local midnight today, so it lies inside the
            // current week on any weekday.
            route("Dawn ride", "Bike", today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60000L, 1, 5f);
            controller = Robolectric.buildActivity(StatActivity.class).setup();
            StatActivity activity = controller.get();

            // Under German rules the week starts on Monday: previousOrSame gives this week's
            // Monday, or today if today is Monday.
            assertEquals(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(),
                    ((EditText) activity.findViewById(R.id.etFromtime)).getText().toString());
            // Details for the default week are shown at start-up without pressing btnStat.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.llDetails).getVisibility());
            assertEquals("Bike", ((Spinner) activity.findViewById(R.id.spRouteType)).getItemAtPosition(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fromDateNotBeforeToDateShowsDateErrorAndNoDetails() {
        controller = Robolectric.buildActivity(StatActivity.class).setup();
        StatActivity activity = controller.get();
        activity.findViewById(R.id.tvAllOthers).performClick();
        // From the first of the fourth month to the first of the third, so the start date comes
        // after the end date.
        pickDate(activity, R.id.etFromtime, 2024, 3, 1);
        pickDate(activity, R.id.etTotime, 2024, 2, 1);
        activity.findViewById(R.id.btnStat).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The literal "date error" is the snackbar text, and the details stay hidden.
        assertEquals("date error", snackbarText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.llDetails).getVisibility());
    }
}
