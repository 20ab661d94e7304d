/*
 * Lets the user pick body parts for an onboarding health question by toggling image and label
 * pairs, storing each choice as an answer id in an activity-scoped view model. Each of the nine
 * parts is a trio of image, text and background view, matched to its answer because the
 * lower-cased answer slug contains a Constants.HealthKeys value. After the view is created, the
 * question is read back from the arguments, labels are filled from the answers, click listeners
 * are wired, and stored answers are replayed as selections. Every toggle goes through
 * setPartSelected, which updates the view model and then refreshes the next and extra buttons of
 * the hosting QAActivity.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.presentation.view.common.QABaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import java.util.Locale

class QAHealthFragment : QABaseFragment() {

    /**
     * Shared with the hosting activity, so answers stored here outlive this fragment and are
     * visible to the activity's other fragments.
     */
    val viewModel: OnboardingQuestionsViewModel by activityViewModels()
    /**
     * Set directly by createInstance and set again from the arguments in onViewCreated, so a
     * fragment the system recreates without createInstance still has it before any view setup
     * runs.
     */
    override lateinit var question: OnboardingQuestionVO


    companion object {
        private val TAG = QAHealthFragment::class.java.name

        /**
         * Builds the slide data from the question's headline and question text, then delegates to
         * the two-argument overload.
         */
        @JvmStatic
        fun createInstance(question: OnboardingQuestionVO): QAHealthFragment {
            val slideData = BasicSlideData(
                question.headline,
                question.question
            )
            return createInstance(slideData, question)
        }

        /**
         * Puts the question into the slide data's bundle under "DATA", which is the key
         * onViewCreated reads it back from.
         */
        @JvmStatic
        fun createInstance(
            slideData: BasicSlideData,
            question: OnboardingQuestionVO
        ): QAHealthFragment {
            val fragment = QAHealthFragment()
            val bundle = slideData.toBundle()
            bundle.putSerializable("DATA", question)
            fragment.question = question
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_qa_health


    /**
     * Refreshes the optional description and both activity buttons from the question and its
     * stored answers.
     */
    override fun updateViews() {
        setInitialSetupViews()
        handleNextButton()
        handleSecondaryButton()
    }

    private fun setInitialSetupViews() {
        val headTextView = view?.findViewById<TextView>(R.id.tv_subdescription)
        // With a null description the view keeps the visibility it has in the layout, and a
        // missing root view makes the whole call a no-op.
        question.description?.let {
            headTextView?.visibility = View.VISIBLE
            headTextView?.text = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the arguments lack "DATA", so only instances built by createInstance
        // are supported.
        question = arguments?.getSerializable("DATA") as OnboardingQuestionVO
        initView()
    }

    /**
     * Order matters: labels and listeners must exist before stored answers are replayed, and the
     * replay toggles each part from its unselected layout state.
     */
    private fun initView() {
        setupAnswers()
        setupListeners()
        setupPreSelection()
    }

    /**
     * Replays stored answer ids as selections, e.g. stored ids [5] whose answer slug contains the
     * neck key turn the neck trio on and call selectAnswer for 5 again with isSelected true.
     */
    private fun setupPreSelection() {
        val ivHead = requireView().findViewById<ImageView>(R.id.iv_head)
        val tvHead = requireView().findViewById<TextView>(R.id.tv_head)
        val viewHead = requireView().findViewById<View>(R.id.view_head)

        val ivNeck = requireView().findViewById<ImageView>(R.id.iv_neck)
        val tvNeck = requireView().findViewById<TextView>(R.id.tv_neck)
        val viewNeck = requireView().findViewById<View>(R.id.view_neck)

        val ivShoulder = requireView().findViewById<ImageView>(R.id.iv_shoulder)
        val tvShoulder = requireView().findViewById<TextView>(R.id.tv_shoulder)
        val viewShoulder = requireView().findViewById<View>(R.id.view_shoulder)

        val ivChest = requireView().findViewById<ImageView>(R.id.iv_chest)
        val tvChest = requireView().findViewById<TextView>(R.id.tv_chest)
        val viewChest = requireView().findViewById<View>(R.id.view_chest)

        val ivStomach = requireView().findViewById<ImageView>(R.id.iv_stomach)
        val tvStomach = requireView().findViewById<TextView>(R.id.tv_stomach)
        val viewStomach = requireView().findViewById<View>(R.id.view_stomach)

        val ivHip = requireView().findViewById<ImageView>(R.id.iv_hip)
        val tvHip = requireView().findViewById<TextView>(R.id.tv_hip)
        val viewHip = requireView().findViewById<View>(R.id.view_hip)

        val ivHand = requireView().findViewById<ImageView>(R.id.iv_hand)
        val tvHand = requireView().findViewById<TextView>(R.id.tv_hand)
        val viewHand = requireView().findViewById<View>(R.id.view_hand)

        val ivKnee = requireView().findViewById<ImageView>(R.id.iv_knee)
        val tvKnee = requireView().findViewById<TextView>(R.id.tv_knee)
        val viewKnee = requireView().findViewById<View>(R.id.view_knee)

        val ivLeg = requireView().findViewById<ImageView>(R.id.iv_leg)
        val tvLeg = requireView().findViewById<TextView>(R.id.tv_leg)
        val viewLeg = requireView().findViewById<View>(R.id.view_leg)

        // No stored answers (null) means nothing is preselected, and an id that appears twice is
        // toggled on and then off again.
        viewModel.getAnswers(question.questionId)?.forEach { answer ->
            val answerVO = question.answers.firstOrNull { it.answerId == answer }
            answerVO?.slug?.let { slug ->
                when {
                    // Branches are tried in order and only the first key the slug contains wins,
                    // so a slug containing two keys maps to the earlier part.
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HEAD.value) -> {
                        setPartSelected(ivHead, tvHead, viewHead, Constants.HealthKeys.HEAD.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.NECK.value) -> {
                        setPartSelected(ivNeck, tvNeck, viewNeck, Constants.HealthKeys.NECK.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.SHOULDER.value) -> {
                        setPartSelected(
                            ivShoulder,
                            tvShoulder,
                            viewShoulder,
                            Constants.HealthKeys.SHOULDER.value
                        )
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.CHEST.value) -> {
                        setPartSelected(ivChest, tvChest, viewChest, Constants.HealthKeys.CHEST.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.STOMACH.value) -> {
                        setPartSelected(
                            ivStomach,
                            tvStomach,
                            viewStomach,
                            Constants.HealthKeys.STOMACH.value
                        )
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HIP.value) -> {
                        setPartSelected(ivHip, tvHip, viewHip, Constants.HealthKeys.HIP.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HAND.value) -> {
                        setPartSelected(ivHand, tvHand, viewHand, Constants.HealthKeys.HAND.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.KNEE.value) -> {
                        setPartSelected(ivKnee, tvKnee, viewKnee, Constants.HealthKeys.KNEE.value)
                    }
                    slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.LEG.value) -> {
                        setPartSelected(ivLeg, tvLeg, viewLeg, Constants.HealthKeys.LEG.value)
                    }
                }
            }
        }
    }

    /**
     * Passes true to the activity's extra button only while no answer is stored for this question;
     * the cast throws if the host is not a QAActivity.
     */
    private fun handleSecondaryButton() {
        (activity as QAActivity).handleExtraButton(
            !viewModel.hasAnswer(question.questionId)
        )
    }

    /**
     * Passes whether this question has any stored answer, so the next button follows the current
     * selection.
     */
    private fun handleNextButton() {
        val hasAnswer = viewModel.hasAnswer(question.questionId)
        (activity as QAActivity).handleNextButton(hasAnswer)
    }

    /**
     * Copies each answer's label onto the text view of the body part whose key its slug contains;
     * answers matching no key are ignored.
     */
    private fun setupAnswers() {

        val tvHead = requireView().findViewById<TextView>(R.id.tv_head)
        val tvNeck = requireView().findViewById<TextView>(R.id.tv_neck)
        val tvShoulder = requireView().findViewById<TextView>(R.id.tv_shoulder)
        val tvChest = requireView().findViewById<TextView>(R.id.tv_chest)
        val tvStomach = requireView().findViewById<TextView>(R.id.tv_stomach)
        val tvHip = requireView().findViewById<TextView>(R.id.tv_hip)
        val tvHand = requireView().findViewById<TextView>(R.id.tv_hand)
        val tvKnee = requireView().findViewById<TextView>(R.id.tv_knee)
        val tvLeg = requireView().findViewById<TextView>(R.id.tv_leg)

        question.answers.forEach {
            // Every answer must have a non-null slug, otherwise this cast throws and the view
            // setup stops.
            val slug = it.slug as String
            when {
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HEAD.value) -> {
                    tvHead.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.NECK.value) -> {
                    tvNeck.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.SHOULDER.value) -> {
                    tvShoulder.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.CHEST.value) -> {
                    tvChest.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.STOMACH.value) -> {
                    tvStomach.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HIP.value) -> {
                    tvHip.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.HAND.value) -> {
                    // replace acts on every "Hand" in the label, not just the leading one, e.g.
                    // "Handgelenk" becomes "Hand-" on one line and "gelenk" on the next.
                    val label =
                        if (it.label.startsWith("Hand")) it.label.replace("Hand", "Hand-\n") else it.label
                    tvHand.text = label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.KNEE.value) -> {
                    tvKnee.text = it.label
                }
                slug.lowercase(Locale.ROOT).contains(Constants.HealthKeys.LEG.value) -> {
                    tvLeg.text = it.label
                }
            }
        }
    }

    /**
     * Toggles one body part and records the change; called from both the click listeners and the
     * preselection replay.
     */
    private fun setPartSelected(
        ivPart: ImageView,
        tvPart: TextView,
        viewPart: View,
        selectedSlug: String
    ) {

        val questionId = question.questionId
        // The image's current state is the source of truth, and the text and background views are
        // forced to match it, so the three never drift apart.
        val isSelected = !ivPart.isSelected
        ivPart.isSelected = isSelected
        tvPart.isSelected = isSelected
        viewPart.isSelected = isSelected

        // Takes the first answer whose slug contains the key and throws if none does, so every
        // part on screen needs a matching answer in the question.
        question.answers.first {
            (it.slug as String).lowercase(Locale.ROOT).contains(selectedSlug)
        }.let {
            val answerId = it.answerId
            val answers = viewModel.getAnswers(question.questionId) ?: emptyList()
            // Answers with the special ids -1 and -2 are cleared once a body part is chosen
            if (answers.contains(-1) || answers.contains(-2)) viewModel.clearAnswer(question.questionId)
            // Sends the alternative question's id along, or null when there is none; isSelected
            // decides whether the answer is added or removed.
            viewModel.selectAnswer(
                questionId,
                answerId,
                question.alternativeQuestion?.questionId,
                isSelected
            )
            // Buttons are refreshed after the view model changes, so they reflect the answer just
            // added or removed.
            handleSecondaryButton()
            handleNextButton()
        }


    }

    /**
     * Looks up the same view trios as setupPreSelection and binds one listener per part to both
     * its image and its text, so tapping either toggles the part while the background view gets no
     * listener.
     */
    private fun setupListeners() {
        val ivHead = requireView().findViewById<ImageView>(R.id.iv_head)
        val tvHead = requireView().findViewById<TextView>(R.id.tv_head)
        val viewHead = requireView().findViewById<View>(R.id.view_head)

        val ivNeck = requireView().findViewById<ImageView>(R.id.iv_neck)
        val tvNeck = requireView().findViewById<TextView>(R.id.tv_neck)
        val viewNeck = requireView().findViewById<View>(R.id.view_neck)

        val ivShoulder = requireView().findViewById<ImageView>(R.id.iv_shoulder)
        val tvShoulder = requireView().findViewById<TextView>(R.id.tv_shoulder)
        val viewShoulder = requireView().findViewById<View>(R.id.view_shoulder)

        val ivChest = requireView().findViewById<ImageView>(R.id.iv_chest)
        val tvChest = requireView().findViewById<TextView>(R.id.tv_chest)
        val viewChest = requireView().findViewById<View>(R.id.view_chest)

        val ivStomach = requireView().findViewById<ImageView>(R.id.iv_stomach)
        val tvStomach = requireView().findViewById<TextView>(R.id.tv_stomach)
        val viewStomach = requireView().findViewById<View>(R.id.view_stomach)

        val ivHip = requireView().findViewById<ImageView>(R.id.iv_hip)
        val tvHip = requireView().findViewById<TextView>(R.id.tv_hip)
        val viewHip = requireView().findViewById<View>(R.id.view_hip)

        val ivHand = requireView().findViewById<ImageView>(R.id.iv_hand)
        val tvHand = requireView().findViewById<TextView>(R.id.tv_hand)
        val viewHand = requireView().findViewById<View>(R.id.view_hand)

        val ivKnee = requireView().findViewById<ImageView>(R.id.iv_knee)
        val tvKnee = requireView().findViewById<TextView>(R.id.tv_knee)
        val viewKnee = requireView().findViewById<View>(R.id.view_knee)

        val ivLeg = requireView().findViewById<ImageView>(R.id.iv_leg)
        val tvLeg = requireView().findViewById<TextView>(R.id.tv_leg)
        val viewLeg = requireView().findViewById<View>(R.id.view_leg)

        // Each listener captures its own trio and key, so a tap only toggles that part and its
        // matching answer.
        val headListener = View.OnClickListener {
            setPartSelected(
                ivHead,
                tvHead,
                viewHead,
                Constants.HealthKeys.HEAD.value
            )
        }
        ivHead.setOnClickListener(headListener)
        tvHead.setOnClickListener(headListener)

        val neckListener = View.OnClickListener {
            setPartSelected(
                ivNeck,
                tvNeck,
                viewNeck,
                Constants.HealthKeys.NECK.value
            )
        }
        ivNeck.setOnClickListener(neckListener)
        tvNeck.setOnClickListener(neckListener)

        val shoulderListener = View.OnClickListener {
            setPartSelected(
                ivShoulder,
                tvShoulder,
                viewShoulder,
                Constants.HealthKeys.SHOULDER.value
            )
        }
        ivShoulder.setOnClickListener(shoulderListener)
        tvShoulder.setOnClickListener(shoulderListener)

        val chestListener = View.OnClickListener {
            setPartSelected(
                ivChest,
                tvChest,
                viewChest,
                Constants.HealthKeys.CHEST.value
            )
        }
        ivChest.setOnClickListener(chestListener)
        tvChest.setOnClickListener(chestListener)

        val stomachListener = View.OnClickListener {
            setPartSelected(
                ivStomach,
                tvStomach,
                viewStomach,
                Constants.HealthKeys.STOMACH.value
            )
        }
        ivStomach.setOnClickListener(stomachListener)
        tvStomach.setOnClickListener(stomachListener)

        val hipListener = View.OnClickListener {
            setPartSelected(
                ivHip,
                tvHip,
                viewHip,
                Constants.HealthKeys.HIP.value
            )
        }
        ivHip.setOnClickListener(hipListener)
        tvHip.setOnClickListener(hipListener)

        val handListener = View.OnClickListener {
            setPartSelected(
                ivHand,
                tvHand,
                viewHand,
                Constants.HealthKeys.HAND.value
            )
        }
        ivHand.setOnClickListener(handListener)
        tvHand.setOnClickListener(handListener)

        val kneeListener = View.OnClickListener {
            setPartSelected(
                ivKnee,
                tvKnee,
                viewKnee,
                Constants.HealthKeys.KNEE.value
            )
        }
        ivKnee.setOnClickListener(kneeListener)
        tvKnee.setOnClickListener(kneeListener)

        val legListener = View.OnClickListener {
            setPartSelected(
                ivLeg,
                tvLeg,
                viewLeg,
                Constants.HealthKeys.LEG.value
            )
        }
        ivLeg.setOnClickListener(legListener)
        tvLeg.setOnClickListener(legListener)
    }

}
