package de.alvenor.videoapp.video.adapters;

import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the selectable filter entries of the video filter bottom sheet.
 */

public class VideoFilterBottomSheetAdapter extends RecyclerView.Adapter<VideoFilterBottomSheetAdapter.FilterBottomSheetListItemViewHolder> {

    // Interaction Handler for bottom sheet fragment part
    public interface FilterBottomSheetInteractionHandler {
        void onItemClick();
        void onVideoButtonClick();
    }

    //==============================================================================================
    // Members
    //==============================================================================================

    private List<SearchFilterListItemVO> mFilterVOs;
    private FilterBottomSheetInteractionHandler mInteractionHandler;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public VideoFilterBottomSheetAdapter(List<SearchFilterListItemVO> filterVOs, FilterBottomSheetInteractionHandler interactionHandler) {
        // The list is kept by reference, so selection flags are written directly into the caller's
        // VOs.
        mFilterVOs = filterVOs;
        mInteractionHandler = interactionHandler;
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    /**
     * Gets all selected ListItemVOs
     * @return ArrayList of SearchFilterListItemVO
     */
    public ArrayList<SearchFilterListItemVO> getSelectedFilterVOs(){

        // Keeps the adapter's order. An empty or unselected list returns an empty ArrayList.
        ArrayList<SearchFilterListItemVO> selected = new ArrayList<>();
        for (SearchFilterListItemVO itemVO: mFilterVOs) {
            if(itemVO.isSelected) selected.add(itemVO);
        }

        return selected;
    }

    /**
     * Selects all entries
     */
    public void selectAllFilterVOs(){

        for (SearchFilterListItemVO element : mFilterVOs) {
            element.isSelected = true;
        }

        // Rebinds every visible row so the checkboxes show the new flags.
        notifyDataSetChanged();
    }

    /**
     * Unselects all entries
     */
    public void unselectAllFilterVOs(){

        for (SearchFilterListItemVO element : mFilterVOs) {
            element.isSelected = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Loop through the set of given filters and report true if any is selected
     * @return Boolean
     */
    public Boolean isSelected() {
        // Returns false for an empty list.
        for (SearchFilterListItemVO element : mFilterVOs) {
            if (element.isSelected) {
                return true;
            }
        }
        return false;
    }

    //==============================================================================================
    // Adapter Overrides
    //==============================================================================================

    @Override
    public FilterBottomSheetListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filter_bottom_sheet_list_item, parent, false);

        return new FilterBottomSheetListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FilterBottomSheetListItemViewHolder holder, int position) {
        // A final copy so the anonymous listener can capture the holder.
        final FilterBottomSheetListItemViewHolder finalHolder = holder;

        holder.setFilterVO(mFilterVOs.get(position));

        // Here we take advantage of the Handler to handle user clicks
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                // Toggling the checkbox fires onCheckedChanged, which updates the VO. The handler
                // is therefore called after the flag has changed.
                finalHolder.mCheckbox.setChecked(!finalHolder.mCheckbox.isChecked());
                mInteractionHandler.onItemClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilterVOs.size();
    }

    //==============================================================================================
    // ViewHolder nested class
    //==============================================================================================

    /**
     * Holds the views of a filter entry and keeps its VO in sync with the checkbox
     */
    public static class FilterBottomSheetListItemViewHolder extends RecyclerView.ViewHolder implements CheckBox.OnCheckedChangeListener{
        private TextView mText;
        private CheckBox mCheckbox;
        private SearchFilterListItemVO mFilterVO;

        /**
         * Set references to views
         * @param itemView
         */
        public FilterBottomSheetListItemViewHolder(View itemView) {
            super(itemView);

            mText = (TextView) itemView.findViewById(R.id.button);
            mCheckbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // Registered once per holder. It writes to whichever VO is currently bound, so it
            // follows recycling.
            mCheckbox.setOnCheckedChangeListener(this);
        }

        /**
         * Set the ListItemVO to the item
         * @param filterVO
         */
        public void setFilterVO(SearchFilterListItemVO filterVO) {
            // Must be assigned before setChecked below, because setChecked triggers
            // onCheckedChanged. Otherwise the previous item's VO would receive this item's state.
            mFilterVO = filterVO;
            mText.setText(mFilterVO.name);

            // when an item gets reused we need to reset the checkbox
            mCheckbox.setChecked(mFilterVO.isSelected);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Also fires for the programmatic setChecked in setFilterVO, which just writes back
            // the same value.
            mFilterVO.isSelected = isChecked;
        }
    }
}
