/*
 * Drives the launcher activity with Robolectric through its two-step note and checks what follows
 * the permission answer. askForPermissions builds the activity, clicks the single OK button twice
 * and returns it: the first click switches from the privacy panel to the permission panel, and the
 * second sends the request. Each test then calls onRequestPermissionsResult directly with its own
 * grant array. A full grant must start MainActivity4 and finish the activity, while a denial must
 * show an explaining dialog and finish only after that dialog is dismissed.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvarex.android.dirttracks.record.MainActivity4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher: privacy note, then the permission request, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The permissions handed back with each result. Their order matches the grant arrays below, so
     * the first grant value belongs to location.
     */
    private static final String[] BOTH = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Shows the privacy note, steps to the permission note and asks for both permissions. */
    private PermissionActivity askForPermissions() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPrivacy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llPermission).getVisibility());
        // One button serves both steps. Its first click only swaps panels, as the null request
        // checked just after proves.
        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPermission).getVisibility());
        assertEquals(activity.getString(R.string.button_understand), ((TextView) activity.findViewById(R.id.btnOk)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.btnOk).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the number of requested permissions is checked, not which ones or in what order.
        assertEquals(2, request.requestedPermissions.length);
        return activity;
    }

    @Test
    public void grantedPermissionsOpenTheMainScreen() {
        PermissionActivity activity = askForPermissions();
        int granted = PackageManager.PERMISSION_GRANTED;
        // Both entries are granted, and the request code 23 is passed back unchanged.
        activity.onRequestPermissionsResult(23, BOTH, new int[]{granted, granted});
        assertEquals(MainActivity4.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionExplainsWhyAndCloses() {
        PermissionActivity activity = askForPermissions();
        activity.onRequestPermissionsResult(23, BOTH,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Drains every queued intent, not just the latest, so a start of MainActivity4 anywhere in
        // the queue fails the test. Intents without a component are allowed.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent() != null && MainActivity4.class.getName().equals(started.getComponent().getClassName()));
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.location_permission_denied_hint)));
        // While the dialog is showing the activity must stay open.
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        // Runs the work the dismissal posts to the main looper. Finishing happens only after that,
        // so the next assertion needs this step.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
