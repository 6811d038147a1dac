/*
 * Draws a bar filled by a shader from the subclass, with a white ring marker at position. Touches
 * are turned into a place from 0 to 1 and passed to onPositionPicked, and they are ignored until
 * setColorPicker has been called.
 */
package com.obvarex.android.libcommonsv7.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with a marker that a touch moves; the marker's place, 0 at the left to 1 at
 * the right, is handed to the subclass.
 */
abstract class ColorBar extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultWidth;
    private final int defaultHeight;
    protected ColorPicker picker;
    /** Marker place, 0 to 1. */
    protected float position;

    ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultWidth = (int) (240 * density);
        defaultHeight = (int) (32 * density);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * density);
        markerPaint.setColor(Color.WHITE);
    }

    void setColorPicker(ColorPicker picker) {
        this.picker = picker;
    }

    /**
     * Called on every draw with the x coordinates of the bar's ends, so the gradient spans exactly
     * the drawn bar.
     */
    protected abstract Shader createShader(float left, float right);

    /**
     * Receives the touch place already clamped to 0..1; the subclass decides how position and the
     * picker change.
     */
    protected abstract void onPositionPicked(float position);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    /** Half the height is left free at both ends so the marker fits. */
    private float inset() {
        return getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = inset();
        float right = getWidth() - inset();
        float mid = getHeight() / 2f;
        barPaint.setShader(createShader(left, right));
        // The bar fills the middle half of the height, from a quarter of it to three quarters.
        canvas.drawRect(left, mid / 2, right, mid * 3 / 2, barPaint);
        canvas.drawCircle(left + position * (right - left), mid, mid * 0.8f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (picker == null || (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) {
            return false;
        }
        float length = getWidth() - 2 * inset();
        // Example: a width of 300 and a height of 40 give an inset of 20 and a length of 260, so a
        // touch at x 150 gives (150 - 20)/260 = 0.5. Touches past either end clamp to 0 or 1.
        float p = length > 0 ? (event.getX() - inset()) / length : 0;
        onPositionPicked(Math.max(0f, Math.min(1f, p)));
        return true;
    }
}
