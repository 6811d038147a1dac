package com.obvarex.android.dirttracks.entrance;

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
import com.obvarex.android.dirttracks.bean.MyRouteBean;

import java.util.List;

/**
 * Adapter over the route list in which one row, at adPosition, shows a banner ad instead of
 * a route. A negative adPosition means no ad row. Callers add one placeholder bean for the
 * ad slot, so getCount covers both the ad row and every route.
 */
public class RouteListAdapter2 extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;

    private List<MyRouteBean> routes;
    private RouteListActivity activity;

    private RouteSearchFilter filter;
    private int adPosition;
    private View.OnClickListener overflowClickListener;

    public RouteListAdapter2(RouteListActivity routeListAct,
                             List<MyRouteBean> aRoutes,
                             int adPos,
                             View.OnClickListener listener) {
        activity = routeListAct;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = LayoutInflater.from(activity);
        routes = aRoutes;
        // The filter keeps the list passed here; setRoutes does not replace it.
        filter = new RouteSearchFilter(this, routes);
        adPosition = adPos;
        overflowClickListener = listener;
    }

    /**
     * Does not refresh the list; callers must call notifyDataSetChanged afterwards.
     */
    public void setRoutes(List<MyRouteBean> aRoutes) {
        routes = aRoutes;
    }

    public void setAdPosition(int aPosition) {
        adPosition = aPosition;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        // Uses the raw list index, without the ad-slot shift that getView applies.
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
        // We only inflate a new View when the convertView supplied by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.myroute_list_row, null);
            // Creates a ViewHolder and store references to the children views.
            holder.routeNameView = convertView.findViewById(R.id.tvRouteName);
            holder.routeDescView = convertView.findViewById(R.id.tvRouteDesc);

            holder.routeTypeIconView = convertView.findViewById(R.id.ivRouteType);
            holder.overflowIconView = convertView.findViewById(R.id.ivOverflow);
            holder.beginDateView = convertView.findViewById(R.id.tvBeginDate);
            holder.beginTimeView = convertView.findViewById(R.id.tvBeginTime);
            holder.durationView = convertView.findViewById(R.id.tvDurationInfo);
            holder.distanceView = convertView.findViewById(R.id.tvDistanceInfo);
            holder.photoHintView = convertView.findViewById(R.id.tvPhotoHint);
            holder.photoInfoView = convertView.findViewById(R.id.tvPhotoInfo);

            holder.adView = convertView.findViewById(R.id.bannerAdView);

            convertView.setTag(holder);
        } else {
            // View is not null, we need to get the ViewHolder back, so
            // that we can re-set the value of the children views.
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches reset the visibility of the route layout and the ad, because a recycled
        // row may last have been bound as the other kind.
        if (position == adPosition) {
            convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
            holder.adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.adView.loadAd(adRequest);
        } else {
            convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
            holder.adView.setVisibility(View.GONE);

            // Rows after the ad slot shift back by one. With adPosition 3, position 2 shows
            // routes[2] and position 4 shows routes[3].
            if (adPosition < 0) {
                currentRoute = routes.get(position);
            } else {
                if (adPosition > position) {
                    currentRoute = routes.get(position);
                } else {
                    currentRoute = routes.get(position - 1);
                }
            }

            // Bind the data efficiently with the holder.
            if (currentRoute.getBeginTime() < 1000) {
                // A begin time under 1000 counts as unset, and both fields are left blank.
                holder.beginDateView.setText("");
                holder.beginTimeView.setText("");
            } else {
                // Assumes the formatted text holds the date in characters 0 to 9 and the time in
                // characters 11 to 15.
                formattedTime = DirtUtils.formatTimestamp(currentRoute.getBeginTime(), 16);
                holder.beginDateView.setText(formattedTime.substring(0, 10));
                holder.beginTimeView.setText(formattedTime.substring(11, 16));
            }

            // An empty name hides the view. The name is not trimmed, so a name of only spaces
            // still shows.
            routeName = currentRoute.getRouteName();
            if (routeName == null || "".equals(routeName)) {
                holder.routeNameView.setVisibility(View.GONE);
            } else {
                holder.routeNameView.setVisibility(View.VISIBLE);
                holder.routeNameView.setText(routeName);
            }
            routeDesc = currentRoute.getRouteDesc();
            if (routeDesc == null || "".equals(routeDesc.trim())) {
                holder.routeDescView.setVisibility(View.GONE);
            } else {
                holder.routeDescView.setVisibility(View.VISIBLE);
                holder.routeDescView.setText(routeDesc);
            }
            // The route type icon is hidden on every route row.
            holder.routeTypeIconView.setVisibility(View.GONE);
            holder.overflowIconView.setOnClickListener(overflowClickListener);
            // Holds the adapter position, including the ad offset. The overflow listener maps it
            // back to a route index.
            holder.overflowIconView.setTag(position);

            holder.durationView.setText(DirtUtils.formatHoursMinutes(currentRoute.getDuration()));
            holder.distanceView.setText(activity.formatDistance(currentRoute.getDistance()));

            // INVISIBLE rather than GONE keeps the photo views' space, so rows keep the same
            // layout.
            photoCount = currentRoute.getPhotos();
            if (photoCount == 0) {
                holder.photoHintView.setVisibility(View.INVISIBLE);
                holder.photoInfoView.setVisibility(View.INVISIBLE);
            } else {
                holder.photoHintView.setVisibility(View.VISIBLE);
                holder.photoInfoView.setVisibility(View.VISIBLE);
                holder.photoInfoView.setText("" + photoCount);
            }
        }

        return convertView;
    }

    /**
     * One holder per inflated row, stored as the row's tag so that reused rows skip findViewById.
     */
    class ViewHolder {
        public TextView routeNameView;

        public TextView routeDescView;

        public ImageView routeTypeIconView;
        public ImageView overflowIconView;

        public TextView beginDateView;
        public TextView beginTimeView;
        public TextView durationView;
        public TextView distanceView;

        public TextView photoHintView;
        public TextView photoInfoView;

        public AdView adView;
    }

    /**
     * Scratch values for getView. They are overwritten for every bound route row and mean nothing
     * between calls.
     */
    private MyRouteBean currentRoute;
    private String formattedTime;
    private String routeName;
    private String routeDesc;
    private int photoCount;

}
