/*
 * Decides whether the home purchase prompt banner is visible and wires or clears its button.
 * showIfNeeded asks shouldShowPromptBanner, then either labels the button for a trial or a
 * purchase and attaches the callback, or removes the listeners and hides the view. Session data,
 * trial eligibility and the remote kill switch come from dependencies injected lazily through
 * Koin. trackClick is not called here and must be invoked by the caller.
 */
package de.alvenor.videoapp.purchasePrompt

import android.view.View
import android.widget.Button

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.tracking.TrackingHelper

import java.util.Date

import org.koin.java.KoinJavaComponent.inject

class PurchasePromptBanner {

    private val mSessionModel: ISessionModel  by inject(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper  by inject(TrackingHelper::class.java)
    private val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(FirestoreConfigurationsModel::class.java)
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by inject(ISubscriptionOfferEligibilityManager::class.java)

    interface OnItemClickListener {
        fun onButtonClicked()
    }

    fun showIfNeeded(isEligibleForTrialOffer: Boolean, bannerView: View, callback: OnItemClickListener?) {
        if (shouldShowPromptBanner()) show(isEligibleForTrialOffer, bannerView, callback) else hide(bannerView)
    }

    private fun show(isEligibleForTrialOffer: Boolean, bannerView: View, callback: OnItemClickListener?) {
        val button = bannerView.findViewById<Button>(R.id.button)

        if (isEligibleForTrialOffer) {
            button.text = bannerView.context.getString(R.string.new_paywall_button_1_trial)
        }else{
            button.text = bannerView.context.getString(R.string.text_button_purchase_prompt)
        }

        // Clicks on the button's parent are forwarded to the button, so the whole container fires
        // the callback.
        button?.setOnClickListener { callback?.onButtonClicked() }
        (button?.parent as? View)?.setOnClickListener { if (button != null) button?.performClick() }

        bannerView.visibility = View.VISIBLE
    }

    fun trackClick(){
        trackingHelper.trackCTAClick(null,
            "Purchase prompt",
            "Home purchase prompt",
            "Purchase screen")
    }

    /**
     * Listeners are detached before the visibility check, so a banner that is already gone still
     * loses its callbacks; a null view does nothing.
     */
    fun hide(bannerView: View?) {
        val button = bannerView?.findViewById<Button>(R.id.button)
        button?.setOnClickListener(null)
        (button?.parent as? View)?.setOnClickListener(null)
        if (bannerView?.visibility == View.GONE || bannerView == null) return
        bannerView.visibility = View.GONE
    }

    fun shouldShowPromptBanner(): Boolean {
        // A missing session or expiry date counts as not expired.
        val sessionHasExpired = (mSessionModel.sessionData?.passExpiresAt?.before(Date()) ?: false)
        // Casts to the concrete manager; a trial banner is wanted for an eligible user whose
        // session has no pass expiry date.
        val freeTrialBannerIsNeeded = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).isEligibleForTrialOffer && mSessionModel.sessionData?.passExpiresAt == null
        // Example: an expired pass shows the banner only while the kill switch is off, but trial
        // eligibility with no expiry shows it regardless.
        return (sessionHasExpired && firestoreConfigurationsModel.promptBannerKillSwitchIsOff) || freeTrialBannerIsNeeded

    }

}
