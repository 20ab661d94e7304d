/*
 * Keeps a mutable list of video value objects for a RecyclerView and turns taps on item holders
 * into notifications on a shared VideoItemInteractionObservable. Subclasses inflate and bind rows,
 * while this class owns the data, the item count, the optional loading footer and the choice of
 * holder class per category. Data enters through updateData, which replaces the list and redraws
 * everything, or through addData, which appends with duplicates dropped and animates only the new
 * rows. Each click callback looks up the video at the adapter position and forwards it to every
 * registered observer.
 */
package de.alvenor.videoapp.videoList.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.userLists.views.adapter.UserListDetailsAdapter
import de.alvenor.videoapp.videoList.interactions.videos.AVideoItemInteractionObserver
import de.alvenor.videoapp.videoList.interactions.videos.VideoItemInteractionObservable
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import de.alvenor.videoapp.videoList.views.BaseVideoListItemHolder
import de.alvenor.videoapp.videoList.views.DownloadListItemViewHolder
import de.alvenor.videoapp.videoList.views.UserVideoListItemViewHolder
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

/**
 * Handles generic cell-design logic needed by all adapters.
 */
abstract class BaseVideoListAdapter<T : RecyclerView.ViewHolder>(private val categoryType: FirestoreCategoryVO.Type?) :
    YeBaseAdapter<T>(), BaseVideoListItemHolder.VideoListItemClickListener {

    companion object {
        /**
         * Returned for every position, so the loading footer shares the view type of normal rows.
         */
        const val DEFAULT_ITEM = 1
    }

    /**
     * Null until the first updateData or addData; every reader treats null as an empty list.
     */
    private var mVideoVOs: MutableList<FirestoreVideoVO>? = null
    /**
     * Adds or removes one extra row after the videos, and notifies only when the value really
     * changes.
     */
    var showLoadingFooter: Boolean = false
        set(value) {
            val oldValue = showLoadingFooter
            field = value

            if (value != oldValue) {
                if (value) {
                    // The field is already set, so itemCount includes the footer; with 5 videos
                    // the footer is inserted at 5.
                    notifyItemInserted(itemCount - 1)
                } else {
                    // The field is already cleared, so itemCount is the old footer index; with 5
                    // videos position 5 is removed.
                    notifyItemRemoved(itemCount)
                }
            }
        }
    /**
     * Passed to holders when binding, and used as the fallback unit index in onShowInformation.
     */
    var userProgramUnitIndex: Int? = null
    var userProgramVO: UserProgramVO? = null

    var mVideoObservable = VideoItemInteractionObservable()

    fun getVideoCount() = mVideoVOs?.count() ?: 0

    /**
     * Appends videos in order without duplicates and refreshes bookmark flags first; on the first
     * call it falls back to a full updateData.
     */
    fun addData(videosViewModel: VideosViewModel, videoVOs: List<FirestoreVideoVO>) {
        if (mVideoVOs == null) {
            updateData(videosViewModel, videoVOs)
        }

        videoVOs.forEach { vo ->
            vo.isBookmarked = videosViewModel.isBookmarked(videoId = vo.id)
        }

        // The LinkedHashSet keeps existing items first and drops incoming ones equal to an
        // existing item, so dedup relies on FirestoreVideoVO equality.
        val orderedCombinedData = LinkedHashSet(mVideoVOs!!).apply {
            this.addAll(videoVOs)
        }.toMutableList()

        // Example: 10 existing videos plus 5 incoming, 2 of them already present, gives 13 items,
        // start 10 and amount 3, so rows 10 to 12 are inserted.
        val start = mVideoVOs?.count() ?: 0
        val amount = orderedCombinedData.count() - start

        mVideoVOs = orderedCombinedData

        if (amount > 0) {
            notifyItemRangeInserted(start, amount)
        }
    }

    /**
     * Replaces the whole list after setting each video's bookmark flag from the view model.
     */
    fun updateData(videosViewModel: VideosViewModel, videoVOs: List<FirestoreVideoVO>) {
        videoVOs.forEach { vo ->
            vo.isBookmarked = videosViewModel.isBookmarked(videoId = vo.id)
        }
        mVideoVOs = videoVOs.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Replaces the list as given, without touching bookmark flags.
     */
    fun updateData(videoVOs: List<FirestoreVideoVO>) {
        mVideoVOs = videoVOs.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Returns a snapshot list, so later changes to the adapter's list do not show up in it.
     */
    fun getDataCopy(): List<FirestoreVideoVO>? {
        return mVideoVOs?.toList()
    }

    /**
     * Matches by id and rebinds only that row, passing the new object as the change payload.
     */
    fun updateDataForVideo(videoVo: FirestoreVideoVO?) {
        videoVo?.let {
            mVideoVOs?.run {
                findVideoIndexById(this, it.id).let { videoIndex ->
                    if (videoIndex != -1) {
                        notifyItemChanged(videoIndex, it)
                    }
                }
            }
        }
    }

    /**
     * Finds the row index by id for the removal notice, then removes the object itself from the
     * list.
     */
    fun removeVideo(videoVo: FirestoreVideoVO?) {
        videoVo?.let {
            mVideoVOs?.run {
                findVideoIndexById(this, it.id).let { videoIndex ->
                    if (videoIndex != -1) {
                        mVideoVOs?.remove(videoVo)
                        notifyItemRemoved(videoIndex)
                    }
                }
            }
        }
    }

    /**
     * Gives null for positions past the data, such as the loading footer.
     */
    fun getDataForAdapterPosition(adapterPosition: Int): FirestoreVideoVO? = mVideoVOs?.getOrNull(adapterPosition)

    /**
     * If registering throws IllegalStateException, every observer is dropped and only this one is
     * registered, so it ends up registered once.
     */
    fun registerVideoItemInteractionObserver(observer: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.registerObserver(observer)
        } catch (e: IllegalStateException) {
            mVideoObservable.unregisterAll()
            mVideoObservable.registerObserver(observer)
        }

    }

    /**
     * Errors from unregistering are only printed; a UserListDetailsAdapter also clears its shared
     * lastCombinedData.
     */
    fun unregisterVideoItemInteractionObserver(observer: AVideoItemInteractionObserver) {
        try {
            mVideoObservable.unregisterObserver(observer)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        if (this is UserListDetailsAdapter) {
            UserListDetailsAdapter.lastCombinedData.clear()
        }
    }

    fun unregisterAllVideoItemInteractionObservers() {
        mVideoObservable.unregisterAll()
    }

    /**
     * Example: 12 videos with the footer shown gives 13.
     */
    override fun getItemCount() = (mVideoVOs?.size ?: 0) + if (showLoadingFooter) 1 else 0

    override fun onPlayVideo(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        // Playing is reported to observers as a show-information event with the same arguments.
        BaseVideoListAdapter@ onShowInformation(
            adapterPosition = adapterPosition,
            userProgramVO = userProgramVO,
            userProgramUnitIndex = userProgramUnitIndex,
            programmeUnitId = programmeUnitId,
            programmeUserUnitId = programmeUserUnitId
        )
    }

    /**
     * Each download callback sends the position and the video there, which is null for the footer,
     * to all observers.
     */
    override fun onStartDownload(adapterPosition: Int) {
        mVideoObservable.notifyStartDownload(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun onDeleteDownload(adapterPosition: Int) {
        mVideoObservable.notifyDeleteDownload(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun onPauseDownload(adapterPosition: Int) {
        mVideoObservable.notifyPauseDownload(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun onResumeDownload(adapterPosition: Int) {
        mVideoObservable.notifyResumeDownload(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun onFailedDownload(adapterPosition: Int) {
        mVideoObservable.notifyFailedDownload(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun onHandleFavoriteOrBookmark(adapterPosition: Int) {
        mVideoObservable.notifyHandleFavoriteOrBookmark(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    /**
     * Example: a null unit index with the adapter's index set to 2 reports index 2, and the unit
     * id comes from unit 2 of the given program.
     */
    override fun onShowInformation(
        adapterPosition: Int,
        userProgramVO: UserProgramVO?,
        userProgramUnitIndex: Int?,
        programmeUnitId: Int?,
        programmeUserUnitId: Int?
    ) {
        // Missing ids fall back to the unit of the given program and the user id of the adapter's program
        mVideoObservable.notifyShowInformation(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition),
            userProgramVO = userProgramVO,
            userProgramUnitIndex = userProgramUnitIndex ?: this.userProgramUnitIndex,
            programmeUnitId = programmeUnitId
                ?: userProgramVO?.getProgramUnit(userProgramUnitIndex ?: this.userProgramUnitIndex)?.id,
            programmeUserUnitId = programmeUserUnitId ?: this.userProgramVO?.programUserId
        )
    }

    override fun onShare(adapterPosition: Int) {
        mVideoObservable.notifyOnShare(
            position = adapterPosition,
            videoData = getDataForAdapterPosition(adapterPosition)
        )
    }

    override fun getItemViewType(position: Int): Int = DEFAULT_ITEM

    /**
     * Linear scan returning the first index with a matching id, or -1 for a null list or no match.
     */
    private fun findVideoIndexById(dataList: List<FirestoreVideoVO>?, dataId: Int): Int {
        if (dataList == null) return -1
        for (i in 0 until dataList.size) {
            val vo = dataList[i]

            if (vo.id == dataId) {
                return i
            }
        }
        return -1
    }

    /**
     * Downloads and favorites get their own holder classes, and every other category, null
     * included, gets the default holder with the category passed in.
     */
    fun getViewHolderForCategory(item: View): BaseVideoListItemHolder {
        return when (categoryType) {
            FirestoreCategoryVO.Type.UserDownloads -> {
                DownloadListItemViewHolder(item)
            }

            FirestoreCategoryVO.Type.UserFavorites -> {
                UserVideoListItemViewHolder(item)
            }

            else -> {
                VideoListItemViewHolder(screenView = categoryType, itemView = item)
            }
        }
    }

}
