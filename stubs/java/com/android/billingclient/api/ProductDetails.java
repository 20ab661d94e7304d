// Stand-in for com.android.billingclient.api.ProductDetails (Play Billing needs the Play Store, which cannot be had
// here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** A subscription product of the stand-in store (see StoreCatalogue) with its offers. */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.subscriptionOfferDetails = Collections.unmodifiableList(subscriptionOfferDetails);
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    /**
     * Never null here, since the constructor wraps the list, unlike Play Billing, which gives null
     * for products that are not subscriptions.
     */
    @Nullable
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    /** A base plan (offer id null) or an offer on it, with the phases the buyer pays through. */
    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerId, String offerToken, List<PricingPhase> phases) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(phases);
        }

        @Nullable
        public String getOfferId() {
            return offerId;
        }

        @NonNull
        public String getOfferToken() {
            return offerToken;
        }

        @NonNull
        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = Collections.unmodifiableList(pricingPhaseList);
        }

        @NonNull
        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Has no formatted price, billing cycle count or recurrence mode, unlike Play Billing's phase.
     */
    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        @NonNull
        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** ISO 8601 period, e.g. "P1M". */
        @NonNull
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
