/*
 * Shows the user's own recorded routes in a list backed by the host RouteListActivity's database,
 * with an optional ad row at adPosition. A handler message (what 67) repeats every 150 ms until
 * the host database is open, then stores it in routeStore and fills the list. Tapping a row,
 * long-pressing it or tapping its overflow icon maps the list position back to a route index,
 * skipping the ad row. The chosen route goes to selectedRoute and MyApplication.currentRoute, and
 * then the photo screen or the long-press action screen opens. Results from the action screen
 * delete, rename, share, chart, export or reconfigure that route, or start recording, using the
 * static MyApplication fields shared with other screens.
 */
package com.obvarex.android.dirttracks.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.RouteShareActivity;
import com.obvarex.android.dirttracks.SpeedAltitudeChartActivity;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.io.gpx.GpxExporter;
import com.obvarex.android.dirttracks.io.kml.KmlWriter2;
import com.obvarex.android.dirttracks.io.kmz.KmzWriter;
import com.obvarex.android.dirttracks.io.sync2.GoogleDriveExporter;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A fragment representing a list of RouteBeans.
 */
public class MyRouteListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener {

    // Argument
    private String param1Value;
    private String param2Value;

    /**
     * Set in onCreateView and used there only to read the floating button's colours.
     */
    private Resources resources;

    /**
     * Built anew by each refreshRouteList call; reloadRoutes only creates one when none exists
     * yet, and otherwise swaps its list and ad position.
     */
    protected RouteListAdapter2 routeAdapter = null;
    /**
     * Index into MyApplication.myRoutes after the ad-row shift, not a raw list position; it stays
     * -1 until a route is chosen, and refreshRouteList uses it to restore the scroll.
     */
    private int selectedPosition = -1;
    /**
     * List row that shows the ad instead of a route; a negative value means there is no ad row. It
     * is copied from the host's promoSlot in onAttach and again in reloadRoutes.
     */
    protected int adPosition = -1;

    private RouteListActivity hostActivity;
    /**
     * One intent object is reused for every long press and overflow tap; each launch overwrites
     * all of its extras, so no values carry over from the previous route.
     */
    private Intent longPressIntent;
    private Intent speedChartIntent;
    private Intent routePhotoIntent;

    /**
     * Stays null until the message-67 poll finds the host database open; every delete, update and
     * list query goes through it, and refreshRouteList and reloadRoutes do nothing while it is
     * null or closed.
     */
    private TrackDatabase routeStore;
    /**
     * Latest query result, plus one empty placeholder bean appended for the ad slot when
     * adPosition fits within the list.
     */
    private List<MyRouteBean> routes;

    /**
     * Route picked by the last click, long press or overflow tap; onActivityResult acts on this
     * object, so it must be set before the action screen is launched.
     */
    private MyRouteBean selectedRoute;

    private FilterableRouteAdapter listener;
    private InputMethodManager inputMethodManager;
    /**
     * The handler holds the fragment only weakly, so messages still queued with a delay do not
     * keep a discarded fragment in memory.
     */
    private final Handler handler = new WeakHandler(this);

    /**
     * Use this factory method to create a new instance of
     * this fragment using the given parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyRouteListFragment.
     */
    public static MyRouteListFragment newInstance(String param1, String param2) {
        // The values go into the arguments bundle under "param1" and "param2", so they survive
        // fragment recreation and onCreate reads them back from there.
        MyRouteListFragment fragment = new MyRouteListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RouteListActivity, or this cast throws. onAttach runs before
        // onCreate, so hostActivity is set before the intents below are built with it.
        hostActivity = (RouteListActivity) getActivity();
        inputMethodManager = (InputMethodManager) hostActivity
                .getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        adPosition = hostActivity.promoSlot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DirtTracks", "MRLF:onCreate()---");

        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }

        // The three intents are created once with the host as context and reused for every launch.
        longPressIntent = new Intent(hostActivity, LongPressRouteListActivity.class);

        routePhotoIntent = new Intent(hostActivity, RoutePhotoActivity2.class);

