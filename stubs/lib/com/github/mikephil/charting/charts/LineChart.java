// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): a View that draws
// the data sets of its LineData as lines with a circle and the value at each entry, a left and a
// right y axis, an x axis with formatted labels, and a legend. At most
// setVisibleXRangeMaximum x units show at a time; a horizontal drag scrolls, a tap selects the
// nearest entry and tells the OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {

    private static final float TOP_SPACE = 0.1f;       // headroom above the highest value

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description description = new Description();
    private OnChartValueSelectedListener selectionListener;
    private boolean drawGridBackground = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;

    // ranges taken from the data at the last notifyDataSetChanged
    private float xMin, xMax;
    private final float[] leftRange = {0f, 1f};
    private final float[] rightRange = {0f, 1f};
    private float viewLeft;                             // x value at the left edge of the plot

    private Highlight highlight;
    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final DecimalFormat valueFormat = new DecimalFormat("#.#");
    private final float density;
    private final int touchSlop;
    private float downX, lastX;
    private boolean dragged;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public Description getDescription() {
        return description;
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

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Takes the data's current ranges; changes to the data show only after this. */
    public void notifyDataSetChanged() {
        boolean empty = data == null || data.getEntryCount() == 0;
        xMin = empty ? 0f : data.getXMin();
        xMax = empty ? 0f : data.getXMax();
        yRange(axisLeft, leftRange);
        yRange(axisRight, rightRange);
        viewLeft = clampLeft(viewLeft);
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        viewLeft = clampLeft(viewLeft);
        invalidate();
    }

    /**
     * Scrolls so that xValue is at the left edge (as far as the data reaches). The whole y range is
     * always in view, so yValue and axis have no vertical position to move to.
     */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        viewLeft = clampLeft(xValue);
        invalidate();
    }

    private void yRange(YAxis axis, float[] range) {
        Float fixedMin = axis.getAxisMinimum();
        float min = data == null ? Float.MAX_VALUE : data.getYMin(axis.getAxisDependency());
        float max = data == null ? -Float.MAX_VALUE : data.getYMax(axis.getAxisDependency());
        if (min > max) {                                // no entry on this axis
            min = fixedMin != null ? fixedMin : 0f;
            max = min + 1f;
        } else if (fixedMin != null) {
            min = fixedMin;
        }
        // Headroom goes only above the values here: values 0 to 10 give the range 0 to 11.
        // MPAndroidChart's YAxis by default also leaves 10% below the lowest value when no minimum
        // is fixed.
        max = max <= min ? min + 1f : max + (max - min) * TOP_SPACE;
        range[0] = min;
        range[1] = max;
    }

    private float visibleWidth() {
        float width = Math.min(xMax - xMin, visibleXRangeMaximum);
        return width > 0 ? width : 1f;
    }

    private float clampLeft(float left) {
        return Math.max(xMin, Math.min(left, Math.max(xMin, xMax - visibleWidth())));
    }

    private float xPix(float x) {
        float pad = 12 * density;
        return content.left + pad + (x - viewLeft) / visibleWidth() * (content.width() - 2 * pad);
    }

    private float yPix(float y, float[] range) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height();
    }

    private float[] rangeOf(ILineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? leftRange : rightRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelSize = 10 * density;
        paint.setTextSize(labelSize);
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            // Shows "No data" when there is no data or no entry. MPAndroidChart shows its settable
            // no-data text, "No chart data available." by default, and only when no data is set at
            // all; empty data still gets axes there.
            canvas.drawText("No data", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float gap = 6 * density;
        float textHeight = paint.descent() - paint.ascent();
        float[] leftLabels = axisLeft.computeLabels(leftRange[0], leftRange[1], 0f);
        float[] rightLabels = axisRight.computeLabels(rightRange[0], rightRange[1], 0f);
        float xLabelHeight = xAxis.isEnabled() ? textHeight + gap : 0f;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float legendHeight = textHeight + 2 * gap;
        content.set(getPaddingLeft() + (axisLeft.isEnabled() ? labelWidth(axisLeft, leftLabels) + gap : gap),
                getPaddingTop() + (xBottom ? 0f : xLabelHeight) + 2 * gap,
                getWidth() - getPaddingRight() - (axisRight.isEnabled() ? labelWidth(axisRight, rightLabels) + gap : gap),
                getHeight() - getPaddingBottom() - legendHeight - (xBottom ? xLabelHeight : 0f));
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, leftLabels, leftRange);
        drawYAxis(canvas, axisRight, rightLabels, rightRange);
        drawXAxis(canvas, xBottom, textHeight);

        canvas.save();
        canvas.clipRect(content.left, getPaddingTop(), content.right, content.bottom + gap);
        List<ILineDataSet> sets = data.getDataSets();
        for (ILineDataSet set : sets) {
            drawSet(canvas, set);
        }
        if (highlight != null && highlight.getDataSetIndex() < sets.size()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(sets.get(highlight.getDataSetIndex()).getHighLightColor());
            float x = xPix(highlight.getX());
            // Only a vertical highlight line is drawn here, while MPAndroidChart's line charts by
            // default also draw a horizontal one through the selected value.
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        canvas.restore();

        // legend on the left of the bottom line
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = getHeight() - getPaddingBottom() - gap - paint.descent();
        float x = getPaddingLeft() + gap;
        for (ILineDataSet set : sets) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, baseline - labelSize * 0.8f, x + labelSize * 0.8f, baseline, paint);
            x += labelSize * 0.8f + gap / 2;
            paint.setColor(Color.BLACK);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + gap * 2;
        }
    }

    private float labelWidth(YAxis axis, float[] labels) {
        float width = 0f;
        for (float value : labels) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(value)));
        }
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] labels, float[] range) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float gap = 6 * density;
        paint.setStrokeWidth(density / 2);
        for (float value : labels) {
            float y = yPix(value, range);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(axis.getFormattedLabel(value), left ? content.left - gap / 2 : content.right + gap / 2,
                    y - (paint.ascent() + paint.descent()) / 2, paint);
        }
        paint.setColor(Color.GRAY);
        if (axis.isDrawZeroLineEnabled() && range[0] <= 0f && range[1] >= 0f) {
            paint.setStrokeWidth(density);
            canvas.drawLine(content.left, yPix(0f, range), content.right, yPix(0f, range), paint);
        }
        paint.setStrokeWidth(density);
        float x = left ? content.left : content.right;
        canvas.drawLine(x, content.top, x, content.bottom, paint);
    }

    private void drawXAxis(Canvas canvas, boolean bottom, float textHeight) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float gap = 6 * density;
        paint.setStrokeWidth(density / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = bottom ? content.bottom + gap / 2 - paint.ascent() : content.top - gap / 2 - paint.descent();
        for (float value : xAxis.computeLabels(viewLeft, viewLeft + visibleWidth(), 1f)) {
            float x = xPix(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.getFormattedLabel(value), x, baseline, paint);
        }
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        float y = bottom ? content.bottom : content.top;
        canvas.drawLine(content.left, y, content.right, y, paint);
    }

    private void drawSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        float[] range = rangeOf(set);
        path.reset();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                path.moveTo(xPix(e.getX()), yPix(e.getY(), range));
            } else {
                path.lineTo(xPix(e.getX()), yPix(e.getY(), range));
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * density);
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * density);
        float radius = set.getCircleRadius() * density;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xPix(e.getX());
            float y = yPix(e.getY(), range);
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius, paint);
            paint.setColor(set.getValueTextColor());
            canvas.drawText(valueFormat.format(e.getY()), x, y - radius - 2 * density, paint);
        }
        paint.setTextSize(10 * density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || data.getEntryCount() == 0) {
            return super.onTouchEvent(event);
        }
        // Only a one-finger drag and a tap are handled here, whereas MPAndroidChart by default
        // also zooms on pinch and double tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged |= Math.abs(event.getX() - downX) > touchSlop;
                if (dragged && content.width() > 24 * density) {
                    float unit = (content.width() - 24 * density) / visibleWidth();
                    viewLeft = clampLeft(viewLeft - (event.getX() - lastX) / unit);
                    invalidate();
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    select(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Selects the entry drawn nearest to (x, y), if one is within 48dp. */
    private void select(float x, float y) {
        Entry best = null;
        int bestSet = -1;
        // A tap must land within 48dp of an entry here, while MPAndroidChart's default maximum
        // highlight distance is 500dp.
        float bestDistance = 48 * density;
        List<ILineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = (float) Math.hypot(xPix(e.getX()) - x, yPix(e.getY(), rangeOf(set)) - y);
                if (distance < bestDistance) {
                    best = e;
                    bestSet = s;
                    bestDistance = distance;
                }
            }
        }
        // A tap on the entry already highlighted selects it again here, whereas in MPAndroidChart
        // it clears the highlight and calls onNothingSelected.
        highlight = best == null ? null : new Highlight(best.getX(), best.getY(), bestSet);
        invalidate();
        if (selectionListener != null) {
            if (best != null) {
                selectionListener.onValueSelected(best, highlight);
            } else {
                selectionListener.onNothingSelected();
            }
        }
    }
}
