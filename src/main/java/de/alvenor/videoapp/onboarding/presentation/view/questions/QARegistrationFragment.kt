/*
 * Registration slide of an onboarding flow: it collects an email and a password, requires a
 * privacy switch to be on, and hands the values to an activity-scoped view model before asking the
 * hosting QAActivity to move to the next slide. Views are looked up through getters on each
 * access, so every use is null-safe and yields null whenever no view exists. While the user types,
 * text listeners clear error styling; focus changes run validation and show messages. Both paths
 * recompute whether the register button is enabled. updateViews restores earlier values from the
 * view model, but only into empty fields.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setError
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.helper.TextViewLinkHandler
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.buttons.PrimaryOutlineAccentIconButton
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.settings.view.details.DataPrivacyFragment
import de.alvenor.videoapp.settings.view.details.TermsAndConditionsFragment
import org.koin.java.KoinJavaComponent.inject

/**
 * Navigation and overlays happen only when the host activity is a QAActivity; under any other
 * host, taps on links and buttons do nothing beyond haptic feedback.
 */
class QARegistrationFragment : IntroBaseFragment() {
    companion object {

        /**
         * Passed inside PageProperties to the privacy and terms overlays opened from this slide.
         */
        private const val TRACKING_NAME: String = "qa_registration"
        private val TAG: String = QARegistrationFragment::class.java.name

        /**
         * @param title Title of the slide to be shown.
         * @param description Description of the slide.
         *
         * @return A new instance of [QARegistrationFragment].
         */
        @JvmStatic
        @JvmOverloads
        fun createInstance(title: CharSequence? = null, description: CharSequence? = null): QARegistrationFragment {
            // Wraps title and description in BasicSlideData so both factories build their
            // arguments the same way; with JvmOverloads, Java callers can pass zero, one or two
            // values.
            return createInstance(BasicSlideData(title, description))
        }

        /**
         * @param slideData Data to set up the this slide.
         *
         * @return A new instance of [QARegistrationFragment].
         */
        @JvmStatic
        fun createInstance(slideData: BasicSlideData): QARegistrationFragment = QARegistrationFragment().apply { arguments = slideData.toBundle() }
    }

    /**
     * Resolved from Koin on first access; both buttons check it before doing anything else.
     */
    private val connectivityModel: IConnectivityModel by inject(IConnectivityModel::class.java)

    /**
     * activityViewModels shares one instance with the activity and its other fragments, so values
     * written in doSubmit outlive this fragment and are read back in updateViews.
     */
    private val viewModel by activityViewModels<OnboardingQuestionsViewModel>()

    /**
     * Each getter calls findViewById on every access, so it follows the current view and returns
     * null before onViewCreated or after the view is destroyed.
     */
    private val editTextLayoutRegister get() = view?.findViewById<TextInputLayout>(R.id.til_register)
    private val editTextPW get() = view?.findViewById<TextInputLayout>(R.id.til_pw)

    private val editTextInputRegister get() = view?.findViewById<TextInputEditText>(R.id.et_register)
    private val editTextInputPW get() = view?.findViewById<TextInputEditText>(R.id.et_pw)

    private val facebookButton get() = view?.findViewById<PrimaryOutlineAccentIconButton>(R.id.btn_facebook)
    private val registerButton get() = view?.findViewById<Button>(R.id.btn_register)

    private val privacyTextButton get() = view?.findViewById<TextView>(R.id.tv_privacy)
    private val termsTextButton get() = view?.findViewById<TextView>(R.id.tv_terms)

    private val privacySwitch get() = view?.findViewById<SwitchCompat>(R.id.switch_privacy)

    /**
     * The text is trimmed first, so leading or trailing spaces alone do not fail the email check.
     */
    private val isValidEmail: Boolean
        get() = FormValidationHelper.isValidEmail(editTextInputRegister?.text?.toString()?.trim())

    /**
     * Only the length of the trimmed password is checked here.
     */
    private val isValidPassword: Boolean
        get() = FormValidationHelper.isValidPasswordLength(editTextInputPW?.text?.toString()?.trim())

    /**
     * Falls back to false when the switch is absent, which keeps the register button disabled.
     */
    private val userAcceptedConditions: Boolean get() = privacySwitch?.isChecked ?: false

