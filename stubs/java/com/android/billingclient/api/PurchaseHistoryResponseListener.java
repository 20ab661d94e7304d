// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (Play Billing needs the Play Store,
// which cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                   @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
