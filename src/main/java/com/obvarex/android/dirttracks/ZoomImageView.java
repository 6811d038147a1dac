/*
 * Displays a bitmap, set directly or delivered by Picasso, that fits the view on first draw. After
 * that, one finger pans it and two fingers pinch-zoom it between the fitted scale and four times
 * that scale. onTouchEvent only records pending changes (drag deltas, or a new scale with its
 * ratio and focus) and calls invalidate. onDraw then picks a drawing method by touchMode, which
 * applies those changes to offsetX and offsetY and resets them. drawInitial must run first because
 * it sets the scale limits and image size the touch code checks against; touchMode never returns
 * to NONE, so that happens only before the first gesture.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ZoomImageView extends View implements Target {
    private static final int NONE = 1;
    private static final int ZOOM_IN = 2;
    private static final int ZOOM_OUT = 3;
    private static final int DRAG = 4;
    /**
     * Rebuilt on every draw: scale first, then translate by the offsets.
     */
    private Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private int viewWidth, viewHeight;
    /**
     * -1 means there is no previous pointer position, so the next move records one before
     * measuring a delta.
     */
    private float lastX = -1, lastY = -1;
    /**
     * Drag movement not yet drawn; drawPanned adds it to the offsets and clears it.
     */
    private float dragDx, dragDy;
    /**
     * Finger span at the last applied zoom step, so each step's ratio is relative to the one
     * before.
     */
    private double pinchDistance;
    private float minScale;
    /**
     * offsetX and offsetY are the drawn image's top-left corner in view coordinates and are
     * non-positive when the image overflows. imageWidth and imageHeight are its size on screen,
     * and scaleRatio is the zoom step waiting for drawFitted.
     */
    private float scaleRatio = 1, focusX, focusY, offsetX, offsetY, imageWidth, imageHeight;
    private float scale;
    private int touchMode = NONE;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sizes are updated only when the layout changes; drawInitial divides by them, so drawing
        // relies on a layout having happened.
        if (changed) {
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //if zooming, disable parent controllers such as swiper
        if (minScale == scale) {
            // At the fitted scale the parent may take the gesture, for example a swipe; once
            // zoomed, the parent is stopped from intercepting so moves reach this view.
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        double dis;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Lifting the last finger clears the position, so the next drag starts without a
                // jump.
                lastX = -1;
                lastY = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // The span baseline is taken when the second finger lands.
                    pinchDistance = pinchSpan(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // Going from two fingers back to one clears the position, so the remaining
                    // finger doesn't jump the image by the gap between the fingers.
                    lastX = -1;
                    lastY = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {//drag
                    float currentX = event.getX();
                    float currentY = event.getY();

                    if (lastX == -1 && lastY == -1) {//first drag gesture
                        lastX = currentX;
                        lastY = currentY;
                    }

                    touchMode = DRAG;
                    //moves since the last draw add up until it applies them
                    dragDx += currentX - lastX;
                    dragDy += currentY - lastY;
                    //don't allow dragging the image out of region
                    if (offsetX + dragDx > 0) {
                        // The whole pending delta is dropped, not trimmed. For example, with a
                        // view 1000 wide and an image 1500 wide at offset -400, a drag of +500
                        // gives 100 > 0, so the image does not move.
                        dragDx = 0;
                    } else if (viewWidth - (offsetX + dragDx) > imageWidth) {
                        dragDx = 0;
                    }
                    if (offsetY + dragDy > 0) {
                        dragDy = 0;
                    } else if (viewHeight - (offsetY + dragDy) > imageHeight) {
                        dragDy = 0;
                    }
                    this.invalidate();
                    lastX = currentX;
                    lastY = currentY;
                } else if (event.getPointerCount() == 2) {//zoom in and out
                    updateFocus(event);
                    dis = pinchSpan(event);
                    // Comparing with the previous span sets the direction; a growing span means
                    // ZOOM_IN.
                    if (dis > pinchDistance) {
                        touchMode = ZOOM_IN;
                    } else {
                        touchMode = ZOOM_OUT;
                    }
                    //don't zoom beyond [minScale*4, minScale]
                    if ((touchMode == ZOOM_IN && scale < minScale * 4) || (touchMode == ZOOM_OUT && scale > minScale)) {
                        // Ratio of spans: 200 px growing to 220 px gives 1.1, so scale 1.0 becomes
                        // 1.1, after which the scale is clamped to [minScale, minScale*4].
                        scaleRatio = (float) (dis / pinchDistance);
                        scale = scale * scaleRatio;
                        if (scale > minScale * 4) {
                            scale = minScale * 4;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        this.invalidate();
                        // The baseline is saved only when a step is applied, so a pinch held at a
                        // limit keeps the old baseline.
                        pinchDistance = dis;
                    }
                }
                break;
            default:
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;

        switch (touchMode) {
            case DRAG://drag
                drawPanned(canvas);
                break;
            case ZOOM_IN:
            case ZOOM_OUT:
                drawFitted(canvas);
                break;
            case NONE://initial display
                drawInitial(canvas);
                break;
            default:
                canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    private void drawFitted(Canvas canvas) {
        //draw the zoomed image; if it is larger than the view, keep it within boundary
        matrix.reset();
        matrix.postScale(scale, scale);

        float dx = bitmap.getWidth() * scale;
        float dy = bitmap.getHeight() * scale;

        float newOffsetX, newOffsetY;
        if (imageWidth < viewWidth) {//no need offset horizontally, align center
            newOffsetX = (viewWidth - dx) / 2;
        } else {
            // Keeps the point under the pinch focus fixed. With offset -100, focus 300 and ratio
            // 2, the result is -200 - 300 = -500, and the image point 400 px from the left edge,
            // now 800, lands at -500 + 800 = 300 again.
            newOffsetX = offsetX * scaleRatio + focusX * (1.0f - scaleRatio);
            //keep the left-most x offset within boundary, i.e., <= 0
            if (newOffsetX > 0) {
                newOffsetX = 0;
            } else if (viewWidth - newOffsetX > dx) {
                // The right edge would be inside the view, so it is pinned to the view's right
                // edge.
                newOffsetX = viewWidth - dx;
            }
        }

        if (imageHeight < viewHeight) {//no need offset vertically, align center
            newOffsetY = (viewHeight - dy) / 2;
        } else {
            newOffsetY = offsetY * scaleRatio + focusY * (1.0f - scaleRatio);
            //keep the up-most y offset within boundary, i.e., <= 0
            if (newOffsetY > 0) {
                newOffsetY = 0;
            } else if (viewHeight - newOffsetY > dy) {
                newOffsetY = viewHeight - dy;
            }
        }

        matrix.postTranslate(newOffsetX, newOffsetY);
        offsetX = newOffsetX;//update track offset
        offsetY = newOffsetY;
        scaleRatio = 1;//applied: a redraw without a new scale step keeps the offsets
        // The next drag's bounds check uses this stored scaled size.
        imageWidth = dx;
        imageHeight = dy;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void drawPanned(Canvas canvas) {
        matrix.reset();
        // These deltas were already bounded in onTouchEvent against the current offsets and
        // imageWidth and imageHeight.
        float newOffsetX = offsetX + dragDx;
        float newOffsetY = offsetY + dragDy;

        matrix.postScale(scale, scale);
        matrix.postTranslate(newOffsetX, newOffsetY);
        offsetX = newOffsetX;//update track offset
        offsetY = newOffsetY;
        dragDx = 0;//applied: a redraw without a new move keeps the offsets
        dragDy = 0;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void drawInitial(Canvas canvas) {
        if (bitmap == null) return;
        int bw, bh;
        float x, y, sx, sy;
        matrix.reset();
        bw = bitmap.getWidth();
        bh = bitmap.getHeight();
        // A bitmap that fits is centred at natural size with minScale 1, so zoom ranges from 1 to
        // 4.
        if (bw <= viewWidth && bh <= viewHeight) {
            x = (viewWidth - bitmap.getWidth()) / 2.0f;
            y = (viewHeight - bitmap.getHeight()) / 2.0f;
            matrix.postTranslate(x, y);
            offsetX = x;
            offsetY = y;
            minScale = 1.0f;
            scale = 1.0f;
            imageWidth = bw;
            imageHeight = bh;
        } else {
            // Example: a 2000x1000 bitmap in a 1000x1000 view has ratios 2 and 1, so sx = 0.5 and
            // the image is drawn 1000x500 with offsetY 250.
            if (bw * 1.0f / viewWidth > bh * 1.0f / viewHeight) {//fit the side that overflows by the larger ratio
                sx = viewWidth / (bw * 1.0f);
                matrix.postScale(sx, sx);
                offsetY = (viewHeight - bh * sx) / 2;
                matrix.postTranslate(0, offsetY);
                scale = sx;
                minScale = sx;
            } else {
                sy = viewHeight / (bh * 1.0f);
                matrix.postScale(sy, sy);
                offsetX = (viewWidth - bw * sy) / 2;
                matrix.postTranslate(offsetX, 0);
                scale = sy;
                minScale = sy;
            }
            imageWidth = bw * minScale;
            imageHeight = bh * minScale;
        }
        canvas.drawBitmap(bitmap, matrix, null);
    }

    //calculate the distance between two pointers that started a pinch gesture
    private double pinchSpan(MotionEvent event) {
        // Straight-line distance between pointers 0 and 1: gaps of 3 and 4 give 5.
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt((x * x) + (y * y));
    }

    //calculate the zoom focus, which is a point between the two pointers that started a pinch gesture
    private void updateFocus(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        // The midpoint of the two fingers is the focus that drawFitted holds in place while
        // scaling.
        focusX = (x1 + x2) / 2;
        focusY = (y1 + y2) / 2;
    }

    @Override//Said by Picasso
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setImageBitmap(bitmap);
    }

    @Override//Said by Picasso
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Log.e("DirtTracks", "bitmap failed---", e);
    }

    @Override//Said by Picasso
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);//the view itself is Picasso's target key, whatever bitmap it shows
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
