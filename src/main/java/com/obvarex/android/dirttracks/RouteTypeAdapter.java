/*
 * Supplies route-type icons to a spinner-style list, one row per entry in the
 * route_type_icon_arrays resource array. getView and getDropDownView both build a new row on every
 * call, ignoring convertView, and set its icon from the resource id stored at that position.
 * getItem also inflates a new row and returns the view itself rather than a data value.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class RouteTypeAdapter extends BaseAdapter {
    
    private Context context;
    /**
     * Read for each row to get the icon resource id at a position; -1 is returned when an entry
     * holds no resource id.
     */
    private TypedArray iconArray;

    /**
     * Overwritten by every row that is built, so it refers only to the most recent row.
     */
    private ImageView iconView;

    public RouteTypeAdapter(Context context) {
        this.context = context;
        this.iconArray = this.context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);

    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return createRowView(position, convertView, parent);
    }

    @Override
    public int getCount() {

        return iconArray.length();
    }

    @Override
    public Object getItem(int position) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.route_type_row, null);
        iconView = (ImageView) v.findViewById(R.id.ivRouteTypeIcon);

        iconView.setImageResource(iconArray.getResourceId(position, -1));

        return v;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRowView(position, convertView, parent);
    }

    public View createRowView(int position, View convertView, ViewGroup parent) {
        // Passing the parent with false gives the row the parent's layout params without attaching
        // it, which the adapter view does itself.
        View v = LayoutInflater.from(this.context).inflate(R.layout.route_type_row, parent, false);
        iconView = (ImageView) v.findViewById(R.id.ivRouteTypeIcon);

        iconView.setImageResource(iconArray.getResourceId(position, -1));

        return v;
    }

}
