/*
 * Shows the app's settings as preference headers and fragments, and keeps each preference's
 * summary line in step with its value. Static fields are shared by the activity, the listener and
 * the fragments, so onCreate fills them before super.onCreate creates any fragment. Each fragment
 * binds its preferences through bindPreferenceSummaryToValue, which attaches summaryChangeListener
 * and calls it at once with the stored value. The listener sets the summary and, for some keys,
 * also writes derived values, mirrors values into MyApplication or logs analytics events. It does
 * this both on that first bind call and on each later change the user makes.
 */
package com.obvarex.android.dirttracks;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.util.List;

/**
 * A preference activity that presents a set of application settings.On handset
 * devices, settings are presented as a single list.On tablets, settings are
 * split by category, with category headers shown to the left of the list of
 * settings.
 * <p>
 * See <a href="http://developer.android.com/design/patterns/settings.html">
 * Android Design: Settings</a> for design guidelines and the <a
 * href="http://developer.android.com/guide/topics/ui/settings.html">Settings
 * API Guide</a> for more information on developing a Settings UI.
 */
public class SettingsActivity3 extends AppCompatPreferenceActivity {

    /**
     * Distance unit code last seen. The listener sets it, and the location and track-marker
     * fragments set it from the stored value (default "1"). The altitude and max-speed branches
     * read it to pick units, so it must be current before those preferences are bound.
     */
    private static String distanceUnit;
    /**
     * Stored voice frequency, read when the track and marker fragment is created, with "0" when
     * nothing is stored.
     */
    private static String voiceFrequency;
    /**
     * Context of the settings activity.
     */
    private static Context context;
    /**
     * Resources of the settings activity.
     */
    private static Resources resources;
    /**
     * Display labels loaded from resources in onCreate. The summary helpers index into them by
     * position, so their order must follow the option values. For example, distance unit "2" shows
     * distanceUnitEntries[1].
     */
    private static String[] distanceUnitEntries;
    private static String[] speedUnitEntries;
    private static String[] speedDisplayEntries;
    private static String[] voiceFrequencyEntries;
    /**
     * Labels for the distance-interval choices, swapped by LocationPreferenceFragment for the
     * current unit. Position i here names the value at position i in
     * locationDistanceIntervalValues, which is what getDistanceIntervalSummary searches.
     */
    private static String[] locationDistanceIntervalEntries;
    private static String[] locationDistanceIntervalValues;
    /**
     * Counter for change GROUP_TRACKS_ALLOWED.
     */
    private static int groupTracksChangeCount;
    /**
     * Counter for change GLOBAL_TRACKS_ALLOWED.
     */
    private static int globalTracksChangeCount;
    /**
     * Counts listener calls for pref_always_english. The first call comes from binding, so only
     * later calls show the re-enter toast. GeneralPreferenceFragment resets it to 0 before
     * binding.
     */
    private static int alwaysEnglishChangeCount;
    /**
     * When a preference value changes, its summary is updated to reflect the
     * new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        // Picks a branch by preference key; keys with no branch only return true. The framework
        // calls it when the user changes a value, and bindPreferenceSummaryToValue calls it
        // directly with the stored value. Side effects such as saving, counting and analytics
        // therefore also run each time a fragment binds.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must not be null. Boolean values become "true" or "false" here. Trimming makes
            // a value of only spaces reach the empty-string checks below.
            String stringValue = value.toString().trim();
            String key = preference.getKey();
            if (key.equals("pref_distance_unit")) {
                distanceUnit = stringValue;
                // The new unit goes into the application-wide static as well as this class's
                // field, which the altitude and max-speed branches read.
                MyApplication.distanceUnit = stringValue;
                preference
                        .setSummary(getDistanceUnitSummary(distanceUnit));
            } else if (key.equals("pref_speed_unit")) {
                preference.setSummary(getSpeedUnitSummary(stringValue));
            } else if (key.equals("pref_location_interval_foreground")) {
                // For example, "3" shows as "3 " followed by the R.string.second text.
                preference.setSummary(stringValue + " "
                        + context.getString(R.string.second));
            } else if (key.equals("pref_location_interval_background")) {
                preference.setSummary(stringValue + " "
                        + context.getString(R.string.second));
            } else if (key.equals("pref_location_distance_interval")) {
                preference
                        .setSummary(getDistanceIntervalSummary(stringValue));
            } else if (key.equals("pref_route_line_width")) {
                preference.setSummary(stringValue);
            } else if (key.equals("pref_speed_display_when_replay")) {
                preference
                        .setSummary(getSpeedDisplaySummary(stringValue));
            } else if (key.equals("pref_voice_frequency")) {
                // Remember the last non-zero voice frequency.
                if (!stringValue.equals("0")) {
                    // Saved only when the frequency is not "0", so turning voice off still keeps
                    // the last frequency that was chosen.
                    DirtUtils.setAppString(context,
                            "pref_voice_frequency_old", stringValue);
                }
                preference
                        .setSummary(getVoiceFrequencySummary(stringValue));
                // The time, the current ROUTE_DISTANCE baseline and a zeroed
                // pref_voice_speak_times are all reset each time this branch runs. That includes
                // the call made at bind time when the fragment opens.
                DirtUtils.setAppLong(context,
                        "pref_voice_frequency_setting_time",
                        System.currentTimeMillis());
                DirtUtils.setAppFloat(context,
                        "pref_voice_frequency_setting_distance",
                        DirtUtils.getAppFloat(context,
                                "ROUTE_DISTANCE", 0.0F));
                DirtUtils.setAppInt(
                        context,
                        "pref_voice_speak_times", 0);
            } else if (key.equals("pref_route_display_number")) {
                // An empty value shows 300, the same default that bindPreferenceSummaryToValue
                // uses for this key.
                if ("".equals(stringValue)) {
                    preference.setSummary("300");
                } else {
                    preference.setSummary(stringValue);
                }
            } else if (key.equals("pref_marker_display_days_new")) {
                if ("".equals(stringValue)) {
                    preference.setSummary("1000 "
                            + context.getString(R.string.day));
                } else {
                    preference.setSummary(stringValue + " "
                            + context.getString(R.string.day));
                }
            } else if (key.equals("pref_altitude_calibration")) {
                // Only unit "2" labels the value in feet; every other code, including "3", labels
                // it in meters.
                String unitString = "meters";
                if ("2".equals(distanceUnit)) {
                    unitString = "feet";
                }
                if ("".equals(stringValue)) {
                    stringValue = "0 ";
                }
                preference
                        .setSummary(stringValue + " " + unitString);
                // save the value in meters always.
                float altitudeCalibration = 0;
                // Text that does not parse leaves 0, so for example "abc" is stored as 0 meters.
                try {
                    altitudeCalibration = Float
                            .parseFloat(stringValue);
                } catch (Exception e) {
                }
                // record the altitudeCalibration in meter.
                if ("2".equals(distanceUnit)) {
                    // Feet to meters, e.g. 100 / 3.28084 ≈ 30.48.
                    altitudeCalibration = altitudeCalibration / 3.28084F;
                }

                // Stores the calibration converted to meters under the preference's own key
                // through DirtUtils.
                DirtUtils.setAppFloat(
                        context,
                        "pref_altitude_calibration",
                        altitudeCalibration);
            } else if (key.equals("pref_max_speed_threshold")) {
                // The label follows distanceUnit: "2" gives mph, "3" gives nm/h and any other code
                // gives km/h.
                String unitString = "km/h";
                if ("2".equals(distanceUnit)) {
                    unitString = "mph";
                } else if ("3".equals(distanceUnit)) {
                    unitString = "nm/h";
                }
                if ("".equals(stringValue)) {
                    stringValue = "80 ";
                }
                preference
                        .setSummary(stringValue + " " + unitString);
                // Miles and nautical miles are converted to km before saving.
                float maxSpeedThreshold = 0;
                try {
                    maxSpeedThreshold = Float
                            .parseFloat(stringValue);
                } catch (Exception e) {
                }
                // The stored threshold is always in km/h; a value in km/h is saved unchanged.
                if ("2".equals(distanceUnit)) {
                    // From mph to km/h, e.g. 50 / 0.621371 ≈ 80.47; the empty default "80 "
                    // becomes about 128.75 when the unit is "2".
                    maxSpeedThreshold = maxSpeedThreshold
                            / 0.621371F;
                } else if ("3".equals(distanceUnit)) {
                    // From nm/h to km/h, e.g. 50 * 1.852 = 92.6.
                    maxSpeedThreshold = maxSpeedThreshold * 1.852F;
                }
                DirtUtils.setAppFloat(context,
                        "pref_max_speed_threshold", maxSpeedThreshold);
            } else if (key.equals("pref_nickname_by_aid")) {
                // An empty nickname falls back to the R.string.nickname_summary text.
                if (!"".equals(stringValue)) {
                    preference.setSummary(stringValue);
                } else {
                    preference.setSummary(R.string.nickname_summary);
                }
            } else if (key.equals("pref_group_tracks_allowed")) {
                // Keys in this branch must carry Boolean values; a String here would throw
                // ClassCastException.
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
                // Post-increment: the bind call sees 0 and shows no toast, and each later change
                // sees a value above 0 and tells the user to re-enter.
                if (groupTracksChangeCount++ > 0) {
                    ToastHelper.showToast(context, R.string.reenter);
                }
                // Logs an analytics event named after the new state. This also happens on the bind
                // call, so every opening of the general fragment logs one event.
                logSettingChange(checked ? "Preserve_group_tracks" : "Discard_group_tracks");
            } else if (key.equals("pref_global_tracks_allowed")) {
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
                if (globalTracksChangeCount++ > 0) {
                    ToastHelper.showToast(context, R.string.reenter);
                }
                logSettingChange(checked ? "Preserve_global_tracks" : "Discard_global_tracks");
            } else if (key.equals("pref_always_english")) {
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
                if (alwaysEnglishChangeCount++ > 0) {
                    ToastHelper.showToast(context, R.string.reenter);
                }
                logSettingChange(checked ? "Always_english" : "Always_country_language");
            } else if (key.equals("pref_dcim_in_photo_path")) {
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
                // Mirrors the flag into the application-wide static so it applies without reading
                // preferences again.
                MyApplication.dcimInPhotoPath = checked;
                Log.d("DirtTracks", "blDcimInPhotoPath =" + MyApplication.dcimInPhotoPath);
            } else if (key.equals("pref_latitude_longitude_allowed")) {
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
            } else if (key.equals("pref_yards_and_miles")) {
                Boolean checked = (Boolean) value;
                // When false, the summary shows R.string.only_miles instead of "no".
                MyApplication.yardsAndMiles = checked;
                preference
                        .setSummary((checked ? R.string.yes : R.string.only_miles));
            } else if (key.equals("pref_auto_save_route_when_stopped")) {
                Boolean checked = (Boolean) value;
                preference
                        .setSummary((checked ? R.string.yes : R.string.no));
            }
            // Returning true accepts every value, so the framework goes on to store the new value
            // after a user change.
            return true;
        }
    };
    /**
     * Default shared preferences of the settings activity.
     */
    private static SharedPreferences preferences;
    private static FirebaseAnalytics analytics;
    private static String aid;

