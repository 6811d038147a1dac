/*
 * Displays a fixed help page by giving the layout's text view the HTML string resource, converted
 * to styled text.
 */
package com.obvarex.android.dirttracks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows the app's help text, R.string.ht2727, which is HTML.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before findViewById, or the lookup returns null.
        setContentView(R.layout.activity_help);
        ((TextView) findViewById(R.id.tvHelpText)).setText(Html.fromHtml(getString(R.string.ht2727)));
    }
}
