/*
 * Drives the settings screen through Robolectric the way a user would. openSection builds the
 * activity, taps a header and returns the fragment that tap added; clickPreference then taps a row
 * inside that fragment's list. Every tap is followed by idling the main looper, because fragment
 * transactions, dialogs and preference listeners run as posted work and their results only appear
 * once the queue drains. Each test checks the stored value read back through DirtUtils, the
 * summary the screen shows, or the activity the tap started.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.obvarex.android.dirttracks.io.sync2.SyncAndRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The settings screen as MainActivity4 opens it: a header list, then one section's preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivity3Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() has already run create through resume, so the header list exists before the click;
     * the section is taken to be the newest fragment the manager holds.
     */
    private PreferenceFragment openSection(String header) {
        SettingsActivity3 activity = Robolectric.buildActivity(SettingsActivity3.class).setup().get();
        shadowOf(activity.getListView()).clickFirstItemContainingText(header);
        shadowOf(Looper.getMainLooper()).idle();
        List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    private void clickPreference(PreferenceFragment section, String title) {
        // android.R.id.list is the ListView a PreferenceFragment puts its rows in; getView() is
        // only non-null once the idle in openSection has built the fragment's view.
        ListView list = (ListView) section.getView().findViewById(android.R.id.list);
        shadowOf(list).clickFirstItemContainingText(title);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void distanceUnitChosenOnScreenIsStoredWhereReadersReadIt() {
        PreferenceFragment general = openSection("General");
        clickPreference(general, "Distance unit");
        // Index 1 is the second entry of the unit list; the stored "2" and the summary "Miles"
        // both follow from that choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // The default "1" differs from the expected value, so this fails if the choice was never
        // written.
        assertEquals("2", DirtUtils.getDefaultString(app, "pref_distance_unit", "1"));
        assertEquals("Miles", general.findPreference("pref_distance_unit").getSummary());
    }

    @Test
    public void speedLimitInKnotsIsStoredInKmh() {
        // Unit "3" is stored before the section opens, so the speed limit is read and shown in
        // nm/h.
        DirtUtils.setDefaultString(app, "pref_distance_unit", "3");
        PreferenceFragment tracks = openSection("Tracks and markers");
        clickPreference(tracks, "Speed limit");
        EditTextPreference limit = (EditTextPreference) tracks.findPreference("pref_max_speed_threshold");
        limit.getEditText().setText("50");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is what commits the typed text to the preference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The summary keeps the unit the user typed in, while the stored float is converted: 50 ×
        // 1.852 = 92.6 km/h, checked within 0.01.
        assertEquals("50 nm/h", limit.getSummary());
        // MainActivity4 compares the speed in km/h with this float.
        assertEquals(92.6f, DirtUtils.getAppFloat(app, "pref_max_speed_threshold", -1f), 0.01f);
    }

    @Test
    public void trackLineColourOpensColorPicker() {
        PreferenceFragment tracks = openSection("Tracks and markers");
        clickPreference(tracks, "Track line colour");

        // getNextStartedActivity pops the oldest intent the application recorded, which here is
        // the one this tap started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ColorPickerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void syncAndRestoreIsOpenedFromTheSyncSection() {
        clickPreference(openSection("Data and sync"), "Sync and restore tracks");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SyncAndRestoreActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sectionShownWhenTheAppWasEndedComesBack() {
        ActivityController<SettingsActivity3> controller = Robolectric.buildActivity(SettingsActivity3.class).setup();
        shadowOf(controller.get().getListView()).clickFirstItemContainingText("General");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // saveInstanceState runs before destroy, so the bundle holds the open section's fragment.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // the system ends the app's process, so what the screen kept in statics is gone
        for (String name : new String[]{"context", "resources", "analytics", "preferences", "aid", "distanceUnit",
                "distanceUnitEntries", "speedUnitEntries", "speedDisplayEntries", "voiceFrequencyEntries",
                "locationDistanceIntervalEntries", "locationDistanceIntervalValues"}) {
            // Each listed static is nulled by reflection; a restore that still relied on any of
            // them would fail here.
            ReflectionHelpers.setStaticField(SettingsActivity3.class, name, null);
        }

        // setup(saved) hands the bundle to onCreate, so the fragment manager recreates the General
        // section without a header tap.
        SettingsActivity3 restored = Robolectric.buildActivity(SettingsActivity3.class).setup(saved).get();
        List<android.app.Fragment> fragments = restored.getFragmentManager().getFragments();
        PreferenceFragment general = (PreferenceFragment) fragments.get(fragments.size() - 1);
        // No unit is stored in this test, so the summary must be the first entry of
        // R.array.distance_unit, rebuilt from resources by the restored screen.
        assertEquals(app.getResources().getStringArray(R.array.distance_unit)[0],
                general.findPreference("pref_distance_unit").getSummary());
    }
}
