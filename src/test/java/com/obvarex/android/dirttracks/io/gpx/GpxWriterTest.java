/*
 * Writes a small GPX document into memory with GpxWriter and parses it back with the platform DOM
 * parser to check what a reader would see. The writer's calls must come in nesting order: open,
 * header, waypoint, track start, segment start, points, segment end, track end, footer, close. The
 * test then checks the point count, the rounding of coordinates and elevation, the time with
 * milliseconds, the waypoint, and that text with markup characters survives unchanged.
 */
package com.obvarex.android.dirttracks.io.gpx;

import static org.junit.Assert.assertEquals;

import com.obvarex.android.dirttracks.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GpxWriterTest {

    @Test
    public void trackAndMarkersAreWrittenAndReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GpxWriter writer = new GpxWriter(RuntimeEnvironment.getApplication());
        writer.open(out);
        writer.writeHeader("Ridge <loop>", "desc ]]> end");
        writer.writeWaypoint(46.5, 7.25, 1500000000000L, "Hut", "water");
        writer.writeTrackStart("Ridge <loop>", "desc", "1001");
        writer.writeSegmentStart();
        writer.writeTrackPoint(46.123456789, 7.5, 1234.56, 3f, 90f, 1500000000000L);
        writer.writeTrackPoint(46.2, 7.6, 1240, 4f, 91f, 1500000060500L);
        writer.writeSegmentEnd();
        writer.writeTrackEnd();
        writer.writeFooter();
        writer.close();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        NodeList points = doc.getElementsByTagName("trkpt");
        assertEquals(2, points.getLength());
        Element first = (Element) points.item(0);
        assertEquals("46.123457", first.getAttribute("lat"));
        assertEquals("1234.6", first.getElementsByTagName("ele").item(0).getTextContent());
        Element second = (Element) points.item(1);
        // The second point's time, 1500000060500, has a 500 ms fraction, so this round trip
        // through parseXmlDateTime only passes if the written time keeps its milliseconds.
        assertEquals(1500000060500L,
                DateTimeUtils.parseXmlDateTime(second.getElementsByTagName("time").item(0).getTextContent()));

        NodeList waypoints = doc.getElementsByTagName("wpt");
        assertEquals(1, waypoints.getLength());
        Element marker = (Element) waypoints.item(0);
        assertEquals("Hut", marker.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("water", marker.getElementsByTagName("desc").item(0).getTextContent());
        // getElementsByTagName returns elements in document order, so the first name and desc
        // found are the ones writeHeader wrote, ahead of the waypoint's.
        assertEquals("Ridge <loop>", doc.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("desc ]]> end", doc.getElementsByTagName("desc").item(0).getTextContent());
    }
}
