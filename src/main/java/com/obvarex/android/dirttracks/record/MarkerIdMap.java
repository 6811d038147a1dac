/*
 * Keeps a two-way lookup between map markers and numeric marker ids, held in static maps so that
 * every instance reads and writes the same entries. add records both directions, getMarker and
 * getId look up either side, and remove and clear drop entries from both maps.
 */
package com.obvarex.android.dirttracks.record;

import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Set;

/**
 * Map between marker and marker id
 */
public class MarkerIdMap {
	/**
	 * Static and created only by the constructor when still null, so a second instance does not
	 * reset entries made through the first.
	 */
	private static HashMap<Marker, Long> markerToId;
	private static HashMap<Long, Marker> idToMarker;

	MarkerIdMap() {
		if (markerToId == null) {
			markerToId = new HashMap<Marker, Long>();
		}
		if (idToMarker == null) {
			idToMarker = new HashMap<Long, Marker>();
		}
	}

	public void add(Marker marker,
			long markerId, int reason) {
		markerToId.put(marker, markerId);
		idToMarker.put(markerId, marker);
	}

	public Marker getMarker(long markerId) {
		return idToMarker.get(markerId);
	}

	public long getId(Marker marker) {
		// A marker with no stored id gives -1 rather than null.
		return (markerToId.get(marker) == null) ? -1 : markerToId.get(marker);
	}

	public void remove(Marker marker, long markerId) {
		if (markerToId != null) {
			markerToId.remove(marker);
		}
		if (idToMarker != null) {
			idToMarker.remove(markerId);
		}
	}

	public Set<Marker> getMarkers() {
		if (markerToId == null)
			return null;
		return markerToId.keySet();
	}

	public void clear() {
		if (markerToId != null) {
			markerToId.clear();
		}
		if (idToMarker != null) {
			idToMarker.clear();
		}
	}
}
