// Part of the stand-in for Play Billing (the Play Store cannot be had here): the subscription products the stand-in
// store sells. The ids are the ones the app builds from its SKU providers ("de.alvenor.<prefix>.<duration>").
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StoreCatalogue {
    private static final String CURRENCY = "EUR";

    /** Product id to {billing period, price in micros, introductory price for the first period or 0}. */
    private static final Map<String, Object[]> SUBSCRIPTIONS = new LinkedHashMap<>();

    static {
        for (String prefix : new String[] {"pass", "abo"}) {
            boolean current = prefix.equals("pass");
            SUBSCRIPTIONS.put("de.alvenor." + prefix + (current ? ".12m" : ".12month"),
                    new Object[] {"P1Y", 59_990_000L, 39_990_000L});
            SUBSCRIPTIONS.put("de.alvenor." + prefix + (current ? ".6m" : ".6month"),
                    new Object[] {"P6M", 39_990_000L, 0L});
            SUBSCRIPTIONS.put("de.alvenor." + prefix + (current ? ".1m" : ".1month"),
                    new Object[] {"P1M", 9_990_000L, 0L});
        }
    }

    /** Set by a test's BillingClient.offerTestFreeTrial: the trial period offered in place of the introductory price. */
    static volatile String testTrialPeriod;

    private StoreCatalogue() {
    }

    /** The product's details, or null if the store does not sell it as that type. */
    static ProductDetails find(String productId, String productType) {
        Object[] subscription = SUBSCRIPTIONS.get(productId);
        if (subscription == null || !BillingClient.ProductType.SUBS.equals(productType)) {
            return null;
        }
        String period = (String) subscription[0];
        long price = (Long) subscription[1];
        long introductoryPrice = (Long) subscription[2];
        ProductDetails.PricingPhase regular = new ProductDetails.PricingPhase(price, CURRENCY, period);
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        offers.add(new ProductDetails.SubscriptionOfferDetails(null, productId + ":base",
                Collections.singletonList(regular)));
        if (testTrialPeriod != null) {
            List<ProductDetails.PricingPhase> phases = new ArrayList<>();
            phases.add(new ProductDetails.PricingPhase(0L, CURRENCY, testTrialPeriod));
            phases.add(regular);
            offers.add(new ProductDetails.SubscriptionOfferDetails("freeintro", productId + ":freeintro", phases));
        } else if (introductoryPrice > 0) {
            List<ProductDetails.PricingPhase> phases = new ArrayList<>();
            phases.add(new ProductDetails.PricingPhase(introductoryPrice, CURRENCY, period));
            phases.add(regular);
            offers.add(new ProductDetails.SubscriptionOfferDetails("introprice", productId + ":introprice", phases));
        }
        return new ProductDetails(productId, offers);
    }
}
