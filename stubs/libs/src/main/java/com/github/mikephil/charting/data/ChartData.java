// Stand-in for MPAndroidChart's ChartData (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): the data sets of one kind and the lowest and highest values over them, per axis.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    protected List<T> mDataSets;

    public ChartData() {
        mDataSets = new ArrayList<>();
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (IDataSet<? extends Entry> set : allDataSets()) {
            if (set != null) {
                count += set.getEntryCount();
            }
        }
        return count;
    }

    private List<? extends IDataSet<? extends Entry>> nonEmpty() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        for (IDataSet<? extends Entry> set : allDataSets()) {
            if (set != null && set.getEntryCount() > 0) {
                sets.add(set);
            }
        }
        return sets;
    }

    /** Every data set drawn from this data, in drawing order. */
    public List<? extends IDataSet<? extends Entry>> allDataSets() {
        return mDataSets;
    }

    /**
     * Worked out again on each call, and 0 when no data set has entries; MPAndroidChart caches
     * these bounds in calcMinMax, and with no data there getYMin keeps Float.MAX_VALUE and getYMax
     * keeps -Float.MAX_VALUE.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            min = Math.min(min, set.getYMin());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            max = Math.max(max, set.getYMax());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            min = Math.min(min, set.getXMin());
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            max = Math.max(max, set.getXMax());
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    /** Whether any non-empty data set depends on that axis. */
    public boolean hasDataFor(YAxis.AxisDependency axis) {
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            if (set.getAxisDependency() == axis) {
                return true;
            }
        }
        return false;
    }

    /** Lowest y of the data sets on that axis. */
    public float getYMin(YAxis.AxisDependency axis) {
        // With no non-empty data set on that axis this gives 0, whereas MPAndroidChart falls back
        // to the other axis's bound.
        float min = Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            if (set.getAxisDependency() == axis) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    /** Highest y of the data sets on that axis. */
    public float getYMax(YAxis.AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : nonEmpty()) {
            if (set.getAxisDependency() == axis) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
