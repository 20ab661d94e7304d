package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.text.Spanned
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import de.alvenor.videoapp.R
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QAPostNameFragment : IntroBaseFragment() {

    /**
     * Scoped to the hosting activity, so all question fragments in the flow share one view model
     * instance.
     */
    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    private fun getTitleTextView() : TextView? = view?.findViewById<TextView>(R.id.title)
    private fun getDescriptionTextView(): TextView? = view?.findViewById<TextView>(R.id.description)

    override var title : String? = null
        set(value) {
            field = value
            // The value is stored in the field first; the TextView is only updated while the
            // fragment has a view, otherwise the safe call skips it silently.
            getTitleTextView()?.text = value
        }

    override var description : Spanned? = null
        set(value) {
            field = value
            // Same rule as the title: stored first, shown only if the view exists.
            getDescriptionTextView()?.text = value
        }



    override fun getLayoutId(): Int  = R.layout.fragment_qa_intro_post_name

    override fun updateViews() {}


    companion object {

        // Log tag
        private val TAG = QAPostNameFragment::class.java.name

        /**
         * Create a new instance of this class
         *
         * @param title Fragment title
         * @param description Fragment description
         * @return A new instance of this class
         */
        @JvmStatic
        @JvmOverloads
        fun createInstance(
            title: CharSequence? = null,
            description: CharSequence? = null
        ): QAPostNameFragment = createInstance(
            BasicSlideData(title, description)
        )

        /**
         * Create a new instance of this class
         *
         * @param slideData Slide data to store inside the fragment's bundle
         * @return A new instance of this class
         */
        @JvmStatic
        fun createInstance(slideData: BasicSlideData): QAPostNameFragment {
            val myFragment = QAPostNameFragment()
            // Kept in the arguments bundle so the framework restores it when the fragment is
            // recreated.
            myFragment.arguments = slideData.toBundle()
            return myFragment
        }
    }

}
