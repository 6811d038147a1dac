// Stand-in for MPAndroidChart's LineChart: a View that draws each data set of its LineData as a line
// (scaled to the view, left/right axis per data set) and reports the entry nearest to a touch.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {

    /**
     * Both y axes get five equal divisions of the exact range, labelled with one decimal; the
     * library instead chooses rounded label intervals.
     */
    private static final int GRID_LINES = 5;

    private LineData data;
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private String description = "Description";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;
    private boolean pinchZoom;
    private float phaseX = 1f;

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.selectionListener = l;
    }

    public void setDescription(String desc) {
        this.description = desc;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Kept only: this stand-in does not drag or scale. */
    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    /** Kept only: this stand-in does not drag or scale. */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    /** Kept only: this stand-in does not drag or scale. */
    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /** Kept only: this stand-in does not drag or scale. */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    /** When enabled, moving a finger over the chart keeps selecting the nearest entry. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    /** Draws the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    private boolean hasData() {
        return data != null && data.getXValCount() > 0 && !data.getDataSets().isEmpty();
    }

    private YAxis axisOf(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    /** {min, max} of an axis: its fixed limits, else the range of the data sets drawn against it. */
    private float[] rangeOf(YAxis axis) {
        // The range fits the data with no margin, so the highest and lowest points sit on the
        // frame. The library's y axes add 10 percent space above and below by default.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (axisOf(set) != axis || set.getEntryCount() == 0) continue;
            min = Math.min(min, set.getYMin());
            max = Math.max(max, set.getYMax());
        }
        if (axis.isAxisMinCustom()) min = axis.getAxisMinValue();
        if (axis.isAxisMaxCustom()) max = axis.getAxisMaxValue();
        if (min > max) return null;
        if (min == max) max = min + 1f;
        return new float[]{min, max};
    }

    private float xPixel(float xIndex) {
        int count = data.getXValCount();
        return count < 2 ? content.centerX() : content.left + content.width() * xIndex / (count - 1);
    }

    private float yPixel(float value, float[] range) {
        return content.bottom - content.height() * (value - range[0]) / (range[1] - range[0]);
    }

    private void applyText(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(component.getTextSize() * density);
        paint.setColor(component.getTextColor());
    }

    private void layoutContent() {
        float side = 40 * density;
        float bottom = (xAxis.getTextSize() + legend.getTextSize() + 16) * density;
        content.set(getPaddingLeft() + side, getPaddingTop() + 10 * density,
                getWidth() - getPaddingRight() - side, getHeight() - getPaddingBottom() - bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setTextSize(12 * density);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + 16 * density, paint);
            }
            return;
        }
        layoutContent();
        if (content.width() <= 0 || content.height() <= 0) return;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft);
        drawYAxis(canvas, axisRight);
        drawXAxis(canvas);
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, set);
        }
        drawHighlight(canvas);
        drawLegendAndDescription(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis) {
        float[] range = rangeOf(axis);
        if (range == null) return;
        boolean left = axis == axisLeft;
        float x = left ? content.left : content.right;
        paint.setStrokeWidth(density);
        if (axis.isDrawGridLinesEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            for (int i = 0; i <= GRID_LINES; i++) {
                float y = content.bottom - content.height() * i / GRID_LINES;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        if (axis.isDrawZeroLineEnabled() && range[0] < 0 && range[1] > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            float y = yPixel(0f, range);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        applyText(axis);
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? x - 4 * density : x + 4 * density;
        for (int i = 0; i <= GRID_LINES; i++) {
            float value = range[0] + (range[1] - range[0]) * i / GRID_LINES;
            float y = content.bottom - content.height() * i / GRID_LINES;
            canvas.drawText(String.format("%.1f", value), textX, y + paint.getTextSize() / 3, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        int count = data.getXValCount();
        applyText(xAxis);
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : data.getXVals()) widest = Math.max(widest, paint.measureText(label));
        float space = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("h");
        float step = count < 2 ? content.width() : content.width() / (count - 1);
        int every = Math.max(1, (int) Math.ceil(space / step));
        float y = content.bottom + paint.getTextSize() + 2 * density;
        for (int i = 0; i < count; i += every) {
            canvas.drawText(data.getXVals().get(i), xPixel(i), y, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        if (xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < count; i += every) {
                canvas.drawLine(xPixel(i), content.top, xPixel(i), content.bottom, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
    }

    /**
     * Only the line and its circles are drawn. Value labels, which the library draws beside every
     * entry unless turned off, never appear here.
     */
    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        float[] range = rangeOf(axisOf(set));
        if (range == null || set.getEntryCount() == 0) return;
        float lastX = phaseX * (data.getXValCount() - 1);
        Path path = new Path();
        boolean started = false;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() > lastX) break;
            float x = xPixel(e.getXIndex()), y = yPixel(e.getVal(), range);
            if (started) path.lineTo(x, y); else path.moveTo(x, y);
            started = true;
        }
        canvas.save();
        canvas.clipRect(content);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
        float radius = set.getCircleRadius() * density;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getXIndex() > lastX) break;
            float x = xPixel(e.getXIndex()), y = yPixel(e.getVal(), range);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor(i));
            canvas.drawCircle(x, y, radius, paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2, paint);
            }
        }
        canvas.restore();
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null || highlight.getDataSetIndex() >= data.getDataSetCount()) return;
        ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        Entry e = entryAt(set, highlight.getXIndex());
        float[] range = rangeOf(axisOf(set));
        if (e == null || range == null) return;
        float x = xPixel(e.getXIndex()), y = yPixel(e.getVal(), range);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getHighLightColor());
        paint.setStrokeWidth(density);
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        canvas.drawLine(content.left, y, content.right, y, paint);
    }

    private void drawLegendAndDescription(Canvas canvas) {
        applyText(legend);
        paint.setTextAlign(Paint.Align.LEFT);
        float size = paint.getTextSize();
        float y = getHeight() - getPaddingBottom() - 4 * density;
        float x = getPaddingLeft() + 4 * density;
        // Legend entries are drawn on one line from the bottom left, without the library's
        // wrapping or placement.
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() == null) continue;
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 2, y - size / 3, size / 2, paint);
            } else {
                canvas.drawRect(x, y - size, x + size, y, paint);
            }
            x += size * 1.5f;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel()) + size * 1.5f;
        }
        if (description != null && !description.isEmpty()) {
            paint.setTypeface(null);
            paint.setTextSize(9 * density);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - 4 * density, y, paint);
        }
    }

    private static Entry entryAt(ILineDataSet set, int xIndex) {
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getXIndex() - xIndex) < Math.abs(nearest.getXIndex() - xIndex)) {
                nearest = e;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasData()) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        // Selection starts on touch down here, while the library highlights only on a completed
        // single tap. Moves then keep reselecting when per-drag highlighting is on.
        if (action == MotionEvent.ACTION_DOWN
                || (action == MotionEvent.ACTION_MOVE && highlightPerDragEnabled)) {
            select(event.getX(), event.getY(), action == MotionEvent.ACTION_DOWN);
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** Selects the entry nearest to a touch point; tapping the selected entry again clears it. */
    private void select(float touchX, float touchY, boolean tap) {
        layoutContent();
        int count = data.getXValCount();
        int xIndex = count < 2 ? 0 : Math.round((touchX - content.left) / content.width() * (count - 1));
        xIndex = Math.max(0, Math.min(count - 1, xIndex));
        Highlight found = null;
        Entry foundEntry = null;
        float best = Float.MAX_VALUE;
        for (int d = 0; d < data.getDataSetCount(); d++) {
            ILineDataSet set = data.getDataSets().get(d);
            Entry e = entryAt(set, xIndex);
            float[] range = rangeOf(axisOf(set));
            if (e == null || range == null) continue;
            float distance = (float) Math.hypot(xPixel(e.getXIndex()) - touchX, yPixel(e.getVal(), range) - touchY);
            if (distance < best) {
                best = distance;
                found = new Highlight(e.getXIndex(), d);
                foundEntry = e;
            }
        }
        boolean same = found != null && highlight != null && found.getXIndex() == highlight.getXIndex()
                && found.getDataSetIndex() == highlight.getDataSetIndex();
        if (same && !tap) return;
        highlight = same ? null : found;
        invalidate();
        if (selectionListener == null) return;
        if (highlight == null) {
            selectionListener.onNothingSelected();
        } else {
            selectionListener.onValueSelected(foundEntry, highlight.getDataSetIndex(), highlight);
        }
    }
}
