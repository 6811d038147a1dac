/*
 * Shows the saved markers as a list and links each row to a marker on the map of the hosting
 * MainActivity4. Once the view exists, a handler message polls every 150 ms until the activity's
 * TrackDatabase is open. Then showMarkers loads the markers into the shared MyApplication.markers
 * list and into this fragment's adapter. A tap centres the map on a marker and adds one map marker
 * per id; a long press opens LongPressRouteListActivity with request code 115, whose result
 * deletes, renames and recolours, or navigates to that marker.
 */
package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.LongPressRouteListActivity;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.ToastUtils;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MarkerBean;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of markers.
 */
public class MarkerListFragment extends ListFragment implements
								AdapterView.OnItemLongClickListener {

	// the fragment initialization parameters
	@SuppressWarnings("unused")
	private static final String ARG_PARAM1 = "param1";
	@SuppressWarnings("unused")
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Lower bound of the time range passed to listMarkers; the current time is the upper bound.
	 */
	private static final long START_TIME_MILLIS = DirtUtils.parseTimestamp("2010-01-01 00:00:01");

	@SuppressWarnings("unused")
	private String mParam1;
	@SuppressWarnings("unused")
	private String mParam2;

	private Callback callback;

	private Resources resources;
	
	private MainActivity4 mainActivity;
	private TrackDatabase routeManager;
	private DecimalFormat coordFormat;
	private Intent routeIntent;

	public interface Callback {
	}

	/**
	 * Set by a tap or long press and read by deleteMarker, getSelectedMarker and onActivityResult;
	 * -1 means nothing has been selected yet.
	 */
	private int selectedPosition = -1;
	private long selectedMid = -1;
	private MarkerBean selectedMarker;
	protected MarkerListAdapter adapter = null;
	private List<MarkerBean> markers;
	/**
	 * Two-way index between the map markers this fragment added and their marker ids;
	 * moveToMarker, deleteMarker and clearMarkers keep both maps in step.
	 */
	private Map<Marker, Long> markerIds;
	private Map<Long, Marker> idToMarker;
	
	private InputMethodManager inputMethodManager;
	
	private final Handler handler = new Handler(){

		public void handleMessage(Message msg){
			switch (msg.what){
			case MSG_INIT:
				// wait until the database of the activity is open
				if (mainActivity.routeManager == null 
						|| ! mainActivity.routeManager.isOpen()){
					// Retries every 150 ms; onStop removes pending retries, so polling ends when
					// the fragment stops.
					handler.sendEmptyMessageDelayed(MSG_INIT, 150L);
				}
				else{
					routeManager = mainActivity.routeManager;
					showMarkers();
				}
				break;
			default:
				Log.v("DirtTracks","MF:Unhandled message: " + msg.what);
			}
		}
	};

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment MarkerListFragment.
	 */
	@SuppressWarnings("unused")
	public static MarkerListFragment newInstance(String param1, String param2) {
		MarkerListFragment fragment = new MarkerListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment.
	 */
	public MarkerListFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        // The host must be a MainActivity4; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity4) getActivity();
		resources = getResources();
		inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Created on attach; until then clearMarkers and getSelectedMarker return early because
		// the maps are null.
		markerIds = new HashMap<Marker, Long>();
		idToMarker = new HashMap<Long, Marker>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		
		coordFormat = new DecimalFormat("##0.00000");
		// Built once and reused for every long press, with its extras overwritten each time.
		routeIntent = new Intent(mainActivity, LongPressRouteListActivity.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_markers, container, false);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setOnItemLongClickListener(this);
		Log.i("DirtTracks","onCreateView:MarkerList--");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
		// Loading goes through the handler because the activity's database may still be opening
		// when the view appears.
		handler.sendEmptyMessage(MSG_INIT);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeMessages(MSG_INIT);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	private static final int MSG_INIT = 0x43;

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		selectedPosition = position;
		// Reads MyApplication.markers, which showMarkers set to the same list the adapter shows,
		// so the positions match.
		selectedMarker = MyApplication.markers.get(position);
		selectedMid = selectedMarker.getMid();
		moveToMarker(selectedMarker);
		if (callback != null){
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mainActivity.logEvent("LongClickMarkersList");
        if (parent.getId() == android.R.id.list) {
        	// marker list
        	if (MyApplication.markers != null && MyApplication.markers.size() > 0){
        		selectedPosition = position;
				selectedMarker = MyApplication.markers.get(position);
        		selectedMid = selectedMarker.getMid();		// -1 means unselected
        		routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_action", "action_click_infowindow");
        		routeIntent.putExtra("com.obvarex.android.dirttracks.intentExtraName_routeName", selectedMarker.getTitle());
        		// Request code 115 is matched in onActivityResult to handle the action that comes
        		// back.
        		startActivityForResult(routeIntent, 115);
        	}	// marker list is empty.
        }
        return (true);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data){
		Log.d("DirtTracks","MF:onActivityResult---");
		MyApplication.activeScreen = 30;
        
        // A resultCode of 0 is Activity.RESULT_CANCELED, so backing out of the activity changes
        // nothing.
        if (115 == reqCode && resultCode != 0){
        	// routeIntent returns its action via the activity result.
        	switch (resultCode){
        	case 3:
        		deleteMarker();
				break;
        	case 7:
        		String mode = data.getExtras().getString("com.obvarex.android.dirttracks.navigationMode");
        		// The destination is "lat,lng" at float precision, so a marker at 51.5, -0.12
        		// gives "51.5,-0.12"; navigate receives an empty string as its second argument.
        		String destination = Float.toString((float)selectedMarker.getLatitude()) + "," + Float.toString((float)selectedMarker.getLongitude());
        		Log.d("DirtTracks","navigate to :" + destination);
				mainActivity.navigate(mode, "", destination);
				break;
        	case 4:
        		String markerTitle = data.getExtras().getString("com.obvarex.android.dirttracks.intentExtraName_markerName");
        		int ordinal = data.getExtras().getInt("com.obvarex.android.dirttracks.intentExtraName_markerColorId");
        		// An empty name is stored as a single space.
        		if ("".equals(markerTitle))
        			markerTitle = " ";
        		int rows = routeManager.updateMarker(selectedMid, markerTitle, ordinal);
        		// The toast shows the number of database rows that were updated.
        		ToastUtils.showToast(mainActivity, String.valueOf(rows), Toast.LENGTH_SHORT);
        		Log.d("DirtTracks", "---marker is renamed to:" + markerTitle + ", result:" + rows);
        		// update List
        		selectedMarker.setTitle(markerTitle);
        		adapter.notifyDataSetChanged();
        		// update marker on map
        		Marker marker = getSelectedMarker();
        		if (marker != null){
	        		marker.setTitle(markerTitle);
	        		// ordinal indexes DirtUtils.hues, the same table moveToMarker uses for a
	        		// marker's colour index.
	        		marker.setIcon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[ordinal]));
        		}
        		break;
        	}
        }
	}

	protected void showMarkers() {
		Log.d("DirtTracks", "MF:display markerList.");
		// Does nothing until the database is open; the MSG_INIT handler calls this only after
		// making that check.
		if (routeManager == null || ! routeManager.isOpen()){
			return;
		}
		markers = routeManager.listMarkers(START_TIME_MILLIS, System.currentTimeMillis());
		Log.d("DirtTracks","MF:marker number=" + markers.size());
		// if no marker, there is no highlighted item
		if (markers.size() == 0){
			Log.d("DirtTracks", "MF:No marker.");
		}
		// marker list is useful in map:
		MyApplication.markers = markers;
		// Creates the adapter in its plain mode, without overflow icons.
		adapter = new MarkerListAdapter(mainActivity, MyApplication.markers);
		setListAdapter(adapter);
    	// The row above the selection is scrolled to the top, so the selected row shows with one
    	// row above it: position 5 scrolls to 4, and position 0 or an out-of-range value scrolls
    	// to 0.
    	if (selectedPosition >= 1 && selectedPosition < markers.size()){
    		setSelection(selectedPosition - 1);
    	}
    	else{
    		setSelection(0);
    	}
		Log.d("DirtTracks","MF:finished to display markers.");
	}
	
	private void moveToMarker(MarkerBean marker){
		// Does nothing while the activity has no map.
		if (mainActivity.map != null){
	        LatLng position = new LatLng(marker.getLatitude(), marker.getLongitude());
	        mainActivity.map.animateCamera(CameraUpdateFactory.newLatLng(position));
	        // A map marker is added only when none is recorded for selectedMid, so repeated taps
	        // on one row do not stack markers; callers must set selectedMid first.
	        if (getSelectedMarker() == null){
	        	int hueId = marker.getColor();
	        	// A negative colour index falls back to hue 0.
	        	if (hueId < 0)
	        		hueId = 0;
		        Marker m = mainActivity.map.addMarker(new MarkerOptions()
		        	.position(position)	
		        	.icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[hueId]))
		        	.title(marker.getTitle())
		        	.snippet(DirtUtils.formatTimestamp(marker.getMakeTime(), 19)
		                    + DirtUtils.formatLatLngObject(coordFormat, position, mainActivity.latLngAllowed)));
		        markerIds.put(m, selectedMid);
		        idToMarker.put(selectedMid, m);
	        }
		}
	}
	
	private void deleteMarker(){
	    routeManager.deleteMarker(selectedMid);
	    // The database row was deleted first, by id; this removes the entry by position from the
	    // shared list the adapter holds, so the refresh below drops the row.
	    MyApplication.markers.remove(selectedPosition);
        adapter.notifyDataSetChanged();
	    Marker marker = getSelectedMarker();
	    if (marker != null){
	            markerIds.remove(marker);
	            marker.remove();
	    }
	    idToMarker.remove(selectedMid);
        
	}
	
	/**
	 * Returns null before onAttach has built the maps, or when no map marker exists for the
	 * selected id.
	 */
	private Marker getSelectedMarker(){
		if (idToMarker == null)
			return null;
		return idToMarker.get(selectedMid);
	}
	
	public void clearMarkers(){
	    if (markerIds == null)
	    	return;
	    // Removes every map marker this fragment added and empties both maps, so later taps add
	    // markers again.
	    for (Marker m : markerIds.keySet()){
            if (m != null){
                    m.remove();
            }	    	
	    }
	    markerIds.clear();
	    idToMarker.clear();
	}
	
}
