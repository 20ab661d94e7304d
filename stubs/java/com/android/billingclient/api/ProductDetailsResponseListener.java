// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Play Billing needs the Play Store,
// which cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                  @NonNull List<ProductDetails> productDetailsList);
}
