// Stand-in for com.android.billingclient.api.QueryPurchasesParams (Play Billing needs the Play Store, which cannot
// be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public QueryPurchasesParams build() {
            // Builds with no product type set, which Play Billing rejects.
            return new QueryPurchasesParams(productType);
        }
    }
}
