package de.alvenor.videoapp.onboarding.presentation.view.common

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.viewpager.widget.ViewPager
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.activities.ABaseActivity
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.PagerAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.IndicatorController
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.IntroViewPagerListener
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlidePolicy
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideSelectionListener
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.SlideTransformerType
import de.alvenor.videoapp.onboarding.presentation.view.common.widgets.DotIndicatorController
import de.alvenor.videoapp.onboarding.presentation.view.common.widgets.ProgressIndicatorController
import de.alvenor.videoapp.onboarding.presentation.view.common.widgets.SlidesViewPager

/**
 * Base for intro screens. Subclasses supply layoutId and add slides with addSlide() only after
 * super.onCreate(), because that is where pager and pagerAdapter are created.
 */
abstract class IntroBaseActivity : ABaseActivity(), IntroViewPagerListener {

    private lateinit var pagerAdapter: PagerAdapter
    private val fragments: MutableList<IntroBaseFragment> = mutableListOf()
    private lateinit var indicatorContainer: ViewGroup
    /**
     * -1 means no page has been selected yet. onPageSelected() relies on it to send a null old
     * fragment.
     */
    protected var currentlySelectedItem = -1
    private var isSystemBackButtonLocked = false
    private var isWizardMode = false
    lateinit var pager: SlidesViewPager
    protected var indicatorController: IndicatorController? = null
    private var savedCurrentItemIndex = 0
    private var autoSlideHandler: Handler? = null
    /**
     * Zero or less disables auto sliding. See DELAY_INTERVAL_BETWEEN_AUTO_SLIDE_TRANSITIONS for a
     * ready value.
     */
    protected var autoSlideDelayInMs: Long = -1

    var allowNavigationPerSwipe = true
    var allowLoopOnSlideFlow = false

    /**
     * The setter touches the lateinit indicatorContainer. Assigning before onCreate() has found
     * the views throws UninitializedPropertyAccessException.
     */
    protected var isIndicatorEnabled = true
        set(value) {
            field = value
            indicatorContainer.visibility = if (value) View.VISIBLE else View.GONE
        }

    val slideCount: Int get() = fragments.size

    /**
     * Returns a copy, so callers cannot change the slide list through it.
     */
    protected val slides: List<IntroBaseFragment> get() = fragments.toList()

    val currentSlide: IntroBaseFragment? get() = pagerAdapter.getNullableItem(pager.currentItem)

    val currentFragment: IntroBaseFragment get() = pagerAdapter.getItem(pager.currentItem)

    /**
     * Null on the first slide.
     */
    val previousFragment: IntroBaseFragment? get() {
        val previousIndex = pager.currentItem - 1
        if(previousIndex < 0) return null
        return pagerAdapter.getItem(previousIndex)
    }

    /**
     * Gets the layout resource. The provided layout must contain a [SlidesViewPager] with
     * id [R.id.view_pager] and a [ViewGroup] with id [R.id.indicator_container].
     *
     * @return the resource of the layout
     */
    protected abstract val layoutId: Int

    private val isLastSlide: Boolean get() = pager.isLastSlide(slideCount)

    /**
     * Get the slide based on class type.
     *
     * @param fragmentClass The class type of the slide to search for.
     * @return found slide or null if none.
     */
    fun getSlideBasedOnClassType(fragmentClass: Any): IntroBaseFragment? {
        // Compares Kotlin KClass objects. Passing a java.lang.Class such as Foo::class.java never
        // matches.
        return fragments.firstOrNull { it::class == fragmentClass}
    }

