/*
 * Shows the "my videos" lists as a VideoListFragment whose empty-state view is tailored to the
 * list's category type. newInstance stores the accessor, category type and optional page
 * properties in the arguments, and navToThis builds the fragment through ViewstatesFactory and
 * posts it on the default EventBus as a NavigateToFragmentEvent. initViews reads the category type
 * back from the arguments to pick the icon, texts and button action for the empty state. It runs
 * once on view creation and again in onResume after each profile load that is not faulted. A
 * DataUpdateSuccessEvent reloads the category's videos and, while the fragment is still added,
 * replaces this screen with a fresh copy built from the second result's category.
 */
package de.alvenor.videoapp.myAlvenor

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button

import androidx.appcompat.content.res.AppCompatResources

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.events.DataUpdateSuccessEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.myAlvenor.models.MyVideosDataView
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import de.alvenor.videoapp.myprofile.presentation.view.QAYogaProfileActivity
import de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
import de.alvenor.videoapp.videoList.VideoListFragment
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MyVideosListFragment : VideoListFragment() {

    companion object {

        fun newInstance(videoListAccessor: IVideoListAccessor, pageProperties: PageProperties?, categoryType: String?): MyVideosListFragment {

            val fragment = MyVideosListFragment()

            val bundle = Bundle()
            // The accessor must also implement Parcelable, or this cast throws ClassCastException.
            bundle.putParcelable("videoListAccessorKey", videoListAccessor as Parcelable)
            bundle.putString("videoCategoryTypeKey", categoryType)
            // Page properties are stored only when present, so reading the "pageProperties" key
            // later yields null when none were given.
            if (pageProperties != null) {
                bundle.putParcelable("pageProperties", pageProperties)
            }

            fragment.arguments = bundle

            return fragment
        }


        fun navToThis(pageProperties: PageProperties?, categoryVO: FirestoreCategoryVO) {

            val categoryAccessor = VideoListAccessorFactory.getAccessorForCategory(categoryVO)

            val fragment = ViewstatesFactory.makeFragment(
                    ViewstatesFactory.ViewstateType.MyVideosList,
                    pageProperties?.breadcrumb,
                    categoryAccessor)

            // The fragment is only handed to whatever receives navigation events; this method does
            // not touch a fragment manager itself.
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false, true))
        }
    }

    private val viewModel: VideosViewModel by viewModel()
    private val yogaProfileViewModel: YogaProfileViewModel by viewModel()
    private val myAlveNorViewModel: MyAlveNorViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {

        // Missing arguments leave this null, which keeps all the favourites defaults below.
        var videoCategoryType: String? = null
        arguments?.let { bundle ->
            videoCategoryType = bundle.getString("videoCategoryTypeKey")
        }

        // default values
        var drawableRes: Int = R.drawable.ic_video_favouritenlisten_big
        var headline: String = getString(R.string.my_videos_no_entries_headline_favouritenlisten)
        var subline: String = getString(R.string.my_videos_no_entries_subline_favouritenlisten)
        var noEntriesButtonText: String = getString(R.string.my_videos_no_enteries_button)

        // An unknown or null type falls through and keeps the defaults. For example, "RatedGood"
        // switches to the rating icon and texts but keeps the generic button text.
        videoCategoryType?.let { categoryType ->
            when (categoryType) {
                "LatestVideos" -> {
                    drawableRes = R.drawable.ic_video_last_seen_big
                    headline = getString(R.string.my_videos_no_entries_headline_default)
                    subline = getString(R.string.my_videos_no_entries_subline_default)
                    noEntriesButtonText = getString(R.string.my_videos_no_enteries_button)
                }
                "RatedGood" -> {
                    drawableRes = R.drawable.ic_video_rated_good_big
                    headline = getString(R.string.my_videos_no_entries_headline_rating)
                    subline = getString(R.string.my_videos_no_entries_subline_rating)
                    noEntriesButtonText = getString(R.string.my_videos_no_enteries_button)
                }
                "Recommended" -> {
                    drawableRes = R.drawable.ic_video_recommendations_big
                    headline = getString(R.string.my_videos_no_entries_headline_recommendations)
                    subline = getString(R.string.my_videos_no_entries_subline_recommendations)
                    noEntriesButtonText = getString(R.string.my_videos_no_enteries_proposed_button)
                }
            }
        }

        // If mNoEntriesView is null, none of the empty-state settings are applied.
        mNoEntriesView?.noEntriesIcon = AppCompatResources.getDrawable(requireContext(), drawableRes)
        mNoEntriesView?.noEntriesHeadline = headline
        mNoEntriesView?.noEntriesSubline = subline
        mNoEntriesView?.findViewById<Button>(R.id.button)?.let { button ->
            button.text = noEntriesButtonText

            // the recommendations button opens QAYogaProfileActivity, all others show the video categories
            button.setOnClickListener {
                // The action is chosen by comparing the button's text, so only the "Recommended"
                // type, the one case that sets the proposed-button text, opens the profile
                // activity. This works only while the two button strings differ.
                if (button.text != getString(R.string.my_videos_no_enteries_proposed_button)) {
                    viewModel.showVideoCategoriesScreen(pageProperties?.breadcrumb)
                } else {
                    switchToQASingleActivity()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()

        loadData()
    }

    /**
     * EventBus delivers this only while the instance is registered as a subscriber.
     */
    @Subscribe
    @Suppress("unused")
    fun onDataUpdatedEvent(event: DataUpdateSuccessEvent) {

        val category = myAlveNorViewModel.myYECategoryVo

        category?.subcategories?.let { subcategories ->
            myAlveNorViewModel.getAllVideosOfCategories(context, subcategories)
                .onSuccess {
                    // Only the second entry's category is used; with fewer than two results, or a
                    // non-MyVideosDataView entry, getOrNull or the safe cast yields null and
                    // nothing happens.
                    val result = it.result
                    (result.getOrNull(1) as? MyVideosDataView)?.categoryVO?.let { categoryVO ->

                        if (isAdded) {

                            // pop this list without animation and show it again
                            val activity = activity as? MainActivity
                            // Animation is turned off before the back press so that popping this
                            // screen and pushing its replacement look like an in-place refresh. It
                            // is turned back on only after navToThis has posted the event.
                            activity?.let { main ->
                                main.mNavigationHandler?.disableFragmentAnimation = true
                                main.onBackPressed()
                            }

                            // The new fragment gets the current page properties' breadcrumb and an
                            // accessor built from the category of the second result.
                            navToThis(pageProperties, categoryVO)
                            activity?.let { main ->
                                main.mNavigationHandler?.disableFragmentAnimation = false
                            }
                        }
                    }

                }
        }
    }

    private fun loadData() {
        setIsLoading(true)
        // The spinner stays on until the profile task completes.
        yogaProfileViewModel.getMyProfile()
            .onSuccess { profileTask ->

                if (!profileTask.isFaulted) {

                    // we got data, reinit views
                    initViews()
                }
                // This runs for faulted tasks too, so the spinner is always cleared once the task
                // finishes.
                setIsLoading(false)
            }
    }

    //region UI

    fun setIsLoading(value: Boolean) {
        // view is null once the view is destroyed, and then this call does nothing.
        val loadingDisplayView = this@MyVideosListFragment.view?.findViewById<LoadingDisplayView>(R.id.loading_display_view)
        loadingDisplayView?.setLoading(value)
    }

    private fun switchToQASingleActivity() {

        // Activity is used as the context because overridePendingTransition is an Activity method;
        // if the fragment is detached, nothing starts.
        val context = activity

        context?.let { ctx ->
            startActivity(Intent(ctx, QAYogaProfileActivity::class.java))
            // overridePendingTransition is deprecated on newer API levels. The new activity slides
            // in from the right while the current one holds in place.
            @Suppress("DEPRECATION")
            ctx.overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place)
        }
    }


    //endregion
}
