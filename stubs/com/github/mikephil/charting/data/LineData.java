// Stand-in for MPAndroidChart: the x labels and the line data sets of a LineChart.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 8f;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void setValueTextColor(int color) {
        // Only stored here, unlike MPAndroidChart, which applies the colour to every data set.
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        // Only stored here, unlike MPAndroidChart, which applies the size to every data set.
        this.valueTextSize = size;
    }
}
