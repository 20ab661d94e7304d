/*
 * Collects the user's first name on an onboarding slide and stores it in the view model shared by
 * the hosting activity. The text field is validated on every keystroke and on every focus change.
 * An error message and a red box appear only for a non-empty name that FormValidationHelper
 * rejects. Pressing the keyboard's done action hides the keyboard and asks the host QAActivity to
 * move to the next slide. doSubmit is the step that writes the name into the view model, and
 * updateViews later refills an empty field from that stored value.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.FormValidationHelper
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QANameFragment : IntroBaseFragment() {
    companion object {
        private val TAG = QANameFragment::class.java.name

        @JvmStatic
        @JvmOverloads
        fun createInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
        ): QANameFragment {
            // The named arguments leave every other BasicSlideData field at its default.
            return createInstance(
                BasicSlideData(
                    title = title,
                    description = description
                )
            )
        }

        @JvmStatic
        fun createInstance(
            slideData: BasicSlideData,
        ): QANameFragment {
            val fragment = QANameFragment()
            // Only the slide's title and description go into the arguments; no question object is
            // attached.
            val args = slideData.toBundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun getLayoutId(): Int = R.layout.fragment_qa_intro_name

    /**
     * The view is looked up on each access, so this is null before the view exists or after it is
     * destroyed, and every use goes through a safe call.
     */
    private val nameTextInput: TextInputEditText?
        get() = view?.findViewById(R.id.et_name)

    private val nameTextInputLayout: TextInputLayout?
        get() = view?.findViewById(R.id.til_name)

    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    private fun initView() {
        nameTextInput?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Only the done action triggers navigation; any other editor action falls through
                // with no effect.
                EditorInfo.IME_ACTION_DONE -> {
                    KeyboardHelper.hideKeyboard(context, view)
                    view?.rootView?.requestFocus()
                    (activity as? QAActivity)?.run {
                        this.performUserGoesToNextSlide(this@QANameFragment)
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs after this listener.
            false
        }

        nameTextInput?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                handleError(validate())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

        })
        // The focus flag is ignored, so validation runs both when the field gains focus and when
        // it loses it.
        nameTextInput?.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            handleError(validate())
        }
    }

    private fun handleError(error: String?) {
        nameTextInputLayout?.let {
            // A null error hides the message and restores the white box; any message turns the box
            // red.
            it.isErrorEnabled = error != null
            error?.let { message ->
                it.error = message
                it.boxBackgroundColor = resources.getColor(R.color.rusty_red_error)
            } ?: run {
                it.error = null
                it.boxBackgroundColor = resources.getColor(R.color.white)
            }
        }
    }

    private fun isValidName(): Boolean {
        val name = nameTextInput?.text?.toString()?.trim()
        return FormValidationHelper.isValidName(name)
    }

    private fun validate(): String? {
        // Emptiness is judged on the raw text while isValidName trims it, so a field holding only
        // spaces counts as non-empty and is passed to FormValidationHelper.
        val isNameEmpty = nameTextInput?.text?.length == 0
        return when {
            // An empty field yields null, so no error appears before the user types and doSubmit
            // accepts it; for example, text "" gives isNameEmpty true and no message.
            !isValidName() && !isNameEmpty -> getString(R.string.error_signup_validation_invalid_name_message)
            else -> null
        }
    }

    /**
     * When validation fails, the error is shown and false is returned without saving; otherwise
     * the text is stored and true is returned.
     */
    fun doSubmit(): Boolean {
        if (validate() != null) {
            handleError(getString(R.string.error_signup_validation_invalid_name_message))
            return false
        }

        // The raw text is stored, including any surrounding spaces that validation trimmed away.
        viewModel.registrationFirstName = nameTextInput?.text.toString()
        return true
    }

    override fun updateViews() {
        // Refilling is skipped when nothing has been stored, and the next check skips it when the
        // field already holds text, so the user's current input is never overwritten.
        if (viewModel.registrationFirstName.isBlank()) {
            return
        }

        if (nameTextInput?.text.toString().isNotEmpty()) {
            return
        }

        nameTextInput?.setText(viewModel.registrationFirstName)
    }
}
