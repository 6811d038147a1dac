/*
 * Lets the user type an origin and a destination, pick a travel mode with three icon buttons, and
 * send the choice back to the activity that launched this one. onCreate opens a TrackDatabase and
 * fills a list with saved addresses. Tapping an address copies it into whichever text field has
 * focus, and a long press followed by the context menu's delete item removes it. confirmRoute
 * checks the fields and uses the position passed in the launching intent when the origin is blank.
 * It then returns mode, origin and destination as a String array with result code 10. onPause may
 * show an interstitial ad while finishing, and onDestroy closes the database.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

public class RoutePlanningActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Opened in onCreate and closed in onDestroy; every address load and delete goes through it.
     */
    private TrackDatabase addressStore;
    /**
     * Rows read from addressStore, each with a String "address" and an Integer "aid". List view
     * positions index straight into this list because the adapter wraps the same list.
     */
    private List<Map<String, Object>> addressList;

    private EditText originEditText;
    private EditText destinationEditText;
    private ImageView drivingButton;
    private ImageView bicyclingButton;
    private ImageView walkingButton;
    private Drawable drivingIcon;
    private Drawable bicyclingIcon;
    private Drawable walkingIcon;
    private Drawable drivingSelectedIcon;
    private Drawable bicyclingSelectedIcon;
    private Drawable walkingSelectedIcon;

    /**
     * One of "driving", "bicycling" or "walking"; it becomes the first element of the returned
     * array.
     */
    private String travelMode;
    private String originAddress;
    private String destinationAddress;
    private Context context;
    private ListView addressListView;
    private Resources resources;

    private Location currentLocation;
    /**
     * Set by a long press and consumed by the context menu's delete; -1 means no row is pending.
     */
    private int selectedAddressIndex = -1;
    private FirebaseAnalytics analytics;
    private InterstitialAdManager interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale change it makes is in place when the layout's
        // strings are inflated.
        if (MyApplication.alwaysEnglish) DirtUtils.forceEnglishLocale(this);
        setContentView(R.layout.activity_route_planning);
        // setStatusBarColor exists only from Lollipop (API 21); older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        analytics = FirebaseAnalytics.getInstance(this);
        resources = getResources();

        addressStore = new TrackDatabase(this);
        addressStore.open();

        originEditText = (EditText) findViewById(R.id.etDirectionFrom);
        destinationEditText = (EditText) findViewById(R.id.etDirectionTo);
        drivingButton = (ImageView) findViewById(R.id.ivDriving);
        bicyclingButton = (ImageView) findViewById(R.id.ivBicycling);
        walkingButton = (ImageView) findViewById(R.id.ivWalking);
        drivingButton.setOnClickListener(this);
        bicyclingButton.setOnClickListener(this);
        walkingButton.setOnClickListener(this);
        // The keyboard's Done key on the destination field submits just like the confirm action;
        // returning true consumes the action so the keyboard does not handle it again.
        destinationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmRoute();
                    return true;
                }
                return false;
            }
        });

        addressListView = (ListView) findViewById(R.id.lvAddress);
        addressListView.setItemsCanFocus(true);

        addressListView.setOnItemClickListener(this);
        addressListView.setOnItemLongClickListener(this);
        // The single menu item has id 0, which is the only id onContextItemSelected acts on.
        addressListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 0, 0, getString(R.string.delete));
            }
        });

        // May be null when the caller sent no position. A fix time of 0 only suppresses the hint
        // here; confirmRoute checks for null alone, so such a location is still used as the origin
        // when that field is blank.
        currentLocation = this.getIntent().getParcelableExtra("com.obvarex.android.dirttracks.intentExtraName_position_ao");
        if (currentLocation != null && currentLocation.getTime() != 0) {
            originEditText.setHint(R.string.current_position);
            destinationEditText.requestFocus();
        }

        drivingIcon = resources.getDrawable(R.drawable.ic_directions_car_grey600_24dp);
        bicyclingIcon = resources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp);
        walkingIcon = resources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp);
        drivingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_car_black_24dp);
        bicyclingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_bike_black_24dp);
        walkingSelectedIcon = resources.getDrawable(R.drawable.ic_directions_walk_black_24dp);
        // Driving starts selected, so the black icon and travelMode must agree from the start.
        drivingButton.setImageDrawable(drivingSelectedIcon);
        travelMode = "driving";
        refreshAddressList();

        interstitialAd = null;
        // Stays null when ads are off; onPause checks for null before showing anything.
        if (DirtUtils.shouldShowAds(this)) interstitialAd = new InterstitialAdManager(this, 0.6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logNavigateEvent("resume_navigate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true after finish() in confirmRoute or after leaving with back, so an
        // ordinary pause, such as switching apps, shows no ad.
        if (this.isFinishing() && interstitialAd != null) {
            Log.d("DirtTracks", "display Interstitial Ad-----");
            interstitialAd.showAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (addressStore != null) addressStore.close();
    }

    /**
     * Each mode button sets travelMode and redraws all three icons, so exactly one shows the black
     * selected drawable.
     */
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ivDriving:
                travelMode = "driving";
                drivingButton.setImageDrawable(drivingSelectedIcon);
                bicyclingButton.setImageDrawable(bicyclingIcon);
                walkingButton.setImageDrawable(walkingIcon);
                break;
            case R.id.ivBicycling:
                travelMode = "bicycling";
                drivingButton.setImageDrawable(drivingIcon);
                bicyclingButton.setImageDrawable(bicyclingSelectedIcon);
                walkingButton.setImageDrawable(walkingIcon);
                break;
            case R.id.ivWalking:
                travelMode = "walking";
                drivingButton.setImageDrawable(drivingIcon);
                bicyclingButton.setImageDrawable(bicyclingIcon);
                walkingButton.setImageDrawable(walkingSelectedIcon);
                break;
            case R.id.btnConfirm:
                confirmRoute();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_planning, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.miConfirm) {
            confirmRoute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Item 0 deletes the long-pressed address by its "aid" and then reloads the list. Without a
     * long press beforehand the index is -1 and nothing is deleted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Map<String, Object> addressMap;
        switch (item.getItemId()) {
            case 0:
                if (selectedAddressIndex == -1) return false;
                addressMap = addressList.get(selectedAddressIndex);
                addressStore.deleteAddress(((Integer) addressMap.get("aid")).intValue());
                refreshAddressList();
                // Reset after the reload, so a later menu with no new long press cannot delete by
                // a stale position.
                selectedAddressIndex = -1;
                return true;
        }
        return false;
    }

    /**
     * Returning false leaves the long press unconsumed, so the list goes on to open the context
     * menu for this row.
     */
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        selectedAddressIndex = position;
        return false;
    }

    /**
     * Fills only the field that currently has focus; if neither field has focus the tap does
     * nothing.
     */
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Map<String, Object> addressMap = addressList.get(position);
        if (originEditText.isFocused()) originEditText.setText((String) addressMap.get("address"));
        else if (destinationEditText.isFocused()) destinationEditText.setText((String) addressMap
                .get("address"));
    }

    /**
     * Sends an analytics event carrying the device id and the current time in milliseconds;
     * onResume calls it with "resume_navigate".
     */
    public void logNavigateEvent(String eventName) {
        final Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(this));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(eventName, bundle);
    }

    /**
     * The destination is required. A blank origin becomes "lat,lon" built with Double.toString, so
     * 31.23 and 121.47 give "31.23,121.47". The result array is ordered mode, origin, destination.
     */
    private void confirmRoute() {
        originAddress = originEditText.getText().toString().trim();
        destinationAddress = destinationEditText.getText().toString().trim();
        if ("".equals(destinationAddress)) {
            Toast.makeText(this, R.string.no_destination, Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(originAddress)) {
            if (currentLocation == null) {
                Toast.makeText(this, R.string.no_location2, Toast.LENGTH_SHORT).show();
                return;
            } else {
                originAddress = Double.toString(currentLocation.getLatitude()) + ","
                        + Double.toString(currentLocation.getLongitude());
            }
        }

        Intent intent = new Intent();
        intent.putExtra("com.obvarex.android.dirttracks.navigationParams",
                new String[]{travelMode, originAddress, destinationAddress});
        setResult(10, intent);
        finish();
    }

    private void refreshAddressList() {
        addressList = addressStore.listAddresses();
        // This only ever hides the list and never makes it visible again. When addresses exist,
        // the list's visibility is whatever the layout starts with.
        if (addressList.size() == 0) addressListView.setVisibility(View.GONE);
        // A new adapter over the freshly loaded list keeps list positions aligned with addressList
        // after a delete.
        RoutePlanningActivity.AddressAdapter adapter = new AddressAdapter(this, addressList);
        addressListView.setAdapter(adapter);
    }

    /**
     * Item ids are just positions; deletes go through the "aid" stored in each row map instead.
     */
    private class AddressAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, Object>> addresses;

        public AddressAdapter(Context context, List<Map<String, Object>> addresses) {
            inflater = LayoutInflater.from(context);
            this.addresses = addresses;
        }

        public int getCount() {
            return addresses.size();
        }

        public Object getItem(int position) {
            return addresses.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Standard view-holder reuse: a row is inflated only when no recycled view is offered, and
         * its TextView is cached in the tag so later binds skip findViewById.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            RoutePlanningActivity.AddressViewHolder addressViewHolder;
            if (convertView == null) {
                addressViewHolder = new AddressViewHolder();
                // With a null parent, the row root's layout parameters from XML are not applied.
                convertView = inflater.inflate(R.layout.address_row, null);
                addressViewHolder.addressText = (TextView) convertView.findViewById(R
                        .id.tvAddress);
                convertView.setTag(addressViewHolder);
            } else {
                addressViewHolder = (RoutePlanningActivity.AddressViewHolder) convertView.getTag();
            }

            Map<String, Object> addressMap = addresses.get(position);
            addressViewHolder.addressText.setText((String) addressMap.get("address"));
            return convertView;
        }
    }

    private class AddressViewHolder {
        public TextView addressText;
    }
}
