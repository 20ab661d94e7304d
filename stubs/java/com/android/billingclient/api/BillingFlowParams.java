// Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing needs the Play Store, which cannot be
// had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        private Builder() {
        }

        @NonNull
        public Builder setProductDetailsParamsList(@NonNull List<ProductDetailsParams> list) {
            productDetailsParamsList.clear();
            productDetailsParamsList.addAll(list);
            return this;
        }

        /** Only changes a disclosure the Play Store shows, so nothing here. */
        @NonNull
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            // Builds even from an empty list, unlike Play Billing, which throws when no product
            // details were set.
            return new BillingFlowParams(new ArrayList<>(productDetailsParamsList));
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            @NonNull
            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            @NonNull
            public Builder setOfferToken(@NonNull String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            @NonNull
            public ProductDetailsParams build() {
                // No check that product details were set, unlike Play Billing, which throws when
                // they are missing.
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
