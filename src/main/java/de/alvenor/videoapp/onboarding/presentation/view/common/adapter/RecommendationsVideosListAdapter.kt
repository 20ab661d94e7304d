/*
 * Lists recommended videos with a checkbox on each row and hides the favourite and download
 * buttons. Tapping the card or the checkbox toggles the check, stores it by position in
 * checkedItems, and reports the position, video and state to the optional listener.
 * setCheckedItems turns video ids into positions using the current data and rebuilds that map.
 * submitList passes a copy of the list to the base class.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.adapter

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

class RecommendationsVideosListAdapter(val clickListener: VideoRecommendationListItemClickListener?) :
  BaseVideoListAdapter<VideoListItemViewHolder>(FirestoreCategoryVO.Type.Recommended) {

  interface VideoRecommendationListItemClickListener {
    fun onClick(
      adapterPosition: Int,
      videoVO: FirestoreVideoVO?,
      checked: Boolean
    )
  }

  /**
   * Keyed by adapter position, not video id; a missing entry means unchecked.
   */
  private val checkedItems = HashMap<Int, Boolean>()

  /**
   * These fields are overwritten on every create and bind, so they point at the last row handled;
   * each bind looks them up again from its own holder before using them.
   */
  private var rootView: View? = null
  private var favButton: ImageButton? = null
  private var downloadButton: ImageButton? = null
  private var checkBox: CheckBox? = null

  override fun onCreateViewHolder(
    viewGroup: ViewGroup,
    viewType: Int
  ): VideoListItemViewHolder {
    val layoutInflater = LayoutInflater.from(viewGroup.context)
    val v = layoutInflater
      .inflate(R.layout.layout_video_list_item, viewGroup, false)
    val viewHolder: VideoListItemViewHolder = getViewHolderForCategory(v) as VideoListItemViewHolder

    rootView = viewHolder.itemView.findViewById(R.id.cv_root)
    favButton = viewHolder.itemView.findViewById(R.id.favButton)
    downloadButton = viewHolder.itemView.findViewById(R.id.downloadButton)

    checkBox = viewHolder.itemView.findViewById<CheckBox>(R.id.checkBox)
      ?.also { (it.parent as? View)?.visibility = View.VISIBLE }

    return viewHolder
  }

  override fun onBindViewHolder(
    holder: VideoListItemViewHolder,
    position: Int
  ) {
    val videoVO = getDataForAdapterPosition(position)
    // When there is no data, the row shows its loading state, but its checkbox is still bound for
    // that position.
    if (videoVO == null) {
      holder?.setLoading(true)
    } else {
      holder?.setLoading(false)
      holder?.updateData(videoVO)
    }
    val checked = checkedItems[position] ?: false
    rootView = holder.itemView.findViewById(R.id.cv_root)
    favButton = holder.itemView.findViewById(R.id.favButton)
    downloadButton = holder.itemView.findViewById(R.id.downloadButton)
    checkBox = holder.itemView.findViewById(R.id.checkBox)
    favButton?.visibility = View.GONE
    downloadButton?.visibility = View.GONE
    checkBox?.apply {
      // The old listener is removed before isChecked is restored, so rebinding a recycled row
      // neither fires the previous row's callback nor writes into checkedItems.
      setOnCheckedChangeListener(null)
      isChecked = checked
      (parent as? View)?.visibility = View.VISIBLE
      setOnCheckedChangeListener { buttonView, isChecked ->
        buttonView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        // position and videoVO are captured when the row is bound, so the callback reports them as
        // they were at that bind.
        checkedItems[position] = isChecked
        clickListener?.onClick(position, videoVO, this@apply.isChecked)
      }
      // Tapping anywhere on the card clicks the checkbox, which runs the same listener as a direct
      // tap.
      this@RecommendationsVideosListAdapter.rootView?.setOnClickListener {
        this@apply.performClick()
      }
    }
  }

  fun submitList(list: List<FirestoreVideoVO>?) {
    // A null list is ignored; otherwise a copy is passed, so later changes to the caller's list do
    // not reach the adapter's data.
    list?.toList()?.let {
      updateData(it)
    }
  }

  fun setCheckedItems(selectedItemIds: List<Int>) {
    // An empty list returns early and leaves the existing checks in place.
    if (selectedItemIds.isEmpty()) return
    checkedItems.clear()
    selectedItemIds.forEach {
      // Each id maps to the first video that has it; for example, id 7 with data ids [3, 7, 9]
      // marks position 1. If there is no data copy, nothing is marked.
      val index = getDataCopy()?.indexOfFirst { video -> video.id == it }
      index?.let {
        checkedItems[index] = true
      }
    }
    notifyDataSetChanged()
  }
}
