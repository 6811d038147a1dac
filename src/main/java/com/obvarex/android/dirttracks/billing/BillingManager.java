/*
 * Wraps one BillingClient per screen. The constructor builds it with this object as the purchase
 * listener and starts the first connection. Every public request is wrapped in a Runnable that
 * runs at once when connected, or after a new connection succeeds. Results go to the screen's
 * BillingListener: connection setup and loss, query results, purchases from a flow and consume
 * results. serviceConnected is the shared state that chooses between running a request and
 * reconnecting, and destroy ends the connection when the screen goes away.
 */
package com.obvarex.android.dirttracks.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * The purchase screens' link to Google Play Billing. It connects when made; every request waits for
 * (or re-makes) the connection. Only what Google Play reports as bought reaches the listener: a
 * purchase flow that ends in any other code than OK (cancelled, unavailable, ...) reports nothing.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "DirtTracks";
    /** The response code until the billing client has answered the first connection. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /** Callbacks on the main thread; a screen overrides those it needs. */
    public interface BillingListener {
        /** The first connection is up (response code OK). */
        default void onBillingClientSetupFinished() {
        }

        /** Purchases just made in a purchase flow. */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * Receives the token that the billing client reports back, along with its response code,
         * whether or not the consume succeeded.
         */
        void onConsumeFinished(String purchaseToken, @BillingClient.BillingResponse int result);

        /** The owned in-app products, as queryPurchases found them. */
        default void onQueryInAppPurchasesFinished(List<Purchase> purchases) {
        }

        /** The owned subscriptions, as queryPurchases found them. */
        default void onQuerySubscriptionsFinished(List<Purchase> purchases) {
        }

        /**
         * The service connection dropped; the next request will try to reconnect.
         */
        default void onBillingDisconnected() {
        }
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Set only by a setup answer of OK, and cleared on disconnect and by destroy;
     * executeServiceRequest reads it.
     */
    private boolean serviceConnected;
    private int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, final BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // This object receives purchase-flow results through onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Connects at once; the listener hears onBillingClientSetupFinished only if the first
        // answer is OK.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Each call registers a new state listener, with whenConnected as the work to do once
     * connected.
     */
    private void startServiceConnection(final Runnable whenConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                Log.d(TAG, "Billing setup finished, response code: " + responseCode);
                // Stored for every answer, not only OK, so getBillingClientResponseCode also
                // reports a failed setup.
                billingClientResponseCode = responseCode;
                // On any other answer whenConnected is not run and serviceConnected stays false,
                // so the next request tries to connect again.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    serviceConnected = true;
                    whenConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a drop, the next executeServiceRequest reconnects instead of calling the
                // client directly.
                serviceConnected = false;
                listener.onBillingDisconnected();
            }
        });
    }

    /**
     * Runs request now, or puts it behind a new connection attempt. Several requests made while
     * disconnected each start their own attempt.
     */
    private void executeServiceRequest(Runnable request) {
        if (serviceConnected) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /** The answer to the last connection attempt; BILLING_MANAGER_NOT_INITIALIZED before the first. */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /** Reports the owned in-app products and subscriptions to the listener. */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // queryPurchases answers synchronously, so both lists are reported within this one
                // run.
                Purchase.PurchasesResult inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // A non-OK answer for either type is skipped, so the listener may get only one of
                // the two callbacks, or none.
                if (inApp.getResponseCode() == BillingClient.BillingResponse.OK) {
                    listener.onQueryInAppPurchasesFinished(inApp.getPurchasesList());
                }
                Purchase.PurchasesResult subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subs.getResponseCode() == BillingClient.BillingResponse.OK) {
                    listener.onQuerySubscriptionsFinished(subs.getPurchasesList());
                }
            }
        });
    }

    public void initiatePurchaseFlow(final String sku, @BillingClient.SkuType final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The activity given at construction hosts the purchase screen, and the result
                // comes back through onPurchasesUpdated.
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build());
            }
        });
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType final String skuType, final List<String> skuList,
                                     final SkuDetailsResponseListener detailsListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The answer goes straight to the caller's detailsListener, not to the
                // BillingListener.
                billingClient.querySkuDetailsAsync(
                        SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), detailsListener);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        // The argument order is swapped: the client gives (code, token), while the
                        // listener takes (token, code).
                        listener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    public void destroy() {
        // endConnection is called only when the client is ready, but serviceConnected is cleared
        // in every case, so a later request would reconnect.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
        serviceConnected = false;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK answer with a null list is also dropped.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            Log.d(TAG, "Purchase flow ended without a purchase, response code: " + responseCode);
        }
    }
}
