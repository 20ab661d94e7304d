/*
 * Declares an asynchronous fetch of one article by its string id.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import de.alvenor.videoapp.programs.vos.ArticleVO

interface IFirestoreArticlesService {
    fun getArticle(id: String): Task<ArticleVO>
}
