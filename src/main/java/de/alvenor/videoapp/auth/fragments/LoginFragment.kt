/*
 * Runs the login screen: an email/password form whose inputs are validated on each edit and on
 * focus loss, plus Facebook login, Smart Lock credential lookup and an EventBus event carrying
 * picked credentials. The flags isValidEmail and isValidPassword are written only by validate and
 * read by updateLoginButton, so the login button is enabled only while both inputs pass. A
 * Facebook token kept in the fragment arguments switches the screen into a linking mode, and that
 * token is passed to the credentials command. Async work is wrapped by disableUI and enableUI. The
 * Facebook callback is set up in onCreate, the EventBus subscription in onResume, and Smart Lock
 * runs 500 ms after the view exists.
 */
package de.alvenor.videoapp.auth.fragments

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import bolts.Task
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.telbenor.helpers.ToastHelper
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.exeptions.InvalidDataException
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.auth.util.SmartLockPasswordManager
import de.alvenor.videoapp.global.command.auth.AuthWithCredentialsCommand
import de.alvenor.videoapp.global.command.auth.AuthWithFacebookCommand
import de.alvenor.videoapp.global.events.navigation.AuthCredentialSelectedEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.hideLoader
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.showLoader
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.helper.StartingSessionTimeTracker
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.services.networking.exeptions.ApiException
import de.alvenor.videoapp.global.views.buttons.PrimaryOutlineAccentIconButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

/**
Fragment class responsible for showing a login form
 */
class LoginFragment : ABaseFragment() {

