// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing needs the Play Store, which cannot be had
// here): the pre-5.0 form of a product's details, as an older purchase screen reads them.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class SkuDetails {
    private final String sku;
    private final String price;
    private final String introductoryPrice;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String price, String introductoryPrice, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.introductoryPrice = introductoryPrice;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @NonNull
    public String getSku() {
        return sku;
    }

    @NonNull
    public String getPrice() {
        return price;
    }

    /** "" when the product has no introductory price. */
    @NonNull
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @NonNull
    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
