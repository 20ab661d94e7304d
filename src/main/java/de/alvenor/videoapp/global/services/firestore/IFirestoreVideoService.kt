/*
 * Declares asynchronous video queries by subtitle, category page, search filter, single id, id
 * list, searchable set and teacher. Every query takes an Android Context. Most queries return a
 * Bolts Task of a map from string keys to videos.
 */
package de.alvenor.videoapp.global.services.firestore

import android.content.Context
import bolts.Task
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.SearchFilterVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

interface IFirestoreVideoService {
    fun getVideoVoPerSubTitle(context: Context, title: String, limit: Int): Task<List<FirestoreVideoVO>>
    /**
     * Called without paging arguments, this asks for 30 videos starting at offset 0.
     */
    fun getVideosForCategoryId(context: Context, categoryId: Int, offset: Int = 0, limit: Int = 30): Task<Map<String, FirestoreVideoVO>>
    fun getFilteredVideos(context: Context, searchFilter: SearchFilterVO): Task<Map<String, FirestoreVideoVO>>
    fun getVideoVO(context: Context, id: String): Task<FirestoreVideoVO>
    fun getVideosWithIds(context: Context, videoIds: List<Int>): Task<Map<String, FirestoreVideoVO>>
    fun getSearchableVideos(context: Context): Task<Map<String, FirestoreVideoVO>>
    fun getVideosOfTeacher(context: Context, filter: SearchFilterListItemVO): Task<Map<String, FirestoreVideoVO>>
    fun resetVideosForCategoryPagination()
}
