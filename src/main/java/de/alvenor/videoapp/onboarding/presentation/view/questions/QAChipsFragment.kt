/*
 * Shows one onboarding question as a set of checkable chips, one per answer, and reports every
 * check change to the activity-scoped OnboardingQuestionsViewModel. createInstance puts the
 * question both in a field and in the arguments bundle under "DATA". onViewCreated reads it back
 * from the bundle, so the view is always built from the bundle copy. Each chip starts checked if
 * the view model already holds its answer id for this question. Every check change and every
 * onResume refreshes the host QAActivity's next button, which is enabled only while the view model
 * has an answer for this question.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import de.alvenor.videoapp.R
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QAChipsFragment : QABaseFragment(), CompoundButton.OnCheckedChangeListener {

    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    override lateinit var question: OnboardingQuestionVO

    override fun getLayoutId(): Int = R.layout.fragment_qa_chips

    override var showsAsOverlay: Boolean = true

    override fun updateViews() {

    }

    companion object {
        private val TAG = QAChipsFragment::class.java.name

        @JvmStatic
        fun createInstance(question: OnboardingQuestionVO): QAChipsFragment {
            return createInstance(
                BasicSlideData(question.headline, question.question),
                question
            )
        }

        @JvmStatic
        fun createInstance(slideData: BasicSlideData, question: OnboardingQuestionVO): QAChipsFragment {
            val fragment = QAChipsFragment()
            val arguments = slideData.toBundle()
            arguments.putSerializable("DATA", question)
            fragment.question = question
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring from arguments keeps the question after recreation, when the field set in
        // createInstance would be gone. The non-null cast throws if "DATA" is absent.
        question = arguments?.getSerializable("DATA") as OnboardingQuestionVO

        initView()
    }

    private fun initView() {

        view?.findViewById<TextView?>(R.id.tv_subdescription)?.text = question.description

        showChips()
    }

    override fun onResume() {
        super.onResume()
        handleNextButton()
    }

    private fun showChips() {

        val fblChipGroup = view?.findViewById<FlexboxLayout>(R.id.chip_group_qa)

        for (answer in question.answers) {
            // If the view model holds no answers for this question, the call returns null and the
            // chip starts unchecked.
            val isSelected = viewModel.getAnswers(question.questionId)?.contains(answer.answerId) ?: false
            val view = createAnswersChipView(answer.answerId, answer.label, isSelected)

            fblChipGroup?.run {
                removeView(view)
                addView(view)
            }
        }
    }

    private fun createAnswersChipView(viewId: Int, content: String, isChecked: Boolean = false): View {

        val layout = layoutInflater.inflate(R.layout.layout_qa_chip_item, null, false)
        layout.findViewById<Chip>(R.id.chip).apply {
            // The chip's id is the answer id, and onCheckedChanged reads it back as the answer to
            // select. Two answers with the same id would produce chips with the same id.
            id = viewId
            text = content
            isEnabled = true
            this.isChecked = isChecked
            setOnCheckedChangeListener(this@QAChipsFragment)
        }

        return layout
    }

    override fun onCheckedChanged(view: CompoundButton?, isSelected: Boolean) {

        // The sender is always a chip made by createAnswersChipView, so its id is the answer id. A
        // null view would make the cast throw.
        val answerId: Int = view?.id as Int
        val questionId: Int = question.questionId
        // This is null when the question has no alternative question. The view model receives it
        // either way.
        val alternativeQuestionId: Int? = question.alternativeQuestion?.questionId
        viewModel.selectAnswer(questionId, answerId, alternativeQuestionId, isSelected)

        handleNextButton()
    }

    private fun handleNextButton() {
        // The cast below requires this fragment to be hosted by QAActivity, and it throws
        // otherwise.
        val nextButtonEnabled = viewModel.hasAnswer(question.questionId)

        (activity as QAActivity).handleNextButton(nextButtonEnabled)
    }
}