    override fun getLayoutId(): Int = R.layout.fragment_qa_intro_registration

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the view exists; every view getter depends on it.
        initView()
    }

    /**
     * Initializes all views.
     */
    private fun initView() {
        setupInputFields()
        // Evaluated once at start so the button matches the current input before any listener
        // fires.
        updateRegisterButton()
    }

    private fun doSubmit() {
        // The email is stored trimmed, while the password is stored exactly as typed.
        viewModel.registrationEmail = editTextInputRegister?.text.toString().trim()
        viewModel.registrationPassword = editTextInputPW?.text.toString()
    }

    /**
     * Sets up the listeners of the links, the switch, the buttons
     * and the input fields.
     */
    private fun setupInputFields() {
        // The link handler intercepts link taps in this text and matches on the lowercased URL, so
        // a URL containing "Privacy" still matches "privacy"; any other link only gives haptic
        // feedback.
        privacyTextButton?.movementMethod = object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                privacyTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url?.lowercase()?.contains("privacy") == true) {
                    activity.let {
                        if(it is QAActivity){
                            it.showOverlay(
                                DataPrivacyFragment.newInstance(
                                    PageProperties(
                                        ViewstatesFactory.ViewstateType.Privacy,
                                        arrayListOf(TRACKING_NAME)
                                    )
                                )
                            )
                        }
                    }

                }
            }
        }

        // Same pattern as the privacy link, except that the lowercased URL must contain "terms"
        // and the overlay shows the terms page.
        termsTextButton?.movementMethod = object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                termsTextButton?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                if (url?.lowercase()?.contains("terms") == true) {
                    activity.let {
                        if(it is QAActivity){
                            it.showOverlay(
                                TermsAndConditionsFragment.newInstance(
                                    PageProperties(
                                        ViewstatesFactory.ViewstateType.Terms,
                                        arrayListOf(TRACKING_NAME)
                                    )
                                )
                            )
                        }
                    }

                }
            }
        }

        // Toggling the switch only changes whether the register button is enabled; nothing is
        // submitted.
        privacySwitch?.setOnCheckedChangeListener { buttonView, _ ->
            buttonView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            updateRegisterButton()
        }

        registerButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Connectivity is checked first, so an offline tap shows the no-internet error and
            // returns, even when every input is valid.
            if (!connectivityModel.isConnected()) {
                setError(getString(R.string.error_no_internet_message))
                return@setOnClickListener
            }
            // Acceptance is checked again here as well as through the button's enabled state;
            // isVisible blocks submission while the slide is not shown.
            if (isVisible && userAcceptedConditions) {
                // Values are written before navigating so the next slide can read them from the
                // shared view model.
                doSubmit()
                activity.let {
                    if(it is QAActivity){
                        it.performUserGoesToNextSlide(this)
                    }
                }
            }

        }
        facebookButton?.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            if (!connectivityModel.isConnected()) {
                setError(getString(R.string.error_no_internet_message))
                return@setOnClickListener
            }
            // Opens an overlay slide that has only a title; its description stays null.
            if (isVisible) {
                val data = BasicSlideData(
                    getString(R.string.onboarding_register_with_facebook_title)
                )
                val fragment = QARegisterWithFacebookFragment.newInstance(data)

                activity.let {
                    if(it is QAActivity){
                        it.showOverlay(fragment)
                    }
                }            }
        }
        editTextInputRegister?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Errors are cleared on every keystroke and appear again only on the next focus
            // change, so no message is shown while the user is typing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                removeError(editTextLayoutRegister)
                updateRegisterButton()
            }
        })
        // The hasFocus flag is ignored, so validation runs both when the field gains focus and
        // when it loses it.
        editTextInputRegister?.setOnFocusChangeListener { _, _ ->
            handleError(editTextInputRegister, editTextLayoutRegister)
        }

        editTextInputPW?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                removeError(editTextPW)
                updateRegisterButton()
            }
        })
        editTextInputPW?.setOnFocusChangeListener { _, _ ->
            handleError(editTextInputPW, editTextPW)
        }
        // On Done, the keyboard is hidden and focus moves to the root view, which fires the
        // password focus listener and validates the field; returning false leaves the event
        // unconsumed.
        editTextInputPW?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    KeyboardHelper.hideKeyboard(context, view)
                    view?.rootView?.requestFocus()
                }
            }
            false
        }
    }

    /**
     * Resets a layout to the neutral state: no error text and a white box background.
     */
    private fun removeError(layout: TextInputLayout?) {
        layout?.isErrorEnabled = false
        layout?.error = null
        layout?.boxBackgroundColor = ContextCompat.getColor(
            requireContext(),
            R.color.white
        )
    }

    /**
     * validate returns null when the field is valid; a non-null message turns on the error text
     * and the red background, and null restores the white styling.
     */
    private fun handleError(input: TextInputEditText?, layout: TextInputLayout?) {
        val validateResult = validate(input)
        val hasError: Boolean = validateResult != null

        layout?.isErrorEnabled = hasError

        if (hasError) {
            layout?.error = validateResult
            layout?.boxBackgroundColor = ContextCompat.getColor(
                requireContext(),
                R.color.rusty_red_error
            )
        } else {
            layout?.error = null
            layout?.boxBackgroundColor = ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        }
        updateRegisterButton()
    }

    /**
     * Validation logic for given inputs.
     *
     * @param textInput The TextInputEditText that should be validated.
     * @return A possible error message if validation fails.
     */
    private fun validate(textInput: TextInputEditText?) = if (textInput?.id == R.id.et_register) {
        // An empty field never produces an error: with email text of length 0, the result is null
        // even though isValidEmail is false. A message appears only for non-empty, invalid input.
        // The branch is chosen by the input's id, and any input other than et_register is checked
        // as the password.
        if (!isValidEmail && editTextInputRegister?.text?.length != 0) {
            getString(R.string.error_signup_validation_invalid_email_message)
        } else {
            null
        }
    } else {
        // Same rule for the password: for example, a non-empty password that fails the length
        // check gets the length message, while an empty one gets no message.
        if (!isValidPassword && editTextInputPW?.text?.length != 0) {
            getString(R.string.error_signup_validation_invalid_password_length_message)
        } else {
            null
        }
    }

    /**
     * Checks whether the call-to-action should be enabled
     * based on current user input.
     */
    private fun updateRegisterButton() {
        // All three conditions must hold; for example, a valid email and a valid password with the
        // switch off leave the button disabled.
        registerButton?.isEnabled = isValidEmail && isValidPassword && userAcceptedConditions
    }

    /**
     * Only empty fields are filled, so text the user has already typed is never overwritten;
     * setText fires the text watchers, which clear errors and update the button.
     */
    override fun updateViews() {
        if (!viewModel.registrationEmail.isNullOrBlank()) {
            if (editTextInputRegister?.text?.length == 0) {
                editTextInputRegister?.setText(viewModel.registrationEmail)
            }
        }

        if (!viewModel.registrationPassword.isNullOrBlank()) {
            // Blank stored passwords are skipped by the isNullOrBlank check above, so a password
            // made only of spaces is not restored.
            if (editTextInputPW?.text?.length == 0) {
                editTextInputPW?.setText(viewModel.registrationPassword)
            }
        }
    }
}
