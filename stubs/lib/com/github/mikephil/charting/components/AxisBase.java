// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components): what the axes
// of a LineChart share: shown or not, how many labels, grid lines, a fixed minimum, the formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {

    private boolean enabled = true;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean drawGridLines = true;
    private Float axisMinimum;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** With force, exactly count labels evenly spread; else about count labels at round steps. */
    public void setLabelCount(int count, boolean force) {
        // Only the lower bound is enforced here, whereas MPAndroidChart also caps the label count
        // at 25.
        this.labelCount = Math.max(2, count);
        this.forceLabels = force;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    /** The fixed minimum, or null for the data's own minimum. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        // Always at most one decimal here, while MPAndroidChart's default formatter picks its
        // digits from the label step.
        return new DecimalFormat("#.#").format(value);
    }

    /** Label positions from min to max, no step under minStep (0 for none). */
    public float[] computeLabels(float min, float max, float minStep) {
        float range = max - min;
        if (range <= 0) {
            return new float[]{min};
        }
        if (forceLabels) {
            float[] labels = new float[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labels[i] = min + range * i / (labelCount - 1);
            }
            return labels;
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * (raw <= magnitude ? 1 : raw <= 2 * magnitude ? 2 : raw <= 5 * magnitude ? 5 : 10);
        step = Math.max(step, minStep);
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step + 1e-6) + 1;
        float[] labels = new float[Math.max(n, 0)];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (float) (first + i * step);
        }
        return labels;
    }
}
