/*
 * Runs the location service GPL with fine-location permission and a one-second interval, and feeds
 * it simulated GPS fixes. It checks the service's wake lock, the positions stored in
 * TrackDatabase, the ROUTE_DISTANCE it accumulates and the local positionDisplay broadcasts. The
 * test switches recording on and pauses it by writing the ROUTE_BEGIN_TIME and PAUSE_FROM_TIME
 * preferences between fixes.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The location service: wake lock, what it stores and what it broadcasts to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GPLTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GPL> service;
    private TrackDatabase db;
    /**
     * JUnit builds a new instance for each test, so the count starts at 0 every time.
     */
    private int broadcasts;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts++;
        }
    };

    @Before
    public void setUp() {
        // Granted before the service is built, so its location calls pass the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db = new TrackDatabase(app);
        db.open();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.obvarex.android.dirttracks.positionDisplay"));
        Intent start = new Intent(app, GPL.class).putExtra("com.obvarex.android.dirttracks.intentExtraName_locationInterval", 1);
        // create() and then startCommand(flags 0, startId 1) hand the service the intent that
        // carries the interval extra.
        service = Robolectric.buildService(GPL.class, start).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        db.close();
    }

    private void feed(int seconds, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(8.0);
        // Each fix is dated that many seconds after now in both clocks, so successive fixes are
        // strictly later than the one before.
        long time = System.currentTimeMillis() + seconds * 1000L;
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling runs what was posted to the main looper, including the local broadcast delivery,
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holdsAWakeLockWhileItRuns() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.destroy();
        assertFalse(lock.isHeld());
        // the older Play services client version of the service holds one the same way
        ServiceController<GPL20171130> older = Robolectric.buildService(GPL20171130.class).create();
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        older.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void storesFixesOnlyWhileRecordingAndBroadcastsEach() {
        feed(1, 47.000); // not recording
        DirtUtils.setAppLong(app, "ROUTE_BEGIN_TIME", System.currentTimeMillis());
        feed(2, 47.001); // the start of the track, counted from the fix before
        feed(3, 47.00101); // 1 m on: under the 5 m step, neither stored nor broadcast
        feed(4, 47.002);
        DirtUtils.setAppLong(app, "PAUSE_FROM_TIME", System.currentTimeMillis());
        feed(5, 47.003); // paused
        // Only the fixes at 2 and 4 s are stored. The 1 s fix came before recording, the 3 s fix
        // is under the step, and the 5 s fix falls in the pause.
        assertEquals(2, db.countPositions(1001L));
        // Each 0.001° of latitude near 47° is about 111.2 m, so the two steps from 47.000 to
        // 47.002 give about 222.3 m.
        assertEquals(222.3f, DirtUtils.getAppFloat(app, "ROUTE_DISTANCE", 0f), 0.5f);
        // The four broadcasts come from the fixes at 1, 2, 4 and 5 s, so a fix is broadcast
        // whether or not it is recorded or paused, unless it is under the step.
        assertEquals(4, broadcasts);
    }
}
