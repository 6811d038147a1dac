/*
 * Runs the app under Robolectric from its launcher activity and follows each activity it starts,
 * up to ten, printing every screen's visible view tree and saving a PNG of it. A ReplacementServer
 * is started first and its address is published as the ServerAddress.PROPERTY system property; the
 * finally block stops it whatever happens. For each screen the order is: start, answer any
 * permission request, capture, then each tap followed by another answer and capture, then fetch
 * the next intent. The tapped and answered fields carry over from one screen to the next.
 */
package com.obvarex.android.dirttracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the program as a phone would, for a look: the server replacement, then the manifest's
 * launcher activity, then each activity the app starts. Prints each screen's view tree and writes
 * it as target/look/&lt;n&gt;-&lt;Activity&gt;[-&lt;tap&gt;].png. -Dshow.tap=id,id,... taps those views,
 * in order, where the screen shown has them (the user's part); with -Dshow.grant=true the permissions
 * the app asks for are granted when it asks. Not a test (surefire skips the name): run it with
 * {@code mvn -B test -Dtest=ShowApp [-Dshow.tap=btnOk,btnOk] [-Dshow.grant=true]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    /**
     * Boolean.getBoolean is true only when the property is "true", ignoring case; when it is
     * unset, permission requests stay unanswered.
     */
    private final boolean grant = Boolean.getBoolean("show.grant");
    /**
     * With no property the split yields one empty string rather than an empty array, which is why
     * the tap loop also stops on an empty entry; "btnOk,btnOk" gives two taps.
     */
    private final String[] taps = System.getProperty("show.tap", "").split(",");
    /**
     * Index into taps that is never reset between screens, so taps that did not apply on one
     * screen carry on to the next activity.
     */
    private int tapped;
    /**
     * The request last granted. getLastRequestedPermission keeps returning the same object, and
     * this identity check stops it being granted and reported again on every call.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void show() throws Exception {
        ReplacementServer server = ReplacementServer.start(0, null);
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // n also numbers the screenshots; the cap of ten ends a chain of screens that keep
            // starting one another.
            for (int n = 1; next != null && n <= 10; n++) {
                // An intent without a component names no activity class to build, so the walk ends
                // there.
                if (next.getComponent() == null) {
                    System.out.println("=== " + n + ". the app hands to another app: " + next);
                    break;
                }
                Activity activity = start(next);
                answerPermissionRequest(activity);
                look(n, activity, "");
                while (!activity.isFinishing() && tapped < taps.length && !taps[tapped].isEmpty()) {
                    // getIdentifier returns 0 for a name with no id resource, in which case
                    // findViewById is not tried.
                    int id = app.getResources().getIdentifier(taps[tapped], "id", app.getPackageName());
                    View view = id == 0 ? null : activity.findViewById(id);
                    // A missing view ends this screen's taps without advancing tapped, so the same
                    // name is tried on the next screen.
                    if (view == null) break;
                    view.performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    answerPermissionRequest(activity);
                    // tapped is increased before it is used as the suffix, so the first tap is
                    // captured as "-1".
                    look(n, activity, "-" + ++tapped);
                }
                // Intents with ACTION_REQUEST_PERMISSIONS are passed over, so only real activity
                // starts are followed.
                do { // the permission dialog is the system's, answered above
                    next = shadowOf(activity).getNextStartedActivity();
                } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
            }
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the component's class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted within 1.5 s of main-looper time, so delayed start-up steps take effect
        // before the first capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity;
    }

    /** The system's permission dialog: answered "allow" when granting, else left open. */
    private void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (!grant || request == null || request == answered) return;
        answered = request;
        // The permissions are granted in the shadow application first, so the app's own permission
        // checks see them held when onRequestPermissionsResult runs.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One GRANTED result per requested permission, in the same order as the names.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void look(int n, Activity activity, String step) throws Exception {
        System.out.println("=== " + n + step + ". " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        // A finishing activity is only logged, with no tree and no picture.
        if (activity.isFinishing()) return;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third screen after its second tap is written to
        // target/look/3-<SimpleName>-2.png, relative to the working directory.
        File file = new File("target/look/" + n + "-" + activity.getClass().getSimpleName() + step + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + file.getAbsolutePath());
    }

    /** One line per shown view: class, #id, "text", [left,top width x height] within its parent. */
    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no entry name, so getResourceEntryName throws; the
                // catch leaves the id out of the line.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id made at run time
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Left and top are relative to the parent, not to the screen.
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            line.append("  (").append(((AdapterView<?>) view).getAdapter().getCount()).append(" rows)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each child is indented two spaces more than its parent, so the output shows the
            // nesting.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
