/*
 * Shows a bottom sheet that lists video filter categories, lets the user select or clear all of
 * them, and confirms the choice. Callers open it through navToThis, which builds the fragment,
 * links the calling fragment as its target and posts a navigation event. The list data comes from
 * VideoDetailViewModel. The adapter reports taps back through onItemClick, which keeps the
 * select-all flag and the toggle label in step with the adapter. Confirming reports RESULT_OK to
 * the target fragment and then closes the sheet.
 */
package de.alvenor.videoapp.video.bottomsheets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment;
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent;
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor;
import de.alvenor.videoapp.global.navigation.PageProperties;
import de.alvenor.videoapp.global.navigation.ViewstatesFactory;
import de.alvenor.videoapp.video.adapters.VideoFilterBottomSheetAdapter;
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel;
import de.alvenor.videoapp.videoList.decorations.BottomSheetSpaceItemDecoration;

import java.util.ArrayList;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.koin.android.compat.ViewModelCompat;

public class VideoFilterBottomSheetFragment extends ARoundedBottomSheetDialogFragment implements VideoFilterBottomSheetAdapter.FilterBottomSheetInteractionHandler{

    private RecyclerView mRecyclerView;
    private Button mToggleButton;
    private VideoFilterBottomSheetAdapter mAdapter;
    private static final String VIDEO_LIST_ACCESSOR_KEY = "videoListAccessorKey";
    private IVideoListAccessor mVideoListAccessor;
    /**
     * Mirrors whether the adapter currently reports every filter as selected; it is first set in
     * onViewCreated, before any toggle click can read it.
     */
    private Boolean mIsSelectAll;
    private Button mVideoButton;

    /**
     * Resolved through Koin on the first getValue call, which happens in onViewCreated when the
     * adapter is built.
     */
    private final Lazy<VideoDetailViewModel> videodetailsViewModel = ViewModelCompat.viewModel(this,VideoDetailViewModel.class);

    /**
     * Passed as the target request code, so the calling fragment can tell this sheet's result
     * apart in onActivityResult.
     */
    public static final int REQUEST_CODE_SELECT_FILTER_VO = 2;

    /**
     * Both values go into the arguments bundle, but onCreate reads back only the accessor.
     */
    public static VideoFilterBottomSheetFragment newInstance(IVideoListAccessor videoListAccesor, PageProperties pageProperties ){
        VideoFilterBottomSheetFragment fragment = new VideoFilterBottomSheetFragment();
        Bundle args = new Bundle();
        args.putParcelable("pageProperties", pageProperties);
        args.putParcelable(VIDEO_LIST_ACCESSOR_KEY, videoListAccesor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The factory receives the initial filters and the accessor. The source fragment becomes the
     * target that later receives the result from updateIntent.
     */
    public static void navToThis(Fragment sourceFragment, IVideoListAccessor videoListAccesor, ArrayList<String> initialFilterVos ){
        Fragment fragment = ViewstatesFactory.Factory.makeFragment(ViewstatesFactory.ViewstateType.VideoFilterBottomSheet, initialFilterVos, videoListAccesor);
        fragment.setTargetFragment(sourceFragment, REQUEST_CODE_SELECT_FILTER_VO);
        // The navigation event is posted on the default EventBus, so whatever subscribes there
        // performs the actual fragment transaction.
        EventBus.getDefault().post(new NavigateToFragmentEvent(fragment, true, true));
    }


    public VideoFilterBottomSheetFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the accessor stays null.
        if (getArguments() != null) {
            mVideoListAccessor = getArguments().getParcelable(VIDEO_LIST_ACCESSOR_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_bottom_sheet, container, false);
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.closeButton).setOnClickListener((closeView -> {
            closeView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            dismiss();
        }));

        mToggleButton = view.findViewById(R.id.toggle_button);
        mToggleButton.setOnClickListener((view1 -> {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            onToggleBtnClick();
        }));

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new BottomSheetSpaceItemDecoration(getContext()));
        mRecyclerView.setClipChildren(false);
        mRecyclerView.setClipToPadding(false);
        mRecyclerView.setHasFixedSize(true);

        mVideoButton = view.findViewById(R.id.video_button);
        mVideoButton.setOnClickListener((view1 -> {
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            onVideoButtonClick();
        }));

        // The adapter gets the view model's filter categories and this fragment as its interaction
        // handler, so item taps call back into onItemClick.
        mAdapter = new VideoFilterBottomSheetAdapter(videodetailsViewModel.getValue().getFilterCategories(), this);
        mRecyclerView.setAdapter(mAdapter);

        // Syncs the flag with the adapter's initial selection, so the toggle shows the right label
        // on first display.
        mIsSelectAll = mAdapter.isSelected();
        updateToogleBtnText();
    }

    @Override
    public void onItemClick() {
        // After each item tap the flag is re-read from the adapter. Selecting the last unselected
        // filter therefore flips the toggle to its unselect-all label.
        mIsSelectAll = mAdapter.isSelected();
        updateToogleBtnText();
    }

    @Override
    public void onVideoButtonClick() {
        // The result is delivered to the target before dismiss, while this fragment still holds
        // its target reference.
        updateIntent();
        dismiss();
    }

    private void onToggleBtnClick(){
        // The flag is updated by hand here rather than re-read from the adapter, because the
        // adapter call just set every filter to the new state.
        if(mIsSelectAll){
            mAdapter.unselectAllFilterVOs();
            mIsSelectAll = false;
        }else{
            mAdapter.selectAllFilterVOs();
            mIsSelectAll = true;
        }
        updateToogleBtnText();
    }

    private void updateToogleBtnText(){
        // The label offers the opposite action: when everything is selected, the button offers to
        // unselect all.
        if(mIsSelectAll){
            mToggleButton.setText(getResources().getString(R.string.search_detail_unselect_all));
        }else{
            mToggleButton.setText(getResources().getString(R.string.search_detail_select_all));
        }
    }

    private void updateVideoButtonText(int selectedFilters, int allFilters){
        // For example, 3 of 5 filters gives "3/5", which is inserted into the apply-button string.
        // With 0 selected, the button is disabled.
        String filtersCount = selectedFilters + "/" + allFilters;
        mVideoButton.setText(String.format(getString(R.string.search_apply_button), filtersCount));
        mVideoButton.setEnabled(selectedFilters > 0);
    }

    private void updateIntent() {
        // Without a target fragment nothing is reported. The intent carries no extras, so the
        // target receives only the request code and RESULT_OK.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

}
