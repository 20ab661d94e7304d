/*
 * Builds a program unit from a document map, turning nested article and recipe maps into ArticleVO
 * lists and numeric video entries into Int ids. Video objects come from the injected IVideosModel.
 * The constructor may start an asynchronous load into the videos list, and fetchUnitData later
 * replaces that list and loads the videos again.
 */
package de.alvenor.videoapp.programs.vos

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import org.koin.java.KoinJavaComponent

class ProgramUnitVO()  : Parcelable {
    var additionalInformation   : String? = null
    var description             : String? = null
    var id                      : Int? = null
    var index                   : Int? = null
    var introText               : String? = null
    var placeholder             : Boolean? = false
    var title                   : String? = null

    var articles                : ArrayList<ArticleVO>? = null
    var recipes                 : ArrayList<ArticleVO>? = null
    var videoIds                : ArrayList<Int>? = null

    var videos                  : ArrayList<FirestoreVideoVO>? = null

    var readableUnitIndex       : Int? = null
    var previousIndex           : Int? = null
    var nextIndex               : Int? = null

    /**
     * Koin resolves this lazily on first use, which is either the constructor's video load or
     * fetchUnitData.
     */
    private val mVideosModel : IVideosModel by KoinJavaComponent.inject(IVideosModel::class.java)

    /**
     * Safe casts turn a missing or wrongly typed entry into null instead of throwing. id and index
     * arrive as Long and are narrowed to Int.
     */
    constructor(context: Context, doc: Map<String, Any>) : this()  {
        additionalInformation = doc["additional_information"] as? String
        description = doc["description"] as? String
        id = (doc["id"] as? Long)?.toInt()
        index = (doc["index"] as? Long)?.toInt()
        introText = doc["intro_text"] as? String
        // An absent key sets null here, replacing the field's default of false.
        placeholder = doc["placeholder"] as? Boolean
        title = doc["title"] as? String

        // After this constructor, articles and recipes are always non-null. They are empty when
        // the key is absent or is not a list.
        val mArticleVOs = arrayListOf<ArticleVO>()
        (doc["articles"] as? ArrayList<Map<String, Any>>)?.let {
            for (articleDict in it) {
                mArticleVOs.add(ArticleVO(articleDict))
            }
        }
        articles = mArticleVOs

        val mRecipeVOs = arrayListOf<ArticleVO>()
        (doc["recipes"] as? ArrayList<Map<String, Any>>)?.let {
            for (recipeDict in it) {
                mRecipeVOs.add(ArticleVO(recipeDict))
            }
        }
        recipes = mRecipeVOs

        videoIds = ArrayList()
        videos = ArrayList()

        (doc["videos"] as? List<Number>)?.let {
            videoIds!!.addAll(it.map { id -> id.toLong().toInt() })
        }
        // Videos are only loaded here for units with more than one video; otherwise they stay null
        if (videoIds!!.isNotEmpty() && videoIds!!.size > 1 && videos!!.isEmpty()) {
            // The captured list is the one held in videos, so results appear there once loading
            // ends on the UI thread executor. The constructor returns before that, so videos
            // starts empty. If fetchUnitData has replaced videos by then, these results land in
            // the old list.
            val loadedVideos = videos!!
            mVideosModel.getVideosWithIds(
                    context,
                    videoIds!!
            ).continueWithTask({
                if(it.isFaulted) {
                    return@continueWithTask Task.forError(it.error)
                } else {
                    loadedVideos.addAll(it.result)
                    return@continueWithTask Task.forResult(null)
                }
            }, Task.UI_THREAD_EXECUTOR)
        } else {
            videos = null
        }
    }

    /**
     * Unlike the constructor, this also loads a single video. videos is reset to a fresh list, and
     * the returned task completes with the loaded videos, which are also appended to videos. If
     * videoIds is null or empty, the task completes at once with an empty list.
     */
    fun fetchUnitData(context: Context): Task<List<FirestoreVideoVO>> {
        val taskCompletionSource  = TaskCompletionSource<List<FirestoreVideoVO>>()
        videos = ArrayList()
        if (!videoIds.isNullOrEmpty()) {
            mVideosModel.getVideosWithIds(
                context,
                videoIds!!
            ).continueWithTask {
                if (it.isFaulted) {
                    taskCompletionSource.setError(it.error)
                } else {
                    // A null result is treated as an empty list.
                    val videoVOs = it.result ?: emptyList()
                    videos?.addAll(videoVOs)
                    taskCompletionSource.setResult(videoVOs)
                }
                it
            }
        } else {
            taskCompletionSource.setResult(emptyList())
        }
        return taskCompletionSource.task
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only a marker is parceled; the fields are not written
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ProgramUnitVO> {
        /**
         * Returns a unit with defaults only: placeholder is false, and articles, recipes, videoIds
         * and videos are null.
         */
        override fun createFromParcel(parcel: Parcel): ProgramUnitVO {
            parcel.readInt()
            return ProgramUnitVO()
        }

        override fun newArray(size: Int): Array<ProgramUnitVO?> {
            return arrayOfNulls(size)
        }
    }
}
