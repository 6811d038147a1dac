/*
 * Draws a trip's elevation and speed as two lines over a shared x axis, each line scaled to its
 * own min and max within the visible window. Points arrive through addDataPoints and are kept as
 * copies. onDraw finds the x range of the newest 1/zoomLevel of the points and calls drawSeries
 * once for each value; the elevation call also gives the spot for the red pointer. The zoom and
 * pointer setters only change state and ask for a redraw.
 */
package com.obvarex.android.dirttracks.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live chart of the trip being recorded: elevation (left scale) and speed (right scale) against
 * the first value of each point, elapsed time or distance. Each point is double[3] {x, elevation,
 * speed}; values that are NaN are left out of the lines. Zooming in shows the newest 1/zoomLevel
 * of the trip.
 */
public class TripChartView extends View {
    private static final int MAX_ZOOM_LEVEL = 8;
    private static final int ELEVATION_COLOR = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int SPEED_COLOR = Color.rgb(0x21, 0x96, 0xF3);
    /**
     * Kept in arrival order; the x range in onDraw takes the first and last x values in this order
     * as the trip's start and end.
     */
    private final ArrayList<double[]> points = new ArrayList<double[]>();
    private final String elevationUnit, speedUnit;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int zoomLevel = 1;
    private boolean showPointer;

    public TripChartView(Context context, boolean metricUnits) {
        super(context);
        elevationUnit = metricUnits ? "m" : "ft";
        speedUnit = metricUnits ? "km/h" : "mph";
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.WHITE);
    }

    /** Copies each point: the caller clears its list after handing it over. */
    public void addDataPoints(List<double[]> newPoints) {
        for (double[] point : newPoints) {
            points.add(point.clone());
        }
    }

    public void clearDataPoints() {
        points.clear();
    }

    /** Back to the whole trip, with no pointer. */
    public void resetView() {
        zoomLevel = 1;
        showPointer = false;
        invalidate();
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel++;
            invalidate();
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel--;
            invalidate();
        }
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM_LEVEL;
    }

    public boolean canZoomOut() {
        return zoomLevel > 1;
    }

    /** The pointer marks the newest point. */
    public void setShowPointer(boolean showPointer) {
        this.showPointer = showPointer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes scale with screen density: the text size is 12dp, and the plot box is inset by
        // three text sizes at the sides for the range labels, one and a half at the top for the
        // unit labels, and one at the bottom.
        float textSize = 12 * density, margin = 3 * textSize;
        float left = margin, right = getWidth() - margin, top = textSize * 1.5f, bottom = getHeight() - textSize;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(ELEVATION_COLOR);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(elevationUnit, 0, textSize, paint);
        paint.setColor(SPEED_COLOR);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(speedUnit, getWidth(), textSize, paint);

        // x range: the newest 1/zoomLevel of the points that have an x value
        double firstX = Double.NaN, lastX = Double.NaN;
        for (double[] point : points) {
            if (Double.isNaN(point[0])) continue;
            if (Double.isNaN(firstX)) firstX = point[0];
            lastX = point[0];
        }
        // Only the frame and unit labels are drawn when no point has an x value or the view is too
        // narrow for a plot box.
        if (Double.isNaN(firstX) || right <= left) return;
        // For example, x from 0 to 800 at zoom level 4 gives minX 800 - 800/4 = 600, so only
        // points with x of 600 or more are drawn.
        double minX = lastX - (lastX - firstX) / zoomLevel;
        // The pointer follows the elevation line, so with no elevation in the window no pointer is
        // drawn.
        double[] pointer = drawSeries(canvas, 1, ELEVATION_COLOR, minX, lastX, left, right, top, bottom, true);
        drawSeries(canvas, 2, SPEED_COLOR, minX, lastX, left, right, top, bottom, false);
        if (showPointer && pointer != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle((float) pointer[0], (float) pointer[1], 4 * density, paint);
        }
    }

    /**
     * Draws one value of the points in [minX, maxX] scaled to its own range, with that range's
     * bounds as labels on the left or right. Returns the screen position of the last point drawn.
     */
    private double[] drawSeries(Canvas canvas, int index, int color, double minX, double maxX,
                                float left, float right, float top, float bottom, boolean labelsLeft) {
        double min = Double.NaN, max = Double.NaN;
        for (double[] point : points) {
            if (Double.isNaN(point[0]) || point[0] < minX || Double.isNaN(point[index])) continue;
            if (Double.isNaN(min) || point[index] < min) min = point[index];
            if (Double.isNaN(max) || point[index] > max) max = point[index];
        }
        if (Double.isNaN(min)) return null;
        // A flat series, where max equals min, uses a range of 1, so the line sits on the bottom
        // edge instead of dividing by zero; the same holds for a window with a single x.
        double range = max > min ? max - min : 1;
        double xRange = maxX > minX ? maxX - minX : 1;
        Path path = new Path();
        double[] last = null;
        for (double[] point : points) {
            if (Double.isNaN(point[0]) || point[0] < minX || Double.isNaN(point[index])) continue;
            // Example: with minX 600, xRange 200 and a plot 400 pixels wide starting at 36, an x
            // of 700 maps to 36 + 100/200 * 400 = 236. The y value is flipped so that larger
            // values go up.
            float x = (float) (left + (point[0] - minX) / xRange * (right - left));
            float y = (float) (bottom - (point[index] - min) / range * (bottom - top));
            if (last == null) path.moveTo(x, y);
            else path.lineTo(x, y);
            last = new double[]{x, y};
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = labelsLeft ? left - 2 : right + 2;
        // The labels are the rounded bounds of the visible part of the series, not of the whole
        // trip.
        canvas.drawText(String.valueOf(Math.round(max)), labelX, top + paint.getTextSize(), paint);
        canvas.drawText(String.valueOf(Math.round(min)), labelX, bottom, paint);
        return last;
    }
}
