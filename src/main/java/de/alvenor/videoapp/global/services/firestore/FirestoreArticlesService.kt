/*
 * Looks up one article by id under the locale-dependent Firestore root and returns it as a bolts
 * task completed from Firestore's listeners.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import bolts.TaskCompletionSource
import de.alvenor.videoapp.programs.vos.ArticleVO
import org.koin.java.KoinJavaComponent.inject

class FirestoreArticlesService : IFirestoreArticlesService {
    private val fService: IFirestoreService by inject(IFirestoreService::class.java)

    override fun getArticle(id: String): Task<ArticleVO> {

        var getArticleByIdCallback = TaskCompletionSource<ArticleVO>()

        val stylesRef = fService.root.collection("article")

        val query = stylesRef.whereArrayContains("ids", id)
        // The first document whose "ids" array contains id becomes the ArticleVO; no document, or
        // a first document without data, completes the task with an error instead.
        query.get().addOnSuccessListener { documents ->

            documents.documents.firstOrNull()?.let { firstDoc ->
                firstDoc.data?.let { data ->
                    val articleVO = ArticleVO(data)
                    getArticleByIdCallback.setResult(articleVO)
                }
            } ?: getArticleByIdCallback.trySetError(Exception("Article not found: $id"))
        }
            .addOnFailureListener { exception ->
                getArticleByIdCallback.trySetError(exception)
            }

        return getArticleByIdCallback.task
    }
}
