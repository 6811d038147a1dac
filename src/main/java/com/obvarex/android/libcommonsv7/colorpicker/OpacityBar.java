/*
 * Shows and sets the alpha of the picker's colour: update keeps the colour's opaque form for the
 * gradient and places the marker at its alpha, and a picked position goes back to the picker as an
 * alpha of 0 to 255.
 */
package com.obvarex.android.libcommonsv7.colorpicker;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * Opacity of the ColorPicker's colour: transparent on the left, opaque on the right.
 */
public class OpacityBar extends ColorBar {

    private int opaqueColor;

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void update(int color) {
        opaqueColor = color | 0xff000000;
        // The unsigned shift keeps the alpha positive even when the int is negative. For example,
        // 0x80112233 gives 128 / 255 ≈ 0.502.
        position = (color >>> 24) / 255f;
        invalidate();
    }

    @Override
    protected Shader createShader(float left, float right) {
        // Masking out the alpha gives the same RGB fully transparent at the left end.
        return new LinearGradient(left, 0, right, 0, opaqueColor & 0x00ffffff, opaqueColor,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onPositionPicked(float position) {
        // Rounding undoes update: position 0.502 gives 128 again.
        picker.setOpacity(Math.round(position * 255));
    }
}
