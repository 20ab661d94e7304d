/*
 * Shows one welcome slide of the onboarding intro: a language-dependent floating title with its
 * shadow, a Lottie wave animation, a slide image loaded with Picasso, and a description text.
 * initializeEnvironment and initView run in onViewCreated, after the slide number and language
 * flag are read back from the saved state, so the view setup sees the restored values. The
 * description is picked from the slide number, device type and orientation, and its day count
 * comes from the subscription offer manager. That count is read once and then refreshed from the
 * manager's flow for as long as the view exists.
 */
package de.alvenor.videoapp.onboarding.presentation.view.welcome

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.squareup.picasso.Picasso
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.global.helper.AnimationHelper
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.welcome.data.WelcomePageData
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import kotlin.math.max

class WelcomeIntroFragment : IntroBaseFragment() {

    /**
     * Injected lazily through Koin; initView reads it as SubscriptionOfferEligibilityManager, so
     * it only works with that implementation.
     */
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(ISubscriptionOfferEligibilityManager::class.java)
    /**
     * Only slides 0, 1 and 2 have description texts; any other value leaves the description
     * unchanged. The factory sets it directly on the instance.
     */
    var slideNumber = 0
    var isLandscape = false
    private var isTablet = false
    var isLanguageGerman = true

    /**
     * These getters look the view up again on every access and return null before the view is
     * created or after it is destroyed.
     */
    private val floatingTextImageView: ImageView?
        get() = view?.findViewById(R.id.iv_hover)

    private val floatingTextShadowImageView: ImageView?
        get() = view?.findViewById(R.id.iv_hover_shadow)

    val imageView: ImageView?
        get() = view?.findViewById(R.id.image)

    private val waveView: LottieAnimationView?
        get() = view?.findViewById(R.id.lottie_wave)

    private val textViewDescription: TextView?
        get() = view?.findViewById(R.id.description)

    /**
     * Looked up in the host activity rather than in this fragment's view, so every slide shows and
     * hides the same indicator container.
     */
    private val indicatorContainer: View?
        get() = activity?.findViewById(R.id.indicator_container)

    // region Lifecycle

    override fun getLayoutId(): Int {
        return R.layout.fragment_slide_welcome_intro
    }

    override fun updateViews() {
        // We don't need this
    }

    /**
     * onViewCreated reads both of these values back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SLIDE_NUMBER, slideNumber)
        outState.putBoolean(IS_LANGUAGE_GERMAN, isLanguageGerman)
    }

    /**
     * Only slideNumber is read here; the language flag is restored in onViewCreated.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            slideNumber = it.getInt(SLIDE_NUMBER, slideNumber)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring has to happen before initView, because the image choice and the description
        // text both depend on these values.
        savedInstanceState?.let {
            slideNumber = it.getInt(SLIDE_NUMBER, slideNumber)
            isLanguageGerman = it.getBoolean(IS_LANGUAGE_GERMAN, isLanguageGerman)
        }
        initializeEnvironment()
        initView()
    }

    // endregion Lifecycle

    // region Privates

    private fun initializeEnvironment() {
        // Without a context, both flags fall back to false, which selects the phone texts.
        isLandscape = context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        isTablet = context?.resources?.getBoolean(R.bool.is_tablet) ?: false
    }

    private fun initView() {
        // setup floating text image view according to language setting
        floatingTextImageView?.setImageResource(
            if (isLanguageGerman)
                R.drawable.ic_dein_yoga_ganz_easy
            else
                R.drawable.ic_your_online_yoga_studio
        )


        // The shadow must explicitly get this background because of caching
        floatingTextShadowImageView?.apply {
            setImageResource(
                if (isLanguageGerman)
                    R.drawable.ic_dein_yoga_ganz_easy_shadow_bg
                else
                    R.drawable.ic_your_online_yoga_studio_bg
            )
        }

        // Load animation as soon as possible so it's there when it needs to be displayed
        LottieAnimationModel.setup(requireContext()).continueWith {
            setupWaveAni()
            imageView?.visibility = View.VISIBLE
        }

        // Use the actual offer duration from the manager
        val offerDurationInDays = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDays
        updateDescriptionText(offerDurationInDays)

        // Subscribe to changes in the offer duration
        viewLifecycleOwner.lifecycleScope.launch {
            (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDaysFlow.collect { days ->
                updateDescriptionText(days)
            }
        }

        // A value of 0 means there is no slide image, and the image view keeps whatever it already
        // shows.
        if (drawable != 0) {
            try {
                // Uses the full system display width for both sides, so a 1080 px wide screen asks
                // Picasso for a 1080×1080 target that the image is fitted inside.
                val displayWidth = Resources.getSystem().displayMetrics.widthPixels
                imageView?.context?.let { context ->
                    val placeholder = AppCompatResources.getDrawable(context, R.drawable.bg_grey_divider)
                    val creator = Picasso.get()
                        .load(drawable)
                        .resize(displayWidth, displayWidth)
                        .centerInside()
                    // The grey placeholder is used for both the loading and the error state, and
                    // only if it resolves.
                    placeholder?.let {
                        creator.placeholder(it).error(it)
                    }
                    creator.into(imageView)
                }
            } catch (e: Error) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // Start the initial animation
        makeInitialViewAnimation(80)
    }

    /**
     * Returns early when a composition is already set, so a repeated call does not restart the
     * wave. It starts from the shared waveFrame so the wave continues where it stopped.
     */
    private fun setupWaveAni() {
        waveView?.let { waveView ->
            // setup wave animation only if not yet setup
            if (waveView.composition != null)
                return@let
            LottieAnimationModel.waveComposition?.let {
                waveView.setComposition(it)
                waveView.repeatMode = LottieDrawable.RESTART
                waveView.setFrame(LottieAnimationModel.waveFrame)
                waveView.resumeAnimation()
            }
        }
    }

