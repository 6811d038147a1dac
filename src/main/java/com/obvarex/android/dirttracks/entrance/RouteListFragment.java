/*
 * Shows shared routes from the host RouteListActivity's local database in a swipe-to-refresh list
 * with three filter tabs (all, photo, country), and pulls new routes and star counts from the
 * server through the activity's trackManager. After the view is created, a message on uiHandler
 * polls every 150 ms until the activity's database is open, then stores it in routeDb, shows the
 * cached routes and starts a network request. Server replies come back as messages to the same
 * handler: a star-review reply writes counts on a worker thread and then starts a route sync, and
 * a route reply inserts the new routes and redraws the list. The list, the clicked route and its
 * starred flag are shared through static fields of MyApplication, which the photo and long-press
 * screens read. Item and image clicks map adapter positions to route indexes around an optional
 * placeholder row at adPosition, so they rely on the list built by displaySharedRoutes.
 */
package com.obvarex.android.dirttracks.entrance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.InterstitialAdListener;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity3;
import com.obvarex.android.dirttracks.RouteShareActivity;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.bean.StarsReviewsBean;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

/**
 * Implementing View.OnClickListener lets the three tab views share the onClick switch below.
 */
public class RouteListFragment extends Fragment implements View.OnClickListener{

    public static final String TAG="DirtTracks";
    /**
     * Default choices for the country dialog; the database's country list replaces them once it is
     * ready and after each route download.
     */
    private final static String [] COUNTRIES={"US","ES","FR","BR","AT","NL"};

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RouteListFragment.
     */
    public static RouteListFragment newInstance(String param1, String param2) {
        RouteListFragment fragment = new RouteListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to RouteListActivity, so attaching to any other activity throws
     * ClassCastException; the placeholder slot is read once here and again only in reloadRoutes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (RouteListActivity)getActivity();
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        adPosition = activity.globalPromoSlot;
    }

