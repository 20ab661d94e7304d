/*
 * Loads video records from the Firestore "video" collection and turns each document into a
 * FirestoreVideoVO through VideosParser, which is built from the app's base URL string and the
 * configured asset base URL. Each query method wraps the Firestore callbacks in a Bolts
 * TaskCompletionSource, so callers get a Bolts Task whether the work is one query or several
 * merged ones. Teacher, style and id lists are split into batches of ten, and the batch results
 * are merged by map key. The category listing keeps a cursor between calls, so its pages must be
 * requested one after another, starting with offset 0.
 */
package de.alvenor.videoapp.global.services.firestore

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.model.parser.VideosParser
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.SearchFilterRangeVO
import de.alvenor.videoapp.global.model.vo.SearchFilterVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import java.util.Locale

import kotlin.math.min

import org.koin.java.KoinJavaComponent.inject

/**
 * Its only mutable state is the category pagination cursor, which getVideosForCategoryId and
 * resetVideosForCategoryPagination share.
 */
class FirestoreVideoService: IFirestoreVideoService {
    /**
     * Holds the last document of the most recent non-empty category page; null means the next
     * category query starts from the beginning.
     */
    private var lastVideosForCategoryVisibleDocumentSnapshot: DocumentSnapshot? = null
    private val fService by inject<IFirestoreService>(IFirestoreService::class.java)
    private val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(FirestoreConfigurationsModel::class.java)

    /**
     * Resolved again from fService.root on every access rather than cached.
     */
    private val videosRef: CollectionReference
        get() = fService.root.collection("video")

    /**
     * Finds one video whose "ids" array contains the given string id and completes with the parsed
     * video. If several documents match, only the first one returned is used.
     */
    override fun getVideoVO(context: Context, id: String): Task<FirestoreVideoVO> {
        val tcs = TaskCompletionSource<FirestoreVideoVO>()
        videosRef.whereArrayContains("ids", id).get()
            .addOnSuccessListener { document ->
                val actualDocument = document.documents.firstOrNull()
                // No matching document gives a null video, which callers read as "not found".
                actualDocument?.let {
                    tcs.setResult(getParsedVideoData(context, it))
                } ?: tcs.setResult(null)
            }
            .addOnFailureListener { e ->
                tcs.trySetError(e)
            }
        return tcs.task
    }

    /**
     * Lowercases each space-separated word and uppercases its first letter using German locale
     * rules, so "yoga FLOW" becomes "Yoga Flow". Consecutive spaces produce empty words, which are
     * kept, so the spacing is preserved.
     */
    private fun capitalizeWords(text: String): String {
        val words = text.split(" ")
        val capitalizedWords = words.map { it.lowercase(Locale.GERMANY).capitalize(Locale.GERMANY) }
        return capitalizedWords.joinToString(" ")
    }

    /**
     * Runs two prefix searches on "title", one with the capitalized input and one with the input
     * as typed, both limited to videos shown in search. whenAllSuccess delivers the snapshots in
     * the order the tasks were passed, so capitalized matches come first in the result. If either
     * query fails, the whole task fails.
     */
    override fun getVideoVoPerSubTitle(
        context: Context, title: String, limit: Int
    ): Task<List<FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<List<FirestoreVideoVO>>()
        // '\uf7ff' as upper bound turns the range into a prefix match on the title
        val titleFirstTask = videosRef
            .orderBy("title")
            .whereGreaterThanOrEqualTo("title", capitalizeWords(title))
            .whereLessThanOrEqualTo("title", capitalizeWords(title) + '\uf7ff')
            .whereEqualTo("show_in_search", true)
            .limit(limit.toLong()).get()

        val titleSecondTask = videosRef
            .orderBy("title")
            .whereGreaterThanOrEqualTo("title", title)
            .whereLessThanOrEqualTo("title", title + '\uf7ff')
            .whereEqualTo("show_in_search", true)
            .limit(limit.toLong()).get()

