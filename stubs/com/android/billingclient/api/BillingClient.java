// Stand-in for Play Billing: answers unpaid. No purchase is listed and every purchase flow ends USER_CANCELED,
// unless a test calls recordPurchase(sku, skuType); the next flow for that sku then reports it, and queries list
// it until it is consumed. setServiceAvailable(false) makes the connection answer BILLING_UNAVAILABLE. Every
// callback comes on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // This builds even without a listener, and purchase results are then not delivered.
            // The library's build throws IllegalArgumentException when no listener is set.
            return new BillingClient(listener);
        }
    }

    /** A purchase a test recorded; {@code reported} once a purchase flow has handed it to the app. */
    private static final class Recorded {
        final Purchase purchase;
        final String skuType;
        boolean reported;

        Recorded(Purchase purchase, String skuType) {
            this.purchase = purchase;
            this.skuType = skuType;
        }
    }

    private static final List<Recorded> recorded = new ArrayList<>();
    private static boolean serviceAvailable = true;

    /**
     * Test hook: records a purchase of {@code sku} (of type {@code skuType}, "inapp" or "subs") made now. The next
     * purchase flow for that sku reports it, and queries of that type list it until it is consumed.
     */
    public static synchronized Purchase recordPurchase(String sku, String skuType) {
        long now = System.currentTimeMillis();
        Purchase purchase = new Purchase(sku, now, "token-" + sku + "-" + now + "-" + recorded.size());
        recorded.add(new Recorded(purchase, skuType));
        return purchase;
    }

    /** Test hook: false makes every later startConnection answer BILLING_UNAVAILABLE; true (the default) OK. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** Test hook: forgets every recorded purchase. */
    public static synchronized void clearPurchases() {
        recorded.clear();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, whereas the library binds to the Play Store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            ready = serviceAvailable;
        }
        final int responseCode = ready ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(responseCode);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This answers whether or not the client is connected. The library returns
     * SERVICE_DISCONNECTED before a connection has succeeded, and so does its billing flow.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Recorded r : recorded) if (r.skuType.equals(skuType)) list.add(r.purchase);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        // Lists only recorded purchases that are not yet consumed; the library's history also
        // keeps consumed ones.
        final List<Purchase> list = queryPurchases(skuType).getPurchasesList();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, list);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Every sku gets the same fixed price and currency, and unknown skus are returned too. The
        // library returns details only for products it knows.
        for (String sku : params.getSkusList()) details.add(new SkuDetails(sku, "0.99", "USD"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** Reports a recorded, not yet reported purchase of the sku; else the user "cancels". */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponse.USER_CANCELED;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            for (Recorded r : recorded) {
                if (!r.purchase.getSku().equals(params.getSku())) continue;
                if (r.reported) {
                    code = BillingResponse.ITEM_ALREADY_OWNED;
                } else {
                    r.reported = true;
                    code = BillingResponse.OK;
                    purchases = new ArrayList<>();
                    purchases.add(r.purchase);
                    break;
                }
            }
        }
        final int responseCode = code;
        final List<Purchase> result = purchases;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) purchasesUpdatedListener.onPurchasesUpdated(responseCode, result);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = 0; i < recorded.size(); i++) {
                if (recorded.get(i).purchase.getPurchaseToken().equals(purchaseToken)) {
                    recorded.remove(i);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        final int responseCode = code;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
