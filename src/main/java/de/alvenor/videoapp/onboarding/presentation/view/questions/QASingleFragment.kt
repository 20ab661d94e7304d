/*
 * A single-answer onboarding question page. Once the view exists, the question is read from the
 * arguments, and its answers go into a single-selection list. Each tap records the choice in the
 * activity-scoped view model and asks the hosting QAActivity to re-check the next button.
 * updateViews re-applies a stored selection. Because the view model is scoped to the activity,
 * answers outlive this page.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.AnswersSingleSelectionAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.OnItemClickListener
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QASingleFragment : QABaseFragment() {

    override lateinit var question: OnboardingQuestionVO
    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    override fun getLayoutId(): Int {
        return R.layout.fragment_qa_single
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read back from the arguments even though createInstance also sets the field, because a
        // fragment recreated by the system keeps only its arguments. The arguments must hold the
        // question under "DATA".
        question = arguments?.getSerializable("DATA") as OnboardingQuestionVO
        initView()
    }

    private fun initView() {
        val singleSelectionAdapter =
            AnswersSingleSelectionAdapter(object : OnItemClickListener {
                override fun onItemClicked(position: Int, isSelected: Boolean) {
                    // The position indexes question.answers, which is the same list submitted to
                    // the adapter, so list rows and answers line up. The alternative question id
                    // may be null.
                    viewModel.selectAnswer(question.questionId, question.answers.get(position).answerId, question.alternativeQuestion?.questionId, isSelected, false)
                    // notify pager activity and check if next button can be activated
                    handleNextButton()
                }
            })

        val rvAnswers: RecyclerView? = view?.findViewById(R.id.rv_answers)
        val subDescription: TextView? = view?.findViewById(R.id.tv_subdescription)
        rvAnswers?.adapter = singleSelectionAdapter
        // Without a description, the subdescription view keeps whatever visibility the layout
        // gives it.
        if (question.description != null) {
            subDescription?.visibility = View.VISIBLE
            subDescription?.text = question.description
        }
        singleSelectionAdapter.submitList(question.answers)
    }

    override fun updateViews() {
        handleNextButton()
        setupPreSelection()
    }

    /**
     * The stored answers are looked up by question id. Only the first stored value is passed on,
     * and -1 is passed when the stored list is empty. If the view model returns null, the adapter
     * is left untouched.
     */
    private fun setupPreSelection() {
        val rvAnswers: RecyclerView? = view?.findViewById(R.id.rv_answers)
        viewModel.getAnswers(question.questionId)?.let {
            (rvAnswers?.adapter as? AnswersSingleSelectionAdapter)?.selectItem(it.firstOrNull()
                ?: -1)
        }
    }

    /**
     * The host must be a QAActivity. The button is enabled exactly when the view model has an
     * answer for this question.
     */
    private fun handleNextButton() {
        (activity as QAActivity).handleNextButton(viewModel.hasAnswer(question.questionId))
    }

    companion object {

        private val TAG = QASingleFragment::class.java.name

        @JvmStatic
        fun createInstance(question: OnboardingQuestionVO): QASingleFragment {
            // The headline and the question text become the slide's title and description.
            return createInstance(BasicSlideData(question.headline, question.question), question)
        }

        @JvmStatic
        fun createInstance(
            slideData: BasicSlideData,
            question: OnboardingQuestionVO,
        ): QASingleFragment {
            val qaSingleFragment = QASingleFragment()
            val bundle = slideData.toBundle()
            bundle.putSerializable("DATA", question)
            // Set directly as well as stored in the bundle. onViewCreated later overwrites the
            // field with the bundle copy.
            qaSingleFragment.question = question
            qaSingleFragment.arguments = bundle
            return qaSingleFragment
        }
    }
}
