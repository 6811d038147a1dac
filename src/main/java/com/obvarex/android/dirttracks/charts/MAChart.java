package com.obvarex.android.dirttracks.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Line chart on a grid, inflated from a layout. The plot area is the view less the axis margins.
 * "Latitude" lines are the horizontal grid lines with the Y-axis titles, "longitude" lines the
 * vertical ones with the X-axis titles; both title lists are spread evenly over their axis.
 * Each series puts maxPointNum points across the width and is scaled from minValue (bottom) to
 * maxValue (top); the average speed is a dashed line on the same scale.
 */
public class MAChart extends View {
    private float maxValue, minValue, averageSpeed;
    private int backgroundColor = Color.WHITE, axisXColor = Color.BLACK, axisYColor = Color.BLACK,
            borderColor = Color.BLACK, longitudeFontColor = Color.BLACK, latitudeFontColor = Color.BLACK,
            latitudeColor = Color.GRAY, longitudeColor = Color.GRAY;
    private float axisMarginTop, axisMarginRight, axisMarginLeft, axisMarginBottom;
    private List<String> axisYTitles, axisXTitles;
    private int longitudeFontSize = 24, latitudeFontSize = 24;
    private int maxPointNum;
    private boolean displayAxisXTitle, displayAxisYTitle, displayLatitude, displayLongitude;
    private List<ChartSeries> lineData;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;

    public MAChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineWidth = 2 * context.getResources().getDisplayMetrics().density;
    }

    public void setMaxValue(float maxValue) { this.maxValue = maxValue;}
    public void setMinValue(float minValue) { this.minValue = minValue;}
    public void setAverageSpeed(float averageSpeed) { this.averageSpeed = averageSpeed;}
    public void setBackgroudColor(int color) { this.backgroundColor = color;}
    public void setAxisXColor(int color) { this.axisXColor = color;}
    public void setAxisYColor(int color) { this.axisYColor = color;}
    public void setBorderColor(int color) { this.borderColor = color;}
    public void setLongtitudeFontColor(int color) { this.longitudeFontColor = color;}
    public void setLatitudeFontColor(int color) { this.latitudeFontColor = color;}
    public void setAxisMarginTop(float margin) { this.axisMarginTop = margin;}
    public void setAxisMarginRight(float margin) { this.axisMarginRight = margin;}
    public void setAxisMarginLeft(float margin) { this.axisMarginLeft = margin;}
    public void setAxisMarginBottom(float margin) { this.axisMarginBottom = margin;}
    public void setAxisYTitles(List<String> titles) { this.axisYTitles = titles;}
    public void setAxisXTitles(List<String> titles) { this.axisXTitles = titles;}
    public void setLongtitudeFontSize(int size) { this.longitudeFontSize = size;}
    public void setLatitudeFontSize(int size) { this.latitudeFontSize = size;}
    public void setLatitudeColor(int color) { this.latitudeColor = color;}
    public void setLongitudeColor(int color) { this.longitudeColor = color;}
    public void setMaxPointNum(int maxPointNum) { this.maxPointNum = maxPointNum;}
    public void setDisplayAxisXTitle(boolean display) { this.displayAxisXTitle = display;}
    public void setDisplayAxisYTitle(boolean display) { this.displayAxisYTitle = display;}
    public void setDisplayLatitude(boolean display) { this.displayLatitude = display;}
    public void setDisplayLongitude(boolean display) { this.displayLongitude = display;}

    /** Set last by the caller, after the scale and the titles: draws the chart again. */
    public void setLineData(List<ChartSeries> lineData) {
        this.lineData = lineData;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        float left = axisMarginLeft, top = axisMarginTop;
        float right = getWidth() - axisMarginRight, bottom = getHeight() - axisMarginBottom;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setPathEffect(null);
        paint.setColor(borderColor);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);

        // horizontal grid with the y titles, first title at the bottom
        if (axisYTitles != null && axisYTitles.size() > 0) {
            int n = axisYTitles.size();
            float step = n > 1 ? (bottom - top) / (n - 1) : 0;
            for (int i = 0; i < n; i++) {
                float y = bottom - i * step;
                if (displayLatitude) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(latitudeColor);
                    canvas.drawLine(left, y, right, y, paint);
                }
                if (displayAxisYTitle) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(latitudeFontColor);
                    paint.setTextSize(latitudeFontSize);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(axisYTitles.get(i), left - 4, y + latitudeFontSize / 3f, paint);
                }
            }
        }
        // vertical grid with the x titles, first title at the left edge
        if (axisXTitles != null && axisXTitles.size() > 0) {
            int n = axisXTitles.size();
            float step = (right - left) / n;
            for (int i = 0; i < n; i++) {
                float x = left + i * step;
                if (displayLongitude) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(longitudeColor);
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                if (displayAxisXTitle) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(longitudeFontColor);
                    paint.setTextSize(longitudeFontSize);
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(axisXTitles.get(i), x + 2, bottom + longitudeFontSize, paint);
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axisXColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(axisYColor);
        canvas.drawLine(left, top, left, bottom, paint);

        if (lineData == null || maxPointNum <= 0) return;
        float pointWidth = (right - left) / maxPointNum;
        paint.setStrokeWidth(lineWidth);
        if (averageSpeed >= minValue && averageSpeed <= maxValue) {
            paint.setColor(axisYColor);
            paint.setPathEffect(new DashPathEffect(new float[]{4 * lineWidth, 2 * lineWidth}, 0));
            float y = valueToY(averageSpeed, top, bottom);
            canvas.drawLine(left, y, right, y, paint);
            paint.setPathEffect(null);
        }
        for (ChartSeries series : lineData) {
            List<Float> data = series.getData();
            if (data == null || data.isEmpty()) continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(series.getColor());
            Path path = new Path();
            for (int i = 0; i < data.size() && i < maxPointNum; i++) {
                float x = left + (i + 0.5f) * pointWidth;
                float y = valueToY(data.get(i), top, bottom);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
            if (series.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(latitudeFontSize);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(series.getTitle(), right - 4, top + latitudeFontSize, paint);
            }
        }
    }

    /** A flat range (max equal to min) puts its values in the middle of the plot area. */
    private float valueToY(float value, float top, float bottom) {
        if (maxValue <= minValue) return (top + bottom) / 2;
        return bottom - (value - minValue) / (maxValue - minValue) * (bottom - top);
    }
}
