/*
 * Presents a centered paywall dialog that offers a subscription purchase, a preview playback of a
 * video, or closing. Callers either build it with newInstance, which packs the video id, user
 * program, unit index and page properties into the arguments, or post a navigation event through
 * navToThis. When the view is created, initViews picks trial or ordinary texts, tracks the screen
 * view and wires the three buttons, each of which tracks a click and dismisses the dialog.
 * onResume loads the video for the stored id so the skip button has something to play; until that
 * load succeeds, skipping only tracks and dismisses.
 */
package de.alvenor.videoapp.purchase

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.command.video.PlayVideoVersionCommand
import de.alvenor.videoapp.global.dialogs.ACompletedDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class PaywallDialogFragment : ACompletedDialogFragment() {

    companion object {

        const val TAG = "PaywallDialogFragment"

        /**
         * Null optional values are left out of the bundle rather than stored, so the getters below
         * see them as absent; pageProperties is always stored.
         */
        fun newInstance(
            videoID: String?,
            userProgramVO: UserProgramVO?,
            userProgramUnitIndex: Int?,
            pageProperties: PageProperties
        ): PaywallDialogFragment {
            val frag = PaywallDialogFragment()
            val args = Bundle().apply {
                videoID?.let { putString(
                    "video_id",
                    videoID
                )}
                userProgramVO?.let { putParcelable(
                    "video_user_program",
                    userProgramVO
                )}
                userProgramUnitIndex?.let { putInt(
                    "video_user_program_unit_index",
                    userProgramUnitIndex
                )}
                putParcelable(
                    "pageProperties",
                    pageProperties
                )
            }
            frag.arguments = args
            return frag
        }

        /**
         * Does not show the dialog itself: it has ViewstatesFactory create the Paywall fragment
         * from the given values and posts a NavigateToFragmentEvent on the default EventBus for
         * whatever handles navigation.
         */
        fun navToThis(videoID: String? = null, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null, breadcrumb: ArrayList<String>? = null) {
            val nextFragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.Paywall,
                breadcrumb,
                videoID,
                userProgramVO,
                userProgramUnitIndex)

            EventBus.getDefault().post(NavigateToFragmentEvent(nextFragment, true, false))
        }
    }

    /**
     * Filled only by onResume once the video lookup succeeds; the skip button reads it and plays
     * nothing while it is null.
     */
    private var videoVO: FirestoreVideoVO? = null
    private val viewModel: PurchaseViewModel by viewModel()
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(ISubscriptionOfferEligibilityManager::class.java)
    private val mProgrammeUserUnitId = arguments?.getInt("video_user_program_unit_id")
    private val mProgrammeUnitId = arguments?.getInt("video_program_unit_id")
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    private fun getVideoID(): String? = arguments?.getString("video_id")
    private fun getUserProgramVO(): UserProgramVO? = arguments?.getParcelable("video_user_program")
    /**
     * Bundle.getInt returns 0 when the key is missing, so this is null only when there are no
     * arguments at all.
     */
    private fun getUserProgramUnitIndex(): Int? = arguments?.getInt("video_user_program_unit_index")


    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_trial_paywall_dialog, null)
        builder.setView(dialogView)

        val alertDialog = builder.create()
        // Without a context the dialog is returned as built, skipping the window and width
        // settings below.
        context ?: return alertDialog
        alertDialog.window?.apply {
            attributes?.apply { gravity = Gravity.CENTER }
            // A transparent window background leaves the inflated layout as the only visible
            // background of the dialog.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        alertDialog.setCanceledOnTouchOutside(false)

        // The width is set once the dialog is shown and its window attributes exist, leaving 20dp
        // on each side of the full screen width. Example: at density 2 the offset is 40 px, so a
        // 1080 px wide screen gives 1080 - 80 = 1000 px.
        alertDialog.setOnShowListener {
            val window = alertDialog.window
            val metric = Resources.getSystem().displayMetrics

            val horizontalOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metric).toInt()
            val windowWidth = metric.widthPixels - horizontalOffset * 2

            val params = window?.attributes?.apply {
                width = windowWidth
            }
            window?.attributes = params
        }

        return alertDialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The buttons come from dialogView, not from the view passed in, and are assigned before
        // the superclass call so they are already set when it runs.
        skipButton = dialogView.findViewById(R.id.skipButton)
        okButton = dialogView.findViewById(R.id.okButton)
        closeButton = dialogView.findViewById(R.id.closeButton)

        super.onViewCreated(view, savedInstanceState)

        skipButton?.setVisible(true)

        okButton.setVisible(true)

        initViews()
    }

    override fun onResume() {
        super.onResume()
        getVideoID()?.let {
            // The product query starts only after the video lookup succeeds, and product details
            // are set only after that query succeeds; a missing id or a failed step leaves videoVO
            // unchanged.
            viewModel.getVideoForId(requireContext(), it)?.onSuccess { task ->
            videoVO = task.result
                viewModel.querySkuDetails()?.onSuccess {
                    viewModel.setProductDetails()
                }
            }
        }
    }

    private fun initViews() {

        val textTitle = dialogView.findViewById<TextView>(R.id.title)
        val textFeature1 = dialogView.findViewById<TextView>(R.id.textFeature1)
        val textFeature2 = dialogView.findViewById<TextView>(R.id.textFeature2)
        val textFeature3 = dialogView.findViewById<TextView>(R.id.textFeature3)

        // The eligibility helper is cast to its concrete class to read offerDurationInDays. A
        // positive duration, for example 7, fills the trial title and first feature text with that
        // day count; zero or less falls through to updateFreeUsageOffers.
        val trialDurationInDays = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDays

        if(trialDurationInDays > 0){
            textTitle.text = context?.getString(R.string.new_paywall_title_trial, trialDurationInDays)
            textFeature1.text = context?.getString(R.string.new_paywall_desc_1_trial, trialDurationInDays)
            textFeature2.text = context?.getString(R.string.new_paywall_desc_2_trial)
            textFeature3.text = context?.getString(R.string.new_paywall_desc_3_trial)
            okButton.text = context?.getString(R.string.new_paywall_button_1_trial)
        } else {
            updateFreeUsageOffers()
        }

        trackingHelper.apply {
            val trackingInfo: MutableMap<String, Any> = mutableMapOf()
            // The breadcrumb is added only when both page properties and breadcrumb exist, so the
            // tracked map can be empty.
            pageProperties?.apply{
                breadcrumb?.let { trackingInfo.put("breadcrumb", it) }
            }
            trackScreen(
                trackingInfo,
                "Paywall viewed",
                "Paywall",
                "Paywall"
            )
        }

        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The tracked target is the second-to-last crumb. Example: breadcrumb [Home, Videos,
            // Paywall] has size 3, so index 1 gives "Videos". A single crumb gives index -1, and a
            // missing breadcrumb gives a null lookup; both fall back to "back from Paywall".
            val numCrumbs: Int = pageProperties?.breadcrumb?.size ?: 2
            val lastCrumb: String = pageProperties?.breadcrumb?.getOrNull(numCrumbs - 2) ?: "back from Paywall"
            trackingHelper.trackCTAClick(null, "close", "Paywall", lastCrumb)

            dismiss()
        }

        okButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Opens the purchase screen through its own navigation event, passing on the
            // breadcrumb, then closes this dialog.
            SubscriptionPurchaseDialogFragment.navToThis(pageProperties?.breadcrumb)
            trackingHelper.trackCTAClick(null, "purchase", "Paywall", "Purchase screen")

            dismiss()
        }

        skipButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            // Plays the default version of the loaded video with the program data from the
            // arguments; if onResume has not loaded the video yet, the click is still tracked and
            // the dialog still closes.
            videoVO?.run {
                PlayVideoVersionCommand(context, this, this.defaultVersion(), null, pageProperties?.breadcrumb, getUserProgramVO(), getUserProgramUnitIndex(), mProgrammeUnitId, mProgrammeUserUnitId).execute()
            }
            trackingHelper.trackCTAClick(null, "preview", "Paywall", "Show Videos")

            dismiss()
        }
    }

    // Shows the ordinary texts when a free usage grant is stored
    private fun updateFreeUsageOffers() {

        val textTitle = dialogView.findViewById<TextView>(R.id.title)
        val textFeature1 = dialogView.findViewById<TextView>(R.id.textFeature1)
        val textFeature2 = dialogView.findViewById<TextView>(R.id.textFeature2)
        val textFeature3 = dialogView.findViewById<TextView>(R.id.textFeature3)

        // The grant length is read from persisted data with 0 as default, so a missing value
        // leaves whatever texts the layout already shows.
        val usageGrantLength = PersistentDataUtil(requireContext()).loadIntForKeyAndDefault("usage_grant_length", 0)
        if (usageGrantLength > 0) {
            textTitle.text = getContext()?.getString(R.string.new_paywall_title_ordinary)
            textFeature1.text = getContext()?.getString(R.string.new_paywall_desc_1_ordinary)
            textFeature2.text = getContext()?.getString(R.string.new_paywall_desc_2_ordinary)
            textFeature3.text = getContext()?.getString(R.string.new_paywall_desc_3_ordinary)
            okButton.text = getContext()?.getString(R.string.new_paywall_button_1_ordinary)
        }
    }
}
