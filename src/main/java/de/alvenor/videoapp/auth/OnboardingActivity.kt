/*
 * Runs the onboarding screen. Deep-link data from the launching intent goes to the view model
 * first. On a fresh start it then checks authentication. An authenticated session fetches
 * free-usage offers, stores them and opens the main activity. Any other outcome switches to the
 * welcome intro. A private NavigationHandler listens on the EventBus for NavigateToFragmentEvent
 * on the main thread and swaps fragments or shows dialogs. It is registered when constructed and
 * in onResume, and unregistered in onPause and onDestroy.
 */
package de.alvenor.videoapp.auth

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import bolts.Task
import de.alvenor.videoapp.R
import de.alvenor.videoapp.AlveNorApp
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
import de.alvenor.videoapp.global.activities.ABaseActivity
import de.alvenor.videoapp.global.command.auth.CheckAuthenticationCommand
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.ActivityHelper
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.helper.StartingSessionTimeTracker
import de.alvenor.videoapp.global.helper.StopWatchHelper
import de.alvenor.videoapp.global.helper.YeGlobalFlags
import de.alvenor.videoapp.global.interfaces.IAlertActivity
import de.alvenor.videoapp.global.interfaces.ILoadingActivity
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.AlertBarView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.model.PurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.settings.view.dialog.AccountDeletionDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent.inject

/**
 * Implements ILoadingActivity and IAlertActivity through setIsLoading and setError, which find
 * their views by id on each call.
 */
class OnboardingActivity: ABaseActivity(), ILoadingActivity, IAlertActivity {

    /**
     * Created in onCreate after setContentView, so lifecycle callbacks reach it through safe
     * calls.
     */
    private var mNavigationHandler: NavigationHandler? = null
    private val mSessionModel by inject<ISessionModel>(ISessionModel::class.java)
    private val viewModel by viewModel<OnboardingViewModel>()
    private val trackingHelper by inject<TrackingHelper>(TrackingHelper::class.java)
    private val purchaseModel by inject<IPurchaseModel>(IPurchaseModel::class.java)
    private val subscriptionManager by inject<SubscriptionManager>(SubscriptionManager::class.java)
    private val subscriptionTrialEligibilityHelper by inject<ISubscriptionOfferEligibilityManager>(ISubscriptionOfferEligibilityManager::class.java)
    /**
     * Built in onCreate; fetchFreeOffers writes the offer grant values through it.
     */
    private var mPersistentDataUtil: PersistentDataUtil? = null

    companion object {
        /**
         * Read once per onCreate and reset to false right after the dialog is shown, so each time
         * it is set true the dialog appears only once.
         */
        var isShowAccountDeletionSuccessDialog = false
    }

    //-----------------------------------------------------
    // Overrides ABaseActivity
    //-----------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the injected IPurchaseModel is not a
        // PurchaseModel.
        subscriptionTrialEligibilityHelper.init(this, subscriptionManager, purchaseModel as PurchaseModel)
        StopWatchHelper.stop("time_to_load_login", false, trackingHelper)
        // When the portrait_only boolean resource is true, the screen is locked to portrait.
        val isTablet = resources.getBoolean(R.bool.portrait_only)
        if (isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Vector support for pre-21 devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Setup layout
        setContentView(R.layout.activity_onboarding)

        // init handler
        mNavigationHandler = NavigationHandler()
        mPersistentDataUtil = PersistentDataUtil(this)
        if(isShowAccountDeletionSuccessDialog)
        {
            // Shown before the deep link and authentication checks run.
            AccountDeletionDialog(this).showAccountDeletionRequestSuccessDialog(this)
            isShowAccountDeletionSuccessDialog = false
        }

        (application as AlveNorApp).setOnboardingActivityStarted(true)

        //check deeplink, before onboarding visible
        checkDeeplink()
        // check Login
        if (savedInstanceState == null) {
            // Only on first creation: a recreated activity with saved state skips the trace, the
            // animation setup and the authentication check.
            StartingSessionTimeTracker.startPerformanceTrace()
            // The loading view turns on only after the Lottie setup task completes, whether it
            // failed or not.
            LottieAnimationModel.setup(this).continueWith {
                setIsLoading(true)
            }

            // Proceeds to the main screen only if the session reports authenticated and the
            // command task did not fault. A faulted task leads to the welcome path even with a
            // session present.
            CheckAuthenticationCommand(this.applicationContext, null).execute().continueWith { task ->
                if (mSessionModel.isAuthenticated() && !task.isFaulted) {
                    // Bolts continueWith also runs when fetching offers faults, so the main
                    // activity still starts. Only the stored grant values are left unchanged.
                    fetchFreeOffers().continueWith {
                        StartingSessionTimeTracker.stopPerformanceTrace(false)
                        Constants.Viewstate.Main.startActivityAndClearStack(this)
                        setIsLoading(false)
                        // The continuation returns the original authentication task as its result.
                        task
                    }
                } else {
                    StartingSessionTimeTracker.stopPerformanceTrace(true)
                    // Called directly, not posted on the EventBus. The Welcome screen type makes
                    // the handler switch to the welcome intro activity.
                    mNavigationHandler?.onNavigateToFragmentEvent(NavigateToFragmentEvent(NavigateToFragmentEvent.ScreenType.Welcome))
                }
            }
        }
    }

