/*
 * Screen whose only content is AllappsFragment, placed in the activity's content view; it keeps no
 * state of its own.
 */
package com.obvarex.android.dirttracks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvarex.android.libcommonsv7.AllappsFragment;

/**
 * Lists the maker's other apps (AllappsFragment).
 */
public class AllAppsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AllappsFragment())
                    .commit();
        }
    }
}
