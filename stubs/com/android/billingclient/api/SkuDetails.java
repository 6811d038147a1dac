// Stand-in for Play Billing: a product's details, with a placeholder price.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * Built from plain fields, whereas the library's parses JSON.
     */
    SkuDetails(String sku, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
