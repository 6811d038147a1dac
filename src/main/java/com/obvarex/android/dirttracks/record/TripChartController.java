package com.obvarex.android.dirttracks.record;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.stats.TripChartView;
import com.obvarex.android.dirttracks.stats.TripStatistics;
import com.obvarex.android.dirttracks.stats.TripStatsTracker;
import com.obvarex.android.dirttracks.util.CalorieCalculator.ActivityType;

import java.util.ArrayList;

/**
 * Controller to handle <code>TripChartView</code>
 */
public class TripChartController {
	private Activity activity;
	private TripChartView chartView;
	/**
	 * Samples are buffered here until redraw hands them to the chart.
	 */
	private ArrayList<double[]> samples; // each computed stats for one location
	private long routeBeginTime;
	private TripStatsTracker tripTracker;
	// dirt tracks options
	private boolean distanceMode; // else time mode
	private boolean autoRefresh; // auto refresh chart when new location added
	private boolean metricUnits;
	private boolean showBannerAd;
	// internal config
	private int smoothingWindow;
	private ZoomControls zoomControls;

	TripChartController(Activity activity, long routeBeginTime,
			boolean metricUnits, boolean showBannerAd) {
		this.distanceMode = false;
		this.autoRefresh = true;
		this.showBannerAd = false;
		this.smoothingWindow = 10;
		this.activity = activity;
		this.samples = new ArrayList<double[]>();
		this.routeBeginTime = routeBeginTime;
		this.tripTracker = routeBeginTime > 0 ? new TripStatsTracker(
				routeBeginTime) : null;
		this.metricUnits = metricUnits;
		this.showBannerAd = showBannerAd;
		chartView = new TripChartView(activity, metricUnits);

		LinearLayout chartLayout = (LinearLayout) activity
				.findViewById(R.id.llChartView);
		chartLayout.addView(chartView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		zoomControls = (ZoomControls) activity
				.findViewById(R.id.chart_zoom_controls);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		setChartVisible(true);
	}
	
	/**
	 * Reset this controller and hide the chart
	 */
	public void reset() {
		setChartVisible(false);
		samples.clear();
		routeBeginTime = 0;
		tripTracker = null;
		chartView.clearDataPoints();
		chartView.resetView();
	}

	/**
	 * Show or hide the chart; the banner ad is shown in its place when enabled
	 */
	private void setChartVisible(boolean visible) {
		activity.findViewById(R.id.llChart).setVisibility(
				visible ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.bannerAd2).setVisibility(
				!visible && showBannerAd ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param routeBeginTime
	 *            begin time of the route being tracked
	 */
	public void setRouteBeginTime(long routeBeginTime) {
		this.routeBeginTime = routeBeginTime;
		// A begin time of 0 or less leaves no tracker, so later samples become NaN.
		tripTracker = routeBeginTime > 0 ? new TripStatsTracker(routeBeginTime)
				: null;
		setChartVisible(true);
	}

	/**
	 * Set the switch of the auto refresh
	 */
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
		if (this.autoRefresh) {
			redraw();
		}
	}

	/**
	 * Zoom in the chart and update the zoom controls
	 */
	private void zoomIn() {
		chartView.zoomIn();
		zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
	}

	/**
	 * Zoom out the chart and update the zoom controls
	 */
	private void zoomOut() {
		chartView.zoomOut();
		zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
	}

	public void redraw() {
		// Each buffered sample reaches the chart once, because the buffer is emptied right after
		// handing it over.
		chartView.addDataPoints(samples);
		refreshZoom();
		samples.clear();
	}

	/**
	 * Refresh the zoom controls, hide the pointer and redraw the chart
	 */
	public void refreshZoom() {
		zoomControls.setIsZoomInEnabled(chartView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(chartView.canZoomOut());
		chartView.setShowPointer(false);
		chartView.invalidate();
	}

	/**
	 * Add one more location to report to the chart
	 */
	public void addLocation(Location location) {
		// Stats are computed even with auto refresh off, so the tracker keeps up and samples wait
		// for the next redraw.
		double[] stats = new double[3];
		computeStats(location, stats);
		samples.add(stats);
		if (autoRefresh) {
			redraw();
		}
	}

	/**
	 * Add locations to report to the chart
	 */
	public void addLocations(ArrayList<Location> locations) {
		for (Location location : locations) {
			double[] stats = new double[3];
			computeStats(location, stats);
			samples.add(stats);
		}
		if (autoRefresh) {
			redraw();
		}
	}

	/**
	 * Compute the stats of the location, populate them in the stats array
	 */
	private void computeStats(Location location, double[] stats) {
		double distance;
		double elevation;
		double speed;

		// Without a tracker all three values are NaN.
		if (tripTracker != null) {
			tripTracker.onLocation(location, smoothingWindow, false,
					ActivityType.WALKING, 0);
			TripStatistics tripStats = tripTracker.getCombinedStatistics();

			if (distanceMode) { // distance
				// Metres to kilometres, then miles when not metric: 5000 m gives 5 km or about
				// 3.107 mi.
				distance = tripStats.getTotalDistance() * 0.001;
				if (!metricUnits) {
					distance *= 0.621371192;
				}
			} else { // time elapsed
				// In time mode the first value holds elapsed time instead of distance.
				distance = tripStats.getTotalTime();
			}

			elevation = tripTracker.getAltitude();
			if (!metricUnits) {
				// Metres to feet: 100 m gives about 328.08 ft.
				elevation *= 3.28083989376;
			}

			// Metres per second to km/h, then mph: 5 m/s gives 18 km/h or about 11.18 mph.
			speed = tripTracker.getAverageSpeed() * 3.6;
			if (!metricUnits) {
				speed *= 0.621371192;
			}

		} else {
			distance = Double.NaN;
			elevation = Double.NaN;
			speed = Double.NaN;
		}
		// A null array is accepted; the tracker is still fed the location.
		if (stats != null) {
			stats[0] = distance;
			stats[1] = elevation;
			stats[2] = speed;
		}
	}
}
