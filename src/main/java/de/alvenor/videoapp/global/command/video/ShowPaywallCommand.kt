/*
 * Opens one of two paywall dialogs when executed. If the session reports a payment channel that is
 * not Google's, it opens the broken-subscription dialog and files a non-fatal Crashlytics report
 * with the pass data attached. Otherwise it opens the regular paywall with the video, program and
 * breadcrumb context passed in. The returned task is already complete with null, so callers
 * continue without waiting on the dialog.
 */
package de.alvenor.videoapp.global.command.video

import bolts.Task

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.PaywallBrokenSubscriptionDialogFragment
import de.alvenor.videoapp.purchase.PaywallDialogFragment

import org.koin.java.KoinJavaComponent

class ShowPaywallCommand(
    private val videoID: String? = null,
    private val userProgramVO: UserProgramVO? = null,
    private val userProgramUnitIndex: Int? = null,
    private val breadcrumb: java.util.ArrayList<String>? = null
) : ACommand<Void>() {

    /**
     * Resolved from Koin when the command is constructed, not when it runs.
     */
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<Void> {

        // A user with no payment channel at all, or with the Google channel, gets the regular
        // paywall.
        if (mSessionModel.hasPaymentChannel() && !mSessionModel.isGooglePaymentChannel()) {

            PaywallBrokenSubscriptionDialogFragment.navToThis(breadcrumb)

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("UserSession.passExpiresAt is in the past BUT a payment channel is set.")


            // Custom keys must be set before recordException so they are attached to that report;
            // absent expiry or user id values are simply left out.
            mSessionModel.sessionData?.passExpiresAt?.let {
                crashlytics.setCustomKey("passExpiredAt", it.time)
            }
            crashlytics.setCustomKey(
                "passPaymentChannel", mSessionModel.sessionData?.passPaymentChannel.toString()
            )
            mSessionModel.sessionData?.userId?.let {
                crashlytics.setCustomKey("userId", it)
            }

            crashlytics.recordException(
                Exception("UserSession.passExpiresAt is in the past BUT a payment channel is set.")
            )

        } else {
            PaywallDialogFragment.navToThis(videoID, userProgramVO, userProgramUnitIndex, breadcrumb)
        }

        return Task.forResult(null)
    }
}
