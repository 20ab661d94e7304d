/*
 * Shows a lost-password form with one email field and a looping wave animation, and submits the
 * address through OnboardingViewModel. The field's validity is cached in isValidEmail, which
 * validate writes on each text change and on focus loss, and which updateResetButton reads to
 * enable the reset button. On submit the button is locked and a loader shown until the view-model
 * task ends. Success hides the form group and swaps the title and copy text for the success
 * strings, while failure shows a readable error. The wave's current frame is kept in
 * LottieAnimationModel, so the animation continues from the same spot across pause and resume.
 */
package de.alvenor.videoapp.auth.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.extensions.hideLoader
import de.alvenor.videoapp.global.extensions.setError
import de.alvenor.videoapp.global.extensions.showLoader
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class LostPasswordFragment : ABaseFragment() {

    private val viewModel: OnboardingViewModel by viewModel()

    /**
     * Starts false, so the reset button stays disabled until a valid address has been seen by
     * validate or by the prefill in setupInputFields.
     */
    private var isValidEmail = false

    /**
     * Null when newInstance got no email, because the key is then never put into the arguments.
     */
    private val email: String?
        get() = arguments?.getString(KEY_EMAIL)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lost_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupWaveAni()
        setupInputFields()
        setupButtons()
        // Runs after setupInputFields, so the button reflects a prefilled address as well as the
        // initial empty state.
        updateResetButton()
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<LottieAnimationView>(R.id.lottie_wave).apply {
            // Restores the frame that the update listener last stored, so the wave resumes where
            // it was paused.
            frame =LottieAnimationModel.waveFrame
            resumeAnimation()
        }
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<LottieAnimationView>(R.id.lottie_wave).apply {
            pauseAnimation()
        }
    }

    override fun getNavigationBarTitle(context: Context): String {
        return context.getString(R.string.onboarding_lost_password_title)
    }

    private fun setupWaveAni() {
        requireView().findViewById<LottieAnimationView>(R.id.lottie_wave).let { lottie ->
            if (lottie.composition != null) {
                // When the view already has a composition, setup is skipped, so a second update
                // listener is never added to the same view.
                return
            }

            // With no composition loaded in the shared model, nothing is set up and the wave view
            // stays empty.
            LottieAnimationModel.getWaveComposition()?.let { comp ->
                (lottie).apply {
                    setComposition(comp)
                    // Each animation frame is written back to the shared model, so onResume and
                    // later setups start from it.
                    addAnimatorUpdateListener {
                        (lottie).apply {
                            LottieAnimationModel.waveFrame = frame
                        }
                    }
                    repeatMode = ValueAnimator.RESTART
                    frame = LottieAnimationModel.waveFrame
                    resumeAnimation()
                }
            }
        }
    }

    private fun setupInputFields() {
        val emailTextInputLayout = requireView().findViewById<TextInputLayout>(R.id.emailTextInputLayout)
        val emailTextInput = requireView().findViewById<TextInputEditText>(R.id.emailTextInput)
        val root = requireView().findViewById<View>(R.id.root)

        emailTextInputLayout.isEndIconVisible = false

        emailTextInput.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // While typing, only the check icon and the button are updated and no error
                    // text is set, so the message does not flicker on every keystroke. It appears
                    // on focus loss.
                    val validationError = this@LostPasswordFragment.validate(this@apply)
                    emailTextInputLayout.isEndIconVisible = isValidEmail && validationError == null
                    updateResetButton()
                }
            })

            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    val validationError = this@LostPasswordFragment.validate(this)
                    emailTextInputLayout.isEndIconVisible = isValidEmail && validationError == null
                    // A null result clears an earlier message, for example after the field was
                    // emptied or corrected.
                    emailTextInputLayout.setError(validationError)
                    updateResetButton()
                }
            }

            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        KeyboardHelper.hideKeyboard(this@LostPasswordFragment.context, this@LostPasswordFragment.view)
                        // Moving focus to root fires the focus-change listener above, so pressing
                        // Done also shows the validation error. Returning false leaves the editor
                        // action to its default handling as well.
                        root.requestFocus()
                    }
                }

                return@setOnEditorActionListener false
            }
        }

        // Prefill: the address is put into the field and checked with the same trimmed test, so a
        // valid one enables the button at once.
        email?.let {
            emailTextInput.setText(it, TextView.BufferType.EDITABLE)
            isValidEmail = FormValidationHelper.isValidEmail(emailTextInput.text?.toString()?.trim())
            updateResetButton()
        }
    }

    // Returns an error message for a non-empty invalid email, otherwise null
    private fun validate(textInput: TextInputEditText): String? =
            requireView().findViewById<TextInputEditText>(R.id.emailTextInput)
                    .let {
                        // The check uses the trimmed text, but the message depends on the raw
                        // text. An empty field gives isValidEmail false and no message, while an
                        // entry of only spaces is not empty and so gets the message. A null text
                        // also gets the message, because isEmpty() then yields null, which is not
                        // true.
                        isValidEmail = FormValidationHelper.isValidEmail(it.text?.toString()?.trim())
                        if (!isValidEmail && it.text?.isEmpty() != true) {
                            getString(R.string.error_signup_validation_invalid_email_message)
                        } else {
                            null
                        }
                    }

    private fun setupButtons() {
        val resetButton = requireView().findViewById<Button>(R.id.resetButton)
        val emailTextInput = requireView().findViewById<TextInputEditText>(R.id.emailTextInput )
        val formGroup = requireView().findViewById<Group>(R.id.formGroup)
        val title = requireView().findViewById<TextView>(R.id.title)
        val copyText = requireView().findViewById<TextView>(R.id.copytext)

        resetButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Disabling the button and showing the loader block repeat submits while the request
            // runs.
            disableUI()
            viewModel.getLostPassword(emailTextInput.text.toString())
                    .continueWith {
                        // Runs for both outcomes: the button is re-enabled before either branch,
                        // also after success, when the form group is already hidden.
                        enableUI()
                        if (!it.isFaulted) {
                            formGroup.visibility = View.GONE

                            title.text = getString(R.string.onboarding_lost_password_title_success)
                            copyText.text = getString(R.string.onboarding_lost_password_subline_success)

                            // Clears any error left by an earlier failed attempt.
                            setError(null)
                        } else {
                            setError(it.error.getReadableMessage())
                        }
                    }
        }
    }

    private fun updateResetButton() {
        val resetButton = requireView().findViewById<Button>(R.id.resetButton)
        // Follows only the cached validity, not whether an error message is currently shown.
        resetButton.isEnabled = isValidEmail
    }

    private fun disableUI() {
        requireView().findViewById<Button>(R.id.resetButton).isEnabled = false
        showLoader()
    }

    private fun enableUI() {
        requireView().findViewById<Button>(R.id.resetButton).isEnabled = true
        hideLoader()
    }

    companion object {
        const val KEY_EMAIL = "key.email"
        /**
         * The page properties are stored under "pageProperties", and the email only when it is
         * non-null.
         */
        fun newInstance(email: String?, pageProperties: PageProperties): LostPasswordFragment {
            return LostPasswordFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                    if (email != null) {
                        putString(KEY_EMAIL, email)
                    }
                }
            }
        }

        fun navToThis(email: String? = null) {
            // The screen is pushed onto the back stack as a full page. The optional email is
            // passed on for prefilling.
            EventBus.getDefault().post(NavigateToFragmentEvent(ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.LostPassword, null, email), true, false))
        }
    }
}
