/*
 * Runs a three-slide welcome carousel in front of registration and login, on top of
 * IntroBaseActivity. onCreate sets the app language, builds the slides with artwork chosen by
 * whether the presentation locale equals Locale.GERMAN, and configures fading, looping
 * auto-advance. onSlideChanged restyles and relabels the register button on every slide change,
 * and reachedLastSlideOnce keeps the filled style once the last slide has been shown. The register
 * button, the login text and the done action all lead to navigateToNextScreen, which plays an exit
 * animation on the visible slides before opening the next activity.
 */
package de.alvenor.videoapp.onboarding.presentation.view.welcome

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.ActivityHelper
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseActivity
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideTransformerType

import java.util.Locale

import org.koin.java.KoinJavaComponent.inject

class WelcomeIntroActivity : IntroBaseActivity() {
    companion object {
        private val TAG = WelcomeIntroActivity::class.java.name
    }

    override val layoutId: Int = R.layout.activity_base_welcome_intro

    /**
     * These getters call findViewById on every access and are nullable, so every use below goes
     * through a safe call and does nothing if the layout lacks the id.
     */
    private val registerButton: Button? get() = findViewById(R.id.btn_register)
    private val loginButton: TextView? get() = findViewById(R.id.tv_login)

    /**
     * Set when slide index 2 is shown and never cleared in this class; after that, slides 0 and 1
     * stop switching the register button back to the teal outline style.
     */
    private var reachedLastSlideOnce = false
    private val internationalisationManager: InternationalizationManager by inject(InternationalizationManager::class.java)
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by inject(ISubscriptionOfferEligibilityManager::class.java)

    private val firestoreService: FirestoreService by inject(IFirestoreService::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // lay the content out underneath the status bar
        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        // Under transparent status bar
        this.window.statusBarColor = Color.TRANSPARENT

        // Runs before any getString call below, so the slide texts are read only after the
        // language setup.
        internationalisationManager.initialiseAppLanguage(this, null, firestoreService)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Equality with Locale.GERMAN is exact, so a locale carrying a country, such as de_DE,
        // compares unequal and gets the English artwork.
        val isGerman = internationalisationManager.getTargetPresentationLocale(this, null) == Locale.GERMAN

        // The first argument is the slide position, matching the indices 0 to 2 handled in
        // onSlideChanged.
        addSlide(WelcomeIntroFragment.createInstance(
            0,
            getString(R.string.welcome_intro_page_1_title),
            getString(R.string.welcome_intro_page_1_description),
            if (isGerman) R.drawable.ic_welcome_1 else R.drawable.ic_welcome_en_1,
            isGerman
        ))

        addSlide(WelcomeIntroFragment.createInstance(
            1,
            getString(R.string.welcome_intro_page_2_title),
            getString(R.string.welcome_intro_page_2_description),
            if (isGerman) R.drawable.ic_welcome_2 else R.drawable.ic_welcome_en_2,
            isGerman
        ))

        addSlide(WelcomeIntroFragment.createInstance(
            2,
            getString(R.string.welcome_intro_page_3_title),
            getString(R.string.welcome_intro_page_3_description),
            if (isGerman) R.drawable.ic_welcome_3 else R.drawable.ic_welcome_en_3,
            isGerman
        ))

        setTransformer(SlideTransformerType.Fade)
        // With three slides, a limit of 3 keeps every page created, so the loops over slides in
        // navigateToNextScreen reach live fragments.
        pager.offscreenPageLimit = 3
        isIndicatorEnabled = true
        allowLoopOnSlideFlow = true
        autoSlideDelayInMs = 8_000
        setScrollDurationFactor(2.0)

        registerButton?.setOnClickListener { navigateToNextScreen() }
        loginButton?.setOnClickListener { navigateToNextScreen(true) }

        subscriptionTrialEligibilityHelper.showDebugStateWhenReady(this)
    }

