// Stand-in for com.android.billingclient.api.QueryPurchaseHistoryParams (Play Billing needs the Play Store, which
// cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class QueryPurchaseHistoryParams {
    final String productType;

    private QueryPurchaseHistoryParams(String productType) {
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
        public QueryPurchaseHistoryParams build() {
            // A missing product type is not rejected here, as it is in Play Billing.
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
