// Stand-in for MPAndroidChart: the x axis (labels drawn at the bottom).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private int spaceBetweenLabels = 4;
    /**
     * Defaults to BOTTOM here, unlike MPAndroidChart's XAxis, which defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    /** Space, in characters, kept free between two x labels. */
    public void setSpaceBetweenLabels(int characters) {
        this.spaceBetweenLabels = characters;
    }

    public void setPosition(XAxisPosition pos) {
        this.position = pos;
    }
}
