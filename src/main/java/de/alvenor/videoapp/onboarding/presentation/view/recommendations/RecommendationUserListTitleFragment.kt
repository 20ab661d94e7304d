/*
 * An onboarding slide that collects a title for the user's list in one text field and stores it on
 * the activity-scoped view model. The factory methods pack the title and description into
 * BasicSlideData and pass them as fragment arguments. When the keyboard's done action is pressed,
 * the slide hides the keyboard and calls the hosting QAActivity's performUserGoesToNextSlide.
 * doSubmit validates the field, shows or clears the error on the input layout, and saves the text
 * only when validation passes.
 */
package de.alvenor.videoapp.onboarding.presentation.view.recommendations

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.activityViewModels
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAActivity
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class RecommendationUserListTitleFragment : IntroBaseFragment() {

    companion object {
        private val TAG = RecommendationUserListTitleFragment::class.java.name

        @JvmStatic
        @JvmOverloads
        fun createInstance(title: CharSequence? = null,
                           description: CharSequence? = null): RecommendationUserListTitleFragment {
            // Delegates to the BasicSlideData overload so both paths build the arguments the same
            // way, and @JvmOverloads gives Java callers zero-, one- and two-argument forms.
            return createInstance(BasicSlideData(title, description))
        }

        @JvmStatic
        fun createInstance(slideData: BasicSlideData): RecommendationUserListTitleFragment {
            val fragment = RecommendationUserListTitleFragment()
            fragment.arguments = slideData.toBundle()
            return fragment
        }
    }

    /**
     * activityViewModels shares one instance with the hosting activity and its fragments, so the
     * saved title outlives this slide.
     */
    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    /**
     * Both lookups return null before the view exists or after it is destroyed, which is why every
     * caller uses safe calls.
     */
    private fun getUserListTitleTextInput() = view?.findViewById<TextInputEditText>(R.id.et_user_list_title)
    private fun getNameTextInputLayout() = view?.findViewById<TextInputLayout>(R.id.til_user_list_title)

    override fun getLayoutId(): Int {
        return R.layout.fragment_qa_intro_user_list_title
    }

    override fun updateViews() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        getUserListTitleTextInput()?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardHelper.hideKeyboard(context, view)
                view?.rootView?.requestFocus()
                (activity as? QAActivity)?.performUserGoesToNextSlide(this)
            }
            // Returning false leaves the event unconsumed, so the editor's default handling of the
            // action still runs.
            false
        }

    }

    private fun handleError(error: String?) {
        // The error is enabled only for a non-null message and disabled otherwise, so the error
        // area and the box colour below always change together.
        getNameTextInputLayout()?.isErrorEnabled = error != null
        if (error != null) {
            getNameTextInputLayout()?.error = error
            getNameTextInputLayout()?.setBoxBackgroundColor(resources.getColor(R.color.rusty_red_error))
        } else {
            getNameTextInputLayout()?.error = null
            getNameTextInputLayout()?.setBoxBackgroundColor(resources.getColor(R.color.white))
        }
    }

    private fun validate(): String? {
        val text = getUserListTitleTextInput()?.text
        // A null text, as when there is no view, is not counted as empty, so validation passes in
        // that case.
        if (text?.isEmpty() == true) {
            return getString(R.string.error_signup_validation_invalid_name_message)
        }
        return null
    }

    /**
     * Returns false and shows the error when the field is empty; otherwise it clears the error,
     * copies the text into the view model and returns true.
     */
    fun doSubmit(): Boolean {
        val error = validate()
        if(error != null) {
            handleError(error)
            return false
        } else {
            handleError(null)
            val userListTitleTextInput = getUserListTitleTextInput()
            viewModel.onboardingUserListTitle = userListTitleTextInput?.text.toString()
        }
        return true
    }
}
