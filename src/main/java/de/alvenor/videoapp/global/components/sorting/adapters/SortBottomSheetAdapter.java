/*
 * Shows the available sort options as a checkable list and reports a tapped option to the supplied
 * listener. The selected sort type is fixed when the adapter is built. Each bound row compares its
 * option's sort type against it and styles itself as checked or unchecked through the view holder.
 * A tap does not change the selection inside the adapter, so a different checked row only shows
 * once a new adapter is created.
 */
package de.alvenor.videoapp.global.components.sorting.adapters;

import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.model.vo.VideoSortVO;

import java.util.ArrayList;

public class SortBottomSheetAdapter extends RecyclerView.Adapter<SortBottomSheetAdapter.SortBottomSheetListItemViewHolder> {

    private ArrayList<VideoSortVO> videoSortVOs;
    private VideoSortVO.SortBy selectedSortType;
    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onItemClick(VideoSortVO videoSortVO);
    }

    public SortBottomSheetAdapter(ArrayList<VideoSortVO> videoSortVOs, VideoSortVO.SortBy selectedSortType, OnClickListener onClickListener) {
        this.videoSortVOs = videoSortVOs;
        this.selectedSortType = selectedSortType;
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public SortBottomSheetAdapter.SortBottomSheetListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View lView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_bottom_sheet_list_item, parent, false);
        return new SortBottomSheetListItemViewHolder(lView);
    }

    @Override
    public void onBindViewHolder(@NonNull SortBottomSheetAdapter.SortBottomSheetListItemViewHolder holder, final int position) {

        final VideoSortVO videoSortVO = videoSortVOs.get(position);

        // The listener is attached on every bind and captures this row's item, so a recycled row
        // reports the option it currently shows.
        holder.itemView.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            onClickListener.onItemClick(videoSortVO);
        });

        // Options without a positive title resource get neither their text nor their checked style
        // updated.
        if (videoSortVO.getTitleRes() != null && videoSortVO.getTitleRes() > 0) {

            String titleReseText = holder.itemView.getContext().getString(videoSortVO.getTitleRes());
            // Exactly the rows whose sort type equals selectedSortType appear checked.
            holder.setSelected((videoSortVO.getSortType() == selectedSortType));
            holder.menuTileText.setText(titleReseText);
        }

    }

    @Override
    public int getItemCount() {
        return videoSortVOs.size();
    }

    /**
     * Looks up the title and checkbox views once per inflated row.
     */
    public static class SortBottomSheetListItemViewHolder extends RecyclerView.ViewHolder {

        private TextView menuTileText;

        private CheckBox checkBox;

        public SortBottomSheetListItemViewHolder(View itemView) {
            super(itemView);
            menuTileText = itemView.findViewById(R.id.bottom_menu_checkable_title);
            checkBox = itemView.findViewById(R.id.cb_checkbox);
        }

        /**
         * Both branches set the typeface, the colour and the checkbox, so a recycled row never
         * keeps the styling of its previous option.
         */
        public void setSelected(Boolean isSelected) {
            if (isSelected) {
                menuTileText.setTypeface(null, Typeface.BOLD);
                menuTileText.setTextColor(ContextCompat.getColor(menuTileText.getContext(), R.color.teal));
                checkBox.setChecked(true);
            }
            else {
                menuTileText.setTypeface(null, Typeface.NORMAL);
                menuTileText.setTextColor(ContextCompat.getColor(menuTileText.getContext(), R.color.grey_gold));
                checkBox.setChecked(false);
            }
        }

    }

}