    /**
     * Whether the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context) {
        // Masks the size bits of screenLayout and accepts only sizes at or above XLARGE, so large
        // phones and small tablets return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Package-private wrapper so the listener and other code in the package can log through
     * logEvent.
     */
    static void logSettingChange(String eventName) {
        logEvent(eventName);
    }

    /**
     * Binds a preference's summary to its value.More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value.The summary is also
     * immediately updated upon calling this method.The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(summaryChangeListener);
        // The key decides whether the stored value is read as a boolean or a string, and which
        // default the listener sees when nothing is stored yet.
        String key = preference.getKey();
        // Trigger the listener immediately with the preference's current value.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext());
        // Group tracks default to false, while global tracks below default to true.
        if (key.equals("pref_group_tracks_allowed")) {
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getBoolean(preference.getKey(),
                            false));
        } else if (key.equals("pref_global_tracks_allowed")) {
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getBoolean(preference.getKey(),
                            true));
        } else if (key.equals("pref_always_english")) {
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getBoolean(preference.getKey(),
                            false));
        } else if (key.equals("pref_dcim_in_photo_path")) {
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getBoolean(preference.getKey(),
                            false));
        } else if (key.equals("pref_latitude_longitude_allowed")
                || key.equals("pref_yards_and_miles")
                || key.equals("pref_sync_to_google_drive")
                || key.equals("pref_auto_save_route_when_stopped")) {
            // pref_sync_to_google_drive also comes here, but the listener has no branch for it, so
            // it only gets the listener and its summary stays as it was.
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getBoolean(preference.getKey(),
                            false));
        } else {
            // Keys not listed below default to "", which reaches the listener's empty-value
            // handling, for example for pref_nickname_by_aid.
            String defaultStr = "";
            if (key.equals("pref_distance_unit")) {
                defaultStr = "1";
            } else if (key.equals("pref_speed_unit")) {
                defaultStr = "1";
            } else if (key
                    .equals("pref_location_interval_foreground")) {
                defaultStr = "1";
            } else if (key
                    .equals("pref_location_interval_background")) {
                defaultStr = "3";
            } else if (key.equals("pref_location_distance_interval")) {
                defaultStr = "5";
            } else if (key.equals("pref_route_line_width")) {
                defaultStr = "12";
            } else if (key.equals("pref_voice_frequency")) {
                defaultStr = "0";
            } else if (key.equals("pref_route_display_number")) {
                defaultStr = "300";
            } else if (key.equals("pref_marker_display_days_new")) {
                defaultStr = "1000";
            } else if (key.equals("pref_altitude_calibration")) {
                defaultStr = "0";
            } else if (key.equals("pref_max_speed_threshold")) {
                defaultStr = "80";
            }
            // getString throws ClassCastException if a non-string is stored under one of these
            // keys.
            summaryChangeListener.onPreferenceChange(preference,
                    sharedPreferences.getString(preference.getKey(),
                            defaultStr));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is forced before any resources are read, so the string arrays loaded below
        // come in English.
        if (MyApplication.alwaysEnglish) {
            DirtUtils.forceEnglishLocale(this);
        }
        // These statics are shared with the listener and the fragments. They are set before
        // super.onCreate, which already creates a fragment restored from a saved state.
        context = this;
        resources = this.getResources();
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        distanceUnitEntries = resources
                .getStringArray(R.array.distance_unit);
        speedUnitEntries = resources
                .getStringArray(R.array.speed_unit);
        speedDisplayEntries = resources
                .getStringArray(R.array.speed_display_entry);
        voiceFrequencyEntries = resources
                .getStringArray(R.array.voice_frequency_entry);
        locationDistanceIntervalEntries = resources
                .getStringArray(R.array.location_distance_interval_entry_meter);
        locationDistanceIntervalValues = resources
                .getStringArray(R.array.location_distance_interval_value);
        // Device id attached to every analytics event by logEvent.
        aid = DirtUtils.getDeviceId(SettingsActivity3.this);
        // super.onCreate can already create header fragments, whose onCreate calls
        // bindPreferenceSummaryToValue and reads the statics set above.
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The result is set up front, so the caller receives RESULT_OK however the activity is
        // closed.
        setResult(RESULT_OK);
    }

    /**
     * Set up the ActionBar, if the API is available.
     */
    private void setupActionBar() {
        // The action bar is absent in some themes; then the up arrow is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Needs onCreate to have set analytics and aid. Each event carries the device id and the
     * current time in milliseconds.
     */
    private static void logEvent(String eventName) {
        Bundle params = new Bundle();
        params.putString("aid", aid);
        params.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, params);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this activity and returns to the caller rather than opening a parent
        // activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes are shown only on extra-large screens; other devices get a single list.
        return isLargeScreen(SettingsActivity3.this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // The fragments named by these headers must pass isValidFragment, or the activity refuses
        // to load them.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.Make sure
     * to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the framework base class and the four nested fragment classes are accepted; any
        // other fragment name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(
                fragmentName)
                || LocationPreferenceFragment.class.getName().equals(
                fragmentName)
                || TrackMarkerPreferenceFragment.class.getName()
                .equals(fragmentName)
                || SyncPreferenceFragment.class.getName()
                .equals(fragmentName);
    }

