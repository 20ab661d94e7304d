/*
 * Gathers the onboarding operations behind one class: it stores deep-link data in the injected
 * deep-link model, sends the lost-password request through the API service, and reads the
 * free-usage offer. Both network calls hand back Bolts tasks, so callers chain them with
 * continueWith whichever backend answered. The class keeps no state of its own beyond the three
 * injected services.
 */
package de.alvenor.videoapp.auth.domain

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.DeepLinkingModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.model.vo.FreeUsageOfferVO
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.IFirestoreFreeUsageOffersService

import org.json.JSONObject

class OnboardingUseCase
constructor(private val mDeeplinkModel: IDeepLinkingModel,
            private val mApiRequestService: IApiRequestService,
            private val mFreeUsageOffersService: IFirestoreFreeUsageOffersService
) {

    fun setDeeplinkData(parser: DeepLinkingParser) {
        mDeeplinkModel.setDeeplinkData(
                parser.id,
                parser.type,
                parser.index,
                parser.indexType,
                parser.indexTypeId,
                parser.linkUri
        )
    }

    // Overload for links that carry only an id and a type; the index, index type, index type id
    // and link URI are passed as null.
    fun setDeeplinkData(mId: String?, mType: DeepLinkingModel.DeeplinkType?) {
        mDeeplinkModel.setDeeplinkData(
                mId,
                mType,
                null,
                null,
                null,
                null
        )
    }

    // The address goes unchecked into a JSON body of the form {"email": email}, and the task
    // carries the server's JSON reply.
    fun getLostPassword(email: String): Task<JSONObject> {
        // 1 = POST
        return mApiRequestService.request(
                Constants.APIPath.LostPassword.path(),
                ApiRequestService.Method.POST,
                JSONObject().apply {
                    put("email", email)
                },
        )
    }

    // Bridges the listener-based offers query into a Bolts task. Only the first returned document
    // is mapped, so an empty result completes the task with a null value rather than an error.
    fun getFreeUsageOffers(): Task<FreeUsageOfferVO> {
        val source = TaskCompletionSource<FreeUsageOfferVO>()

        mFreeUsageOffersService.getFreeUsageOffers()
                .addOnSuccessListener {
                    source.setResult(
                            it.documents.firstOrNull()?.toObject(FreeUsageOfferVO::class.java)
                    )
                }
                .addOnFailureListener {
                    source.trySetError(it)
                }

        return source.task
    }
}
