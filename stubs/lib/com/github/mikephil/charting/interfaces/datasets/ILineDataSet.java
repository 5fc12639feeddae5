// Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting.interfaces.datasets):
// what LineData and LineChart read from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /**
     * Returns nothing here, whereas MPAndroidChart's addEntry returns a boolean.
     */
    void addEntry(Entry entry);

    String getLabel();

    int getColor();

    int getCircleColor();

    int getHighLightColor();

    float getLineWidth();

    float getCircleRadius();

    float getValueTextSize();

    int getValueTextColor();

    YAxis.AxisDependency getAxisDependency();
}
