/*
 * Narrows a list of shared routes to those whose name, owner name or description contains the
 * search text, ignoring case, and that have a positive srid. The filtered list is published into
 * MyApplication.sharedRoutes or MyApplication.otherSharedRoutes, chosen by searchMode, and handed
 * to the owning RouteListAdapter with the ad row turned off.
 */
package com.obvarex.android.dirttracks.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;

import java.util.ArrayList;
import java.util.List;

public class SharedRouteFilter extends Filter {
    private BaseAdapter adapter;
    private List<SharedRouteBean> routes;
    // Search Mode.
    // 1: group search
    // 2: all search
    private int searchMode;

    /**
     * Keeps a reference to the given list, so filtering reads it as it is at filter time.
     */
    public SharedRouteFilter(BaseAdapter routeAdapter,
                             List<SharedRouteBean> sharedRoutes,
                             int mode) {
        adapter = routeAdapter;
        routes = sharedRoutes;
        searchMode = mode;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        if (routes == null) {
            // Returns null rather than results when no list was given.
            return null;
        }

        FilterResults results = new FilterResults();
        // An empty query returns the original list object itself, with its full size.
        if (constraint == null || constraint.length() == 0) {
            // no filter
            results.values = routes;
            results.count = routes.size();
        } else {
            String filterString = constraint.toString().toLowerCase();
            List<SharedRouteBean> sharedRouteList = new ArrayList<>();

            for (int i = 0, l = routes.size(); i < l; i++) {
                SharedRouteBean route = routes.get(i);
                // All three text fields must be non-null for a route to be checked; routes with
                // srid 0 or below never match a non-empty query.
                if (route.getSrid() > 0
                        && (route.getRouteName().toLowerCase().contains(filterString)
                        || route.getMyName().toLowerCase().contains(filterString)
                        || route.getRouteDesc().toLowerCase().contains(filterString))) {
                    sharedRouteList.add(route);
                }
            }
            results.values = sharedRouteList;
            results.count = sharedRouteList.size();

            // searchMode affects only the log line while filtering.
            if (searchMode == 1) {
                Log.d("DirtTracks", "Group search results:" + results.count);
            } else if (searchMode == 2) {
                Log.d("DirtTracks", "All search results:" + results.count);
            }
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // searchMode decides which static list is replaced; any mode other than 1 or 2 publishes
        // nothing. The ad position is reset to -1, so the filtered rows contain no ad row.
        if (searchMode == 1) {
            MyApplication.sharedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) adapter).setRoutes(MyApplication.sharedRoutes);
            ((RouteListAdapter) adapter).setAdPosition(-1);
            adapter.notifyDataSetChanged();
        } else if (searchMode == 2) {
            MyApplication.otherSharedRoutes = (List<SharedRouteBean>) results.values;
            ((RouteListAdapter) adapter).setRoutes(MyApplication.otherSharedRoutes);
            ((RouteListAdapter) adapter).setAdPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }
}
