// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart, not served by
// Maven Central): the chart's description, which the code only switches off; this chart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
