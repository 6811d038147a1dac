/*
 * Drives RouteReviewActivity under Robolectric against a ReplacementServer on a free port, whose
 * address the app and the test's ServerApi read from a system property. setUp uploads a route
 * owned by another aid, gives it one review and puts it in MyApplication.currentSharedRoute, which
 * the screen reads when it is created. Server replies come from okhttp's thread to a Handler on
 * the main looper, so every wait idles that looper and sleeps, giving up after 10 s. The tests
 * cover listing and posting reviews, blank input, resending after a network failure, and replies
 * that reach a screen already closed.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.ReviewBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.util.GzipUtils;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Reading a shared route's reviews and writing one. */
@RunWith(RobolectricTestRunner.class)
public class RouteReviewActivityTest {

    /**
     * Written lower case as the Android ID. reviewWrittenIsListedBack expects this upper-case form
     * back from the server as the author's aid.
     */
    private static final String AID = "A1B2C3D4E5F60789";
    /**
     * The route runs from BEGIN to BEGIN + 600000 (10 min), and the existing review is dated BEGIN
     * + 700000, after the ride.
     */
    private static final long BEGIN = 1500000000000L;

    private Application app;
    private ReplacementServer server;
    private TrackDatabase db;
    private ServerApi api;
    /**
     * The last reply the handler passed on. call() clears it before waiting, so an older reply is
     * never taken for the new one.
     */
    private Message reply;
    /**
     * The server's id for the shared route, parsed from the text of the upload reply.
     */
    private long srid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(0, null);
        // Port 0 lets the server pick a free port, and this property is how the app finds it.
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID.toLowerCase());
        db = new TrackDatabase(app);
        db.open();
        api = new ServerApi(app);
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns.
                reply = Message.obtain(msg);
            }
        });

        // someone else's route on the server, with one review
        SharedRouteBean route = new SharedRouteBean(0, 0, "B1B2C3D4E5F60789", "Kim", "Ridge", "loop", 1002,
                BEGIN, BEGIN + 600000, 600000, 5000f, 30f, 45f, 0, 0, 0, 0, 0, "CH", 1, 0);
        // The points are stored as gzipped JSON, the same form ServerApiTest decompresses and
        // parses back.
        route.setZipPoints(GzipUtils.compress(JSON.toJSONString(Arrays.asList(
                new LocationBean(46.5, 7.25, 1200, 3f, 90f, 5f, BEGIN),
                new LocationBean(46.51, 7.25, 1210, 3f, 90f, 5f, BEGIN + 600000)))));
        api.uploadRouteToShare(route);
        // Blocks until the upload reply arrives. Its message carries the new srid as text.
        srid = Long.parseLong(call(82).getMessage());
        // Written under the route owner's aid and name, so the screen starts with one row showing
        // "Kim".
        api.uploadGroupRouteReview(new ReviewBean(srid, "B1B2C3D4E5F60789", "Kim", "Nice loop", BEGIN + 700000));
        call(86);
        // The local bean gets the server's srid and a review count of 1, so the screen asks for
        // the right reviews and shows "1" before anything is posted.
        route.setSrid(srid);
        route.setReviews(1);
        MyApplication.currentSharedRoute = route;
        // The nickname attached to reviews written on this device; it is checked as "Sam" on the
        // second row.
        DirtUtils.setDefaultString(app, "pref_nickname_by_aid", "Sam");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
        // Static state, cleared so that one test's route cannot reach the next test.
        MyApplication.currentSharedRoute = null;
    }

    /**
     * Polls for up to 10 s, then checks the reply's what against the code the caller expects and
     * returns its ResponseBean.
     */
    private ResponseBean call(int what) throws Exception {
        reply = null;
        long end = System.currentTimeMillis() + 10000;
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(what, reply.what);
        return (ResponseBean) reply.obj;
    }

    /** Runs the main looper until the review list has this many rows (server replies come on okhttp's thread). */
    private ListView awaitReviews(RouteReviewActivity activity, int count) throws Exception {
        ListView list = activity.findViewById(R.id.lvReview);
        long end = System.currentTimeMillis() + 10000;
        // Waits for the exact count. A list that never reaches it fails the assertion below after
        // 10 s.
        while (list.getAdapter().getCount() != count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text read never comes
        // from a recycled view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void reviewWrittenIsListedBack() throws Exception {
        // setup() runs create, start and resume, so the reviews have already been requested here.
        ActivityController<RouteReviewActivity> controller = Robolectric.buildActivity(RouteReviewActivity.class).setup();
        RouteReviewActivity activity = controller.get();
        ListView list = awaitReviews(activity, 1);
        assertEquals("Nice loop", row(list, 0, R.id.tvReview));
        assertEquals("Kim", row(list, 0, R.id.tvNickname));

        EditText input = activity.findViewById(R.id.etReview);
        input.setText("Dusty but fun");
        activity.findViewById(R.id.ivSend).performClick();
        // The second row appears only after the server's answer; by then the box is cleared and
        // the count label reads "2".
        awaitReviews(activity, 2);
        assertEquals("", input.getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvReviews)).getText().toString());
        controller.pause().stop().destroy();

        // opened again: read from the database and the server
        controller = Robolectric.buildActivity(RouteReviewActivity.class).setup();
        list = awaitReviews(controller.get(), 2);
        assertEquals("Dusty but fun", row(list, 1, R.id.tvReview));
        assertEquals("Sam", row(list, 1, R.id.tvNickname));
        controller.pause().stop().destroy();

        // Asked directly with the test's own api, to see which aid the server stored for the new
        // review.
        api.getSharedRouteReviews(srid, 0);
        List<ReviewBean> onServer = JSON.parseArray(call(87).getMessage(), ReviewBean.class);
        assertEquals(2, onServer.size());
        assertEquals(AID, onServer.get(1).getAid());
    }

    @Test
    public void emptyReviewIsNotSent() throws Exception {
        ActivityController<RouteReviewActivity> controller = Robolectric.buildActivity(RouteReviewActivity.class).setup();
        RouteReviewActivity activity = controller.get();
        awaitReviews(activity, 1);
        ((EditText) activity.findViewById(R.id.etReview)).setText("  \n");
        activity.findViewById(R.id.ivSend).performClick();
        // a review sent counts at once, before the server answers
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvReviews)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void reviewThatFailedToGoOutCanBeSentAgain() throws Exception {
        ActivityController<RouteReviewActivity> controller = Robolectric.buildActivity(RouteReviewActivity.class).setup();
        RouteReviewActivity activity = controller.get();
        awaitReviews(activity, 1);
        // Kept so the server can restart on the same port, and the address property stays valid.
        int port = server.getPort();
        server.stop();
        ((EditText) activity.findViewById(R.id.etReview)).setText("Dusty but fun");
        activity.findViewById(R.id.ivSend).performClick();
        // Waits up to 1000 × 10 ms for the snackbar that reports the failure.
        for (int i = 0; i < 1000 && activity.findViewById(android.support.design.R.id.snackbar_text) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.network_error),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        // the server is back (the same route again), and the review is sent a second time
        server = ReplacementServer.start(port, null);
        // The route is uploaded again to the restarted server. The assertion needs the same srid,
        // or the resent review would land on another route.
        api.uploadRouteToShare(MyApplication.currentSharedRoute);
        assertEquals(srid, Long.parseLong(call(82).getMessage()));
        // The text stayed in the box after the failure, so this click sends it again.
        activity.findViewById(R.id.ivSend).performClick();
        assertEquals("Dusty but fun", row(awaitReviews(activity, 2), 1, R.id.tvReview));
        controller.pause().stop().destroy();
    }

    @Test
    public void reviewsArrivingAfterTheScreenClosedAreDropped() throws Exception {
        // create() only: the request for reviews goes out, but the screen is never resumed.
        ActivityController<RouteReviewActivity> controller = Robolectric.buildActivity(RouteReviewActivity.class).create();
        // the screens below have let the database go, so closing this screen closes it
        db.close();
        controller.destroy();
        // the reviews asked for at the start come back now
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        db.open();
        // The late reply must not have been written to the database.
        assertEquals(0, db.listReviews(srid).size());
    }
}