    /**
     * Cancels the Lottie wave and clears the view animations on this slide's views and on the
     * activity's indicator container.
     */
    fun stopAllAnimation() {
        waveView?.cancelAnimation()
        imageView?.clearAnimation()
        indicatorContainer?.clearAnimation()
        floatingTextImageView?.clearAnimation()
        floatingTextShadowImageView?.clearAnimation()
    }

    // endregion Privates

    // region Publics

    fun updateDescriptionText(offerDurationInDays: Int = -1) {
        // Tablet texts apply only in portrait; a tablet in landscape uses the phone texts.
        val isTabletAndNotLandscape: Boolean = isTablet && !isLandscape
        val descriptionResourceId: Int? = when (slideNumber) {
            0 -> if (isTabletAndNotLandscape) R.string.welcome_intro_page_1_description_tablet else R.string.welcome_intro_page_1_description
            1 -> if (isTabletAndNotLandscape) R.string.welcome_intro_page_2_description_tablet else R.string.welcome_intro_page_2_description
            2 -> if (isTabletAndNotLandscape) R.string.welcome_intro_page_3_description_tablet else R.string.welcome_intro_page_3_description
            else -> null

        }
        descriptionResourceId?.let {
            textViewDescription?.text =
                if (offerDurationInDays > 0 && (it == R.string.welcome_intro_page_3_description_tablet || it == R.string.welcome_intro_page_3_description))
                    getString(it, offerDurationInDays)
                else if (slideNumber == 2 && !isLanguageGerman)
                    getString(R.string.welcome_intro_page_3_description_no_discount_en)
                else
                    getString(it, max(PersistentDataUtil(requireContext()).loadIntForKeyAndDefault("usage_grant_length", 0), 7))
        }
    }

    /**
     * Every direction except 48 hides the image before the animation. The indicator is always
     * hidden first, and both are shown again when the animation ends.
     */
    fun makeInitialViewAnimation(direction: Int, onAnimationEnd: () -> Unit = {}) {
        // listOfNotNull drops views that are not available, so only existing views are animated.
        val views = listOfNotNull(waveView, imageView, floatingTextImageView, floatingTextShadowImageView).toTypedArray()
        if (direction != 48)
            imageView?.visibility = View.GONE
        indicatorContainer?.visibility = View.GONE
        AnimationHelper.animateWaveViews(direction, *views) {
            // When the fragment is no longer added, both onAnimationEnd and the visibility changes
            // are skipped.
            if (!isAdded)
                return@animateWaveViews
            onAnimationEnd()
            indicatorContainer?.visibility = View.VISIBLE
            imageView?.visibility = View.VISIBLE
        }
    }

    // endregion Publics

    companion object {

        const val SLIDE_NUMBER = "SLIDE_NUMBER"
        private const val IS_LANGUAGE_GERMAN = "IS_LANGUAGE_GERMAN"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param number           Slide number.
         * @param title            Slide title.
         * @param description      Slide description.
         * @param imageDrawable    Image resource of the slide.
         * @param isLanguageGerman Whether the German texts are shown.
         * @return A new instance of WelcomeIntroFragment.
         */
        @JvmStatic
        @JvmOverloads
        fun createInstance(number: Int, title: CharSequence? = null, description: CharSequence? = null, @DrawableRes imageDrawable: Int = 0, isLanguageGerman: Boolean = true): WelcomeIntroFragment {

            // Title, description and image go into the arguments bundle through WelcomePageData.
            val slideData = WelcomePageData(title, description, imageDrawable)
            // slideNumber and isLanguageGerman are set on the instance, not in the arguments
            // bundle, so both survive recreation through the saved state.
            return createInstance(slideData).apply {
                this.slideNumber = number
                this.isLanguageGerman = isLanguageGerman
            }
        }

        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @return A new instance of WelcomeIntroFragment.
         */
        @JvmStatic
        fun createInstance(slideData: WelcomePageData): WelcomeIntroFragment {

            // Arguments are set before the fragment is returned, so they are available in every
            // lifecycle callback.
            val fragment = WelcomeIntroFragment()
            val args = slideData.toBundle()
            fragment.arguments = args
            return fragment
        }
    }
}