    /**
     * On success with a result, stores the grant length and unit, for example 7 and a unit string.
     * A null result removes both keys. A faulted task leaves whatever was stored before.
     */
    private fun fetchFreeOffers(): Task<Unit> {
        return viewModel.getFreeUsageOffers().continueWith {
            if (!it.isFaulted) {
                if(it.result != null) {
                    mPersistentDataUtil?.storeIntWithKey(it.result.usageGrantLength, "usage_grant_length")
                    mPersistentDataUtil?.storeStringWithKey(it.result.usageGrantUnit, "usage_grant_unit")
                } else {
                    //reset the grant values
                    mPersistentDataUtil?.removeKey("usage_grant_length")
                    mPersistentDataUtil?.removeKey("usage_grant_unit")
                }
            }
        }
    }

    override fun onBackPressed() {
        // Page view tracking runs after the fragment manager has handled the back press.
        super.onBackPressed()
        // update page view tracking after going back
        updatePageViewTracking()
    }

    override fun onDestroy() {
        if(mNavigationHandler != null) {
            // pause only unregisters if registered, so calling it after onPause has already done
            // so has no effect.
            mNavigationHandler!!.pause()
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume, including the first.
        YeGlobalFlags.isSessionUiStartedOnce = false
        mNavigationHandler?.resume()
    }

    override fun onPause() {
        mNavigationHandler?.pause()
        super.onPause()
    }

    //-----------------------------------------------------
    // Private (Inner) Classes
    //-----------------------------------------------------
    private inner class NavigationHandler {
        /**
         * Returns early if the activity is finishing, so no transaction is committed on a dying
         * activity.
         */
        private fun commitTransaction(fragment: Fragment, addToBackStack: Boolean) {
            if(this@OnboardingActivity.isFinishing){
                return
            }
            // commit
            val transaction = supportFragmentManager.beginTransaction()
            // The cast throws if the container holds a fragment that is not an ABaseFragment. An
            // empty container gives null and no shared elements.
            val top = supportFragmentManager.findFragmentById(R.id.main_display_content) as ABaseFragment?
            val sharedElements = top?.sharedElements()
            if (sharedElements != null) {
                // The shared views come from the outgoing top fragment, so the transition can link
                // them to the new one. A null view throws at the !! operator.
                for ((key, value) in sharedElements) transaction.addSharedElement(key, value!!)
            }
            transaction.replace(R.id.main_display_content, fragment)
            // The back stack entry has no name. clearStack in navigateToFragment pops by entry id
            // instead.
            if (addToBackStack) transaction.addToBackStack(null)
            transaction.commit()
        }

        private fun navigateToFragment(fragment: Fragment, addToBackStack: Boolean, clearStack: Boolean) {
            if(this@OnboardingActivity.isFinishing){
                return
            }
            // handle dialog
            if (fragment is DialogFragment) {
                // The tag is the class name string, so one dialog per class is tracked. An
                // existing dialog of the same class is dismissed before the new one is shown.
                val dialogTag = fragment.javaClass.toString()

                // close dialog
                val frag = supportFragmentManager.findFragmentByTag(dialogTag) as DialogFragment?
                frag?.dismiss()

                // show dialog
                fragment.show(supportFragmentManager, fragment.javaClass.toString())
            }
            // handle fragment
            else {
                // empty back Stack
                if (clearStack) {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        val first = supportFragmentManager.getBackStackEntryAt(0)
                        // Popping inclusively from the first entry's id removes every back stack
                        // entry. The replace commit below is queued after this pop.
                        supportFragmentManager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }

                // commit
                commitTransaction(fragment, addToBackStack)
            }
        }

        //-----------------------------------------------------
        // Handler
        //-----------------------------------------------------
        @Subscribe (threadMode = ThreadMode.MAIN)
        /**
         * Runs on the main thread, because the subscription uses ThreadMode.MAIN. Welcome leaves
         * this activity for another one. Every other screen type uses the fragment and flags
         * carried by the event.
         */
        fun onNavigateToFragmentEvent(event: NavigateToFragmentEvent) {
            if(event.mScreenType == NavigateToFragmentEvent.ScreenType.Welcome) {
                ActivityHelper.switchToWelcomeIntroActivity(this@OnboardingActivity)
            }
            else {
                navigateToFragment(event.fragment, event.addToBackStack, event.clearStack)
            }
        }

        //-----------------------------------------------------
        // Class Life Cycle
        //-----------------------------------------------------
        init {
            // register
            if (!EventBus.getDefault().isRegistered(this)) {
                // Registration in init means events are received from the moment onCreate builds
                // the handler, before the first onResume.
                EventBus.getDefault().register(this)
            }
        }

        fun pause() {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        }

        fun resume() {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
    }

    //-----------------------------------------------------
    // Navigation
    //-----------------------------------------------------
    private fun checkDeeplink() {
        // create parser
        val parser = DeepLinkingParser()

        // The intent's data URI is parsed first. When valid, the whole parser is passed to the
        // view model.
        intent.data?.let {
            parser.parse(it)
            if(parser.hasValidData()) {
                viewModel.setDeeplinkData(parser)
            }
        }

        // Extras are parsed with the same parser instance. When valid, only the id and type are
        // passed, through the other setDeeplinkData overload.
        intent.extras?.let {
            parser.parse(it)
            if(parser.hasValidData()) {
                viewModel.setDeeplinkData(parser.id, parser.type)
            }
        }
    }

    override fun setIsLoading(value: Boolean) {
        findViewById<LoadingDisplayView>(R.id.loadingDisplayView).isLoading = value
    }

    override fun setError(error: String?) {
        val alertBarView = findViewById<AlertBarView>(R.id.alertBarView)
        // Null or empty errors and a missing alert bar are ignored, and an error already shown is
        // left as it is.
        if(!error.isNullOrEmpty() && alertBarView != null) {
            alertBarView.error = error
        }
    }
}
