/*
 * Shows a checkable list of recommended videos during onboarding and keeps the chosen ids in the
 * activity-scoped view model's onboardingSelectedUserListVideoIds collection. onViewCreated reads
 * the id list from the arguments and assigns resultVideoIds, whose setter runs initView. initView
 * drops selections not in the new ids, fetches the videos asynchronously and fills the adapter on
 * the view's message queue. Every selection change re-evaluates whether QAActivity's next button
 * is enabled, so the fragment must be hosted by a QAActivity.
 */
package de.alvenor.videoapp.onboarding.presentation.view.recommendations

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.widget.EmptyRecyclerView
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.RecommendationsVideosListAdapter
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAActivity
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.userLists.views.decoration.BookmarkedVideosListDecoration
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import kotlin.LazyThreadSafetyMode
import org.koin.androidx.viewmodel.ext.android.getViewModel

class RecommendationVideosFragment : IntroBaseFragment() {

    private lateinit var verticalListDecoration: BookmarkedVideosListDecoration

    private val videosViewModel: VideosViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getViewModel()
    }

    /**
     * Activity-scoped, so the selection is shared with the host activity and outlives this
     * fragment's view.
     */
    val viewModel by activityViewModels<OnboardingQuestionsViewModel>()

    /**
     * Each assignment rebuilds the whole view, so it needs the view and verticalListDecoration to
     * exist first, or initView finds nothing or throws on the lateinit field.
     */
    var resultVideoIds: List<Int> = emptyList()
        set(value) {
            field = value
            initView()
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_qa_intro_recommendation
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before the assignment below, because the setter's initView call uses this
        // decoration.
        verticalListDecoration = BookmarkedVideosListDecoration(view.context)
        // A missing argument gives an empty list, which makes initView clear every stored
        // selection.
        resultVideoIds = (arguments?.getIntegerArrayList(ARG_VIDEOS_LIST) ?: arrayListOf())
    }

    override fun updateViews() {
        handleNextButton()
    }

    private fun initView() {
        val skipBtn = view?.findViewById<TextView>(R.id.skipButton)
        skipBtn?.visibility = View.GONE
        val videosListRecyclerView = view?.findViewById<EmptyRecyclerView>(R.id.videoListRecyclerView)
        videosListRecyclerView?.showProgressBar()
        // A checked row adds its video id and an unchecked row removes it; a null video only
        // re-evaluates the next button.
        val adapter = RecommendationsVideosListAdapter(object : RecommendationsVideosListAdapter.VideoRecommendationListItemClickListener {
            override fun onClick(adapterPosition: Int, videoVO: FirestoreVideoVO?, checked: Boolean) {
                videoVO?.let {
                    if (checked)
                        viewModel.onboardingSelectedUserListVideoIds.add(it.id)
                    else
                        viewModel.onboardingSelectedUserListVideoIds.remove(it.id)
                }
                handleNextButton()
                Log.d(TAG, "clicked pos $adapterPosition, checked: $checked, list= ${viewModel.onboardingSelectedUserListVideoIds.joinToString(",")}")
            }
        })
        // Confirming the skip dialog empties the selection before advancing, so no recommendations
        // carry over to the next slide.
        skipBtn?.setOnClickListener {
            GenericAlertDialogHelper.showOnboardingRecommendationsSkipDialog(
                getString(R.string.recommendation_videos_skip_dialog_title),
                getString(R.string.recommendation_videos_skip_dialog_body),
                null,
                getString(R.string.recommendation_videos_skip_dialog_btn_pos),
                getString(R.string.recommendation_videos_skip_dialog_btn_neg),
                requireContext(),
                object : GenericAlertDialogHelper.GenericDialogListener {
                    override fun onPositiveClicked() {
                        viewModel.onboardingSelectedUserListVideoIds.clear()
                        (activity as QAActivity).performUserGoesToNextSlide(this@RecommendationVideosFragment, true)
                    }
                }
                , true
            )
        }
        videosListRecyclerView?.let {
            // Removing before adding keeps repeated initView calls from stacking the same
            // decoration.
            it.removeItemDecoration(verticalListDecoration)
            it.addItemDecoration(verticalListDecoration)
            it.adapter = adapter
            it.setHasFixedSize(true)
        }
        // Pruning iterates over a copy so removal cannot disturb the iteration; with selection {3,
        // 7} and ids [7, 9], 3 is removed and 7 stays checked.
        if (resultVideoIds.isNotEmpty()) {
            //clean before fetch
            viewModel.onboardingSelectedUserListVideoIds.toList().forEach {
                val videoId = it.toInt()
                if (!resultVideoIds.contains(videoId))
                    viewModel.onboardingSelectedUserListVideoIds.remove(videoId)
            }
            videosViewModel.getVideosWithIds(requireContext(), resultVideoIds)
                .continueWith() {
                    // Posting to the view runs the UI update on its message queue; if the view is
                    // already gone, nothing is posted.
                    view?.post() {
                        // The fetch can finish after the fragment is detached, when touching its
                        // views or adapter is no longer valid.
                        if (!isAdded) return@post
                        adapter.submitList(it.result?.toMutableList())
                        // Re-checks rows for ids that survived the pruning above.
                        adapter.setCheckedItems(viewModel.onboardingSelectedUserListVideoIds)
                        skipBtn?.visibility = View.VISIBLE
                        videosListRecyclerView?.hideProgressBar()
                    }
                }
        } else {
            // With no recommended ids, no earlier selection may remain.
            viewModel.onboardingSelectedUserListVideoIds.clear()
            skipBtn?.visibility = View.VISIBLE
            videosListRecyclerView?.hideProgressBar()
        }
        // Runs at once with the pruned selection, before the asynchronous fetch delivers any rows.
        handleNextButton()
    }

    /**
     * Next is enabled only while at least one video is selected.
     */
    private fun handleNextButton() {
        (activity as QAActivity).handleNextButton(viewModel.onboardingSelectedUserListVideoIds.isNotEmpty())
    }

    companion object {
        const val ARG_VIDEOS_LIST = "VideosList"
        private val TAG = RecommendationVideosFragment::class.java.name
        @JvmStatic
        @JvmOverloads
        fun createInstance(
            title: CharSequence? = null,
            description: CharSequence? = null
        ): RecommendationVideosFragment {
            return createInstance(BasicSlideData(title, description))
        }

        @JvmStatic
        fun createInstance(slideData: BasicSlideData): RecommendationVideosFragment {
            val fragment = RecommendationVideosFragment()
            // Only the slide data is bundled here; the video id list under ARG_VIDEOS_LIST must be
            // added to the arguments separately.
            fragment.arguments = slideData.toBundle()
            return fragment
        }
    }
}
