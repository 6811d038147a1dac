/*
 * Maps saturation and value onto one position from 0 to 1. The left half runs saturation 0 to 1 at
 * full value, and the right half runs value 1 down to 0 at full saturation. The bar is drawn in
 * the current hue.
 */
package com.obvarex.android.libcommonsv7.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * Saturation and value of the ColorPicker's colour: white on the left, the full hue in the middle,
 * black on the right.
 */
public class SVBar extends ColorBar {

    private float hue;

    public SVBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the picker's colour; a colour off the bar is shown at the nearest point. */
    void update(float[] hsv) {
        hue = hsv[0];
        // Full-value colours sit at s/2. Every other colour goes to 1 - v/2, and its saturation is
        // dropped: s 0.5 with v 1 gives 0.25, and v 0.4 gives 0.8.
        position = hsv[2] >= 1f ? hsv[1] / 2 : 1 - hsv[2] / 2;
        invalidate();
    }

    @Override
    protected Shader createShader(float left, float right) {
        int full = Color.HSVToColor(new float[]{hue, 1f, 1f});
        return new LinearGradient(left, 0, right, 0, new int[]{Color.WHITE, full, Color.BLACK},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onPositionPicked(float position) {
        // This inverts update: 0.25 gives s 0.5 and v 1, 0.8 gives s 1 and v 0.4, and 0.5 is full
        // saturation and value.
        if (position <= 0.5f) {
            picker.setSaturationValue(position * 2, 1f);
        } else {
            picker.setSaturationValue(1f, (1 - position) * 2);
        }
    }
}
