/*
 * Drives the route and marker lists of a tab panel in MainActivity4, loading recent routes and
 * markers from a fixed start time up to now from TrackDatabase, and keeps each list's selection
 * flags in step with what is drawn on the map. Selecting a route posts a message to a weakly held
 * handler, which then selects every marker in the route's time span and draws and caches the
 * route's track in routeTrackMap; deselecting reverses both. A marker's selection is kept in three
 * places: the bean's selected flag, the row background, and an entry in markerOverlays, which
 * pairs each drawn Marker with its id. reload must run before most public methods, since they use
 * routes, markers and the adapters it creates.
 */
package com.obvarex.android.dirttracks.record;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RouteDrawer;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.io.kml.KmlWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteMarkerPanel {
    /**
     * Message codes handled by dispatchMessage; any other what value is only logged.
     */
    private final int msgRouteSelected = 301;
    private final int msgRouteDeselected = 302;

    /**
     * Joins marker ids in the preference string written by saveSelectedMarkerIds and splits it
     * again in restoreSelectedMarkers.
     */
    private final static String idSeparator = ";";
    private RouteListAdapter routeAdapter;
    private MarkerListAdapter markerAdapter;
    private MainActivity4 activity;
    /**
     * Tracks drawn for selected routes, keyed by route lid; loadRoutes replaces it with an empty
     * map each time it runs.
     */
    private Map<Long, RouteDrawer> routeTrackMap;
    private MarkerIdMap markerOverlays;
    private MyRouteBean selectedRoute = null;
    private MarkerBean selectedMarker;
    private ArrayList<MyRouteBean> routes = null;
    private List<MarkerBean> markers;
    /**
     * Together with selectedMarkerIndex and selectedMarker, records the marker last clicked, saved
     * or acted on; the rename, delete and query methods below use these, so a marker must have
     * been chosen first.
     */
    private long selectedMarkerId;
    private int currentViewId = -1; // id of the currently selected tab view
    private int selectedMarkerIndex = -1;
    private TextView emptyHintView;
    private TrackDatabase dataStore;
    private LinearLayout routeListLayout;
    private LinearLayout markerListLayout;
    private ListView routeListView;
    private ListView markerListView;
    private Intent intent; // this intent is to call the route actions activity
    private CheckBox gotoMapCheckBox;

/**
 * @param dataStore the database to get route and marker data
 */

    RouteMarkerPanel(MainActivity4 activity, TrackDatabase dataStore) {

        this.activity = activity;
        this.dataStore = dataStore;

        this.intent = new Intent(this.activity, LongPressRouteListActivity.class);

        routeListLayout = (LinearLayout) this.activity.findViewById(R.id.llRouteList);
        markerListLayout = (LinearLayout) this.activity.findViewById(R.id.llMarkerList);
        routeListView = (ListView) this.activity.findViewById(R.id.lvRouteList);
        markerListView = (ListView) this.activity.findViewById(R.id.lvMarkerList);
        emptyHintView = (TextView) this.activity.findViewById(R.id.tvHintOfNothing);
        gotoMapCheckBox = (CheckBox) this.activity.findViewById(R.id.cbxGotoMap);
        // performClick toggles the box and runs its click listener, so the box starts in the
        // opposite state to the one the layout gives it; while it is checked, selecting a route
        // also switches to the map.
        gotoMapCheckBox.performClick();

        // startTime is the lower bound that loadMarkers passes to listMarkers; startTimeString is
        // a static constant, so it is already set when this runs.
        startTime = DirtUtils.parseTimestamp(startTimeString);
        setRouteItemClickListener();
        setMarkerItemClickListener();

    }

    /**
     * Runs on the handler's thread after a click has posted the message, so selectedRoute is read
     * when the message is handled, not when it was sent. On select it marks the route's markers
     * first and then draws the track; on deselect it drops the track before unmarking the markers.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case msgRouteSelected:
                setMarkersSelectedInRange(true, selectedRoute.getBeginTime(), selectedRoute.getEndTime());
                cacheSelectedRoute();
                break;
            case msgRouteDeselected:
                releaseSelectedRouteTrack();
                setMarkersSelectedInRange(false, selectedRoute.getBeginTime(), selectedRoute.getEndTime());
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + msg.what);
        }
    }

    /**
     * Holds the panel only through a WeakReference, so queued messages do not keep the panel
     * reachable; once the panel is collected, messages are logged and dropped.
     */
    private static class WeakMessageHandler extends android.os.Handler {
        private final WeakReference panelRef;

        WeakMessageHandler(RouteMarkerPanel panel) {
            panelRef = new WeakReference(panel);
        }

        @Override
        public void handleMessage(Message msg) {
            RouteMarkerPanel panel = (RouteMarkerPanel) panelRef.get();
            if (panel != null) {
                panel.dispatchMessage(msg);
            } else {
                Log.e("DirtTracks", "RLML: WeakReference is GCed====");
            }
        }
    }

    /**
     * Created during field initialisation, before the constructor body runs, on the thread that
     * builds the panel; the no-argument Handler constructor needs that thread to have a Looper.
     */
    private final Handler handler = new WeakMessageHandler(this);

    /**
     * Rebuilds both lists and their adapters from the database; it does not clear existing
     * selections, which is why reloadAll clears them first.
     */
    public void reload() {
        loadRoutes();
        loadMarkers();
    }

    private void setRouteItemClickListener() {
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (routes == null || routes.size() <= 0) {
                    return;
                }

                if (position < routes.size()) {

                    // A click toggles: a selected route is deselected and its track and markers
                    // are cleared; otherwise the route is selected, highlighted and drawn.
                    selectedRoute = routes.get(position);

                    // Clears the application-wide current route on every route click, whether it
                    // selects or deselects.
                    MyApplication.currentRoute = null;

                    if (selectedRoute.getSelected()) {

                        selectedRoute.setSelected(false);
                        view.setBackgroundResource(0);
                        // The track and marker work is posted rather than done here, so the click
                        // returns before the database query in setMarkersSelectedInRange runs.
                        handler.sendEmptyMessage(msgRouteDeselected);

                    } else {

                        selectedRoute.setSelected(true);
                        view.setBackgroundResource(R.color.route_marker_row_clicked_background);
                        handler.sendEmptyMessage(msgRouteSelected);

                        if (gotoMapCheckBox.isChecked()) {
                            activity.gotoMap();
                        }

                    }
                }
            }

        });
    }

    /**
     * The map is reset before the database check, so even with a closed store the old tracks are
     * dropped from the map without being reset, while routes and the adapter keep their earlier
     * values.
     */
    private void loadRoutes() {
        routeTrackMap = new HashMap<Long, RouteDrawer>();

        if (dataStore == null || !dataStore.isOpen()) {
            return;
        }
        // The number of recent routes to list comes from an app setting read through DirtUtils.
        int count = DirtUtils.getRouteDisplayNumber(activity);
        routes = dataStore.listRecentRoutes(count);
        routeAdapter = new RouteListAdapter(activity, routes, true);
        routeListView.setAdapter(routeAdapter);
    }

    /**
     * Looks up every marker stored between beginTime and endTime and sets the same flag on each
     * matching bean in markers, matched by mid. It draws or removes the map marker only when the
     * flag actually changes; ids not found in the loaded list are skipped.
     */
    private void setMarkersSelectedInRange(boolean selected, long beginTime, long endTime) {
        long startMillis = System.currentTimeMillis();
        ArrayList<MarkerBean> markersToSelect = dataStore.listMarkers(beginTime, endTime);
        long markerId;
        int searchFrom = 0; // optimize multi-loop, only search newer markers in the next loop
        for (int count = 0; count < markersToSelect.size(); count++) {

            markerId = markersToSelect.get(count).getMid();
            // The inner scan restarts at the last match instead of 0, which relies on
            // markersToSelect coming in the same order as markers. For example, matches at
            // positions 2 and then 5 scan 0..2 and then 2..5; an id sitting before searchFrom
            // would not be found.
            for (int i = searchFrom; i < markers.size(); i++) {
                MarkerBean markerbean = markers.get(i);
                if (markerId == markerbean.getMid()) {
                    if (selected != markerbean.getSelected()) {
                        markerbean.setSelected(selected);

                        // The background is set on the view the adapter returns for index i;
                        // notifyDataSetChanged after the loop makes the list rebind its rows.
                        View view = markerAdapter.getView(i, null, null);
                        view.setBackgroundResource(selected ? R.color.route_marker_row_clicked_background : 0);
                        if (selected) {
                            showMarkerOnMap(markerbean, markerId, i);
                        } else {
                            hideMarkerOnMap(markerId);
                        }
                    }
                    searchFrom = i;
                    break;
                }
            }

        }
        markerAdapter.notifyDataSetChanged();
        Log.d("DirtTracks", "setMarkersSelected:" + selected + ", time:" + (System.currentTimeMillis() - startMillis) + "ms");
    }

    /**
     * Finds the route's list position by lid and replays a click on it, so it toggles selection
     * just like a user tap; an unknown id does nothing. Needs routes to be loaded.
     */
    public void selectRouteById(long routeId) {
        int index = -1;
        for (int i = 0; i < routes.size(); i++) {
            if (routeId == routes.get(i).getLid()) {
                index = i;
                break;
            }
        }
        if (index > -1) {

            View view = routeAdapter.getView(index, null, null);
            routeListView.performItemClick(view, index, routeId);
            routeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the cached track for the selected route and removes its entry; a route with no cached
     * track only has the missing key removed.
     */
    private void releaseSelectedRouteTrack() {
        long lid = selectedRoute.getLid();
        RouteDrawer routeTrack = routeTrackMap.get(lid);
        if (routeTrack != null) {
            routeTrack.reset();
        }
        routeTrackMap.remove(lid);
    }

    /**
     * drawRoute may return null, in which case nothing is cached and a later deselect has no track
     * to reset.
     */
    private void cacheSelectedRoute() {
        if (selectedRoute != null) {
            RouteDrawer routeTrack = activity.drawRoute(selectedRoute);
            if (routeTrack != null) {
                routeTrackMap.put(selectedRoute.getLid(), routeTrack);
            }
        }
    }

    /**
     * Resets every cached track, unflags and unhighlights every selected route, then empties the
     * cache. Returns early if loadRoutes has not yet created the map.
     */
    private void clearRouteTracks() {
        if (routeTrackMap == null) {
            return;
        }

        for (Long lid : routeTrackMap.keySet()) {
            RouteDrawer routeTrack = routeTrackMap.get(lid);
            if (routeTrack != null) {
                routeTrack.reset();
            }
        }

        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getSelected()) {
                routes.get(i).setSelected(false);
                routeAdapter.getView(i, null, null).setBackgroundResource(0);
            }
        }
        routeAdapter.notifyDataSetChanged();
        routeTrackMap.clear();
    }

    /**
     * Takes the single newest route from the store, puts it at the top of the list and replays a
     * tap on it, toggling its selection as a user tap would.
     */
    public void addNewestRoute() {
        ArrayList<MyRouteBean> newestRoutes = dataStore.listRecentRoutes(1);
        if (newestRoutes.size() > 0) {
            routes.add(0, newestRoutes.get(0));
            routeAdapter.notifyDataSetChanged();

            routeListView.performItemClick(
                    routeAdapter.getView(0, null, null),
                    0, //int position,
                    newestRoutes.get(0).getLid()//long id
            );
        }
    }

    /**
     * Handles taps on a row's overflow image, whose tag must hold the row position as an Integer.
     * It records that marker as the selected one and opens LongPressRouteListActivity for a result
     * with request code 118, passing the marker's title and colour.
     */
    private View.OnClickListener markerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (Integer) ((ImageView) view).getTag();

            if (markers == null || markers.size() < 1) {
                return;
            }
            selectedMarkerIndex = position;
            selectedMarker = markers.get(position);
            selectedMarkerId = selectedMarker.getMid();
            Log.d("DirtTracks", "marker overflow clicked:" + selectedMarkerIndex + "," + selectedMarker.getTitle());

            intent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_click_infowindow");
            intent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedMarker.getTitle());

            intent.putExtra("com.obvarex.android.dirttracks.intentExtraName_markerColorId", selectedMarker.getColor());
            activity.startActivityForResult(intent, 118);

        }
    };

    /**
     * Marker rows toggle the same way as route rows: the flag, the background and the map marker
     * change together, but no message is posted.
     */
    private void setMarkerItemClickListener() {
        markerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (markers == null || markers.size() <= 0) {
                    return;
                }

                if (position < markers.size()) {
                    Log.d("DirtTracks", "marker item clicked---");
                    selectedMarkerIndex = position;
                    selectedMarker = markers.get(position);
                    selectedMarkerId = selectedMarker.getMid();
                    if (selectedMarker.getSelected()) {
                        selectedMarker.setSelected(false);
                        view.setBackgroundResource(0);
                        hideMarkerOnMap(selectedMarkerId);
                    } else {
                        selectedMarker.setSelected(true);
                        view.setBackgroundResource(R.color.route_marker_row_clicked_background);
                        showMarkerOnMap(selectedMarker, selectedMarkerId, selectedMarkerIndex);
                    }
                }
            }

        });
    }

    /**
     * Lower time bound for loadMarkers, parsed once in the constructor from startTimeString.
     */
    private long startTime;
    private static final String startTimeString = "2010-01-01 00:00:01";

    /**
     * The overlay map is replaced before the database check, so markers drawn earlier are no
     * longer tracked, even when the store is closed and the list keeps its old contents.
     */
    private void loadMarkers() {

        markerOverlays = new MarkerIdMap();

        if (dataStore == null || !dataStore.isOpen()) {
            return;
        }

        markers = dataStore.listMarkers(startTime, System.currentTimeMillis());

        markerAdapter = new MarkerListAdapter(activity, markers, true, markerClickListener);

        markerListView.setAdapter(markerAdapter);
    }

    /**
     * Stores the drawn marker only when drawMarker returns one; the index recorded is the marker's
     * list position at draw time.
     */
    private void showMarkerOnMap(MarkerBean markerbean, long markerId, int index) {
        Marker overlayItem = activity.drawMarker(markerbean);
        if (overlayItem != null) {
            markerOverlays.add(overlayItem, markerId, index);
        }
    }

    /**
     * Removes the Marker from the map and forgets it; an id with no drawn marker is ignored.
     */
    private void hideMarkerOnMap(long markerId) {
        Marker overlayItem = markerOverlays.getMarker(markerId);
        if (overlayItem != null) {
            overlayItem.remove();
            markerOverlays.remove(overlayItem, markerId);
        }
    }

    // maker interaction

    /**
     * @return the current selected marker
     */
    public Marker getSelectedOverlay() {
        return markerOverlays.getMarker(selectedMarkerId);
    }

    /**
     * @return the location of the current selected marker
     */
    public LatLng getSelectedLatLng() {
        // Built from the bean rather than from the map marker, so it works even when the marker is
        // not drawn.
        return new LatLng(selectedMarker.getLatitude(), selectedMarker.getLongitude());
    }

    /**
     * Delete the current selected marker
     */
    public void deleteSelectedMarker() {
        // The row is removed by selectedMarkerIndex while the database and the map use
        // selectedMarkerId, so both must refer to the same marker. When the list becomes empty it
        // is replaced by the tap-to-mark hint.
        dataStore.deleteMarker(selectedMarkerId);
        markers.remove(selectedMarkerIndex);
        markerAdapter.notifyDataSetChanged();
        if (markers.size() < 1) {
            emptyHintView.setVisibility(View.VISIBLE);
            emptyHintView.setText(R.string.hint_tap_mark);
            markerListLayout.setVisibility(View.GONE);
        }

        hideMarkerOnMap(selectedMarkerId);

    }

    /**
     * Delete a marker with an overlay item on map
     */
    public void removeMarkerOverlay(Marker overlayItem) {
        // A result of -1 means the Marker is not one this panel tracks, so nothing is deleted.
        // Unlike deleteSelectedMarker, this forgets the map marker but does not remove it from the
        // map.
        long markerId = markerOverlays.getId(overlayItem);
        if (markerId == -1) {
            return;
        }
        MarkerBean delMarker = null;
        for (MarkerBean markerbean : markers) {
            if (markerbean.getMid() == markerId) {
                delMarker = markerbean;
                break;
            }
        }
        if (delMarker != null) {
            markers.remove(delMarker);
            markerAdapter.notifyDataSetChanged();
        }
        if (markers.size() < 1) {
            emptyHintView.setVisibility(View.VISIBLE);
            emptyHintView.setText(R.string.hint_tap_mark);
            markerListLayout.setVisibility(View.GONE);
        }
        markerOverlays.remove(overlayItem, markerId);
        int result = dataStore.deleteMarker(markerId);
        Log.d("DirtTracks", "===marker deleted:" + result);
    }

    /**
     * Rename a marker with an overlay item on map
     */
    public void updateMarkerOverlay(Marker overlayItem, String title, int color) {
        // Updates every bean with the matching mid and then the database row; the map marker
        // itself is not restyled here.
        long markerId = markerOverlays.getId(overlayItem);
        if (markerId == -1) {
            return;
        }

        for (MarkerBean markerbean : markers) {
            if (markerbean.getMid() == markerId) {
                markerbean.setColor(color);
                markerbean.setTitle(title);
                markerAdapter.notifyDataSetChanged();
            }
        }
        int result = dataStore.updateMarker(markerId, title, color);
        Log.d("DirtTracks", "The marker is renamed:" + title + ", result:" + result);
    }

    /**
     * Rename the current selected marker
     */
    public void renameSelectedMarker(String newName, int color) {
        // Works like updateMarkerOverlay, but is keyed by the selected marker instead of a map
        // marker.
        selectedMarker.setColor(color);
        selectedMarker.setTitle(newName);
        markerAdapter.notifyDataSetChanged();
        int result = dataStore.updateMarker(selectedMarkerId, newName, color);
        Log.d("DirtTracks", "The marker is renamed:" + newName + ", result:" + result);
    }

    /**
     * @return the selection of the current selected marker
     */
    public boolean isSelectedMarkerChecked() {
        return selectedMarker.getSelected();
    }

    /**
     * Replays a tap on the selected row, which toggles its flag, its background and its map
     * marker.
     */
    public void clickSelectedMarker() {
        markerListView.performItemClick(
                markerAdapter.getView(selectedMarkerIndex, null, null),
                selectedMarkerIndex,
                selectedMarkerId);
        markerAdapter.notifyDataSetChanged();
    }

    public void saveNewMarker(Marker dstOverlayItem, String name, int color, long routeId) {
        LatLng dstGeoPoint = dstOverlayItem.getPosition();
        // The position is passed to insertMarker as two-element arrays; a returned -1 is treated
        // as a failed insert and leaves the list untouched.
        long markerId = dataStore.insertMarker(
                routeId,
                new double[] {dstGeoPoint.latitude, dstGeoPoint.latitude},
                new double[] {dstGeoPoint.longitude, dstGeoPoint.longitude},
                name, color
        );
        if (markerId == -1) {
            Log.e("DirtTracks", "ERROR in saving marker.");
        } else {
            // The new marker becomes the selected one at position 0, ahead of all loaded markers,
            // and is flagged as selected. The caller's Marker is already on the map, so it is
            // registered in markerOverlays instead of being drawn again.
            selectedMarkerId = markerId;
            selectedMarker = new MarkerBean(
                    markerId,
                    dstGeoPoint.latitude,
                    dstGeoPoint.longitude,
                    name,
                    "",
                    color,
                    routeId);
            selectedMarkerIndex = 0;
            markers.add(0, selectedMarker);
            selectedMarker.setSelected(true);
            markerAdapter.getView(0, null, null).setBackgroundResource(R.color.route_marker_row_clicked_background);
            markerAdapter.notifyDataSetChanged();

            emptyHintView.setVisibility(View.GONE);

            markerOverlays.add(dstOverlayItem, markerId, 0);
            Log.d("DirtTracks", "one marker saved:" + name);
        }

    }

    /**
     * Removes every tracked Marker from the map, unflags and unhighlights every selected row, then
     * empties the overlay map.
     */
    public void clearMarkerSelection() {
        Iterable<Marker> collection = markerOverlays.getMarkers();
        for (Marker overlayItem : collection) {
            if (overlayItem != null) {
                overlayItem.remove();
            }
        }

        for (int i = 0; i < markers.size(); i++) {
                if (markers.get(i).getSelected()) {
                    markers.get(i).setSelected(false);
                    markerAdapter.getView(i, null, null).setBackgroundResource(0);
            }
        }

        markerAdapter.notifyDataSetChanged();
        markerOverlays.clear();
    }

    public void clearAllSelections() {
        clearRouteTracks();
        clearMarkerSelection();
    }

    /**
     * Writes the mids of the selected markers, in list order and joined by idSeparator, to an app
     * preference: selected mids 12, 7 and 3 give "12;7;3". Returns how many were written; with
     * none, the stored string is empty.
     */
    public int saveSelectedMarkerIds() {

        StringBuilder idSb = new StringBuilder(100);
        int ids = 0;

        for (MarkerBean markerbean : markers) {
            if (markerbean.getSelected()) {
                ids ++;
                if (ids > 1) {
                    idSb.append(idSeparator);
                }
                idSb.append(String.valueOf(markerbean.getMid()));
            }
        }
        DirtUtils.setAppString(activity,
                "pref_multi_selection_marker_id_string",
                idSb.toString()
        );
        return ids;
    }

    /**
     * Writes every loaded marker, selected or not, through KmlWriter, then shows the count and
     * file path that the writer reports.
     */
    public void exportMarkers() {
        KmlWriter kmlWriter = new KmlWriter(activity, markers);
        kmlWriter.writeKml();
        activity.showMessage(activity.getString(R.string.hint_export_markers, kmlWriter.getMarkerCount(), kmlWriter.getFilePath()));

    }

    /**
     * Reapplies a selection saved by saveSelectedMarkerIds by replaying a tap on each matching
     * row. Each tap toggles, so a marker that is already selected would be deselected.
     */
    public void restoreSelectedMarkers() {
        if (markers == null || markers.size() < 1) {
            return;
        }

        String selectedMarkers = DirtUtils.getAppString(activity, "pref_multi_selection_marker_id_string", "");
        if (selectedMarkers.equals("")) {
            return;
        }
        String[] ids = selectedMarkers.split(idSeparator);
        if (ids == null || ids.length < 1) {
            return;
        }

        ArrayList<Long> idl = new ArrayList<Long>(ids.length);
        // Ids that fail to parse are logged and skipped; the rest keep their saved order.
        for (String id: ids) {
            try {
                idl.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                Log.e("DirtTracks", "parse Long error:" + id, e);
            }
        }

        long markerId;
        int searchFrom = 0; // optimize multi-loop, only search newer markers in the next loop
        for (int i = 0; i < idl.size(); i++) {

            markerId = idl.get(i);
            // The scan assumes the saved ids and markers both run in descending id order. For
            // saved ids 12;7 and mids 15,12,9,7: 12 matches at position 1, so the next scan starts
            // at 2; 7 does not match 9 and is not larger, so the scan goes on and matches at 3. A
            // saved 10 against mids 12,9 stops at 9 with searchFrom 1.
            for (int j = searchFrom; j < markers.size(); j++) {
                MarkerBean markerbean = markers.get(j);
                if (markerId == markerbean.getMid()) {
                    markerListView.performItemClick(
                            markerAdapter.getView(j, null, null),
                            j,
                            markerId);
                    searchFrom = j + 1;
                    break;
                }
                if (markerId > markerbean.getMid()) {
                    // since the id list is sorted already
                    // no need to search further
                    searchFrom = j;
                    break;
                }
            }
        }

        // idl is empty only when every saved id failed to parse.
        if(idl.size() > 0) {
            markerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Replaces MyApplication.markerList with a new list holding the selected beans themselves, in
     * list order.
     */
    public void copySelectedMarkersToApp() {
        MyApplication.markerList = new ArrayList<MarkerBean>();
        for (MarkerBean markerbean : markers) {
            if (markerbean.getSelected()) {
                MyApplication.markerList.add(markerbean);
            }
        }
    }

    public int countSelectedMarkers() {
        int num = 0;
        for (MarkerBean markerbean : markers) {
            if (markerbean.getSelected()) {
                num ++;
            }
        }
        return num;
    }

    /**
     * Clears tracks and marker selections before reloading, because reload replaces routeTrackMap
     * and markerOverlays without resetting what is drawn.
     */
    public void reloadAll() {
        clearAllSelections();
        reload();
    }

    /**
     * Highlights the tab view with viewSelectedId, unhighlights the previous one, and shows either
     * that tab's list or the empty hint. Ids other than the two tab ids only change the highlight,
     * but they are still recorded as current.
     */
    public void showPanelForView(int viewSelectedId) {
        Log.d("DirtTracks", "View selected:" + viewSelectedId);

        // set the new selected View
        View v = activity.findViewById(viewSelectedId);
        v.setSelected(true);

        // currentViewId starts at -1, so on the first call the lookup finds no view and nothing is
        // unhighlighted.
        if (currentViewId != viewSelectedId
            && activity.findViewById(currentViewId) != null) {

            activity.findViewById(currentViewId).setSelected(false);
        }

        switch (viewSelectedId) {

            case R.id.tvRouteList:
                // Needs reload to have filled routes; an empty list shows the recording hint
                // instead of the route list.
                boolean empty = routes.size() < 1;
                emptyHintView.setText(R.string.hint_record);
                emptyHintView.setVisibility(empty ? View.VISIBLE: View.GONE);
                routeListLayout.setVisibility(empty ? View.GONE: View.VISIBLE);
                markerListLayout.setVisibility(View.GONE);
                break;
            case R.id.tvMarkerList:
                empty = markers.size() < 1;
                emptyHintView.setText(R.string.hint_tap_mark);
                emptyHintView.setVisibility(empty ? View.VISIBLE: View.GONE);
                routeListLayout.setVisibility(View.GONE);
                markerListLayout.setVisibility(empty ? View.GONE: View.VISIBLE);
                break;
        }
        currentViewId = viewSelectedId;
    }
}
