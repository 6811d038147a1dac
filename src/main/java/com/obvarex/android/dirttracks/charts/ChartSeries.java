package com.obvarex.android.dirttracks.charts;

import java.util.List;

/**
 * One data line of an MAChart: its values in order, drawn in one colour.
 */
public class ChartSeries {
    private String title;
    private int color;
    private List<Float> data;

    public ChartSeries() {
    }

    public void setTitle(String title) { this.title = title;}
    public String getTitle() { return this.title;}

    public void setColor(int color) { this.color = color;}
    public int getColor() { return this.color;}

    public void setData(List<Float> data) { this.data = data;}
    public List<Float> getData() { return this.data;}
}
