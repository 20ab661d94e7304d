/*
 * Captures the views and values that the fragment's applySubscriptionState needs, so that call can
 * be deferred until this runnable is executed. The two boolean refs are shared mutable holders, so
 * any change made during the call is visible to everyone holding the same refs.
 */
package de.alvenor.videoapp.purchase

import android.widget.ImageButton
import android.widget.TextView

import kotlin.jvm.internal.Ref

class SubscriptionStateRunnable(
    val fragment: SubscriptionPurchaseDialogFragment,
    val trialFlag: Ref.BooleanRef,
    val priceView: TextView,
    val closeButton: ImageButton,
    val showTrial: Boolean,
    val trialGroup: androidx.constraintlayout.widget.Group,
    val eligibleFlag: Ref.BooleanRef,
    val trialView: TextView,
    val priceLabel: String,
    val durationView: TextView,
    val durationMillis: Long,
    val priceGroup: androidx.constraintlayout.widget.Group,
    val priceDetailView: TextView
) : Runnable {
    /**
     * Arguments are passed in exactly the order they were captured, so it must match the parameter
     * order of applySubscriptionState.
     */
    override fun run() {
        fragment.applySubscriptionState(
            trialFlag,
            priceView,
            closeButton,
            showTrial,
            trialGroup,
            eligibleFlag,
            trialView,
            priceLabel,
            durationView,
            durationMillis,
            priceGroup,
            priceDetailView
        )
    }
}