    /**
     * Get distance_unit summary
     *
     * @return distance_unit summary.
     */
    private static String getDistanceUnitSummary(String distance_unit) {
        String summary;
        // "2" maps to index 1 and "3" to index 2; "1", an empty string or any other value maps to
        // index 0.
        if ("2".equals(distance_unit)) {
            summary = distanceUnitEntries[1];
        } else if ("3".equals(distance_unit)) {
            summary = distanceUnitEntries[2];
        } else {
            summary = distanceUnitEntries[0];
        }
        return summary;
    }

    /**
     * Get pref_speed_unit summary
     *
     * @return pref_speed_unit summary.
     */
    private static String getSpeedUnitSummary(String speedUnit) {
        String summary;
        // Only "2" selects the second entry; every other value shows the first.
        if ("2".equals(speedUnit)) {
            summary = speedUnitEntries[1];
        } else {
            summary = speedUnitEntries[0];
        }
        return summary;
    }

    /**
     * Get pref_speed_display_when_replay summary
     *
     * @return speed_display_entry summary.
     */
    private static String getSpeedDisplaySummary(String speedDisplay) {
        String summary;
        // Only "0" selects the first entry, so any other value, empty included, shows the second.
        if ("0".equals(speedDisplay)) {
            summary = speedDisplayEntries[0];
        } else {
            summary = speedDisplayEntries[1];
        }
        return summary;
    }

