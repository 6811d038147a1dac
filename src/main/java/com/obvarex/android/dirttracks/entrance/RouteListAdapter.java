/*
 * Supplies the rows for a list of shared routes, and one list position can be given over to a
 * banner ad. The constructor loads the route-type icon array, reads this device's id and builds a
 * SharedRouteFilter over the same route list. getView maps each list position to a route, stepping
 * past the ad slot, and fills a recycled row through a ViewHolder. The fields from currentRoute to
 * count are scratch values that are overwritten for every row bound.
 */
package com.obvarex.android.dirttracks.entrance;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.bean.SharedRouteBean;

import java.util.List;

public class RouteListAdapter extends BaseAdapter implements Filterable {

	private RouteListActivity activity;
	private LayoutInflater inflater;
	private List<SharedRouteBean> routes;
    /**
     * getView checks each route's srid against this list with contains to choose the red or gray
     * star.
     */
    private List<Long> starredSrids;
	
	private TypedArray typeIcons;
	private SharedRouteFilter routeFilter;
	/**
	 * Kept so that setRoutesAndStarred can rebuild the filter with the same mode.
	 */
	private int keywordsMode;
	private int typeIconCount;

	/**
	 * This device's id. getView compares it with each route's aid to highlight the user's own
	 * nickname.
	 */
	private String myAid;
	private int highlightColor;
	/**
	 * The list position that shows the banner. A negative value means there is no ad, and each
	 * position then maps straight to routes.get(position).
	 */
	private int adPosition;
	private View.OnClickListener clickListener;
	
	/**
	 * These hold only the row currently being bound in getView and carry nothing from one call to
	 * the next.
	 */
	private SharedRouteBean currentRoute;
	private String beginTimeText;
	private int routeType;
	private String routeCountry;
	private String routeName;
	private String routeDesc;
	private int count;
	
	/**
	 * The holder is kept in the row's tag, so a recycled row reuses these child references instead
	 * of calling findViewById again.
	 */
	class ViewHolder {
		public TextView nickname;
		public TextView routeNameView;
		public TextView routeCountryView;
		public TextView beginDateView;
		public TextView beginTimeView;
		public TextView durationInfo;
        public TextView distanceInfo;
        public TextView photoInfo;
        public TextView photoHint;
        public ImageView starIcon;
        public ImageView reviewIcon;
        public TextView starsCount;
        public TextView reviewsCount;
		public TextView routeDescView;
		public ImageView routeTypeIcon;
		public ImageView overflowIcon;
		public AdView bannerAdView;
	}
	
	public RouteListAdapter(
			RouteListActivity activity, 
			List<SharedRouteBean> routes, 
            List<Long> starredSrids,
			int adPosition, 
			int keywordsMode,
			View.OnClickListener clickListener)
	{
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.routes = routes;
        this.starredSrids = starredSrids;
		
		// The entries are picked through mapRouteTypeToIcon, and typeIconCount bounds that index
		// in getView.
		this.typeIcons = activity.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
		this.typeIconCount = typeIcons.length();
		this.keywordsMode = keywordsMode;
		// The filter is given the same list reference that this adapter reads from.
		this.routeFilter = new SharedRouteFilter(this, this.routes, keywordsMode);
		
		this.adPosition = adPosition;
		
		this.myAid = DirtUtils.getDeviceId(this.activity);
		this.highlightColor = Color.rgb(0xdd, 0xdd, 0xdd);
		this.clickListener = clickListener;
	}
	
	public void setRoutes(List<SharedRouteBean> routes) {
		// routeFilter is not rebuilt here, unlike in setRoutesAndStarred.
		this.routes = routes;
	}
	
	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	/**
	 * This also does not call notifyDataSetChanged. starredSrids must be non-null because getView
	 * calls contains on it. The search filter works on the new list from here on.
	 */
	public void setRoutesAndStarred(List<SharedRouteBean> routes, List<Long> starredSrids) {
        this.routes = routes;
        this.starredSrids = starredSrids;
        this.routeFilter = new SharedRouteFilter(this, routes, keywordsMode);
    }

