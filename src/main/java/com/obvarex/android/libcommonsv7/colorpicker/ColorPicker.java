/*
 * Draws a hue ring around a disc of the current colour, which is held as hsv plus a separate
 * alpha. Touches on the ring set the hue, and an attached SVBar or OpacityBar calls back into
 * setSaturationValue or setOpacity. Every change goes through colorChanged, which pushes the new
 * state to the attached bars, redraws and tells the listener.
 */
package com.obvarex.android.libcommonsv7.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring with the picked colour in its centre. Touching the ring picks the hue; an added SVBar
 * sets saturation and value, an added OpacityBar sets the alpha.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /** Hues 0, 60, ... 360 drawn clockwise from 3 o'clock, so the touch angle is the hue. */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF centerRect = new RectF();
    private final float ringWidth;
    private final int defaultSize;
    private float centerX;
    private float centerY;
    private float ringRadius;
    private boolean trackingRing;

    /**
     * Hue in degrees, with saturation and value from 0 to 1; the starting values give fully
     * saturated red.
     */
    private final float[] hsv = {0f, 1f, 1f};
    private int alpha = 255;
    /**
     * Shown on the left half of the disc when showOldCenterColor is on; the current colour fills
     * the right half.
     */
    private int oldCenterColor;
    private boolean showOldCenterColor = true;
    private SVBar svBar;
    private OpacityBar opacityBar;
    private OnColorChangedListener listener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringWidth = 24 * density;
        defaultSize = (int) (240 * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * density);
        markerPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2f;
        centerY = h / 2f;
        // The stroke is centred on ringRadius, so subtracting a full ring width leaves half a
        // width of space beyond the outer edge for the hue marker.
        ringRadius = Math.min(w, h) / 2f - ringWidth;
        ringPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        float r = ringRadius * 0.6f;
        centerRect.set(centerX - r, centerY - r, centerX + r, centerY + r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
        // The marker sits on the ring at the hue's angle, using the same clockwise-from-3-o'clock
        // layout as the gradient.
        double angle = Math.toRadians(hsv[0]);
        canvas.drawCircle(centerX + (float) Math.cos(angle) * ringRadius,
                centerY + (float) Math.sin(angle) * ringRadius, ringWidth / 2, markerPaint);
        if (showOldCenterColor) {
            centerPaint.setColor(oldCenterColor);
            // Arcs run clockwise from 3 o'clock on screen, so 90 to 270 is the left half and 270
            // to 90 is the right half.
            canvas.drawArc(centerRect, 90, 180, true, centerPaint);
            centerPaint.setColor(getColor());
            canvas.drawArc(centerRect, 270, 180, true, centerPaint);
        } else {
            centerPaint.setColor(getColor());
            canvas.drawOval(centerRect, centerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts picking a hue.
                trackingRing = Math.abs(Math.hypot(dx, dy) - ringRadius) <= ringWidth;
                if (!trackingRing) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!trackingRing) {
                    return false;
                }
                break;
            default:
                // Any other action, such as a cancel, ends tracking, so later moves are ignored
                // until a new down lands on the ring.
                trackingRing = false;
                return false;
        }
        // Screen y grows downward, so atan2 gives angles clockwise from 3 o'clock, as the gradient
        // does. A touch straight above the centre gives -90, stored as hue 270, and a touch to the
        // left gives 180, which is cyan.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        hsv[0] = hue < 0 ? hue + 360 : hue;
        colorChanged();
        return true;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Takes alpha and hsv from the colour and then, through colorChanged, moves the bars and
     * notifies the listener just as a touch would.
     */
    public void setColor(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        colorChanged();
    }

    public void setOldCenterColor(int color) {
        oldCenterColor = color;
        invalidate();
    }

    public void setShowOldCenterColor(boolean show) {
        showOldCenterColor = show;
        invalidate();
    }

    /**
     * The bar is synced to the current hsv at once, so it shows the right state before any change.
     */
    public void addSVBar(SVBar bar) {
        svBar = bar;
        bar.setColorPicker(this);
        bar.update(hsv);
    }

    public void addOpacityBar(OpacityBar bar) {
        opacityBar = bar;
        bar.setColorPicker(this);
        bar.update(getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Called by the SVBar. */
    void setSaturationValue(float saturation, float value) {
        hsv[1] = saturation;
        hsv[2] = value;
        colorChanged();
    }

    /** Called by the OpacityBar. */
    void setOpacity(int opacity) {
        alpha = opacity;
        colorChanged();
    }

    /**
     * The bars are updated before the listener runs, and getColor is read afresh each time, so the
     * listener sees the combined colour.
     */
    private void colorChanged() {
        if (svBar != null) {
            svBar.update(hsv);
        }
        if (opacityBar != null) {
            opacityBar.update(getColor());
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
    }
}
