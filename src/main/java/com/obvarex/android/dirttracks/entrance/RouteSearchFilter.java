/*
 * Narrows a list of MyRouteBean for search by case-insensitive substring match on route name or
 * description. The result is pushed into a RouteListAdapter2 and into MyApplication.myRoutes.
 */
package com.obvarex.android.dirttracks.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.bean.MyRouteBean;

import java.util.ArrayList;
import java.util.List;

public class RouteSearchFilter extends Filter {
    private List<MyRouteBean> routes;
    private BaseAdapter adapter;
    /**
     * Fixed at construction; filtering scans only this many items, even if the list grows later.
     */
    private int routeCount;

    public RouteSearchFilter(BaseAdapter adapter, List<MyRouteBean> routes) {
        this.adapter = adapter;
        this.routes = routes;
        routeCount = this.routes.size();
    }

    @Override
    protected FilterResults performFiltering(CharSequence contraint) {
        if (routes == null) return null;

        FilterResults results = new FilterResults();
        // An empty or null query returns the whole list, including items with lid 0 or below,
        // which a non-empty query always skips.
        if (contraint != null && contraint.length() != 0) {
            String cons = contraint.toString().toLowerCase();

            List<MyRouteBean> filtereds = new ArrayList<>();
            for(int i = 0; i < routeCount; i++) {
                MyRouteBean route = routes.get(i);
                if (route.getLid() > 0) {
                    if (route.getRouteName().toLowerCase().contains(cons) || route.getRouteDesc().toLowerCase().contains(cons)){
                        filtereds.add(route);
                    }
                }
            }
            results.values = filtereds;
            results.count = filtereds.size();
            Log.d("DirtTracks", "MyRoute search results:" + results.count);
        } else {
            results.values = routes;
            results.count = routes.size();
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
        // Any other adapter type is ignored. -1 hides the ad row while results are shown.
        if (adapter instanceof RouteListAdapter2) {
            // The filtered list replaces MyApplication.myRoutes, so any code indexing that list by
            // position sees the filtered order.
            MyApplication.myRoutes = (List<MyRouteBean>) results.values;
            ((RouteListAdapter2)adapter).setRoutes(MyApplication.myRoutes);
            ((RouteListAdapter2) adapter).setAdPosition(-1); //hide ad row
            adapter.notifyDataSetChanged();
        }
    }
}