    /**
     * Add a fragment to the end of the list of fragments.
     * In preference, you must use the method `addSlide()` in your `onCreate()` method.
     *
     * @param fragment Fragment must extends `Fragment`
     */
    protected fun addSlide(vararg fragment: IntroBaseFragment) {
        for (f in fragment) {
            // Equal fragments are added only once. Repeated adds are ignored without notifying the
            // adapter.
            if (!fragments.contains(f)) {
                fragments.add(f)

                if (isWizardMode) {
                    pager.setOffscreenPageLimit(slideCount)
                }

                pagerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Goes to the wished slide.
     *
     * @param position Position of the Slide in the list, starting from 0
     */
    protected fun goToSlide(position: Int) {
        pager.goToSlide(slideCount, position)
    }

    protected fun goToFirstSlide() {
        pager.goToFirstSlide()
    }

    protected fun goToPreviousSlide() {
        pager.goToPreviousSlide()
        onPreviousSlide()
    }

    /**
     * Goes to the next Slide.
     */
    @JvmOverloads
    protected fun goToNextSlide(isLastSlide: Boolean = pager.isLastSlide(slideCount)) {
        if (isLastSlide) {
            onIntroFinished()
        } else {
            pager.goToNextSlide()
            onNextSlide()
        }
    }

    /**
     * Get next fragment if any.
     */
    protected fun getNextSlideIfAny() : IntroBaseFragment? {
        val nextFragmentIndex = pager.currentItem + 1
        return pagerAdapter.getNullableItem(nextFragmentIndex)
    }

    /**
     * Get previous fragment if any.
     */
    protected fun getPreviousSlideIfAny() : IntroBaseFragment? {
        val previousFragmentIndex = pager.currentItem - 1
        return pagerAdapter.getNullableItem(previousFragmentIndex)
    }


    /**
     * If true, the `StatusBar` is shown. If false, the `StatusBar` is hidden.
     *
     * @param show true to show the `StatusBar`, false to hide it
     */
    private fun showStatusBar(show: Boolean) {
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
    }

    /**
     * Uses a progress indicator instead of the default dot indicator.
     */
    protected fun setProgressIndicator() {
        indicatorController = ProgressIndicatorController(this)
    }

    /**
     * Subtracts the given number of slides from the progress shown by the indicator.
     *
     * @param valueToSubtract the slide number as integer
     */
    protected fun subtractProgressValueWith(valueToSubtract: Int) {
        indicatorController?.valueToSubtract = valueToSubtract
    }

    /**
     * Changes the scroll speed of the slide transitions.
     *
     * @param factor Scroller duration factor
     */
    protected fun setScrollDurationFactor(factor: Double) {
        pager.setScrollDurationFactor(factor)
    }

    protected fun setTransformer(slidingTransformer: SlideTransformerType) {
        pager.setIntroSlideTransformer(slidingTransformer)
    }

    /**
     * Set slide-in transformer Animation used when transitioning between slides.
     *
     * @param transformer PageTransformer
     */
    protected fun setCustomTransformer(transformer: ViewPager.PageTransformer?) {
        pager.setPageTransformer(true, transformer)
    }

    /**
     * Is called everytime the user swiped one slide to another.
     *
     * @param oldFragment the old fragment that has been swiped
     * @param newFragment the new fragment that will be primary
     * @param fromSlidePosition teh old position index
     * @param newSlidePosition the new position index
     */
    protected open fun onSlideChanged(
        oldFragment: IntroBaseFragment?,
        newFragment: IntroBaseFragment?,
        fromSlidePosition: Int,
        newSlidePosition: Int
        ) {
        initAutoSlideLogic()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this has to come
        // before super.onCreate() and setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        // The dot indicator is the default. setProgressIndicator() must be called before
        // onPostCreate() to take effect on the first build.
        indicatorController = DotIndicatorController(this)

        showStatusBar(true)
        setContentView(layoutId)

        indicatorContainer = findViewById(R.id.indicator_container)
        // The adapter gets this same list rather than a copy, so addSlide() changes reach it. That
        // is why each add is followed by notifyDataSetChanged().
        pagerAdapter = PagerAdapter(supportFragmentManager, fragments)
        pager = findViewById(R.id.view_pager)
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(OnSlideChangeListener())
        // The pager asks this activity whether swipes and page requests are allowed.
        pager.setOnPageRequestedListener(this)

        setScrollDurationFactor(DEFAULT_SCROLL_DURATION_FACTOR)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // onPostCreate runs after the subclass's onCreate and after onRestoreInstanceState. By
        // then the indicator sees every added slide, and savedCurrentItemIndex holds the restored
        // page.
        initBaseView();
    }

    override fun onDestroy() {
        autoSlideHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }



    private fun initBaseView() {
        initializeIndicator()

        pager.setCurrentItem(savedCurrentItemIndex)
        // Posted so the first callback runs after the pager has applied the current item. The old
        // fragment is null and fromSlidePosition is 0. An empty pager is reported and the activity
        // finishes.
        pager.post {
            if (pagerAdapter.count > 0) {
                val fragment = pagerAdapter.getItem(pager.currentItem)
                if (fragment is IntroBaseFragment) {
                    dispatchSlideChangedCallbacks(null, fragment, 0, pager.currentItem)
                    currentlySelectedItem = pager.currentItem
                } else {
                    finish()
                }
            } else {
                CrashlyticsLogger.reportToCrashlyticsNow("$TAG", "intro pager is empty on init.")
                finish()
            }
        }
    }

    /**
     * Force updating the Indicator.
     * E.g. when resetting the viewPager progress and doing a wizard,
     * the current indicator might not be up-to-date.
     * Call this method to refresh the indicator.
     */
    fun refreshIndicatorController(){
        initializeIndicator()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(ARG_BUNDLE_SLIDES_NUMBER, slideCount)
        outState.putBoolean(ARG_BUNDLE_IS_INDICATOR_ENABLED, isIndicatorEnabled)
        outState.putInt(ARG_BUNDLE_CURRENT_ITEM, pager.currentItem)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate(), so indicatorContainer already exists when the setter fires.
        isIndicatorEnabled = savedInstanceState.getBoolean(ARG_BUNDLE_IS_INDICATOR_ENABLED)
        savedCurrentItemIndex = savedInstanceState.getInt(ARG_BUNDLE_CURRENT_ITEM)
    }

    private fun initializeIndicator(){
        // Cleared first so repeated calls from refreshIndicatorController() replace the indicator
        // view instead of stacking another one.
        indicatorContainer.removeAllViews()
        indicatorContainer.addView(indicatorController?.newInstance(this))
        indicatorController?.initialize(slideCount)

        // delayed selection of the current position
        pager.postDelayed(
            { indicatorController?.selectPosition(currentlySelectedItem) },
            200
        )
    }

    private fun initAutoSlideLogic() {
        // A delay of zero or less disables auto sliding. Each slide change re-enters here through
        // onSlideChanged(), so the timer restarts per slide. Overriding onSlideChanged() without
        // calling super stops auto sliding.
        if (autoSlideDelayInMs > 0 ) {
            // Drops the step still pending from the previous slide, so at most one auto step is
            // queued.
            autoSlideHandler?.removeCallbacksAndMessages(null)
            val handler = Handler(Looper.getMainLooper())

            handler.postDelayed({
                // run on UiThread to update GUI
                runOnUiThread {
                    // Checked again when the step fires. Setting autoSlideDelayInMs to zero or
                    // less cancels a step that is already queued, and a finishing activity is not
                    // moved. After the last slide the flow wraps to the first.
                    if(!isFinishing && autoSlideDelayInMs > 0) {
                        if (isLastSlide) {
                            goToFirstSlide()
                        } else {
                            goToNextSlide()
                        }
                    }
                }
            }, autoSlideDelayInMs )
            autoSlideHandler = handler
        }
    }

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        return if (code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_BUTTON_A ||
            code == KeyEvent.KEYCODE_DPAD_CENTER
        ) {

            // Captured before goToNextSlide(), which moves the pager. On the last slide
            // onIntroFinished() runs first and onDonePressed() second.
            val lastSlide = pager.isLastSlide(slideCount)

            goToNextSlide(lastSlide)

            if (lastSlide) {
                onDonePressed(pagerAdapter.getItem(pager.currentItem))
            }

            // As we consumed the event, return true.
            return true
        } else {
            super.onKeyDown(code, event)
        }
    }

    /**
     * A locked back button does nothing. A slide that forbids going backward, or the first slide,
     * leaves the activity through the default back handling. Otherwise the pager steps back
     * directly, without calling onPreviousSlide().
     */
    override fun onBackPressed() {
        if (isSystemBackButtonLocked) {
            return
        }

        val fragment = pagerAdapter.getItem(pager.currentItem)
        if (fragment is SlidePolicy && !fragment.isBackwardNavigationAllowed) {
            super.onBackPressed()
            return
        }

        if (pager.isFirstSlide) {
            super.onBackPressed()
        } else {
            pager.goToPreviousSlide()
        }
    }

    override fun onCanChangeSlidePerSwipe(): Boolean {
        return if (allowNavigationPerSwipe) {
            true
        } else {
            Log.d(TAG, "Navigation per swipe is disabled.")
            false
        }
    }

    override fun onCanRequestNextSlide(): Boolean {
        val currentFragment = pagerAdapter.getItem(pager.currentItem)
        if (currentFragment is SlidePolicy && !currentFragment.isForwardNavigationAllowed) {
            Log.d(TAG, "Slide policy not respected, denying change request.")
            return false
        }

        Log.d(TAG, "Change request will be allowed.")
        return true
    }

    /**
     * On the first slide the request is always allowed, whatever the slide policy says.
     */
    override fun onCanRequestPreviousSlide(): Boolean {
        val currentPosition = pager.currentItem
        if (currentPosition > 0) {
            val currentFragment = pagerAdapter.getItem(pager.currentItem)
            if (currentFragment is SlidePolicy && !currentFragment.isBackwardNavigationAllowed) {
                Log.d(TAG, "Slide policy not respected, denying change request.")
                return false
            } else {
                Log.d(TAG, "Change request will be allowed.")
            }
        }
        return true
    }

    override fun onIllegallyRequestedNextSlide() {
        val fragment = pagerAdapter.getItem(pager.currentItem)
        if (fragment is SlidePolicy && !fragment.isForwardNavigationAllowed) {
            fragment.onUserIllegallyRequestedNextPage()
        }
    }

    override fun onIllegallyRequestedPreviousSlide() {
        val fragment = pagerAdapter.getItem(pager.currentItem)
        if (fragment is SlidePolicy && !fragment.isBackwardNavigationAllowed) {
            fragment.onUserIllegallyRequestedPreviousPage()
        }
    }

    override fun onTryToFlingToFirstSlide() {
        if(allowLoopOnSlideFlow) {
            // Deferred by 50 ms so the jump happens after the current fling has been handled.
            pager.postDelayed({ goToFirstSlide() }, 50)
        }
    }

    /**
     * Jumps to the last index, slideCount - 1.
     */
    override fun onTryToFlingToLastSlide() {
        if(allowLoopOnSlideFlow) {
            pager.postDelayed({
                goToSlide(slideCount - 1)
            }, 50)
        }
    }

    /**
     * The old slide is deselected before the new one is selected, and onSlideChanged() always runs
     * last.
     */
    private fun dispatchSlideChangedCallbacks(
        oldFragment: IntroBaseFragment?, newFragment: IntroBaseFragment?,
        fromSlidePosition: Int, newSlidePosition: Int
    ) {

        if (oldFragment is SlideSelectionListener) {
            oldFragment.onSlideDeselected()
        }

        if (newFragment is SlideSelectionListener) {
            newFragment.onSlideSelected()
        }

        onSlideChanged(oldFragment, newFragment, fromSlidePosition, newSlidePosition)
    }


    /**
     * This method does nothing and is reserved to be implemented by child classes.
     * @param currentFragment The current fragment
     * @param nextFragment The next fragment in the sequence
     */
    protected open fun onNextPressed(currentFragment: IntroBaseFragment, nextFragment: IntroBaseFragment?) {}

    /**
     * This method does nothing and is reserved to be implemented by child classes.
     * @param currentFragment The current fragment
     */
    protected open fun onDonePressed(currentFragment: IntroBaseFragment) {}

    /**
     * This method does nothing and is reserved to be implemented by child classes.
     * @param currentFragment The current fragment
     * @param previousFragment The previous fragment in the sequence
     */
    protected open fun onBackPressed(currentFragment: IntroBaseFragment, previousFragment: IntroBaseFragment?) {}

    /**
     * This method does nothing and is reserved to be implemented by child classes.
     */
    protected open fun onNextSlide() {}

    /**
     * This method does nothing and is reserved to be implemented by child classes.
     */
    protected open fun onPreviousSlide() {}

    /**
     * Called when a slide in the [PagerAdapter.getCount] is selected
     * by the [.pager].
     * @param position The position of the new slide in the [PagerAdapter.getCount].
     */
    protected open fun onSlideSelected(position: Int) {}

    /**
     * Called when the last slide of the intro is finished and ready to leave this intro activity.
     * You can override this function and implement / call your new activity.
     */
    protected open fun onIntroFinished() {}

    /**
     * Determines the behaviour of the next button.
     * e.g. Determines where to go and what action will be triggered, depending on the current
     * slide index and whether it is the last slide.
     *
     * Default behavior is going to next slide and in case of last slide calls [.onDonePressed].
     */
    inner class NextSlideOnClickListener(
        var isLastSlide: Boolean = pager.isLastSlide(slideCount)
    ) : View.OnClickListener {

        /**
         * onDonePressed()/onNextPressed() fire before the slide policy is checked, so they run
         * even when navigation is then denied. isLastSlide is fixed when the listener is built,
         * not re-read per click.
         */
        override fun onClick(view: View) {
            // get current fragment
            val currentFragment: IntroBaseFragment = pagerAdapter.getItem(pager.currentItem)
            //  get next fragment
            val nextFragment: IntroBaseFragment? = pagerAdapter.getNullableItem(pager.currentItem + 1)

            if (isLastSlide) {
                onDonePressed(currentFragment)
            } else {
                onNextPressed(currentFragment, nextFragment)
            }

            if(!onCanRequestNextSlide()){
                onIllegallyRequestedNextSlide()
                return;
            }

            goToNextSlide(isLastSlide)
        }
    }

    /**
     * Determines the behaviour of the previous button.
     * e.g. Determines where to go and what action will be triggered.
     * The default behaviour is to go to the previous page and only in case of first slide
     * calling [.onBackPressed].
     */
    protected inner class PreviousSlideOnClickListener() : View.OnClickListener {
        override fun onClick(view: View) {

            if(!onCanRequestPreviousSlide()){
                onIllegallyRequestedPreviousSlide()
                return;
            }

            // get current fragment
            val currentFragment: IntroBaseFragment = pagerAdapter.getItem(pager.currentItem)
            // get previous fragment if any
            val previousFragment: IntroBaseFragment? = getPreviousSlideIfAny()
            // On the first slide there is no previous fragment, so the system back handling above
            // decides.
            if (null != previousFragment) {
                onBackPressed(currentFragment, previousFragment)
                goToPreviousSlide()
            } else {
                onBackPressed()
            }
        }
    }

    /**
     * Listens for slide changes and dispatches the slide callbacks.
     */
    inner class OnSlideChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Empty method.
        }

        /**
         * Determines the behaviour of a page will change.
         * @param position The position of the new selected page.
         */
        override fun onPageSelected(position: Int) {
            // The indicator is updated before any slide callback runs.
            if (slideCount >= 1) {
                indicatorController?.selectPosition(position)
            }

            // should be set before callback "onSlideDeselected()"
            onSlideSelected(position)

            if (slideCount > 0) {
                // The first selection has no previous fragment, so old is null and
                // fromSlidePosition is -1.
                if (currentlySelectedItem == -1) {
                    dispatchSlideChangedCallbacks(null, pagerAdapter.getItem(position),
                        currentlySelectedItem, position)
                }  else {
                    val oldFragment = pagerAdapter.getItem(currentlySelectedItem)
                    val newFragment = pagerAdapter.getItem(pager.currentItem)
                    dispatchSlideChangedCallbacks(oldFragment, newFragment, currentlySelectedItem, pager.currentItem)
                }
            }

            // Updated last so the dispatch above still sees the previous index.
            currentlySelectedItem = position
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Empty method.
        }
    }


    protected companion object {

        private val TAG = IntroBaseActivity::class.java.name

        private const val ARG_BUNDLE_SLIDES_NUMBER = "slidesNumber"
        private const val ARG_BUNDLE_IS_INDICATOR_ENABLED = "isIndicatorEnabled"
        private const val ARG_BUNDLE_CURRENT_ITEM = "currentItem"

        /**
         * Passed to setScrollDurationFactor() in onCreate() for every intro.
         */
        private const val DEFAULT_SCROLL_DURATION_FACTOR = 1.5
        /**
         * 8000 ms, 8 seconds per slide, for subclasses to assign to autoSlideDelayInMs.
         */
        const val DELAY_INTERVAL_BETWEEN_AUTO_SLIDE_TRANSITIONS = 8000L
    }
}
