/*
 * Runs the feedback screen against a local ReplacementServer, redirected through the ServerAddress
 * property set before the activity is built and cleared afterwards. The server writes what it
 * receives to state.json in a temporary folder, and tests read that file back to check the stored
 * fields. The reply reaches the screen through the main looper, so send() keeps idling the looper
 * in real time until a dialog appears.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Feedback screen (FeedbackActivity2 hosting libcommonsv7 FeedbackFragment) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivity2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private ReplacementServer server;
    private ActivityController<FeedbackActivity2> controller;
    private FeedbackActivity2 activity;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        // Port 0 is passed, and the real address is read back from getAddress rather than assumed.
        server = ReplacementServer.start(0, folder);
        // The property is set before the activity exists, so every URL the screen builds points at
        // the local server.
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        controller = Robolectric.buildActivity(FeedbackActivity2.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The property is cleared so later tests in the same JVM see the addresses unchanged.
        System.clearProperty(ServerAddress.PROPERTY);
    }

    private AlertDialog send(String name, String feedback) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etName)).setText(name);
        ((EditText) activity.findViewById(R.id.etFeedback)).setText(feedback);
        activity.findViewById(R.id.btnSend).performClick();
        // Polls for up to 10 s: idle() runs the queued main-looper messages, and the sleep gives
        // the sending side time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no reply shown", dialog);
        return dialog;
    }

    @Test
    public void feedbackIsReceivedByTheServerAndTheScreenCloses() throws Exception {
        AlertDialog dialog = send("Ann", "Tracks & maps, 100%");

        assertEquals(activity.getString(R.string.feedbackSuccess), shadowOf(dialog).getMessage().toString());
        // The server keeps a feedback array in state.json, and entry 0 is the only one sent here.
        // Reading it as UTF-8 shows that the & and % arrive unaltered.
        JSONObject stored = JSON.parseObject(new String(Files.readAllBytes(new File(folder, "state.json").toPath()), "UTF-8"))
                .getJSONArray("feedback").getJSONObject(0);
        assertEquals("Tracks & maps, 100%", stored.getString("fb"));
        assertEquals("Ann", stored.getString("nm"));
        assertEquals(activity.getString(R.string.app_name_en), stored.getString("ap"));

        // Pressing OK on the success dialog closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        // With no text entered, the screen shows a toast and sends nothing, so state.json is never
        // created.
        activity.findViewById(R.id.btnSend).performClick();

        assertEquals(activity.getString(R.string.emptyFeedback), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        assertFalse(new File(folder, "state.json").exists());
    }

    @Test
    public void unreachableServerShowsFailureAndAllowsRetry() throws Exception {
        // Stopping the server first makes the send fail, which brings up the failure reply.
        server.stop();

        AlertDialog dialog = send("Ann", "Hello");

        assertEquals(activity.getString(R.string.feedbackFail), shadowOf(dialog).getMessage().toString());
        // The button stays disabled from the click until OK is pressed on the failure dialog. Then
        // it is enabled again and the screen stays open for another try.
        assertFalse(activity.findViewById(R.id.btnSend).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btnSend).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void replyAfterTheScreenIsLeftIsDropped() throws Exception {
        ((EditText) activity.findViewById(R.id.etFeedback)).setText("Hello");
        activity.findViewById(R.id.btnSend).performClick();
        // The screen is torn down right after the click, before any reply has arrived.
        controller.pause().stop().destroy();

        long end = System.currentTimeMillis() + 10000;
        // Waits until the reply posts work to the main looper, then runs it. No dialog may appear
        // for the destroyed screen.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse("no reply", shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickedAccountFillsTheContactField() {
        EditText contact = activity.findViewById(R.id.etContact);
        // Focusing the contact field starts an account picker. The result's authAccount extra, the
        // key AccountManager uses for the account name, fills the field.
        contact.requestFocus();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull("account picker not started", picker);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "ann@example.com"));
        assertEquals("ann@example.com", contact.getText().toString());
    }
}