    /**
     * Builds both launch intents once; later putExtra calls on the same keys replace the previous
     * values, so reusing longPressIntent carries no stale extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"ARLF : onCreate()---");
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

        photoIntent = new Intent(activity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(activity,LongPressRouteListActivity.class);
        // init with an invalid position
        lastClickedPosition = -1;
        // A negative tab position makes onCreateView select the All tab; a negative highlighted id
        // tells selectTab there is no earlier tab to unselect.
        selectedTabPosition = -1;
        highlightedViewId = -1;
    }

    /**
     * Runs again each time the view is recreated while the fragment instance and its fields
     * survive, so tab choice and country are restored rather than reset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"ARLF :  onCreateView---");
        View view = inflater.inflate(R.layout.fragment_allroutes_list, container, false);
        rootView=view;

        // (1) Finds main UI elements
        routesChooseLayout=(LinearLayout)view.findViewById(R.id.llRoutesChoose);
        allRoutesTab = (TextView)view.findViewById(R.id.tvAllRoutes);
        countryRoutesTab = (TextView)view.findViewById(R.id.tvCountryRoutes);
        // The saved country, or the device locale's country when none is saved, becomes the tab
        // label and the filter passed to the database query.
        selectedCountry = DirtUtils.getAppString(activity,"PREFS_COUNTRY_OF_SELECTED_ROUTE", Locale.getDefault().getCountry());
        countryCodes= COUNTRIES;
        countryRoutesTab.setText(selectedCountry);
        allRoutesTab.setOnClickListener(this);
        countryRoutesTab.setOnClickListener(this);
        view.findViewById(R.id.tvPhotoRoutes).setOnClickListener(this);

        // (2) Init UI elements
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.srAllRoutes);
        routeListView = (ListView)view.findViewById(R.id.lvAllRoutes);
        // Dropping the old adapter makes the next displaySharedRoutes build a new one and attach
        // it to this newly inflated ListView.
        routeAdapter = null;

        Log.d(TAG,"ARLF : iSelectedTabPosition="+selectedTabPosition);
        // On a recreated view the earlier tab is highlighted again instead of jumping back to All
        // routes.
        if(selectedTabPosition<0){
            selectTab(R.id.tvAllRoutes);
            selectedTabPosition=0;
        }else {
            rootView.findViewById(highlightedViewId).setSelected(true);
        }

        // (3) Set listeners.
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Pull-to-refresh asks the server for routes newer than latestShareTime; the reply arrives
        // as MSG_NEW_DOWNLOAD_RESPONSE.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                requestRouteSync();
                // Hides the spinner after 4 seconds even when no reply comes, for example when
                // requestRouteSync returns at once because the device is offline.
                uiHandler.sendEmptyMessageDelayed(MSG_HIDE_REFRESHING,4000);
            }
        });
        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the soft keyboard if a view has focus.
                if(inputMethodManager.isActive()){
                    View focusedView = activity.getCurrentFocus();
                    if (focusedView != null) {
                        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is allowed only while the search field is collapsed and the first row is
                // at the top, so swiping down mid-list scrolls instead of refreshing.
                if(activity.searchExpanded){
                    refreshLayout.setEnabled(false);
                }else {
                    refreshLayout.setEnabled(firstVisibleItem == 0);
                }
                // Any scroll forgets the last opened route, so the next redraw scrolls to the top
                // instead of back to that route.
                lastClickedPosition=-1;
            }
        });

        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==adPosition){
                    return;
                }
                // The list shows one extra placeholder row at adPosition, so adapter
                // positions past it are one higher than route indexes. With adPosition 3,
                // position 2 maps to route 2, position 5 maps to route 4, and position 3 is
                // ignored. With no placeholder (negative), positions map straight through.
                if(adPosition<0){
                    lastClickedPosition =position;
                }else if(position<adPosition){
                    lastClickedPosition =position;
                }else {
                    lastClickedPosition =position-1;
                }
                // otherSharedRoutes is the same list the adapter shows, so the mapped index
                // selects the tapped route; the photo screen's return (request 110) redraws the
                // list.
                MyApplication.currentSharedRoute=MyApplication.otherSharedRoutes.get(lastClickedPosition);
                MyApplication.sharedRouteStarred=reviewedRouteIds.contains(MyApplication.currentSharedRoute.getSrid());
                startActivityForResult(photoIntent,110);

                if (null != selectionCallback) {
                }

            }
        });

        // Long press on a route opens its menu (share, follow, delete).
        routeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Logged before the placeholder check, so presses on the placeholder row are
                // counted too.
                activity.logAnalyticsEvent("LongClickAllTracksList");
                if(position==adPosition){
                    return true;
                }
                if(adPosition<0){
                    lastClickedPosition =position;
                }else if(position<adPosition){
                    lastClickedPosition =position;
                }else {
                    lastClickedPosition =position-1;
                }
                MyApplication.currentSharedRoute=MyApplication.otherSharedRoutes.get(lastClickedPosition);
                // Loads the downloaded points of the route from the local database.
                String points=routeDb.getGroupRoutePoints(MyApplication.currentSharedRoute.getSrid());
                MyApplication.currentSharedRoute.setZipPoints(points);
                // The Follow entry is offered only when the database holds a non-empty points
                // string for this route.
                boolean hasFollow= (points.length()>0);
                Log.d(TAG,"points:"+points.length()+", show Follow menu:"+hasFollow);

                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action","action_longpress_routelist");
                // The action type picks the menu variant the long-press screen shows; its result
                // code comes back to onActivityResult under request 104.
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type",hasFollow?"shareAndFollowAndDelete":"shareAndDelete");
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime",MyApplication.currentSharedRoute.getShareTime());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute",false);
                startActivityForResult(longPressIntent,104);

                return true;
            }
        });

        // Initializes the ads.
        adView=(AdView)view.findViewById(R.id.ad);
        // adEnabled also gates the ad's resume, pause and destroy calls in the lifecycle methods
        // below.
        adEnabled=false;
        if(adEnabled){
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialAdListener(activity));
            AdRequest adRequest=new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }else {
            adView.setVisibility(View.GONE);
        }

        Log.d(TAG,"ARLF : onCreateView finished--");
        return view;
    }

    /**
     * Posting the readiness check here means the first list fill waits until the view exists and
     * the activity's database is open.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        uiHandler.sendEmptyMessage(MSG_CHECK_IS_DB_READY);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"ARLF :  onResume---");
        // onStop removed the database poll, so it starts again while routeDb is still unset.
        if(null==routeDb && !uiHandler.hasMessages(MSG_CHECK_IS_DB_READY)){
            uiHandler.sendEmptyMessage(MSG_CHECK_IS_DB_READY);
        }
        if(adEnabled){
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if(adEnabled){
            adView.pause();
        }
        Log.d(TAG,"ARLF :  onPause---");
        super.onPause();
    }

    /**
     * Pending messages are removed so delayed work such as the 150 ms database poll or the
     * 4-second spinner timeout does not run while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"ARLF :  onStop---");
        uiHandler.removeMessages(MSG_NEW_DOWNLOAD_RESPONSE);
        uiHandler.removeMessages(MSG_NEW_STARREVIEW_RESPONSE);
        uiHandler.removeMessages(MSG_REFRESH_REVIEWS_VIEW);
        uiHandler.removeMessages(MSG_HIDE_REFRESHING);
        uiHandler.removeMessages(MSG_CHECK_IS_DB_READY);
        uiHandler.removeMessages(MSG_NETWORK_FAILURE);
    }

    @Override
    public void onDestroyView() {
        if(adEnabled){
            adView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Clears the callback so the fragment holds no reference to it after leaving the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        selectionCallback = null;
    }

    /**
     * Both handled request codes re-read the database, so the list shows whatever the launched
     * screen changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"ARLF : onActivityResult---");
        MyApplication.activeScreen=10;
        if(requestCode==110){
            if(selectedTabPosition<0){
                selectTab(R.id.tvAllRoutes);
                selectedTabPosition=0;
            }
            displaySharedRoutes(2,selectedTabPosition,pageOffset);
        }else if(requestCode==104){
            Log.d(TAG,"ARLF : onActivityResult---longpressRoutelist");
            // These come from the route set by the long press or image click just before the menu
            // was launched.
            String routeName=MyApplication.currentSharedRoute.getRouteName();
            long srid=MyApplication.currentSharedRoute.getSrid();
            // Handles the action chosen on the long-press menu.
            switch (resultCode){
                // Result 3 marks the route deleted; a positive count from markRelationDeleted
                // means a row changed, and only then is the list redrawn.
                case 3:
                    if(routeDb.markRelationDeleted(0,srid)>0){
                        activity.showSnackbar(getString(R.string.routeDeleted)+routeName);
                        Log.d(TAG,"route name:"+routeName+","+String.valueOf(srid)+" is deleted!");
                        if(selectedTabPosition<0){
                            selectTab(R.id.tvAllRoutes);
                            selectedTabPosition=0;
                        }
                        displaySharedRoutes(3,selectedTabPosition,pageOffset);
                    }else {
                        activity.showSnackbar(getString(R.string.routeNotDeleted)+routeName);
                        Log.d(TAG,"route name:"+routeName+","+String.valueOf(srid)+" is NOT deleted!");
                    }
                    break;
                // Result 5 opens the share screen for this route's srid.
                case 5:
                    Intent intent=new Intent(activity,RouteShareActivity.class);
                    intent.putExtra("com.obvarex.android.dirttracks.routeSrid",srid);
                    startActivity(intent);
                    break;
                // Result 12 sets the shared record state and opens MainActivity4.
                case 12:
                    MyApplication.recordState=RouteVisibility.SHARED;
                    startActivity(new Intent(activity,MainActivity4.class));
                    break;
                default:break;
            }
        }
    }

    /**
     * Each tab stores the filter code passed to the database query: 0 for all, 1 for photo, 2 for
     * country.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvAllRoutes:
                Log.d(TAG,"all routes is clicked----");
                selectTab(R.id.tvAllRoutes);
                selectedTabPosition=0;
                displaySharedRoutes(10,selectedTabPosition,0);
                break;
            case R.id.tvCountryRoutes:
                selectTab(R.id.tvCountryRoutes);
                selectedTabPosition=2;
                // The first country-tab click lists routes for the stored country; every later
                // click opens the chooser, since the counter is never reset while the fragment
                // lives.
                countryClickCount++;
                if(countryClickCount==1){
                    displaySharedRoutes(10, selectedTabPosition,0);
                }else {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.country_routes)
                            .setItems(countryCodes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saving the code to preferences lets the next onCreateView
                                    // restore this country as the tab label and filter.
                                    selectedCountry=countryCodes[which];
                                    countryRoutesTab.setText(selectedCountry);
                                    DirtUtils.setAppString(activity,"PREFS_COUNTRY_OF_SELECTED_ROUTE",selectedCountry);
                                    displaySharedRoutes(10, selectedTabPosition,pageOffset);
                                }
                            })
                            .create();
                    dialog.show();
                    // Sized after show(), to 60% of the display width and the fixed height ratio.
                    setDialogSize(dialog, 0.6f);
                }
                break;
            case R.id.tvPhotoRoutes:
                selectTab(R.id.tvPhotoRoutes);
                selectedTabPosition=1;
                displaySharedRoutes(10,selectedTabPosition,0);
                break;
            default:break;
        }
    }

    /**
     * Centers the dialog and sizes it from the display; on a 1080×1920 display with widthPercent
     * 0.6 the window becomes 648 wide and 1920×0.8 = 1536 high.
     */
    private void setDialogSize(Dialog dialog, float widthPercent) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity= Gravity.CENTER;
        lp.width = (int) (display.getWidth() * widthPercent);
        lp.height=(int)(display.getHeight()* dialogHeightRatio);
        dialog.getWindow().setAttributes(lp);
    }

    // Selection callback; declares no methods.
    public interface RouteSelectionCallback {

    }

    // Highlights the given tab and unhighlights the previous one.
    protected void selectTab(int resourceID){
        // Clicking the tab already highlighted changes nothing; otherwise the new tab is selected
        // before the old one is cleared.
        if(highlightedViewId !=resourceID){
            // selects new UI element.
            rootView.findViewById(resourceID).setSelected(true);
            // unselects last UI element.
            if(highlightedViewId >=0){
                rootView.findViewById(highlightedViewId).setSelected(false);
            }
            highlightedViewId =resourceID;
        }
    }

    protected RouteListAdapter routeAdapter =null;
    /**
     * A negative value means the list has no placeholder row and positions map straight to route
     * indexes.
     */
    protected int adPosition=-1;
    protected TextView allRoutesTab;
    protected TextView countryRoutesTab;
    protected LinearLayout routesChooseLayout;

    private int pendingIndex=0;
    private int countryClickCount=0;
    /**
     * Route index (not adapter position) of the last opened route, or -1 when none or after a
     * scroll.
     */
    private int lastClickedPosition;
    private Intent photoIntent;
    private Intent longPressIntent;
    private RouteSelectionCallback selectionCallback;

    private SwipeRefreshLayout refreshLayout;
    private ListView routeListView;
    private RouteListActivity activity;
    private InputMethodManager inputMethodManager;
    private boolean adEnabled;
    private AdView adView;

    private View rootView;
    private String [] countryCodes;
    private String selectedCountry;
    private final float dialogHeightRatio=0.8f;

    /**
     * Latest query result plus an optional trailing placeholder bean; it is the same list object
     * stored in MyApplication.otherSharedRoutes.
     */
    private List<SharedRouteBean> sharedRoutes;
    /**
     * Ids of starred routes, used for the adapter's star marks and the starred flag handed to the
     * photo screen.
     */
    private List<Long> reviewedRouteIds;
    /**
     * Stays null until the readiness poll sees the activity's database open; displaySharedRoutes
     * and handleRouteResponse return early while it is unset or closed.
     */
    private TrackDatabase routeDb;

    /**
     * Message ids for uiHandler; each value is distinct, so dispatchMessage can tell the replies,
     * timeouts and polls apart.
     */
    private final static int MSG_NEW_DOWNLOAD_RESPONSE =78;
    private final static int MSG_NEW_STARREVIEW_RESPONSE =79;
    private final static int MSG_REFRESH_REVIEWS_VIEW =68;
    private final static int MSG_HIDE_REFRESHING =73;
    private final static int MSG_CHECK_IS_DB_READY =67;
    private final static int MSG_RESPONSE_PARSE_ERROR =198;
    private final static int MSG_NETWORK_FAILURE =199;

    /**
     * The no-argument Handler constructor binds to the looper of the thread creating the fragment,
     * so dispatched messages run there.
     */
    private final Handler uiHandler = new WeakMessageHandler(this);
    /**
     * Being static and holding only a WeakReference, queued or delayed messages do not keep the
     * fragment reachable; once it is collected, messages are logged and dropped.
     */
    private static class WeakMessageHandler extends Handler {
        private final WeakReference ref;

        public WeakMessageHandler(RouteListFragment fragment) {
            ref = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final RouteListFragment fragment = (RouteListFragment) ref.get();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            } else {
                Log.e(TAG,"ARLF :  WeakReference is GCed====");
            }
        }
    }

    // Unused; handles the same messages as dispatchMessage().
    private final Handler innerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CHECK_IS_DB_READY:
                    Log.d(TAG,"MSG_CHECK_IS_DB_READY");
                    if(null==activity.database || !activity.database.isOpen()){
                        uiHandler.sendEmptyMessageDelayed(MSG_CHECK_IS_DB_READY,150);
                    }else {
                        routeDb=activity.database;
                        countryCodes= routeDb.listCountries();
                        displaySharedRoutes(1,selectedTabPosition,pageOffset);
                        if(null!= sharedRoutes && sharedRouteCount>0){
                            requestStarReviews();
                        }else {
                            requestRouteSync();
                        }
                    }
                    break;
                case MSG_REFRESH_REVIEWS_VIEW:
                    if(selectedTabPosition<0){
                        selectTab(R.id.tvAllRoutes);
                        selectedTabPosition=0;
                    }
                    displaySharedRoutes(5,selectedTabPosition,pageOffset);
                    break;
                case MSG_HIDE_REFRESHING:
                    hideRefreshing();
                    break;
                case MSG_NEW_DOWNLOAD_RESPONSE:
                    hideRefreshing();
                    handleRouteResponse(msg);
                    break;
                case MSG_NEW_STARREVIEW_RESPONSE:
                    handleReviewResponse(msg);
                    requestRouteSync();
                    break;
                case MSG_RESPONSE_PARSE_ERROR:
                    hideRefreshing();
                    activity.showSnackbar(R.string.parse_response_error);
                    break;
                case MSG_NETWORK_FAILURE:
                    activity.showSnackbar(R.string.network_error);
                    hideRefreshing();
                    break;
                default:Log.v(TAG,"Unhandled message: "+msg.what);break;
            }
        }
    };

    /**
     * Handles every message posted to uiHandler, including replies that trackManager posts after
     * setHandler(uiHandler).
     */
    private void dispatchMessage(Message msg){
        switch (msg.what){
            case MSG_NEW_DOWNLOAD_RESPONSE:
                hideRefreshing();
                handleRouteResponse(msg);
                break;
            // Review counts are applied first and then newer routes are requested, so a start with
            // cached routes updates stars before fetching routes.
            case MSG_NEW_STARREVIEW_RESPONSE:
                handleReviewResponse(msg);
                requestRouteSync();
                break;
            case MSG_REFRESH_REVIEWS_VIEW:
                if(selectedTabPosition<0){
                    selectTab(R.id.tvAllRoutes);
                    selectedTabPosition=0;
                }
                displaySharedRoutes(5,selectedTabPosition,pageOffset);
                break;
            case MSG_HIDE_REFRESHING:
                hideRefreshing();
                break;
            case MSG_CHECK_IS_DB_READY:
                Log.d(TAG,"ARLF :  MSG_CHECK_IS_DB_READY");
                // Reposts itself every 150 ms while the activity's database is missing or closed.
                if(null==activity.database || !activity.database.isOpen()){
                    uiHandler.sendEmptyMessageDelayed(MSG_CHECK_IS_DB_READY,150);
                }else {
                    routeDb=activity.database;
                    countryCodes= routeDb.listCountries();
                    displaySharedRoutes(1,selectedTabPosition,pageOffset);
                    // With cached routes, star reviews are fetched first and their reply then
                    // chains a route sync; with none, routes are fetched straight away.
                    if(null!= sharedRoutes && sharedRouteCount>0){
                        requestStarReviews();
                    }else {
                        requestRouteSync();
                    }
                }
                break;
            case MSG_NETWORK_FAILURE:
                activity.showSnackbar(R.string.network_error);
                hideRefreshing();
                break;
            case MSG_RESPONSE_PARSE_ERROR:
                hideRefreshing();
                activity.showSnackbar(R.string.parse_response_error);
                break;
            default:Log.v(TAG,"Unhandled message: "+msg.what);break;
        }
    }

    // 进度条处理
    private void hideRefreshing(){
        // The layout is null before onCreateView, and a reply or timeout can arrive then.
        if (null != refreshLayout) {
            refreshLayout.setRefreshing(false);
        }
    }

    protected int selectedTabPosition=-1;
    protected int pageOffset=0;
    protected int highlightedViewId =-1;
    private int sharedRouteCount=0;
    private long latestShareTime=0;

    // tab: 0 = all routes, 1 = photo routes, 2 = country routes.
    private void displaySharedRoutes(int key,int tabPostition,int totOffset){
        // key only tags the log line so callers can be told apart; the offset argument is not read
        // in this method.
        Log.d(TAG,"ARLF : display sharedRouteList."+key);
        if(null==routeDb || !routeDb.isOpen()){
            Log.d(TAG,"ARLF : null == myDB || !myDB.isOpen() = ");
            return;
        }
        // Reads up to the user's configured number of routes for the given tab code and the
        // selected country.
        sharedRoutes =routeDb.listSharedRoutesFiltered(DirtUtils.getRouteDisplayNumber(activity),tabPostition,selectedCountry);
        sharedRouteCount= sharedRoutes.size();
        if(sharedRouteCount>0){
            // latestShareTime takes the first row's share time, or 0 when the list is empty, and
            // is sent with the next sync request.
            latestShareTime=sharedRoutes.get(0).getShareTime();
        }else {
            latestShareTime=0;
        }
        Log.d(TAG,"ARLF : shared routes number:"+ sharedRouteCount);
        MyApplication.otherSharedRoutes = sharedRoutes;
        // Adds an empty item for the ad position.
        if (adPosition >= 0 && adPosition <= sharedRouteCount) {
            sharedRoutes.add(new SharedRouteBean());
        }
        reviewedRouteIds=routeDb.listStarredRouteIds();
        Log.d(TAG,"ARLF : StarReview number:"+reviewedRouteIds.size());
        // The first call builds the adapter and attaches it; later calls swap the data into the
        // existing adapter and notify it.
        if(routeAdapter ==null){
            routeAdapter =new RouteListAdapter(activity, sharedRoutes,reviewedRouteIds,adPosition,
                    2,routeItemClickListener);
            routeListView.setAdapter(routeAdapter);
        }else {
            routeAdapter.setRoutesAndStarred(sharedRoutes, reviewedRouteIds);
            routeAdapter.notifyDataSetChanged();
            if(activity.searchExpanded){
                activity.collapseSearch();
            }
            // Restores the scroll one row above the last opened route: index 7 selects row 6, and
            // -1, 0 or an index past the count scroll to the top.
            if(lastClickedPosition >=1 && lastClickedPosition <sharedRouteCount){
                routeListView.setSelection(lastClickedPosition -1);
            }else {
                routeListView.setSelection(0);
            }
        }
        Log.d(TAG,"ARLF : finished to display shared routes.");
    }

    /**
     * Re-reads the placeholder slot from the activity and always queries with tab code 0; routeDb
     * must already be set, as this method has no null check.
     */
    protected void reloadRoutes(){
        adPosition =activity.globalPromoSlot;
        sharedRoutes =routeDb.listSharedRoutesFiltered(DirtUtils.getRouteDisplayNumber(activity),0,selectedCountry);
        sharedRouteCount= sharedRoutes.size();
        if(sharedRouteCount>0){
            latestShareTime=sharedRoutes.get(0).getShareTime();
        }else {
            latestShareTime=0;
        }
        if (adPosition >= 0 && adPosition <= sharedRouteCount) {
            sharedRoutes.add(new SharedRouteBean());
        }
        MyApplication.otherSharedRoutes = sharedRoutes;
        reviewedRouteIds=routeDb.listStarredRouteIds();
        if(routeAdapter ==null){
            routeAdapter =new RouteListAdapter(activity, sharedRoutes,reviewedRouteIds,adPosition,
                    2,routeItemClickListener);
            routeListView.setAdapter(routeAdapter);
        }else {
            routeAdapter.setRoutes(sharedRoutes);
            routeAdapter.setAdPosition(adPosition);
            routeAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Does nothing offline; otherwise points trackManager's replies at uiHandler and asks for
     * routes newer than latestShareTime.
     */
    private void requestRouteSync(){
        if(!DirtUtils.isNetworkConnected(activity.connectivityManager)){
            Log.e(TAG, "No Internet connection.");
            return;
        }
        activity.trackManager.setHandler(uiHandler);
        Log.d(TAG,"The latest share time: "+new Timestamp(latestShareTime).toString());
        activity.trackManager.requestSharedRoutes(0,latestShareTime);
    }

    /**
     * Same network check and handler setup as requestRouteSync; the reply arrives as
     * MSG_NEW_STARREVIEW_RESPONSE.
     */
    private void requestStarReviews(){
        if(!DirtUtils.isNetworkConnected(activity.connectivityManager)){
            Log.e(TAG, "No Internet connection.");
            return;
        }
        activity.trackManager.setHandler(uiHandler);
        activity.trackManager.requestStarsReviews(0);
    }

    /**
     * message.obj must be a ResponseBean; error code 0 with at least one record means message
     * holds a JSON array of routes, while any other code is shown to the user.
     */
    private void handleRouteResponse(Message message) {
        ResponseBean responseBean=(ResponseBean)message.obj;
        if(responseBean.getErrorCode()==0){
            if(responseBean.getRecordsNumber()>0){
                String myResponse= responseBean.getMessage();
                List<SharedRouteBean> newSharedRoutes;
                try {
                    newSharedRoutes= JSON.parseArray(myResponse, SharedRouteBean.class);
                }catch (JSONException e){
                    Log.e(TAG,"JSONException",e);
                    activity.showSnackbar("Error of parsing response of routes.");
                    return;
                }
                if(null==routeDb || !routeDb.isOpen()){
                    return;
                }

                // With latestShareTime 0 (nothing cached) it becomes the first new route's share
                // time; with a value above 1000 it becomes the last new route's time.
                if(latestShareTime>1000){
                    latestShareTime=newSharedRoutes.get(newSharedRoutes.size()-1).getShareTime();
                }else {
                    latestShareTime=newSharedRoutes.get(0).getShareTime();
                }

                // Each route is inserted, and its country is recorded unless it equals the empty
                // string.
                for(SharedRouteBean srb:newSharedRoutes){
                    routeDb.insertSharedRoute(srb);
                    if(!"".equals(srb.getCountry())){
                        routeDb.insertCountry(srb.getCountry());
                    }
                }
                // Refreshes the chooser's country list so newly seen countries can be picked.
                countryCodes= routeDb.listCountries();
                displaySharedRoutes(4,selectedTabPosition,pageOffset);
            }
        }else{
            Log.e(TAG,"Download Error:"+ responseBean.getMessage());
            activity.showSnackbar(responseBean.getMessage());
        }
    }

    /**
     * The spinner is hidden on the handler thread; parsing and database writes run on a new
     * thread, and the redraw is posted back to uiHandler as MSG_REFRESH_REVIEWS_VIEW.
     */
    private void handleReviewResponse(Message message) {
        if (null != refreshLayout) {
            Log.d(TAG,"ARLF-StarReview: set refreshing false---5");
            refreshLayout.setRefreshing(false);
        }
        final ResponseBean responseBean=(ResponseBean)message.obj;
        if(responseBean.getErrorCode()==0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(responseBean.getRecordsNumber()>0){
                        String myResponse= responseBean.getMessage();
                        List<StarsReviewsBean> newStarsReviews;
                        try {
                            newStarsReviews= JSON.parseArray(myResponse, StarsReviewsBean.class);
                        }catch (JSONException e){
                            Log.e(TAG,"JSONException",e);
                            activity.showSnackbar("Error of parsing response of reviews.");
                            return;
                        }
                        if(newStarsReviews.size()>0 && null!= routeDb && routeDb.isOpen()){
                            // Wraps all row updates in one transaction so they commit together
                            // once setTransactionSuccessful is called.
                            routeDb.beginTransaction();
                            for(StarsReviewsBean srb:newStarsReviews){
                                // Sets stars, reviews and shares on the tGroupRoute row whose srid
                                // matches the review.
                                String updateSql="update tGroupRoute set stars="+srb.getStars()+",reviews="+
                                        srb.getReviews()+",shares="+srb.getShares()+" where srid="+srb.getSrid();
                                routeDb.execSql(updateSql);
                            }
                            routeDb.setTransactionSuccessful();
                            routeDb.endTransaction();
                            // Posted only after at least one update succeeded with the database
                            // open, so the list redraws with the new counts.
                            uiHandler.sendEmptyMessage(MSG_REFRESH_REVIEWS_VIEW);
                        }
                    }
                }
            }).start();

        }else{
            Log.e(TAG,"Download Error:"+ responseBean.getMessage());
            activity.showSnackbar(responseBean.getMessage());
        }
    }

    /**
     * Handed to the adapter for the row image; the tag must hold the row's adapter position as an
     * Integer, and the click opens the same menu as a long press, without the analytics event.
     */
    private View.OnClickListener routeItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView iv=(ImageView)v;
            int pos= (Integer) iv.getTag();
            if(pos==adPosition){
                return;
            }
            // Maps the adapter position around the placeholder row exactly as the item click and
            // long-press listeners do.
            if(adPosition<0){
                lastClickedPosition =pos;
            }else if(pos<adPosition){
                lastClickedPosition =pos;
            }else {
                lastClickedPosition =pos-1;
            }
            MyApplication.currentSharedRoute=MyApplication.otherSharedRoutes.get(lastClickedPosition);
            // Loads the downloaded points of the route from the local database.
            String points=routeDb.getGroupRoutePoints(MyApplication.currentSharedRoute.getSrid());
            MyApplication.currentSharedRoute.setZipPoints(points);
            boolean hasFollow= (points.length()>0);
            Log.d(TAG,"points:"+points.length()+", show Follow menu:"+hasFollow);

            // Same extras as the long-press listener, so onActivityResult handles both launches
            // the same way under request 104.
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action","action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type",hasFollow?"shareAndFollowAndDelete":"shareAndDelete");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime",MyApplication.currentSharedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute",false);
            startActivityForResult(longPressIntent,104);
        }
    };

}
