/*
 * Declares a model that loads per-user video lists from an API path and exposes the proposed,
 * latest and good-rated lists; the request service must be supplied before load.
 */
package de.alvenor.videoapp.global.model

import bolts.Task

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.model.vo.UserVideoVO
import de.alvenor.videoapp.global.services.IApiRequestService

interface IServerDeliveredVideosModel {

    fun reset()

    fun initializeApiRequestService(apiRequestService: IApiRequestService)


    fun load(apiPath: String): Task<UserVideosResponse>

    fun getProposedVideosList(): UserVideoVO?

    fun getLatestVideosList(): UserVideoVO?

    fun getGoodRatedVideosList(): UserVideoVO?

}
