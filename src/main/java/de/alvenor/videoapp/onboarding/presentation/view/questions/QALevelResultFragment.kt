/*
 * Shows the user's computed onboarding level: a headline, a description filled from a string
 * template, and four level markers that are selected cumulatively. updateViews fetches the level
 * from the shared view model and, if there is one, passes it to setLevelVO. setLevelVO can also be
 * called directly; it stores the level and redraws the views. The level shown is the highest of 3,
 * 2 or 1 found in userLevel, and 0 if none of them is present.
 */
package de.alvenor.videoapp.onboarding.presentation.view.questions

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

class QALevelResultFragment : IntroBaseFragment() {

    private val viewModel: OnboardingQuestionsViewModel by activityViewModels()
    private lateinit var mLevelVO: LevelVO

    override fun getLayoutId(): Int = R.layout.fragment_qa_level_result

    override fun updateViews() {
        viewModel.getRegistrationUserLevel()?.let {
            setLevelVO(it)
        }
    }

    /**
     * initView finds its views through the nullable view, so calling this before the view exists
     * updates nothing visible. mLevelVO is lateinit and is first set here.
     */
    fun setLevelVO(levelVO: LevelVO) {
        mLevelVO = levelVO

        initView()
    }

    private fun initView() {

        val tvHeadline = view?.findViewById<TextView?>(R.id.tv_headline)
        val tvTitle = view?.findViewById<TextView?>(R.id.tv_level_name)
        tvHeadline?.text = mLevelVO.headline
        val tvLevel0 = view?.findViewById<TextView?>(R.id.tv_level_0)
        val tvLevel1 = view?.findViewById<TextView?>(R.id.tv_level_1)
        val tvLevel2 = view?.findViewById<TextView?>(R.id.tv_level_2)
        val tvLevel3 = view?.findViewById<TextView?>(R.id.tv_level_3)

        // Only level 3 has its own template, and levels 0 to 2 share the "all" template.
        var descriptionTemplate = getString(R.string.onboarding_qa_level_description_all)
        var level = 0

        // The highest level wins: a userLevel of [1, 3] gives level 3. A null userLevel, or one
        // with none of 1 to 3, leaves level 0.
        if (mLevelVO.userLevel?.contains(3) == true) {
            level = 3
            descriptionTemplate = getString(R.string.onboarding_qa_level_description_3)
        } else if (mLevelVO.userLevel?.contains(2) == true) {
            level = 2
        } else if (mLevelVO.userLevel?.contains(1) == true) {
            level = 1
        }

        // This is plain text replacement, not String.format. For example, level 2 with levelName
        // "Pro" turns every "%s" into "Pro" and every "%d" into "2". A null name becomes an empty
        // string.
        val description = descriptionTemplate
            .replace("%s", mLevelVO.levelName ?: "")
            .replace("%d", level.toString())

        tvTitle?.text = ViewUtils.getSpanned(description)

        // The markers fill up to the level: level 2 selects tv_level_0 to tv_level_2 and deselects
        // tv_level_3. Because level is always between 0 and 3, tv_level_0 is always selected.
        tvLevel0?.isSelected = level == 0 || level == 1 || level == 2 || level == 3
        tvLevel1?.isSelected = level == 1 || level == 2 || level == 3
        tvLevel2?.isSelected = level == 2 || level == 3
        tvLevel3?.isSelected = level == 3
    }

    companion object {
        private val TAG = QALevelResultFragment::class.java.name

        @JvmStatic
        @JvmOverloads
        fun createInstance(title: CharSequence? = null, description: CharSequence? = null): QALevelResultFragment {
            return createInstance(BasicSlideData(title, description))
        }

        @JvmStatic
        fun createInstance(slideData: BasicSlideData): QALevelResultFragment {
            val fragment = QALevelResultFragment()
            fragment.arguments = slideData.toBundle()
            return fragment
        }
    }
}
