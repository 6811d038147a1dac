/*
 * Accepts a Location only if it is non-null and its latitude lies within ±90 and its longitude
 * within ±180 degrees.
 */
package com.obvarex.android.dirttracks.util;

import android.location.Location;

public class LocationUtils {
	public static boolean isValidLocation(Location loc) {
		return (loc != null && Math.abs(loc.getLatitude()) <= 90 && Math.abs(loc.getLongitude()) <= 180);
	}
}
