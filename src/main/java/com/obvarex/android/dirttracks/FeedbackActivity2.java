/*
 * Screen that only hosts FeedbackFragment in its content view.
 */
package com.obvarex.android.dirttracks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvarex.android.libcommonsv7.FeedbackFragment;

/**
 * Hosts the feedback form. FeedbackFragment finishes this screen after a successful upload, and
 * the account picker's result reaches the fragment through FragmentActivity.onActivityResult.
 */
public class FeedbackActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start; after recreation the restored fragment is kept, so the
        // account picker's result still finds it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FeedbackFragment())
                    .commit();
        }
    }
}
