package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.MyRouteBean;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Turns a list of MyRouteBean into rows showing name, description, start date and time, distance,
 * duration, speeds and, optionally, a route-type icon. Units are read from preferences once, in
 * the constructor, so a unit change needs a new adapter.
 */
public class RouteListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MyRouteBean> routes; // Hold all the routes
	/**
	 * These are scratch fields reused for each row. formatSpeed sets speedUnitLabel as a side
	 * effect, and getView reads it right after.
	 */
	private String routeName,beginDateTime,speedText,maxSpeedText,speedUnitLabel,routeDesc;
	private int routeType;
    private TypedArray routeTypeIcons;
    private int routeTypeCount;
	private String distanceUnit,speedUnit;
	private DecimalFormat wholeFormat,oneDecimalFormat,twoDecimalFormat;
	private boolean yardsAndMiles;
    private boolean showIcons;

	private class ViewHolder{
    	public TextView nameView;
    	public TextView dateView;
    	public TextView timeView;
    	public TextView distanceView;
    	public TextView speedView;
    	public TextView durationView;
    	public TextView descView;
    	public View rowView;
        public ImageView iconView;
	}
	
    public RouteListAdapter(Context context, List<MyRouteBean> routes) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.routes = routes;
        routeTypeIcons = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
        routeTypeCount = routeTypeIcons.length();
        distanceUnit = DirtUtils.getDefaultString( context, "pref_distance_unit", "1");
        speedUnit = DirtUtils.getDefaultString( context, "pref_speed_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean( context, "pref_yards_and_miles", false);
        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        showIcons = false;
    }
    public RouteListAdapter(Context context, List<MyRouteBean> routes, boolean showIcons) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.routes = routes;
        routeTypeIcons = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
        routeTypeCount = routeTypeIcons.length();
        distanceUnit = DirtUtils.getDefaultString( context, "pref_distance_unit", "1");
        speedUnit = DirtUtils.getDefaultString( context, "pref_speed_unit", "1");
        yardsAndMiles = DirtUtils.getDefaultBoolean( context, "pref_yards_and_miles", false);
        wholeFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        this.showIcons = showIcons;
    }
    /**
     * The number of items in the list is determined by the number of routes
     * in our list.
     *
     */
    public int getCount() {
        return routes.size();
    }
    /**
     *
     * Returns the route at position.
     */
    public Object getItem(int position) {
        return routes.get(position);
    }
    /**
     * Use the list index as a unique id.
     */
    public long getItemId(int position) {
        // Ids are list positions, so they change when routes are deleted or reordered.
        return position;
    }
    
    
    /**
     * Make a view to hold each row. 
     *
     */
    public View getView(int position, View convertView, ViewGroup parent) {  	    	
        // A ViewHolder keeps references to children views to avoid repeated findViewById calls
        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        		
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflate a new view and setup the view holder for future use
            convertView = inflater.inflate( showIcons ? R.layout.row_route_list_2 : R.layout.row_route_list, null);
            //Setup the data holder.
            holder.nameView = (TextView) convertView.findViewById(R.id.tvRouteName);
            holder.dateView = (TextView) convertView.findViewById(R.id.tvBeginDate);
            holder.timeView = (TextView) convertView.findViewById(R.id.tvBeginTime);
            holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
            holder.distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
            holder.speedView = (TextView) convertView.findViewById(R.id.tvSpeed);
            holder.descView = (TextView) convertView.findViewById(R.id.tvRouteDesc);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivRouteType);
            holder.rowView = convertView;
            // Save the holder with the view.
            convertView.setTag(holder);
        } else {
            // We get the view holder back. There is no need to use
        	// findViewById to locate each child, they are already cached
        	// in the ViewHolder
            holder = (ViewHolder) convertView.getTag();
        }
        
    	MyRouteBean route = routes.get(position);

        //Set the icon for the row
        if (showIcons) {
            routeType = route.getRouteType();
            // A result outside the icon array hides the icon instead of indexing past the array.
            routeType = toIconIndex(routeType);
            if (routeType >=0 && routeType < routeTypeCount) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(routeTypeIcons.getResourceId(routeType, -1));
            }
            else {
                holder.iconView.setVisibility(View.GONE);
            }
        }
        
        //Route name
        routeName = route.getRouteName();
        if (routeName != null && !"".equals(routeName) ) {
        	holder.nameView.setVisibility(View.VISIBLE);
        	holder.nameView.setText(routeName);
        } else {
        	holder.nameView.setVisibility(View.GONE);
        }
        
        //Route description
        routeDesc = route.getRouteDesc();
        // The trim means a description of only whitespace is hidden, while the name above is
        // hidden only when null or empty.
        if (routeDesc != null && !"".equals(routeDesc.trim()) ) {
        	holder.descView.setVisibility(View.VISIBLE);
        	holder.descView.setText(routeDesc);
        } else {
        	holder.descView.setVisibility(View.GONE);
        }

        //Set the begin date/time for the row.
        beginDateTime = DirtUtils.formatTimestamp(route.getBeginTime(), 16);
        // This needs a formatted value at least 16 characters long. Characters 0..9 go to the date
        // and 11..15 to the time, skipping the separator at 10.
        holder.dateView.setText(beginDateTime.substring(0,10));
        holder.timeView.setText(beginDateTime.substring(11,16));

        // Set the distance for the row
        holder.distanceView.setText(formatDistance(route.getDistance()));

        // Set the speed and duration for the row
        if (route.getDuration() < 1000 ) {
            holder.durationView.setText("");
            holder.speedView.setText("");
        }
        else {
            holder.durationView.setText(DirtUtils.formatHoursMinutes(route.getDuration()));
            // formatSpeed must run before speedUnitLabel is read below, since it is what sets the
            // label.
            maxSpeedText = formatSpeed(route.getMaxSpeed());
            // A zero maximum shows as "-". In pace mode a zero speed formats as "", so this only
            // matches in speed mode.
            if ("0.0".equals(maxSpeedText)) {
                maxSpeedText = "-";
            }
            speedText = formatSpeed(route.getAverageSpeed()) + "/" + maxSpeedText + " " + speedUnitLabel;
            holder.speedView.setText(speedText);
        }

        // Set the background for selected rows 
        if (route.getSelected()) {
        	holder.rowView.setBackgroundResource( showIcons ? R.color.route_marker_row_clicked_background : R.color.myroute_row_clicked_background);
        }
        else {
        	// The background is reset for unselected rows because row views are recycled.
        	holder.rowView.setBackgroundResource(0);
        }
        return convertView;
    }

    /**
     * Distance is in metres. Unit "1" is metric, "2" is miles and "3" is nautical miles; any other
     * unit yields "". Under ten display units the value gets two decimals, otherwise one. For
     * example, 2500 gives "2.50km" and 12500 gives "12.5km".
     */
    private String formatDistance(float distance){
    	if ("1".equals(distanceUnit)){
    		if (distance < 1000) {
    			return wholeFormat.format(distance) + "m";
    		}
    		else if (distance < 10000){
    			return twoDecimalFormat.format(distance/1000) + "km";
    		}
    		else {
    			return oneDecimalFormat.format(distance/1000) + "km";
    		}
    	}
    	else if (("2").equals(distanceUnit)) {
    		if (yardsAndMiles){
    			// Under one mile the value is shown in yards, so 500 m becomes "547yds". Without
    			// yardsAndMiles, short distances show as fractional miles.
    			if (distance < 1609.34f) {
    				return wholeFormat.format(distance*1.0936133f) + "yds";
    			}
    			else if (distance < 16093.4f){
        			return twoDecimalFormat.format(distance/1000*0.621371f) + "mi";
        		}
        		else {
        			return oneDecimalFormat.format(distance/1000*0.621371f) + "mi";
        		}
    		}
    		else {
    			if (distance < 16093.4f){
        			return twoDecimalFormat.format(distance/1000*0.621371f) + "mi";
        		}
        		else {
        			return oneDecimalFormat.format(distance/1000*0.621371f) + "mi";
        		}
    		}
    	}
    	else if (("3").equals(distanceUnit)) {
    		// 18520 m is ten nautical miles of 1852 m each.
    		if (distance < 18520) {
    			return twoDecimalFormat.format(distance/1000*0.5399568f) + "nm";
    		}
    		else {
    			return oneDecimalFormat.format(distance/1000*0.5399568f) + "nm";
    		}
    	}
    	return "";
    }

    /**
     * Speed is in km/h and is scaled to miles or knots by the same factors as distance. With
     * speedUnit "2" it returns pace as 60 / speed, so 12 km/h gives "5.0" min/km. Speeds below
     * 0.0001 return "" so there is no division by near-zero. An unknown distanceUnit keeps the
     * previous label.
     */
    private String formatSpeed(float speed){
    	if ("2".equals(speedUnit)) {
    		if (speed < 0.0001f ) {
    			// The unit label is still set, as the pace of any speed in these units sets it.
    			formatSpeed(1f);
    			return "";
    		}
    		else if ("1".equals(distanceUnit)) {
    			speedUnitLabel = "min/km";
    			return oneDecimalFormat.format(60.0f/speed);
    		}
    		else if ("2".equals(distanceUnit)){
    			speedUnitLabel = "min/mi";
     			return oneDecimalFormat.format(60.0f/(speed*0.621371f));
     		}
    		else if ("3".equals(distanceUnit)) {
    			speedUnitLabel = "min/nm";
     			return oneDecimalFormat.format(60.0f/(speed*0.5399568f));
     		}
    		else {
    			return oneDecimalFormat.format(60.0f/speed);
    		}
    	}
    	
    	if ("1".equals(distanceUnit)) {
			speedUnitLabel = "km/h";
			return oneDecimalFormat.format(speed);
		}
		else if ("2".equals(distanceUnit)){
			speedUnitLabel = "mi/h";
 			return oneDecimalFormat.format(speed*0.621371f);
 		}
		else if ("3".equals(distanceUnit)) {
			speedUnitLabel = "kt";
 			return oneDecimalFormat.format(speed*0.5399568f);
 		}
		else {
			return "";
		}

    }
    
    /**
     * This maps a stored route type to its position in route_type_icon_arrays: 1 → 6, 2..5 →
     * 8..11, and 10 or more → minus 10 (12 → 2). Zero, 6..9 and negatives pass through unchanged.
     */
    private int toIconIndex(int index) {
        if (index == 1) {
            index = 6;
        }
        else if (index >=2 && index<=5) {
            index = index+6;
        }
        else if (index >= 10) {
            index = index-10;
        }

        return index;
    }
}
