/*
 * Drives the colour picker screen with synthetic touches and checks what ends up under
 * pref_route_line_color. Confirm stores the picked colour, cancel leaves the stored one, and the
 * default button stores DirtUtils.colorBlue. The hue ring is touched before the SV bar, so the
 * stored colour combines the hue just set with the bar's saturation and value.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and then an up at one point make a tap. A meta state of 0 means no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the bottom of the hue ring (24 dp wide at the view's edge): hue 90. */
    private static void touchRingBottom(View picker) {
        // The ring's centre line lies 24 dp inside the view's edge, so its radius is half the
        // width minus 24 dp in pixels. For example, a 300 px view at density 2 gives 150 - 48 =
        // 102 px below the centre.
        float ringRadius = picker.getWidth() / 2f - 24 * picker.getResources().getDisplayMetrics().density;
        touch(picker, picker.getWidth() / 2f, picker.getHeight() / 2f + ringRadius);
    }

    @Test
    public void colourPickedOnScreenIsStoredOnConfirm() {
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        touchRingBottom(activity.findViewById(R.id.picker));
        View svBar = activity.findViewById(R.id.svbar);
        touch(svBar, svBar.getWidth() / 2f, svBar.getHeight() / 2f); // full saturation and value
        activity.findViewById(R.id.btnConfirm).performClick();

        // The expected colour is built through Color.HSVToColor rather than written as a raw int.
        assertEquals(Color.HSVToColor(new float[]{90f, 1f, 1f}),
                DirtUtils.getAppInt(app, "pref_route_line_color", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelKeepsStoredColourAndDefaultStoresBlue() {
        // The stored green must survive a cancel even though a new hue was touched first.
        DirtUtils.setAppInt(app, "pref_route_line_color", Color.GREEN);
        ColorPickerActivity activity = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        touchRingBottom(activity.findViewById(R.id.picker));
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(Color.GREEN, DirtUtils.getAppInt(app, "pref_route_line_color", 0));
        assertTrue(activity.isFinishing());

        // A fresh activity tests the default button on its own, with no touch before it.
        activity = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        activity.findViewById(R.id.btnSetDefault).performClick();
        assertEquals(DirtUtils.colorBlue, DirtUtils.getAppInt(app, "pref_route_line_color", 0));
    }
}
