/*
 * Opens LongPressRouteListActivity as the route lists and the map do. Intent extras name the
 * action, the route name, an optional action type and ownership, and MyApplication.currentRoute
 * holds the route being acted on. Each choice ends with a result code and extras: 3 delete, 4
 * edit, 5 share, 6 speed chart, 7 navigate, 8 export, 9 adjust, 12 follow, 0 cancel. Export and
 * follow of another user's route open RewardActivity unless a reward allows them, and only
 * confirming uses the reward up.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvarex.android.dirttracks.bean.MyRouteBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The per-route / per-marker menu and the result codes TrackListFragment and MainActivity4 switch on. */
@RunWith(RobolectricTestRunner.class)
public class LongPressRouteListActivityTest {

    /**
     * Prefix for the action and route extras, which also key the edit results.
     */
    private static final String X = "com.obvarex.android.dirttracks.intentExtraName_";
    /**
     * Prefix for ownership and for the adjust, export and navigation results.
     */
    private static final String P = "com.obvarex.android.dirttracks.";
    /**
     * BEGIN is a fixed epoch time and END comes 3,600,000 ms later, making the route one hour
     * long.
     */
    private static final long BEGIN = 1500000000000L, END = BEGIN + 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // a route of type 1003 being edited, as the route lists set it before opening the menu
        MyApplication.currentRoute = new MyRouteBean(7, 0, "Ridge", "Dusty", 1003, BEGIN, END,
                3600000L, 12000f, 12f, 20f, 0, 30, 5, 0);
        // past the first install year, no rewards, no subscription
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1000L);
    }

    @After
    public void tearDown() {
        // The route is static, so it is cleared to keep it out of other tests.
        MyApplication.currentRoute = null;
    }

    private LongPressRouteListActivity open(String action, String actionType, boolean ownRoute) {
        Intent intent = new Intent(app, LongPressRouteListActivity.class)
                .putExtra(X + "action", action)
                .putExtra(X + "routeName", "Ridge")
                .putExtra(X + "action_type", actionType)
                .putExtra(P + "isMyOwnRoute", ownRoute);
        LongPressRouteListActivity activity =
                Robolectric.buildActivity(LongPressRouteListActivity.class, intent).setup().get();
        // Runs whatever the activity posted during setup before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void confirm(LongPressRouteListActivity activity) {
        activity.findViewById(R.id.btnConfirm).performClick();
    }

    private static void type(LongPressRouteListActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Bundle result(LongPressRouteListActivity activity) {
        // Reads the extras of the intent passed to setResult.
        return shadowOf(activity).getResultIntent().getExtras();
    }

    @Test
    public void menuOptionsReturnTheCodesTheRouteListSwitchesOn() {
        LongPressRouteListActivity activity = open("action_longpress_routelist", null, true);
        // In the route-list menu navigate is hidden, and the marker menu below hides share
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.llNavigate).getVisibility());
        activity.findViewById(R.id.llShare).performClick();
        // Share returns code 5 at once and finishes, with no confirmation.
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        activity = open("action_longpress_routelist", null, true);
        activity.findViewById(R.id.llSpeedChart).performClick();
        assertEquals(6, shadowOf(activity).getResultCode());

        activity = open("action_longpress_routelist", null, true);
        activity.findViewById(R.id.llFollow).performClick();
        assertEquals(12, shadowOf(activity).getResultCode());

        activity = open("action_longpress_routelist", null, true);
        activity.findViewById(R.id.llDelete).performClick();
        // Delete first asks for confirmation, and the screen stays open until Confirm returns 3.
        assertFalse(activity.isFinishing());
        confirm(activity);
        assertEquals(3, shadowOf(activity).getResultCode());

        // A delete action type opens that confirmation straight away. Cancel gives 0, the value of
        // RESULT_CANCELED.
        activity = open("action_longpress_routelist", "delete", true);
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(0, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editRouteReturnsNameTypeAndTimesKeepingTheRouteType() {
        LongPressRouteListActivity activity = open("action_longpress_routelist", "edit", true);
        // The edit action type shows the route info panel, filled from currentRoute.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tlRouteInfo).getVisibility());
        EditText name = activity.findViewById(R.id.etRouteName);
        assertEquals("Ridge", name.getText().toString());
        name.setText("Ridge \"north\"");
        confirm(activity);

        assertEquals(4, shadowOf(activity).getResultCode());
        Bundle data = result(activity);
        // Double quotes in the name come back as backticks.
        assertEquals("Ridge `north`", data.getString(X + "routeName"));
        assertEquals("Dusty", data.getString(X + "routeDesc"));
        assertEquals(1003, data.getInt(X + "routeType1"));
        // The route's type 1003 is kept, and it pairs with entry 3 of route_type_arrays.
        assertEquals(app.getResources().getStringArray(R.array.route_type_arrays)[3], data.getString(X + "routeType2"));
        // Times that were not edited come back unchanged.
        assertEquals(BEGIN, data.getLong(X + "routeBegin"));
        assertEquals(END, data.getLong(X + "routeEnd"));
    }

    @Test
    public void editRouteRefusesAnEndThatIsNotAfterTheBegin() {
        // Begin equals end here, so confirming must be refused: the end has to be strictly later
        // than the begin.
        MyApplication.currentRoute = new MyRouteBean(7, 0, "Ridge", "", 1000, END, END,
                0L, 0f, 0f, 0f, 0, 30, 0, 0);
        LongPressRouteListActivity activity = open("action_longpress_routelist", "edit", true);
        confirm(activity);

        assertFalse(activity.isFinishing());
        // The toast has a custom view, so the message is read from its tvToast view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast);
        assertEquals(app.getString(R.string.error_date_time), toast.getText().toString());
    }

    @Test
    public void adjustReturnsLimitsAndStoresTheAlarmPreferences() {
        LongPressRouteListActivity activity = open("action_longpress_routelist", "adjust", true);
        // the route's arrow frequency (30 s) and speed threshold are shown
        assertEquals("5", ((EditText) activity.findViewById(R.id.etSpeedThreshold)).getText().toString());
        // An empty threshold is returned as 0 rather than rejected.
        type(activity, R.id.etSpeedThreshold, "");
        type(activity, R.id.etStopSeconds, "90");
        type(activity, R.id.etSpeedExceed, "80");
        type(activity, R.id.etAltitudeExceed, "2500");
        confirm(activity);

        assertEquals(9, shadowOf(activity).getResultCode());
        Bundle data = result(activity);
        // The route's 30 s arrow frequency is returned as 2.
        assertEquals(2, data.getInt(P + "arrowFrequency"));
        assertEquals(0, data.getInt(P + "speedThreshold"));
        assertEquals(90, data.getInt(P + "stopSeconds"));
        assertEquals(80, data.getInt(P + "speedExceed"));
        assertEquals(2500, data.getInt(P + "altitudeExceed"));
        // The stop, speed and altitude limits are also written to app preferences.
        assertEquals(90, DirtUtils.getAppInt(app, "pref_stop_seconds", 0));
        assertEquals(80, DirtUtils.getAppInt(app, "pref_speed_exceed", 0));
        assertEquals(2500, DirtUtils.getAppInt(app, "pref_altitude_exceed", 0));
    }

    @Test
    public void exportAndFollowOfOthersRoutesNeedARewardWhichConfirmUsesUp() {
        // Another user's route with no reward past the free period: export hides the panel content
        // and starts RewardActivity, without finishing.
        LongPressRouteListActivity activity = open("action_longpress_routelist", "export", false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.llContent).getVisibility());
        assertFalse(activity.isFinishing());

        activity = open("action_longpress_routelist", null, false);
        // Follow from the menu is gated the same way.
        activity.findViewById(R.id.llFollow).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // With one reward, export opens directly with GPX preselected.
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        activity = open("action_longpress_routelist", "export", false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbGpx)).isChecked());
        // opening the panel costs nothing: cancelling keeps the reward
        assertEquals(1, DirtUtils.getAppInt(app, "pref_feature_permissions", 0));
        ((RadioButton) activity.findViewById(R.id.rbKmz)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rbGoogleDrive)).setChecked(true);
        confirm(activity);

        // Confirm returns the format and destination as upper-case names, uses the reward and
        // stores the format under pref_export_type.
        assertEquals(8, shadowOf(activity).getResultCode());
        assertEquals("KMZ", result(activity).getString(P + "exportType"));
        assertEquals("GOOGLEDRIVE", result(activity).getString(P + "exportTo"));
        // A fallback of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", -1));
        assertEquals("KMZ", DirtUtils.getAppString(app, "pref_export_type", ""));

        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        // A follow action type with a reward returns 12 during setup, with no confirm, and still
        // uses the reward.
        activity = open("action_longpress_routelist", "follow", false);
        assertEquals(12, shadowOf(activity).getResultCode());
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", -1));
    }

    @Test
    public void markerMenuNavigatesWithTheChosenModeAndRenamesWithAColour() {
        // On a marker, share is hidden. Navigate offers travel modes, and walk then confirm gives
        // 7 with walking.
        LongPressRouteListActivity activity = open("action_click_infowindow", null, false);
        assertEquals(View.GONE, activity.findViewById(R.id.llShare).getVisibility());
        activity.findViewById(R.id.llNavigate).performClick();
        activity.findViewById(R.id.ivWalk).performClick();
        confirm(activity);
        assertEquals(7, shadowOf(activity).getResultCode());
        assertEquals("walking", result(activity).getString(P + "navigationMode"));

        // Built directly so a markerColorId extra can be added and the ownership extra left out.
        Intent intent = new Intent(app, LongPressRouteListActivity.class)
                .putExtra(X + "action", "action_click_infowindow")
                .putExtra(X + "routeName", "Spring")
                .putExtra(X + "markerColorId", 1);
        activity = Robolectric.buildActivity(LongPressRouteListActivity.class, intent).setup().get();
        activity.findViewById(R.id.llEdit).performClick();
        type(activity, R.id.etName, "Spring 'east'");
        ((ViewGroup) activity.findViewById(R.id.llMarkerColor)).getChildAt(4).performClick();
        confirm(activity);

        assertEquals(4, shadowOf(activity).getResultCode());
        // Single quotes become backticks, as double quotes did in the route name.
        assertEquals("Spring `east`", result(activity).getString(X + "markerName"));
        assertEquals(4, result(activity).getInt(X + "markerColorId"));
    }
}
