// Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (Play Billing needs the Play Store, which cannot
// be had here): one entry of the account's order history; the app reads nothing from it.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {
    }
}
