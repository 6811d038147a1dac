package com.obvarex.android.dirttracks.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The products sold in Google Play, by type. */
public final class ProductIds {

    private ProductIds() {
    }

    public static List<String> getSkuList(@BillingClient.SkuType String skuType) {
        if (BillingClient.SkuType.SUBS.equals(skuType)) {
            return Collections.singletonList("dirttracks_annual_subscription_1");
        }
        return Arrays.asList("dirttracks_no_ads_1", "dirttracks_geocoding_planning_2");
    }
}
