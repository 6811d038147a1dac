/*
 * Stand-in for Google Maps' SupportMapFragment (play services are not on Maven Central): a support
 * Fragment with a plain view that hands its GoogleMap to getMapAsync callbacks once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain pale area where the real map would be drawn.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE8EFE0);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread may call this here, whereas Google Maps requires getMapAsync to be called on
        // the main thread.
        pending.add(callback);
        if (getView() != null) deliverLater();
    }

    /** Like the real map, answers on the main thread after the caller has returned. */
    private void deliverLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (!pending.isEmpty()) pending.remove(0).onMapReady(map);
            }
        });
    }
}
