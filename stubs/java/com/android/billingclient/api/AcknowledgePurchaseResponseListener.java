// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Play Billing needs the Play Store,
// which cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
