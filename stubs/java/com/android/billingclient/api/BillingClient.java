// Stand-in for com.android.billingclient.api.BillingClient (Play Billing needs the Play Store, which cannot be had
// here): connects at once, sells the products of StoreCatalogue, and owns no purchases. A launched purchase flow
// never completes, so the user stays unpaid; only a test's own call to addTestPurchase gives the account one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The purchases of the device's store account; empty unless a test adds one. */
    private static final List<Purchase> ACCOUNT_PURCHASES = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient() {
    }

    /** Gives the store account a purchase of the product, as if the user had bought it; for tests only. */
    @NonNull
    public static Purchase addTestPurchase(@NonNull String productId) {
        synchronized (ACCOUNT_PURCHASES) {
            int number = ACCOUNT_PURCHASES.size() + 1;
            Purchase purchase = new Purchase(productId, ProductType.SUBS, "test-purchase-token-" + number,
                    "GPA.0000-0000-0000-" + number);
            ACCOUNT_PURCHASES.add(purchase);
            return purchase;
        }
    }

    /** Empties the store account again; for tests only. */
    public static void clearTestPurchases() {
        synchronized (ACCOUNT_PURCHASES) {
            ACCOUNT_PURCHASES.clear();
        }
    }

    /**
     * Makes the store offer a free trial of the period (ISO 8601, e.g. "P14D") in place of the introductory price, as
     * it does to an account new to the trial; null ends that. For tests only: the trial still has to be bought.
     */
    public static void offerTestFreeTrial(@Nullable String period) {
        StoreCatalogue.testTrialPeriod = period;
    }

    private static List<Purchase> accountPurchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (ACCOUNT_PURCHASES) {
            for (Purchase purchase : ACCOUNT_PURCHASES) {
                if (purchase.productType.equals(productType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params,
                                    @NonNull PurchasesResponseListener listener) {
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        List<Purchase> purchases = ready ? accountPurchases(params.productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                          @NonNull PurchaseHistoryResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        for (Purchase ignored : accountPurchases(params.productType)) {
            history.add(new PurchaseHistoryRecord());
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), history));
    }

    /** The details of each asked-for product that the store sells; unknown ids are left out. */
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails found = StoreCatalogue.find(product.productId, product.productType);
                if (found != null) {
                    details.add(found);
                }
            }
        }
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    /**
     * Opens the purchase sheet for an offer of the product. No user is there to pay, so the flow stays open and the
     * PurchasesUpdatedListener is never called.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            if (!hasOffer(product.productDetails, product.offerToken)) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Offer token does not belong to the product");
            }
        }
        return result(BillingResponseCode.OK, "");
    }

    private static boolean hasOffer(ProductDetails productDetails, String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token")
                : disconnected();
        if (ready) {
            for (Purchase purchase : accountPurchases(ProductType.SUBS)) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    result = result(BillingResponseCode.OK, "");
                }
            }
        }
        BillingResult outcome = result;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    public static final class Builder {
        private Builder() {
        }

        /** Pending purchases need a payment the store never sees here, so this changes nothing. */
        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        /** Would hear of purchases the flow completes; the stand-in's flow never completes one. */
        @NonNull
        public Builder setListener(@Nullable PurchasesUpdatedListener listener) {
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient();
        }
    }
}
