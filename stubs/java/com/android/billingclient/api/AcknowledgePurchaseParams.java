// Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (Play Billing needs the Play Store, which
// cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Build lets the token stay null, where Play Billing's build throws IllegalArgumentException.
 */
public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
