/*
 * Turns each RetrofitApiService call into a cold Flow of RetrofitDataState for the RetroRepository
 * interface. Every method first reads its own JVM method name through the enclosingMethod of an
 * anonymous object declared in its body. It then returns a flow whose body calls the service only
 * when the flow is collected. The service result passes through three steps in a fixed order. The
 * success step gets the flow's collector. The error step gets the collector and the method name,
 * and the value it returns feeds the exception step, which also gets stringUtils. Apart from the
 * two constructor fields, the class keeps no state between calls.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ArticleViewedRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ProgramRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.ProgramResponse
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Calls the API service and passes each response to the success, error and exception handlers
// inside a flow.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService,
    val stringUtils: RetrofitStringUtils,
) : RetroRepository {
    /**
     * Arguments are passed to the service unchanged and in the same order, so none is replaced
     * with a default here.
     */
    override suspend fun submitAuthDataIsNeeded(
        grantType: String,
        refresh_token: String?,
        password: String?,
        scope: String?,
        username: String?,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.OAuthData>> {
        //.. get method name
        val thisMethodName = object {}.javaClass.enclosingMethod?.name

        //.. return a Flow of type <OAuthData>
        return flow {
            //.. START SERVER REQUEST ↓
            val response = retrofitApiService
                .submitAuthDataIsNeeded(
                    grantType,
                    refresh_token,
                    password,
                    scope,
                    username,
                )

            //.. server response success ↓
            onSuccessSuspend(response) {
                // AuthDataIsNeededSuccess is built around the collector and then invoked with the
                // block's receiver, so its invoke operator handles success here instead of the
                // onSuccessSuspend call that every other method uses.
                AuthDataIsNeededSuccess(
                    flow = this@flow
                )(this)
            }
            //.. server repose error ↓
            val errorChecked = onErrorSuspend(response) {
                // The error step runs on the original response, and its return value is stored in
                // errorChecked. The exception step below takes that value, so these two statements
                // must stay in this order.
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            //.. server response exception ↓
            onExceptionSuspend(errorChecked) {
                // Of all the handlers in this class, only this one is given stringUtils. Here it
                // also gets the collector and thisMethodName, which was read outside the flow
                // builder.
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    /**
     * Takes no request arguments and yields SessionData. The same type comes back from the user
     * update, sign-up and Facebook methods below.
     */
    override suspend fun requestUser(): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        // flow {} is cold. Calling requestUser only builds the flow, and the service request is
        // sent each time the flow is collected, so collecting it twice sends two requests.
        return flow {
            val response = retrofitApiService.requestUser()
            // This style passes the response as an argument instead of using it as a receiver. The
            // block hands only the collector on; no method name reaches the success step.
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            // thisMethodName may be null because enclosingMethod can be absent, and it is handed
            // to the error step without any fallback name.
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    /**
     * Forwards the UpdateUser body unchanged and yields SessionData, following the same three
     * steps as requestUser.
     */
    override suspend fun updateUserV3(
        body: RetrofitApiRequestBody.UpdateUser
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // This method neither builds nor checks the body; whatever the caller constructed is
            // what the service receives.
            val response = retrofitApiService.updateUserV3(body)
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    /**
     * Differs from updateUserV3 only in the body type and the service method. Each method writes
     * out its own handler chain, so a change made in one does not reach the other.
     */
    override suspend fun updateUserLocale(
        body: RetrofitApiRequestBody.UpdateUserLocale
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateUserLocale(body)
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    /**
     * Yields Unit on success, so collectors learn only the state of the consent call and get no
     * data back from it.
     */
    override suspend fun submitUserConsent(
        body: RetrofitApiRequestBody.UserConsent
    ): Flow<RetrofitDataState<Unit>> {
        // Name of this function, resolved through an anonymous class declared inside it
        val cls = object {}
        // cls is declared in this function, not inside the flow lambda, so enclosingMethod
        // resolves to submitUserConsent. The resulting name is captured by the lambda below.
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            val apiResponse = retrofitApiService.submitUserConsent(body)

            // Extension style: the block's argument it is given the collector. The value this
            // statement returns is not kept, because the next statement starts again from
            // apiResponse.
            apiResponse.onSuccessSuspend { it.onSuccessSuspend(this@flow) }

            // onErrorSuspend is called on apiResponse, and onExceptionSuspend on whatever that
            // call returns. The exception block therefore sees the result of the error step, not
            // necessarily apiResponse itself.
            apiResponse.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Shares the DeviceInfo body type with submitUnregisterDevice; the two differ only in which
     * service method they call.
     */
    override suspend fun submitRegisterDevice(
        body: RetrofitApiRequestBody.DeviceInfo
    ): Flow<RetrofitDataState<Unit>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            // The DeviceInfo body is sent exactly as the caller built it.
            val apiResponse = retrofitApiService.submitRegisterDevice(body)

            apiResponse.onSuccessSuspend { it.onSuccessSuspend(this@flow) }

            apiResponse.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Counterpart of submitRegisterDevice. Its flow has the same three steps and also yields Unit.
     */
    override suspend fun submitUnregisterDevice(
        body: RetrofitApiRequestBody.DeviceInfo
    ): Flow<RetrofitDataState<Unit>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            val apiResponse = retrofitApiService.submitUnregisterDevice(body)

            apiResponse.onSuccessSuspend { it.onSuccessSuspend(this@flow) }

            apiResponse.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Yields SessionData. The service call below takes two positional arguments, clientId first
     * and body second.
     */
    override suspend fun submitSignUp(
        headers: String?,
        clientId: String,
        body: RetrofitApiRequestBody.SignUp
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            // The order is positional, so clientId must stay before body to match the service
            // method.
            val apiResponse = retrofitApiService.submitSignUp(clientId, body)

            apiResponse.onSuccessSuspend { it.onSuccessSuspend(this@flow) }

            apiResponse.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    // Repository functions that submit password updates, reset requests, Facebook sign-in and
    // Facebook account connection. Each one looks up its own method name by reflection, then
    // emits the API result as a flow.
    override suspend fun updatePassword(
        body: RetrofitApiRequestBody.UpdatePassword
    ): Flow<RetrofitDataState<Unit>> {
        // enclosingMethod is null only when the anonymous class sits outside a method. Here it
        // sits inside updatePassword, so that is the name handed to the handlers.
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updatePassword(
                body = body
            )
            // Compact argument style of the success step: the response is passed in, and the block
            // forwards only the collector.
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            // errorResult holds what the error step returns, and only that value reaches the
            // exception step on the next line.
            val errorResult = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResult) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Sends the ResetPassword body and yields Unit on success, with the same shape as
     * updatePassword above.
     */
    override suspend fun submitResetPassword(
        body: RetrofitApiRequestBody.ResetPassword
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitResetPassword(
                body = body
            )
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResult = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResult) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Takes the same SignUp body type as submitSignUp but sends it to the service's Facebook
     * sign-in call.
     */
    override suspend fun submitFacebookSignIn(
        headers: String?,
        clientId: String,
        body: RetrofitApiRequestBody.SignUp
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Named arguments make this call independent of the order of clientId and body in the
            // service's parameter list.
            val response = retrofitApiService.submitFacebookSignIn(
                clientId = clientId,
                body = body
            )
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResult = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResult) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Sends only the ConnectUserToFacebook body and, like the sign-in calls, yields SessionData.
     */
    override suspend fun submitConnectUserToFacebook(
        body: RetrofitApiRequestBody.ConnectUserToFacebook
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitConnectUserToFacebook(
                body = body
            )
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResult = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResult) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Takes no arguments and yields PurchaseProductsData through the extension-style chain.
     */
    override suspend fun requestPaymentProducts(): Flow<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestPaymentProducts()
            // This statement's result is dropped. The error and exception steps on the next
            // statement start again from response, so all three steps work on the same service
            // result.
            response.onSuccessSuspend { it.onSuccessSuspend(this@flow) }
            // The exception step chained below operates on the value this error step returns, not
            // on response.
            response.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend { it.onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * requestSettingsPrivacy, requestSettingsTerms and requestSettingsImprint call different
     * service methods but share the StaticPages result type and identical handler steps.
     */
    override suspend fun requestSettingsPrivacy(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsPrivacy()
            response.onSuccessSuspend { it.onSuccessSuspend(this@flow) }
            response.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend { it.onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Terms counterpart of requestSettingsPrivacy, with the same StaticPages result and handler
     * chain.
     */
    override suspend fun requestSettingsTerms(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsTerms()
            response.onSuccessSuspend { it.onSuccessSuspend(this@flow) }
            response.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend { it.onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Imprint counterpart. Each of the three settings methods keeps its own copy of the chain, so
     * they must be edited together if the chain changes.
     */
    override suspend fun requestSettingsImprint(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsImprint()
            response.onSuccessSuspend { it.onSuccessSuspend(this@flow) }
            response.onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend { it.onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    // Settings requests (privacy, terms, imprint) and the user video ratings request.
    // Each one calls the API service, passes the response through the success,
    // error and exception handlers, and returns the result as a flow.
    // ------------------------------------------------------------------------------
    //  SETTINGS
    // ------------------------------------------------------------------------------
    override suspend fun requestSettingsPrivacyEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // object : Any() {} is the same kind of anonymous class as object {} elsewhere, with its
        // supertype written out. Its enclosing method is still requestSettingsPrivacyEn.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        // The explicit type argument on flow repeats the declared return type, which most other
        // methods leave for the compiler to infer.
        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
            val response = retrofitApiService.requestSettingsPrivacyEn()
            // The Suspend handler variants let the handlers emit inside them, and emit must stay in
            // the collector's coroutine.
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            // the exception handler runs on the response returned by the error handler
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Mirrors requestSettingsTerms but calls the service's En variant; the handler steps are
     * unchanged.
     */
    override suspend fun requestSettingsTermsEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
            val response = retrofitApiService.requestSettingsTermsEn()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Mirrors requestSettingsImprint with the En service call.
     */
    override suspend fun requestSettingsImprintEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
            val response = retrofitApiService.requestSettingsImprintEn()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    // ------------------------------------------------------------------------------
    //  USER
    // ------------------------------------------------------------------------------
    override suspend fun requestUserVideoRatings(): Flow<RetrofitDataState<Map<String, Int>>> {
        // Same pattern as the settings requests. Here success data is a map of strings to ints.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        // The element type is RetrofitDataState of a String-to-Int map. For example, a success
        // carrying {"a": 3} would be the state for one entry.
        return flow<RetrofitDataState<Map<String, Int>>> {
            val response = retrofitApiService.requestUserVideoRatings()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    // Wraps Retrofit requests in flows that report success, error and exception outcomes.
    override suspend fun requestFavoritesList(): Flow<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>> {
        // Read outside flow {}; inside the lambda, enclosingMethod would name the lambda's
        // generated method instead of requestFavoritesList.
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestFavoritesList()
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            // errorResponse is the value returned by the error step, and it becomes the input of
            // the exception step below.
            val errorResponse = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResponse) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Same three steps as requestFavoritesList, but yields BookmarksList from the service's
     * bookmarks call.
     */
    override suspend fun requestBookmarksList(): Flow<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestBookmarksList()
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResponse = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResponse) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * id is forwarded without any check, so an empty string reaches the service as it is. The flow
     * yields Unit.
     */
    override suspend fun submitAddAsFavourite(id: String): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitAddAsFavourite(id)
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResponse = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResponse) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Counterpart of submitAddAsFavourite that calls the removal service method with the same id
     * string.
     */
    override suspend fun submitRemoveFromFavourites(id: String): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitRemoveFromFavourites(id)
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            val errorResponse = onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorResponse) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    // Retrofit-backed submit operations. Each one calls the API service and hands the
    // response to the success, error and exception handlers, emitting the results as a flow.
    override suspend fun submitPurchaseAbo(body: RetrofitApiRequestBody.PurchaseSubscription): Flow<RetrofitDataState<Unit>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // apply runs the success block with the response as receiver and then returns the
            // response itself. onErrorSuspend in the chain therefore still receives the API
            // response rather than the success block's result.
            retrofitApiService.submitPurchaseAbo(body)
                .apply { onSuccessSuspend { it.onSuccessSuspend(this@flow) } }
                .onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend {
                    // The exception handler runs first. The lambda then ends with this class's
                    // simple name, which makes that string the lambda's value.
                    it.onExceptionSuspend(this@flow, methodName, stringUtils)
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    /**
     * id and body go to the service in this order, and the flow yields a VideoRating on success.
     */
    override suspend fun submitVideoRating(
        id: String,
        body: RetrofitApiRequestBody.VideoRating,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoRating>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Same apply chain as submitPurchaseAbo, with two arguments instead of one.
            retrofitApiService.submitVideoRating(id, body)
                .apply { onSuccessSuspend { it.onSuccessSuspend(this@flow) } }
                .onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend {
                    // As in submitPurchaseAbo, the handler call is followed by the class's simple
                    // name as the lambda's last expression.
                    it.onExceptionSuspend(this@flow, methodName, stringUtils)
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    /**
     * Sends a VideoWatched body and yields the VideoWatched response type on success.
     */
    override suspend fun submitVideoWatchedEvent(body: RetrofitApiRequestBody.VideoWatched): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoWatched>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // apply keeps the service response as the chain's value after the success block has
            // run.
            retrofitApiService.submitVideoWatchedEvent(body)
                .apply { onSuccessSuspend { it.onSuccessSuspend(this@flow) } }
                .onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, methodName, stringUtils)
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    // endregion Submit

    // region join
    override suspend fun submitJoinProgram(
        id: String,
        body: RetrofitApiRequestBody.ProgramRequest,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The name is read before the builder for the same reason as in the methods above, then
        // captured by the lambda.
        return flow {
            // Sends id and the ProgramRequest body positionally and yields ProgramResponse on
            // success.
            retrofitApiService.submitJoinProgram(id, body)
                .apply { onSuccessSuspend { it.onSuccessSuspend(this@flow) } }
                .onErrorSuspend { it.onErrorSuspend(this@flow, methodName) }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, methodName, stringUtils)
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    // Exposes program and article requests as flows. Each request calls the API service and passes
    // the response through the success, error and exception handlers.
    override suspend fun submitLeaveProgram(
        id: String,
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        // Taken outside the flow builder so it names this repository method; an object created
        // inside the lambda would report the lambda's method instead. The name may be null and is
        // passed to the error handlers as it is.
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // The declared type shows that the service returns a RetrofitApiResponse wrapper
            // around ProgramResponse, which the three steps below work on.
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.submitLeaveProgram(id, body)
            // apply returns response after the success block, so the onErrorSuspend chained after
            // it still works on the service response.
            response.apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Yields ProgramResponse from the service's running-programs call. The success block forwards
     * the collector like submitLeaveProgram.
     */
    override suspend fun requestRunningPrograms(
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Typed as RetrofitApiResponse<ProgramResponse>, the same wrapper the join and leave
            // calls use.
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.requestRunningPrograms()
            response.apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Mirrors requestRunningPrograms but calls the service's completed-programs method.
     */
    override suspend fun requestCompletedPrograms(
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.requestCompletedPrograms()
            response.apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Sends id and the ArticleViewedRequest body and yields Unit.
     */
    override suspend fun requestArticleViewedEvent(
        id: String,
        body: ArticleViewedRequest
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response: RetrofitApiResponse<Unit> =
                retrofitApiService.requestArticleViewedEvent(id, body)
            response.apply {
                onSuccessSuspend {
                    // Success is emitted here with Unit instead of handing the collector to a
                    // handler, so nothing the response carries on success is read.
                    emit(RetrofitDataState.Success(Unit))
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    override suspend fun requestUserVideos(): Flow<RetrofitDataState<UserVideosResponse>> {
        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.requestUserVideos()
                .also {
                    it.onSuccessSuspend { dataResponse ->
                        dataResponse.onSuccessSuspend(flowCollector = this@flow)
                    }
                }
                .onErrorSuspend { errorResponse ->
                    errorResponse.onErrorSuspend(flowCollector = this@flow, methodName = reqName)
                }
                .onExceptionSuspend { throwable ->
                    throwable.onExceptionSuspend(flowCollector = this@flow, methodName = reqName, stringUtils = stringUtils)
                }
        }
    }

    /**
     * Every filter is a plain String that this method neither encodes nor validates; an empty
     * string is passed on as it is.
     */
    override suspend fun requestApplyFilterOptions(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        title: String,
        duration: String,
    ): Flow<RetrofitDataState<ApplyFilterOptionCategoriesResponse>> {
        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Arguments are positional and all String, so their order must match the service's
            // parameter order; a swap still compiles.
            retrofitApiService.requestApplyFilterOptions(levels, styles, teacher_ids, efforts, more_options, title, duration)
                .also {
                    // The success block names its parameter dataResponse and forwards only the
                    // collector to it.
                    it.onSuccessSuspend { dataResponse ->
                        dataResponse.onSuccessSuspend(flowCollector = this@flow)
                    }
                }
                .onErrorSuspend { errorResponse ->
                    errorResponse.onErrorSuspend(flowCollector = this@flow, methodName = reqName)
                }
                .onExceptionSuspend { throwable ->
                    throwable.onExceptionSuspend(flowCollector = this@flow, methodName = reqName, stringUtils = stringUtils)
                }
        }
    }

    /**
     * All ten parameters are Strings, including the paging ones. For example, offset "20" and
     * limit "10" reach the service as those exact strings, and no arithmetic is done here.
     */
    override suspend fun requestVideoSearch(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        title: String,
        sort_by: String,
        duration: String,
        offset: String,
        limit: String
    ): Flow<RetrofitDataState<VideoSearchResponse>> {

        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Positional order matters here: title sits between more_options and sort_by, and a
            // swap of any two Strings would still compile.
            retrofitApiService.requestVideoSearch(
                levels, styles, teacher_ids, efforts, more_options, title, sort_by, duration, offset, limit
            ).also {
                // also keeps the service response as the chain's value, so the error and exception
                // steps below operate on it.
                it.onSuccessSuspend { dataResponse ->
                    dataResponse.onSuccessSuspend(flowCollector = this@flow)
                }
            }
                .onErrorSuspend { errorResponse ->
                    errorResponse.onErrorSuspend(flowCollector = this@flow, methodName = reqName)
                }
                .onExceptionSuspend { throwable ->
                    throwable.onExceptionSuspend(flowCollector = this@flow, methodName = reqName, stringUtils = stringUtils)
                }

        }
    }

    /**
     * Same as requestVideoSearch without title, giving nine positional String arguments. It yields
     * the same VideoSearchResponse type.
     */
    override suspend fun requestVideoFilterSearch(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        sort_by: String,
        duration: String,
        offset: String,
        limit: String
    ): Flow<RetrofitDataState<VideoSearchResponse>> {

        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // sort_by now directly follows more_options. Copying the argument list from
            // requestVideoSearch would leave one argument too many.
            retrofitApiService.requestVideoFilterSearch(
                levels, styles, teacher_ids, efforts, more_options, sort_by, duration, offset, limit
            ).also {
                it.onSuccessSuspend { dataResponse ->
                    dataResponse.onSuccessSuspend(flowCollector = this@flow)
                }
            }
                .onErrorSuspend { errorResponse ->
                    errorResponse.onErrorSuspend(flowCollector = this@flow, methodName = reqName)
                }
                .onExceptionSuspend { throwable ->
                    throwable.onExceptionSuspend(flowCollector = this@flow, methodName = reqName, stringUtils = stringUtils)
                }
        }
    }

    /**
     * Takes no arguments and yields FilterOptionCategoriesResponse through the extension-style
     * chain.
     */
    override suspend fun requestFilterOptionCategories(): Flow<RetrofitDataState<FilterOptionCategoriesResponse>> {
        // Name of the calling repository method, resolved through an anonymous object's enclosing method
        val methodName = object {}.javaClass.enclosingMethod?.name
        // Read before flow {}: inside its lambda, enclosingMethod would name the lambda's
        // generated method instead of this one. It may be null.
        return flow {
            val response = retrofitApiService.requestFilterOptionCategories()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Yields Unit. The success step emits directly instead of delegating to a handler.
     */
    override suspend fun deleteUserOrderListener(): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.deleteUserOrderListener()
            response.onSuccessSuspend {
                // A Unit response has no body to forward, so Success carries only Unit.
                emit(RetrofitDataState.Success(Unit))
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Yields UserListsResponse. The same type comes back from deleteUserListItems further down.
     */
    override suspend fun requestUserLists(): Flow<RetrofitDataState<UserListsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestUserLists()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * id is passed as a named argument, and the flow yields UserListItemsResponse on success.
     */
    override suspend fun requestUserList(id: String): Flow<RetrofitDataState<UserListItemsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestUserList(id = id)
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Sends id and the UserList body by name. On success it emits Success(Unit) regardless of what
     * the response carries.
     */
    override suspend fun updateUserList(
        id: String,
        body: RetrofitApiRequestBody.UserList
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Named arguments keep id and body correctly matched even if the service orders its
            // parameters differently.
            val response = retrofitApiService.updateUserList(id = id, body = body)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(Unit))
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, methodName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    // User list repository functions that submit and delete user lists and their items, each
    // returning a flow of request states.
    override suspend fun submitUserList(
        body: RetrofitApiRequestBody.UserList
    ): Flow<RetrofitDataState<SubmitUserListResponse>> {
        // Name of this function, taken from the method enclosing a local anonymous class
        val methodName = object {}.javaClass.enclosingMethod?.name
        // Sends the UserList body and yields SubmitUserListResponse, unlike updateUserList, which
        // yields Unit for the same body type.
        return flow {
            val apiResponse = retrofitApiService.submitUserList(body)
            // Argument style: apiResponse is passed in, and the block forwards only the collector.
            onSuccessSuspend(apiResponse) { onSuccessSuspend(this@flow) }
            // Error handling works on the original response, exception handling on its result
            val errorHandled = onErrorSuspend(apiResponse) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorHandled) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    override suspend fun deleteUserList(
        id: String
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.deleteUserList(id)
            // Emits Success(Unit) directly, like updateUserList, so the response's success value
            // is not read.
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(Unit)) }
            val errorHandled = onErrorSuspend(apiResponse) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorHandled) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    /**
     * Unlike the other delete methods, this one yields UserListsResponse on success rather than
     * Unit.
     */
    override suspend fun deleteUserListItems(
        body: RetrofitApiRequestBody.UserListItems
    ): Flow<RetrofitDataState<UserListsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.deleteUserListItems(body)
            onSuccessSuspend(apiResponse) { onSuccessSuspend(this@flow) }
            val errorHandled = onErrorSuspend(apiResponse) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorHandled) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    override suspend fun submitUserListItems(
        body: RetrofitApiRequestBody.UserListItems
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.submitUserListItems(body)
            // As in deleteUserList, success is reported as Success(Unit) without reading the
            // response.
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(Unit)) }
            val errorHandled = onErrorSuspend(apiResponse) { onErrorSuspend(this@flow, methodName) }
            onExceptionSuspend(errorHandled) { onExceptionSuspend(this@flow, methodName, stringUtils) }
        }
    }

    // Each function gets its method name by reflection, calls the API service, and passes
    // the response to the response transformers.
    override suspend fun requestFindItemInUsersList(
        item_id: Int?,
        item_type: String
    ): Flow<RetrofitDataState<UserListsContainsItemResponse>> {
        // fName is this method's name and is captured by the error and exception lambdas below.
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // item_id may be null and is passed on as null, followed by item_type. apply then
            // returns the service response for the rest of the chain.
            retrofitApiService.requestFindItemInUsersList(item_id, item_type).apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, fName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, fName, stringUtils)
            }
        }
    }

    /**
     * Sends the reorder body and yields Unit. Unlike updateUserList, the success step here
     * delegates to a handler rather than emitting directly.
     */
    override suspend fun updateUserListsItemsReorder(
        body: RetrofitApiRequestBody.UserListItemsOrderUpdate
    ): Flow<RetrofitDataState<Unit>> {
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.updateUserListsItemsReorder(body).apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, fName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, fName, stringUtils)
            }
        }
    }

    /**
     * Same apply chain with the BookmarksListUpdate body, yielding Unit.
     */
    override suspend fun updateBookmarksLists(
        body: RetrofitApiRequestBody.BookmarksListUpdate
    ): Flow<RetrofitDataState<Unit>> {
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.updateBookmarksLists(body).apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, fName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, fName, stringUtils)
            }
        }
    }

    /**
     * Takes no arguments. The deletion request goes out each time the returned flow is collected.
     */
    override suspend fun requestUserAccountDeletion(): Flow<RetrofitDataState<Unit>> {
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.requestUserAccountDeletion().apply {
                onSuccessSuspend {
                    it.onSuccessSuspend(this@flow)
                }
            }.onErrorSuspend {
                it.onErrorSuspend(this@flow, fName)
            }.onExceptionSuspend {
                it.onExceptionSuspend(this@flow, fName, stringUtils)
            }
        }
    }

    // Wraps the RetrofitApiService calls for account deletion confirmation, onboarding questions,
    // onboarding level and recommendations, each returned as a flow of request states.
    /**
     * --------------------------------------------------------------------------------------------
     * Delete Account Confirmation
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitUserAccountDeletionConfirmation(body: RetrofitApiRequestBody.DeleteAccountConfirmation): Flow<RetrofitDataState<Unit>> {
        // callerClassObj exists only to be queried by reflection. Typing the name as String?
        // records that enclosingMethod may be absent.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            // The confirmation body is forwarded unchanged, and the flow yields Unit on success.
            val response = retrofitApiService.submitUserAccountDeletionConfirmation(body)
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, currentMethodName)
            }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, currentMethodName, stringUtils)
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Questions
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun requestOnboardingQuestions(): Flow<RetrofitDataState<List<OnboardingQuestionVO>>> {
        // Yields a list of OnboardingQuestionVO, which is the only list-typed result in this
        // class.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.requestOnboardingQuestions()
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, currentMethodName)
            }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, currentMethodName, stringUtils)
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Level
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitOnboardingLevel(body: UserAnswersRequest): Flow<RetrofitDataState<LevelVO>> {
        // Sends a UserAnswersRequest and yields LevelVO on success.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.submitOnboardingLevel(body)
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, currentMethodName)
            }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, currentMethodName, stringUtils)
                }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Onboarding Recommendations
     * --------------------------------------------------------------------------------------------
     */
    override suspend fun submitOnboardingRecommendations(body: UserAnswersRequest): Flow<RetrofitDataState<RecommendedVideosVO>> {
        // Sends the same UserAnswersRequest type as submitOnboardingLevel but yields
        // RecommendedVideosVO.
        val callerClassObj = object {}
        val currentMethodName: String? = callerClassObj.javaClass.enclosingMethod?.name

        return flow {
            val response = retrofitApiService.submitOnboardingRecommendations(body)
            response.onSuccessSuspend {
                it.onSuccessSuspend(this@flow)
            }
            response.onErrorSuspend {
                it.onErrorSuspend(this@flow, currentMethodName)
            }
                .onExceptionSuspend {
                    it.onExceptionSuspend(this@flow, currentMethodName, stringUtils)
                }
        }
    }

    /**
     * Nested style: the error step is written as the first argument of the exception step.
     */
    override suspend fun updateWithOnboardingPartiallyCompleted(): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateWithOnboardingPartiallyCompleted()
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            // Because it is an argument, the error step is evaluated first and its result feeds
            // the exception block. This is the same order as the two-statement form used
            // elsewhere.
            onExceptionSuspend(onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Same nested chain as updateWithOnboardingPartiallyCompleted, with the service's skip call.
     */
    override suspend fun updateWithOnboardingSkip(): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateWithOnboardingSkip()
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            onExceptionSuspend(onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Yields UserProfileVO through the nested chain.
     */
    override suspend fun requestYogaProfile(): Flow<RetrofitDataState<UserProfileVO>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestYogaProfile()
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            onExceptionSuspend(onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }

    /**
     * Sends a UserAnswersRequest, the body type also used by the onboarding level and
     * recommendation calls, and yields Unit.
     */
    override suspend fun updateYogaProfile(body: UserAnswersRequest): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateYogaProfile(body)
            onSuccessSuspend(response) { onSuccessSuspend(this@flow) }
            onExceptionSuspend(onErrorSuspend(response) { onErrorSuspend(this@flow, methodName) }) {
                onExceptionSuspend(this@flow, methodName, stringUtils)
            }
        }
    }
}
