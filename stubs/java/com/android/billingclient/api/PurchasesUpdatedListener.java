// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing needs the Play Store, which
// cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
