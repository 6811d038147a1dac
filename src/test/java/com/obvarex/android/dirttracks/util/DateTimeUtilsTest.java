/*
 * Checks DateTimeUtils' XML time parsing, ISO formatting, duration formatting and CDATA wrapping
 * against fixed values.
 */
package com.obvarex.android.dirttracks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void parsesFractionsAndZoneOffsets() {
        long utc = DateTimeUtils.parseXmlDateTime("2017-07-14T08:00:00Z");
        assertEquals(1500019200000L, utc);
        // A time without a zone is read as UTC.
        assertEquals(utc, DateTimeUtils.parseXmlDateTime("2017-07-14T08:00:00"));
        assertEquals(utc, DateTimeUtils.parseXmlDateTime("2017-07-14T10:00:00+02:00"));
        // A negative offset is added back: 05:30 plus 2:30 is 08:00 UTC.
        assertEquals(utc, DateTimeUtils.parseXmlDateTime("2017-07-14T05:30:00-02:30"));
        // A single fraction digit is tenths of a second, so .5 adds 500 ms.
        assertEquals(utc + 500, DateTimeUtils.parseXmlDateTime("2017-07-14T08:00:00.5Z"));
        assertEquals("2017-07-14T08:00:00.250Z", DateTimeUtils.formatIsoTime(utc + 250));
    }

    @Test
    public void rejectsMalformedTimes() {
        // Covers a non-ISO layout, a +15:00 offset and trailing text, each of which must throw
        // IllegalArgumentException.
        for (String bad : new String[] {"14.07.2017", "2017-07-14T08:00:00+15:00", "2017-07-14T08:00:00 junk"}) {
            try {
                DateTimeUtils.parseXmlDateTime(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void formatsDurations() {
        assertEquals("01:05", DateTimeUtils.formatDuration(65000));
        assertEquals("1:02:03", DateTimeUtils.formatDuration(3723000));
        // Negative durations print as a dash.
        assertEquals("-", DateTimeUtils.formatDuration(-1));
        // The ]]> inside is split across two CDATA sections so that neither section ends early.
        assertEquals("<![CDATA[a]]]]><![CDATA[>b]]>", DateTimeUtils.wrapCdata("a]]>b"));
    }
}
