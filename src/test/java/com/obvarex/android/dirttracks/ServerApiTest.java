/*
 * Calls ServerApi the way the screens do, against a ReplacementServer on a free port, and checks
 * what each request hands back. Each answer reaches the test as a Message on a Handler on the main
 * looper. Copies queue in replies; nextReply idles the looper until one is there, and reply checks
 * its what code before returning its ResponseBean. The tests cover route upload and listing, photo
 * upload through Qiniu's UploadManager and serving, groups, reviews, live positions, and the reply
 * when the server is down.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.ReviewBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.util.GzipUtils;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ServerApi as its callers use it, against the replacement server (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private ReplacementServer server;
    private ServerApi api;
    /**
     * A first-in-first-out queue of copied messages, taken from the front by nextReply.
     */
    private final List<Message> replies = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(0, null);
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        api = new ServerApi(RuntimeEnvironment.getApplication());
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    /** Runs the main looper until okhttp's thread has handed over a reply. */
    private Message nextReply() throws InterruptedException {
        // Gives up after 10 s; the assertion below then fails with "no reply".
        long end = System.currentTimeMillis() + 10000;
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("no reply", replies.isEmpty());
        return replies.remove(0);
    }

    private ResponseBean reply(int what) throws InterruptedException {
        Message message = nextReply();
        assertEquals(what, message.what);
        return (ResponseBean) message.obj;
    }

    private long uploadRoute() throws Exception {
        // Two points 10 s apart. The second one's longitude and time are checked after the round
        // trip through gzip and JSON.
        List<LocationBean> points = Arrays.asList(
                new LocationBean(46.5, 7.25, 1200.5, 3.5f, 90f, 5f, 1500000000000L),
                new LocationBean(46.501, 7.251, 1201, 4f, 91f, 4f, 1500000010000L));
        // Start and end times are those of the first and last point.
        SharedRouteBean route = new SharedRouteBean(0, 0, "AID1", "Sam", "Ridge", "loop", 1002,
                1500000000000L, 1500000010000L, 10000, 150f, 54f, 60f, 0, 0, 0, 0, 0, "CH", 1, 0);
        route.setZipPoints(GzipUtils.compress(JSON.toJSONString(points)));
        api.uploadRouteToShare(route);
        ResponseBean uploaded = reply(82);
        // Error code 0 on success. The message holds the new srid as text.
        assertEquals(0, uploaded.getErrorCode());
        return Long.parseLong(uploaded.getMessage());
    }

    @Test
    public void routeUploadedIsListedBackWithItsPoints() throws Exception {
        long srid = uploadRoute();
        // Shared to group 0, the same group the listing below asks for.
        api.shareRouteWithGroup(srid, 0);
        assertEquals(1, reply(85).getRecordsNumber());

        api.requestSharedRoutes(0, 0);
        ResponseBean listed = reply(78);
        assertEquals(1, listed.getRecordsNumber());
        SharedRouteBean route = JSON.parseArray(listed.getMessage(), SharedRouteBean.class).get(0);
        assertEquals(srid, route.getSrid());
        assertEquals("Ridge", route.getRouteName());
        assertEquals("CH", route.getCountry());
        assertEquals(1, route.getShares());

        api.getRouteDetailsById(srid);
        SharedRouteBean details = JSON.parseObject(reply(80).getMessage(), SharedRouteBean.class);
        // zipPoints holds gzipped JSON, so it is decompressed and parsed back into beans.
        List<LocationBean> points = JSON.parseArray(GzipUtils.decompress(details.getZipPoints()), LocationBean.class);
        assertEquals(2, points.size());
        assertEquals(7.251, points.get(1).getLongitude(), 0);
        assertEquals(1500000010000L, points.get(1).getLocationTime());
    }

    @Test
    public void photoUploadedWithQiniuIsServedBack() throws Exception {
        // The token has to be fetched before getToken is used below, so the reply is waited for
        // first.
        api.fetchToken();
        reply(83);
        File photo = File.createTempFile("photo", ".jpg");
        // Not image data. The server must hand the same bytes back unchanged.
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(photo.toPath(), bytes);
        final ResponseInfo[] result = new ResponseInfo[1];
        new UploadManager(new Configuration.Builder().zone(ServerApi.getUploadZone()).build())
                .put(photo, "AID1/1500000200000", api.getToken(), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                        result[0] = info;
                    }
                }, null);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the completion handler to fill result[0], idling the main looper
        // while it waits.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(String.valueOf(result[0]), result[0] != null && result[0].isOK());

        // where RoutePhotoActivity3 loads it from
        URL url = new URL(ServerAddress.url("http://images.example/") + "AID1/1500000200000?imageView2/2/w/100/h/100");
        try (InputStream in = url.openStream()) {
            byte[] served = new byte[bytes.length];
            assertEquals(bytes.length, in.read(served));
            assertArrayEquals(bytes, served);
        }
    }

    @Test
    public void groupCreatedJoinedWithItsPasswordAndLeft() throws Exception {
        api.uploadGroup(new GroupBean("Riders", "7788", "1234", "Sam", "AID1", 0, 0));
        ResponseBean created = reply(74);
        assertEquals(1, created.getRecordsNumber());
        long sgid = Long.parseLong(created.getMessage());

        // Joined by number "7788" and password "1234" with an empty name; the group's name and
        // sgid come back in the message.
        api.joinGroup(new GroupBean("", "7788", "1234", "Kim", "AID2", 0, 0));
        ResponseBean joined = reply(75);
        assertEquals(1, joined.getRecordsNumber());
        GroupBean group = JSON.parseObject(joined.getMessage(), GroupBean.class);
        assertEquals(sgid, group.getSgid());
        assertEquals("Riders", group.getGroupName());

        // Leaving goes through sendRequest with the leave URL and 95 as the what code, which the
        // reply carries back.
        api.sendRequest(ServerApi.getLeaveGroupUrl(), new GroupBean("Riders", "7788", "1234", "Kim", "AID2", 0, sgid), 95);
        ResponseBean left = reply(95);
        assertEquals(1, left.getRecordsNumber());
        assertEquals(sgid, JSON.parseObject(left.getMessage(), GroupBean.class).getSgid());
    }

    @Test
    public void wrongGroupPasswordFindsNoGroup() throws Exception {
        api.uploadGroup(new GroupBean("Riders", "7788", "1234", "Sam", "AID1", 0, 0));
        reply(74);
        api.joinGroup(new GroupBean("", "7788", "9999", "Kim", "AID2", 0, 0));
        ResponseBean refused = reply(75);
        // A wrong password is not an error (code 0). The records number is 10, where a successful
        // join gives 1.
        assertEquals(0, refused.getErrorCode());
        assertEquals(10, refused.getRecordsNumber());
    }

    @Test
    public void reviewPostedIsListed() throws Exception {
        long srid = uploadRoute();
        api.uploadGroupRouteReview(new ReviewBean(srid, "AID2", "Kim", "Nice loop", 1500000300000L));
        assertEquals(0, reply(86).getErrorCode());

        api.getSharedRouteReviews(srid, 0);
        List<ReviewBean> reviews = JSON.parseArray(reply(87).getMessage(), ReviewBean.class);
        assertEquals(1, reviews.size());
        assertEquals("Nice loop", reviews.get(0).getReview());
        assertEquals("Kim", reviews.get(0).getMyName());
    }

    @Test
    public void livePositionUploaded() throws Exception {
        long begin = 1500000000000L;
        // The payload joins the aid, the begin time and 60 with commas and is encrypted with
        // StringEncryptor before it is sent.
        api.doLiveBroadcast(1, StringEncryptor.encrypt("ENCRYPTION_KEY", "AID1," + begin + ",60"));
        assertEquals(1, reply(98).getRecordsNumber());

        // A position 60 s after begin, sent under the same aid and begin as the broadcast.
        api.uploadLivePosition("AID1", begin, new LocationBean(46.5, 7.25, 1200, 3f, 90f, 5f, begin + 60000));
        assertEquals(1, reply(97).getRecordsNumber());
    }

    @Test
    public void serverDownIsNetworkFailure() throws Exception {
        server.stop();
        api.requestSharedRoutes(0, 0);
        // Only the what code is checked; no ResponseBean is read.
        assertEquals(199, nextReply().what);
    }
}
