/*
 * Positions a panel view inside a FrameLayout and slides it in from below or out to the left with
 * 300 ms translate animations. The constructor reads the screen size from the Display and the
 * density from resources, and setScreenSize keeps a panel width limited by a margin and a maximum.
 * slideIn later measures the panel and uses its measured size to centre it on the screen.
 */
package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.obvarex.android.dirttracks.DirtUtils;

public class SlidingPanel {
    private final int maxPanelWidthDp = 360; // dp
    private final int marginDp = 30; // dp
    private int screenWidth;
    private int screenHeight;
    private int panelLayoutWidth;
    private int panelLayoutHeight;
    private int maxPanelWidth;
    private int marginPx;
    private Context context;
    private View panelView;
    private float density;

    /**
     * defines the size of the screen
     */
    SlidingPanel(Context context, View panelView, Display display) {
        this.context = context;
        this.panelView = panelView;
        density = this.context.getResources().getDisplayMetrics().density;
        marginPx = (int) DirtUtils.scaleByInt(density, marginDp);

        Point size = new Point();
        display.getSize(size);
        setScreenSize(size.x, size.y);
    }

    /**
     * update the data in panel view and show the panel with animation effect
     */
    public void slideIn() {
        // measure(0, 0) passes UNSPECIFIED specs, so the panel reports the size it wants; that
        // measured width replaces the one setScreenSize computed.
        panelView.measure(0, 0); //must call measure!

        panelLayoutHeight = panelView.getMeasuredHeight(); //get the measured height


        panelLayoutWidth = panelView.getMeasuredWidth(); //get the measured width
        // Centres the panel: a 1080x1920 screen with a 900x600 panel gives x0=90 and y0=660.
        int x0 = (screenWidth - panelLayoutWidth) / 2;
        int y0 = (screenHeight - panelLayoutHeight) / 2;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                panelLayoutWidth, panelLayoutHeight);
        layoutParams.setMargins(x0, y0, 10, 0);
        panelView.setLayoutParams(layoutParams);

        panelView.setVisibility(View.VISIBLE);

        // Starts the panel offset by screenHeight-y0, so its top begins at the bottom edge of the
        // screen. With y0=660 and height 1920, the offset is 1260.
        TranslateAnimation anim = new TranslateAnimation(
                0.f,
                0.f,
                screenHeight - y0,
                0.f);

        anim.setDuration(300);
        panelView.setAnimation(anim);

        anim.startNow();

    }

    /**
     * Moves the panel to a left margin of minus 1.1 times its width, then animates from an x
     * offset that puts it back at its old spot. With width 900 and left margin 90, panelWidthReal
     * is 990 and w is 1080, so the animation starts at -990+1080=90 and ends at -990, fully off
     * screen.
     */
    public void slideOut() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panelView.getLayoutParams();

        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(
                layoutParams.width, layoutParams.height);
        panelLayoutWidth = layoutParams.width;
        int panelWidthReal = (int) (panelLayoutWidth * 1.1);
        int w = layoutParams.leftMargin + panelWidthReal;


        newLayoutParams.setMargins(
                -panelWidthReal,
                layoutParams.topMargin,
                0,
                0);
        panelView.setLayoutParams(newLayoutParams);

        TranslateAnimation anim = new TranslateAnimation(
                w,
                0.f,
                0.f,
                0.f);

        anim.setDuration(300);
        panelView.setAnimation(anim);

        anim.startNow();
    }

    /**
     * The width is the screen width less marginPx on each side, capped at maxPanelWidth: with
     * marginPx 90 and a cap of 1080 px, a screen 1080 px wide gives 900.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        panelLayoutWidth = screenWidth - marginPx * 2;

        maxPanelWidth = (int) DirtUtils.scaleByInt(density, maxPanelWidthDp);
        if (panelLayoutWidth > maxPanelWidth) {
            panelLayoutWidth = maxPanelWidth;
        }
        maxPanelWidth = panelLayoutWidth;

        Log.d("DirtTracks", "tablePosition width=" + panelLayoutWidth);
    }

}
