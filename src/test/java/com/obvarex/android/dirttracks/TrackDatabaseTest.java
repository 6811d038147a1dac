/*
 * Exercises TrackDatabase directly under Robolectric in the way the app's screens call it:
 * recording and summarising routes, markers, shared and group routes, statistics over a day or a
 * period, and upgrading files of older schema versions. setUp builds a TrackDatabase on the test
 * application but does not open it; each test calls open itself, because the upgrade tests must
 * first write an old file where TrackDatabase looks for it. tearDown closes the database again.
 * Fixes are built by fix and stored through save, which asserts that savePosition returned a
 * positive id. Expected distances are computed with DirtUtils.distanceMeters, not written as fixed
 * numbers.
 */
package com.obvarex.android.dirttracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.dirttracks.bean.GroupBean;
import com.obvarex.android.dirttracks.bean.LocationBean;
import com.obvarex.android.dirttracks.bean.MarkerBean;
import com.obvarex.android.dirttracks.bean.MyRouteBean;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;
import com.obvarex.android.dirttracks.util.GzipUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** TrackDatabase as the screens call it, on the database file the app opens under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {

    private static final long MIN = 60000L;
    private Application app;
    private TrackDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Not opened here: the upgrade tests create the old file first and only then call open.
        db = new TrackDatabase(app);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Speed is given in m/s, as Location keeps it, while the database reports km/h, so tests
     * expect speedMs * 3.6. Altitude is always 100.
     */
    private static Location fix(double lat, double lng, long time, float speedMs) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(100);
        l.setSpeed(speedMs);
        l.setTime(time);
        return l;
    }

    private void save(Location l) {
        // A positive return is the stored row's id. The same fix is passed for both arguments.
        assertTrue(db.savePosition(l, l) > 0);
    }

    // ---- recording (MainActivity4 / GPL order) ----

    @Test
    public void recordedRouteIsSavedWithSummaryAndReadBackByTheScreens() {
        db.open();
        long rid = db.insertRoute("Route from now");
        // The begin time is taken as the database set it, so all the fixes below can be placed
        // after it.
        long begin = db.getRoute(rid).getBeginTime();
        // 13 fixes 10 s apart, 0.001 degree north each (about 40 km/h), and one GPS jump
        float expected = 0f;
        for (int i = 0; i <= 12; i++) {
            // Fixes start one second after begin so they all fall inside the route; i = 12 lands
            // at begin + 121000.
            save(fix(30 + i * 0.001, 120, begin + 1000 + i * 10000L, 11f));
            // expected sums the twelve legs between consecutive regular fixes and leaves out the
            // jump.
            if (i > 0) expected += DirtUtils.distanceMeters(30 + (i - 1) * 0.001, 120, 30 + i * 0.001, 120);
        }
        // The jump is stored at begin + 56000, between the sixth and seventh fixes in time, and a
        // whole degree away, so its speed far exceeds the threshold.
        save(fix(31, 121, begin + 1000 + 55000L, 11f));
        assertEquals(14, db.countPositions(begin));
        // end is 9 s after the last fix at begin + 121000, so the duration is 130000 ms.
        long end = begin + 130000L;
        // GPL's running totals: km/h; the max speed sets the route's speed threshold (42 km/h)
        db.updateRouteSummary(rid, "Ride", "desc", 1, "Bike", end - begin, expected, 3600f * expected / (end - begin),
                40f, end, 0);

        MyRouteBean route = db.listRecentRoutes(10).get(0);
        assertEquals(rid, route.getLid());
        assertEquals("Ride", route.getRouteName());
        assertEquals(end, route.getEndTime());
        assertEquals(42, route.getSpeedThreshold());

        // the route screen's polyline: the jump is left out and the totals are written back
        SparseArray<ArrayList<LatLng>> points = db.getRoutePositions(rid);
        assertEquals(13, points.get(0).size());
        assertEquals(30.012, points.get(0).get(12).latitude, 1e-5);
        route = db.getRoute(rid);
        // The distance is recomputed from the stored fixes and lies within 2 m of the sum above.
        // The max speed becomes 11 m/s * 3.6 = 39.6 km/h.
        assertEquals(expected, route.getDistance(), 2f);
        assertEquals(11f * 3.6f, route.getMaxSpeed(), 0.01f);
        assertEquals(3600f * expected / (end - begin), route.getAverageSpeed(), 0.1f);
        assertEquals(end - begin, route.getDuration());
        // the share screen looks up the country of the route's latest fix
        assertEquals(30.012, db.getLatestPosition(begin, end).getLatitude(), 1e-5);

        // editing the times (RoutePhotoActivity2 / TrackListFragment) recomputes the summary
        db.finishRoute(rid, "Ride", "desc", 1, "Bike", begin + 1000, begin + 61000, 42, 0);
        route = db.getRoute(rid);
        assertEquals(60000L, route.getDuration());
        assertEquals(expected / 2, route.getDistance(), 2f);
        // The average speed in km/h is 3600 * distance / duration in ms.
        assertEquals(3600f * route.getDistance() / 60000f, route.getAverageSpeed(), 0.01f);
    }

    @Test
    public void routeStillRecordingIsAveragedUntilNow() {
        db.open();
        long rid = db.insertRoute("recording");
        long begin = System.currentTimeMillis() - 2 * MIN; // started two minutes ago, no end time yet
        // insertRoute picks the begin time itself, so it is overwritten here with SQL.
        db.execSql("UPDATE tRoute SET beginTime=" + begin + " WHERE _id=" + rid);
        save(fix(30, 120, begin + 1000, 11f));
        save(fix(30.01, 120, begin + 100000, 11f));
        // the route screen opened during the recording
        db.getRoutePositions(rid);
        float distance = DirtUtils.distanceMeters(30, 120, 30.01, 120);
        // With no end time, the average divides by the time from begin until now, about 2 minutes,
        // not by the 99 s between the fixes. About 1.1 km over 120000 ms is roughly 33 km/h; the
        // 0.5 tolerance absorbs the time the test itself takes.
        assertEquals(3600f * distance / (2 * MIN), db.getRoute(rid).getAverageSpeed(), 0.5f);
        assertEquals(3600f * distance / (2 * MIN), MyApplication.currentRoute.getAverageSpeed(), 0.5f);
    }

    @Test
    public void routeWithoutPositionsIsFoundEmpty() {
        db.open();
        long rid = db.insertRoute("empty");
        long begin = db.getRoute(rid).getBeginTime();
        // MainActivity4.saveRouteRecord deletes such a route instead of saving it
        assertEquals(0, db.countPositions(begin));
        // The return value is the number of rows removed.
        assertEquals(1, db.deleteRoute(rid));
        assertNull(db.getRoute(rid));
    }

    // ---- markers (MainActivity4, RouteMarkerPanel, MarkerListFragment, RoutePhotoActivity2) ----

    @Test
    public void markersAreSavedRenamedMovedAndDeleted() {
        db.open();
        long t = 1500000000000L;
        // Each marker takes a pair of latitudes and a pair of longitudes; here the two values of
        // each pair are equal.
        long a = db.insertMarker(t, new double[]{30.1, 30.1}, new double[]{120.1, 120.1}, "Camp", 2);
        long b = db.insertMarker(t + MIN, new double[]{30.2, 30.2}, new double[]{120.2, 120.2}, "Well", 0);
        long c = db.insertMarker(t + 10 * MIN, new double[]{30.3, 30.3}, new double[]{120.3, 120.3}, "Out", 1);

        // The end of the range is excluded: c, at exactly t + 10 * MIN, is not listed.
        List<MarkerBean> markers = db.listMarkers(t, t + 10 * MIN);
        assertEquals(2, markers.size());
        assertEquals(b, markers.get(0).getMid()); // newest first
        assertEquals("Camp", markers.get(1).getTitle());
        assertEquals(30.1, markers.get(1).getLatitude(), 1e-9);

        assertEquals(1, db.updateMarker(a, "Base camp", 4));
        assertEquals(1, db.updateMarkerPosition(a, new LatLng(30.15, 120.15), false));
        // The range t to t + 1 picks out only a, which was made at t.
        MarkerBean renamed = db.listMarkers(t, t + 1).get(0);
        assertEquals("Base camp", renamed.getTitle());
        assertEquals(4, renamed.getColor());
        assertEquals(120.15, renamed.getLongitude(), 1e-9);

        assertEquals(1, db.deleteMarker(b));
        // deleting a route deletes the markers made during it, and only those
        assertEquals(1, db.deleteMarkersInRange(t, t + 10 * MIN));
        markers = db.listMarkers(0, Long.MAX_VALUE);
        assertEquals(1, markers.size());
        assertEquals(c, markers.get(0).getMid());
    }

    // ---- shared routes (RouteShareActivity, RouteListFragment, RoutePhotoActivity3) ----

    @Test
    public void sharedRouteIsStoredWithGzippedPointsMarkersAndPhotosAndReadBack() throws Exception {
        db.open();
        long begin = 1500000000000L;
        // Thirteen fixes 10 s apart, followed by a jump at begin + 55000 that getRoutePointsJson
        // drops under threshold 42.
        for (int i = 0; i < 13; i++) {
            save(fix(30 + i * 0.001, 120, begin + i * 10000L, 11f));
        }
        save(fix(31, 121, begin + 55000L, 11f)); // a jump, above the 42 km/h threshold
        // The result is gzipped JSON, read back with GzipUtils.decompress and fastjson.
        String zip = db.getRoutePointsJson(begin, begin + 120000L, 42);
        List<LocationBean> sent = JSON.parseArray(GzipUtils.decompress(zip), LocationBean.class);
        assertEquals(13, sent.size());

        long srid = 777;
        // The first argument is the group, 0 here, which markRelationDeleted and deleteSharedRoute
        // take again later; srid 777 ties together the rows stored for this route.
        SharedRouteBean listed = new SharedRouteBean(0, srid, "AID1", "Me", "Hills", "", 1, begin,
                begin + 120000L, 120000L, 1330f, 39.9f, 39.6f, 1, 0, 0, 0, begin + 200000L, "CN", 0, 42);
        assertTrue(db.insertSharedRoute(listed) > 0);
        db.insertCountry("CN");
        assertEquals(Arrays.asList("CN"), Arrays.asList(db.listCountries()));
        assertEquals(1, db.listSharedRoutesFiltered(10, 0, null).size());
        assertEquals(1, db.listSharedRoutesFiltered(10, 1, null).size()); // with photos
        // The route's country is CN, so asking for DE finds nothing.
        assertEquals(0, db.listSharedRoutesFiltered(10, 2, "DE").size());
        // Storing the listed route alone stores none of its points.
        assertEquals(0, db.countGroupPositions(srid));

        // RoutePhotoActivity3.saveRouteResponse stores the downloaded detail in one transaction
        db.beginTransaction();
        for (LocationBean pt : JSON.parseArray(GzipUtils.decompress(zip), LocationBean.class)) {
            db.execSql("INSERT OR IGNORE  into tGroupPosition(srid, lat, lng, alt, speed, bearing, accuracy, positionTime) "
                    + "values (" + srid + "," + pt.getLatitude() + "," + pt.getLongitude() + "," + pt.getAltitude() + ","
                    + pt.getSpeed() + "," + pt.getBearing() + "," + pt.getAccuracy() + "," + pt.getLocationTime() + ")");
        }
        db.execSql("INSERT OR IGNORE  into tGroupRouteMarker(srid, lat, lng, title, snippet, color, makeTime) "
                + "values (" + srid + ",30.005,120.001,\"Top\",\"view\",3," + (begin + 50000L) + ")");
        db.execSql("INSERT OR IGNORE  into tGroupRoutePhoto(srid, lat, lng, path, takeTime, orientation) "
                + "values (" + srid + ",30.006,120.0,\"http://images.example/AID1/p1.jpg\"," + (begin + 60000L) + ",90)");
        db.setTransactionSuccessful();
        db.endTransaction();

        assertEquals(13, db.countGroupPositions(srid));
        SparseArray<ArrayList<LatLng>> tracks = new SparseArray<>();
        SparseArray<ArrayList<RoutePoint>> arrows = new SparseArray<>();
        // Both arrays are filled by the call and keyed by segment index.
        db.loadGroupRouteTracks(srid, tracks, arrows);
        assertEquals(13, tracks.get(0).size());
        assertEquals(30.012, tracks.get(0).get(12).latitude, 1e-5);
        assertEquals(3, arrows.get(0).size()); // one per minute: 0 s, 60 s, 120 s
        String flat = db.getGroupRoutePoints(srid);
        // A flat comma-separated list: 13 points, each with a latitude and a longitude, give 26
        // values.
        assertEquals(26, flat.split(",").length);
        MarkerBean marker = db.listGroupMarkers(srid).get(0);
        assertEquals("Top", marker.getTitle());
        assertEquals("view", marker.getSnippet());
        PhotoBean photo = db.listGroupPhotos(srid).get(0);
        assertEquals(90, photo.getOrientation());
        assertEquals("http://images.example/AID1/p1.jpg", photo.getPath());

        // leaving it: RouteListFragment hides it, RoutePhotoActivity2 deletes every stored part
        assertEquals(1, db.markRelationDeleted(0, srid));
        assertEquals(0, db.listSharedRoutesFiltered(10, 0, null).size());
        db.deleteSharedRoute(0, srid);
        assertEquals(0, db.countGroupPositions(srid));
        assertTrue(db.listGroupMarkers(srid).isEmpty());
        assertTrue(db.listGroupPhotos(srid).isEmpty());
    }

    // ---- groups (CreateGroupFragment, JoinGroupFragment, GroupRouteListFragment) ----

    @Test
    public void groupsAreStoredListedAndLeft() {
        db.open();
        GroupBean created = new GroupBean("Riders", "1001", "123456", "Me", "AID1", 0, 11);
        assertTrue(db.insertGroup(created) > 0);
        assertEquals(-1, db.insertGroup(created)); // one row per server group
        GroupBean joined = new GroupBean("Others", "2002", "654321", "Me", "AID1", 0, 22);
        // The joined group is stored with insertGroupMember. listGroups with true returns only
        // groups the account created; with false it returns every group the account belongs to.
        assertTrue(db.insertGroupMember(joined) > 0);

        List<GroupBean> admin = db.listGroups("AID1", true);
        assertEquals(1, admin.size());
        assertEquals("Riders", admin.get(0).getGroupName());
        List<GroupBean> member = db.listGroups("AID1", false);
        assertEquals(new HashSet<>(Arrays.asList("Riders", "Others")),
                new HashSet<>(Arrays.asList(member.get(0).getGroupName(), member.get(1).getGroupName())));
        // Groups are looked up per account id, and AID2 has none.
        assertTrue(db.listGroups("AID2", false).isEmpty());

        // a route shared into the joined group is listed for that group only
        db.insertSharedRoute(new SharedRouteBean(22, 5, "AID9", "Ann", "Loop", "", 1, 1, 2, 1, 0f, 0f, 0f,
                0, 0, 0, 0, 3000L, "", 0, 0));
        assertEquals(1, db.listSharedRoutes(10, 22).size());
        assertEquals(0, db.listSharedRoutes(10, 11).size());
        assertEquals(3000L, db.getLastShareTime(22));

        // deleteGroup takes that same number and removes one row, leaving Riders.
        assertEquals(1, db.deleteGroup(22));
        assertEquals(1, db.listGroups("AID1", false).size());
    }

    // ---- statistics (StatActivity) ----

    private static long midnight(String day) {
        // Timestamp.valueOf parses local time. The extra nanosecond is below getTime's millisecond
        // precision, so the result is local midnight.
        return Timestamp.valueOf(day + " 00:00:00.000000001").getTime(); // as StatActivity.refreshStats
    }

    /** A route edited to given times, with one fix at each end (speed m/s). */
    private long route(String type, long begin, long end, double dLat, float speedMs) {
        long rid = db.insertRoute("r");
        save(fix(30, 120, begin, speedMs));
        save(fix(30 + dLat, 120, end, speedMs));
        // finishRoute recomputes the summary from the two fixes, so the distance follows from dLat
        // and the max speed from speedMs. The type also serves as the route's name.
        db.finishRoute(rid, type, "", 1, type, begin, end, 0, 0);
        return rid;
    }

    @Test
    public void statisticsCountTheRoutesOfADayOrAPeriod() {
        db.open();
        long d1 = midnight("2020-05-10");
        long d2 = midnight("2020-05-11");
        long d3 = midnight("2020-05-12");
        long h = 60 * MIN;
        route("Bike", d1 + 8 * h, d1 + 9 * h, 0.1, 10f);
        route("Bike", d1 + 10 * h, d1 + 11 * h, 0.2, 20f);
        route("Walk", d1 + 12 * h, d1 + 13 * h, 0.01, 1f);
        route("Bike", d1 + 23 * h, d2 + h, 0.1, 30f); // ends the next day
        route("Bike", d2 + 8 * h, d2 + 9 * h, 0.1, 5f);
        float tenth = DirtUtils.distanceMeters(30, 120, 30.1, 120);

        assertEquals(new HashSet<>(Arrays.asList("Bike", "Walk")), new HashSet<>(db.listRouteTypes(d1, d2)));
        // Within d1 to d2 the Bike route that ends after d2 is left out. This leaves 0.1 + 0.2
        // degrees, about 3 tenths, 2 h in total, and a max of 20 m/s * 3.6 = 72 km/h.
        Map<String, Object> day = db.getRouteTotals("Bike", d1, d2);
        assertEquals(3 * tenth, (float) day.get("distance"), 3f);
        assertEquals(2 * h, (long) day.get("duration"));
        assertEquals(20f * 3.6f, (float) day.get("maxSpeed"), 0.01f);

        // Over d1 to d3 all four Bike routes count: about 5 tenths, 1 + 1 + 2 + 1 = 5 h, and a max
        // of 30 m/s * 3.6 = 108 km/h.
        Map<String, Object> period = db.getRouteTotals("Bike", d1, d3);
        assertEquals(5 * tenth, (float) period.get("distance"), 5f);
        assertEquals(5 * h, (long) period.get("duration"));
        assertEquals(30f * 3.6f, (float) period.get("maxSpeed"), 0.01f);
        // The summaries are listed by begin time ascending, from d1 + 8 h to d2 + 8 h.
        List<Map<String, Object>> legs = db.listRouteSummaries("Bike", d1, d3);
        assertEquals(4, legs.size());
        assertEquals(d1 + 8 * h, (long) legs.get(0).get("beginTime"));
        assertEquals(d2 + 8 * h, (long) legs.get(3).get("beginTime"));

        // a route still being recorded (no end time yet) is not a route type of today
        db.insertRoute("recording");
        // Today's midnight is built by cutting the date part off the current Timestamp's text and
        // parsing it the way midnight does.
        long today = midnight(new Timestamp(System.currentTimeMillis()).toString().substring(0, 10));
        assertTrue(db.listRouteTypes(today, today + 24 * h).isEmpty());
    }

    // ---- upgrade ----

    /** Where TrackDatabase puts its file (see its constructor). */
    private File dbFile() {
        // The file lives on external storage when that is mounted, otherwise in the app's database
        // directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), "dirtTracks/dirtTracks.sql");
        }
        return app.getDatabasePath("dirtTracks.sql");
    }

    /**
     * A file of version 21: tRoute without stopSeconds/speedExceed/altitudeExceed/photos, tMarker without title, no group
     * tables; or of version 25, as far as the tests need it: with those tRoute columns, tDirtGroup and tGroupRoute.
     */
    private void createVersion(int version) {
        File f = dbFile();
        f.getParentFile().mkdirs();
        // The file is written with plain SQLiteDatabase, without TrackDatabase, so the later open
        // has to upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL("CREATE TABLE tPosition (_id INTEGER PRIMARY KEY,lat REAL,lng REAL,lat1 REAL,lng1 REAL,alt REAL default -9999,speed REAL default -1,bearing REAL default -1,accuracy REAL default -1,positionTime INTEGER default 0,sentTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tRoute (_id INTEGER PRIMARY KEY,sid INTEGER default -1,routeName TEXT default'',routeType INTEGER default -1,routeDesc TEXT default'',routeType2 TEXT default'',arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0,driveId TEXT default'',beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,points TEXT default'',link TEXT default'',shareTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tRoutePause (_id INTEGER PRIMARY KEY,routeId INTEGER,fromTime INTEGER default 0,toTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tMarker (_id INTEGER PRIMARY KEY,lat0 REAL,lng0 REAL,lat1 REAL,lng1 REAL,color INTEGER default 0,makeTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tAddress (_id INTEGER PRIMARY KEY,address TEXT default'',makeTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tUploadedPhoto (_id INTEGER PRIMARY KEY,path TEXT default'',lat REAL default 0,lng REAL default 0,takeTime INTEGER default 0,makeTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tLocalPhotoShared (_id INTEGER PRIMARY KEY,path TEXT default'',shared INTEGER default 0,makeTime INTEGER default 0)");
        old.execSQL("CREATE TABLE tAO (_id INTEGER PRIMARY KEY,a INTEGER,b INTEGER,c INTEGER,d INTEGER,UNIQUE (a,b) ON CONFLICT IGNORE)");
        old.execSQL("CREATE UNIQUE INDEX addressIndex ON tAddress(address)");
        old.execSQL("CREATE UNIQUE INDEX pathIndex ON tLocalPhotoShared(path)");
        old.execSQL("CREATE UNIQUE INDEX idx_position_pt ON tPosition(positionTime)");
        old.execSQL("CREATE UNIQUE INDEX idx_route_bt ON tRoute(beginTime)");
        // One route, one fix and one marker in the old schema, which the upgrade must keep. sid 9
        // is set so that its reading back as srid 0 shows.
        old.execSQL("INSERT INTO tRoute(sid, routeName, routeType2, beginTime, endTime, duration, distance) VALUES (9, 'Old ride', 'Bike', 1400000000000, 1400003600000, 3600000, 12000)");
        old.execSQL("INSERT INTO tPosition(lat, lng, lat1, lng1, speed, positionTime) VALUES (30, 120, 30, 120, 5, 1400000001000)");
        old.execSQL("INSERT INTO tMarker(lat0, lng0, lat1, lng1, color, makeTime) VALUES (30, 120, 30, 120, 2, 1400000002000)");
        if (version == 25) {
            old.execSQL("ALTER TABLE tRoute ADD stopSeconds INTEGER default 0");
            old.execSQL("ALTER TABLE tRoute ADD speedExceed INTEGER default 0");
            old.execSQL("ALTER TABLE tRoute ADD altitudeExceed INTEGER default 0");
            old.execSQL("CREATE TABLE tDirtGroup (_id INTEGER PRIMARY KEY,sgid INTEGER default 0,groupName TEXT default'',groupNo TEXT default'',pwd TEXT default'',myAid TEXT default'',byAid TEXT default'',myName TEXT default'',makeTime INTEGER default 0)");
            old.execSQL("CREATE TABLE tGroupRoute (_id INTEGER PRIMARY KEY,srid INTEGER default 0,aid TEXT default'',myName TEXT default'',routeName TEXT default'',routeDesc TEXT default'',routeType INTEGER default 1000,beginTime INTEGER default 0,endTime INTEGER default 0,duration INTEGER default 0,distance REAL default 0,averageSpeed REAL default 0,maxSpeed REAL default 0,country TEXT default'',photos INTEGER default 0,stars INTEGER default 0,reviews INTEGER default 0,shares INTEGER default 0,arrowFrequency INTEGER default 0,speedThreshold INTEGER default 0)");
        }
        // Stored as SQLite's user_version, the number the upgrade reads to choose which steps to
        // run.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void version21DatabaseIsUpgradedKeepingItsRows() {
        createVersion(21);
        // This is the first open, so it finds the old file and upgrades it.
        db.open();

        MyRouteBean old = db.listRecentRoutes(5).get(0);
        assertEquals("Old ride", old.getRouteName());
        assertEquals(0, old.getSrid()); // shares made before the relation table are forgotten
        // The fix at 1400000001000 lies inside the old route's range.
        assertEquals(1, db.getLocations(1400000000000L, 1400003600000L).size());
        MarkerBean marker = db.listMarkers(0, Long.MAX_VALUE).get(0);
        // tMarker had no title column, so the upgraded row reads an empty title and keeps its
        // color.
        assertEquals("", marker.getTitle());
        assertEquals(2, marker.getColor());

        // columns and tables added by the steps 22..29
        db.updateRouteSettings(old.getLid(), 30, 50, 60, 80, 1000);
        assertEquals(50, db.getRoute(old.getLid()).getSpeedThreshold());
        // finishRoute writes tRoute columns that the version 21 file lacked.
        db.finishRoute(old.getLid(), "Old ride", "", 1, "Bike", old.getBeginTime(), old.getEndTime(), 50, 3);
        assertTrue(db.insertGroup(new GroupBean("G", "1", "p", "Me", "AID1", 0, 1)) > 0);
        assertTrue(db.insertSharedRoute(new SharedRouteBean(1, 5, "A", "B", "R", "", 1, 1, 2, 1, 0f, 0f, 0f,
                0, 0, 0, 0, 3000L, "", 0, 0)) > 0);
        assertEquals(1, db.listSharedRoutes(10, 1).size());
        db.insertCountry("FR");
        assertEquals(1, db.listCountries().length);
        // the free trial of geocoding/planning
        assertTrue(db.isChargePermissionGranted());
        assertEquals(4, db.getTotalFeatureNumber());
    }

    @Test
    public void version25DatabaseIsUpgradedFromItsOwnStep() {
        createVersion(25);
        // The version 25 file already holds the added tRoute columns, tDirtGroup and tGroupRoute,
        // so the upgrade starts from step 26 on top of those tables.
        db.open();
        // the steps 26..29: marker titles, the relation and country tables
        assertEquals("", db.listMarkers(0, Long.MAX_VALUE).get(0).getTitle());
        db.insertCountry("FR");
        assertEquals(1, db.listCountries().length);
        assertTrue(db.insertSharedRoute(new SharedRouteBean(1, 6, "A", "B", "R", "", 1, 1, 2, 1, 0f, 0f, 0f,
                0, 0, 0, 0, 3000L, "", 0, 0)) > 0);
        assertEquals(1, db.listSharedRoutes(10, 1).size());
    }
}
