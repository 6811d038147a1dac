// Stand-in for Play Billing: a purchase recorded by a test (see BillingClient.recordPurchase).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;

    /**
     * Built from plain fields; the library's Purchase parses JSON and also offers getOrderId and
     * getSignature.
     */
    Purchase(String sku, long purchaseTime, String purchaseToken) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
