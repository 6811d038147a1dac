/*
 * Binds a list of MarkerBean objects to list rows, one row per marker in list order. The
 * constructor fixes the mode: with showOverflow set, rows use a layout that adds an overflow icon
 * with a shared click listener and a colour icon picked from the marker's colour index. Otherwise
 * a plainer layout shows only the title and the time. getView recycles rows through a ViewHolder
 * kept in each row's tag, and it sets the highlight background from MarkerBean.getSelected.
 */
package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.MarkerBean;

import java.util.List;

public class MarkerListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Kept by reference rather than copied, so changes to the caller's list appear after
	 * notifyDataSetChanged.
	 */
	private List<MarkerBean> markers;
	
	private boolean showOverflow;
	/**
	 * Shared by every row; the listener tells rows apart by the Integer position placed in the
	 * overflow icon's tag.
	 */
	private android.view.View.OnClickListener overflowListener;
	
	/**
	 * Scratch values rewritten on each getView call; they carry nothing from one row to the next.
	 */
	private String title;
	private String makeTime;
	private int color;
	private int iconRes;

	public MarkerListAdapter(Context context, List<MarkerBean> markers) {
		inflater = LayoutInflater.from(context);
		this.markers = markers;
		showOverflow = false;
		overflowListener = null;
	}
	
	public MarkerListAdapter(Context context, List<MarkerBean> markers, boolean showOverflow, android.view.View.OnClickListener overflowListener){
		inflater = LayoutInflater.from(context);
		this.markers = markers;
		this.showOverflow = showOverflow;
		this.overflowListener = overflowListener;
	}

	@Override
	public int getCount() {
		return markers.size();
	}

	@Override
	public Object getItem(int position) {
		return markers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes when markers before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		// A recycled convertView keeps the layout it was inflated with; showOverflow is fixed per
		// adapter, so overflowIcon is always present in the modes that read it.
		if(convertView == null){
			viewHolder = new ViewHolder();
			if (showOverflow){
				view = inflater.inflate(R.layout.row_marker_list_2, null);
				viewHolder.overflowIcon = (ImageView) view.findViewById(R.id.ivOverflow);
			}
			else{
				view = inflater.inflate(R.layout.row_marker_list, null);
			}
			viewHolder.description = (TextView) view.findViewById(R.id.tvMarkerDesc);
			viewHolder.date = (TextView) view.findViewById(R.id.tvMarkerDate);
			viewHolder.colorIcon = (ImageView) view.findViewById(R.id.ivMarkerColor);
			viewHolder.rowView = view;	// used to highlight background
			view.setTag(viewHolder);
		}
		else{
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		MarkerBean marker = markers.get(position);
		
		if (showOverflow){
			color = marker.getColor();
			// Only indexes 0 to 4 have an icon; any other value, such as -1, hides the colour
			// icon.
			if (color >= 0 && color < 5){
				viewHolder.colorIcon.setVisibility(View.VISIBLE);
				switch (color){
					case 0:
						iconRes = R.drawable.red_circle3;
						break;
					case 1:
						iconRes = R.drawable.green_circle3;
						break;
					case 2:
						iconRes = R.drawable.blue_circle3;
						break;
					case 3:
						iconRes = R.drawable.redblue_circle3;
						break;
					case 4:
						iconRes = R.drawable.greenblue_circle3;
						break;
				}
				viewHolder.colorIcon.setImageResource(iconRes);
			}
			else{
				viewHolder.colorIcon.setVisibility(View.GONE);
			}
			viewHolder.overflowIcon.setOnClickListener(overflowListener);
			viewHolder.overflowIcon.setTag(Integer.valueOf(position));
		}
		title = marker.getTitle();
		// A null or empty title hides the text view, so the row shows only the date.
		if (title != null && !"".equals(title)){
			viewHolder.description.setVisibility(View.VISIBLE);
			viewHolder.description.setText(title);
		}
		else{
			viewHolder.description.setVisibility(View.GONE);
		}
		Log.d("DirtTracks", "marker position:" + position + ", title:" + title);
		makeTime = DirtUtils.formatTimestamp(marker.getMakeTime(), 19);
		viewHolder.date.setText(makeTime);
		if (marker.getSelected()){
			viewHolder.rowView.setBackgroundResource(showOverflow ? R.color.route_marker_row_clicked_background : R.color.myroute_row_clicked_background);
		}
		else{
			// Resetting to 0 clears any highlight a recycled row still shows from the marker it
			// displayed last.
			viewHolder.rowView.setBackgroundResource(0);
		}
		return view;
	}
	
	private class ViewHolder {
		public View rowView;
		public TextView description;
		public TextView date;
		public ImageView colorIcon;
		public ImageView overflowIcon;
	}

}
