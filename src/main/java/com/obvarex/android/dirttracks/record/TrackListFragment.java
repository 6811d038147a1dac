/*
 * Lists recorded routes inside a MainActivity4 and lets the user draw them on that activity's map
 * or act on them. Once the view exists, a handler polls until the activity's route database is
 * open, then loads recent routes into a RouteListAdapter and publishes the same list as
 * MyApplication.myRoutes, which the click handlers index by row position. A tap toggles a route's
 * selected flag and adds or removes its polyline, caching one RouteDrawer per route id in
 * routeOverlays. A long press records selectedRoute and opens an action screen with request code
 * 104; its result code then picks delete, rename, share, speed chart, export or route settings,
 * all applied to selectedRoute. onAttach must run first, since it sets mainActivity and reads the
 * unit and drawing preferences that later steps use.
 */
package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RouteDrawer;
import com.obvarex.android.dirttracks.RouteShareActivity;
import com.obvarex.android.dirttracks.SpeedAltitudeChartActivity;
import com.obvarex.android.dirttracks.ToastUtils;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.io.gpx.GpxExporter;
import com.obvarex.android.dirttracks.io.kml.KmlWriter2;
import com.obvarex.android.dirttracks.io.kmz.KmzWriter;
import com.obvarex.android.dirttracks.io.sync2.GoogleDriveExporter;
import com.obvarex.android.libcommonsv7.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ListFragment} subclass listing the recorded routes.
 * Use the {@link TrackListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrackListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Both strings go into the argument bundle under ARG_PARAM1 and ARG_PARAM2, and onCreate
     * reads them back from getArguments().
     */
    public static TrackListFragment newInstance(String param1, String param2) {
        TrackListFragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TrackDatabase routeStore;
    /**
     * Replaced on each refresh; the same list object backs the adapter and MyApplication.myRoutes,
     * so a row position indexes both.
     */
    private ArrayList<MyRouteBean> routeList; // Hold all the routes
    /**
     * Rebuilt on every refresh with the two-argument constructor, so rows use the layout without
     * route type icons.
     */
    protected RouteListAdapter routeAdapter = null;
    /**
     * Position of the last tapped or long-pressed row, -1 until one is picked; refreshRouteList
     * uses it to restore the scroll position.
     */
    private int selectedIndex = -1;
    /**
     * The route that long-press results act on; onActivityResult assumes onItemLongClick set it
     * before the action screen returned.
     */
    private MyRouteBean selectedRoute;
    private TrackListCallback callback;
    private Intent longPressIntent,speedChartIntent;

    /**
     * Set in onAttach; supplies the route database, the map, the share helper and event logging.
     */
    private MainActivity4 mainActivity;
    /**
     * Read once in loadPreferences, so settings changed later take effect only after the fragment
     * is attached again; dateFilterMode is only ever assigned "1".
     */
    private String distanceUnit,speedUnit,distanceUnitLabel,speedUnitLabel, yesterdayLabel,dateFilterMode;
    private int screenWidth,screenHeight,routeLineWidth,routeLineColor;
    private boolean yardsAndMiles,satelliteView;
    /**
     * Multipliers from kilometres to the chosen distance unit and from metres to feet; both stay
     * 1.0 for metric.
     */
    private float distanceFactor,altitudeFactor;
    /**
     * Keyed by route lid; an entry exists while that route's drawer is in use and is dropped when
     * the route is deselected.
     */
    private Map<Long,RouteDrawer> routeOverlays;

    public TrackListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() must return a MainActivity4, or the cast throws ClassCastException. mainActivity is
        // assigned before loadPreferences, which reads through it.
        mainActivity = (MainActivity4) getActivity();
        // A fresh map on each attach, so drawers from an earlier attachment are no longer tracked
        // here.
        routeOverlays = new HashMap<>();

        loadPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the public constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Both intents are built once and reused; putExtra on an existing key replaces the value,
        // so each use overwrites the previous extras.
        longPressIntent = new Intent( mainActivity, LongPressRouteListActivity.class);
        speedChartIntent = new Intent( mainActivity, SpeedAltitudeChartActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tracks, container, false);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The fragment is its own long-press listener; onItemLongClick only acts when the parent's
        // id is android.R.id.list, the id inflated here.
        listView.setOnItemLongClickListener(this);

        Log.i("DirtTracks","onCreateView:TrackList--");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the database poll; message 67 is handled by uiHandler below.
        uiHandler.sendEmptyMessage(67);
    }

    /**
     * Waits until the main activity's database is open, then shows the route list.
     */
    private final Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 67:
                    // This re-posts itself every 150 ms until routeManager exists and is open.
                    // Only success or onStop() removing pending 67 messages stops it.
                    if ( (mainActivity.routeManager != null)
                            && mainActivity.routeManager.isOpen() ) {
                        // The only place routeStore is assigned, so every later database call
                        // depends on this poll having succeeded.
                        routeStore = mainActivity.routeManager;

                        refreshRouteList();
                    } else {
                        // Not ready yet: try again in 150 ms.
                        uiHandler.sendEmptyMessageDelayed(67, 150);
                    }
                    break;

                // Message 58 is accepted and ignored.
                case 58:
                    break;

                default:
                    Log.v("DirtTracks", "TF:Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The flag is a process-wide signal that the stored routes changed while this screen was
        // away; it is cleared only after the reload.
        if (MyApplication.routeListChanged) {
            refreshRouteList();
            MyApplication.routeListChanged = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending poll so the handler does not touch the activity after the fragment
        // stops.
        uiHandler.removeMessages(67);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Refresh the route list. In fact, the read database is coded here.
     */
    public void refreshRouteList() {
        Log.d("DirtTracks", "TF:display myRouteList.");
        // Before the database is ready this returns quietly; the poll in uiHandler calls again
        // once it is open.
        if (routeStore == null || !routeStore.isOpen()) {
            return;
        }

        // The number of routes loaded is capped by the display number preference.
        routeList = routeStore.listRecentRoutes(DirtUtils.getRouteDisplayNumber(mainActivity));
        Log.d("DirtTracks", "TF:Route number=" + routeList.size());
        if (routeList.size() == 0) {
            Log.d("DirtTracks", "TF:No Route.");
        }

        // Publishing the list lets the click handlers read routes by position even though they
        // don't use the adapter.
        MyApplication.myRoutes = routeList;
        // The adapter reads the unit preferences when constructed, so a new adapter picks up
        // current settings.
        routeAdapter = new RouteListAdapter(mainActivity, routeList);

        setListAdapter(routeAdapter);
        // Keeps one row above the chosen one in view: selectedIndex 5 scrolls to row 4; 0, -1 or
        // an index beyond the new list size scrolls to the top.
        if(selectedIndex >= 1 && selectedIndex < routeList.size()) {
            setSelection(selectedIndex - 1);
        }
        else {
            setSelection(0);
        }

        Log.d("DirtTracks", "TF:finished to display my routes.");
    }

    /**
     * Size of the list loaded by the last refresh.
     */
    public int getRouteCount() {
        return routeList.size();
    }

    /**
     * ---------------------------------------------------------------
     * the interaction when a route is selected
     * ---------------------------------------------------------------
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // With no routes there is nothing to toggle, and get(position) below would fail.
        if (MyApplication.myRoutes == null || MyApplication.myRoutes.size() <= 0){
            return;
        }

        selectedIndex = position;
        selectedRoute = MyApplication.myRoutes.get(position);
        // A plain tap clears the current route that a long press may have set.
        MyApplication.currentRoute = null;

        // The selected flag lives on the bean, so when the row is recycled the adapter's getView
        // paints the same background again.
        if (selectedRoute.getSelected()){//Do not show polyline
            selectedRoute.setSelected(false);
            // Background is changed directly for immediate feedback, matching what the adapter
            // draws for unselected and selected rows without icons.
            v.setBackgroundResource(0);
            removeRouteOverlay(selectedRoute);
        }
        else {//show polyline
            selectedRoute.setSelected(true);
            v.setBackgroundResource( R.color.myroute_row_clicked_background);
            showRouteOverlay(selectedRoute);
        }
    }

    /**
     * ---------------------------------------------------------------
     * Handle long click on a route list.
     * ---------------------------------------------------------------
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mainActivity.logEvent("LongClickTracksList");
        // Any other parent id falls through to return true without action.
        switch (parent.getId()) {
            case android.R.id.list:
                if (MyApplication.myRoutes == null || MyApplication.myRoutes.size() <= 0){
                    return true;
                }

                selectedIndex = position;
                selectedRoute = MyApplication.myRoutes.get(position);
                // Published as the current route before the action screen starts.
                MyApplication.currentRoute = selectedRoute;

                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedRoute.getRouteName());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", selectedRoute.getRouteType());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", selectedRoute.getShareTime());
                // Request code 104 routes the result to the long-press branch of onActivityResult.
                startActivityForResult(longPressIntent, 104);
                break;
        }

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DirtTracks","TF:onActivityResult---");
        MyApplication.activeScreen = 30;

        // Extras stay null when no result intent came back; result codes 4, 8 and 9 read from
        // them.
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }

        // Any request code other than 104 is treated as a return from the photo screen.
        if (104 == requestCode) {//return from long-click action
            String routeName;

            switch (resultCode) {
                case 3://delete
                    // The overlay is removed before the database delete so the polyline leaves the
                    // map; the name is still read from the bean held in memory.
                    removeRouteOverlay(selectedRoute);
                    routeStore.deleteRoute(selectedRoute.getLid());
                    routeName = selectedRoute.getRouteName();

                    ToastUtils.showToast(mainActivity,getString(R.string.routeDeleted)+routeName,Toast.LENGTH_SHORT);
                    Log.d("DirtTracks", "route name:" + routeName + " is deleted!");

                    //Show the updated route list
                    refreshRouteList();
                    // The list was refreshed just above, so the deleted row is gone.
                    break;

                case 4://Rename route
                    String newRouteName = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeName");
                    String newRouteDesc = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeDesc");
                    int routeType1 = extras.getInt("com.obvarex.android.dirttracks.intentExtraName_routeType1");
                    String routeType2 = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeType2");
                    long startTime_MS = extras.getLong("com.obvarex.android.dirttracks.intentExtraName_routeBegin");
                    long stopTime_MS = extras.getLong("com.obvarex.android.dirttracks.intentExtraName_routeEnd");
                    // Only the exact empty string is rejected here; any other value, including
                    // null, proceeds to the update.
                    if ("".equals(newRouteName)){
                        Log.d("DirtTracks","route name is empty, No need to rename:");
                        ToastHelper.showToast(mainActivity, R.string.giveRouteNameHint);
                    }
                    else {
                        long rid = selectedRoute.getLid();
                        int speedThreshold = selectedRoute.getSpeedThreshold();
                        // Photos are counted over the new begin and end times, so changing the
                        // time range can change the stored photo count.
                        int photoNumber = DirtUtils.countPhotos(mainActivity.getContentResolver(), startTime_MS, stopTime_MS);
                        // The route is rewritten with the new name, description, types and times
                        // while keeping its existing speed threshold.
                        routeStore.finishRoute(rid, newRouteName, newRouteDesc, routeType1, routeType2, startTime_MS, stopTime_MS, speedThreshold, photoNumber);
                        // The current route is reloaded from the store so it carries the new
                        // values.
                        MyApplication.currentRoute = routeStore.getRoute(rid);
                        refreshRouteList();
                        Log.d("DirtTracks","route is renamed:" + newRouteName);

                        //Update the shared copy of the route
                        long srid = selectedRoute.getSrid();
                        // Only a srid above 1000 counts as shared; for example srid 0 or 1000
                        // skips the remote update.
                        if (srid > 1000) {//shared routes
                            mainActivity.shareHelper.updateSharedRoute(srid, DirtUtils.getDeviceId(mainActivity), newRouteName, newRouteDesc, routeType1);
                        }
                    }
                    break;

                case 5://Share
                    Intent shareIntent = new Intent( mainActivity, RouteShareActivity.class);
                    // Only the shared-route id is passed to the share screen.
                    shareIntent.putExtra("com.obvarex.android.dirttracks.routeSrid", selectedRoute.getSrid());
                    startActivity(shareIntent);
                    break;

                case 6://Speed chart
                    long beginTime = selectedRoute.getBeginTime();
                    long endTime = selectedRoute.getEndTime();
                    long[] timeRange = {beginTime, endTime};

                    float maxSpeed = selectedRoute.getMaxSpeed();
                    // A route of 10 m or less, or with a max speed under 0.1, shows a toast and no
                    // chart; e.g. distance 8.5 stops here.
                    if (selectedRoute.getDistance() <= 10.0f || maxSpeed < 0.1) {
                        ToastUtils.showToastResId(mainActivity, R.string.no_speed, Toast.LENGTH_SHORT);
                        break;
                    }
                    speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedRoute.getRouteName());
                    speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed", selectedRoute.getAverageSpeed());
                    // Begin and end times travel as a two-element long array.
                    speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime", timeRange);
                    startActivity(speedChartIntent);
                    break;

                case 8://export to file formats like *.gpx, *.kml
                    // Destination and format come from the long-press screen's result extras.
                    String exportType = extras.getString("com.obvarex.android.dirttracks.exportType");
                    String whereTo = extras.getString("com.obvarex.android.dirttracks.exportTo");
                    Log.d("DirtTracks","export type:"+exportType+", to:"+whereTo);
                    // Destinations other than PHONE and GOOGLEDRIVE do nothing.
                    if (whereTo.equals("PHONE")) {
                        if ("GPX".equals(exportType)) {
                            mainActivity.logEvent("ExportGpxToLocal");
                            // The exporter receives the whole route store rather than a single
                            // route id.
                            GpxExporter.export(mainActivity, routeStore);
                            ToastUtils.showToast(mainActivity, GpxExporter.getFilePath(), Toast.LENGTH_SHORT);
                        } else if ("KML".equals(exportType)) {
                            mainActivity.logEvent("ExportKmlToLocal");
                            KmlWriter2 kmlWriter = new KmlWriter2(mainActivity, routeStore);
                            kmlWriter.writeKml();
                            kmlWriter.close();
                            ToastUtils.showToast(mainActivity, kmlWriter.getFilePath(), Toast.LENGTH_SHORT);
                        } else if ("KMZ".equals(exportType)) {
                            mainActivity.logEvent("ExportKmzToLocal");
                            KmzWriter kmzWriter = new KmzWriter(mainActivity, routeStore);
                            // KMZ writing starts here with no toast, unlike the GPX and KML paths.
                            kmzWriter.startWriting();
                        }
                    } else if (whereTo.equals("GOOGLEDRIVE")){
                        // Any export type other than KML or KMZ is sent to Drive as gpx.
                        String fileType = "gpx";
                        if ("KML".equals(exportType)) {
							mainActivity.logEvent("ExportKmlToDrive");
                            fileType = "kml";
                        } else if ("KMZ".equals(exportType)) {
							mainActivity.logEvent("ExportKmzToDrive");
                            fileType = "kmz";
                        }
                        GoogleDriveExporter driveExporter = new GoogleDriveExporter(mainActivity,routeStore, fileType);
                        driveExporter.export();
                    }
                    break;

                case 9://route settings like speed threshold or arrow display frequency
                    int arrowFrequency = extras.getInt("com.obvarex.android.dirttracks.arrowFrequency");
                    int stopSeconds = extras.getInt("com.obvarex.android.dirttracks.stopSeconds");
                    int speedExceed = extras.getInt("com.obvarex.android.dirttracks.speedExceed");
                    int altitudeExceed = extras.getInt("com.obvarex.android.dirttracks.altitudeExceed");
                    int speedThreshold = extras.getInt("com.obvarex.android.dirttracks.speedThreshold");
                    int[] arrowFrequencyArray = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
                    // The result carries an index, not a value: arrowFrequency 2 stores the third
                    // entry of the resource array.
                    int frequencyValue = arrowFrequencyArray[arrowFrequency];//see arrays.xml
                    Log.d("DirtTracks","speed threshold:"+speedThreshold +", frequency:"+frequencyValue);
                    // The bean is updated in memory as well as in the store; the list is not
                    // refreshed afterwards.
                    selectedRoute.setArrowFrequency( frequencyValue );
                    selectedRoute.setSpeedThreshold( speedThreshold );
                    long rid = selectedRoute.getLid();
                    routeStore.updateRouteSettings(
                            rid,
                            frequencyValue,
                            speedThreshold,
                            stopSeconds,
                            speedExceed,
                            altitudeExceed);
                    break;

                default:
                    break;
            }//end of switch
        }
        else {
            Log.d("DirtTracks","onActivityResult: return from RoutePhoto---");
            // Only result code 11 triggers a reload; other results leave the list as it is.
            if (resultCode == 11) {
                Log.d("DirtTracks","route list should be refreshed");
                refreshRouteList();
            }
        }
    }

    /**
     * ---------------------------------------------------------------
     * Private methods
     * ---------------------------------------------------------------
     */
    private void loadPreferences() {
        //Screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size is kept for zoomToRoute, which fits a route into these pixel bounds.
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Passed to each RouteDrawer through setTimeFormat.
        yesterdayLabel = getString(R.string.yesterday);
        dateFilterMode = "1";

        satelliteView = DirtUtils.getAppBoolean(mainActivity, "pref_is_satellite", false);

        distanceUnit = DirtUtils.getDefaultString( mainActivity, "pref_distance_unit", "1");
        speedUnit = DirtUtils.getDefaultString( mainActivity, "pref_speed_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean( mainActivity, "pref_yards_and_miles", false);
        // Line colour defaults to DirtUtils.colorBlue when no preference is stored.
        routeLineColor = DirtUtils.getAppInt( mainActivity, "pref_route_line_color", DirtUtils.colorBlue);
        String sWidth = DirtUtils.getDefaultString( mainActivity, "pref_route_line_width", "12");
        // On a non-numeric width, routeLineWidth keeps its earlier value, which is 0 on the first
        // attach.
        try {
            routeLineWidth = Integer.valueOf(sWidth);
            Log.d("DirtTracks", "RouteLineWidth:"+routeLineWidth);
        } catch (NumberFormatException e) {
        }

        Log.d("DirtTracks", "Main:DistanceUnitValue=" + distanceUnit + ", SpeedUnitValue=" + speedUnit);

        // Metric is the default; any distance unit other than "2" or "3" keeps these values.
        distanceFactor = 1.0f;
        altitudeFactor = 1.0f;
        distanceUnitLabel = "km";
        if( ("2").equals(distanceUnit)){
            distanceFactor = 0.621371f;
            altitudeFactor = 3.28084f;
            distanceUnitLabel = "mi";
        }
        else if( ("3").equals(distanceUnit)){
            distanceFactor = 0.5399568f;
            altitudeFactor = 3.28084f;
            distanceUnitLabel = "nm";
        }

        // A speedUnit of "2" always gives min/km whatever the distance unit; otherwise the label
        // follows the distance unit, e.g. distance "3" with speed "1" gives knot.
        speedUnitLabel = "km/h";
        if( ("2").equals(speedUnit)){
            speedUnitLabel = "min/km";
        }
        else if( ("2").equals(distanceUnit)) {
            speedUnitLabel = "mi/h";
        }
        else if( ("3").equals(distanceUnit)) {
            speedUnitLabel = "knot";
        }
    }

    /**
     * Resets the drawer and drops its entry, so the next selection builds a fresh drawer and
     * reloads points.
     */
    private void removeRouteOverlay(MyRouteBean route) {
        long rid = route.getLid();

        RouteDrawer rd = routeOverlays.get( rid);
        if (rd != null) {
            rd.reset();
        }

        routeOverlays.remove(rid);
    }

    public void clearRouteOverlays() {
        // routeOverlays is created in onAttach, so a call before attach would find it null.
        if( routeOverlays == null ){
            return;
        }
        Set<Long> keySet = routeOverlays.keySet();
        // Each drawer is reset before the map is cleared, so its polylines leave the map; the
        // beans keep their selected flags.
        for (Long key:keySet ) {
            RouteDrawer rd = routeOverlays.get(key);
            if (rd != null) {
                rd.reset();
            }
        }

        routeOverlays.clear();
    }

    private void showRouteOverlay(MyRouteBean route){
        if (route == null) {
            return;
        }

        long rid = route.getLid();

        // An existing drawer redraws its polyline and zooms again without reloading the route's
        // points.
        RouteDrawer rd = routeOverlays.get(rid);
        if (rd != null) {
            rd.createPolyline(mainActivity.map, routeLineColor, routeLineWidth);
            rd.zoomToRoute(mainActivity.map, satelliteView, screenWidth, screenHeight);

            //Add arrow-indicated direction
            if( "1".equals(dateFilterMode)) {
                // Segments are read from the store again each time arrows are drawn.
                rd.setTracePoints(routeStore.getRouteSegments(route.getLid()));
                rd.drawArrows(satelliteView, mainActivity.latLngAllowed);
            }
        }
        else {// First time: create the drawer for this route
            // A new drawer is configured with units, width and display mode before points are
            // loaded.
            rd = new RouteDrawer(mainActivity.map);
            rd.setTimeFormat(yesterdayLabel);
            rd.setSpeedUnits(distanceFactor,speedUnit, speedUnitLabel);
            rd.setWidth(routeLineWidth);
            rd.setDisplayMode(dateFilterMode, satelliteView, mainActivity.latLngAllowed);
            // Stored before the point check, so a route with no points still gets an entry and is
            // reset on deselect.
            routeOverlays.put(route.getLid(), rd);
            rd.setPoints(routeStore.getRoutePositions(route.getLid()));
            // With no points, only a toast is shown; no polyline is drawn and no zoom happens.
            if (rd.getPointCount() < 1) {
                ToastUtils.showToastResId(mainActivity, R.string.noPointsInRoute, Toast.LENGTH_SHORT);
            }
            else {
                rd.createPolyline(mainActivity.map, routeLineColor, routeLineWidth);
                rd.zoomToRoute(mainActivity.map, satelliteView, screenWidth, screenHeight);
            }
            // Arrows are attempted even when the route had no points.
            if( "1".equals(dateFilterMode)) {
                rd.setTracePoints(routeStore.getRouteSegments(route.getLid()));
                rd.drawArrows(satelliteView, mainActivity.latLngAllowed);
            }
        }

    }

    /**
     * TrackListCallback
     */
    public interface TrackListCallback {
    }
}
