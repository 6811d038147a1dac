/*
 * Edits the route line color stored as the app int "pref_route_line_color", which defaults to
 * DirtUtils.colorBlue. onCreate loads that value into a ColorPicker linked to saturation/value and
 * opacity bars. The three buttons decide what gets written: Cancel writes nothing, Confirm stores
 * the picker's current color, and Set Default stores blue. Every button click finishes the
 * activity.
 */
package com.obvarex.android.dirttracks;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvarex.android.libcommonsv7.colorpicker.ColorPicker;
import com.obvarex.android.libcommonsv7.colorpicker.OpacityBar;
import com.obvarex.android.libcommonsv7.colorpicker.SVBar;

public class ColorPickerActivity extends AppCompatActivity implements ColorPicker.OnColorChangedListener, View.OnClickListener {

    private ColorPicker colorPicker;
    private SVBar svBar;
    private OpacityBar opacityBar;
    private int lineColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);

        // setStatusBarColor exists only from Lollipop on; clearing the translucent flag and
        // enabling system bar drawing lets the color actually show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        colorPicker = (ColorPicker) findViewById(R.id.picker);
        svBar = (SVBar) findViewById(R.id.svbar);
        opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
        // Linking the bars lets them change the color the picker reports through getColor.
        colorPicker.addSVBar(svBar);
        colorPicker.addOpacityBar(opacityBar);

        colorPicker.setOnColorChangedListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnSetDefault).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);

        // lineColor keeps the value loaded here so Cancel can restore it.
        lineColor = DirtUtils.getAppInt(this, "pref_route_line_color", DirtUtils.colorBlue);
        colorPicker.setOldCenterColor(lineColor);
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setColor(lineColor);

    }

    /**
     * Changes are not saved while the user drags; only the buttons write the preference.
     */
    @Override
    public void onColorChanged(int color) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnCancel:
                colorPicker.setColor(lineColor);
                break;
            case R.id.btnConfirm:
                DirtUtils.setAppInt(this,"pref_route_line_color", colorPicker.getColor());
                break;
            case R.id.btnSetDefault:
                colorPicker.setColor(DirtUtils.colorBlue);
                DirtUtils.setAppInt(this,"pref_route_line_color", DirtUtils.colorBlue);
                break;
            default:
        }

        // Runs after every click, including an unmatched id, so each button also closes the
        // screen.
        finish();

    }

}
