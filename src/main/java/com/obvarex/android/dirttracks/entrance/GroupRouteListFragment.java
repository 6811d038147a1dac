/*
 * Shows the shared routes of one chosen group in a pull-to-refresh list, reading them from the
 * local TrackDatabase and topping them up from the server. After the view is created, a handler
 * message polls the host activity until its database is open, then fills the group spinner.
 * Picking a group draws the local routes at once and starts a download: star and review counts
 * when local routes exist (followed by new routes), or new routes otherwise. Server replies come
 * back as handler messages, are written to the database and trigger a redraw. One list row may be
 * an ad slot, so list positions are mapped back to route indexes before MyApplication.sharedRoutes
 * is read.
 */
package com.obvarex.android.dirttracks.entrance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.bean.StarsReviewsBean;
import com.obvarex.android.dirttracks.record.MainActivity4;
import com.obvarex.android.dirttracks.record.RouteVisibility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GroupRouteListFragment extends Fragment {
    private String param1;
    private String param2;

    /**
     * Device id from DirtUtils, used as the account when setupGroupSpinner lists groups.
     */
    private String accountId;
    private boolean showAds;

    private RouteListActivity activity;
    /**
     * Stays null until the FETCH_GROUP_ROUTES poll finds the activity's database open; several
     * checks below treat null here as setup not yet finished.
     */
    private TrackDatabase database; //Database操作

    /**
     * Both intents are built once in onCreate and reused; each launch overwrites the extras it
     * puts.
     */
    private Intent routePhotoIntent;
    private Intent longPressIntent;

    private LinearLayout groupChooseLayout;
    private TextView hintText;

    private Spinner groupSpinner;
    private ArrayList<GroupBean> groups;
    /**
     * Sgid of the spinner's current group; 0 until a group is picked, which showGroupRoutes treats
     * as no selection.
     */
    private long selectedGroupId;

    private AdView adView;
    private SwipeRefreshLayout refreshLayout; //下拉刷新更新列表

    private ListView routeListView; //显示Route的列表

    /**
     * Route index (with the ad row already removed) of the last tapped item, or -1.
     * showGroupRoutes scrolls back near it after a reload, and any scroll resets it.
     */
    private int selectedPosition; //弹出的Position，刷新后应恢复列表首行
    private RouteListCallback callback;
    /**
     * Routes of the current group as read from the database, plus one trailing empty bean when the
     * ad slot is in range; the same list object is also published as MyApplication.sharedRoutes.
     */
    private List<SharedRouteBean> sharedRoutes;
    /**
     * Srids of starred routes, used by the adapter and to tell the photo screen whether the tapped
     * route is starred.
     */
    private List<Long> starReviewIds;

    //広告表示関連
    protected int insertPosition = -1; //打开列表之后选取的特殊条目的Position（-1表示不显示）
    //列表显示Adapter
    protected RouteListAdapter adapter;

    private InputMethodManager inputMethodManager; //键盘、输入法

    /**
     * Message codes handled by dispatchMessage. ROUTES_GROUP_ROUTES and REVIEW_GROUP_ROUTES carry
     * a ResponseBean in obj and are not sent by this class; fetchRemoteRoutes and fetchRemoteStats
     * hand this handler to activity.trackManager before each request.
     */
    private static final int FETCH_GROUP_ROUTES = 67;
    private static final int DISPLAY_GROUP_ROUTES = 68;
    private static final int STOP_REFRESHING_BY_TIMEOUT = 73;
    private static final int PREPARE_TO_FETCH = 76;
    private static final int ROUTES_GROUP_ROUTES = 78;
    private static final int REVIEW_GROUP_ROUTES = 79;

    private static final int NETWORK_ERROR = 199;
    private static final int RESPONSE_PARSE_ERROR = 198;

    /**
     * Request codes tell the two child screens apart in onActivityResult; the RESULT_ values are
     * the long-press result codes that onActivityResult acts on.
     */
    private static final int ACTIVITY_REQUEST_CODE_VIEW_PHOTO = 117;
    private static final int ACTIVITY_REQUEST_CODE_LONG_PRESS = 104;
    private static final int RESULT_DELETE_ROUTE = 3;
    private static final int RESULT_SHARE = 5;
    private static final int RESULT_FOLLOW = 12;

    /**
     * A no-argument Handler binds to the Looper of the thread that built the fragment, so every
     * message is handled on that thread.
     */
    private final Handler handler = new GroupRouteHandler(this);

    private final float dimFactor = 0.8f;

    /**
     * Holds the fragment only weakly so queued delayed messages, such as the 150 ms database poll,
     * do not keep a discarded fragment in memory; a message that arrives after collection is
     * logged and dropped.
     */
    private static class GroupRouteHandler extends Handler {
        private final WeakReference fragmentRef;

        public GroupRouteHandler(GroupRouteListFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            GroupRouteListFragment fragment = (GroupRouteListFragment) fragmentRef.get();
            if(fragment != null){
                fragment.dispatchMessage(message);
            } else {
                Log.e("DirtTracks", "GRLF: WeakReference is GCed====");
            }
        }
    }
    
    /**
     * Each case either continues the load chain or ends the refresh spinner.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case FETCH_GROUP_ROUTES: //initial step, fetched group list and added to spinner, then we get the group routes
                // Re-posts itself every 150 ms until the host's database exists and is open; only
                // then is database set, so every null check on database waits on this step.
                if (null != activity.database && activity.database.isOpen()) {
                    database = activity.database;
                    setupGroupSpinner();
                } else {
                    handler.sendEmptyMessageDelayed(FETCH_GROUP_ROUTES, 150);
                }
                break;
            case DISPLAY_GROUP_ROUTES:
                showGroupRoutes(selectedGroupId);
                break;
            // Posted 4000 ms after each pull-to-refresh so the spinner stops even when no reply
            // comes, for example when fetchRemoteRoutes skips the request for lack of a network.
            case STOP_REFRESHING_BY_TIMEOUT: //in case the refreshing is false somehow?
                stopRefreshing();
                break;
            case PREPARE_TO_FETCH:
				fetchRemoteRoutes(selectedGroupId);
                break;
            case ROUTES_GROUP_ROUTES: //handle response of routes download
                stopRefreshing();
                handleRoutesResponse(msg);
                break;
            case REVIEW_GROUP_ROUTES: //handle response of reviews download
                handleReviewsResponse(msg);
                // Stats are applied on a background thread inside handleReviewsResponse, so this
                // routes request starts before those updates finish; each of the two replies
                // triggers its own redraw.
                fetchRemoteRoutes(selectedGroupId);
                break;
            case RESPONSE_PARSE_ERROR:
                stopRefreshing();
                activity.showSnackbar(R.string.parse_response_error);
                break;
            case NETWORK_ERROR:
                stopRefreshing();
                activity.showSnackbar(R.string.network_error);
                break;
            default:
                Log.v("DirtTracks", "Unhandled message: " + msg.what);
                break;
        }
    }

    public interface RouteListCallback {
        //Fragment的回调接口
    }

    public GroupRouteListFragment() {
        // Constructor EMPTY
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GroupRouteListFragment.
     */
    public static GroupRouteListFragment newInstance(String param1, String param2) {
        // Parameters go through the arguments Bundle, which Android restores when it re-creates
        // the fragment.
        GroupRouteListFragment fragment = new GroupRouteListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RouteListActivity, or this cast fails. The ad slot is copied from the
        // activity here and again in reloadRoutes.
        activity = (RouteListActivity) getActivity(); //获取Activity的实例
        accountId = DirtUtils.getDeviceId(activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        insertPosition = activity.groupPromoSlot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DirtTracks", "GRLF:onCreate()---");
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // onAttach runs before onCreate, so activity is already set when the intents are built.
        routePhotoIntent = new Intent(activity, RoutePhotoActivity3.class);
        longPressIntent = new Intent(activity, LongPressRouteListActivity.class);
        selectedPosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DirtTracks", "GRLF:onCreateView()---");

        // Inflate the layout for this fragment
        View grRouteList =  inflater.inflate(R.layout.fragment_grouproutes_list, container, false);
        groupChooseLayout = (LinearLayout)grRouteList.findViewById(R.id.llChooseGroup);
        groupSpinner = (Spinner)grRouteList.findViewById(R.id.spGroup);
        refreshLayout = (SwipeRefreshLayout) grRouteList.findViewById(R.id.srGroupRoutes);
        routeListView = (ListView) grRouteList.findViewById(R.id.lvGroupRoutes);
        hintText = (TextView) grRouteList.findViewById(R.id.tvGroupHint);

        //選択ActionBarのSpinnerここの処理は選択された時
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Log.d("DirtTracks", "spGroup selected: " + position);
                // Saved so setupGroupSpinner can restore the same group next time.
                DirtUtils.setAppInt(activity, "pref_last_selected_group_position", position);
                selectedGroupId = groups.get(position).getSgid();
                // Drawing from the database first also sets sharedRouteCount for the new group,
                // which the next check reads; in the other order the decision would use the
                // previous group's count. With local routes only stats are fetched here, and the
                // stats reply then requests new routes; with none, routes are downloaded directly.
                showGroupRoutes(selectedGroupId);
                if (null != sharedRoutes && sharedRouteCount > 0) {
                    fetchRemoteStats(selectedGroupId);
                } else {
                    fetchRemoteRoutes(selectedGroupId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //nothing
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light); //菊花指示显示
        //下拉刷新操作被触发
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                fetchRemoteRoutes(selectedGroupId);
                //failsafe
                handler.sendEmptyMessageDelayed(STOP_REFRESHING_BY_TIMEOUT, 4000); //stop refreshing in any case
            }
        });
        routeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll closes the soft keyboard of the currently focused view.
                if (inputMethodManager.isActive()) {
                    View v = activity.getCurrentFocus();
                    if (null != v) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is visible and search is
                // closed, so scrolling back up the list is not taken as a refresh.
                if (activity.searchExpanded) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(firstVisibleItem == 0);
                }
                // Scrolling forgets the tapped row so a later reload does not jump back to it.
                selectedPosition = -1;
            }
        });

        //对列表中条目的处理
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows after the ad slot sit one place lower than their route index. Example: with
                // insertPosition 3, row 5 maps to route 4 and row 2 stays route 2; with
                // insertPosition -1 no shift is made.
                if (position == insertPosition) {
                    return; //skip inserted ads
                }
                if (insertPosition < 0) {
                    selectedPosition = position;
                } else if (position < insertPosition) {
                    selectedPosition = position;
                } else {
                    selectedPosition = position - 1;
                }
                // MyApplication carries the tapped route and its starred flag to
                // RoutePhotoActivity3; this request code makes onActivityResult redraw the list on
                // return.
                MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
                MyApplication.sharedRouteStarred = starReviewIds.contains(MyApplication.currentSharedRoute.getSrid());
                startActivityForResult(routePhotoIntent, ACTIVITY_REQUEST_CODE_VIEW_PHOTO);
            }
        });

        //长按列表中的条目会进行某种操作
        routeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Same mapping as a normal tap; returning true consumes the long press so no click
                // follows.
                if (position == insertPosition) {
                    return true; //skip inserted ads
                }
                if (insertPosition < 0) {
                    selectedPosition = position;
                } else if (position < insertPosition) {
                    selectedPosition = position;
                } else {
                    selectedPosition = position - 1;
                }
                MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
                // An empty points string from the database means no points are held locally, so
                // the menu then offers share and delete without follow.
                String zipPoints = database.getGroupRoutePoints(MyApplication.currentSharedRoute.getSrid());
                MyApplication.currentSharedRoute.setZipPoints(zipPoints);
                boolean showFollow = zipPoints.length() > 0;
                Log.d("DirtTracks", "points:" + zipPoints.length() + ", show Follow menu:" + showFollow);

                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type",
                        showFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
                //for Display purpose only
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", MyApplication.currentSharedRoute.getRouteName());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", MyApplication.currentSharedRoute.getShareTime());
                longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute", false);
                // The chosen action comes back to onActivityResult, which reads the
                // MyApplication.currentSharedRoute set above.
                startActivityForResult(longPressIntent, ACTIVITY_REQUEST_CODE_LONG_PRESS);
                return true;
            }
        });

        //広告系の初期化操作
        adView = (AdView)grRouteList.findViewById(R.id.ad);
        // onResume, onPause and onDestroyView resume, pause or destroy the AdView only when
        // showAds is true.
        showAds = false;
        if (showAds) {
            adView.setVisibility(View.VISIBLE);
            adView.setAdListener(new InterstitialAdListener(activity));
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        } else {
            adView.setVisibility(View.GONE);
        }

        Log.d("DirtTracks", "GRLF:onCreateView finished--");
        return grRouteList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        Log.d("DirtTracks", "GRLF:onViewCreated---");
        // Starts the chain: poll for the database, fill the spinner, pick a group, then load
        // routes.
        handler.sendEmptyMessage(FETCH_GROUP_ROUTES);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DirtTracks","GRLF:onResume---:" + (null!=database) + "," + MyApplication.groupListChanged);
        if (showAds) {
            adView.resume();
        }
        // onStop removed the database poll, so it starts again while the database is still unset.
        if (null == database && !handler.hasMessages(FETCH_GROUP_ROUTES)) {
            handler.sendEmptyMessage(FETCH_GROUP_ROUTES);
        }
        // A changed group list, flagged through MyApplication, rebuilds the spinner once and
        // clears the flag; before the database is set, the poll builds the spinner anyway.
        if (null != database && MyApplication.groupListChanged) {
            Log.d("DirtTracks", "GRLF:getGroupListAndSetSpinner---:");
            setupGroupSpinner();
            MyApplication.groupListChanged = false;
        }
    }

    @Override
    public void onPause() {
        Log.d("DirtTracks", "GRLF:onPause---");
        if (showAds) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DirtTracks", "GRLF:onStop---");
        // Pending polls, replies and the refresh timeout are dropped while stopped; a dropped
        // reply is not requested again until the next refresh or group selection.
        handler.removeMessages(FETCH_GROUP_ROUTES);
        handler.removeMessages(ROUTES_GROUP_ROUTES);
        handler.removeMessages(REVIEW_GROUP_ROUTES);
        handler.removeMessages(NETWORK_ERROR);
        handler.removeMessages(STOP_REFRESHING_BY_TIMEOUT);
    }

    @Override
    public void onDestroyView() {
        if (showAds) {
            adView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DirtTracks", "GRLF:onActivityResult---");
        MyApplication.activeScreen = 10;
        if(requestCode == ACTIVITY_REQUEST_CODE_VIEW_PHOTO){
            // On return from the photo screen the list is redrawn from the database.
            showGroupRoutes(selectedGroupId);
        } else if(requestCode == ACTIVITY_REQUEST_CODE_LONG_PRESS) {
            Log.d("DirtTracks", "GRLF:onActivityResult---longpressRoutelist");
            // These values come from the route stored in MyApplication before the long-press
            // screen opened.
            String routeName = MyApplication.currentSharedRoute.getRouteName();
            long groupId = MyApplication.currentSharedRoute.getSgid();
            long routeId = MyApplication.currentSharedRoute.getSrid();
            switch (resultCode) {
                case RESULT_SHARE: {
                    Intent intent = new Intent(activity, RouteShareActivity.class);
                    intent.putExtra("com.obvarex.android.dirttracks.routeSrid", routeId);
                    startActivity(intent);
                    break;
                }
                case RESULT_DELETE_ROUTE:
                    // markRelationDeleted returns a count: above zero, the list is redrawn;
                    // otherwise only a failure snackbar is shown.
                    if (database.markRelationDeleted(groupId, routeId) > 0) {
                        activity.showSnackbar(getString(R.string.routeDeleted) + routeName);
                        Log.d("DirtTracks", "route name:" + routeName + "," + routeId + " is deleted!");
                        showGroupRoutes(selectedGroupId);
                    } else {
                        activity.showSnackbar(getString(R.string.routeNotDeleted) + routeName);
                        Log.d("DirtTracks", "route name:" + routeName + "," + routeId + " is NOT deleted!");
                    }
                    break;
                case RESULT_FOLLOW: //进入Follow模式
                    // Follow mode is signalled through MyApplication.recordState before
                    // MainActivity4 starts.
                    MyApplication.recordState = RouteVisibility.SHARED;
                    startActivity(new Intent(activity, MainActivity4.class));
            }
        }
    }

    private void stopRefreshing() {
        // The null check covers replies or timeouts that arrive before onCreateView has set
        // refreshLayout.
        if (null != refreshLayout) refreshLayout.setRefreshing(false);
    }

    //无刷新显示列表，刷新时使用变更或追加刷新
    private void showGroupRoutes(long groupId) {
        Log.d("DirtTracks", "Display groupRouteList.---");

        // User has not choose a group
        if (groupId == 0) {
            Log.d("DirtTracks", "---NO group selected.");
            return;
        }

        if (null != database && database.isOpen()) {
            // At most DirtUtils.getRouteDisplayNumber routes are read for the group.
            sharedRoutes = database.listSharedRoutes(DirtUtils.getRouteDisplayNumber(activity), groupId);
            // Counted before the ad placeholder is added, so this is the number of real routes.
            sharedRouteCount = sharedRoutes.size();
            Log.d("DirtTracks", "---shared routes number:" + sharedRouteCount);
            // Java assigns the reference, so MyApplication shares this list object and also sees
            // the placeholder added next; click handlers index it with the ad-adjusted position.
            MyApplication.sharedRoutes = sharedRoutes;
            //if insertPosition > noramlItemsNumber then no ad inserted.
            if (insertPosition >= 0 && insertPosition <= sharedRoutes.size()) {
                sharedRoutes.add(new SharedRouteBean()); //append another place holder
            }
            starReviewIds = database.listStarredRouteIds();
            Log.d("DirtTracks", "---StarReview number:" + starReviewIds.size());
            // The adapter is created once and afterwards fed new lists, so the ListView keeps the
            // same adapter across reloads.
            if (null == adapter) {
                adapter = new RouteListAdapter(activity, sharedRoutes, starReviewIds, insertPosition, 1, itemClickListener);
                routeListView.setAdapter(adapter);
            } else {
                adapter.setRoutesAndStarred(sharedRoutes, starReviewIds);
                adapter.notifyDataSetChanged();
                // An open search re-applies its filter to the new data.
                if (activity.searchExpanded) {
                    activity.applySearchFilter();
                }
                // Scrolls to one row above the tapped one. A tap on the first row (0) or none (-1)
                // goes to the top, as does a position past the end of a shorter list.
                if (selectedPosition >= 1 && selectedPosition < sharedRoutes.size()) {
                    routeListView.setSelection(selectedPosition - 1); //keeping the dataset reference selectedPosition within boundary
                } else {
                    routeListView.setSelection(0); //to top of the list
                }
            }
            Log.d("DirtTracks", "Finished to display shared group routes.---");
        } else {
            Log.d("DirtTracks", "---null == myDB || !myDB.isOpen() = ");
        }
    }

    /**
     * Reloads with a fresh ad slot read from the activity. Unlike showGroupRoutes, it does not
     * check database and does not restore the scroll position, so it needs the database poll to
     * have finished.
     */
    protected void reloadRoutes() {
        insertPosition = activity.groupPromoSlot;
        sharedRoutes = database.listSharedRoutes(DirtUtils.getRouteDisplayNumber(activity), selectedGroupId);
        sharedRouteCount = sharedRoutes.size();
        Log.d("DirtTracks", "---shared routes number:" + sharedRouteCount);
        //if insertPosition > noramlItemsNumber then no ad inserted.
        if (insertPosition >= 0 && insertPosition <= sharedRoutes.size()) {
            sharedRoutes.add(new SharedRouteBean()); //append another place holder
        }
        MyApplication.sharedRoutes = sharedRoutes;
        starReviewIds = database.listStarredRouteIds();

        if (null == adapter) {
            adapter = new RouteListAdapter(activity, sharedRoutes, starReviewIds, insertPosition, 1, itemClickListener);
            routeListView.setAdapter(adapter);
        } else {
            adapter.setRoutes(sharedRoutes);
            adapter.setAdPosition(insertPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Real routes of the current group, set by showGroupRoutes and reloadRoutes; onItemSelected
     * uses it to choose between a stats fetch and a routes fetch.
     */
    private int sharedRouteCount = 0;
    private void setupGroupSpinner() {
        // Spinner rows keep the order of groups, so onItemSelected can index groups directly by
        // spinner position.
        groups = database.listGroups(accountId, false);
        ArrayList<String> list = new ArrayList<String>();
        for (GroupBean grp : groups)  {
            list.add(grp.getGroupName());
        }
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, list);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(spAdapter);

        if (list.size() > 0 ) {
            groupChooseLayout.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            // The saved position may point past a shorter group list. Example: a saved 4 with 3
            // groups falls back to 0.
            int position = DirtUtils.getAppInt(activity, "pref_last_selected_group_position", 0);
            if (position >= 0 && position < list.size()) {
                // When the spinner reports this selection, onItemSelected draws and downloads the
                // routes of that group.
                groupSpinner.setSelection(position);
            } else {
                groupSpinner.setSelection(0);
            }
        } else {
            groupChooseLayout.setVisibility(View.GONE);
            // With no groups, an empty adapter clears the list and the hint is shown instead.
            adapter = new RouteListAdapter(activity, new ArrayList<SharedRouteBean>(), new ArrayList<Long>(), 0, 1, itemClickListener);
            routeListView.setAdapter(adapter); //clear the list
            hintText.setVisibility(View.VISIBLE);
        }
    }
    //---------------------------------------------------------------------------------------------
    private void fetchRemoteRoutes(long groupId) {
        // Without a network nothing is requested and no error message is posted, so a
        // pull-to-refresh then ends only through the 4000 ms timeout.
        if (DirtUtils.isNetworkConnected(activity.connectivityManager)) {
            activity.trackManager.setHandler(handler);
            // The newest share time stored locally for the group goes with the request.
            long maxShareTime = activity.database.getLastShareTime(groupId);
            activity.trackManager.requestSharedRoutes(groupId, maxShareTime);
        }
    }

    private void fetchRemoteStats(long groupId) {
        if (DirtUtils.isNetworkConnected(activity.connectivityManager)) {
            activity.trackManager.setHandler(handler);
            activity.trackManager.requestStarsReviews(groupId);
        }
    }
    //下载數據後在Response，這裡Parse這些数据加入本地，Insert or update when necessary
    private void handleRoutesResponse(Message msg) {
        List<SharedRouteBean> tracks;
        if (null != refreshLayout){
            Log.d("DirtTracks","GRLY:  set refreshing false---6");
            refreshLayout.setRefreshing(false);
        }
        final ResponseBean response = (ResponseBean) msg.obj;
        // A non-zero error code shows the server's message; zero records means nothing is parsed
        // and the list is not redrawn.
        if (response.getErrorCode() == 0) {
            if (response.getRecordsNumber() > 0) {
                try {
                    // The message body is a JSON array of SharedRouteBean; a parse failure shows a
                    // snackbar and leaves the current list as it is.
                    tracks = JSON.parseArray(response.getMessage(), SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("DirtTracks", "JSONException", e);
                    activity.showSnackbar("Error of parsing response of routes.");
                    return;
                }
                if (tracks.size() > 0) {
                    if (null != database && database.isOpen()) {
                        for (SharedRouteBean sharedRoute : tracks) {
                            // Each downloaded route is written through activity.database, the same
                            // object held in database once the poll has run.
                            activity.database.insertSharedRoute(sharedRoute);
                        }
                    }
                }

                // The redraw reads back from the database, so downloaded and older routes show
                // together.
                showGroupRoutes(selectedGroupId);
            }
        } else {
            Log.e("DirtTracks", "Download Error:" + response.getMessage());
            activity.showSnackbar(response.getMessage());
        }
    }

    //下载數據後在Response，這裡Parse這些数据加入本地，Insert or update when necessary
    private void handleReviewsResponse(Message msg) {
        if (null != refreshLayout){
            Log.d("DirtTracks", "GRLF: set refreshing false---5");
            refreshLayout.setRefreshing(false);
        }
        final ResponseBean response = (ResponseBean) msg.obj;
        if (response.getErrorCode() == 0) {
            // Parsing and the database updates run on a new thread; the redraw is posted back
            // through the handler so it runs on the handler's thread, not this one.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (response.getRecordsNumber() > 0) {
                        List<StarsReviewsBean> sars;
                        try {
                            sars = JSON.parseArray(response.getMessage(), StarsReviewsBean.class);
                        } catch (JSONException e) {
                            Log.e("DirtTracks", "JSONException", e);
                            activity.showSnackbar("Error of parsing response of reviews.");
                            return;
                        }
                        if (sars.size() > 0) {
                            if (null != database && database.isOpen()) {
                                //BEGIN TRANSACTION
                                database.beginTransaction();
                                for (StarsReviewsBean sar : sars) {
                                    database.execSql("update tGroupRoute set stars=" + sar.getStars() + ",reviews=" + sar.getReviews()
                                            + ",shares=" + sar.getShares() + " where srid=" + sar.getSrid());
                                }
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                //END TRANSACTION
                                handler.sendEmptyMessage(DISPLAY_GROUP_ROUTES);
                            }
                        }
                    }
                }
            }).start();
        } else {
            Log.e("DirtTracks", "Download Error:" + response.getMessage());
            activity.showSnackbar(response.getMessage());
        }
    }

    /**
     * Handed to RouteListAdapter for an ImageView in each row. The view's tag must hold the row
     * position, which is mapped past the ad slot like a list tap; it then opens the same menu as a
     * long press.
     */
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer)((ImageView) v).getTag();
            if (position == insertPosition) {
                return; //skip inserted ad
            }
            if (insertPosition < 0) {
                selectedPosition = position;
            } else if (position < insertPosition) {
                selectedPosition = position;
            } else {
                selectedPosition = position - 1;
            }
            MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
            String zipPoints = database.getGroupRoutePoints(MyApplication.currentSharedRoute.getSrid());
            MyApplication.currentSharedRoute.setZipPoints(zipPoints);
            boolean showFollow = zipPoints.length() > 0;
            Log.d("DirtTracks", "points:" + zipPoints.length() + ", show Follow menu:" + showFollow);

            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_longpress_routelist");
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action_type",
                    showFollow ? "shareAndFollowAndDelete" : "shareAndDelete");
            //for Display purpose only
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", MyApplication.currentSharedRoute.getRouteName());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_shareTime", MyApplication.currentSharedRoute.getShareTime());
            longPressIntent.putExtra("com.obvarex.android.dirttracks.isMyOwnRoute", false);
            startActivityForResult(longPressIntent, ACTIVITY_REQUEST_CODE_LONG_PRESS);
        }
    };

}
