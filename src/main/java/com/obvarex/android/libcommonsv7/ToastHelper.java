/*
 * Shows a toast whose view is inflated from a custom layout, with its text taken from a string
 * resource id.
 */
package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    /**
     * These values equal Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so either can be passed as
     * length.
     */
    public static int shortDuration = 0;
    public static int longDuration = 1;

    public static void showToast(Context context, int contentResId, int length) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the Toast owns the view.
        View layout = inflater.inflate(R.layout.mytoast, null);
        TextView text = layout.findViewById(R.id.tvToast);
        text.setText(contentResId);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(length);

        toast.show();
    }

    /**
     * Uses the short duration.
     */
    public static void showToast(Context context, int contentResId) {
        showToast(context, contentResId, Toast.LENGTH_SHORT);
    }

}
