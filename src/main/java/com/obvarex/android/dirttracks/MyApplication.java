/*
 * Holds process-wide static state that screens read and write directly. onCreate runs once per
 * process, before any screen, and loads the user settings, the app version and the first-run
 * install time. The fields live only as long as the process, so after the process is killed the
 * route lists and flags start null or false again, while the settings are read anew.
 */
package com.obvarex.android.dirttracks;

import android.app.Application;
import android.content.pm.PackageManager;

import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state shared between screens. Lists are held by reference, so adapters and click
 * handlers index the same list object.
 */
public class MyApplication extends Application {
    /**
     * These start null; only markerList is created here, so the other lists and the current routes
     * must be assigned before use.
     */
    public static MyRouteBean currentRoute;
    public static SharedRouteBean currentSharedRoute;
    public static List<MyRouteBean> myRoutes;
    public static List<SharedRouteBean> sharedRoutes;
    public static List<SharedRouteBean> otherSharedRoutes;
    public static List<MarkerBean> markers;
    /** Markers handed to the route planner. */
    public static List<MarkerBean> markerList = new ArrayList<MarkerBean>();
    public static RouteVisibility recordState = RouteVisibility.NONE;

    // Settings read once in onCreate.
    public static boolean alwaysEnglish;
    /** pref_distance_unit: "1", "2" or "3". */
    public static String distanceUnit;
    public static boolean yardsAndMiles;
    /** Only photos whose path contains "DCIM" are used. */
    public static boolean dcimInPhotoPath;
    public static int appVersion;

    // Altitude statistics of the route last read by TrackDatabase; -9999 (9999 for the minimum)
    // when the route has no altitude.
    public static float altitudeStart;
    public static float altitudeMax;
    public static float altitudeMin;
    public static float altitudeGain;
    public static float altitudeLoss;

    /**
     * Screen last resumed or returned to: 10 route lists, 20 route photo screen, 30 main map;
     * -100 while the main map or the route photo screen is paused.
     */
    public static int activeScreen;
    /** The route list of RouteListActivity must be reloaded on its next resume. */
    public static boolean myRouteListStale;
    /** The route list on the main map must be reloaded on its next resume. */
    public static boolean routeListChanged;
    public static boolean groupListChanged;
    /** Whether the shared route being viewed is starred by this user. */
    public static boolean sharedRouteStarred;
    public static int selectedPhotoCount;
    public static boolean locationServiceStopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each setting falls back to its default when it was never saved: false for the three
        // flags and "1" for the unit. They are read only once, so later preference changes reach
        // these fields only if other code writes them or the process restarts.
        alwaysEnglish = DirtUtils.getDefaultBoolean(this, "pref_always_english", false);
        distanceUnit = DirtUtils.getDefaultString(this, "pref_distance_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean(this, "pref_yards_and_miles", false);
        dcimInPhotoPath = DirtUtils.getDefaultBoolean(this, "pref_dcim_in_photo_path", false);
        try {
            // This is the installed package's versionCode, looked up for the app's own package; 0
            // is stored if the lookup throws.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = 0;
        }

        // restoreDefaultLocale needs the language from before any forceEnglishLocale.
        DirtUtils.saveDefaultLanguage(this);
        // Written on the first run only; the ad-free and feature trial periods count from it.
        if (DirtUtils.getAppLong(this, "APP_INSTALL_TIME", 0L) == 0L) {
            // Stamped with the current wall-clock time in milliseconds; a stored 0 is read as
            // never written.
            DirtUtils.setAppLong(this, "APP_INSTALL_TIME", System.currentTimeMillis());
        }
    }
}