    /**
     * Get pref_voice_frequency summary
     *
     * @return pref_voice_frequency summary.
     */
    private static String getVoiceFrequencySummary(
            String voiceFrequency) {
        String summary;
        int pos = 0;
        try {
            // The value is used directly as the array index, e.g. "2" shows
            // voiceFrequencyEntries[2]. Text that does not parse leaves 0.
            pos = Integer.parseInt(voiceFrequency);
        } catch (Exception e) {
        }
        // Negative or too-large indexes fall back to entry 0 instead of throwing.
        if (pos >= 0 && pos <= voiceFrequencyEntries.length - 1) {
            summary = voiceFrequencyEntries[pos];
        } else {
            summary = voiceFrequencyEntries[0];
        }
        return summary;
    }

    /**
     * Get pref_location_distance_interval summary
     *
     * @return Distance Interval summary.
     */
    private static String getDistanceIntervalSummary(
            String pref_location_distance_interval) {
        String summary;
        int pos = -1;
        // Linear search for the stored value among the values array. For example, if "5" sits at
        // index 1, the summary is the entry at index 1 in the current unit's labels.
        for (int i = 0; i < locationDistanceIntervalValues.length; i++) {
            if (pref_location_distance_interval
                    .equals(locationDistanceIntervalValues[i])) {
                pos = i;
                break;
            }
        }
        // Not found (pos -1), or a position past the end of the labels array, falls back to the
        // first label.
        if (pos >= 0 && pos <= locationDistanceIntervalEntries.length - 1) {
            summary = locationDistanceIntervalEntries[pos];
        } else {
            summary = locationDistanceIntervalEntries[0];
        }
        return summary;
    }