    /**
     * Done first goes through the base handling, then takes the same path as the register button.
     */
    override fun onDonePressed(currentFragment: IntroBaseFragment) {
        super.onDonePressed(currentFragment)
        navigateToNextScreen()
    }

    /**
     * The local navigate is guarded by navigated because each visible slide's exit animation calls
     * it on end; if two slides are visible mid-swipe, only the first callback opens the next
     * activity. If no slide is visible, no callback is registered and the screen stays.
     */
    private fun navigateToNextScreen(isLoginTargeted: Boolean = false) {
        var navigated = false
        fun navigate() {
            if (navigated) return
            navigated = true
            // Animations are stopped again here, after the exit animation has finished, before
            // switching.
            slides.filterIsInstance<WelcomeIntroFragment>().filter { it.isVisible }.forEach {
                it.stopAllAnimation()
            }

            if (isLoginTargeted) {
                ActivityHelper.switchToLoginActivity(this@WelcomeIntroActivity)
            } else {
                ActivityHelper.switchToQAActivity(this@WelcomeIntroActivity)
            }
            // Called right after starting the activity so the new screen enters from the bottom
            // while this one holds in place.
            overridePendingTransition(R.anim.enter_from_bottom, R.anim.hold_in_place)
        }

        // stop any running animation before the exit animation starts
        slides.filterIsInstance<WelcomeIntroFragment>().forEach {
            it.stopAllAnimation()
        }
        slides.filterIsInstance<WelcomeIntroFragment>().filter { it.isVisible }
            .forEach {
                // Gravity.TOP sets the direction of the exit animation played on each visible
                // slide.
                it.makeInitialViewAnimation(Gravity.TOP, onAnimationEnd = { navigate() })
            }
    }

    override fun onSlideChanged(
        oldFragment: IntroBaseFragment?,
        newFragment: IntroBaseFragment?,
        fromSlidePosition: Int,
        newSlidePosition: Int

    ) {
        super.onSlideChanged(oldFragment, newFragment, fromSlidePosition, newSlidePosition)

        // A negative fromSlidePosition marks the first call, when there is no previous slide.
        val message = if (fromSlidePosition >= 0) "from fragment pos $fromSlidePosition to $newSlidePosition" else "starting with fragment pos $newSlidePosition"
        Log.d(TAG, message)

        // Slides 0 and 1 apply the same outline style; slide 2 switches to the filled accent
        // style.
        when (newSlidePosition) {

            0 -> {
                if (!reachedLastSlideOnce) {
                    registerButton?.apply {
                        setBackgroundResource(R.drawable.teal_boarder_rounded_button)
                        setTextColor(ContextCompat.getColor(this@WelcomeIntroActivity, R.color.teal))
                    }
                }
            }
            1 -> {
                if (!reachedLastSlideOnce) {
                    registerButton?.apply {
                        setBackgroundResource(R.drawable.teal_boarder_rounded_button)
                        setTextColor(ContextCompat.getColor(this@WelcomeIntroActivity, R.color.teal))
                    }
                }
            }
            2 -> {
                reachedLastSlideOnce = true
                registerButton?.setBackgroundResource(R.drawable.primary_accent_button_selector)
                registerButton?.setTextColor(ContextCompat.getColor(this@WelcomeIntroActivity, R.color.white))
            }
        }

        val isGerman = internationalisationManager.getTargetPresentationLocale(this, null) == Locale.GERMAN
        // Reads offerDurationInDays from the concrete manager type behind the injected interface.
        val offerDuration = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDays

        // Recomputed on each slide change: German always gets the standard label; any other locale
        // gets it only when offerDuration is above 0, so an offer of 0 days shows the no_discount
        // label.
        registerButton?.text =
            if (isGerman) {
                getString(R.string.welcome_intro_registration_button)
            } else {
                if (offerDuration > 0) {
                    getString(R.string.welcome_intro_registration_button)
                } else {
                    getString(R.string.welcome_intro_registration_button_no_discount)
                }
            }
    }
}
