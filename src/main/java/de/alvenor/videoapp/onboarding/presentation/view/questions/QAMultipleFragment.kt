/*
 * Shows one onboarding question whose answers can be picked several at a time, and records each
 * pick in the view model shared by the hosting activity. The question is carried in the fragment
 * arguments and read back when the view is created. From there it feeds both the answer list and
 * the description text. Every selection change, every resume and every updateViews call
 * recalculates whether the host activity's next button is enabled. updateViews also restores
 * earlier picks from the view model into the list.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.AnswersMultiSelectionAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.OnItemClickListener
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QAMultipleFragment : QABaseFragment() {

    companion object {
        private val TAG = QAMultipleFragment::class.java.name

        @JvmStatic
        fun createInstance(
            question: OnboardingQuestionVO
        ): QAMultipleFragment {
            // The question's headline and question text become the slide's title and description.
            return createInstance(
                BasicSlideData(question.headline, question.question),
                question
            )
        }

        @JvmStatic
        fun createInstance(
            slideData: BasicSlideData,
            question: OnboardingQuestionVO
        ): QAMultipleFragment {
            val fragment = QAMultipleFragment()
            val args = slideData.toBundle()
            // Storing the question under "DATA" lets onViewCreated restore it after the system
            // recreates the fragment; the direct assignment below only covers this freshly built
            // instance.
            args.putSerializable("DATA", question)
            fragment.question = question
            fragment.arguments = args
            return fragment
        }
    }

    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()

    lateinit var type: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The question is overwritten from the arguments, and the cast fails if "DATA" is absent,
        // so instances must be built through createInstance.
        question = arguments?.getSerializable("DATA") as OnboardingQuestionVO
        type = arguments?.getString("title", "") as String
        initView()
    }

    override fun onResume() {
        super.onResume()
        handleNextButton()
    }

    private fun initView() {
        val subDescription = view?.findViewById<TextView>(R.id.tv_subdescription)
        val answersList = view?.findViewById<RecyclerView>(R.id.rv_answers)

        // When the question has no description, the description view keeps the visibility set in
        // the layout.
        question.description?.let {
            subDescription?.isVisible = true
            subDescription?.text = it
        }

        val adapter = AnswersMultiSelectionAdapter(object : OnItemClickListener {
            // position indexes question.answers, the same list submitted to the adapter below, so
            // it maps a tapped row to its answerId.
            override fun onItemClicked(position: Int, isSelected: Boolean) {
                viewModel.selectAnswer(
                    question.questionId,
                    question.answers[position].answerId,
                    question.alternativeQuestion?.questionId,
                    isSelected
                )

                // Re-evaluating after every toggle keeps the button in step with the current
                // selection, including when an answer is deselected.
                handleNextButton()
            }
        })
        answersList?.adapter = adapter
        adapter.submitList(question.answers)
    }

    internal fun handleNextButton() {
        val qaActivity = activity as QAActivity

        // Default rule: the button depends only on whether the view model reports an answer for
        // this question.
        val resetProcess = Runnable {
            qaActivity.handleNextButton(viewModel.hasAnswer(question.questionId))
        }

        // on "praxis" slides an answer given in the overlay also enables the button
        qaActivity.currentSlide?.let {
            // The lowercase comparison makes the match case-insensitive, so a slide named
            // "Praxis-Intro" would also match.
            val name = qaActivity.getSlideName(it).lowercase()
            if (name.contains("praxis")) {
                qaActivity.handleNextButton(viewModel.hasAnswer(question.questionId) || viewModel.hasAnswer(qaActivity.lastSlideQuestionIdShownInOverlay))
            } else {
                resetProcess.run()
            }
        } ?: run {
            resetProcess.run()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_qa_multiple

    override lateinit var question: OnboardingQuestionVO

    override fun updateViews() {
        setupPreSelection()
        handleNextButton()
    }

    private fun setupPreSelection() {
        val answersList = view?.findViewById<RecyclerView>(R.id.rv_answers)

        // Nothing happens when the view model holds no answers for this question or when the list
        // holds another adapter type.
        val answers = viewModel.getAnswers(question.questionId)
        answers?.let {
            val adapter = answersList?.adapter
            if (adapter is AnswersMultiSelectionAdapter) {
                adapter.selectItems(it)
            }
        }
    }
}
