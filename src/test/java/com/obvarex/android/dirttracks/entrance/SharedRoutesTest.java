/*
 * Runs the route-sharing flows end to end under Robolectric against a ReplacementServer started
 * for each test. The server's address is published through the ServerAddress system property
 * before any ServerApi is built. The test's own ServerApi seeds the server with photos, shared
 * routes and groups, and inspects it afterwards; its replies arrive as messages on the main
 * looper, are queued in replies, and call takes them one at a time in request order. Activities
 * are started from the intents the screens fire, driven through menus and clicks, and torn down in
 * reverse start order. After that, the database, the server and the static current-route fields
 * are reset.
 */
package com.obvarex.android.dirttracks.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.RoutePhotoActivity2;
import com.obvarex.android.dirttracks.RoutePhotoActivity3;
import com.obvarex.android.dirttracks.RouteReviewActivity;
import com.obvarex.android.dirttracks.ServerApi;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.bean.StarsReviewsBean;
import com.obvarex.android.dirttracks.util.GzipUtils;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared routes: the Public and group lists pulled from the server, one opened, starred, deleted; my copy renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SharedRoutesTest {

    /**
     * The delete tests expect a route uploaded under KIM to be refused and one uploaded under AID
     * to be removed.
     */
    private static final String AID = "A1B2C3D4E5F60789";
    private static final String KIM = "B1B2C3D4E5F60789";
    /**
     * Start time shared by every route; point, marker and photo times are offsets from it.
     */
    private static final long BEGIN = 1500000000000L;

    private Application app;
    private ReplacementServer server;
    private TrackDatabase db;
    private ServerApi api;
    /**
     * Filled by the handler set in setUp and consumed first-in, first-out by call.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Kept newest first, so tearDown destroys screens before the lists that opened them, and
     * remove(0) takes the screen opened last.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(0, null);
        // Set before ServerApi and the activities are created, so their requests reach this
        // server.
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        // Fixes this device's ANDROID_ID to AID in lower case, so the own-route tests can upload
        // under AID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID.toLowerCase());
        // Registering Picasso's provider lets Picasso obtain a context, so the photo thumbnails
        // can load.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvarex.android.dirttracks.com.squareup.picasso");
        db = new TrackDatabase(app);
        db.open();
        api = new ServerApi(app);
        // Replies are posted to the main looper, so they only arrive while a test idles it.
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        db.close();
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
        // These statics hold the route a screen opened; clearing them keeps one test's route from
        // reaching the next.
        MyApplication.currentSharedRoute = null;
        MyApplication.currentRoute = null;
    }

    private interface Condition {
        boolean met();
    }

    /** Runs the main looper (and its clock, for layout and polls) until the condition holds. */
    private static void idleUntil(String what, Condition condition) throws Exception {
        // A 10 s real-time deadline. Each pass advances the looper clock 50 ms and sleeps 5 ms, so
        // server and upload threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails with the given
        // label.
        assertTrue(what, condition.met());
    }

    private ResponseBean call(int what) throws Exception {
        idleUntil("reply " + what, new Condition() {
            public boolean met() {
                return !replies.isEmpty();
            }
        });
        // Replies are taken oldest first and their what must match. Only one request should be in
        // flight when call is used.
        Message message = replies.remove(0);
        assertEquals(what, message.what);
        return (ResponseBean) message.obj;
    }

    /** A small JPEG put in the photo store under <aid>/<take time>, as RouteShareActivity uploads it. */
    private void uploadPhoto(String aid, long takeTime) throws Exception {
        // The upload needs a token; reply 83 signals it has arrived, after which api.getToken()
        // returns it.
        api.fetchToken();
        call(83);
        // An 8×8 bitmap filled with one colour keeps the JPEG small.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final ResponseInfo[] result = new ResponseInfo[1];
        // Stores the bytes under the key aid/takeTime; the completion handler records the response
        // for the wait below.
        new UploadManager(new Configuration.Builder().zone(ServerApi.getUploadZone()).build())
                .put(jpeg.toByteArray(), aid + "/" + takeTime, api.getToken(), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                        result[0] = info;
                    }
                }, null);
        idleUntil("photo upload", new Condition() {
            public boolean met() {
                return result[0] != null;
            }
        });
        // The response info serves as the failure message.
        assertTrue(String.valueOf(result[0]), result[0].isOK());
    }

    /** A route of three points, one marker and the given photos, uploaded and shared to the group (0 = Public). */
    private long shareRoute(String aid, String owner, String name, long begin, int photos, long sgid) throws Exception {
        // Begin and end are 10 minutes apart; photos sets the photo count the list row later
        // shows.
        SharedRouteBean route = new SharedRouteBean(0, 0, aid, owner, name, "loop", 1002,
                begin, begin + 600000, 600000, 5000f, 30f, 45f, photos, 0, 0, 0, 0, "CH", 1, 0);
        // Three points 5 minutes apart are serialized to JSON and gzip-compressed into the bean. A
        // single marker sits at the middle point.
        route.setZipPoints(GzipUtils.compress(JSON.toJSONString(Arrays.asList(
                new LocationBean(46.5, 7.25, 1200, 3f, 0f, 5f, begin),
                new LocationBean(46.505, 7.25, 1205, 3f, 0f, 5f, begin + 300000),
                new LocationBean(46.51, 7.25, 1210, 3f, 0f, 5f, begin + 600000)))));
        route.setMarkerList(Arrays.asList(new MarkerBean(1, 46.505, 7.25, "Bridge", "", 2, begin + 300000)));
        List<PhotoBean> photoList = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            // Photo i is uploaded with take time begin + 100000 × (i + 1), e.g. begin + 100000 and
            // begin + 200000 for two photos. The PhotoBean carries the same time so the route
            // refers to that stored image.
            uploadPhoto(aid, begin + 100000 * (i + 1));
            photoList.add(new PhotoBean(0, 0, 46.5 + 0.003 * i, 7.25, "", begin + 100000 * (i + 1)));
        }
        route.setPhotoList(photoList);
        api.uploadRouteToShare(route);
        // Reply 82's message is the new shared id (srid).
        long srid = Long.parseLong(call(82).getMessage());
        api.shareRouteWithGroup(srid, sgid);
        // One record updated confirms the share to the group.
        assertEquals(1, call(85).getRecordsNumber());
        return srid;
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // Robolectric does not launch the activities a screen starts, so each one is built here
        // from the recorded intent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        return controller.get();
    }

    private static <F extends Fragment> F fragment(RouteListActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The class must match exactly, so a subclass of the requested fragment is not
            // returned; null comes back if none is attached.
            if (f.getClass() == type) return type.cast(f);
        }
        return null;
    }

    /**
     * Switches the pager to page 2 without smooth scrolling so it is current at once; the tests
     * find RouteListFragment there.
     */
    private RouteListActivity publicTab() {
        RouteListActivity activity = start(RouteListActivity.class, null);
        ((ViewPager) activity.findViewById(R.id.pagerContainer)).setCurrentItem(2, false);
        return activity;
    }

    private static ListView awaitRows(final Fragment fragment, final int listId, final int rows) throws Exception {
        idleUntil(rows + " rows", new Condition() {
            public boolean met() {
                // The fragment's view, list or adapter may not exist yet while the pager is laying
                // out.
                ListView list = fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(listId);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return (ListView) fragment.getView().findViewById(listId);
    }

    /** Taps a row as the user does and opens the screen the list starts. */
    private <T extends android.app.Activity> T open(RouteListActivity activity, ListView list, int position, Class<T> type) {
        // A row view is built so performItemClick gets a real view; the id passed equals the
        // position.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        // The list starts the screen for a result; its intent is then used to start the screen
        // here.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static GoogleMap mapOf(RoutePhotoActivity3 activity) {
        // getMapAsync answers through the looper; null is returned if the map was not ready after
        // one idle.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private int starsOnServer(long srid) throws Exception {
        // Reply 79 lists star and review counts per route; -1 means the route is absent from it.
        api.requestStarsReviews(0);
        for (StarsReviewsBean counts : JSON.parseArray(call(79).getMessage(), StarsReviewsBean.class)) {
            if (counts.getSrid() == srid) return counts.getStars();
        }
        return -1;
    }

    private static boolean shows(View root, String text) {
        // Depth-first search of the view tree for a TextView whose text equals text exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String latestToast() {
        // Toasts here use a custom view, so the text is read from its tvToast.
        return text(ShadowToast.getLatestToast().getView(), R.id.tvToast);
    }

    @Test
    public void publicRouteIsPulledOpenedWithPointsAndPhotosStarredAndItsReviewsOpened() throws Exception {
        // A Public route (sgid 0) from the other user, with two photos.
        final long srid = shareRoute(KIM, "Kim", "Ridge", BEGIN, 2, 0);

        RouteListActivity activity = publicTab();
        RouteListFragment publicList = fragment(activity, RouteListFragment.class);
        ListView list = awaitRows(publicList, R.id.lvAllRoutes, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ridge", text(row, R.id.tvRouteName));
        assertEquals("Kim", text(row, R.id.tvNickname));
        // The row shows the photo count.
        assertEquals("2", text(row, R.id.tvPhotoInfo));
        // Pulling the list also stored the route's country code locally.
        assertEquals(Arrays.asList("CH"), Arrays.asList(db.listCountries()));

        final RoutePhotoActivity3 screen = open(activity, list, 0, RoutePhotoActivity3.class);
        assertEquals("Ridge", text(screen.findViewById(android.R.id.content), R.id.tvRouteName));
        final GoogleMap map = mapOf(screen);
        // Waits for the track polyline and the photo grid, which appear once the points and photos
        // are pulled.
        idleUntil("route drawn", new Condition() {
            public boolean met() {
                return !map.getPolylines().isEmpty() && ((GridView) screen.findViewById(R.id.gvPhoto)).getAdapter() != null;
            }
        });
        assertEquals(3, db.countGroupPositions(srid));
        assertEquals("Bridge", db.listGroupMarkers(srid).get(0).getTitle());
        List<PhotoBean> photos = db.listGroupPhotos(srid);
        assertEquals(2, photos.size());
        // Photo paths point at the test server, keyed by the uploader's aid and the take time,
        // with an image query appended.
        assertTrue(photos.get(0).getPath(), photos.get(0).getPath().startsWith(
                server.getAddress() + "/images.example/" + KIM + "/" + (BEGIN + 100000) + "?imageView2/"));
        // Picasso brings both thumbnails from the photo host
        final GridView thumbs = screen.findViewById(R.id.gvPhoto);
        idleUntil("thumbnails loaded", new Condition() {
            public boolean met() {
                // Both grid cells must exist, and each thumbnail must have a drawable.
                if (thumbs.getChildCount() != 2) return false;
                for (int i = 0; i < 2; i++) {
                    if (((ImageView) thumbs.getChildAt(i).findViewById(R.id.ivSmallPhoto)).getDrawable() == null) return false;
                }
                return true;
            }
        });

        // Starring updates the count and the local starred set at once; the server is only told
        // when the screen is left.
        screen.findViewById(R.id.llStar).performClick();
        assertEquals("1", text(screen.findViewById(android.R.id.content), R.id.tvStars));
        assertTrue(db.listStarredRouteIds().contains(srid));
        screen.findViewById(R.id.llReview).performClick();
        assertEquals(RouteReviewActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // leaving the screen sends the star
        controllers.remove(0).pause().stop().destroy();
        idleUntil("star on the server", new Condition() {
            public boolean met() {
                try {
                    // met() cannot throw checked exceptions, so failures are rethrown unchecked;
                    // each check issues a fresh request.
                    return starsOnServer(srid) == 1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void groupListIsPulledSearchedAfterTheReloadAndARouteOpenedIsDeletedFromIt() throws Exception {
        // Reply 74's message is the server's id for the new group.
        api.uploadGroup(new GroupBean("Riders", "7788", "1234", "Kim", KIM, 0, 0));
        long sgid = Long.parseLong(call(74).getMessage());
        // The local group links this device (AID) to that server id, so the group tab pulls the
        // group's routes.
        db.insertGroup(new GroupBean("Riders", "7788", "1234", "Sam", AID, 0, sgid));
        shareRoute(KIM, "Kim", "Ridge", BEGIN, 0, sgid);
        // Lake begins a day later, so it is expected as the first row.
        long lake = shareRoute(KIM, "Kim", "Lake", BEGIN + 86400000L, 0, sgid);

        RouteListActivity activity = start(RouteListActivity.class, null);
        GroupRouteListFragment groupList = fragment(activity, GroupRouteListFragment.class);
        ListView list = awaitRows(groupList, R.id.lvGroupRoutes, 2);
        assertEquals("Lake", text(list.getAdapter().getView(0, null, list), R.id.tvRouteName));

        // the search works on the routes pulled, not on the empty list the screen began with
        SearchView search = activity.findViewById(R.id.svRoutes);
        search.setIconified(false);
        // The lower-case query matching Lake shows the group search ignores case.
        search.setQuery("lake", false);
        list = awaitRows(groupList, R.id.lvGroupRoutes, 1);

        RoutePhotoActivity3 screen = open(activity, list, 0, RoutePhotoActivity3.class);
        // Opening a shared route records it in MyApplication.currentSharedRoute.
        assertEquals(lake, MyApplication.currentSharedRoute.getSrid());
        shadowOf(screen).clickMenuItem(R.id.miDelete);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("delete", ask.getStringExtra("com.obvarex.android.dirttracks.intentExtraName_action_type"));
        // Answering the confirm screen with result code 3 makes the screen delete the route and
        // finish with code 11. Only the other route is left in the local group list.
        shadowOf(screen).receiveResult(ask, 3, null);
        assertTrue(screen.isFinishing());
        assertEquals(11, shadowOf(screen).getResultCode());
        List<SharedRouteBean> left = db.listSharedRoutes(10, sgid);
        assertEquals(1, left.size());
        assertEquals("Ridge", left.get(0).getRouteName());
    }

    /** My route, recorded here and uploaded: its sid names the shared copy. */
    private long myUploadedRoute() throws Exception {
        // Seven positions (i = 0 to 6), 0.001° apart and 10 s apart, spanning BEGIN to BEGIN +
        // 60000, the same span finishRoute gives the route.
        for (int i = 0; i <= 6; i++) {
            Location location = new Location("gps");
            location.setLatitude(46.5 + i * 0.001);
            location.setLongitude(7.25);
            location.setTime(BEGIN + i * 10000);
            db.savePosition(location, location);
        }
        long rid = db.insertRoute("Ridge");
        db.finishRoute(rid, "Ridge", "loop", 1002, "", BEGIN, BEGIN + 60000, 0, 0);
        // The copy is uploaded under AID, this device, as a Public route, and its srid is stored
        // on the local route.
        long srid = shareRoute(AID, "Sam", "Ridge", BEGIN, 0, 0);
        db.setRouteSid(rid, srid);
        // a permission to use up, past the free first year
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1L);
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        return rid;
    }

    private SharedRouteBean onServer(long srid) throws Exception {
        api.getRouteDetailsById(srid);
        ResponseBean details = call(80);
        // Zero records means the server no longer has the route.
        return details.getRecordsNumber() == 0 ? null : JSON.parseObject(details.getMessage(), SharedRouteBean.class);
    }

    private void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Only the latest dialog is confirmed, so it must be the one just opened.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens my uploaded route from the My tracks list, as the user does. */
    private RoutePhotoActivity2 openMyRoute() throws Exception {
        RouteListActivity activity = start(RouteListActivity.class, null);
        // My tracks is a list fragment, so its ListView has the id android.R.id.list.
        ListView list = awaitRows(fragment(activity, MyRouteListFragment.class), android.R.id.list, 1);
        return open(activity, list, 0, RoutePhotoActivity2.class);
    }

    @Test
    public void myRouteRenamedIsRenamedOnTheServer() throws Exception {
        // The srid is read back from the local route that myUploadedRoute linked to the upload.
        final long srid = db.getRoute(myUploadedRoute()).getSrid();
        RoutePhotoActivity2 screen = openMyRoute();

        shadowOf(screen).clickMenuItem(R.id.miEdit);
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The edit screen's result is fed back with code 4 and the new name, description, type and
        // times.
        shadowOf(screen).receiveResult(edit, 4, new Intent()
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", "Ridge west")
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeDesc", "dusty")
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType1", 1003)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeType2", "")
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeBegin", BEGIN)
                .putExtra("com.obvarex.android.dirttracks.intentExtraName_routeEnd", BEGIN + 60000));
        // The update is sent in the background, so this is polled; each check fetches the route
        // from the server again.
        idleUntil("renamed on the server", new Condition() {
            public boolean met() {
                try {
                    SharedRouteBean shared = onServer(srid);
                    return "Ridge west".equals(shared.getRouteName()) && "dusty".equals(shared.getRouteDesc())
                            && shared.getRouteType() == 1003;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void myRouteDeletedFromTheInternetIsNoLongerShared() throws Exception {
        final long rid = myUploadedRoute();
        long srid = db.getRoute(rid).getSrid();
        RoutePhotoActivity2 screen = openMyRoute();

        shadowOf(screen).clickMenuItem(R.id.miDeleteFromInternet);
        confirmDialog();
        // The local srid returns to 0 once the delete has gone through.
        idleUntil("unshared here", new Condition() {
            public boolean met() {
                return db.getRoute(rid).getSrid() == 0;
            }
        });
        assertEquals(null, onServer(srid));
        // The one permission granted in myUploadedRoute has been used up.
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", 0));
        // sharing it again uploads it anew, and the list is told to reload
        shadowOf(screen).clickMenuItem(R.id.miShare);
        // With the srid cleared, the share screen is opened with srid 0.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getLongExtra("com.obvarex.android.dirttracks.routeSrid", -1));
        screen.onBackPressed();
        assertEquals(11, shadowOf(screen).getResultCode());
    }

    @Test
    public void myCopyOpenedFromThePublicListIsDeletedOnTheServer() throws Exception {
        final long rid = myUploadedRoute();
        long srid = db.getRoute(rid).getSrid();

        RouteListActivity activity = publicTab();
        ListView list = awaitRows(fragment(activity, RouteListFragment.class), R.id.lvAllRoutes, 1);
        final RoutePhotoActivity3 screen = open(activity, list, 0, RoutePhotoActivity3.class);
        // This route has no photos, so the photo strip may be hidden instead of the grid getting
        // an adapter.
        idleUntil("points pulled", new Condition() {
            public boolean met() {
                return ((GridView) screen.findViewById(R.id.gvPhoto)).getAdapter() != null
                        || screen.findViewById(R.id.hsvSmallPhoto).getVisibility() == View.GONE;
            }
        });

        shadowOf(screen).clickMenuItem(R.id.miDeleteFromInternet);
        confirmDialog();
        idleUntil("screen closed", new Condition() {
            public boolean met() {
                return screen.isFinishing();
            }
        });
        // Deleting my own copy shows the success toast and closes the screen with code 11. It also
        // removes the route from the server, uses up the permission, and clears both the local
        // srid and the cached public list.
        assertEquals(app.getString(R.string.succeed_delete_from_internet), latestToast());
        assertEquals(11, shadowOf(screen).getResultCode());
        assertEquals(null, onServer(srid));
        assertEquals(0, DirtUtils.getAppInt(app, "pref_feature_permissions", 0));
        assertEquals(0, db.getRoute(rid).getSrid());
        assertTrue(db.listSharedRoutesFiltered(10, 0, "").isEmpty());
    }

    @Test
    public void someoneElsesRouteIsNotDeletedFromTheServer() throws Exception {
        // Shared under KIM rather than this device. The permission is granted as in the passing
        // case, so only the route's owner differs.
        long srid = shareRoute(KIM, "Kim", "Ridge", BEGIN, 0, 0);
        DirtUtils.setAppLong(app, "APP_INSTALL_TIME", 1L);
        DirtUtils.setAppInt(app, "pref_feature_permissions", 1);
        RouteListActivity activity = publicTab();
        ListView list = awaitRows(fragment(activity, RouteListFragment.class), R.id.lvAllRoutes, 1);
        RoutePhotoActivity3 screen = open(activity, list, 0, RoutePhotoActivity3.class);

        shadowOf(screen).clickMenuItem(R.id.miDeleteFromInternet);
        confirmDialog();
        idleUntil("refused", new Condition() {
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // For a refusal, the error toast shows and the screen stays open, while both the server
        // and the local cache keep the route.
        assertEquals(app.getString(R.string.error_delete_from_internet), latestToast());
        assertFalse(screen.isFinishing());
        assertNotNull(onServer(srid));
        assertEquals(1, db.listSharedRoutesFiltered(10, 0, "").size());
    }

    @Test
    public void serverDownShowsTheNetworkErrorAndTheScreensKeepWorking() throws Exception {
        // A cached Public route with srid 1001, so the list has a row to show without the server.
        SharedRouteBean kept = new SharedRouteBean(0, 1001, KIM, "Kim", "Ridge", "loop", 1002,
                BEGIN, BEGIN + 600000, 600000, 5000f, 30f, 45f, 0, 0, 0, 0, BEGIN + 700000, "CH", 1, 0);
        db.insertSharedRoute(kept);
        // Stopping the server before any activity starts makes every request fail.
        server.stop();

        final RouteListActivity activity = publicTab();
        ListView list = awaitRows(fragment(activity, RouteListFragment.class), R.id.lvAllRoutes, 1);
        idleUntil("network error shown", new Condition() {
            public boolean met() {
                // The network error text may appear anywhere in the window, so the whole view tree
                // is searched.
                return shows(activity.getWindow().getDecorView(), app.getString(R.string.network_error));
            }
        });

        RoutePhotoActivity3 screen = open(activity, list, 0, RoutePhotoActivity3.class);
        idleUntil("network error toast", new Condition() {
            public boolean met() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.network_error), latestToast());
        assertFalse(screen.isFinishing());
        // Starring still works offline and is kept locally under the cached srid.
        screen.findViewById(R.id.llStar).performClick();
        assertTrue(db.listStarredRouteIds().contains(1001L));
    }
}
