/*
 * Reports that an article was read by posting the shared tracking parameters, extended with the
 * read duration and, when known, the user program and unit, to the article-viewed endpoint for the
 * article's id.
 */
package de.alvenor.videoapp.global.services.api

import bolts.Task
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject
import java.util.Locale

class ApiArticlesService : IApiArticlesService {
    private val mApiRequestService: IApiRequestService by inject(IApiRequestService::class.java)

    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)

    override fun read(articleVO: ArticleVO, breadcrumb: ArrayList<String>?, userProgramVO: UserProgramVO?, userProgramUnitIndex: Int?, contentLoadTime: Double, readTime: Double): Task<JSONObject> {

        val trackingParameters = trackingHelper.getTrackingParameters()

        // readTime is divided by 1000 and printed with one decimal in US locale, so the separator
        // is always a dot; 12345.0 becomes "12.3".
        val duration = String.format(Locale.US, "%.01f", readTime / 1000)//Calculate seconds float
        trackingParameters.put("duration", duration)

        // The program fields are sent only as a pair; if either argument is null, neither key is
        // added.
        if (userProgramVO != null && userProgramUnitIndex != null) {
            trackingParameters.put("pu_id", userProgramVO.programUserId)
            trackingParameters.put("unit_id", userProgramUnitIndex)
        }

        return mApiRequestService.request(Constants.APIPath.ArticleViewedEvent.path(articleVO.id), ApiRequestService.Method.POST, trackingParameters)
    }
}
