/*
 * Hosts the two group pages in a swiping pager linked to tabs, and holds what both pages use: a
 * connectivity manager, one shared network client, a database opened on resume and closed on
 * pause, a snackbar anchor and analytics logging. The pages reach these through public fields and
 * call showSnackbar and logEvent. Each page also reaches the other's refreshGroupList through the
 * page fields kept here.
 */
package com.obvarex.android.dirttracks.group;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.R;
import com.obvarex.android.dirttracks.ServerApi;
import com.obvarex.android.dirttracks.TrackDatabase;

public class GroupActivity extends AppCompatActivity {
    private Context context;
    public ConnectivityManager connectivityManager;
    public ServerApi networkClient;
    /**
     * Replaced by a new open instance on every resume and closed on every pause, so users check it
     * for null and isOpen first.
     */
    public TrackDatabase groupDb;
    protected CreateGroupFragment createGroupFragment;
    /**
     * Both page fields are assigned as each page attaches, also when the pager restores it. The
     * fragments call each other's refreshGroupList through them.
     */
    protected JoinGroupFragment joinGroupFragment;
    /**
     * Anchor for every snackbar; it is set in onCreate, so showSnackbar works only after that.
     */
    public CoordinatorLayout coordinatorLayout;

    private ViewPager pager;
    private GroupPagerAdapter pagerAdapter;
    private FirebaseAnalytics analytics;

    public class GroupPagerAdapter extends FragmentPagerAdapter {
        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // page 0 creates a group, page 1 joins one
        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter asks for a page only when it does not already hold one, and
            // only for positions below getCount, so the null return is never reached.
            switch (i) {
                case 0:
                    createGroupFragment = CreateGroupFragment.newInstance();
                    return createGroupFragment;
                case 1:
                    joinGroupFragment = JoinGroupFragment.newInstance();
                    return joinGroupFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale change it makes is in place when the layout
        // inflates.
        if (MyApplication.alwaysEnglish)
            DirtUtils.forceEnglishLocale(this);
        setContentView(R.layout.activity_group);

        analytics = FirebaseAnalytics.getInstance(this);

        context = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 21 and up the status bar is tinted; translucency must be cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pagerContainer);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        // An indicator height of 3, scaled by the screen density through DirtUtils.scaleByInt and
        // cut to whole pixels by the cast.
        tabLayout.setSelectedTabIndicatorHeight((int)DirtUtils.scaleByInt(density, 3));

        // The two listeners keep tabs and pager in step both ways: swiping moves the tab
        // indicator, and tapping a tab scrolls the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        // The pages set this client's handler before each request they send.
        networkClient = new ServerApi(context);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for pages the pager restores without asking getItem.
        if (fragment instanceof CreateGroupFragment) {
            createGroupFragment = (CreateGroupFragment) fragment;
        } else if (fragment instanceof JoinGroupFragment) {
            joinGroupFragment = (JoinGroupFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action, home closes the activity, and anything
        // else gets the default handling.
        switch (id) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Tags each analytics event with the device id and the current time in milliseconds.
     */
    protected void logEvent(String item) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(context));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(item, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new database object is made on each resume and matched by the close in onPause.
        groupDb = new TrackDatabase(context);
        groupDb.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (groupDb != null)
            groupDb.close();
    }

    /**
     * Shows a short snackbar from a string resource; showSnackbarText does the same for text built
     * at run time.
     */
    public void showSnackbar(int id) {
        Snackbar.make(coordinatorLayout, id, Snackbar.LENGTH_SHORT).show();
    }

    public void showSnackbarText(String text) {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT).show();
    }
}