    /**
     * Get pref_location_mode summary
     *
     * @return Location Mode summary.
     */
    private static String getLocationModeSummary() {
        String summary = "";
        // Below KitKat the summary stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // A missing setting is caught and leaves 0, which equals LOCATION_MODE_OFF, so the
                // summary then shows the location_off text.
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            switch (locationMode) {
                case Settings.Secure.LOCATION_MODE_OFF:
                    summary = context.getString(R.string.location_off);
                    break;
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    summary = context.getString(R.string.device_only);
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    summary = context.getString(R.string.battery_saving);
                    break;
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    summary = context.getString(R.string.high_accuracy);
                    break;
                // An unknown mode leaves the summary empty.
                default:
                    break;

            }
        }
        return summary;
    }

    /**
     * This fragment shows general preferences only.It is used when the activity
     * is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Loads the general preferences and binds each of them to summaryChangeListener.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // Initialize counters.
            groupTracksChangeCount = 0;
            // The counters are reset before the bind calls below, so each bind call counts as the
            // first change and shows no toast.
            globalTracksChangeCount = 0;
            alwaysEnglishChangeCount = 0;
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values.When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.

            bindPreferenceSummaryToValue(findPreference("pref_always_english"));
            bindPreferenceSummaryToValue(findPreference("pref_group_tracks_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_global_tracks_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_latitude_longitude_allowed"));
            bindPreferenceSummaryToValue(findPreference("pref_distance_unit"));
            bindPreferenceSummaryToValue(findPreference("pref_yards_and_miles"));
            bindPreferenceSummaryToValue(findPreference("pref_speed_unit"));
            bindPreferenceSummaryToValue(findPreference("pref_nickname_by_aid"));
            bindPreferenceSummaryToValue(findPreference("pref_dcim_in_photo_path"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The up arrow inside a fragment starts SettingsActivity3 again as a new activity.
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows location preferences only.It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LocationPreferenceFragment extends PreferenceFragment {
        /**
         * Set in onCreate before updateDistanceIntervalEntries uses it.
         */
        private ListPreference distanceIntervalPreference;

        /**
         * Refreshes the distance unit from storage and swaps in the matching distance-interval
         * labels before binding, so the first summary uses the right unit.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location);
            setHasOptionsMenu(true);
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values.When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            if (preferences == null) {
                // Falls back to loading the preferences from the hosting activity if the static
                // was never set.
                preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
            }
            // Also overwrites the shared distanceUnit, so the listener's unit-dependent branches
            // see the stored unit.
            distanceUnit = preferences.getString("pref_distance_unit", "1");
            distanceIntervalPreference = (ListPreference) findPreference("pref_location_distance_interval");
            // Must run before pref_location_distance_interval is bound, because its summary reads
            // locationDistanceIntervalEntries.
            updateDistanceIntervalEntries(distanceUnit);
            bindPreferenceSummaryToValue(findPreference("pref_location_interval_foreground"));
            bindPreferenceSummaryToValue(findPreference("pref_location_interval_background"));
            bindPreferenceSummaryToValue(findPreference("pref_location_distance_interval"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Refreshed on every start, so a location mode changed in system settings shows when
            // the user returns to this screen.
            findPreference("pref_location_mode").setSummary(getLocationModeSummary());
        }

        /**
         * Updates both the static labels used for summaries and the list's own entries, so the
         * dialog and the summary match. Only the labels change: "2" uses feet, every other code
         * uses meters. The values array stays the same, so both label arrays must follow its
         * order.
         */
        private void updateDistanceIntervalEntries(String distanceUnit) {
            if ("1".equals(distanceUnit)) {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_meter);
                distanceIntervalPreference
                        .setEntries(R.array.location_distance_interval_entry_meter);
            } else if ("2".equals(distanceUnit)) {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_feet);
                distanceIntervalPreference
                        .setEntries(R.array.location_distance_interval_entry_feet);
            } else {
                locationDistanceIntervalEntries = resources
                        .getStringArray(R.array.location_distance_interval_entry_meter);
                distanceIntervalPreference
                        .setEntries(R.array.location_distance_interval_entry_meter);
            }

        }
    }

    /**
     * This fragment shows track and marker preferences only.It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TrackMarkerPreferenceFragment extends
            PreferenceFragment {
        /**
         * Set in onCreate before updateVoiceFrequencyEntries uses it.
         */
        private ListPreference voiceFrequencyPreference;

        /**
         * Swaps the voice-frequency labels for the stored unit, then binds the track and marker
         * preferences, including the two that are converted by unit when saved.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_track_marker);
            setHasOptionsMenu(true);
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values.When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            if (preferences == null) {
                // Falls back to the static context if the shared preferences were not set yet.
                preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
            }
            // The altitude and max-speed branches bound below read this value to choose their
            // units.
            distanceUnit = preferences.getString("pref_distance_unit", "1");
            voiceFrequencyPreference = (ListPreference) findPreference("pref_voice_frequency");
            // Must run before pref_voice_frequency is bound, because getVoiceFrequencySummary
            // indexes voiceFrequencyEntries.
            updateVoiceFrequencyEntries(distanceUnit);
            // Read the stored pref_voice_frequency.
            voiceFrequency = DirtUtils.getDefaultString(
                    context, "pref_voice_frequency", "0");
            bindPreferenceSummaryToValue(findPreference("pref_route_line_width"));
            bindPreferenceSummaryToValue(findPreference("pref_route_display_number"));
            bindPreferenceSummaryToValue(findPreference("pref_speed_display_when_replay"));
            bindPreferenceSummaryToValue(findPreference("pref_voice_frequency"));
            bindPreferenceSummaryToValue(findPreference("pref_max_speed_threshold"));
            bindPreferenceSummaryToValue(findPreference("pref_altitude_calibration"));
            bindPreferenceSummaryToValue(findPreference("pref_marker_display_days_new"));
            bindPreferenceSummaryToValue(findPreference("pref_auto_save_route_when_stopped"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * "2" selects the miles labels and "3" the nautical-mile labels. "1" and any other code
         * use the default labels, in both the static array and the list.
         */
        private void updateVoiceFrequencyEntries(String distanceUnit) {
            if ("1".equals(distanceUnit)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry);
            } else if ("2".equals(distanceUnit)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry_miles);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry_miles);
            } else if ("3".equals(distanceUnit)) {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry_nm);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry_nm);
            } else {
                voiceFrequencyEntries = resources
                        .getStringArray(R.array.voice_frequency_entry);
                voiceFrequencyPreference
                        .setEntries(R.array.voice_frequency_entry);
            }

        }
    }

    /**
     * This fragment shows data and sync preferences only.It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        /**
         * Binds only pref_sync_to_google_drive, which gets the listener but no summary of its own.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values.When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference("pref_sync_to_google_drive"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(),
                        SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


}
