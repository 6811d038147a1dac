/*
 * Enumerates three route visibility levels: NONE, LOCAL and SHARED.
 */
package com.obvarex.android.dirttracks.record;

public enum RouteVisibility {
	NONE,
	LOCAL,
	SHARED;
}
