// Stand-in for MPAndroidChart: legend style and position (LineChart draws it below the chart).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        CIRCLE
    }

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    /**
     * No form until set, unlike MPAndroidChart, whose default form is SQUARE.
     */
    private LegendForm form;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public LegendForm getForm() {
        return form;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