    // models
    private val connectivityModel : IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)
    /**
     * Read after a Facebook login to decide whether to leave the screen, and reset after every
     * failed email/password login.
     */
    private val mSessionModel : ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)

    // vars and lets
    private var isValidEmail: Boolean = false
    /**
     * Together with isValidEmail, only validate writes this and only updateLoginButton reads it.
     * Both start false, so the login button starts disabled.
     */
    private var isValidPassword: Boolean = false
    /**
     * Created in onCreate before any view exists. It receives Facebook results through
     * onActivityResult and passes them to the callback registered in
     * setupFacebookAuthActivityResult.
     */
    private lateinit var mFbCallbackManager : CallbackManager
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    /**
     * Read from the arguments on every access. It is null unless onFBAuthSuccess has stored a
     * long-lived token, and the bundle from newInstance never contains one. If the fragment has no
     * arguments bundle it is always null. A non-null value selects the linking layout in updateUI
     * and skips saving to Smart Lock after login.
     */
    private val facebookToken : String?
        get() {
            return arguments?.getString(ARG_FACEBOOK_TOKEN)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Facebook callback and the activity result registration are set up here, before the
        // view exists, because registerForActivityResult has to be called before the fragment
        // reaches the started state.
        super.onCreate(savedInstanceState)
        // Setup
        setupFacebookAuthActivityResult()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup
        setupWaveAni()
        // Listeners are attached first, so the updateLoginButton call below starts the button
        // disabled (both flags are still false). updateUI then picks the normal or linking layout.
        setupInputFields()
        setupButtons()
        updateLoginButton()
        updateUI()
        // Smart Lock is queried only after a 500 ms delay. The lambda is tied to this view, so it
        // runs only while the view is still attached.
        view.postDelayed({
            enableSmartLock()
        }, SMART_LOCK_DELAY)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the wave from the frame stored in LottieAnimationModel, which the lost-password
        // click writes before leaving. The animation therefore continues where it stopped.
        view?.findViewById<LottieAnimationView>(R.id.lottie_wave)?.let{
            it.frame = LottieAnimationModel.waveFrame
            it.resumeAnimation()
        }
        // onResume can run many times while the view lives, but unregistering happens only in
        // onDestroyView. The isRegistered check stops a second registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        // Pauses the wave before the superclass call so the animation stops while the screen is
        // not in front.
        view?.findViewById<LottieAnimationView>(R.id.lottie_wave)?.pauseAnimation()
        super.onPause()
    }

    override fun onDestroyView() {
        // Unregisters only if registered, because onDestroyView can run without a previous
        // onResume.
        super.onDestroyView()
        // Teardown
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Requests stored credentials from Smart Lock
     */
    private fun enableSmartLock(){
        // Without an attached activity there is no client to ask, so Smart Lock is skipped
        // silently.
        val activity = this.activity ?: return
        val credentialsClient = Credentials.getClient(activity)
        val smartLockRequest = CredentialRequest.Builder()
            .setPasswordLoginSupported(true)
            .build()
        // On success, a stored credential with a password fills the form but does not log in
        // (isAutoLogin is false). On failure, only a resolvable error with RESOLUTION_REQUIRED
        // starts the system resolution on the activity, using the SMART_LOCK_READ request code.
        // All other errors are ignored.
        credentialsClient.request(smartLockRequest).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Try to retrieve credentials from smartLock
                task.result.credential?.let { credential ->
                    credential.password?.let { password ->
                        // Sign in with stored email/password
                        loginWithStoredCredential(credential.id, password, false)
                    }
                }
                // Leaves the listener so the failure handling below never runs for a successful
                // task.
                return@addOnCompleteListener
            }
            task.exception?.let { exception ->
                if (exception is ResolvableApiException) {
                    try {
                        val status = exception.status
                        if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            exception.startResolutionForResult(
                                activity,
                                SmartLockPasswordManager.SMART_LOCK_READ
                            )
                        }
                        //we don't need anything for other status codes
                    } catch (e: IntentSender.SendIntentException) {
                        // The resolution intent could not be sent. The error is only logged and
                        // the form stays empty for manual input.
                        Log.e(TAG, "Failed to send resolution.", e)
                    }
                }
            }
        }
    }

    /**
     * Login with Facebook button was clicked.
     * Clicked Login here -> FbCallbackManager
     */
    private fun onFacebookAuthClick(){
        // Logs out of any current Facebook session first, so the login dialog always starts fresh.
        // It asks for the email and public_profile permissions. The result comes back through
        // mFbCallbackManager.
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().logInWithReadPermissions(requireActivity(), listOf("email", "public_profile"))
    }

    /**
     * Callback to Facebook
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Also passes the result on to the Facebook callback manager, which calls the
        // FacebookCallback registered in setupFacebookAuthActivityResult.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * enable / disable the login button according to the user input
     */
    private fun updateLoginButton(){
        // Both flags must be true. After any validate call, this is what applies the new state to
        // the button.
        view?.findViewById<Button>(R.id.loginButton)?.isEnabled = isValidEmail && isValidPassword
    }

    /**
     * Each Facebook outcome is sent to one of onFBAuthSuccess, onFBAuthCancel or onFBAuthError.
     * Each of these re-enables the UI that the Facebook button click disabled.
     */
    private fun setupFacebookAuthActivityResult(){
        // collect new FB AccessToken
        FacebookSdk.setAutoInitEnabled(true)
        mFbCallbackManager = CallbackManager.Factory.create()

        // Receives the result from a previous call
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            mFbCallbackManager.onActivityResult(result.resultCode, result.resultCode, result.data)
        }

        // handle result
        LoginManager.getInstance().registerCallback(mFbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onFBAuthSuccess(result)
            }

            override fun onCancel() {
                onFBAuthCancel()
            }

            override fun onError(error: FacebookException) {
                onFBAuthError(error)
            }
        })
    }

    /**
     * Facebook Login
     */
    private fun onFBAuthSuccess(loginResult : LoginResult) {
        // Without a context the handler returns at once. In that case enableUI is not called
        // either.
        val context = context ?: return

        // fetch user
        val currentLocale = InternationalizationManager.getLocaleFromContext(context)
        val authWithFbCmd = AuthWithFacebookCommand(context, loginResult, currentLocale)
        // enableUI runs first in every case. A result that is itself a Task with an error is shown
        // as a toast. Otherwise a JSON result may carry a long-lived token, and the session model
        // decides whether to leave the screen.
        authWithFbCmd.execute().continueWith { task ->
            enableUI()
            when {
                (task.result as? Task<*>)?.error != null -> {
                    setError((task.result as? Task<*>)?.error?.message)
                }
                else -> {
                    (task.result as? JSONObject)?.let { userData ->
                        if (userData.has("long_live_token")){
                            // Stores the token in the arguments, so facebookToken is no longer
                            // null. updateUI then shows the linking layout: link title, link
                            // button text, and the Facebook and lost-password buttons hidden.
                            arguments?.putString(ARG_FACEBOOK_TOKEN, userData.getString("long_live_token"))
                            updateUI()
                        }
                    }
                    // Check if the login was successful
                    if (mSessionModel.isAuthenticated()){
                        // The performance trace started elsewhere ends here as a success only when
                        // the session is authenticated. If it is not authenticated, the user stays
                        // on the screen, for example in linking mode.
                        StartingSessionTimeTracker.stopPerformanceTrace(isError = false)
                        this@LoginFragment.context?.let {context ->
                            view?.postDelayed({
                                // After the one-second delay the activity may be finishing. In
                                // that case the main activity is not started.
                                if (activity?.isFinishing == false){
                                    Constants.Viewstate.Main.startActivityAndClearStack(context)
                                }
                            }, 1000L)
                            Log.d("Loading_Time", "---------login succeeds from LoginFragment per Facebook --> going to MainActivity!")
                        }
                    }
                }
            }
        }
    }

    /**
     * Facebook user has cancelled the UI dialog for the Facebook login
     */
    private fun onFBAuthCancel() {
        // A cancel is not an error. setError ignores null, so no toast appears and only the
        // buttons and loader are restored.
        enableUI()
        // reset our error view
        setError(null)
    }

    /**
     * Facebook Login :
     * An unexpected response was received from the Facebook login servers or the user could not be fetched and a 'Token' could not be created
     */
    private fun onFBAuthError(e : FacebookException) {
        // Shows the Facebook error's localized message as a toast, if there is one.
        enableUI()
        setError(e.localizedMessage)
    }

    /**
     * Called on the main thread because it touches views. Unlike the Smart Lock success path, it
     * passes isAutoLogin true, so the login button is clicked automatically after the form is
     * filled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthCredentialSelectedEvent(event: AuthCredentialSelectedEvent) {
        // Sign in with stored email/password
        loginWithStoredCredential(event.emailId, event.password, true)
    }

    /**
     * Helper method for error display
     */
    fun setError(message : String?) {
        // A null message shows nothing, and no earlier message is removed. The many setError(null)
        // calls are therefore no-ops on screen. A non-null message goes to ToastHelper as it is.
        val context = this.context ?: return
        if (message != null) {
            ToastHelper.showToastWithStringResource(context, message)
        }
    }

    override fun getNavigationBarTitle(context: Context) : String {
        return context.getString(R.string.onboarding_login_title)
    }

    /**
     * Skips the setup if the view already has a composition. Without a preloaded composition in
     * LottieAnimationModel, the view is left as the layout defines it. Otherwise the animation
     * restarts from the shared waveFrame.
     */
    private fun setupWaveAni() {
        view?.findViewById<LottieAnimationView>(R.id.lottie_wave)?.let { animationView ->
            if (animationView.composition != null) return
            LottieAnimationModel.waveComposition?.let { preloadedComposition ->
                // Use the original composition if available to preload lottie wave animation
                animationView.setComposition(preloadedComposition)
                animationView.repeatMode = LottieDrawable.RESTART
                animationView.frame = LottieAnimationModel.waveFrame
                animationView.resumeAnimation()
            }
        }
    }

    private fun setupInputFields() {
        view?.apply {
            val emailInputLayout = findViewById<TextInputLayout>(R.id.emailTextInputLayout)
            val emailInput = findViewById<TextInputEditText>(R.id.emailTextInput)
            val passwordInput = findViewById<TextInputEditText>(R.id.passwordTextInput)
            val passwordInputLayout = findViewById<TextInputLayout>(R.id.passwordTextInputLayout)
            val loginButton = findViewById<Button>(R.id.loginButton)

            // The email end icon starts hidden and is shown only while the email passes
            // validation.
            emailInputLayout?.setEndIconVisible(false)
            emailInput?.apply {
                addTextChangedListener(object : TextWatcher {
                    // Validates on every keystroke to refresh isValidEmail, the end icon and the
                    // button. The error text is not set here, so no message appears while typing.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val errorMessage = validate(emailInput)
                        emailInputLayout?.setEndIconVisible(isValidEmail && errorMessage == null)
                        updateLoginButton()
                    }

                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                })
            }
            emailInput?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        val errorMessage = validate(emailInput)
                        emailInputLayout?.apply {
                            setEndIconVisible(isValidEmail && errorMessage == null)
                        }
                        // The email error text is only set when the field loses focus. A null
                        // message from validate clears an earlier error.
                        emailInputLayout?.error = errorMessage
                        updateLoginButton()
                    }
                }
            }
            passwordInput?.apply {
                addTextChangedListener(object : TextWatcher {
                    // Keeps isValidPassword and the button in step with every keystroke. Its error
                    // text is not touched until focus leaves the field.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        validate(passwordInput)
                        updateLoginButton()
                    }

                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                })
            }
            passwordInput?.apply {
                setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        val errorMessage = validate(passwordInput)
                        // The password error is shown or cleared only on focus loss, as for the
                        // email field.
                        passwordInputLayout?.error = errorMessage
                        updateLoginButton()
                    }
                }
            }
            passwordInput?.apply {
                // On the keyboard's Done action, hides the keyboard and clicks the login button
                // only if it is enabled. Returning false leaves the event unconsumed, so the
                // default editor action handling still runs.
                setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            KeyboardHelper.hideKeyboard(this@LoginFragment.context, this@LoginFragment.view)
                            if (loginButton?.isEnabled == true){
                                loginButton.performClick() // trigger login button
                            }
                        }
                    }
                    false
                }
            }
        }
    }

    /**
     * Validates user input
     */
    private fun validate(textInput: TextInputEditText) : String? {
        // The field is chosen by the view id. Any id other than the email field is treated as the
        // password field. Each inner return leaves the function directly, and the text is read
        // from the views, not from the textInput argument.
        val emailInput = view?.findViewById<TextInputEditText>(R.id.emailTextInput)
        val passwordInput = view?.findViewById<TextInputEditText>(R.id.passwordTextInput)
        return when(textInput.id) {
            R.id.emailTextInput -> {
                val valInputEmail = emailInput?.text?.toString()?.trim()
                // The emptiness check uses the untrimmed text, while validation uses the trimmed
                // text. An empty field sets the flag but returns no error; for example, "" sets
                // isValidEmail to false, shows no message and keeps the button disabled.
                val isEmpty = emailInput?.text?.isEmpty() == true
                isValidEmail = FormValidationHelper.isValidEmail(valInputEmail)
                return when {
                    !isValidEmail && !isEmpty -> {
                        // Returned only for a non-empty, invalid email. The caller shows it on
                        // focus loss.
                        getString(R.string.error_signup_validation_invalid_email_message)
                    }
                    else -> null
                }
            }
            else -> {
                val valueInputPasswordInput = passwordInput?.text?.toString()?.trim()
                // Same rule as the email branch: an empty password clears isValidPassword without
                // an error message. Only a non-empty value that fails the length check returns
                // one.
                val isEmpty = passwordInput?.text?.isEmpty() == true
                isValidPassword = FormValidationHelper.isValidPasswordLength(valueInputPasswordInput)
                return when {
                    !isValidPassword && !isEmpty -> {
                        getString(R.string.error_signup_validation_invalid_password_length_message)
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * Wires the back, login, Facebook and lost-password buttons. All of them give haptic feedback,
     * and the last three check connectivity before doing anything.
     */
    private fun setupButtons() {
        view?.let {
            val emailInput = it.findViewById<TextInputEditText>(R.id.emailTextInput)
            val passwordInput = it.findViewById<TextInputEditText>(R.id.passwordTextInput)
            val loginButton = it.findViewById<Button>(R.id.loginButton)
            val facebookButton = it.findViewById<PrimaryOutlineAccentIconButton>(R.id.loginWithFacebookButton)
            val lostPasswordButton = it.findViewById<TextView>(R.id.lostPasswordButton)
            val lottieAnimationView = it.findViewById<LottieAnimationView>(R.id.lottie_wave)
            it.findViewById<View>(R.id.iv_back)?.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                activity?.onBackPressed()
            }
            loginButton?.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                // Without a connection only a toast is shown and the UI stays enabled. Otherwise
                // the UI is disabled and a performance trace starts before the credentials command
                // runs.
                when {
                    !connectivityModel.isConnected() -> {
                        setError(getString(R.string.error_no_internet_message))
                    }
                    else -> {
                        disableUI()
                        val email = emailInput?.text.toString()
                        val password = passwordInput?.text.toString()
                        StartingSessionTimeTracker.startPerformanceTrace()
                        // try to sign in with email/password
                        activity?.let { activity ->
                            val authCmd = AuthWithCredentialsCommand(activity, email, password, facebookToken)
                            // The current facebookToken goes to the command. On success the error
                            // display is reset and the user moves on. On failure the UI is
                            // re-enabled, a message is chosen by error type, the session model is
                            // reset and the trace ends as an error.
                            authCmd.execute().continueWith { task ->
                                when(task.isFaulted) {
                                    false -> {
                                        // reset error display
                                        setError(null)
                                        // store credentials
                                        if (facebookToken == null && context != null) {
                                            // Credentials are saved to Smart Lock only in normal
                                            // mode. continueWith runs whatever the save outcome
                                            // is, so a failed save still leads to the next screen.
                                            SmartLockPasswordManager.saveCredential(requireActivity(), email, password).continueWith {
                                                proceedToNextScreen()
                                            }
                                        } else {
                                            proceedToNextScreen()
                                        }
                                    }
                                    else -> {
                                        enableUI()
                                        when (task.error) {
                                            is ApiException -> {
                                                setError((task.error as ApiException).getReadableMessage())

                                            }
                                            is InvalidDataException -> {
                                                setError((task.error as InvalidDataException).getReadableMessage())
                                            }
                                            else -> {
                                                // Other errors use their readable message. If it is
                                                // null or blank, the generic sign-up error string is
                                                // shown instead.
                                                val returnMessage = task.error.getReadableMessage()
                                                when {
                                                    returnMessage.isNullOrBlank() -> {
                                                        setError(getString(R.string.error_signup_message))
                                                    }
                                                    else -> {
                                                        setError(returnMessage)
                                                    }
                                                }
                                            }
                                        }
                                        // Runs after every failed attempt, whatever the error
                                        // type.
                                        mSessionModel.resetSession(context)
                                        StartingSessionTimeTracker.stopPerformanceTrace(isError = true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            facebookButton?.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                when {
                    !connectivityModel.isConnected() -> {
                        setError(getString(R.string.error_no_internet_message))
                    }
                    else -> {
                        // The UI stays disabled until one of the Facebook callbacks calls
                        // enableUI.
                        onFacebookAuthClick()
                        disableUI()
                    }
                }
            }
            lostPasswordButton?.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                when {
                    !connectivityModel.isConnected() -> {
                        setError(getString(R.string.error_no_internet_message))
                    }
                    else -> {
                        // The current wave frame is stored in LottieAnimationModel so onResume can
                        // continue from it. If the view has no wave animation, the click stops
                        // here and no navigation happens.
                        lottieAnimationView?.pauseAnimation()
                        lottieAnimationView ?: return@setOnClickListener
                        LottieAnimationModel.waveFrame = lottieAnimationView.frame
                        // The email is passed on to the next screen only if it currently passes
                        // validation; otherwise null is passed.
                        val viewstateVarValue = if (isValidEmail) emailInput?.text.toString() else null
                        LostPasswordFragment.navToThis(viewstateVarValue)
                    }
                }
            }
        }
    }

    /**
     * Connectivity is checked again here. If the connection is gone, a toast appears and the user
     * stays on this screen, and the trace is left running.
     */
    private fun proceedToNextScreen() {
        when {
            !connectivityModel.isConnected() -> {
                setError(getString(R.string.error_no_internet_message))
            }
            else -> context?.let { context ->
                Constants.Viewstate.Main.startActivityAndClearStack(context)
                StartingSessionTimeTracker.stopPerformanceTrace(isError = false)
                Log.d("Loading_Time", "---------login succeeds from LoginFragment --> going to MainActivity!")
            }
        }
    }

    /**
     * The three buttons are disabled and the loader is shown while a login runs. enableUI is the
     * counterpart.
     */
    private fun disableUI() {
        val loginButton = view?.findViewById<Button>(R.id.loginButton)
        val facebookButton = view?.findViewById<PrimaryOutlineAccentIconButton>(R.id.loginWithFacebookButton)
        val lostPassWordButton = view?.findViewById<TextView>(R.id.lostPasswordButton)

        loginButton?.isEnabled = false
        lostPassWordButton?.isEnabled = false
        facebookButton?.isEnabled = false
        showLoader()
    }

    /**
     * The Facebook and lost-password buttons are always re-enabled. The login button follows the
     * validation flags instead, so an invalid form stays blocked after an error.
     */
    private fun enableUI() {
        val facebookButton = view?.findViewById<PrimaryOutlineAccentIconButton>(R.id.loginWithFacebookButton)
        val lostPassWordButton = view?.findViewById<TextView>(R.id.lostPasswordButton)

        facebookButton?.isEnabled = true
        lostPassWordButton?.isEnabled = true
        updateLoginButton()
        hideLoader()
    }

    /**
     * There are two layouts. With no Facebook token it shows the normal title and login text, the
     * lost-password and Facebook buttons visible and the link views hidden. With a token it shows
     * the linking title and button text, the link views visible and the other two buttons hidden.
     */
    private fun updateUI() {
        val titleTextView = view?.findViewById<TextView>(R.id.title)
        val fbLinkSubline = view?.findViewById<TextView>(R.id.fbLinkSubline)
        val loginButton = view?.findViewById<Button>(R.id.loginButton)
        val facebookButton = view?.findViewById<PrimaryOutlineAccentIconButton>(R.id.loginWithFacebookButton)
        val lostPassWordButton = view?.findViewById<TextView>(R.id.lostPasswordButton)
        val loginWithEmailButton = view?.findViewById<TextView>(R.id.fbLinkLoginButton)

        setError(null)

        if (facebookToken == null){
            titleTextView?.text = getString(R.string.onboarding_login_title)
            loginButton?.text = getString(R.string.onboarding_login_login_button)
            fbLinkSubline?.visibility = View.GONE
            loginWithEmailButton?.visibility = View.GONE
            lostPassWordButton?.visibility = View.VISIBLE
            facebookButton?.visibility = View.VISIBLE
        } else {
            titleTextView?.text = getString(R.string.onboarding_login_facebook_link_title)
            loginButton?.text = getString(R.string.onboarding_login_login_link_button)
            fbLinkSubline?.visibility = View.VISIBLE
            loginWithEmailButton?.visibility = View.VISIBLE
            lostPassWordButton?.visibility = View.GONE
            facebookButton?.visibility = View.GONE
        }
    }

    /**
     * Signin with credentials stored in SmartLock
     */
    private fun loginWithStoredCredential(emailId: String, password: String, isAutoLogin: Boolean) {
        // Filling the fields calls the text watchers, which validate and update the login button
        // straight away.
        val emailInput = view?.findViewById<TextInputEditText>(R.id.emailTextInput)
        val passwordInput = view?.findViewById<TextInputEditText>(R.id.passwordTextInput)
        val loginButton = view?.findViewById<Button>(R.id.loginButton)

        // Only a fragment still added to its activity is filled, because the caller may run after
        // the fragment was removed.
        if (isAdded) {
            emailInput?.setText(emailId)
            passwordInput?.setText(password)
            if (isAutoLogin && passwordInput != null) {
                // The click is posted to run later and checks isAdded again, since the fragment
                // may be removed before the posted action runs.
                passwordInput.post {
                    if (isAdded) {
                        loginButton?.performClick()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "LoginFragment"

        // Argument
        private const val ARG_FACEBOOK_TOKEN = "facebookToken"

        // Constants
        private const val SMART_LOCK_DELAY = 500L

        /**
         * Builds the login fragment through the viewstate factory and posts the navigation event;
         * the EventBus subscriber that receives it performs the switch.
         */
        fun navToThis(useTransitions: Boolean = true) {
            val viewstateFragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.Login, null, useTransitions)
            EventBus.getDefault().post(NavigateToFragmentEvent(viewstateFragment, true, false))
        }

        /**
         * The arguments hold only the page properties and never a Facebook token, so a new
         * instance always opens in normal login mode.
         */
        fun newInstance(pageProperties: PageProperties) =
            LoginFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                }
            }

    }
}
