/*
 * Runs GroupActivity under Robolectric against a new ReplacementServer for each test, whose
 * address is published through the ServerAddress system property before any activity is built, so
 * the activity's requests reach it. Each test picks a device by writing ANDROID_ID, types into the
 * create or join page, clicks confirm, and then spins the main looper until the expected snackbar
 * text appears. Results are checked both on screen and in a TrackDatabase the test opens itself.
 * tearDown closes that database, stops the server and clears the property, in that order.
 */
package com.obvarex.android.dirttracks.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Creating a group, joining it from another device, leaving it; the groups kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    /**
     * The two device ids differ only in their first character; open stores them lowercased as
     * ANDROID_ID, while the database queries below pass these uppercase forms.
     */
    private static final String AID_A = "A1B2C3D4E5F60789";
    private static final String AID_B = "B1B2C3D4E5F60789";

    private Application app;
    private ReplacementServer server;
    private TrackDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server per test means no group made in an earlier test is still known to it.
        server = ReplacementServer.start(0, null);
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        // A separate handle on the same application's database lets the test read what the
        // activity saved and delete rows behind its back.
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        server.stop();
        // Clearing the property last keeps a later test from picking up this test's stopped
        // server.
        System.clearProperty(ServerAddress.PROPERTY);
    }

    /**
     * ANDROID_ID must be written before setup so the activity built here reads this device's id;
     * the idle afterwards runs what was posted to the main looper during create, start and resume
     * before the test touches the pages.
     */
    private ActivityController<GroupActivity> open(String aid) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, aid.toLowerCase());
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private static boolean shows(View view, String text) {
        // Only the snackbar's own text view counts, matched by the design library's id and by
        // exact text; any other TextView with the same words is ignored.
        if (view instanceof TextView && view.getId() == android.support.design.R.id.snackbar_text) {
            return text.equals(((TextView) view).getText().toString());
        }
        // Depth-first search through every child, so a snackbar anywhere under the given view is
        // found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the snackbar with this text is up (server replies come on okhttp's thread). */
    private void awaitSnackbar(GroupActivity activity, int textId) throws Exception {
        String text = activity.getString(textId);
        // The deadline is 10000 ms of real time; each round idles the looper and then sleeps 5 ms
        // so work on other threads can post its reply.
        long end = System.currentTimeMillis() + 10000;
        while (!shows(activity.coordinatorLayout, text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The expected text is the assertion message, so a timeout fails while naming the snackbar
        // that never showed.
        assertTrue(text, shows(activity.coordinatorLayout, text));
    }

    /**
     * Device A creates group 7788 with password 1234; device B first fails with a wrong password,
     * then joins, joins again and is told it is a member, and finally leaves through the row's
     * overflow menu, each step checked against the database.
     */
    @Test
    public void groupCreatedJoinedFromASecondDeviceAndLeft() throws Exception {
        ActivityController<GroupActivity> deviceA = open(AID_A);
        deviceA.recreate(); // turned: the pager restores both pages
        shadowOf(Looper.getMainLooper()).idle();
        // deviceA.get() now returns the recreated activity, so the page typed into belongs to the
        // restored instance.
        View create = deviceA.get().createGroupFragment.getView();
        type(create, R.id.etGroupName, "Riders");
        type(create, R.id.etGroupNo, "7788");
        type(create, R.id.etGroupPassword, "1234");
        type(create, R.id.etMyName, "Sam");
        create.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(deviceA.get(), R.string.build_group_success);
        List<GroupBean> made = db.listGroups(AID_A, true);
        assertEquals(1, made.size());
        assertEquals("Riders", made.get(0).getGroupName());
        // The create page's own list already shows the new group.
        assertEquals(1, ((ListView) create.findViewById(R.id.lvGroup)).getAdapter().getCount());
        deviceA.pause().stop().destroy();

        // One database stands in for both devices: the second has no row of the first.
        long sgid = made.get(0).getSgid();
        // sgid is kept so device B's join can be checked to land in this same group.
        db.deleteGroup(sgid);
        ActivityController<GroupActivity> deviceB = open(AID_B);
        View join = deviceB.get().joinGroupFragment.getView();
        type(join, R.id.etGroupNo, "7788");
        // 4321 is not the password the group was made with, so the server's answer is
        // join_no_group.
        type(join, R.id.etGroupPassword, "4321");
        type(join, R.id.etMyName, "Kim");
        join.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(deviceB.get(), R.string.join_no_group);
        // A refused join stores nothing for device B.
        assertEquals(0, db.listGroups(AID_B, false).size());

        type(join, R.id.etGroupPassword, "1234");
        join.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(deviceB.get(), R.string.join_group_success);
        List<GroupBean> joined = db.listGroups(AID_B, false);
        assertEquals(1, joined.size());
        assertEquals(sgid, joined.get(0).getSgid());
        assertEquals("Kim", joined.get(0).getMyName());

        // already a member: told so, and still one group kept
        type(join, R.id.etGroupNo, "7788");
        type(join, R.id.etGroupPassword, "1234");
        join.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(deviceB.get(), R.string.join_group_joined);
        assertEquals(1, db.listGroups(AID_B, false).size());

        ListView list = join.findViewById(R.id.lvGroup);
        // getView builds a fresh row view whose overflow click opens a confirm dialog; the latest
        // dialog's positive button confirms leaving.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivOverflow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSnackbar(deviceB.get(), R.string.leaveResult_SUCCESS_LEAVE_MEMBER);
        assertEquals(0, db.listGroups(AID_B, false).size());
        // Both the stored row and the list on screen are gone after leaving.
        assertEquals(0, list.getAdapter().getCount());
        deviceB.pause().stop().destroy();
    }

    /**
     * A name of a single space counts as empty. The password is still unset in the first attempt,
     * yet cannot_be_empty is reported, so the name is checked before the password. On the create
     * page an empty password reports atleast_4_numbers, on the join page cannot_be_empty.
     */
    @Test
    public void emptyNameOrPasswordIsRefused() throws Exception {
        ActivityController<GroupActivity> controller = open(AID_A);
        View create = controller.get().createGroupFragment.getView();
        type(create, R.id.etGroupName, " ");
        type(create, R.id.etGroupNo, "7788");
        type(create, R.id.etMyName, "Sam");
        create.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(controller.get(), R.string.cannot_be_empty);

        type(create, R.id.etGroupName, "Riders");
        type(create, R.id.etGroupPassword, "");
        create.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(controller.get(), R.string.atleast_4_numbers);

        View join = controller.get().joinGroupFragment.getView();
        type(join, R.id.etGroupNo, "7788");
        type(join, R.id.etGroupPassword, "");
        type(join, R.id.etMyName, "Sam");
        join.findViewById(R.id.btnConfirm).performClick();
        awaitSnackbar(controller.get(), R.string.cannot_be_empty);
        controller.pause().stop().destroy();
    }
}
