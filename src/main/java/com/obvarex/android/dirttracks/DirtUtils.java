/*
 * Static helpers used across the app: typed access to two SharedPreferences stores, ellipsoidal
 * distance between coordinates, formatting and parsing of times and durations, connectivity
 * checks, MediaStore photo queries over a capture-time window, licensing checks and map
 * info-window setup. The app-state helpers and the licensing checks share the private preference
 * file, so a long written with setAppLong under "APP_INSTALL_TIME" is what shouldShowAds and
 * isWithinInstallYear later read. For restoreDefaultLocale to bring back the device language,
 * saveDefaultLanguage must run before forceEnglishLocale; otherwise restoreDefaultLocale falls
 * back to "en".
 */
package com.obvarex.android.dirttracks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvarex.android.dirttracks.bean.PhotoBean;
import com.obvarex.util.ServerAddress;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static helpers. App state lives in the private file "com.obvarex.android.dirttracks.prefs", while
 * user settings are read from the default shared preferences, so a key must be read from the same
 * store it was written to.
 */
public final class DirtUtils {
	//retrieve a current default preference
	public static final String getDefaultString(Context context, String key, String defaultValue) {
		// A missing key returns defaultValue, but a key stored with a non-string type makes
		// SharedPreferences throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}
	public static final boolean getDefaultBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
	//app var accessor
	public static final String getAppString(Context context, String key, String defaultValue) {
		// The reader's type must match the writer's: reading a key written by setAppInt through
		// getAppString throws ClassCastException.
		return context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).getString(key, defaultValue);
	}
	public static final int getAppInt(Context context, String key, int defaultValue) {
		return context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
	public static final long getAppLong(Context context, String key, long defaultValue) {
		return context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
	public static final float getAppFloat(Context context, String key, float defaultValue) {
		return context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).getFloat(key, defaultValue);
	}
	public static final boolean getAppBoolean(Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
	//modify default preference
	public static final void setDefaultString(Context context, String key, String value) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putString(key, value);
		// commit() writes to disk synchronously and blocks the calling thread until the write
		// ends; its boolean success result is discarded.
		ed.commit();
	}
	public static final void setDefaultBoolean(Context context, String key, boolean value) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	//modify app var
	public static final void setAppString(Context context, String key, String value) {
		// Writes go to the same private file the getApp* readers use, so each new value is visible
		// to them as soon as commit() returns.
		Editor ed = context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).edit();
		ed.putString(key, value);
		ed.commit();
	}
	public static final void setAppLong(Context context, String key, long value) {
		Editor ed = context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).edit();
		ed.putLong(key, value);
		ed.commit();
	}
	public static final void setAppInt(Context context, String key, int value) {
		Editor ed = context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).edit();
		ed.putInt(key, value);
		ed.commit();
	}
	public static final void setAppFloat(Context context, String key, float value) {
		Editor ed = context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).edit();
		ed.putFloat(key, value);
		ed.commit();
	}
	public static final void setAppBoolean(Context context, String key, boolean value) {
		Editor ed = context.getSharedPreferences("com.obvarex.android.dirttracks.prefs",Context.MODE_PRIVATE).edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	/**
	 * Alpha 200 of 255 leaves this red partly transparent, while the blue below is fully opaque.
	 */
	public static final int colorRed = Color.argb(200, 220, 20, 20);
	public static final int colorBlue = Color.argb(255, 58, 115, 226);
	public static final float[] hues = { 0, 120, 240, 300, 180 };
	// Vincenty inverse formula on the WGS-84 ellipsoid
	public static float distanceMeters(double origLat, double origLon, double destLat, double destLon) {
	  	// Takes coordinates in degrees and returns meters. It iterates on lambda, the longitude
	  	// difference on the auxiliary sphere, until it settles, then applies the series correction
	  	// deltaSigma to the arc length sigma.
	  	double a = 6378137;
	  	double b = 6356752.3142;
	  	double f = 1/298.257223563;  // WGS-84
	  	double L = Math.toRadians( destLon-origLon );
	  	// Reduced latitudes: each geodetic latitude is mapped onto the auxiliary sphere through
	  	// the flattening f.
	  	double U1 = Math.atan( (1-f) * Math.tan(Math.toRadians(origLat)) );
	  	double U2 = Math.atan( (1-f) * Math.tan(Math.toRadians(destLat)) );
	  	double sinU1 = Math.sin(U1);
	  	double cosU1 = Math.cos(U1);
	  	double sinU2 = Math.sin(U2);
	  	double cosU2 = Math.cos(U2);
	  	double lambda = L; double lambdaP;
	  	double sinSigma, cosSigma, cosSqAlpha, cos2SigmaM, deltaSigma;
	  	double sigma;
	  	double sinLambda, cosLambda, sinAlpha, C;
	  	double uSq;
	  	double A, B;
	  	double t1, t2, t3;
	  	
	  	// Nearly antipodal points may not converge; after 20 passes the last values are used as
	  	// they stand.
	  	int iterationLimit = 20;
	  	do {
	  		sinLambda = Math.sin(lambda);
	  		cosLambda = Math.cos(lambda);
	    	t1 = (cosU2*sinLambda) * (cosU2*sinLambda);
	    	t2 = (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda);
	    	sinSigma = Math.sqrt( t1 + t2 );
	    	cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
    		sigma = Math.atan2(sinSigma, cosSigma);
	    	// Coincident points give sinSigma 0, so sinAlpha is forced to 0 instead of dividing by
	    	// zero; sigma is then 0 and the distance comes out as 0.
	    	sinAlpha = sinSigma == 0 ? 0 : cosU1*cosU2*sinLambda / sinSigma;
	    	cosSqAlpha = 1 - sinAlpha*sinAlpha;
	    	// cosSqAlpha is 0 only for a line along the equator, where this term is taken as 0 to
	    	// avoid dividing by zero.
	    	cos2SigmaM = cosSqAlpha == 0 ? 0 : cosSigma - 2*sinU1*sinU2/cosSqAlpha;
	    	C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
	    	
	    	// The previous lambda is kept for the relative-change test. When both longitudes
	    	// match, lambda stays 0, the ratio is 0/0 = NaN, the comparison is false and the loop
	    	// ends after one pass.
	    	lambdaP = lambda;
	    	lambda = L + (1-C) * f * sinAlpha * ( 
		       sigma + C*sinSigma*(cos2SigmaM + C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)) );
	  	} while ((Math.abs((lambda-lambdaP)/lambda) > 1e-12) && (--iterationLimit > 0));
	  	// uSq feeds the series coefficients A and B, which scale the arc length and its
	  	// correction.
	  	uSq = cosSqAlpha * (a*a - b*b) / (b*b); //a is equatorial radius; b, polar.
	  	A = 1 + uSq/16384*( 4096 + uSq*(-768+uSq*(320-175*uSq)) );
	  	B = uSq/1024 * ( 256+uSq*(-128+uSq*(74-47*uSq)) );
	  	t1 = cosSigma*(-1+2*cos2SigmaM*cos2SigmaM);
	  	t2 = cos2SigmaM + B/4*( t1 - B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM) );
	  	deltaSigma = B*sinSigma*t2;
		
	  	double s = b*A*(sigma-deltaSigma); //in meters

		// The float cast keeps about 7 significant digits: at 1,000 km the step between
		// representable values is 0.0625 m.
		return (float)s;
	}
	/**
	 * Reads the route count setting, stored as a string, and falls back to 300.
	 */
	public static int getRouteDisplayNumber(Context context) {
		int iRetDefault = 300;
		try {
			String strLimit = getDefaultString(context, "pref_route_display_number", String.valueOf(iRetDefault));
			// A non-numeric value leaves 300 in place. There is no range check, so 0 or negative
			// values pass through.
			iRetDefault = Integer.parseInt(strLimit);
		} catch (NumberFormatException e) {
		}
		Log.i("DirtTracks", "GP:Route Review number:" + iRetDefault);
		return iRetDefault;
	}
	/**
	 * Returns the epoch-millisecond start of the marker display window: local midnight of the day
	 * that lies (days - 1) days before today.
	 */
	public static long getMarkerDisplayStartTime(Context context) {
		int iDefaultDays = 1000;

		long now = System.currentTimeMillis();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(now);

		String strLimit = getDefaultString(context, "pref_marker_display_days_new", String.valueOf(iDefaultDays));
		try {
			iDefaultDays = Integer.parseInt(strLimit);
		} catch (NumberFormatException e) {
		}
		Log.d("DirtTracks", "GP:marker display days:" + iDefaultDays);
		// Today counts as the first day. With days = 1 the window starts at today's midnight; with
		// days = 3 it starts at midnight two days ago.
		iDefaultDays--;
		// Subtracting the hour, minute and second fields of the current local time rolls back to
		// midnight, to the second; the milliseconds of now are not removed.
		return now - iDefaultDays * 24 * 3600 * 1000L - (calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000)
				- (calendar.get(Calendar.MINUTE) * 60000) - (calendar.get(Calendar.SECOND) * 1000);
	}
	public static String sanitizeText(String str) {
		// Trims the text, turns both quote kinds into backticks and line breaks into spaces, so
		// the result stays on one line without quote characters. A null str throws
		// NullPointerException.
		return str.trim().replace('\'', '`').replace('"', '`').replace('\n', ' ').replace('\r', ' ');
	}
	
	/**
	 * Builds the fixed base path and returns whatever ServerAddress.url makes of it.
	 */
	public static String getBaseUrl(Context context) {
		StringBuilder builder = new StringBuilder(120);
		builder.append("http://");
		builder.append("app.example");
		builder.append("/dt/jspp/");
		return ServerAddress.url(builder.toString());
	}
	//Supported language codes:'en','cn','tw','ja','es','pt','ko','ja','ru','de'
	public static String getLanguageCode() {
		// Works in two steps: the default locale's language picks a constant, then the switch
		// turns that constant into the label returned. Any language not tested here keeps EN and
		// yields "en".
		final int CN = 0;
		final int TW = 1;
		final int EN = 2;
		final int JA = 3;
		final int ES = 4;
		final int PT = 5;
		final int KO = 6;
		final int IN = 7;
		final int RU = 8;
		final int DE = 9;

		final Locale locale = Locale.getDefault();
		final String lang = locale.getLanguage();
		int langCode = EN;

		// Only exactly Locale.CHINA (zh_CN) maps to "cn"; every other Chinese locale, with or
		// without a country, maps to "tw".
		if ("zh".equals(lang)) {
			if (Locale.CHINA.equals(locale)) {
				langCode = CN;
			} else {
				langCode = TW;
			}
		} else if ("en".equals(lang)) {
			langCode = EN;
		} else if ("ja".equals(lang)) {
			langCode = JA;
		} else if ("es".equals(lang)) {
			langCode = ES;
		} else if ("pt".equals(lang)) {
			langCode = PT;
		} else if ("ko".equals(lang)) {
			langCode = KO;
		} else if ("ja".equals(lang)) {
			langCode = IN;
		} else if ("ru".equals(lang)) {
			langCode = RU;
		} else if ("de".equals(lang)) {
			langCode = DE;
		}

		String langLabel = "en";

		switch (langCode) {
		case CN:
			langLabel = "cn";
			break;
		case TW:
			langLabel = "tw";
			break;
		case JA:
			langLabel = "ja";
			break;
		case ES:
			langLabel = "es";
			break;
		case PT:
			langLabel = "pt";
			break;
		case KO:
			langLabel = "ko";
			break;
		case IN:
			langLabel = "ja";
			break;
		case RU:
			langLabel = "ru";
			break;
		case DE:
			langLabel = "de";
			break;
		case EN:
			langLabel = "en";
			break;
		}
		return langLabel;
	}
	public static String formatRelativeTime(long timeLong, int iCutoffLen, boolean flagRelativeDay, String strYesterday) {
		// Timestamp.toString() gives "yyyy-mm-dd hh:mm:ss.fffffffff" with 1 to 9 fraction digits.
		// Cutoffs below 12 leave no time part to split, so they get plain truncation; a cutoff
		// longer than the string throws StringIndexOutOfBoundsException.
		if (iCutoffLen < 12 || !flagRelativeDay) {
			return new Timestamp(timeLong).toString().substring(0, iCutoffLen);
		}
		Timestamp tstEndingTime = null;
		Timestamp tstYesterdayTime = null;
		Timestamp tstTime = null;

		String strEndingTime = null;
		String strYesterdayTime = null;
		String strTime = null;

		long timeNow = System.currentTimeMillis();
		tstEndingTime = new Timestamp(timeNow);
		tstYesterdayTime = new Timestamp(timeNow - 24 * 3600 * 1000L);
		tstTime = new Timestamp(timeLong);

		strEndingTime = tstEndingTime.toString().substring(0, iCutoffLen);
		strYesterdayTime = tstYesterdayTime.toString().substring(0, iCutoffLen);
		strTime = tstTime.toString().substring(0, iCutoffLen);

		// Compares the first 10 characters (the date). With cutoff 16, a time from today returns
		// "hh:mm", one from yesterday returns strYesterday + "hh:mm", and one from another day of
		// this year returns "mm-dd hh:mm".
		if (strEndingTime.substring(0, 10).equals(strTime.substring(0, 10))) {
			return strTime.substring(11, iCutoffLen);
		} else if (strYesterdayTime.substring(0, 10).equals(strTime.substring(0, 10))) {
			return strYesterday + strTime.substring(11, iCutoffLen);
		} else if (strEndingTime.substring(0, 5).equals(strTime.substring(0, 5))) {
			return strTime.substring(5, iCutoffLen);
		} else {
			return strTime;
		}
	}
	public static String formatTimestamp(long timeLong, int iCutoffLen) {
		// A cutoff of 0 means no truncation, and the fraction of a second is kept.
		if (iCutoffLen == 0) {
			return new Timestamp(timeLong).toString();
		} else {
			return new Timestamp(timeLong).toString().substring(0, iCutoffLen);
		}
	}
	/**
	 * tick is in milliseconds. For example, 3,725,000 ms gives 3725 s, which is 1 h 2 min 5 s and
	 * formats as "01:02:05". Under an hour the hours part is omitted: 65,000 ms gives "01:05". At
	 * 10 hours or more the hours are not padded.
	 */
	public static String formatDuration(int tick) {
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		String hoursStr = "";
		String minutesStr = "";
		String secondsStr = "";
		seconds = tick / 1000;
		minutes = seconds / 60;
		seconds = seconds % 60;
		hours = minutes / 60;
		minutes = minutes % 60;
		if (hours >= 10) {
			hoursStr = hours + ":";
		} else if (hours > 0) {
			hoursStr = "0" + hours + ":";
		}
		if (minutes < 10) {
			minutesStr = "0";
		}
		minutesStr += minutes;
		if (seconds < 10) {
			secondsStr = "0";
		}
		secondsStr += seconds;
		return hoursStr + minutesStr + ":" + secondsStr;
	}
	public static long parseTimestamp(String strTime) {
		try {
			String stdTimeStr = null;
			// Nineteen characters is taken as a fully padded "yyyy-mm-dd hh:mm:ss". A zero
			// fraction is appended because Timestamp.valueOf needs the full format.
			if (strTime.length() == 19) {
				stdTimeStr = strTime + ".000000000";
				return Timestamp.valueOf(stdTimeStr).getTime();
			} else {
				// Shorter input is split on '-', ':' and spaces, and each single-digit month, day,
				// hour, minute or second gets a leading zero, so "3" becomes "03". More than one
				// space in a row gives empty fields and a parse failure.
				String[] fields = strTime.replace('-', ' ').replace(':', ' ').split(" ");
				StringBuilder builder = new StringBuilder();
				builder.append(fields[0]);
				builder.append("-");
				if (fields[1].length() == 1) {
					builder.append("0");
				}
				builder.append(fields[1]);
				builder.append("-");
				if (fields[2].length() == 1) {
					builder.append("0");
				}
				builder.append(fields[2]);
				builder.append(" ");
				if (fields[3].length() == 1) {
					builder.append("0");
				}
				builder.append(fields[3]);
				builder.append(":");
				if (fields[4].length() == 1) {
					builder.append("0");
				}
				builder.append(fields[4]);
				builder.append(":");
				if (fields[5].length() == 1) {
					builder.append("0");
				}
				builder.append(fields[5]);
				builder.append(".000000000");
				stdTimeStr = builder.toString();
				return Timestamp.valueOf(stdTimeStr).getTime();
			}
		} catch (Throwable t) {
			// Any failure, including null input, too few fields or invalid values, returns 0 and
			// not an exception.
			return 0;
		}
	}
	public static final boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is queried twice, so a network change between the two calls can
		// affect the result.
		if (connectivitymanager != null && connectivitymanager.getActiveNetworkInfo() != null
				&& connectivitymanager.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	public static final boolean isNetworkConnected(ConnectivityManager connectManager) {
		if (connectManager != null && connectManager.getActiveNetworkInfo() != null
				&& connectManager.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	public static final boolean isWifiAvailable(Context context) {
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// Only a Wi-Fi network that is currently active counts; Wi-Fi that is merely available
			// while another network is active returns false.
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}

	public static boolean shouldShowAds(Context context) {
		if (hasAdFreeService(context)) {
			return false;
		} else {//24*3600*1000*15
			// With no stored install time the default 0 puts the grace period in the past, so ads
			// are shown.
			long initTime = DirtUtils.getAppLong(context, "APP_INSTALL_TIME", 0L);
			// The grace period is 15 days, or 1,296,000,000 ms, which still fits in an int, so the
			// product does not overflow.
			return (System.currentTimeMillis() > initTime + 24*3600*1000*15);
		}
	}
	public static boolean hasAdFreeService(Context context) {
		// The stored long must exceed 3,600,000; the default 0 means no ad-free service.
		return (DirtUtils.getAppLong(context, "PREF_TIME_PAID_NOADS_SERVICE", 0L) > 3600*1000);
	}

	public static int getStatusBarHeight(Context context) {
		int iStatusBarHeight = 0;
		try {
			// Reads the platform's internal status_bar_height resource id by reflection. Any
			// failure (missing class or field, parse error) prints a stack trace and returns 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			iStatusBarHeight = context.getResources().getDimensionPixelSize(Integer.parseInt(field.get(obj).toString()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return iStatusBarHeight;
	}
	/**
	 * Returns photos from external storage taken in [startTime, endTime), oldest first. It returns
	 * null when the query fails or matches nothing, but an empty list when every row is filtered
	 * out, so callers must handle both.
	 */
	public static ArrayList<PhotoBean> queryPhotos(ContentResolver resolver, long startTime, long endTime) {
		final String[] INNER_IMAGE_PROJECTION = new String[] {
				ImageColumns._ID, ImageColumns.DATE_TAKEN,
				ImageColumns.DATA, ImageColumns.ORIENTATION, };
		final Uri images = Media.EXTERNAL_CONTENT_URI;
		// DATE_TAKEN is in epoch milliseconds. The lower bound is inclusive and the upper bound
		// exclusive, so adjacent windows do not double-count.
		String constraint = ImageColumns.DATE_TAKEN + ">= " + startTime + " and "
				+ ImageColumns.DATE_TAKEN + "< " + endTime;
		StringBuilder order = new StringBuilder();
		order.append(ImageColumns.DATE_TAKEN);
		order.append(" ASC");
		Cursor c = resolver.query(images, INNER_IMAGE_PROJECTION, constraint, null,
				order.toString());
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}
			return null;
		}
		int dataIdx = c.getColumnIndexOrThrow(ImageColumns.DATA);
		int timeIdx = c.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
		int idIdx = c.getColumnIndexOrThrow(ImageColumns._ID);
		int orientationIdx = c.getColumnIndexOrThrow(ImageColumns.ORIENTATION);
		ArrayList<PhotoBean> container = new ArrayList<PhotoBean>();
		// The flag is read once, so a change during the loop does not affect this query.
		boolean dcimOnly = MyApplication.dcimInPhotoPath;// exclude non-DCIM albums
		while (c.moveToNext()) {
			String fullPath = c.getString(dataIdx);
			// When MyApplication.dcimInPhotoPath is set, only paths containing "DCIM" are kept.
			if (dcimOnly && !fullPath.contains("DCIM")) {
				continue;
			}
			// Width and height are passed as 0.
			container.add(new PhotoBean(c.getLong(idIdx), c.getInt(orientationIdx), 0, 0, fullPath,
					c.getLong(timeIdx)));
		}
		c.close();
		return container;
	}
	/**
	 * Counts every row in the time window. Unlike queryPhotos it applies no DCIM filter, and it
	 * returns 0 when the query fails.
	 */
	public static int countPhotos(ContentResolver resolver, long startTime, long endTime) {
		final String[] INNER_IMAGE_PROJECTION = new String[] {ImageColumns._ID, ImageColumns.DATA};
		final Uri images = Media.EXTERNAL_CONTENT_URI;
		String constraint = ImageColumns.DATE_TAKEN + ">= " + startTime + " and "
				+ ImageColumns.DATE_TAKEN + "< " + endTime;
		Cursor c = resolver.query(images, INNER_IMAGE_PROJECTION, constraint, null, null);
		if (c == null) {
			return 0;
		}
		int count = c.getCount();
		c.close();
		return count;
	}
	/**
	 * Same query and null/empty rules as queryPhotos, but each kept photo is also looked up with
	 * database.isPhotoShared, and only shared ones are returned. This is one database check per
	 * row.
	 */
	public static ArrayList<PhotoBean> queryPhotosShared(ContentResolver resolver,
			TrackDatabase database, long startTime, long endTime) {
		final String[] INNER_IMAGE_PROJECTION = new String[] {
				ImageColumns._ID, ImageColumns.DATE_TAKEN,
				ImageColumns.DATA, ImageColumns.ORIENTATION, };
		final Uri images = Media.EXTERNAL_CONTENT_URI;
		String constraint = ImageColumns.DATE_TAKEN + ">= " + startTime + " and "
				+ ImageColumns.DATE_TAKEN + "< " + endTime;
		StringBuilder order = new StringBuilder();
		order.append(ImageColumns.DATE_TAKEN);
		order.append(" ASC");
		Cursor c = resolver.query(images, INNER_IMAGE_PROJECTION, constraint, null,
				order.toString());
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}
			return null;
		}
		int dataIdx = c.getColumnIndexOrThrow(ImageColumns.DATA);
		int timeIdx = c.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
		int idIdx = c.getColumnIndexOrThrow(ImageColumns._ID);
		int orientationIdx = c.getColumnIndexOrThrow(ImageColumns.ORIENTATION);
		boolean dcimOnly = MyApplication.dcimInPhotoPath;// exclude non-DCIM albums
		ArrayList<PhotoBean> container = new ArrayList<PhotoBean>();
		while (c.moveToNext()) {
			long timeLong = c.getLong(timeIdx);
			String fullPath = c.getString(dataIdx);
			if (dcimOnly && !fullPath.contains("DCIM")) {
				continue;
			}
			if (database.isPhotoShared(fullPath)) {
				container.add(new PhotoBean(c.getLong(idIdx), c.getInt(orientationIdx), 0, 0,
						fullPath, timeLong));
			}
		}
		c.close();
		return container;
	}
	public static int[] countPhotosShared(ContentResolver resolver, TrackDatabase database,
			long startTime, long endTime) {
		// counts[0] holds photos kept after the DCIM filter and counts[1] those among them that
		// are shared; both stay 0 when the query fails.
		int[] counts = { 0, 0 };
		final String[] INNER_IMAGE_PROJECTION = new String[] {ImageColumns._ID, ImageColumns.DATA};
		final Uri images = Media.EXTERNAL_CONTENT_URI;
		String constraint = ImageColumns.DATE_TAKEN + ">= " + startTime + " and "
				+ ImageColumns.DATE_TAKEN + "< " + endTime;
		StringBuilder order = new StringBuilder();
		order.append(ImageColumns.DATE_TAKEN);
		order.append(" ASC");
		Cursor c = resolver.query(images, INNER_IMAGE_PROJECTION, constraint, null,
				order.toString());
		if (c == null) {
			return counts;
		}
		int dataIdx = c.getColumnIndexOrThrow(ImageColumns.DATA);
		boolean dcimOnly = MyApplication.dcimInPhotoPath;// exclude non-DCIM albums
		String fullPath = null;
		while (c.moveToNext()) {
			fullPath = c.getString(dataIdx);
			if (dcimOnly && !fullPath.contains("DCIM")) {
				continue;
			} else {
				counts[0]++;
			}
			if (database.isPhotoShared(fullPath)) {
				counts[1]++;
			}
		}
		c.close();
		return counts;
	}
	/**
	 * Returns the input unchanged for 0 degrees. Otherwise rotation is around the center, and the
	 * input is recycled once a new bitmap exists, so the caller must use only the returned bitmap.
	 */
	public static Bitmap rotateBitmap(final Bitmap bitmap, int orientationDegree) {
		if (orientationDegree == 0)
			return bitmap;
		final Matrix mat = new Matrix();
		mat.setRotate(orientationDegree, bitmap.getWidth() * .5f, bitmap.getHeight() * .5f);
		try {
			final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), mat, true);
			if (result != bitmap) {
				bitmap.recycle();
			}
			return result;
		} catch (Throwable e) {
			Log.d("DirtTracks", "Failed to rotate thumbnail");
			return bitmap;
		}
	}
	// ANDROID_ID padded with zeros and cut to 16 characters
	public static String getDeviceId(Context context) {
		// Appending sixteen zeros guarantees at least 16 characters: a short id is right-padded
		// and a long one truncated. A null id appends "null" by StringBuilder rules.
		StringBuilder build = new StringBuilder();
		build.append(android.provider.Settings.Secure.getString(
				context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		build.append("0000000000000000");
		// Locale.US keeps the upper-casing independent of the device locale.
		return build.toString().substring(0, 16).toUpperCase(Locale.US);
	}
	/**
	 * The check digit is the sum of every decimal digit except the leading one, plus the leading
	 * digit plus 5, mod 16. It is appended in hex after the hex route id, and the link starts with
	 * a space. Non-positive ids give "".
	 */
	public static String getShareLink(long routeId) {
		long rest;
		int checksum;
		if (routeId > 0) {
			checksum = 0;
			rest = routeId;
			// For routeId 123 the loop adds 3 and 2 and stops at rest = 1; then (1 + 5 + 5) % 16 =
			// 11, so the link ends in "7b" + "b".
			while (rest >= 10) {
				checksum += (rest % 10);
				rest = rest / 10;
			}
			rest += 5;
			checksum = (int) (rest + checksum) % 16;
			StringBuilder build = new StringBuilder(60);
			build.append(" " + ServerAddress.url("http://app.example/gr.html?d="));
			build.append(Long.toHexString(routeId));
			build.append(Integer.toHexString(checksum));
			return build.toString();
		} else {
			return "";
		}
	}
	/**
	 * Returns "hh:mm" only. 3,725,000 ms gives "01:02"; hours are padded to two digits but not
	 * capped, so 100 hours gives "100:00".
	 */
	public static String formatHoursMinutes(long duration) {// 00:12
		StringBuilder build = new StringBuilder(10);
		long dursec = (duration / 1000);
		long durmin = dursec / 60;
		long durhr = durmin / 60;
		durmin = durmin - durhr * 60;
		long remainsec = dursec - durmin * 60 - durhr * 3600;
		String remainsecStr = Long.toString(remainsec);
		if (remainsecStr.length() < 2) {
			remainsecStr = "0" + remainsecStr;
		}
		String durminStr = Long.toString(durmin);
		if (durminStr.length() < 2) {
			durminStr = "0" + durminStr;
		}
		String durhrStr = Long.toString(durhr);
		if (durhrStr.length() < 2) {
			durhrStr = "0" + durhrStr;
		}
		build.append(durhrStr);
		build.append(":");
		build.append(durminStr);
		return build.toString();
	}
	/**
	 * Like formatHoursMinutes but with seconds, and the hours are always present: 65,000 ms gives
	 * "00:01:05", where formatDuration would give "01:05".
	 */
	public static String formatElapsedTime(long duration) {
		StringBuilder build = new StringBuilder(8);
		long dursec = (duration / 1000);
		long durmin = dursec / 60;
		long durhr = durmin / 60;
		durmin = durmin - durhr * 60;
		long remainsec = dursec - durmin * 60 - durhr * 3600;
		String remainsecStr = Long.toString(remainsec);
		if (remainsecStr.length() < 2) {
			remainsecStr = "0" + remainsecStr;
		}
		String durminStr = Long.toString(durmin);
		if (durminStr.length() < 2) {
			durminStr = "0" + durminStr;
		}
		String durhrStr = Long.toString(durhr);
		if (durhrStr.length() < 2) {
			durhrStr = "0" + durhrStr;
		}
		build.append(durhrStr);
		build.append(":");
		build.append(durminStr);
		build.append(":");
		build.append(remainsecStr);
		return build.toString();
	}
    /**
     * Installs an adapter that builds marker info contents in code from the marker's title and
     * snippet. The adapter keeps the passed context for as long as the map holds it.
     */
    public static void setInfoWindowAdapter(final Context context, GoogleMap map, boolean isLatitudeLongitudeAllowed) {
        if (map == null) {
            return;
        }
		Log.i("DirtTracks", "isLatitudeLongitudeAllowed="+isLatitudeLongitudeAllowed);
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker marker) {
				String title = marker.getTitle();
				String snippet = marker.getSnippet();

				// Returning null when both texts are empty lets the map fall back to its default
				// info window.
				if ((title == null || "".equals(title)) && (snippet == null || "".equals(snippet))) {
					return null;
				}

				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				// Title and snippet are added only when non-empty, bold black title above gray
				// snippet, so a marker with only one of them shows a single line.
				if (title != null && !"".equals(title)) {
					TextView tvTitle = new TextView(context);
					tvTitle.setTextColor(Color.BLACK);
					tvTitle.setTypeface(null, Typeface.BOLD);
					tvTitle.setText(title);
					layout.addView(tvTitle);
				}

				if (snippet != null && !"".equals(snippet)) {
					TextView tvSnippet = new TextView(context);
					tvSnippet.setTextColor(Color.GRAY);
					tvSnippet.setText(snippet);
					layout.addView(tvSnippet);
				}

				return layout;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				// Null here keeps the default window frame and puts getInfoContents' view inside
				// it.
				return null;
			}
		});
    }

	/**
	 * The leading newline lets the result be appended under other text; when coordinates are not
	 * allowed the result is "", so appending it changes nothing.
	 */
	public static String formatLatLng(DecimalFormat format, float latitude, float longitude, boolean isLatitudeLongitudeAllowed) {
		return isLatitudeLongitudeAllowed
				? "\nlat/lng: " + format.format(latitude) + ", " + format.format(longitude)
				: "";
	}

	public static String formatLatLngObject(DecimalFormat format, LatLng latLng, boolean isLatitudeLongitudeAllowed) {
		return isLatitudeLongitudeAllowed
				? "\nlat/lng: " + format.format(latLng.latitude) + ", " + format.format(latLng.longitude)
				: "";
	}

	public static float scaleByInt(float originalDimen, int factor) {
		return factor * originalDimen;
	}

	/**
	 * 31,104,000,000 ms is 360 days from install. A missing install time (0) makes this false.
	 */
	public static boolean isWithinInstallYear(Context context) {
		long initTime = DirtUtils.getAppLong(context, "APP_INSTALL_TIME", 0L);
		return (System.currentTimeMillis() <= initTime + 31104000000L);
	}

	public static boolean hasFeaturePermissions(Context context) {
		return (DirtUtils.getAppInt(context, "pref_feature_permissions", 0) > 0);
	}

	/**
	 * Credits are only spent outside the first 360 days and without an active annual purchase. The
	 * count never drops below 0.
	 */
	public static void consumeFeaturePermission(Context context) {
		if (isWithinInstallYear(context) || hasAnnualPermission(context)) {
			return;
		}
		int permissions = DirtUtils.getAppInt(context, "pref_feature_permissions", 0);
		if (permissions > 0) {
			permissions--;
			DirtUtils.setAppInt(context, "pref_feature_permissions", permissions);
		}

	}

	/**
	 * 31,536,000,000 ms is 365 days from purchase; with no stored purchase time the default 0
	 * makes this false.
	 */
	public static boolean hasAnnualPermission(Context context) {
		long purchaseTime = DirtUtils.getAppLong(context, "pref_annual_feature_permission_purchase_time", 0L);
		return (System.currentTimeMillis() <= purchaseTime + 31536000000L);
	}

	/**
	 * Access is granted by any of three sources: the install period, a remaining credit or an
	 * annual purchase.
	 */
	public static boolean hasAnyPermission(Context context) {
		return isWithinInstallYear(context) || hasFeaturePermissions(context) || hasAnnualPermission(context);
	}

	public static void saveDefaultLanguage(Context context) {
		// Must run before forceEnglishLocale, since afterwards the default locale may already be
		// English.
		setAppString(context, "pref_default_language", Locale.getDefault().getLanguage());
	}

	public static void forceEnglishLocale(Context context) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		final Locale locale = Locale.getDefault();
		// Only the language is replaced; country and variant come from the default locale. The
		// change applies to this context's resources.
		configuration.locale = new Locale("en", locale.getCountry(), locale.getVariant());
		Log.d("DirtTracks", "-----always English:en,"+locale.getCountry()+","+locale.getVariant());
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static void restoreDefaultLocale(Context context) {
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		// Falls back to "en" when saveDefaultLanguage was never called, which leaves English in
		// place.
		String language = getAppString(context, "pref_default_language", "en");
		final Locale locale = Locale.getDefault();
		configuration.locale = new Locale(language, locale.getCountry(), locale.getVariant());
		Log.d("DirtTracks", "-----Restore to default:"+configuration.locale.getLanguage()+","+configuration.locale.getCountry()+","+configuration.locale.getVariant());
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * Stores both fixes in one commit, so the five values are written together. Both locations
	 * must be non-null.
	 */
	public static void saveCurrentPosition(Context context, Location location, Location location_amap_off) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.obvarex.android.dirttracks.prefs", Context.MODE_PRIVATE);
		Editor ed = sharedPreferences.edit();
		// The fix time is stored under "ROUTE_REVIEW_DAYS", so a reader of that key gets epoch
		// milliseconds.
		ed.putLong("ROUTE_REVIEW_DAYS",location.getTime());
		ed.putFloat("CURRENT_POSITION_LATITUDE",(float)location.getLatitude());
		ed.putFloat("CURRENT_POSITION_LONGITUDE",(float)location.getLongitude());
		ed.putFloat("CURRENT_POSITION_LATITUDE_AO",(float)location_amap_off.getLatitude());
		ed.putFloat("CURRENT_POSITION_LONGITUDE_AO",(float)location_amap_off.getLongitude());
		ed.commit();
	}


}
