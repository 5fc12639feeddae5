// Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data): the data sets a
// LineChart draws, with their x range and the y range of each axis, kept up to date as entries
// are added and recomputed by notifyDataChanged.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets = new ArrayList<>();
    private float xMin, xMax, leftMin, leftMax, rightMin, rightMax;

    /**
     * Only an empty constructor exists here; MPAndroidChart's LineData also takes its data sets as
     * varargs or as a list.
     */
    public LineData() {
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** Null when there is no set at that index. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public void addDataSet(ILineDataSet dataSet) {
        dataSets.add(dataSet);
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            grow(dataSet.getEntryForIndex(i), dataSet.getAxisDependency());
        }
    }

    public boolean removeDataSet(ILineDataSet dataSet) {
        boolean removed = dataSets.remove(dataSet);
        if (removed) {
            notifyDataChanged();
        }
        return removed;
    }

    /** Removes every data set. */
    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(entry);
            grow(entry, set.getAxisDependency());
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Recomputes the ranges from every entry. */
    public void notifyDataChanged() {
        xMin = leftMin = rightMin = Float.MAX_VALUE;
        xMax = leftMax = rightMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                grow(set.getEntryForIndex(i), set.getAxisDependency());
            }
        }
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    /** Float.MAX_VALUE when no entry depends on that axis. */
    public float getYMin(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftMin : rightMin;
    }

    /** -Float.MAX_VALUE when no entry depends on that axis. */
    public float getYMax(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftMax : rightMax;
    }

    private void grow(Entry e, YAxis.AxisDependency axis) {
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
        if (axis == YAxis.AxisDependency.LEFT) {
            leftMin = Math.min(leftMin, e.getY());
            leftMax = Math.max(leftMax, e.getY());
        } else {
            rightMin = Math.min(rightMin, e.getY());
            rightMax = Math.max(rightMax, e.getY());
        }
    }
}
