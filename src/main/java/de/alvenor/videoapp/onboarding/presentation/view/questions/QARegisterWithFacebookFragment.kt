/*
 * Registers an onboarding user through Facebook login, but only after they switch on acceptance of
 * the conditions, since that switch gates the register button. A click checks connectivity,
 * disables the button, shows the loader and starts a fresh Facebook login. The callback manager
 * created in onCreate routes the outcome to onFBAuthSuccess, onFBAuthCancel or onFBAuthError.
 * Success runs SignupWithFacebookCommand, keeps the Facebook token in the activity-scoped view
 * model and, once the session is authenticated, opens the main screen or the next slide. Privacy
 * and terms links in the text views open overlays on the hosting QAActivity.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.auth.SignupWithFacebookCommand
import de.alvenor.videoapp.global.extensions.setError
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.TextViewLinkHandler
import de.alvenor.videoapp.global.interfaces.ILoadingActivity
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.i18n.MetadataHelper
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.settings.view.details.DataPrivacyFragment
import de.alvenor.videoapp.settings.view.details.TermsAndConditionsFragment
import kotlinx.android.synthetic.main.fragment_qa_register_with_facebook.*
import org.koin.java.KoinJavaComponent
import java.util.Locale

class QARegisterWithFacebookFragment : IntroBaseFragment() {
    companion object {
        /**
         * Passed in the PageProperties of the privacy and terms overlays opened from this screen.
         */
        private const val TRACKING_NAME = "qa_facebook_registration"
        private val TAG = QARegisterWithFacebookFragment::class.java.name
        /**
         * Create a new instance of QARegisterWithFacebookFragment
         */
        fun newInstance(pageData: BasicSlideData): QARegisterWithFacebookFragment {
            val f =
                QARegisterWithFacebookFragment()
            // The slide data travels as fragment arguments, which Android keeps when it recreates
            // the fragment, unlike constructor parameters.
            val args = pageData.toBundle()
            f.arguments = args
            return f
        }
    }

    /**
     * Koin's inject is lazy, so each dependency is resolved on first use, not when the fragment is
     * built.
     */
    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)
    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    /**
     * Scoped to the host activity, so the Facebook token stored here stays visible to other
     * fragments of the same activity.
     */
    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()
    /**
     * Created in onCreate before any login can start; onActivityResult would throw if called
     * before that.
     */
    private lateinit var mFbCallbackManager: CallbackManager
    private val subscriptionTrialEligibilityHelper:ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(ISubscriptionOfferEligibilityManager::class.java)
    override var showsAsOverlay = true

    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    override fun getLayoutId(): Int = R.layout.fragment_qa_register_with_facebook
    override fun updateViews() {}
    /**
     * The Facebook callback is registered here, once per fragment instance, so it exists before
     * the user can press register.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFacebookAuthActivityResult()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)
        // addListeners runs after setupButtons, so its link handlers replace the ones setupButtons
        // puts on the same two text views.
        setupButtons()
        // Sets the button state from the switch at once, so it starts disabled unless the switch
        // is already checked.
        updateRegisterButton()
        addListeners()
    }

    private fun addListeners(){
        // Only links whose lowercased URL contains "privacy" open the overlay, so a URL ending in
        // "/PRIVACY-policy" matches and any other link does nothing.
        privacyTextButton?.movementMethod = (object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                privacyTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url != null) {
                    //get only the configured link
                    if (url.lowercase(Locale.ROOT).contains("privacy")) {
                        (activity as? QAActivity)?.showOverlay(DataPrivacyFragment.newInstance(
                            PageProperties(
                                ViewstatesFactory.ViewstateType.Privacy,
                                arrayListOf(TRACKING_NAME)
                            )
                        ))
                    }
                }
            }
        })
        // Same pattern as the privacy text: only URLs containing "terms" in any case open the
        // terms overlay.
        termsTextButton?.movementMethod = (object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                termsTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url != null) {
                    //get only the configured link
                    if (url.lowercase(Locale.ROOT).contains("terms")) {
                        (activity as? QAActivity)?.showOverlay(TermsAndConditionsFragment.newInstance(
                            PageProperties(
                                ViewstatesFactory.ViewstateType.Terms,
                                arrayListOf(TRACKING_NAME)
                            )
                        ))
                    }
                }
            }
        })
    }

    /**
     * callback when fb login succeeded
     *
     */
    private fun onFBAuthSuccess(loginResult: LoginResult) {
        Log.e(TAG,"onFBAuthSuccess:")
        // If the fragment is no longer attached there is no context for the command, so the signup
        // is skipped.
        if (context == null) {
            return
        }
        // set loading indicator to on
        showLoader()
        val token = loginResult.accessToken.token
        // A blank token leaves any earlier value in the view model unchanged.
        if (token.isNotBlank()){
            viewModel.registrationFacebookToken = token
        }
        // execute the signup command
        val locale = viewModel.getLocalLocale(context)
        val info = MetadataHelper.getRegionInformation(context!!)
        // The cast needs the injected manager to be a SubscriptionOfferEligibilityManager; any
        // other implementation makes it throw ClassCastException.
        val isEligibleForTrialOffer = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).isEligibleForTrialOffer
        // Acceptance is read from the switch at this moment and sent with locale, region
        // information and trial eligibility.
        val anbindFb = SignupWithFacebookCommand(
            context!!, loginResult,
            userAcceptedConditions,
            locale,
            info,
            isEligibleForTrialOffer
        )
        anbindFb.execute().continueWith{
            // A long-lived token in the command result replaces the short-lived one stored above.
            if (it.result?.has("long_live_token") == true){
                val token: String = it.result.getString("long_live_token")
                    .filter { !it.toString().isBlank() }
                viewModel.registrationFacebookToken = token
            }
            // A faulted task re-enables the button and shows its error. Success is judged by the
            // session model, not the task, so a run without fault and without authentication only
            // logs.
            if(it.isFaulted){
                enableUI()
                it.error?.let { (activity as QAActivity).showErrorDialog(it) }
                Log.d(TAG,"---------login fails! error: " + it.error)
            } else if(mSessionModel.isAuthenticated()) {
                //proceed with the registration
                proceedRegister()
                Log.d(TAG,"---------login succeeds from QARegistrationFragment --> moving forward")
            } else {
                Log.d(TAG,"---------login fails!")
            }
            // Runs after every branch, so the loader is hidden whatever the outcome.
            hideLoader()
        }
    }

    private fun proceedRegister() {
        enableUI()
        // Locale equality is exact, so only a locale equal to Locale.GERMAN (language de, no
        // country or variant) goes straight to the main screen; a locale with country DE takes the
        // next-slide path.
        if (viewModel.getLocalLocale(activity) == Locale.GERMAN) {
            context?.let {
                // Starts the main screen and clears the back stack, so the user cannot go back
                // into onboarding.
                Constants.Viewstate.Main.startActivityAndClearStack(
                    it
                )
            }
        }else{
            (activity as? QAActivity)?.performUserGoesToNextSlide(this,true)
        }

    }


    /**
     * Callback when user cancesl the login process
     *
     */
    private fun onFBAuthCancel() {
        // Cancelling re-enables the button and hides the loader that the click showed.
        enableUI()
    }

    /**
     * Callback when fb login fails
     */
    private fun onFBAuthError(e: FacebookException) {
        enableUI()
        (activity as QAActivity).showErrorDialog(e)
    }


    private fun setupButtons(){
        privacyTextButton?.movementMethod = (object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                privacyTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url != null) {
                    //get only the configured link
                    if (url.lowercase(Locale.ROOT).contains("privacy")) {
                        DataPrivacyFragment.navToThis()
                    }
                }
            }
        })
        // Every toggle recomputes the button state, so unchecking the switch disables registration
        // again.
        switchCompat?.setOnCheckedChangeListener { button, b ->
            button.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            updateRegisterButton()
        }
        registerButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // With no connection, an error shows and the UI stays enabled because disableUI is
            // never reached.
            if (!connectivityModel.isConnected()) {
                this.setError(
                    getString(R.string.error_no_internet_message)
                )
                return@setOnClickListener
            }
            // Disabling first stops a second tap from starting another login while one is running.
            disableUI()
            onFacebookAuthClick()
        }
        termsTextButton?.movementMethod = (object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                termsTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url != null) {
                    //get only the configured link
                    if (url.lowercase(Locale.ROOT).contains("terms")) {
                        TermsAndConditionsFragment.navToThis()
                    }
                }
            }
        })
    }
    private fun updateRegisterButton() {
        // A missing switch counts as unchecked, so the button is disabled.
        registerButton?.isEnabled = switchCompat?.isChecked ?:false
    }
    /**
     * enableds and disables ui elemens
     *
     */
    private fun disableUI() {
        registerButton?.isEnabled =  false
        showLoader()
    }

    private fun enableUI() {
        // Sets the button enabled directly, not through updateRegisterButton, so the switch state
        // is not rechecked here.
        registerButton?.isEnabled = true
        hideLoader()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes any result this fragment receives to the callback manager, which calls the
        // matching FacebookCallback method.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun onFacebookAuthClick() {
        // Logging out first clears the cached Facebook session, so each click runs a new login and
        // returns a new access token.
        LoginManager.getInstance().logOut()
        // Requests only email and public_profile read permissions; the non-null assertion throws
        // if the fragment is detached.
        LoginManager.getInstance().logInWithReadPermissions(activity!!, listOf("email","public_profile"))
    }

    private fun setupFacebookAuthActivityResult(){
        // Turns on automatic initialization of the Facebook SDK before the callback manager and
        // login manager are used.
        FacebookSdk.setAutoInitEnabled(true);
        mFbCallbackManager = CallbackManager.Factory.create()
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
        { result ->
            mFbCallbackManager.onActivityResult(result.resultCode, result.resultCode, result.data)
        }
        // LoginManager is a singleton, so this callback is registered on the shared instance and
        // forwards to this fragment's handlers.
        LoginManager.getInstance().registerCallback(mFbCallbackManager, object :
                FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                this@QARegisterWithFacebookFragment.onFBAuthSuccess(result)
            }
            override fun onCancel() {
                this@QARegisterWithFacebookFragment.onFBAuthCancel()
            }
            override fun onError(error: FacebookException) {
                this@QARegisterWithFacebookFragment.onFBAuthError(error)
            }
        })
    }


    /**
     * Checked at call time, not cached, so it always matches the current switch state.
     */
    private val userAcceptedConditions: Boolean get() = switchCompat?.isChecked == true
    /**
     * Does nothing when the activity is null or is not an ILoadingActivity.
     */
    private fun showLoader() = (activity as? ILoadingActivity)?.setIsLoading(true)

    private fun hideLoader() = (activity as? ILoadingActivity)?.setIsLoading(false)
}
