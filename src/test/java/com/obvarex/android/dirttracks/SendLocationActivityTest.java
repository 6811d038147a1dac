/*
 * Drives SendLocationActivity in two modes: sending one fix as a link through a share chooser, and
 * starting a live broadcast whose later positions the GPL service uploads. The screen gets its
 * starting fix in an intent extra built with MainActivity4Test.fix. The ReplacementServer keeps
 * its state under serverFolder, where livePositions reads it back. Replies arrive off the main
 * thread, so every wait idles the main looper in a bounded loop, and tearDown restores whatever
 * server address property was there before.
 */
package com.obvarex.android.dirttracks;

import static com.obvarex.android.dirttracks.record.MainActivity4Test.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

/** Sending my position once, and a live broadcast whose positions the location service uploads. */
@RunWith(RobolectricTestRunner.class)
public class SendLocationActivityTest {

    /**
     * The prefix of every intent extra name the screen and the service read.
     */
    private static final String X = "com.obvarex.android.dirttracks.intentExtraName_";
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    /**
     * The property's earlier value, as returned by setProperty. tearDown restores it, or clears
     * the property when there was none.
     */
    private String serverBefore;
    private ActivityController<SendLocationActivity> controller;
    private SendLocationActivity screen;
    /**
     * The time of the fix handed in setUp, expected back as t= in the shared link.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = ReplacementServer.start(0, serverFolder.getRoot());
        serverBefore = System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        // the last fix, as the main screen hands it
        Intent intent = new Intent(app, SendLocationActivity.class).putExtra(X + "position", fix(47.5, 8.25, now));
        controller = Robolectric.buildActivity(SendLocationActivity.class, intent).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        if (serverBefore == null) System.clearProperty(ServerAddress.PROPERTY);
        else System.setProperty(ServerAddress.PROPERTY, serverBefore);
    }

    /** The text shared through the chooser the screen started, waiting (bounded) for a server reply. */
    private String shared() throws InterruptedException {
        Intent chooser = null;
        // Tries up to 500 × 10 ms. The chooser wraps the actual share intent, and that inner
        // intent's EXTRA_TEXT is the link.
        for (int i = 0; i < 500 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(screen).getNextStartedActivity();
            if (chooser == null) Thread.sleep(10);
        }
        assertNotNull("nothing shared", chooser);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The positions the server holds for the live broadcast, once it holds the number asked for (bounded wait). */
    private int livePositions(String key, int expected) throws Exception {
        File state = new File(serverFolder.getRoot(), "state.json");
        int held = -1;
        // Rereads state.json on each pass and stops early once the count matches. held stays -1 if
        // the file never parsed, which fails any caller expecting 1 or more.
        for (int i = 0; i < 500 && held != expected; i++) {
            Thread.sleep(10);
            try {
                JSONObject live = JSON.parseObject(new String(Files.readAllBytes(state.toPath()), "UTF-8"))
                        .getJSONObject("lives").getJSONObject(key);
                // pts of the entry under lives keyed by key, which callers build as aid + "," +
                // begin.
                held = live.getJSONArray("pts").size();
            } catch (Exception e) {
                // not written yet, or being written
            }
        }
        return held;
    }

    @Test
    public void sendOnceSharesALinkToTheLastFix() throws Exception {
        // handed no fix yet (time 0): Send waits for one
        ActivityController<SendLocationActivity> waiting = Robolectric.buildActivity(SendLocationActivity.class,
                new Intent(app, SendLocationActivity.class).putExtra(X + "position", fix(0, 0, 0))).setup();
        assertFalse(waiting.get().findViewById(R.id.btnSend).isEnabled());
        waiting.pause().stop().destroy();
        screen.findViewById(R.id.rbSendOneTime).performClick();
        screen.findViewById(R.id.btnSend).performClick();
        String text = shared();
        // The link carries the fix's latitude, longitude and time; once it is shared, the screen
        // finishes.
        assertTrue(text, text.contains("/tracks.example/pt.html?ll=47.5,8.25&t=" + now + "&a=5&hl="));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void liveBroadcastStartsAndTheLocationServiceUploadsItsPositions() throws Exception {
        screen.findViewById(R.id.btnSend).performClick(); // live broadcast is the default choice
        String text = shared();
        String aid = DirtUtils.getDeviceId(app);
        // The begin time saved when the broadcast started. The link must carry it as bt, together
        // with the aid and itv=60.
        long begin = DirtUtils.getAppLong(app, "pref_live_broadcast_begin_time", 0L);
        assertTrue(text, text.contains("/tracks.example/liveb.html?a=" + aid + "&itv=60&bt=" + begin));

        // leaving the screen keeps the service on at the background interval
        controller.pause();
        Intent started, last = null;
        while ((started = shadowOf(app).getNextStartedService()) != null) last = started;
        assertEquals(3, last.getIntExtra(X + "locationInterval", 0));

        // The service is built from that same intent, so it runs with the extras the pause set.
        ServiceController<GPL> gpl = Robolectric.buildService(GPL.class, last).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(47.501, 8.25, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // a second fix within the broadcast's 60 s is not sent
        shadowOf(locationManager).simulateLocation(fix(47.502, 8.25, System.currentTimeMillis() + 5000));
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix did reach the service, as the stored latitude 47.502 shows, yet the
        // server holds only the first.
        assertEquals(47.502f, DirtUtils.getAppFloat(app, "CURRENT_POSITION_LATITUDE", 0f), 1e-5f); // it came
        assertEquals(1, livePositions(aid + "," + begin, 1));
        assertEquals(1, DirtUtils.getAppInt(app, "pref_live_broadcast_number", 0));
        gpl.destroy();
    }

    @Test
    public void serverDownAtTheStartLeavesNoBroadcast() throws Exception {
        // Stopped before the tap, so the broadcast request fails.
        server.stop();
        screen.findViewById(R.id.btnSend).performClick();
        View send = screen.findViewById(R.id.btnSend);
        // Up to 500 × 10 ms for the failure reply to enable Send again.
        for (int i = 0; i < 500 && !send.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(app.getString(R.string.connect_to_interent),
                ((TextView) screen.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // No begin time was saved (the default 0 comes back), so no broadcast was recorded.
        assertEquals(0L, DirtUtils.getAppLong(app, "pref_live_broadcast_begin_time", 0L));
    }

    @Test
    public void waitingScreenPausedAndBackTicksOnceASecondAndShowsNewFixes() throws Exception {
        ActivityController<SendLocationActivity> waiting = Robolectric.buildActivity(SendLocationActivity.class,
                new Intent(app, SendLocationActivity.class).putExtra(X + "position", fix(0, 0, 0))).setup();
        TextView hint = waiting.get().findViewById(R.id.tvLocationHint);
        // away for a second and back: no ticks while away, then one a second
        waiting.pause();
        // One second of looper time passes while the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waiting.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.waitForLocation2), hint.getText().toString());

        // The same position extra the screen starts with, now sent as a local positionDisplay
        // broadcast. The hint must then report success.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obvarex.android.dirttracks.positionDisplay")
                .putExtra(X + "position", fix(47.5, 8.25, now)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hint.getText().toString().startsWith(app.getString(R.string.locationSuccess)));
        waiting.pause().stop().destroy();
    }

    @Test
    public void sendStaysOffWhileTheBroadcastRequestWaitsForItsReply() throws Exception {
        View send = screen.findViewById(R.id.btnSend);
        // A loopback socket that is never accepted from: connections sit in its backlog of 50 and
        // get no answer, so the request just waits.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Points the app at the silent socket; tearDown restores the earlier value.
            System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            send.performClick();
            // Three seconds of main-looper time pass with no reply, and Send must still be off.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(send.isEnabled());
        }
        // the server gone, the failure reply turns it on again
        for (int i = 0; i < 500 && !send.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(send.isEnabled());
    }
}
