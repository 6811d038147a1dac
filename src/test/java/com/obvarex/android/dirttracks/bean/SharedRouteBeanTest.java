/*
 * Checks that fastjson maps the route beans correctly: GPS fixes survive a JSON, gzip and back
 * round trip unchanged, and a compact-keyed shared-route reply fills a SharedRouteBean together
 * with its nested marker and photo lists.
 */
package com.obvarex.android.dirttracks.bean;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.obvarex.android.dirttracks.util.GzipUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SharedRouteBeanTest {

    @Test
    public void gzippedPointsComeBackAsTheSameFixes() throws Exception {
        // The round trip uses two fixes. The second fix's latitude, altitude, speed and time are
        // checked afterwards, so each of those numbers is written out by JSON.toJSONString and
        // parsed back.
        List<LocationBean> sent = Arrays.asList(
                new LocationBean(46.5, 7.25, 1200.5, 3.5f, 90f, 5f, 1500000000000L),
                new LocationBean(46.501, 7.251, 1201, 4f, 91f, 4f, 1500000010000L));
        // compress turns the JSON text into a String and decompress must give back exactly that
        // text, or parseArray below fails.
        String zipped = GzipUtils.compress(JSON.toJSONString(sent));

        List<LocationBean> back = JSON.parseArray(GzipUtils.decompress(zipped), LocationBean.class);
        assertEquals(2, back.size());
        // A delta of 0 demands exact equality, so 46.501 must survive formatting and parsing with
        // no rounding at all.
        assertEquals(46.501, back.get(1).getLatitude(), 0);
        assertEquals(1201, back.get(1).getAltitude(), 0);
        assertEquals(4f, back.get(1).getSpeed(), 0);
        assertEquals(1500000010000L, back.get(1).getLocationTime());
    }

    @Test
    public void parsesASharedRouteWithMarkersAndPhotos() {
        // The assertions show how the short keys map: srid to getSrid, rnm to getRouteName, rtp to
        // getRouteType, dis to getDistance, mkl to the marker list (ttl title, clr color) and phl
        // to the photo list (pth path, ort orientation).
        String json = "{\"sgid\":7,\"srid\":1234,\"aid\":\"ABCDEF0123456789\",\"mnm\":\"Sam\",\"rnm\":\"Ridge\","
                + "\"rtp\":1002,\"dsc\":\"loop\",\"bgt\":1500000000000,\"edt\":1500003600000,\"dis\":12345.5,"
                + "\"sta\":3,\"rvw\":2,\"sht\":1500009999000,"
                + "\"mkl\":[{\"lat\":46.5,\"lng\":7.25,\"ttl\":\"Hut\",\"snp\":\"water\",\"clr\":2,\"mkt\":1500000100000}],"
                + "\"phl\":[{\"lat\":46.6,\"lng\":7.3,\"pth\":\"1500000200000\",\"tkt\":1500000200000,\"ort\":90}]}";
        SharedRouteBean route = JSON.parseObject(json, SharedRouteBean.class);
        assertEquals(1234, route.getSrid());
        assertEquals("Ridge", route.getRouteName());
        assertEquals(1002, route.getRouteType());
        // 12345.5 is exactly representable as a float, which is why a zero delta holds after
        // narrowing from the JSON double.
        assertEquals(12345.5f, route.getDistance(), 0);
        assertEquals(1, route.getMarkerList().size());
        assertEquals("Hut", route.getMarkerList().get(0).getTitle());
        assertEquals(2, route.getMarkerList().get(0).getColor());
        assertEquals(1, route.getPhotoList().size());
        // pth stays a String even though its value is all digits; the parse must not coerce it to
        // a number.
        assertEquals("1500000200000", route.getPhotoList().get(0).getPath());
        assertEquals(90, route.getPhotoList().get(0).getOrientation());
        // A reply without "srid" keeps the bean's -1.
        assertEquals(-1, JSON.parseObject("{\"rnm\":\"x\"}", SharedRouteBean.class).getSrid());
    }
}
