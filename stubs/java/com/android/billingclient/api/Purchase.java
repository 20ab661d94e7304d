// Stand-in for com.android.billingclient.api.Purchase (Play Billing needs the Play Store, which cannot be had here).
// Purchases exist only when a test adds one with BillingClient.addTestPurchase.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final String orderId;
    private volatile boolean acknowledged;

    Purchase(String productId, String productType, String purchaseToken, String orderId) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    @NonNull
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** The product ids under their pre-5.0 name. */
    @NonNull
    public ArrayList<String> getSkus() {
        return new ArrayList<>(getProducts());
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getOrderId() {
        return orderId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }
}
