// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing needs the Play Store, which
// cannot be had here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
