package de.alvenor.videoapp.global.helper

import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.ProgramVO

/**
 * Stateless helpers that reorder the given list in place and return nothing. A null list is a
 * no-op.
 */
object SortHelper {

    /**
     * Ties left by every key keep their input order, because sortWith is stable. Newest needs
     * every publishedAt to be non-null, since it is force-unwrapped. Newest breaks ties by
     * videoId, so its order never depends on input order. In ServerDelivered, videos with no
     * ServerDeliveredContent index compare as null and sort before all indexed ones.
     */
    fun sortVideos(videoVOs: MutableList<FirestoreVideoVO>?, type: VideoSortVO.SortBy) {
        // There is no else branch here, unlike sortPrograms, so each SortBy value needs its own
        // case.
        when (type) {
            // Sort by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.Newest -> videoVOs?.sortWith(
                compareByDescending<FirestoreVideoVO> { it.publishedAt!!.toDate() }.thenBy { it.videoId })
            // First sort by "rating" DESCENDING, then by "ratingCount" ASCENDING (less rated items first), then by "publishedAt"
            VideoSortVO.SortBy.RatedDescending -> videoVOs?.sortWith(
                compareByDescending<FirestoreVideoVO> { it.rating }.thenBy { it.ratingCount }.thenByDescending { it.publishedAt })
            // First sort by duration ASCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.DurationAscending -> videoVOs?.sortWith(
                compareBy<FirestoreVideoVO> { it.sortByDuration() }.thenByDescending { it.publishedAt })
            // First sort by duration DESCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.DurationDescending -> videoVOs?.sortWith(
                compareByDescending<FirestoreVideoVO> { it.sortByDuration() }.thenByDescending { it.publishedAt })
            // First sort by effort ASCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.EffortAscending -> videoVOs?.sortWith(
                compareBy<FirestoreVideoVO> { it.sortByLevel() }.thenByDescending { it.publishedAt })
            // First sort by effort DESCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.EffortDescending -> videoVOs?.sortWith(
                compareByDescending<FirestoreVideoVO> { it.sortByLevel() }.thenByDescending { it.publishedAt })
            // First sort by "defaultSortIndices" ASCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.ServerDelivered -> videoVOs?.sortWith(
                compareBy<FirestoreVideoVO> { it.defaultSortIndices?.get(FirestoreCategoryVO.Type.ServerDeliveredContent) }.thenByDescending { it.publishedAt })
        }
    }

    /**
     * Programs have no rating or server index. A null type, RatedDescending and ServerDelivered
     * all leave the list unchanged. Newest breaks ties by id.
     */
    fun sortPrograms(programVOs: MutableList<ProgramVO>?, type: VideoSortVO.SortBy?) {
        when (type) {
            // Sort by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.Newest -> programVOs?.sortWith(
                compareByDescending<ProgramVO> { it.publishedAt }.thenBy { it.id })
            // First sort by duration ASCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.DurationAscending -> programVOs?.sortWith(
                compareBy<ProgramVO> { it.sortByDuration() }.thenByDescending { it.publishedAt })
            // First sort by duration DESCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.DurationDescending -> programVOs?.sortWith(
                compareByDescending<ProgramVO> { it.sortByDuration() }.thenByDescending { it.publishedAt })
            // First sort by effort ASCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.EffortAscending -> programVOs?.sortWith(
                compareBy<ProgramVO> { it.sortByLevel() }.thenByDescending { it.publishedAt })
            // First sort by effort DESCENDING, then by "publishedAt" DESCENDING (newest first)
            VideoSortVO.SortBy.EffortDescending -> programVOs?.sortWith(
                compareByDescending<ProgramVO> { it.sortByLevel() }.thenByDescending { it.publishedAt })
            else -> {
            }
        }
    }
}
