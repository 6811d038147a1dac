/*
 * Shows toasts built from the custom mytoast layout, from text or from a string resource; the text
 * variant also moves the toast toward the bottom.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
	public static void showToast(Context context, CharSequence text, int duration) {

	    View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
	            R.layout.mytoast, null);

	    TextView tv = (TextView)view.findViewById(R.id.tvToast);
	    tv.setText(text);

	    Toast toast = new Toast(context);
	    toast.setView(view);
	    toast.setDuration(duration);
	    // Centered, then shifted 500 pixels downward; the resource-id variant keeps the toast's
	    // default position.
	    toast.setGravity(Gravity.CENTER, 0, 500);

	    toast.show();
	}
	public static void showToastResId(Context context, int resId, int duration) {

	    View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
	            R.layout.mytoast, null);

	    TextView tv = (TextView)view.findViewById(R.id.tvToast);
	    tv.setText(resId);

	    Toast toast = new Toast(context);
	    toast.setView(view);
	    toast.setDuration(duration);

	    toast.show();
	}

}
