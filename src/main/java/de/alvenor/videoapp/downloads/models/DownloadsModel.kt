/*
 * Keeps the downloaded videos in a list ordered newest first and identifies them by videoId.
 * Adding puts a video at index 0 and raises every other video's UserDownloads sort index by one,
 * so the indices follow list order. Both adding and removing set the UserDownloads category's
 * image from the first video and post a DownloadsModelEvent on the default EventBus. The
 * categories model is injected lazily through Koin and resolved only when the image is updated.
 */
package de.alvenor.videoapp.downloads.models

import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import kotlin.Lazy
import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class DownloadsModel : IDownloadsModel {
    private val mCategoriesModel: Lazy<ICategoriesModel> = KoinJavaComponent.inject(ICategoriesModel::class.java)
    private var mDownloadVideoVOs: MutableList<FirestoreVideoVO> =
        ArrayList()

    init {
        reset()
    }

    override fun reset() {
        // Replaces the list rather than clearing it, so a list returned earlier by
        // getDownloadedVideoVOs keeps its old contents.
        mDownloadVideoVOs = ArrayList()
    }

    /**
     * Compares by videoId, not by instance, so a different object with the same id counts as
     * already present.
     */
    override fun hasVideo(videoVO: FirestoreVideoVO): Boolean {
        mDownloadVideoVOs.forEach {
            if (videoVO.videoId == it.videoId) {
                return true
            }
        }

        return false
    }

    override fun addVideo(videoVO: FirestoreVideoVO) {
        if (hasVideo(videoVO)) {
            return
        }
        // A video without defaultSortIndices is not added at all; the let block only serves as a
        // null check.
        videoVO.defaultSortIndices?.let { videoVO.defaultSortIndices } ?: return

        // Example: two stored videos at indices 0 and 1 move to 1 and 2, and the new one gets 0.
        // Stored videos without sort indices are skipped, and a missing UserDownloads entry counts
        // as 0, so it becomes 1.
        for (vo in mDownloadVideoVOs) {
            val sortIndices = vo.defaultSortIndices ?: continue
            val sortIndex = sortIndices[FirestoreCategoryVO.Type.UserDownloads] ?: 0
            sortIndices[FirestoreCategoryVO.Type.UserDownloads] = sortIndex + 1
        }

        videoVO.defaultSortIndices!![FirestoreCategoryVO.Type.UserDownloads] = 0
        mDownloadVideoVOs.add(0, videoVO)
        updateCategoryImage()

        EventBus.getDefault().post(
            DownloadsModelEvent(
                DownloadsModelEvent.Type.UPDATE_BY_ADD,
                videoVO
            )
        )
    }

    override fun removeVideo(videoVO: FirestoreVideoVO) {
        if (!hasVideo(videoVO)) {
            return
        }

        mDownloadVideoVOs.remove(videoVO)
        videoVO.resetDownloadedVersion()
        updateCategoryImage()

        EventBus.getDefault().post(
            DownloadsModelEvent(
                DownloadsModelEvent.Type.UPDATE_BY_DELETE,
                videoVO
            )
        )
    }

    override fun getDownloadedVideoVOs(): List<FirestoreVideoVO> {
        // Returns the live backing list, so later adds and removes show up in it until the next
        // reset.
        return mDownloadVideoVOs
    }

    override fun getDownloadedVideoData(videoId: Int): FirestoreVideoVO? {
        if (mDownloadVideoVOs.size > 0) {
            mDownloadVideoVOs.forEach {
                if (videoId == it.videoId) {
                    return it
                }
            }
        }

        return null
    }

    /* private */
    private fun updateCategoryImage() {
        val category =
            mCategoriesModel.value.getCategoryVoByType(FirestoreCategoryVO.Type.UserDownloads)

        if (mDownloadVideoVOs.isNotEmpty()) {
            // The category image follows index 0, the most recently added video, and is cleared
            // when no downloads remain. If no UserDownloads category is found, nothing changes.
            category?.imageUrl = mDownloadVideoVOs[0].imageUrl
        } else {
            category?.imageUrl = null
        }
    }

    /**
     * Carries the kind of change and the affected video to EventBus subscribers; addVideo posts
     * UPDATE_BY_ADD and removeVideo posts UPDATE_BY_DELETE.
     */
    class DownloadsModelEvent(
        val type: Type,
        val videoVO: FirestoreVideoVO
    ) {
        enum class Type {
            UPDATE_BY_ADD,
            UPDATE_BY_DELETE,
            UPDATE_BY_DOWNLOAD_BATCH_STATUS,
        }
    }
}
