/*
 * Decides whether a trial countdown banner is visible and fills it from the session's pass expiry
 * and trial length. showIfNeeded checks the session state, trial offer eligibility and a remote
 * configuration flag. It then either hides the view or sets its progress ring, color, message,
 * warning mark and action button. Remaining days come from the distance between now and
 * passExpiresAt, capped at the granted trial length, with -1 marking an expired trial or a missing
 * expiry. Session, tracking, configuration and eligibility objects are resolved lazily through
 * Koin.
 */
package de.alvenor.videoapp.trial_banner

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import org.koin.java.KoinJavaComponent.inject
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class FreeTrialBanner {
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)
    private val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(FirestoreConfigurationsModel::class.java)
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by inject(ISubscriptionOfferEligibilityManager::class.java)

    /**
     * The banner shows only when shouldShowTrialBanner and trialBannerKillSwitchIsOff are both
     * true; otherwise it is hidden. The session state is logged either way.
     */
    fun showIfNeeded(trialBannerView: View, callback: OnItemClickListener?) {
        if (!shouldShowTrialBanner() || !firestoreConfigurationsModel.trialBannerKillSwitchIsOff) {
            hide(trialBannerView)
        } else {
            initUserTest(trialBannerView, callback)
            show(trialBannerView, callback)
        }
        val sessionData = mSessionModel.sessionData
        if (sessionData != null) Log.d("getSessionData", "aasm_state=" + sessionData.aasm_state + ", passExpiresAt=" + sessionData.passExpiresAt)
    }

    private fun initUserTest(trialBannerView: View, callback: OnItemClickListener?) {
        // When this lowercased string contains "test", a tap on the ring moves the expiry one day
        // later and a long tap one day earlier. Each is followed by a full refresh through
        // showIfNeeded.
        val testVersion = "5.3.0".lowercase(Locale.ROOT)
        if (testVersion.contains("test")) {
            val circleProgressBar = trialBannerView.findViewById<CircularProgressBar>(R.id.circle_progress_bar)
            circleProgressBar?.apply {
                setOnClickListener {
                    patchSessionExpirationDate(trialBannerView, 1)
                    showIfNeeded(trialBannerView, callback)
                }

                setOnLongClickListener {
                    patchSessionExpirationDate(trialBannerView, -1)
                    showIfNeeded(trialBannerView, callback)
                    true
                }
            }
        }
    }

    private fun patchSessionExpirationDate(trialBannerView: View, daysOffset: Int) {
        val sessionData = mSessionModel.sessionData
        // With no session nothing is changed, and the toast then shows null for the date.
        sessionData?.passExpiresAt = getDateWithDaysInPastOrFuture(daysOffset)

        Toast.makeText(
                trialBannerView.context,
                "Expiration day: " + (if (daysOffset > 0) "+1" else if (daysOffset < 0) "-1" else "0") + "\nDATE: " + mSessionModel.sessionData?.passExpiresAt,
                Toast.LENGTH_SHORT).show()
    }

    /**
     * Offsets from the current expiry when one exists, otherwise from now; e.g. an expiry on the
     * 10th with -1 gives the 9th.
     */
    private fun getDateWithDaysInPastOrFuture(daysOffset: Int): Date {
        val calendar = Calendar.getInstance()
        val sessionData = mSessionModel.sessionData
        if (sessionData != null) {
            val expiresDate = sessionData.passExpiresAt
            if (expiresDate != null) calendar.time = expiresDate
        }
        calendar.add(Calendar.DAY_OF_YEAR, daysOffset)
        return calendar.time
    }

    private fun show(trialBannerView: View, callback: OnItemClickListener?) {
        val context = trialBannerView.context
        val remainingTrialDayCount = remainingTrialDayCount
        // Falls back to 0 when there is no session data.
        val totalTrialDaysOffered = mSessionModel.sessionData?.lastFreeUsageGrantsLength ?: 0
        val circleProgressBar = trialBannerView.findViewById<CircularProgressBar>(R.id.circle_progress_bar)
        circleProgressBar.apply {
            strokeWidth = ViewUtils.convertDpToPixel(6f, context)
            color = ContextCompat.getColor(context, getTrialDayColorResource(remainingTrialDayCount, totalTrialDaysOffered))
            // Queued to run later on the UI thread; a negative count clears the ring instead of
            // animating it.
            post {
                if (remainingTrialDayCount >= 0) {
                    // Percent of the trial left, e.g. 7 of 14 days gives 50.
                    val progress = (remainingTrialDayCount * 100.0f / totalTrialDaysOffered)
                    setAnimatedProgress(progress)
                } else {
                    progress = 0f
                }
            }
        }

        val tvMessage = trialBannerView.findViewById<TextView>(R.id.tv_message)
        tvMessage?.text = getTrialDayText(context, remainingTrialDayCount, totalTrialDaysOffered)

        val tvExcalamation = trialBannerView.findViewById<TextView>(R.id.tv_exclamation)
        // The exclamation mark appears once no days remain, including the -1 expired case.
        tvExcalamation.visibility = if (remainingTrialDayCount > 0) View.GONE else View.VISIBLE

        val tvAction = trialBannerView.findViewById<TextView>(R.id.tv_action)
        tvAction?.setOnClickListener {
            // Passes the count computed when the banner was filled, so the button reports -1 after
            // expiry.
            callback?.onButtonClicked(remainingTrialDayCount)
        }

        trialBannerView.visibility = View.VISIBLE
    }

    /**
     * Sends the day number as current_trial_day, together with the action button's label and fixed
     * screen names.
     */
    fun trackClick(context: Context, trialDayNumber: Int) {
        val trackingAttributes: MutableMap<String, Any> = LinkedHashMap()

        trackingAttributes["current_trial_day"] = trialDayNumber

        trackingHelper.trackCTAClick(
                trackingAttributes,
                context.getString(R.string.text_trial_banner_action_button),
                "Free Trial Timer",
                "Purchase screen"
        )
    }

    fun hide(trialBannerView: View?) {
        if (trialBannerView != null && trialBannerView.visibility != View.GONE) {
            trialBannerView.visibility = View.GONE
        }
    }

    fun shouldShowTrialBanner(): Boolean {
        // Cast to the concrete class to read isEligibleForTrialOffer.
        val manager = subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager
        // True only in the coupon_only or registered state, and only when the user is not eligible
        // for the trial offer.
        return (STATUS_USER_STARTING_TRIAL_DAYS_COUPON == mSessionModel.sessionData?.aasm_state
            || STATUS_USER_STARTING_TRIAL_DAYS_REGISTERED == mSessionModel.sessionData?.aasm_state)
                && !manager.isEligibleForTrialOffer
    }

    private fun isStartingTrialDaysExpired(): Boolean {
        val sessionData = mSessionModel.sessionData
        val userIsStartingTrialDays = STATUS_USER_STARTING_TRIAL_DAYS_COUPON == sessionData?.aasm_state || STATUS_USER_STARTING_TRIAL_DAYS_REGISTERED == sessionData?.aasm_state
        val sessionExpiresDate = sessionData?.passExpiresAt

        // Without an expiry date the trial counts as not expired.
        val sessionExpired = if (sessionData != null && sessionExpiresDate != null) {
            sessionExpiresDate.before(Date())
        } else {
            false
        }
        return userIsStartingTrialDays && sessionExpired
    }

    @ColorRes
    private fun getTrialDayColorResource(remainingDayNumber: Int, totalTrialDays: Int): Int {
        // Percentage of the trial left, using integer division: 3 of 14 is 21 (red), 5 of 14 is 35
        // (yellow), 10 of 14 is 71 (green); zero or negative days are red.
        val value = if (remainingDayNumber <= 0) 0 else (remainingDayNumber * 100) / totalTrialDays
        return when {
            value in 0..30 -> R.color.success_counter_red
            value in 31..70 -> R.color.success_counter_yellow
            else -> R.color.success_green
        }
    }

    private fun getTrialDayText(context: Context, remainingDayNumber: Int, totalTrialDays: Int): Spanned {
        // Both -1 (expired) and 0 use the ran-out text; positive counts pick a plural form filled
        // with the remaining and total days.
        val text = if (remainingDayNumber in -1..0) {
            context.getString(R.string.text_trial_banner_title_ran_out)
        } else {
            context.resources.getQuantityString(R.plurals.text_trial_banner_title, remainingDayNumber, remainingDayNumber, totalTrialDays)
        }
        return getSpannedText(text)
    }

    private fun getSpannedText(text: String): Spanned {
        // The overload that takes a flag exists from API 24; older devices use the single-argument
        // form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(text)
        }
    }

    private val remainingTrialDayCount: Int
        get() {
            // -1 marks an expired trial in a starting state; it is also returned below when there
            // is no expiry date.
            if (isStartingTrialDaysExpired()) {
                return -1
            }
            val sessionData = mSessionModel.sessionData
            val totalTrialDays = sessionData?.lastFreeUsageGrantsLength ?: 0
            val expiresAt = sessionData?.passExpiresAt
            return if (expiresAt != null) {
                val expiresAtMillis = expiresAt.time
                val interval = Date().time
                // The absolute distance is used, so which side of now the expiry falls on does not
                // change the count.
                val delta = abs(interval - expiresAtMillis)
                // Partial days round up, so 1.2 days gives 2. The result is then capped at the
                // trial length, so 20 against 14 gives 14.
                val timeLeftDays = ceil(delta / 1000.0f / 60 / 60 / 24).toInt()
                val validTimeLeftDays = min(timeLeftDays, totalTrialDays)
                // The floor at 0 matters when the trial length is 0 or missing.
                max(validTimeLeftDays, 0)
            } else -1
        }

    companion object {
        private const val STATUS_USER_STARTING_TRIAL_DAYS_COUPON = "coupon_only"
        private const val STATUS_USER_STARTING_TRIAL_DAYS_REGISTERED = "registered"
    }

    /**
     * Receives the remaining day count, which is -1 after expiry, when the action button is
     * tapped.
     */
    interface OnItemClickListener {
        fun onButtonClicked(trialDayNumber: Int)
    }
}
