/*
 * Contract for working out which introductory subscription offer the user may get: init computes
 * it, clean resets it, refresh does both, and showDebugStateWhenReady reports it once ready.
 */
package de.alvenor.videoapp.global.services.billing

import android.content.Context
import de.alvenor.videoapp.purchase.model.PurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager

interface ISubscriptionOfferEligibilityManager {
    fun clean(context: Context)
    fun init(context: Context, subscriptionManager: SubscriptionManager, purchaseModel: PurchaseModel)
    fun refresh(context: Context, subscriptionManager: SubscriptionManager, purchaseModel: PurchaseModel)
    fun showDebugStateWhenReady(context: Context)
}
