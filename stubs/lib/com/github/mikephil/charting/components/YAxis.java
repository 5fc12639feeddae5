// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components): a vertical axis of
// a LineChart (left or right) and whether a line marks zero.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency side;
    private boolean drawZeroLine;

    /**
     * Only this constructor exists here, whereas MPAndroidChart's YAxis also has a no-argument one
     * that makes a left axis.
     */
    public YAxis(AxisDependency side) {
        this.side = side;
    }

    public AxisDependency getAxisDependency() {
        return side;
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }
}
