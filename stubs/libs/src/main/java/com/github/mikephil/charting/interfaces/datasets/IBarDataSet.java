// Stand-in for MPAndroidChart's IBarDataSet (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): a data set drawn as bars.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
