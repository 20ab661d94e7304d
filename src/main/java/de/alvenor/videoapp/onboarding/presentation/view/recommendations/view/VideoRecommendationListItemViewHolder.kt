/*
 * Binds one onboarding recommendation row, which is either a real video with a thumbnail, text and
 * a toggleable checkbox, or a skip entry. The video id decides which of the two areas is shown.
 * updateData gets a checkedItems map keyed by adapter position. It reads the map to restore the
 * checkbox and writes to it on each tap, so the checked state outlives view recycling. Taps go to
 * clickListener with the click source, the position, the video (or null for skip) and the new
 * checked state.
 */
package de.alvenor.videoapp.onboarding.presentation.view.recommendations.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.onboarding.presentation.view.common.adapter.RecommendationsVideosListAdapter

class VideoRecommendationListItemViewHolder(
	var clickListener: VideoRecommendationListItemClickListener?,
	itemView: View
) : RecyclerView.ViewHolder(itemView) {

	interface VideoRecommendationListItemClickListener {
		fun onClick(clickSource: RecommendationsVideosListAdapter.ItemClickSource, adapterPosition: Int, videoVO: FirestoreVideoVO?, checked: Boolean)
	}

	init {

		setOnItemClickListener(clickListener)
	}


	fun getContext(): Context {
		return itemView.context
	}

	/**
	 * Each of these getters calls findViewById on every access, so the lookups are repeated rather
	 * than cached.
	 */
	private val selectableArea: ConstraintLayout
		get() = itemView.findViewById(R.id.cl_selectable_area)
	private val skipArea: ConstraintLayout
		get() = itemView.findViewById(R.id.cl_skip_area)

	private val ivThumbnail: ImageView
		get() = itemView.findViewById(R.id.iv_image)
	private val ivCheck: CheckBox
		get() = itemView.findViewById(R.id.iv_check)
	private val tvVideoLength: TextView
		get() = itemView.findViewById(R.id.tv_video_length)
	private val tvLevel: TextView
		get() = itemView.findViewById(R.id.tv_video_level_title)
	private val tvStyle: TextView
		get() = itemView.findViewById(R.id.tv_video_style)
	private val tvTeacher: TextView
		get() = itemView.findViewById(R.id.tv_video_teacher)
	private val tvTitle: TextView
		get() = itemView.findViewById(R.id.tv_video_title)

	/**
	 * Resolves a fresh Drawable on each access and is used as both the loading placeholder and the
	 * error image.
	 */
	private val placeholder: Drawable?
		get() = AppCompatResources.getDrawable(getContext(), R.drawable.ic_placeholder_mein_ye)


	fun updateData(videoVO: FirestoreVideoVO, checkedItems: HashMap<Int, Boolean>) {
		// An id of -1 marks the "skip" entry instead of a real video
		if (videoVO.id.toInt() != -1) {
			Picasso.with(getContext())
				.load(videoVO.imageUrl)
				.placeholder(placeholder)
				.error(placeholder)
				.into(ivThumbnail)

			tvTitle.text = videoVO.title
			tvTeacher.text = videoVO.allTeacherString

			// For example, levels [1, 2] give "1-2". A lone -1 gives "-1", which is swapped for
			// the generic level string. Null levelNumbers stay null, fail the equals check and
			// show as an empty suffix.
			var levelDescription = videoVO.levelNumbers?.joinToString("-")
			if (levelDescription.equals("-1")) {
				levelDescription = getContext().getString(R.string.video_list_level)
			}
			tvLevel.text = "${getContext().getString(R.string.video_level_desc)}: ${levelDescription ?: ""}"
			// durationInMinutes is inserted into the resource's format pattern.
			tvVideoLength.text = String.format(itemView.context.getString(R.string.video_list_duration), videoVO.durationInMinutes)
			tvStyle.text = videoVO.allStyles
			// A position missing from the map shows as unchecked.
			ivCheck.isChecked = checkedItems[absoluteAdapterPosition] ?: false

			selectableArea.visibility = View.VISIBLE
			skipArea.visibility = View.GONE

			// This is reassigned on every bind, so a recycled row reports its current video. The
			// position is read when the click happens, not when the row is bound.
			selectableArea.setOnClickListener {
				ivCheck.isChecked = !ivCheck.isChecked
				checkedItems[absoluteAdapterPosition] = ivCheck.isChecked
				clickListener?.onClick(RecommendationsVideosListAdapter.ItemClickSource.SelectableItemView, absoluteAdapterPosition, videoVO, ivCheck.isChecked)
			}
		} else {
			selectableArea.visibility = View.GONE
			skipArea.visibility = View.VISIBLE

			// The skip entry reports no video and always passes false as the checked state.
			skipArea.setOnClickListener {
				clickListener?.onClick(RecommendationsVideosListAdapter.ItemClickSource.SkipItemView, absoluteAdapterPosition, null, false)
			}
		}
	}

	/**
	 * The click lambdas read this property when a click happens, so a new listener takes effect
	 * without a rebind.
	 */
	fun setOnItemClickListener(clickListener: VideoRecommendationListItemClickListener?) {
		this.clickListener = clickListener
	}
}
