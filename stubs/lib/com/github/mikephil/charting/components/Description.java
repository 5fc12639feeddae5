// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components): the chart's
// description, which the app only turns off; this LineChart draws none.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * Read by nothing here, so turning it off changes nothing, while MPAndroidChart draws the
     * description text when enabled.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
