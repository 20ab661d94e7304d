/*
 * A deprecated search result screen that reuses the video list fragment and adds filtering and
 * sorting. navToThis builds a video accessor for a category, has ViewstatesFactory.Factory_2
 * create the result list fragment, and posts a navigation event on the default EventBus.
 * newInstance stores the accessor and page properties as arguments. Each FilterVideosModelEvent
 * refetches the videos, re-sorts them and refreshes the adapter.
 */
package de.alvenor.videoapp.search;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent;
import de.alvenor.videoapp.global.helper.SortHelper;
import de.alvenor.videoapp.global.interfaces.INavigationBarPropsProvider;
import de.alvenor.videoapp.global.model.FilterVideosModel;
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor;
import de.alvenor.videoapp.global.model.videoListAccessor.VideoListAccessorFactory;
import de.alvenor.videoapp.global.model.vo.VideoSortVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;
import de.alvenor.videoapp.global.navigation.PageProperties;
import de.alvenor.videoapp.global.navigation.ViewstatesFactory;
import de.alvenor.videoapp.videoList.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class OldResultFragment extends VideoListFragment implements INavigationBarPropsProvider {

    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTION

    public static OldResultFragment newInstance(IVideoListAccessor videoListAccessor, PageProperties pageProperties) {

        OldResultFragment fragment = new OldResultFragment();

        // These string keys must match wherever the arguments are read back.
        Bundle args = new Bundle();
        args.putParcelable("videoListAccessorKey", videoListAccessor);
        args.putParcelable("pageProperties", pageProperties);

        fragment.setArguments(args);

        return fragment;
    }

    public static void navToThis(ArrayList<String> searchTerm, FirestoreCategoryVO categoryVO) {
		IVideoListAccessor videoListAccessor = VideoListAccessorFactory.getAccessorForCategory(categoryVO);
        // Creation goes through the view state factory with the ResultList type rather than
        // newInstance.
        Fragment searchResultFragment = ViewstatesFactory.Factory_2.makeFragment(ViewstatesFactory.ViewstateType.ResultList, searchTerm, videoListAccessor);

        // The navigation itself happens in whichever subscriber handles the event, not here.
        EventBus.getDefault().post(new NavigateToFragmentEvent(searchResultFragment, Boolean.valueOf(true), Boolean.valueOf(false)));
    }

    // ---------------------------------------------------------------------------------------------
    // OVERRIDES

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replaces the empty-state texts with search-specific ones after the base class has built
        // its views.
        mNoEntriesView.setNoEntriesHeadline(getString(R.string.search_filter_no_entries_headline));
        mNoEntriesView.setNoEntriesSubline(getString(R.string.search_filter_no_entries_subline));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterVideosModelEvent(FilterVideosModel.FilterVideosModelEvent event) {
        // A filter change triggers a fresh fetch, so results reflect the accessor's current data
        // rather than a cached list.
        mVideoListAccessor.fetchVideos().onSuccess((performVideoRequest) -> {
            applySortingAndFilter(performVideoRequest.getResult());
            // The success callback must return a value, and nothing uses its result.
            return null;
        });
    }

    @Override
    protected void applySortingAndFilter(List<FirestoreVideoVO> videoVOs) {
        VideoSortVO.SortTypes sortType = viewModel.getValue().getSortType();
        // The return value is not used, so the adapter receives the same list instance the sorter
        // was given.
        SortHelper.INSTANCE.sortVideos(videoVOs, sortType);

        videoListAdapter.updateData(viewModel.getValue(), videoVOs);

        // After data changes, the list scrolls back to the top.
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    protected void updateHeaderVisibility(List<FirestoreVideoVO> videoVOs) {
        // The videoVOs argument is ignored, so the bar stays visible even when there are no
        // results.
        filterAndSortBarView.setVisibility(View.VISIBLE);
    }

}
