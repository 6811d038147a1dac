/*
 * Converts between epoch milliseconds and text: ISO timestamps in UTC with milliseconds,
 * clock-style durations and XML dateTime strings, plus CDATA wrapping of text. Both
 * SimpleDateFormat instances are static, shared by every call and pinned to UTC in the static
 * block, so the results do not depend on the device time zone. parseXmlDateTime reads the part up
 * to the seconds with isoFormat and hands the rest to timezonePattern for the fraction and offset.
 */
package com.obvarex.android.dirttracks.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeUtils {
	private static final SimpleDateFormat isoMillisFormat;
	private static final SimpleDateFormat isoFormat;
	/**
	 * Must match the whole remainder: an optional fraction such as ".250", then nothing, "Z", or a
	 * sign with two-digit hours and minutes.
	 */
	private static final Pattern timezonePattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

	static {
		isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String formatIsoTime(long time) {
		return isoMillisFormat.format(time);
	}

	/**
	 * Hours appear only when nonzero and are not padded: 3725000 ms gives 1 h, 2 min and 5 s,
	 * shown as "1:02:05", while 65000 ms gives "01:05". Sub-second remainders are dropped.
	 */
	public static String formatDuration(long ms) {
		if (ms < 0) {
			return "-";
		}
		long seconds = ms / 1000;
		long hours = 0;
		if ( seconds >= 3600 ) {
			hours = seconds / 3600;
			seconds = seconds - hours * 3600;
		}
		long minutes = 0;
		if ( seconds >= 60 ) {
			minutes = seconds / 60;
			seconds = seconds - minutes * 60;
		}
		if ( hours>0 ){
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}else{
			return String.format(Locale.US, "%02d:%02d", minutes, seconds);
		}
	}

	/**
	 * Wrap value in a CDATA section.
	 * 
	 * @param value Value to wrap.
	 * @return The wrapped value.
	 */
	public static String wrapCdata(String value) {
		// Each "]]>" inside value is split across two sections so that it cannot close the wrapper
		// early; for example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
		return "<![CDATA[" + value.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
	}
	
	/**
	 * Parses a string containing a XML dateTime value.
	 * 
	 * @param value value
	 * @return time corresponding to the string
	 */
	public static long parseXmlDateTime(String value) {
		// On success the index stops right after the seconds, so the substring checked below holds
		// only the fraction and zone; on failure the error index is reported.
		ParsePosition position = new ParsePosition(0);
		Date date = isoFormat.parse(value, position);
		if (date == null) {
			throw new IllegalArgumentException("Invalid XML dateTime value: " + value + " (at position " + position.getErrorIndex()
					+ ")");
		}

		Matcher matcher = timezonePattern.matcher(value.substring(position.getIndex()));
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid XML dateTime value: " + value);
		}

		long time = date.getTime();

		// Parse milliseconds
		String secondFraction = matcher.group(1);
		if (secondFraction != null) {
			float fraction = Float.parseFloat(secondFraction);
			// The cast truncates, so ".250" adds 250 ms and any digits past milliseconds are lost.
			time += (long) (fraction * 1000f);
		}

		// Parse timezone offset.
		String sign = matcher.group(2);
		String hours = matcher.group(3);
		String minutes = matcher.group(4);
		if (sign != null && hours != null && minutes != null) {
			boolean plusSign = sign.equals("+");
			int hour = Integer.parseInt(hours);
			int minute = Integer.parseInt(minutes);
			// Offsets up to 14:59 are accepted; that largest one is 53,940,000 ms, which fits in
			// int arithmetic.
			if (hour > 14 || minute > 59) {
				throw new IllegalArgumentException("Bad timezone: " + value);
			}
			long offset = (hour * 60 + minute) * 60 * 1000;
			// A "+02:00" time is two hours ahead of UTC, so 7,200,000 ms is subtracted. Without
			// any offset, as with "Z", the parsed time is read as UTC.
			if (plusSign)
				time -= offset;
			else
				time += offset;
		}

		return time;
	}
}
