/*
 * Shows a one-off spotlight teaser that promotes user lists around a favourite button, and can
 * open a full-screen tutorial dialog from it. handleBookmarkListTutorial first checks stored show
 * history, session state and list count in shouldShowBookmarkListTutorial. It then builds an
 * overlay with a copy of the button, starts the spotlight only once the real button is drawn
 * inside a central screen band, and wires the overlay buttons. Seen count, last-shown time and
 * account are kept in one SharedPreferences file and updated through
 * rememberBookmarkListTutorialShownOnce. The spotlight field holds the single live teaser;
 * onClearEnvironment tears it down and drops the EventBus registration that exists only while a
 * teaser is being set up.
 */
package de.alvenor.videoapp.userLists.helpers

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.content.Context.MODE_PRIVATE
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.events.navigation.NavigateBackEvent
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.java.KoinJavaComponent

object UserListsTutorialHelper {
    private const val TAG = "UserListsTutorialHelper"
    private const val STORAGE_KEY = "BookmarkListTutorial"
    private const val STORAGE_KEY_COUNT = "BookmarkListTutorial_count"
    private const val STORAGE_KEY_TIME = "BookmarkListTutorial_timestamp"
    private const val STORAGE_KEY_ACCOUNT = "BookmarkListTutorial_account"
    private const val START_DELAY_MS: Long = 600
    private const val MAX_TIMES_TO_SHOW = 2
    private const val MIN_SECONDS_TO_ALLOW_RE_SHOW = 15L
    /**
     * Dependencies are resolved lazily from Koin on first access, so Koin must be started before
     * any show check runs.
     */
    private val mSessionModel : ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    private val userListsViewModel: UserListsViewModel by KoinJavaComponent.inject(UserListsViewModel::class.java)
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)
    /**
     * True from the moment the spotlight is built inside the posted block until onClearEnvironment
     * nulls it, including the short span before start() is called.
     */
    val tutorialIsShowing: Boolean
        get() {
        return this.spotlight != null
    }
    /**
     * Gate set by callers; it must be true before handleBookmarkListTutorial and is checked again
     * in the pre-draw callback, so clearing it in between cancels a pending teaser.
     */
    internal var allowShowTutorialOverview = false
    internal var spotlight : Spotlight? = null

    /**
     * Checks isRegistered first, so repeated binds or unbinds are no-ops instead of EventBus
     * errors for double register or unknown subscriber.
     */
    private fun setEventBusBinding(bind: Boolean) {
        if (bind) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } else {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }
    }

    /**
     * Shared teardown used by every close path, the pre-draw rejection and back navigation; safe
     * to call repeatedly because finish is null-guarded.
     */
    internal fun onClearEnvironment() {
        spotlight?.finish()
        spotlight = null
        setEventBusBinding(false)
    }

    /**
     * On navigating back the tutorial overview is no longer allowed and the spotlight is torn down.
     * If the spotlight was showing, the teaser counts as seen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNavigateBackEvent(event: NavigateBackEvent?) {
        // The teaser counts as seen only when it was actually built and still allowed, and only if
        // the event carries a context to reach the preferences.
        if(this.spotlight != null && this.allowShowTutorialOverview && event != null) {
            event.context?.let { rememberBookmarkListTutorialShownOnce(it) }
        }
        this.allowShowTutorialOverview = false
        onClearEnvironment()
    }

    /**
     * The account must have a payment channel before any stored history is read.
     */
    private fun shouldShowBookmarkListTutorial(ctx: Context): Boolean {
        if (!mSessionModel.hasPaymentChannel()) {
            return false
        }
        val bookmarkListTutorialSeenCount = getBookmarkListTutorialSeenCount(ctx)
        val lastTimeTheTutorialWasShown = getBookmarkListTutorialLastSeenTime(ctx)
        // A stored time of Long.MAX_VALUE is the "never shown" default, so the elapsed time stays
        // at MAX and the 15-second rule passes.
        var secondsPassedSinceLastShow = Long.MAX_VALUE
        if (lastTimeTheTutorialWasShown < Long.MAX_VALUE) {
            secondsPassedSinceLastShow = secondsAgo(lastTimeTheTutorialWasShown)
        }
        val enoughSecondsPassedSinceLastShow = secondsPassedSinceLastShow >= MIN_SECONDS_TO_ALLOW_RE_SHOW
        // The count defaults to 1 when nothing is stored, so the teaser can show with no record,
        // after one remember (2), and not after a second (3).
        val seenCountCondition = bookmarkListTutorialSeenCount <= MAX_TIMES_TO_SHOW
        val userListCountCondition = userListsViewModel.userLists.isEmpty()
        val lastAccountUsingBookmarksFeature = getAccountOfLastStoredBookmarkListTutorialData(ctx)
        // A missing stored account, such as on first use or after clearing, counts as the same
        // account.
        val lastAccountUsingBookmarksFeatureIsTheSame =  lastAccountUsingBookmarksFeature == null || lastAccountUsingBookmarksFeature == mSessionModel.sessionData?.email
        if(!lastAccountUsingBookmarksFeatureIsTheSame) {
            // Another account's history is wiped here. The return below then ignores count, list
            // and time conditions for this call, so a switched account sees the teaser whenever
            // the gate allows.
            clearBookmarkListTutorialPreferences(ctx)
        }
        Log.d(TAG, "allowShowOverview=$allowShowTutorialOverview, enoughSecondsSinceLastShowPassed=$enoughSecondsPassedSinceLastShow, seenCountCondition=$seenCountCondition, userListCountCondition=$userListCountCondition, secondsPassedSinceLastShow=$secondsPassedSinceLastShow, lastAccountUsingBookmarksFeatureIsTheSame=$lastAccountUsingBookmarksFeatureIsTheSame")
        return this.allowShowTutorialOverview
            && (!lastAccountUsingBookmarksFeatureIsTheSame || (seenCountCondition && userListCountCondition && enoughSecondsPassedSinceLastShow))
    }

    /**
     * Records one more view: count plus one, current epoch milliseconds and the current session
     * email (null if there is no session). Each put is committed synchronously.
     */
    private fun rememberBookmarkListTutorialShownOnce(ctx: Context) {
        val bookmarkDialogSeenCount = getBookmarkListTutorialSeenCount(ctx)
        val pref = ctx.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE)
        val edt = pref.edit()
        edt.putInt(STORAGE_KEY_COUNT, bookmarkDialogSeenCount.plus(1)).commit()
        edt.putLong(STORAGE_KEY_TIME, Date().time).commit()
        edt.putString(STORAGE_KEY_ACCOUNT, mSessionModel.sessionData?.email ).commit()
        Log.d(TAG, "rememberBookmarkListTutorialShownOnce(.) called.")
    }

    private fun clearBookmarkListTutorialPreferences(ctx: Context) {
        ctx.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE).edit().clear().commit()
        Log.d(TAG, "clearBookmarkListTutorialPreferences(.) called.")
    }

    private fun getBookmarkListTutorialSeenCount(ctx: Context): Int {
        val pref = ctx.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE)
        // Default 1, not 0, which shifts the limit in shouldShowBookmarkListTutorial by one.
        return pref.getInt(STORAGE_KEY_COUNT, 1)
    }

    private fun getBookmarkListTutorialLastSeenTime(ctx: Context): Long {
        val pref = ctx.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE)
        // Long.MAX_VALUE marks "never shown"; shouldShowBookmarkListTutorial skips the time
        // difference in that case.
        return pref.getLong(STORAGE_KEY_TIME, Long.MAX_VALUE)
    }

    private fun getAccountOfLastStoredBookmarkListTutorialData(ctx: Context): String? {
        val pref = ctx.getSharedPreferences(STORAGE_KEY, MODE_PRIVATE)
        return pref.getString(STORAGE_KEY_ACCOUNT, null)
    }

    /**
     * Shows the bookmark list teaser as a spotlight around [favorButton] if the show conditions are met.
     * [locationOfTeaser] is passed on to tracking.
     */
    fun handleBookmarkListTutorial(locationOfTeaser: String, favorButton: ImageView) {
        val context = favorButton.context
        // Nothing is registered or tracked when the conditions fail, so a rejected call has no
        // side effects beyond a possible preference wipe for an account change.
        if (!shouldShowBookmarkListTutorial(context)) {
            return
        }
        // Bound here so a back navigation during setup or display can tear the teaser down; every
        // teardown path unbinds again.
        setEventBusBinding(true)
        trackingHelper.trackScreen(null, "Teaser displayed", "List Feature", locationOfTeaser)
        val layoutInflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val spotlightOverlayView = layoutInflater?.inflate(R.layout.layout_overlay_user_lists_adoption, null)
        val tvTitle = spotlightOverlayView?.findViewById<TextView>(R.id.tv_title)
        val tvBody = spotlightOverlayView?.findViewById<TextView>(R.id.tv_body)
        val ivClose = spotlightOverlayView?.findViewById<ImageView>(R.id.iv_close)
        val button1 = spotlightOverlayView?.findViewById<Button>(R.id.button_1)
        val button2 = spotlightOverlayView?.findViewById<Button>(R.id.button_2)
        val llSpot = spotlightOverlayView?.findViewById<LinearLayout>(R.id.ll_spot)
        // Tablet texts replace the layout defaults only when is_tablet is true; otherwise the
        // inflated texts stay.
        context.resources?.getBoolean(R.bool.is_tablet)?.let { isTablet ->
            if (isTablet) {
                tvTitle?.setText(R.string.text_dialog_user_list_tutorial_title_tablet)
                tvBody?.setText(R.string.text_dialog_user_list_tutorial_body_tablet)
            }
        }

        // Posted so the button has been laid out and width and screen location are real rather
        // than zero.
        favorButton.post {
            // The spot is a square twice the button width, offset up and left by half a width. For
            // width 48 at x 100: size 96, margin 24, spot spans 76 to 172, centred on 124 like the
            // button.
            val targetSize = favorButton.width * 2
            val location = IntArray(2)
            favorButton.getLocationOnScreen(location)
            val margin = targetSize / 4
            val leftMargin = location[0] - margin
            // location[1] is the screen y coordinate, so this value lands in the top slot of
            // setMargins below.
            val rightMargin = location[1] - margin

            llSpot?.run {
                layoutParams.height = targetSize
                layoutParams.width = targetSize
                (layoutParams as? ConstraintLayout.LayoutParams)?.setMargins(leftMargin, rightMargin, 0, 0)
            }

            // 3. assign the same image and click event
            val duplicatedImageView = ImageView(context)
            val padding = ViewUtils.convertDpToPixel(5F, context).toInt()
            duplicatedImageView.setPadding(padding, padding, padding, padding)
            duplicatedImageView.setImageResource(R.drawable.ic_favorite_selector)
            duplicatedImageView.setBackgroundResource(R.drawable.ic_circle_white)
            duplicatedImageView.setClickable(true)
            duplicatedImageView.setFocusable(true)
            duplicatedImageView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            llSpot?.removeAllViews()
            llSpot?.addView(duplicatedImageView)

            // 4. create spotlight components
            spotlightOverlayView?.let {
                val firstTarget = Target.Builder()
                    .setOverlay(spotlightOverlayView)
                    .setOnTargetListener(object: OnTargetListener {
                        override fun onStarted() {
                            Log.d(TAG, "first target is started")
                        }
                        override fun onEnded() {
                            Log.d(TAG, "first target is ended")
                        }
                    })
                    .build()

                // 5. setup spotlight and start animation
                spotlight = Spotlight.Builder(context as Activity)
                    .setTargets(listOf(firstTarget))
                    .setDuration(START_DELAY_MS)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setOnSpotlightListener(object : OnSpotlightListener {
                            override fun onStarted() {
                                Log.d(TAG, "spotlight is started")
                            }
                            override fun onEnded() {
                                Log.d(TAG, "spotlight is ended")
                            }
                        }
                    ).build()

                // Runs once, just before the button's next draw. The gate and visibility are
                // re-checked then, so a teaser for a button scrolled out of the central band or
                // disallowed meanwhile is discarded instead of started.
                OneShotPreDrawListener.add(favorButton, Runnable {
                    if(this.allowShowTutorialOverview && isVisibleAndCentredOnscreen(favorButton)) {
                        this.spotlight?.start()
                        assignAlphaAnimation(spotlightOverlayView, 0F, 1F, 1000)
                        assignBreathAnimation(llSpot, 0.75F, 1.2F, 2000)
                    } else {
                        onClearEnvironment()
                    }
                })
                // Dismissing through this button counts as a seen view, unlike button2, which
                // opens the dialog without recording.
                button1?.setOnClickListener { v ->
                    v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                    rememberBookmarkListTutorialShownOnce(context)
                    trackingHelper.trackCTAClick(null, button1.text.toString(), "List Feature Teaser", "Close Teaser")
                    onClearEnvironment()
                }
                button2?.setOnClickListener { v ->
                    v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                    trackingHelper.trackCTAClick(null, button2.text.toString(), "List Feature Teaser", "Show Tutorial")
                    onClearEnvironment()
                    // The spotlight is finished before the dialog opens, so the two never overlap.
                    showTutorialDialog(context)
                }
                ivClose?.setOnClickListener { v ->
                    v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                    rememberBookmarkListTutorialShownOnce(context)
                    onClearEnvironment()
                }
                // Targets the copy added above, the only child of llSpot.
                llSpot?.children?.firstOrNull()?.run {
                    this.setOnClickListener { selectableCopyFavorButton ->
                        selectableCopyFavorButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                        // Toggling selection on the copy gives immediate visual feedback; the
                        // actual favourite action is delegated to the real button after the next
                        // frame.
                        selectableCopyFavorButton.isSelected = !selectableCopyFavorButton.isSelected
                        selectableCopyFavorButton.requestLayout()
                        selectableCopyFavorButton.post {
                            rememberBookmarkListTutorialShownOnce(context)
                            favorButton.performClick()
                            onClearEnvironment()
                        }
                    }
                }
                assignTouchStateToViewContainedInPaddingLayout(button1, button2)
            }
        }
    }

    /**
     * Gives each view's LinearLayout parent a pressed background on DOWN. Views whose parent is
     * not a LinearLayout get no effect.
     */
    private fun assignTouchStateToViewContainedInPaddingLayout(vararg views: View?) {
        views.forEach { view ->
            view?.run {
                this.setOnTouchListener { v, event ->
                    val layout = v.parent as? LinearLayout
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        layout?.setBackgroundResource(R.drawable.white_rounded_button_pressed)
                        layout?.requestLayout()
                    } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        // DOWN sets the pressed background; UP and a cancelled gesture reset it.
                        layout?.setBackgroundResource(R.color.transparent)
                        layout?.requestLayout()
                    }
                    // Returning false leaves the event unconsumed, so the click listeners set
                    // earlier still fire.
                    false
                }
            }
        }
    }

    /**
     * Scales the view between the two factors and back forever, e.g. 0.75 to 1.2 over 2000 ms each
     * way for the spot. The animator is not kept, so nothing here stops it.
     */
    internal fun assignBreathAnimation(v: View?, fromRange: Float, toRange: Float, duration: Long) {
        ObjectAnimator.ofPropertyValuesHolder(v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, fromRange, toRange),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, fromRange, toRange)
        ).also {
            it.duration = duration
            it.repeatMode = ValueAnimator.REVERSE
            it.repeatCount = ValueAnimator.INFINITE
            it.interpolator = AccelerateDecelerateInterpolator()
            it.start()
        }
    }

    /**
     * Plays once; used to fade the overlay in from transparent to opaque over one second.
     */
    internal fun assignAlphaAnimation(v: View?, fromRange: Float, toRange: Float, duration: Long) {
        ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.ALPHA, fromRange, toRange)).also {
            it.duration = duration
            it.interpolator = AccelerateDecelerateInterpolator()
            it.start()
        }
    }

    private fun showTutorialDialog(context: Context) {
        // A non-Activity context gives no inflater, so the dialog is built without a view and none
        // of the button listeners are set.
        val layoutInflater = (context as? Activity)?.layoutInflater
        val builder = AlertDialog.Builder(context, R.style.FullScreenDialogStyle)
        val layout = layoutInflater?.inflate(R.layout.layout_user_list_tutorial_dialog, null)
        val closeButton = layout?.findViewById<ImageButton>(R.id.close_button)
        val okButton = layout?.findViewById<Button>(R.id.btn_okay)
        builder.setView(layout)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        okButton?.setOnClickListener { v ->
            v?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            trackingHelper.trackCTAClick(null, okButton.text.toString(), "List Feature Tutorial", "Close Tutorial")
            dialog.dismiss()
        }
        closeButton?.setOnClickListener { v ->
            v?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Only the close path records a seen view; OK, back and outside taps dismiss without
            // updating the stored history.
            rememberBookmarkListTutorialShownOnce(context)
            dialog.dismiss()
        }
        (closeButton?.parent?.parent as? View)?.run {
            this.setOnClickListener { closeButton?.performClick() }
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Returns whole seconds since the given epoch millisecond time, truncated, e.g. 15 999 ms ago
     * gives 15.
     */
    private fun secondsAgo(time: Long): Long {
        val diffInSec = (Date().time - time) / 1000
        val diffInMin = diffInSec / 60
        return diffInSec
    }


    /**
     * The tutorial is only shown if the visible part of the target overlaps the screen region
     * spanning the left 75% of the width and 20% to 65% of the height.
     */
    internal fun isVisibleAndCentredOnscreen(view: View?): Boolean {
        if (view == null) return false
        val scrollBounds = Rect()
        // Fills scrollBounds with the part of the view visible on screen in window coordinates.
        view.getGlobalVisibleRect(scrollBounds)
        val displayMetrics: DisplayMetrics = view.context.resources.displayMetrics
        // On a 1080 by 1920 display the band is x 0 to 810 and y 384 to 1248.
        val visibilityBounds = Rect(0,
            (displayMetrics.heightPixels * 0.2).toInt(),
            (displayMetrics.widthPixels * 0.75).toInt(),
            (displayMetrics.heightPixels * 0.65).toInt() // just to make sure it is rather centred than at bottom
        )
        // intersect returns true when the rectangles overlap and then shrinks scrollBounds to the
        // overlap; only the boolean is used.
        val intersects: Boolean = scrollBounds.intersect(visibilityBounds)
        return intersects// true = the visible part overlaps the region
    }
}
