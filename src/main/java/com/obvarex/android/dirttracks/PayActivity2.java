/*
 * Shows the no-ads in-app product and lets the user buy it through BillingManager, using the
 * Firebase analytics and ServerApi that each step reports to. onCreate builds the screen with the
 * confirm button disabled and then creates the BillingManager. When billing setup finishes, the
 * activity queries owned purchases and the SKU details that supply the shown price. The purchase
 * query enables the button only if no paid time for the product is found, either in Play or in the
 * stored preference. A click stores a fixed price and product id in fields that onPurchasesUpdated
 * later reports, together with the priceText taken from the SKU query.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.dirttracks.billing.BillingManager;
import com.obvarex.android.dirttracks.billing.ProductIds;

import java.util.List;

public class PayActivity2 extends AppCompatActivity {
    private static final String TAG = "DirtTracks";
    private FirebaseAnalytics analytics;
    private ServerApi reporter;

    private BillingManager billingManager;
    private boolean noAdsPurchased, annualPermission;
    private Button confirmButton;
    /**
     * Always the same instance as this, set in onCreate so the inner listener can call back into
     * the activity and pass it as a Context.
     */
    private PayActivity2 activity;
    /**
     * Also this activity; used only to read the device id that every analytics event carries.
     */
    private Context appContext;
    /**
     * productId and price are set by the confirm click just before the purchase flow starts;
     * priceText is filled by the SKU details query and stays empty if that query has not
     * succeeded.
     */
    String productId = "";
    float price = 0;
    String priceText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.alwaysEnglish) {
            DirtUtils.restoreDefaultLocale(this);
        }

        setContentView(R.layout.activity_pay);
        activity = this;
        appContext = this;
        analytics = FirebaseAnalytics.getInstance(this);
        reporter = new ServerApi(this);

        //titlebar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        confirmButton = (Button)findViewById(R.id.btnConfirm);
        // Stays disabled until onQueryInAppPurchasesFinished finds no recorded no-ads payment, so
        // the user cannot start a purchase before ownership is known.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This fixed price, not the store price, is what uploadPayment reports for the
                // purchase.
                price = 3.49f;
                productId = "dirttracks_no_ads_1";
                logAnalyticsEvent("Purchase_no_ads_service");
                launchPurchaseFlow();
            }
        });

        findViewById(R.id.llPayment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Response code OK means billing is usable; BILLING_UNAVAILABLE gets its own
                // message and every other code gets the default error text.
                int responseCode = billingManager.getBillingClientResponseCode();
                if (billingManager != null && responseCode == BillingClient.BillingResponse.OK) {
                    showSnackbar("Google INAPPBILLING available");
                }else {
                    int stringId;
                    if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                        stringId = R.string.error_billing_unavailable;
                    } else {
                        stringId = R.string.error_billing_default;
                    }
                    showSnackbar(getString(stringId));
                }
            }
        });

        // Created after confirmButton and the click handlers exist, because the listener's
        // callbacks enable, disable and relabel that button.
        billingManager = new BillingManager(this, new NoAdsBillingListener());

    }


    /**
     * Receives BillingManager callbacks and turns them into button state, stored purchase times,
     * analytics events and payment reports.
     */
    private class NoAdsBillingListener implements BillingManager.BillingListener {
        @Override
        public void onBillingClientSetupFinished() {
            activity.onBillingSetupFinished();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // Both flags are cleared first, so after each update they reflect only the SKUs in
            // this latest list.
            noAdsPurchased = false;
            annualPermission = false;
            logAnalyticsEvent("PurchasesUpdated_return_INAPP_" + purchaseList.size());
            for (Purchase purchase : purchaseList) {
                long timePaid = purchase.getPurchaseTime();
                switch (purchase.getSku()) {
                    case "dirttracks_annual_subscription_1": {
                        Log.d(TAG, "You have got annual feature permission! Congratulations!");
                        annualPermission = true;
                        // Saves the purchase time under a preference key of its own; this page
                        // does nothing else with the annual subscription.
                        DirtUtils.setAppLong(activity, "pref_annual_feature_permission_purchase_time", timePaid);
                        break;
                    }
                    case "dirttracks_no_ads_1": {
                        Log.d(TAG, "You have got no ads service! Congratulations!");
                        noAdsPurchased = true;
                        // Storing the time here means the fallback check in
                        // onQueryInAppPurchasesFinished sees a value above 10000 and leaves the
                        // button disabled.
                        DirtUtils.setAppLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", timePaid);
                        // Reports the store price text, the English app name, the version, the SKU
                        // and the fixed 3.49 price set by the confirm click.
                        reporter.uploadPayment(priceText, getString(R.string.app_name_en), getString(R.string.app_version), purchase.getSku(), price);
                        logAnalyticsEvent("PurchasesUpdated_No_ads_service");
                        showSnackbar("You have got no_ads_service, Congratulations!");
                        confirmButton.setEnabled(false);
                        break;
                    }
                }
            }
        }

        @Override
        public void onQueryInAppPurchasesFinished(List<Purchase> purchaseList) {
            if (purchaseList != null){
                Log.d(TAG, "onQueryInAppPurchasesFinished, size:" + purchaseList.size());
                for (Purchase purchase : purchaseList ){
                    // Only a no-ads purchase whose time is greater than 10000 counts as paid;
                    // other SKUs and smaller times fall through to the stored-preference check.
                    if (purchase.getSku().equals("dirttracks_no_ads_1")) {
                        Log.d(TAG, "purchaseTime:" + purchase.getPurchaseTime());
                        if (purchase.getPurchaseTime() > 10000L) {
                            confirmButton.setEnabled(false);
                            // The button keeps its disabled state and is relabelled with the
                            // formatted purchase time instead of the buy prompt.
                            confirmButton.setText(getString(R.string.thanks_for_payment, DirtUtils.formatTimestamp(purchase.getPurchaseTime(), 10)));
                            DirtUtils.setAppLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", purchase.getPurchaseTime());
                            // Returning here skips the preference check below, so the button is
                            // never enabled when Play reports the purchase.
                            return;
                        }
                    }
                }
            }

            // A missing preference reads as 0, which is at most 10000, so a device with no
            // recorded payment gets an enabled button.
            if (DirtUtils.getAppLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", 0) <= 10000L) {
                Log.d(TAG , "Enable btnConfirm---");
                confirmButton.setEnabled(true);
            } else {
                Log.d(TAG , "TIME_PAID_NOADS:" + DirtUtils.getAppLong(activity, "PREF_TIME_PAID_NOADS_SERVICE", 0));
            }
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int resultCode) {
            Log.d(TAG, "Consumption finished. Purchase token: " + purchaseToken + ", result: " + resultCode);
        }

        @Override
        public void onQuerySubscriptionsFinished(List<Purchase> purchaseList) {
            // not used in this page
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Pay: onResume()---");
        logAnalyticsEvent("resume_pay_activity");
        // Purchases are queried again on every resume, but only while the client reports OK, so
        // the button state is refreshed after returning from another screen.
        if (billingManager != null) {
            if (billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
                billingManager.queryPurchases();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (billingManager != null){
            // Releases the billing connection before the activity itself is torn down.
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "Pay :home pressed------");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only logged; purchase results reach this page through the listener.
        Log.d(TAG, "Pay：onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * Each event carries the device id and the current time in milliseconds.
     */
    private void logAnalyticsEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", DirtUtils.getDeviceId(appContext));
        bundle.putLong("time", System.currentTimeMillis());
        analytics.logEvent(event, bundle);
    }

    public void logBillingResponseError(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("responseCode", responseCode);
        // Records failed billing states under one event name, with the response code as the only
        // parameter.
        analytics.logEvent("Billing_response_NOT_OK_INAPP", bundle);
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.constraintLayout), message, Snackbar.LENGTH_SHORT).show();
    }

    private void launchPurchaseFlow() {
        Log.d(TAG, "PayActivity: Launching purchase flow---");
        // The purchase flow starts only when the client reports OK; otherwise the failure is
        // logged with code 999 if no manager exists, else with the client's code.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
            logAnalyticsEvent("BillingClient_response_ok_INAPP");
            billingManager.initiatePurchaseFlow(productId, "inapp");
        } else {
            logBillingResponseError(billingManager == null ? 999 : billingManager.getBillingClientResponseCode());
        }
    }


    /**
     * Runs once billing setup finishes: first refreshes owned purchases, which drives the button,
     * then asks for inapp SKU details to show the price.
     */
    public void onBillingSetupFinished() {
        Log.d(TAG, "Pay: onBillingManagerSetupFinished---");
        billingManager.queryPurchases();
        List<String> skuList = ProductIds.getSkuList("inapp");
        billingManager.querySkuDetailsAsync("inapp", skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    Log.e(TAG, "Unsuccessful query for type: inapp. Error code: " + responseCode);
                    logAnalyticsEvent("Error_query_sku");
                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    boolean foundProduct=false;
                    for (SkuDetails product : skuDetailsList) {
                        if (product.getSku().equals("dirttracks_no_ads_1")) {
                            String price = product.getPrice();
                            String currency = product.getPriceCurrencyCode();
                            // priceText is the currency code placed directly before the store's
                            // formatted price, with no separator, and it is both shown and later
                            // uploaded.
                            priceText = currency + price;
                            ((TextView)findViewById(R.id.tvPayment)).setText(priceText);
                            Log.d(TAG, "price for dirttracks_no_ads_1 is: " + price);
                            foundProduct = true;
                            break;
                        }
                    }
                    // A missing product is logged; only when the app forces English is the user
                    // told to switch language and restart.
                    if (!foundProduct) {
                        logAnalyticsEvent("Error_no_product");
                        if (MyApplication.alwaysEnglish){
                            showSnackbar("Please set to use your country language instead of English, then restart the app.");
                        }
                    }

                }
            }
        });
    }



}
