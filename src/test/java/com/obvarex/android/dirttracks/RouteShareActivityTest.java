/*
 * Drives RouteShareActivity under Robolectric. recordRoute writes positions, a marker, photo files
 * and media entries into TrackDatabase and sets MyApplication.currentRoute, which the screen
 * reads. The main test picks photos on SelectPhotosActivity, uploads the route and shares it to a
 * group created on the ReplacementServer, then reads it back with its own ServerApi to check the
 * points, the marker and the photo bytes. Replies queue in replies and call takes them in order;
 * idleUntil idles the main looper until a Condition holds, for at most 10 s.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.ResponseBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.util.GzipUtils;
import com.obvarex.dirttracks.server.ReplacementServer;
import com.obvarex.util.ServerAddress;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Uploading a recorded route with the photos chosen, and sharing it to a group. */
@RunWith(RobolectricTestRunner.class)
public class RouteShareActivityTest {

    private static final String AID = "A1B2C3D4E5F60789";
    private static final long BEGIN = 1500000000000L;
    /**
     * The route ends 60 s after BEGIN, matching the seventh point in recordRoute at i = 6, 6 × 10
     * s.
     */
    private static final long END = BEGIN + 60000;

    private Application app;
    private ReplacementServer server;
    private TrackDatabase db;
    /**
     * A first-in-first-out queue of copied handler messages; call removes them from the front.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * The files recordRoute writes, in index order. Their bytes are compared with what the server
     * serves back.
     */
    private final List<File> photoFiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start(0, null);
        System.setProperty(ServerAddress.PROPERTY, server.getAddress());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID.toLowerCase());
        // Registers Picasso's provider under this package's authority, and
        // PhotoActivityTest.MediaProvider as "media", so that photo lookups from the screens reach
        // the entries recordRoute adds.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvarex.android.dirttracks.com.squareup.picasso");
        Robolectric.setupContentProvider(PhotoActivityTest.MediaProvider.class, "media");
        db = new TrackDatabase(app);
        db.open();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
        MyApplication.currentRoute = null;
    }

    /** A recorded route: points each 10 s, one marker, and photos taken on the way. */
    private long recordRoute(int photos) throws Exception {
        // i = 0..6 gives seven points from latitude 46.5 to 46.506, each 10 s after the last. The
        // server's details must later hold all 7.
        for (int i = 0; i <= 6; i++) {
            Location location = new Location("gps");
            location.setLatitude(46.5 + i * 0.001);
            location.setLongitude(7.25);
            location.setTime(BEGIN + i * 10000);
            db.savePosition(location, location);
        }
        // A marker at BEGIN + 25000 titled "Bridge", which the uploaded details must carry.
        db.insertMarker(BEGIN + 25000, new double[]{46.502, 46.502}, new double[]{7.25, 7.25}, "Bridge", 1);
        for (int i = 0; i < photos; i++) {
            File file = new File(app.getFilesDir(), "DCIM/IMG_" + i + ".jpg");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // An opaque colour that changes with i, so each photo's file differs from the others.
            bitmap.eraseColor(0xFF000000 | (i * 0x402010));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photoFiles.add(file);
            // Media ids start at 1. Take times are BEGIN + 15 s + i × 10 s, so three photos fall
            // at 15, 25 and 35 s, all inside BEGIN..END.
            PhotoActivityTest.MediaProvider.add(i + 1, BEGIN + 15000 + i * 10000, file);
        }
        long rid = db.insertRoute("Ridge");
        // The last argument is the photo count just written.
        db.finishRoute(rid, "Ridge", "loop", 1002, "", BEGIN, END, 0, photos);
        MyApplication.currentRoute = db.getRoute(rid);
        return rid;
    }

    /** Runs the main looper until what the screen waits for has come back from the server. */
    private void idleUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked once more in the assertion after the loop, with what as the
        // failure message.
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(what, condition.met());
    }

    private interface Condition {
        boolean met();
    }

    private ResponseBean call(ServerApi api, int what) throws Exception {
        idleUntil("reply " + what, new Condition() {
            public boolean met() {
                // Any queued reply will do here; call checks its what code afterwards.
                return !replies.isEmpty();
            }
        });
        Message message = replies.remove(0);
        assertEquals(what, message.what);
        return (ResponseBean) message.obj;
    }

    private ServerApi serverApi() {
        ServerApi api = new ServerApi(app);
        api.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg after dispatch.
                replies.add(Message.obtain(msg));
            }
        });
        return api;
    }

    @Test
    public void routeWithTheChosenPhotosIsUploadedAndSharedToAGroup() throws Exception {
        ServerApi api = serverApi();
        // The group is created on the server first. Its sgid is then stored in the local database,
        // so the screen can share to it.
        api.uploadGroup(new GroupBean("Riders", "7788", "1234", "Sam", AID, 0, 0));
        long sgid = Long.parseLong(call(api, 74).getMessage());
        db.insertGroup(new GroupBean("Riders", "7788", "1234", "Sam", AID, 0, sgid));
        long rid = recordRoute(3);
        DirtUtils.setDefaultString(app, "pref_nickname_by_aid", "Sam");

        ActivityController<RouteShareActivity> controller = Robolectric.buildActivity(RouteShareActivity.class).setup();
        final RouteShareActivity activity = controller.get();
        // the name kept in the settings is used, so it is not asked for
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.tlMyName).getVisibility());

        // the third photo is left out on the photo screen
        activity.findViewById(R.id.btnSelectPhotos).performClick();
        // The intent the screen started for a result is used to build the photo screen, so that
        // screen gets the same extras.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SelectPhotosActivity> photoScreen = Robolectric.buildActivity(SelectPhotosActivity.class, pick).setup();
        android.support.v4.view.ViewPager pager = photoScreen.get().findViewById(R.id.vpPhoto);
        // Page 2 is the third photo. It starts checked, and the click leaves it out.
        pager.setCurrentItem(2, false);
        CheckBox share = photoScreen.get().findViewById(R.id.cbxShare);
        assertTrue(share.isChecked());
        share.setPressed(true);
        share.performClick();
        photoScreen.get().onBackPressed();
        photoScreen.pause().stop().destroy();
        // The result is handed back by the test itself; the label then reports 2 photos chosen out
        // of 3.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.hint_select_photos_for_public, "2"),
                ((CheckBox) activity.findViewById(R.id.cbxSelectPhotos)).getText().toString());

        activity.findViewById(R.id.btnUpload).performClick();
        // a second tap cannot start a second upload
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
        final TextView progress = activity.findViewById(R.id.tvProgress);
        idleUntil("upload", new Condition() {
            public boolean met() {
                return progress.getText().toString().equals(app.getString(R.string.succeed_to_upload));
            }
        });
        // The upload stores the server's srid on the local route.
        long srid = db.getRoute(rid).getSrid();
        assertTrue(srid > 0);

        ((RadioGroup) activity.findViewById(R.id.rgShare)).check(R.id.rbGroupShare);
        // Idling lets the radio group's change take effect before Share is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        final Button shareButton = activity.findViewById(R.id.btnShare);
        shareButton.performClick();
        // Share stays disabled while its request is out; the reply turns it on again, which ends
        // the wait below.
        assertFalse(shareButton.isEnabled());
        idleUntil("share", new Condition() {
            public boolean met() {
                return shareButton.isEnabled();
            }
        });
        controller.pause().stop().destroy();

        // Listed with the group's sgid: exactly one route, this one, under the name "Sam".
        api.requestSharedRoutes(sgid, 0);
        List<SharedRouteBean> shared = JSON.parseArray(call(api, 78).getMessage(), SharedRouteBean.class);
        assertEquals(1, shared.size());
        assertEquals(srid, shared.get(0).getSrid());
        assertEquals("Sam", shared.get(0).getMyName());
        api.getRouteDetailsById(srid);
        SharedRouteBean details = JSON.parseObject(call(api, 80).getMessage(), SharedRouteBean.class);
        assertEquals(7, JSON.parseArray(GzipUtils.decompress(details.getZipPoints()), LocationBean.class).size());
        assertEquals("Bridge", details.getMarkerList().get(0).getTitle());
        // With the third photo left out, the server holds 2, and their take times are those of the
        // first two: BEGIN + 15000 and BEGIN + 25000.
        assertEquals(2, details.getPhotos());
        assertEquals(2, details.getPhotoList().size());
        for (int i = 0; i < 2; i++) {
            long takeTime = details.getPhotoList().get(i).getTakeTime();
            assertEquals(BEGIN + 15000 + i * 10000, takeTime);
            // The image base is mapped through ServerAddress.url to the local server. The key is
            // aid/takeTime, the same form ServerApiTest uploads under.
            URL url = new URL(ServerAddress.url("http://images.example/") + AID + "/" + takeTime);
            try (InputStream in = url.openStream()) {
                byte[] sent = Files.readAllBytes(photoFiles.get(i).toPath());
                byte[] served = new byte[sent.length];
                // The whole file is expected in a single read, byte for byte.
                assertEquals(sent.length, in.read(served));
                assertArrayEquals(sent, served);
            }
        }
    }

    @Test
    public void uploadThatFailsCanBeTriedAgain() throws Exception {
        recordRoute(0);
        DirtUtils.setDefaultString(app, "pref_nickname_by_aid", "Sam");
        // Stopped before the screen opens, so the upload request fails. The wait below ends only
        // when the failure reply enables Upload again.
        server.stop();
        ActivityController<RouteShareActivity> controller = Robolectric.buildActivity(RouteShareActivity.class).setup();
        final Button upload = controller.get().findViewById(R.id.btnUpload);
        upload.performClick();
        assertFalse(upload.isEnabled());
        idleUntil("upload failed", new Condition() {
            public boolean met() {
                return upload.isEnabled();
            }
        });
        controller.pause().stop().destroy();
    }
}
