// Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart, not served by Maven
// Central): the chart draws one form and label per data set below the content when enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    /** The shape drawn before each label. */
    public enum LegendForm {
        SQUARE,
        LINE
    }

    private LegendForm mShape = LegendForm.SQUARE;

    public void setForm(LegendForm shape) {
        mShape = shape;
    }

    public LegendForm getForm() {
        return mShape;
    }
}
