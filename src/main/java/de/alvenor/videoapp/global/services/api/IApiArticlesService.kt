/*
 * Contract for reporting an article read; only the article and the two timings are required, and
 * the program details default to null.
 */
package de.alvenor.videoapp.global.services.api

import bolts.Task
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import org.json.JSONObject

interface IApiArticlesService {
    fun read(articleVO: ArticleVO, breadcrumb: ArrayList<String>? = null, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null, contentLoadTime: Double, readTime: Double): Task<JSONObject>
}