        Tasks.whenAllSuccess<QuerySnapshot>(
            titleFirstTask,
            titleSecondTask
        )
            .addOnSuccessListener { querySnapshots: List<QuerySnapshot?>? ->
                val videoVOs: MutableList<FirestoreVideoVO> = ArrayList()
                querySnapshots?.let {
                    for (snapshot in it) {
                        snapshot?.let { snapshotValue ->
                            for (document in snapshotValue.documents) {
                                val videoVO = getParsedVideoData(context, document)
                                // A video that both queries match is listed once.
                                if (videoVOs.none { it.videoId == videoVO.videoId }) videoVOs.add(videoVO)
                            }
                        }
                    }
                }
                // Each query returns up to limit results, so the combined list can hold up to
                // twice that. It is cut to the first limit entries. For example, with limit 5 and
                // 4 + 3 distinct hits, the capitalized query's 4 hits are kept, followed by 1 from
                // the raw query.
                val finalList = if (videoVOs.size >= limit) {
                    videoVOs.subList(0, limit)
                } else {
                    videoVOs
                }
                tcs.setResult(finalList)
            }
            .addOnFailureListener { e: Exception ->
                tcs.trySetError(e)
            }
        return tcs.task
    }

    /**
     * Creates a fresh VideosParser on every call, so the asset base URL is read from the
     * configuration model again for each document.
     */
    fun getParsedVideoData(context: Context, document: DocumentSnapshot): FirestoreVideoVO {
        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)
        return videosParser.parseVideoContent(document.toObject(FirestoreVideoVO::class.java))
    }

    /**
     * Pages through videos whose "categories" array contains categoryId. offset is only compared
     * with zero: 0 drops the stored cursor and starts at the first page. Any other value continues
     * after the last document of the previous non-empty page, whatever that value is.
     */
    override fun getVideosForCategoryId(
        context: Context,
        categoryId: Int,
        offset: Int,
        limit: Int
    ): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()

        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)

        if (offset == 0) {
            lastVideosForCategoryVisibleDocumentSnapshot = null
        }

        var query = videosRef
            .whereArrayContains("categories", categoryId)
            .limit(limit.toLong())

        // Without a cursor the query returns the first limit documents; with one, it returns the
        // next limit documents after it.
        if (lastVideosForCategoryVisibleDocumentSnapshot != null) {
            query = query.startAfter(lastVideosForCategoryVisibleDocumentSnapshot!!)
        }

        query.get()
            .addOnSuccessListener { querySnapshot ->
                if (querySnapshot.documents.isNotEmpty()) {
                    // The cursor only advances on a non-empty page. Once the end is reached,
                    // further calls keep returning an empty map from the same position.
                    lastVideosForCategoryVisibleDocumentSnapshot =
                        querySnapshot.documents[querySnapshot.size() - 1]
                    val videosMap = videosParser.parse(querySnapshot)
                    tcs.setResult(videosMap)
                } else {
                    tcs.setResult(mutableMapOf())
                }
            }
            .addOnFailureListener { e: Exception ->
                tcs.trySetError(e)
            }

        return tcs.task
    }

    /**
     * Clears the cursor so the next getVideosForCategoryId call starts at the first page, as an
     * offset of 0 would.
     */
    override fun resetVideosForCategoryPagination() {
        lastVideosForCategoryVisibleDocumentSnapshot = null
    }

    /**
     * Fetches every video flagged show_in_search in one unpaged query and completes with the
     * parsed map.
     */
    override fun getSearchableVideos(context: Context): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()

        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)

        val videos = HashMap<String, FirestoreVideoVO>()

        videosRef
            .whereEqualTo("show_in_search", true)
            .get()
            .addOnSuccessListener { querySnapshot ->
                val videosMap = videosParser.parse(querySnapshot)
                videos.putAll(videosMap)
                tcs.setResult(videosMap)
            }
            .addOnFailureListener { e: Exception ->
                tcs.trySetError(e)
            }

        return tcs.task
    }

    override fun getVideosOfTeacher(
        context: Context,
        filter: SearchFilterListItemVO
    ): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()

        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)

        // Firestore array-contains compares whole elements. A document therefore matches only when
        // its "teacher_names" array holds a map equal to this single entry; for example, filter id
        // 7 gives {"7" to name}.
        val filterMap = linkedMapOf(filter.id.toString() to filter.name)

        val videos = HashMap<String, FirestoreVideoVO>()

        videosRef
            .whereEqualTo("show_in_search", true)
            .whereArrayContains("teacher_names", filterMap)
            .get()
            .addOnSuccessListener { querySnapshot ->
                val videosMap = videosParser.parse(querySnapshot)
                videos.putAll(videosMap)
                tcs.setResult(videosMap)
            }
            .addOnFailureListener { e: Exception ->
                tcs.trySetError(e)
            }

        return tcs.task
    }

    /**
     * Applies only one list filter, chosen in the order teachers, styles, levels; lower-priority
     * selections are ignored when a higher one is non-empty. The effort range from the filter is
     * always applied. Each branch yields one or more query tasks whose snapshots are parsed
     * together.
     */
    override fun getFilteredVideos(
        context: Context,
        searchFilter: SearchFilterVO
    ): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()
        val effortRangeVo = searchFilter.effortRangeVo
        val selectedTeachers = searchFilter.selectedTeachers
        val selectedStyles = searchFilter.selectedStyles
        val selectedLevels = searchFilter.levels

        val tasks = mutableListOf<Task<QuerySnapshot>>()

        if (selectedTeachers.isNotEmpty()) {
            val teachersList = selectedTeachers.map { hashMapOf(it.id.toString() to it.name) }
            tasks.addAll(getTeachersListTasks(effortRangeVo, ArrayList(teachersList)))
        } else if (selectedStyles.isNotEmpty()) {
            val styleNames = selectedStyles.map { it.name }
            tasks.addAll(getStyleNamesTasks(effortRangeVo, styleNames))
        } else if (selectedLevels.isNotEmpty()) {
            // -1 is appended to the chosen level values, so videos whose "level_numbers" contain
            // -1 are returned for any level selection.
            val levelNumbers = selectedLevels.map { it.value() }.toMutableList()
            levelNumbers.add(-1)
            val task = filterVideos(effortRangeVo, levelNumbers, null, null)
            task?.let { tasks.add(it) }
        } else {
            val task = filterVideos(effortRangeVo, null, null, null)
            task?.let { tasks.add(it) }
        }


        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)

        // Parsing runs on a background thread once all query tasks finish. Results are merged into
        // one map by key, so a video returned by several batches appears once.
        // A failed query passes its error on instead of being parsed.
        Task.whenAll(tasks).continueWith { if (it.isFaulted) tcs.trySetError(it.error) else Task.callInBackground {
                val videos = HashMap<String, FirestoreVideoVO>()
                for (task in tasks) {
                    // This is only reached after whenAll succeeded, so every task has completed
                    // and holds a snapshot.
                    val result = task.result
                    val parsedMap = videosParser.parse(result)
                    videos.putAll(parsedMap)
                }
                tcs.setResult(videos)
            }
        }

        return tcs.task
    }

    /**
     * Splits the teacher maps into groups of at most ten and issues one filterVideos query per
     * group.
     */
    private fun getTeachersListTasks(
        effortRange: SearchFilterRangeVO,
        teachersList: ArrayList<HashMap<String, String>>
    ): List<Task<QuerySnapshot>> {
        val tasks = mutableListOf<Task<QuerySnapshot>>()
        // Integer ceiling of size / 10: 23 teachers give 3 groups, covering indices 0–9, 10–19 and
        // 20–22.
        val groups = (teachersList.size + 9) / 10

        for (i in 0 until groups) {
            val upperBorder = minOf((i + 1) * 10, teachersList.size)
            val currentList = teachersList.subList(i * 10, upperBorder)
            filterVideos(effortRange, null, null, currentList)?.let { tasks.add(it) }
        }

        return tasks
    }

    /**
     * Uses the same ten-per-group batching as getTeachersListTasks, applied to style names.
     */
    private fun getStyleNamesTasks(
        effortRange: SearchFilterRangeVO,
        styleNames: List<String>
    ): List<Task<QuerySnapshot>> {
        val tasks = mutableListOf<Task<QuerySnapshot>>()
        val groups = (styleNames.size + 9) / 10

        for (i in 0 until groups) {
            val upperBorder = minOf((i + 1) * 10, styleNames.size)
            val currentList = styleNames.subList(i * 10, upperBorder)
            filterVideos(effortRange, null, currentList, null)?.let { tasks.add(it)  }
        }

        return tasks
    }

    /**
     * Builds one query for videos shown in search whose "effort" lies within min..max inclusive,
     * then adds at most one array-contains-any condition: teachers if non-empty, else styles, else
     * levels. The Firestore task is rewrapped as a Bolts task that completes with the raw
     * snapshot.
     */
    private fun filterVideos(
        effortRange: SearchFilterRangeVO,
        levelNumbers: List<Int>?,
        styleNames: List<String>?,
        teachersList: List<HashMap<String, String>>?
    ): Task<QuerySnapshot>? {

        val tcs = TaskCompletionSource<QuerySnapshot>()

        var query = videosRef
            .whereEqualTo("show_in_search", true)
            .whereGreaterThanOrEqualTo("effort", effortRange.min)
            .whereLessThanOrEqualTo("effort", effortRange.max)

         when {
             !teachersList.isNullOrEmpty() -> {
                 query =  query.whereArrayContainsAny("teacher_names", teachersList)
             }

             !styleNames.isNullOrEmpty() -> {
                 query = query.whereArrayContainsAny("style_names", styleNames)
             }

             !levelNumbers.isNullOrEmpty() -> {
                 query = query.whereArrayContainsAny("level_numbers", levelNumbers)
             }

             else -> null
        }

        query.get().addOnSuccessListener { querySnapshot ->
            tcs.setResult(querySnapshot)
        }.addOnFailureListener { e: Exception ->
            tcs.trySetError(e)
        }
        return tcs.task
    }

    /**
     * Fetches videos whose "ids" array contains any of the given ids, querying in batches of ten.
     * It completes with a map keyed by the id string, in the order the ids were requested. Ids
     * with no matching document are left out, and a repeated id appears once.
     */
    override fun getVideosWithIds(
        context: Context,
        videoIds: List<Int>
    ): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()

         // An empty list would produce no batches; completing here returns an empty map without
         // running any query.
         if(videoIds.isEmpty()) {
            tcs.setResult(hashMapOf())
            return tcs.task
         }

        val baseUrl = context.getString(R.string.baseUrl)
        val assetBaseUrl = firestoreConfigurationsModel.assetBaseUrl
        val videosParser = VideosParser(context, baseUrl, assetBaseUrl)

        val videos = HashMap<String, FirestoreVideoVO>()

        val batchLength = 10
        // Ceiling division: 25 ids give 3 batches of 10, 10 and 5.
        val batchesCount = (videoIds.size + batchLength - 1) / batchLength
        val tasks = mutableListOf<Task<Map<String, FirestoreVideoVO>>>()
        for (i in 0 until batchesCount) {
            val current = i * batchLength
            val upperBorder = min(current + batchLength, videoIds.size)
            val currentVideoIds = videoIds.subList(current, upperBorder)
            val task = getVideos(currentVideoIds, videosParser)
            tasks.add(task)
        }

        // onSuccess runs only when every batch succeeded. If any batch failed, the faulted result
        // passes through to continueWith, which forwards the error instead.
        Task.whenAll(tasks).onSuccess {
            tasks.forEach {
                it.result?.let {
                    videos.putAll(it)
                }
            }

            // keep the order of the requested ids
            val sortedMap = mutableMapOf<String, FirestoreVideoVO>()
            for (id in videoIds) {
                // Entries are looked up by the id's string form; ids without a parsed entry are
                // skipped.
                videos[id.toString()]?.let {
                    sortedMap[id.toString()] = it
                }
            }
            tcs.setResult(sortedMap)
        }.continueWith { if (it.isFaulted) tcs.trySetError(it.error) }

        return tcs.task
    }

    /**
     * Runs one array-contains-any query on "ids" for a single batch and completes with the parsed
     * map, or with the query's error.
     */
    private fun getVideos(
        currentVideoIds: List<Int>,
        videosParser: VideosParser,
    ): Task<Map<String, FirestoreVideoVO>> {
        val tcs = TaskCompletionSource<Map<String, FirestoreVideoVO>>()

        videosRef
            .whereArrayContainsAny("ids", currentVideoIds)
            .get()
            .addOnSuccessListener { querySnapshot ->
                val videosMap = videosParser.parse(querySnapshot)
                tcs.setResult(videosMap)
            }
            .addOnFailureListener { e: Exception ->
                tcs.trySetError(e)
            }

        return tcs.task
    }
}