        speedChartIntent = new Intent(hostActivity, SpeedAltitudeChartActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DirtTracks", "MRLF:onCreateView---");
        // Inflate the Layout
        View view = inflater.inflate(R.layout.fragment_myroute_list, container, false);

        // ListFragment looks up its list by android.R.id.list, so the layout must use that id.
        ListView lv = view.findViewById(android.R.id.list);
        lv.setOnItemLongClickListener(this);

        resources = getResources();
        FloatingActionButton fab = view.findViewById(R.id.fab1);
        fab.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.pink)));
        fab.setRippleColor(resources.getColor(R.color.pink_pressed));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to MainActivity4
                startActivity(new Intent(hostActivity, MainActivity4.class));
            }
        });
        // The button stays hidden, so its click handler runs only while the button is visible.
        fab.setVisibility(View.GONE);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any change in scroll state hides the soft keyboard, for example one opened by
                // the search field. The focus check is there because a null focused view has no
                // window token.
                if (inputMethodManager.isActive()) {
                    if (hostActivity.getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(
                                hostActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // nothing to do here.
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DirtTracks", "MRLF:onViewCreated---");
        view.setBackgroundColor(Color.WHITE);
        // Starts the database poll. dispatchMessage posts the same message again every 150 ms
        // until hostActivity.database is open, then loads the list.
        handler.sendEmptyMessage(67);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DirtTracks", "MRLF:onResume---");
        // onStop removed the database poll, so it starts again while routeStore is still unset.
        if (routeStore == null && !handler.hasMessages(67)) {
            handler.sendEmptyMessage(67);
        }
        // This process-wide flag is cleared even when routeStore is still null and
        // refreshRouteList returns without loading. In that case the pending poll loads the list
        // anyway once the database opens.
        if (MyApplication.myRouteListStale) {
            refreshRouteList();
            MyApplication.myRouteListStale = false;
        }
    }

    @Override
    public void onPause() {

        // The host's Google API client is disconnected whenever this fragment pauses, even if the
        // fragment never used it.
        if (hostActivity.googleApiClient != null) {
            hostActivity.googleApiClient.disconnect();
        }
        Log.d("DirtTracks", "MRLF:onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DirtTracks", "MRLF:onStop---");
        // Drops the pending database poll while the fragment is stopped; onResume posts it again
        // if routeStore was never set.
        handler.removeMessages(67);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // open the photo screen of the selected route
        if (MyApplication.myRoutes == null || MyApplication.myRoutes.size() <= 0) {
            return;
        }

        // the extra item is an ad.
        if (position == adPosition) {
            return;
        }

        // Same mapping as the adapter. With adPosition 2, position 5 selects myRoutes[4].
        if (adPosition < 0) {
            selectedPosition = position;
        } else if (position < adPosition) {
            selectedPosition = position;
        } else {
            selectedPosition = position - 1;
        }
        selectedRoute = MyApplication.myRoutes.get(selectedPosition);
        MyApplication.currentRoute = selectedRoute;

        // Request code 111 falls into the else branch of onActivityResult, where result code 11
        // reloads the list.
        startActivityForResult(routePhotoIntent, 111);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The analytics event is logged before the parent check, so it fires for a long press on
        // any list.
        hostActivity.logAnalyticsEvent("LongClickMyTracksList");
        if (parent.getId() == android.R.id.list) {
            if (MyApplication.myRoutes == null || MyApplication.myRoutes.size() <= 0) {
                return true;
            }

            // Returning true on the ad row consumes the long press without opening anything.
            if (position == adPosition) {
                return true;
            }

            // Same shift as in onListItemClick. With adPosition 2, position 1 picks index 1 and
            // position 3 picks index 2.
            if (adPosition < 0) {
                selectedPosition = position;
            } else if (position < adPosition) {
                selectedPosition = position;
            } else {
                selectedPosition = position - 1;
            }

            selectedRoute = MyApplication.myRoutes.get(selectedPosition);
            MyApplication.currentRoute = selectedRoute;
            // These extras tell the action screen which route it acts on; routeType2 is always
            // sent empty and isMyOwnRoute is always true from this list.
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", selectedRoute.getRouteType());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType2", "");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", selectedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute", true);
            // Request code 104 sends the chosen action back through the first branch of
            // onActivityResult.
            startActivityForResult(longPressIntent, 104);
        }
        // Returns true on every path, so a long press never also triggers onListItemClick.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DirtTracks", "MRLF:onActivityResult---");
        // activeScreen is set to 10 on every result, whatever the request code.
        MyApplication.activeScreen = 10;

        // extras stays null when no data intent comes back; cases 4 and 9 read it directly and
        // case 8 reads data itself, so those result codes need the action screen to return data.
        Bundle extras = null;
        if (data != null)
            extras = data.getExtras();
        if (104 == requestCode) {
            Log.d("DirtTracks", "MRLF:onActivityResult---longpressRoutelist");
            String routeName;
            String routeDesc;
            long begin, end;
            int routeType1;
            String routeType2;
            // A result code of 0 (Activity.RESULT_CANCELED) skips every action.
            if (resultCode != 0) {
                switch (resultCode) {
                    case 3:
                        // delete route
                        int deletedRoutes = routeStore.deleteRoute(selectedRoute.getLid());
                        int deletedMarkers = routeStore.deleteMarkersInRange(selectedRoute.getBeginTime(), selectedRoute.getEndTime());
                        if (deletedRoutes > 0) {
                            routeName = selectedRoute.getRouteName();
                            hostActivity.showSnackbar(getString(R.string.routeDeleted) + routeName);
                            Log.d("DirtTracks", "route(" + routeName + ") is deleted, " + deletedMarkers + " markers deleted.");
                            refreshRouteList();
                            MyApplication.routeListChanged = true;
                        }
                        break;
                    case 4:
                        // change route name or description
                        routeName = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeName");
                        routeDesc = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeDesc");
                        routeType1 = extras.getInt("com.obvarex.android.dirttracks.intentExtraName_routeType1");
                        routeType2 = extras.getString("com.obvarex.android.dirttracks.intentExtraName_routeType2");
                        begin = extras.getLong("com.obvarex.android.dirttracks.intentExtraName_routeBegin");
                        end = extras.getLong("com.obvarex.android.dirttracks.intentExtraName_routeEnd");
                        // A null name is not caught here and goes on to the rename branch; only an
                        // exactly empty string is refused with a hint.
                        if ("".equals(routeName)) {
                            Log.d("DirtTracks", "route name is empty, No need to rename:");
                            hostActivity.showSnackbar(R.string.giveRouteNameHint);
                        } else {
                            if (selectedRoute != null) {
                                long lid = selectedRoute.getLid();
                                // Routes with a duration under 1000 get only name, description and
                                // type updated. Longer ones are rewritten through finishRoute with
                                // the returned begin and end, the stored speed threshold, and a
                                // photo count recounted over that time span.
                                if (selectedRoute.getDuration() < 1000) {
                                    // allow user to edit small route, but do not alter its photos, begin time or end time.
                                    routeStore.updateRouteInfo(lid, routeName, routeDesc, routeType1);
                                    hostActivity.showSnackbar("Only route name and desc can be edited to such route.");
                                } else {
                                    int speedThreshold = selectedRoute.getSpeedThreshold();
                                    int photoNumber = DirtUtils.countPhotos(hostActivity.getContentResolver(),
                                            begin, end);
                                    routeStore.finishRoute(lid, routeName, routeDesc, routeType1,
                                            routeType2, begin, end, speedThreshold, photoNumber);
                                }
                                // currentRoute is reloaded from the database so it holds the
                                // edited values; selectedRoute keeps the old object.
                                MyApplication.currentRoute = routeStore.getRoute(lid);
                                refreshRouteList();
                                Log.d("DirtTracks", "route is renamed:" + routeName);
                                MyApplication.routeListChanged = true;

                                long srid = selectedRoute.getSrid();
                                // Only routes with an srid above 1000 also have their shared copy
                                // updated, keyed by this device's id.
                                if (srid > 1000) {
                                    hostActivity.trackManager.updateSharedRoute(srid, DirtUtils.getDeviceId(hostActivity), routeName,
                                            routeDesc, routeType1);
                                }
                            }
                        }
                        break;
                    case 5:
                        // share route
                        if (selectedRoute != null) {
                            Intent intent = new Intent(hostActivity, RouteShareActivity.class);
                            intent.putExtra("com.obvarex.android.dirttracks.routeSrid", selectedRoute.getSrid());
                            startActivity(intent);
                        }
                        break;
                    case 6:
                        // view speed/altitude chart
                        if (selectedRoute != null) {
                            long[] routeTimes = new long[2];
                            routeTimes[0] = selectedRoute.getBeginTime();
                            routeTimes[1] = selectedRoute.getEndTime();
                            float routeSpeed = selectedRoute.getAverageSpeed();
                            float maxSpeed = selectedRoute.getMaxSpeed();
                            // Routes with a distance of 10 or less, or a max speed under 0.1, get
                            // a snackbar instead of a chart; for example, a distance of 8 shows no
                            // chart.
                            if (selectedRoute.getDistance() <= 10 || maxSpeed < 0.1) {
                                hostActivity.showSnackbar(R.string.no_speed);
                            } else {
                                speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedRoute.getRouteName());
                                speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeSpeed", routeSpeed);
                                // The chart screen receives begin and end time as a two-element
                                // long array.
                                speedChartIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeTime", routeTimes);

                                startActivity(speedChartIntent);
                            }
                        }
                        break;
                    case 8:
                        // export route
                        if (MyApplication.currentRoute != null) {

                            String exportType = data.getExtras().getString("com.obvarex.android.dirttracks.exportType");
                            String exportTo = data.getExtras().getString("com.obvarex.android.dirttracks.exportTo");
                            Log.d("DirtTracks", "export type:" + exportType + ", to:" + exportTo);

                            // exportTo must be non-null. Under PHONE an unknown export type does
                            // nothing.
                            if (exportTo.equals("PHONE")) {
                                if ("GPX".equals(exportType)) {
                                    hostActivity.logAnalyticsEvent("ExportGpxToLocal");
                                    GpxExporter.export(hostActivity, routeStore);
                                } else if ("KML".equals(exportType)) {
                                    hostActivity.logAnalyticsEvent("ExportKmlToLocal");
                                    KmlWriter2 writer = new KmlWriter2(hostActivity, routeStore);
                                    writer.writeKml();
                                    writer.close();
                                } else if ("KMZ".equals(exportType)) {
                                    hostActivity.logAnalyticsEvent("ExportKmzToLocal");
                                    KmzWriter writer = new KmzWriter(hostActivity, routeStore);
                                    writer.startWriting();
                                }
                            } else if (exportTo.equals("GOOGLEDRIVE")) {
                                // An unmatched type keeps the "gpx" default and logs no event, so
                                // a type such as "CSV" is still sent to Drive as a .gpx file.
                                String fileExt = "gpx";
                                if ("GPX".equals(exportType)) {
                                    fileExt = "gpx";
                                    hostActivity.logAnalyticsEvent("ExportGpxToDrive");
                                } else if ("KML".equals(exportType)) {
                                    fileExt = "kml";
                                    hostActivity.logAnalyticsEvent("ExportKmlToDrive");
                                } else if ("KMZ".equals(exportType)) {
                                    fileExt = "kmz";
                                    hostActivity.logAnalyticsEvent("ExportKmzToDrive");
                                }

                                GoogleDriveExporter exporter = new GoogleDriveExporter(hostActivity, routeStore, fileExt);
                                exporter.export();
                            }
                        }
                        break;
                    case 9:
                        // edit settings
                        if (selectedRoute != null) {
                            int frequencyIndex = extras.getInt("com.obvarex.android.dirttracks.arrowFrequency");
                            int stopAlarmSeconds = extras.getInt("com.obvarex.android.dirttracks.stopSeconds");
                            int speedAlarmExceed = extras.getInt("com.obvarex.android.dirttracks.speedExceed");
                            int altitudeAlarmExceed = extras.getInt("com.obvarex.android.dirttracks.altitudeExceed");
                            int speedThreshold = extras.getInt("com.obvarex.android.dirttracks.speedThreshold");

                            // frequencyIndex must be a valid index into the resource array; the
                            // stored value is the array entry, not the index.
                            int frequency = getResources().getIntArray(R.array.arrow_display_frequency2_arrays)[frequencyIndex];
                            Log.d("DirtTracks", "speed threshold:" + speedThreshold + ", frequency:" + frequency);
                            // The in-memory bean gets the new frequency and threshold as well as
                            // the database row; the three alarm values are written only to the
                            // database.
                            selectedRoute.setArrowFrequency(frequency);
                            selectedRoute.setSpeedThreshold(speedThreshold);

                            long routeLid = selectedRoute.getLid();
                            routeStore.updateRouteSettings(routeLid, frequency, speedThreshold,
                                    stopAlarmSeconds, speedAlarmExceed, altitudeAlarmExceed);
                        }
                        break;
                    case 12:
                        // start recording a new track
                        MyApplication.recordState = RouteVisibility.LOCAL;
                        Intent intent = new Intent(hostActivity, MainActivity4.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        } else {
            Log.d("DirtTracks", "return from RoutePhoto---");

            // Only result code 11 from the photo screen triggers a reload.
            if (resultCode == 11) {
                Log.d("DirtTracks", "route list should be refreshed");
                refreshRouteList();
            }
        }
    }

    /**
     * Lists the most recent routes, as many as DirtUtils.getRouteDisplayNumber returns, and
     * installs a new adapter each time. It does nothing while the database is not open.
     */
    public void refreshRouteList() {
        Log.d("DirtTracks", "MRLF:display myRouteList.");
        // display routes in a list
        if (routeStore == null || !routeStore.isOpen()) {
            // the database is not ready yet
        } else {
            routes = routeStore.listRecentRoutes(DirtUtils.getRouteDisplayNumber(hostActivity));
            Log.d("DirtTracks", "MRLF:Route number = " + routes.size());

            // myRoutes refers to the same list that gets the placeholder below, so index lookups
            // from clicks see the ad slot too.
            MyApplication.myRoutes = routes;

            if (routes.size() == 0) {
                Log.d("DirtTracks", "MRLF:No Route.");
            }

            // The placeholder is added only when adPosition lies between 0 and the route count.
            // With 3 routes and adPosition 3, the ad becomes the fourth row; with adPosition 5 no
            // placeholder is added and no row equals 5.
            if (adPosition >= 0 && adPosition <= routes.size()) {
                routes.add(new MyRouteBean());
            }
            routeAdapter = new RouteListAdapter2(hostActivity, routes,
                    adPosition,
                    overflowClickListener);
            setListAdapter(routeAdapter);

            // apply search filter.
            if (hostActivity.searchExpanded) {
                hostActivity.applySearchFilter();
            }

            // Restores the scroll to one row above the last selected index. selectedPosition 4
            // selects row 3; -1, 0 or an index past the end selects row 0.
            if (selectedPosition < 1 || selectedPosition >= routes.size()) {
                setSelection(0);
            } else {
                setSelection(selectedPosition - 1);
            }
            Log.d("DirtTracks", "MRLF:finished to display my routes.");
        }
    }

    /**
     * True once the host's database has been picked up, so refreshRouteList can load the list.
     */
    public boolean isReady() {
        return routeStore != null && routeStore.isOpen();
    }

    /**
     * Unlike refreshRouteList, this reads promoSlot again, reuses the existing adapter when there
     * is one, and leaves the search filter and selection alone.
     */
    protected void reloadRoutes() {
        if (routeStore == null || !routeStore.isOpen()) {
            // something is wrong, do nothing
        } else {
            adPosition = hostActivity.promoSlot;

            routes = routeStore.listRecentRoutes(DirtUtils.getRouteDisplayNumber(hostActivity));

            if (adPosition >= 0 && adPosition <= routes.size()) {
                routes.add(new MyRouteBean());
            }

            MyApplication.myRoutes = routes;

            if (routeAdapter == null) {
                routeAdapter = new RouteListAdapter2(hostActivity, routes,
                        adPosition,
                        overflowClickListener);
                setListAdapter(routeAdapter);
            } else {
                // Only the adapter's list and ad position change here; its search filter keeps the
                // list it was built with.
                routeAdapter.setRoutes(routes);
                routeAdapter.setAdPosition(adPosition);

                routeAdapter.notifyDataSetChanged();
            }
        }
    }

    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView imageView = (ImageView) view;
            // The tag is the raw row position, an Integer set on the overflow icon in
            // RouteListAdapter2.getView, so the same ad-row shift is applied below.
            int position = (Integer) imageView.getTag();

            if (MyApplication.myRoutes == null || MyApplication.myRoutes.size() <= 0) {
                return;
            }

            // the extra item is an ad.
            if (position == adPosition) {
                return;
            }

            if (adPosition < 0) {
                selectedPosition = position;
            } else if (position < adPosition) {
                selectedPosition = position;
            } else {
                selectedPosition = position - 1;
            }

            selectedRoute = MyApplication.myRoutes.get(selectedPosition);
            MyApplication.currentRoute = selectedRoute;
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", selectedRoute.getRouteType());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType2", "");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", selectedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute", true);
            startActivityForResult(longPressIntent, 104);
        }
    };

    public interface FilterableRouteAdapter {

    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 67:
                // Until the host database exists and is open, the same message is posted again 150
                // ms later; any other message is only logged.
                if (hostActivity.database == null || !hostActivity.database.isOpen()) {
                    // database is not ready, wait 150 more ms.
                    handler.sendEmptyMessageDelayed(
                            67,
                            150);
                } else {
                    // the database is ready by now.
                    routeStore = hostActivity.database;
                    refreshRouteList();
                }
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + msg.what);
                break;
        }
    }

    private static class WeakHandler extends Handler {
        /**
         * A raw WeakReference, so the referent is cast back when a message arrives.
         */
        private final WeakReference fragmentRef;

        public WeakHandler(MyRouteListFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyRouteListFragment fragment =
                    (MyRouteListFragment) fragmentRef.get();
            if (fragment != null) {
                // Messages are handled only while the fragment is still reachable; once it has
                // been collected they are logged and dropped.
                fragment.dispatchMessage(msg);
            } else {
                Log.e("DirtTracks", "MRLF: WeakReference is GCed===");
            }
        }
    }
}
