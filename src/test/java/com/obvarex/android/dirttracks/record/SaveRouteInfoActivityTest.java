/*
 * Drives the save-route screen through Robolectric as a user would. open builds it with a
 * route-begin extra and runs it to the resumed state. Each test then fills fields and presses a
 * button, and checks the result code, the result extras and the stored auto-save preference. The
 * extras must keep the key names and value shapes the calling activity reads, so these assertions
 * pin that contract down.
 */
package com.obvarex.android.dirttracks.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route summary MainActivity4 opens for request 101 when a recording stops. */
@RunWith(RobolectricTestRunner.class)
public class SaveRouteInfoActivityTest {

    /**
     * Every extra key, sent or returned, is this prefix plus a short name. A misspelt key makes
     * getString return null and getInt return 0 rather than fail, so a wrong name shows up as a
     * value mismatch.
     */
    private static final String X = "com.obvarex.android.dirttracks.intentExtraName_";
    private final Application app = RuntimeEnvironment.getApplication();

    private SaveRouteInfoActivity open() {
        Intent intent = new Intent(app, SaveRouteInfoActivity.class)
                .putExtra(X + "routeBegin", 1500000000000L);
        // setup() takes the activity through create, start and resume, so its views exist and its
        // listeners are set before a test touches them.
        return Robolectric.buildActivity(SaveRouteInfoActivity.class, intent).setup().get();
    }

    @Test
    public void saveReturnsNameDescriptionAndTypeAsMainActivityReadsThem() {
        SaveRouteInfoActivity activity = open();
        EditText name = activity.findViewById(R.id.etRouteName);
        // Only the start of the hint is checked: the route-name string followed by a space.
        // Whatever the activity appends after it is not pinned here.
        assertTrue(name.getHint().toString().startsWith(app.getString(R.string.routeNameBeginFrom) + " "));
        // The surrounding spaces are typed on purpose, because the returned name must come back
        // trimmed.
        name.setText("  Evening ride ");
        ((EditText) activity.findViewById(R.id.etRouteDesc)).setText("Up the \"old\" hill");
        ((Spinner) activity.findViewById(R.id.spRouteType)).setSelection(2);
        // Runs pending main-thread work, so anything the spinner posts after the selection change
        // has happened before Save reads the type.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.cbxAutoSaveNextTime)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();

        assertTrue(activity.isFinishing());
        // Save answers 1 together with a data intent; Discard and Back answer other codes.
        assertEquals(1, shadowOf(activity).getResultCode());
        Bundle data = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("Evening ride", data.getString(X + "routeName"));
        // The double quotes typed into the description are expected back as backticks.
        assertEquals("Up the `old` hill", data.getString(X + "routeDesc"));
        // The numeric type is 1000 plus the spinner position. Position 2 gives 1002, and the
        // untouched spinner in the blank-name test gives 1000.
        assertEquals(1002, data.getInt(X + "routeType1"));
        assertEquals(app.getResources().getStringArray(R.array.route_type_arrays)[2],
                data.getString(X + "routeType2"));
        // Saving writes the checkbox state into the default shared preferences.
        assertTrue(DirtUtils.getDefaultBoolean(app, "pref_auto_save_route_when_stopped", false));
    }

    @Test
    public void blankNameComesBackEmptySoTheCallerNamesTheRoute() {
        SaveRouteInfoActivity activity = open();
        ((EditText) activity.findViewById(R.id.etRouteName)).setText("   ");
        activity.findViewById(R.id.btnSave).performClick();

        Bundle data = shadowOf(activity).getResultIntent().getExtras();
        // A name of only spaces trims to the empty string, not null, so the caller can tell that
        // the user left it blank.
        assertEquals("", data.getString(X + "routeName"));
        assertEquals(1000, data.getInt(X + "routeType1"));
    }

    @Test
    public void discardAndBackReturnTheirCodesWithoutStoringAutoSave() {
        SaveRouteInfoActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.cbxAutoSaveNextTime)).setChecked(true);
        activity.findViewById(R.id.btnDiscard).performClick();
        // Discard returns -2 with no intent at all, so reading extras after it would hit a null
        // intent.
        assertEquals(-2, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        activity = open();
        ((CheckBox) activity.findViewById(R.id.cbxAutoSaveNextTime)).setChecked(true);
        activity.findViewById(R.id.btnBack).performClick();
        // -1 is the value of Activity.RESULT_OK, whereas Save answers 1.
        assertEquals(-1, shadowOf(activity).getResultCode());
        // This is checked after both presses, so it covers Discard and Back. Robolectric gives
        // each test fresh preferences, so the true stored by the save test does not carry over.
        assertFalse(DirtUtils.getDefaultBoolean(app, "pref_auto_save_route_when_stopped", false));
    }
}