	@Override
	public Filter getFilter() {
		return routeFilter;
	}

	@Override
	public int getCount() {
		// A null route list yields zero rows instead of throwing.
		return null == routes? 0: routes.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions map onto routes as in getView; the ad row has no route.
		if (position == adPosition) {
			return null;
		}
		// With adPosition 3, position 2 gives routes.get(2) and position 4 gives routes.get(3).
		return routes.get(adPosition < 0 || position < adPosition ? position : position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The id is the raw position, so the ad row and the route rows share one numbering.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parents) {
		ViewHolder holder;
		// A fresh row is inflated without a parent, and its holder is attached through setTag so
		// later recycles can pick it up.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_route_list_row, null);
			holder.nickname = (TextView)convertView.findViewById(R.id.tvNickname);
			holder.routeCountryView = (TextView)convertView.findViewById(R.id.tvRouteCountry);
			holder.routeNameView = (TextView)convertView.findViewById(R.id.tvRouteName);
			holder.routeDescView = (TextView)convertView.findViewById(R.id.tvRouteDesc);
			holder.routeTypeIcon = (ImageView)convertView.findViewById(R.id.ivRouteType);
			holder.overflowIcon = (ImageView)convertView.findViewById(R.id.ivOverflow);
			holder.beginDateView = (TextView)convertView.findViewById(R.id.tvBeginDate);
			holder.beginTimeView = (TextView)convertView.findViewById(R.id.tvBeginTime);
			holder.durationInfo = (TextView)convertView.findViewById(R.id.tvDurationInfo);
			holder.distanceInfo = (TextView)convertView.findViewById(R.id.tvDistanceInfo);
			holder.photoInfo = (TextView)convertView.findViewById(R.id.tvPhotoInfo);
			holder.photoHint = (TextView)convertView.findViewById(R.id.tvPhotoHint);
			holder.starIcon = (ImageView)convertView.findViewById(R.id.ivStar);
			holder.reviewIcon = (ImageView)convertView.findViewById(R.id.ivReview);
			holder.starsCount = (TextView)convertView.findViewById(R.id.tvStars);
			holder.reviewsCount = (TextView)convertView.findViewById(R.id.tvReviews);
			holder.bannerAdView = (AdView)convertView.findViewById(R.id.bannerAdView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Rows are recycled between ad and route use, so each branch sets the visibility of both
		// llRoute and the banner. The ad row builds and loads a new request every time it is
		// bound.
		if(position == adPosition)
		{
			convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
			holder.bannerAdView.setVisibility(View.VISIBLE);
			holder.bannerAdView.loadAd(new AdRequest.Builder().build());
		}else
		{
			convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			holder.bannerAdView.setVisibility(View.GONE);
			if(adPosition < 0)
			{
				currentRoute = routes.get(position);
			}
			else
			{
				if(position < adPosition)
				{
					currentRoute = routes.get(position);
				}
				else
				{
					currentRoute = routes.get(position-1);
				}
			}

			// A begin time below 1000 counts as unset, and both the date and time views are
			// cleared.
			if (currentRoute.getBeginTime() < 1000) {
				holder.beginDateView.setText("");
				holder.beginTimeView.setText("");
			} else {
				// The formatted text is split around index 10: characters 0 to 9 go to the date
				// view and characters 11 to 15 go to the time view. This needs the text to be at
				// least 16 characters long.
				beginTimeText = DirtUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
				holder.beginDateView.setText(beginTimeText.substring(0, 10));
				holder.beginTimeView.setText(beginTimeText.substring(11, 16));
			}
			
			if (currentRoute.getMyName() == null) {
				holder.nickname.setText("");
			} else {
				holder.nickname.setText(currentRoute.getMyName());
				// The aid is null-checked and the comparison is called on myAid. A route posted
				// from this device gets a light gray (0xdd) background, and any other route gets
				// white.
				if (currentRoute.getAid() != null && myAid.equals(currentRoute.getAid())) {
					holder.nickname.setBackgroundColor(highlightColor);
				} else {
					holder.nickname.setBackgroundColor(Color.WHITE);
				}
			}
			
			holder.overflowIcon.setOnClickListener(clickListener);
			// The tag carries the raw list position, ad offset included, so the one shared
			// listener can tell which row's overflow was tapped.
			holder.overflowIcon.setTag(position);
			
			routeCountry = currentRoute.getCountry();
			if (routeCountry != null && !"".equals(routeCountry)) {
				holder.routeCountryView.setVisibility(View.VISIBLE);
				holder.routeCountryView.setText(routeCountry);
			} else {
				holder.routeCountryView.setVisibility(View.GONE);
			}
			
			routeName = currentRoute.getRouteName();
			if (routeName != null && !"".equals(routeName)) {
				holder.routeNameView.setVisibility(View.VISIBLE);
				holder.routeNameView.setText(routeName);
			} else {
				holder.routeNameView.setVisibility(View.GONE);
			}
			
			routeDesc = currentRoute.getRouteDesc();
			// The description is trimmed only for the emptiness test, so a whitespace-only
			// description is hidden, while any other is shown untrimmed.
			if (routeDesc != null && !"".equals(routeDesc.trim())) {
				holder.routeDescView.setVisibility(View.VISIBLE);
				holder.routeDescView.setText(routeDesc);
			} else {
				holder.routeDescView.setVisibility(View.GONE);
			}
			
			routeType = currentRoute.getRouteType();
			routeType = mapRouteTypeToIcon(routeType);

			// An index outside the icon array hides the icon. For example, route type 12 maps to 2
			// and is shown if the array has more than two entries.
			if (routeType >= 0 && routeType < typeIconCount) {
				holder.routeTypeIcon.setVisibility(View.VISIBLE);
				holder.routeTypeIcon.setImageResource(typeIcons.getResourceId(routeType, -1));
			} else {
				holder.routeTypeIcon.setVisibility(View.GONE);
			}
			
			holder.durationInfo.setText(DirtUtils.formatHoursMinutes(currentRoute.getDuration()));
			
			holder.distanceInfo.setText(activity.formatDistance(currentRoute.getDistance()));
			
			count = currentRoute.getPhotos();
			// INVISIBLE keeps the photo views' space in the layout, so rows without photos stay
			// aligned with rows that have them.
			if (count == 0) {
				holder.photoHint.setVisibility(View.INVISIBLE);
				holder.photoInfo.setVisibility(View.INVISIBLE);
			} else {
				holder.photoHint.setVisibility(View.VISIBLE);
				holder.photoInfo.setVisibility(View.VISIBLE);
				holder.photoInfo.setText(String.valueOf(count));
			}
			
			if (starredSrids.contains(currentRoute.getSrid())) {
			    holder.starIcon.setBackgroundResource(R.drawable.redstar_128);
			} else {
                holder.starIcon.setBackgroundResource(R.drawable.graystar_128);
			}
            // count is reused for photos, stars and reviews in turn. A zero count leaves its text
            // empty.
            count = currentRoute.getStars();
            holder.starsCount.setText(0==count? "": String.valueOf(count));
            count = currentRoute.getReviews();
            holder.reviewsCount.setText(0==count? "": String.valueOf(count));

		}
		
		return convertView;
	}

	/**
	 * Maps a route type code to its index in the route type icon array.
	 */
	private int mapRouteTypeToIcon(final int routeType) {
		// Type 1 gives 6, and types 2 to 5 give 8 to 11. Types of 10 and above drop by 10, so 10
		// gives 0 and 15 gives 5. Every other value, including 0, 6 to 9 and negatives, is
		// returned unchanged.
		if (1 == routeType) {
			return 6;
		} else if (routeType >= 2 && routeType <= 5) {
			return routeType + 6;
		} else if (routeType >= 10) {
			return routeType - 10;
		} else {
			return routeType;
		}
	}
}
