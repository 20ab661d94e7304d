/*
 * Turns a path-and-method request into a Bolts Task by running a Flow-based use case on a
 * coroutine and completing the task from what the flow emits. Each request overload creates a
 * TaskCompletionSource and launches a coroutine in the injected scope. That coroutine asks
 * mapRequestMethod for a Flow and settles the task on the first Success or Error, within a
 * 60-second limit. mapRequestMethod first compares the URI path exactly against known API paths,
 * then tries regex patterns that carry a numeric id inside the path. It logs and reports anything
 * it cannot route, and mapRequest converts the optional JSONObject body into the typed request
 * class with Gson.
 */
package de.alvenor.videoapp.global.services

import android.net.Uri
import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import com.google.gson.Gson
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ArticleViewedRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.BookmarksListUpdate
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ConnectUserToFacebook
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.DeleteAccountConfirmation
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.DeviceInfo
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ProgramRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.PurchaseSubscription
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ResetPassword
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.SignUp
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UpdatePassword
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UpdateUser
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserConsent
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserList
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserListItems
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserListItemsOrderUpdate
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.VideoRating
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.VideoWatched
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState
import de.alvenor.videoapp.global.services.networking.retrofit.usecases.RetroUseCase
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

/**
 * Implements IApiRequestService. The three request overloads share one pattern and differ only in
 * the arguments passed to mapRequestMethod and in whether Success data is returned as a JSON
 * string or a JSONObject.
 */
class ApiRequestService: IApiRequestService {

    companion object {
        /**
         * The log tag is the fully qualified class name, and it is used for both Logcat and crash
         * reports.
         */
        private val TAG = ApiRequestService::class.java.name
    }

    /**
     * Resolved lazily through Koin's inject delegate on first access, so the repository must be
     * registered before the first request.
     */
    private val mRetroRepo: RetroRepository by inject(RetroRepository::class.java)

    /**
     * Every request coroutine is launched in this injected scope, so cancelling that scope cancels
     * any request still running.
     */
    private val coroutineScope: CoroutineScope by inject(CoroutineScope::class.java)
    /**
     * Only used to attach the current user id to crash reports.
     */
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)

    /**
     * Catches whatever the request coroutines rethrow from their catch blocks. It only logs the
     * message, so such an exception does not crash the app.
     */
    val handler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Coroutine exception: " + exception.message)
    }
    /**
     * 60_000 milliseconds is 60 seconds. The limit covers the whole collection of the flow, not
     * each emitted item.
     */
    private val requestingTimeOut = (60_000).toLong() //1min

    /**
     * Returns the task at once, and the task completes later on the coroutine. Success data is
     * turned into a JSON string with Gson, so the caller gets text rather than a parsed object.
     */
    override fun request(path: String, method: Int): Task<String> {
        val taskCompletion = TaskCompletionSource<String>()
        // A new use case is built around the shared repository for every call.
        val ruc = RetroUseCase(mRetroRepo)
        coroutineScope.launch(handler) {
            try {
                // withTimeoutOrNull returns null when time runs out instead of throwing, so a
                // timeout falls through to the completion check below.
                withTimeoutOrNull(requestingTimeOut) {
                    // If no route matched, mapRequestMethod returns null and nothing is collected.
                    // States other than Success and Error are ignored. Because trySet* leaves an
                    // already finished task untouched, the first Success or Error wins and later
                    // emissions change nothing.
                    mapRequestMethod(path, method, ruc)?.collect { dataState ->
                        when (dataState) {
                            is RetrofitDataState.Success -> taskCompletion.trySetResult(Gson().toJson(dataState.data))
                            is RetrofitDataState.Error -> taskCompletion.trySetError(dataState.exception)
                            else -> Unit
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a cancellation of the scope, a failed body mapping or a
                // missing client_id, fails the task. It is then rethrown so the handler logs it.
                taskCompletion.trySetError(e)
                throw e
            }
            // This guarantees the task always finishes. It catches three cases: the flow ended
            // without a Success or Error, the timeout hit, or no flow was returned.
            if (!taskCompletion.task.isCompleted && !taskCompletion.task.isCancelled)
                taskCompletion.trySetError(Exception("Request couldn't be handled or timeout!"))
        }
        return taskCompletion.task
    }

    /**
     * Like the String overload, but it also forwards the body and query parameters, and Success
     * data is reparsed into a JSONObject. If the data serialises to a JSON array or a primitive,
     * the JSONObject constructor throws, and the catch below turns that into a task error.
     */
    override fun request(path: String, method: Int, body: JSONObject?, parameters : Map<String,String>?): Task<JSONObject> {
        val taskCompletion = TaskCompletionSource<JSONObject>()
        val ruc = RetroUseCase(mRetroRepo)
        // The coroutine runs detached from the caller, who only sees the returned task.
        coroutineScope.launch(handler) {
            try {
                withTimeoutOrNull(requestingTimeOut) {
                    mapRequestMethod(path, method, ruc, body, parameters)?.collect { dataState ->
                        when (dataState) {
                            is RetrofitDataState.Success -> taskCompletion.trySetResult(JSONObject(Gson().toJson(dataState.data)))
                            is RetrofitDataState.Error -> taskCompletion.trySetError(dataState.exception)
                            else -> Unit
                        }
                    }
                }
            } catch (e: Exception) {
                taskCompletion.trySetError(e)
                throw e
            }
            // The same fallback as in the String overload, so the caller never waits on a task
            // that cannot finish.
            if (!taskCompletion.task.isCompleted && !taskCompletion.task.isCancelled)
                taskCompletion.trySetError(Exception("Request couldn't be handled or timeout!"))
        }
        return taskCompletion.task
    }

    /**
     * Passes no parameters, so routes that read query options fall back to empty strings and
     * signup routes get a null parameter string.
     */
    override fun request(path: String, method: Int, body: JSONObject?): Task<JSONObject> {
        val taskCompletion = TaskCompletionSource<JSONObject>()
        val ruc = RetroUseCase(mRetroRepo)
        coroutineScope.launch(handler) {
            try {
                withTimeoutOrNull(requestingTimeOut) {
                    mapRequestMethod(path, method, ruc, body)?.collect { dataState ->
                        when (dataState) {
                            is RetrofitDataState.Success -> taskCompletion.trySetResult(JSONObject(Gson().toJson(dataState.data)))
                            is RetrofitDataState.Error -> taskCompletion.trySetError(dataState.exception)
                            else -> Unit
                        }
                    }
                }
            } catch (e: Exception) {
                taskCompletion.trySetError(e)
                throw e
            }
            if (!taskCompletion.task.isCompleted && !taskCompletion.task.isCancelled)
                taskCompletion.trySetError(Exception("Request couldn't be handled or timeout!"))
        }
        return taskCompletion.task
    }

    /**
     * Returns the use-case flow for a path and method, or null. Query arguments such as client_id
     * are read from the parsed Uri, not from the parameters map. A matched path whose method has
     * no handler does not return; it falls through to the regex checks and then to the failure
     * report at the end.
     */
    suspend fun mapRequestMethod(path: String, method : Int, retroUseCase: RetroUseCase, jsonParams: JSONObject? = null, parameters: Map<String,String>? = null) :Flow<RetrofitDataState<*>>? {
        // Uri.path drops the scheme, host and query. For example, "api/v3/user?client_id=x" gives
        // "api/v3/user", while an absolute URL gives a path with a leading slash.
        val uri = Uri.parse(path)
        val uriPath: String? = uri.path
        val trimmedPath:String? = uriPath?.trim()
        // Only the first equal branch runs. Branches that do not return end the when, and control
        // moves on to the regex section.
        when(trimmedPath) {

            // Both paths share one branch. GET loads the user for either path, and POST performs a
            // signup for either path.
            Constants.APIPath.User.path(), Constants.APIPath.Signup.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestUser()
                }else if(method == Method.POST){
                    // Flattens the map into one string. For example, {"a" to "1", "b" to "2"}
                    // becomes "a: 1, b: 2". It is null when parameters is null.
                    val paramString = parameters?.map {
                        "${it.key}: ${it.value}"
                    }?.joinToString(", ")
                    // If the query has no client_id, the non-null assertion throws
                    // NullPointerException. That leaves this function and fails the task in
                    // request's catch.
                    val clientId = uri.getQueryParameter("client_id")!!
                    // The SignUp body comes from jsonParams via Gson. A mapping failure is
                    // reported and rethrown inside mapRequest.
                    val body = mapRequest<SignUp>(jsonParams, SignUp::class.java)
                    return retroUseCase.submitSignUp(paramString, clientId, body)
                }
            }

            // Only PUT is handled. Other methods fall through and end in the failure report.
            Constants.APIPath.UserV3.path() -> {
                if(method == Method.PUT){
                    val body = mapRequest<UpdateUser>(jsonParams, UpdateUser::class.java)
                    return retroUseCase.updateUserV3(body)
                }
            }

            Constants.APIPath.UserConsent.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<UserConsent>(jsonParams, UserConsent::class.java)
                    return retroUseCase.submitUserConsent(body)
                }
            }

            // Registering and unregistering a device share the DeviceInfo body type but call
            // different use-case methods.
            Constants.APIPath.DeviceAdd.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<DeviceInfo>(jsonParams, DeviceInfo::class.java)
                    return retroUseCase.submitRegisterDevice(body)
                }
            }

            Constants.APIPath.DeviceRemove.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<DeviceInfo>(jsonParams, DeviceInfo::class.java)
                    return retroUseCase.submitUnregisterDevice(body)
                }
            }

            Constants.APIPath.UpdatePassword.path() -> {
                // The password change is routed only for PATCH.
                if(method == Method.PATCH){
                    val body = mapRequest<UpdatePassword>(jsonParams, UpdatePassword::class.java)
                    return retroUseCase.updatePassword(body)
                }
            }

            Constants.APIPath.LostPassword.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<ResetPassword>(jsonParams, ResetPassword::class.java)
                    return retroUseCase.submitResetPassword(body)
                }
            }

            "/"+Constants.APIPath.FBSignUpIn.path() -> {
                // This branch's key puts "/" in front of the FBSignUpIn path before comparing it,
                // unlike the other keys. It builds the parameter string and requires client_id
                // exactly like the signup POST above.
                if(method == Method.POST){
                    val paramString = parameters?.map {
                        "${it.key}: ${it.value}"
                    }?.joinToString(", ")
                    val clientId = uri.getQueryParameter("client_id")!!
                    val body = mapRequest<SignUp>(jsonParams, SignUp::class.java)
                    return retroUseCase.submitFacebookSignIn(paramString, clientId, body)
                }
            }

            Constants.APIPath.ConnectUserToFB.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<ConnectUserToFacebook>(jsonParams, ConnectUserToFacebook::class.java)
                    return retroUseCase.submitConnectUserToFacebook(body)
                }
            }

            // The settings and payment routes from here on are GET-only and take no body. The En
            // variants call separate use-case methods.
            Constants.APIPath.PaymentProducts.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestPaymentProducts()
                }
            }

            Constants.APIPath.SettingsPrivacy.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsPrivacy()
                }
            }

            Constants.APIPath.SettingsTerms.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsTerms()
                }
            }

            Constants.APIPath.SettingsImprint.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsImprint()
                }
            }

            Constants.APIPath.SettingsPrivacyEn.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsPrivacyEn()
                }
            }

            Constants.APIPath.SettingsTermsEn.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsTermsEN()
                }
            }

            Constants.APIPath.SettingsImprintEn.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestSettingsImprintEn()
                }
            }

            Constants.APIPath.UserVideoRatings.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestUserVideoRatings()
                }
            }

            Constants.APIPath.FavoritesList.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestFavoritesList()
                }
            }

            Constants.APIPath.BookmarksList.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestBookmarksList()
                }
            }

            // An empty branch still matches and ends the when. The path then goes through the
            // regex checks and, if none match, is logged and reported with a null result.
            Constants.APIPath.FavoritesAdd.path() -> {}

            Constants.APIPath.FavoritesRemove.path() -> {}

            Constants.APIPath.PurchaseAbo.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<PurchaseSubscription>(jsonParams, PurchaseSubscription::class.java)
                    return retroUseCase.submitPurchaseAbo(body)
                }
            }
            // Also empty, as are the ProgramJoin, ProgramLeave and ArticleViewedEvent branches
            // below.
            Constants.APIPath.RateVideo.path() -> {}
            Constants.APIPath.WatchVideo.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<VideoWatched>(jsonParams, VideoWatched::class.java)
                    return retroUseCase.submitVideoWatchedEvent(body)
                }
            }
            Constants.APIPath.ProgramJoin.path() -> {}
            Constants.APIPath.ProgramLeave.path() -> {}
            Constants.APIPath.ProgramRunning.path() -> {
                if(method == Method.GET){
                    // This GET still maps jsonParams into a ProgramRequest and hands it to the use
                    // case.
                    val body = mapRequest<ProgramRequest>(jsonParams, ProgramRequest::class.java)
                    return retroUseCase.requestRunningPrograms(body)
                }
            }
            Constants.APIPath.CompletedProgram.path() -> {
                if(method == Method.GET){
                    val body = mapRequest<ProgramRequest>(jsonParams, ProgramRequest::class.java)
                    return retroUseCase.requestCompletedPrograms(body)
                }
            }
            Constants.APIPath.ArticleViewedEvent.path() -> {}
            Constants.APIPath.UserVideos.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestUserVideos()
                }
            }
            // Missing keys become "", so the use case always receives seven strings. Note that
            // query is passed before duration, which is not the order they are read in.
            Constants.APIPath.ApplyFilterOptions.path() -> {
                if(method == Method.GET){
                    val level = parameters?.get("level_options") ?: ""
                    val style = parameters?.get("style_options") ?: ""
                    val lector = parameters?.get("teacher_options") ?: ""
                    val effort = parameters?.get("effort_options") ?: ""
                    val moreOptions = parameters?.get("more_filter_options") ?: ""
                    val duration = parameters?.get("duration_options") ?: ""
                    val query = parameters?.get("title") ?: ""
                    return retroUseCase.requestApplyFilterOptions(level,style,lector,effort,moreOptions,query,duration)
                }
            }
            // The ten values are passed as raw strings. offset and limit are not parsed, so for
            // example "20" and "10" go through unchanged.
            Constants.APIPath.VideoSearch.path() -> {
                if(method == Method.GET){
                    val level = parameters?.get("level_options") ?: ""
                    val style = parameters?.get("style_options") ?: ""
                    val lector = parameters?.get("teacher_options") ?: ""
                    val effort = parameters?.get("effort_options") ?: ""
                    val moreOptions = parameters?.get("more_filter_options") ?: ""
                    val query = parameters?.get("title") ?: ""
                    val sortBy = parameters?.get("sort_by") ?: ""
                    val duration = parameters?.get("duration_options") ?: ""
                    val offset = parameters?.get("offset") ?: ""
                    val limit = parameters?.get("limit") ?: ""

                    return retroUseCase.requestVideoSearch(level,style,lector,effort,moreOptions,query,sortBy,duration,offset,limit)
                }
            }
            // The same option keys as the search above, but without title.
            Constants.APIPath.FilterSearch.path() -> {
                if(method == Method.GET){
                    val level = parameters?.get("level_options") ?: ""
                    val style = parameters?.get("style_options") ?: ""
                    val lector = parameters?.get("teacher_options") ?: ""
                    val effort = parameters?.get("effort_options") ?: ""
                    val moreOptions = parameters?.get("more_filter_options") ?: ""
                    val sortBy = parameters?.get("sort_by") ?: ""
                    val duration = parameters?.get("duration_options") ?: ""
                    val offset = parameters?.get("offset") ?: ""
                    val limit = parameters?.get("limit") ?: ""

                    return retroUseCase.requestVideoFilterSearch(level,style,lector,effort,moreOptions,sortBy,duration,offset,limit)
                }
            }
            Constants.APIPath.FilterOptions.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestFilterOptions()
                }
            }
            // Only DELETE is routed here.
            Constants.APIPath.UserOrderListener.path() -> {
                if(method == Method.DELETE){
                    return retroUseCase.deleteUserOrderListener()
                }
            }
            // GET reads all lists, and POST creates one from a UserList body.
            Constants.APIPath.UserLists.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestUserLists()
                }else if(method == Method.POST){
                    val body = mapRequest<UserList>(jsonParams, UserList::class.java)
                    return retroUseCase.submitUserList(body)
                }
            }
            Constants.APIPath.FindItemInUsersList.path() -> {
                if(method == Method.GET){
                    // A missing or non-numeric item_id becomes -1 and is still sent. For example,
                    // "?item_id=abc" passes -1.
                    val item_id = (uri.getQueryParameter("item_id"))?.toIntOrNull() ?: -1
                    val item_type = uri.getQueryParameter("item_type") ?: ""
                    return retroUseCase.requestFindItemInUsersList(item_id,item_type)
                }
            }
            Constants.APIPath.ReorderUserListsItems.path() -> {
                if(method == Method.PUT){
                    val body = mapRequest<UserListItemsOrderUpdate>(jsonParams, UserListItemsOrderUpdate::class.java)
                    return retroUseCase.updateUserListsItemsReorder(body)
                }
            }
            // POST and DELETE both map the body to UserListItems. Only the use-case call differs.
            Constants.APIPath.UserListItems.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<UserListItems>(jsonParams, UserListItems::class.java)
                    return retroUseCase.submitUserListItems(body)
                }else if(method == Method.DELETE){
                    val body = mapRequest<UserListItems>(jsonParams, UserListItems::class.java)
                    return retroUseCase.deleteUserListItems(body)
                }
            }
            Constants.APIPath.UpdateBookmarksLists.path() -> {
                if(method == Method.PUT){
                    val body = mapRequest<BookmarksListUpdate>(jsonParams, BookmarksListUpdate::class.java)
                    return retroUseCase.updateBookmarksLists(body)
                }
            }
            Constants.APIPath.UserAccountDeletionRequest.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestUserAccountDeletion()
                }
            }
            Constants.APIPath.UserAccountDeletionRequestConfirmation.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<DeleteAccountConfirmation>(jsonParams, DeleteAccountConfirmation::class.java)
                    return retroUseCase.submitUserAccountDeletionConfirmation(body)
                }
            }
            Constants.APIPath.OnboardingQuestions.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestOnboardingQuestions()
                }
            }
            Constants.APIPath.OnboardingLevel.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<UserAnswersRequest>(jsonParams, UserAnswersRequest::class.java)
                    return retroUseCase.submitOnboardingLevel(body)
                }
            }
            Constants.APIPath.OnboardingRecommendations.path() -> {
                if(method == Method.POST){
                    val body = mapRequest<UserAnswersRequest>(jsonParams, UserAnswersRequest::class.java)
                    return retroUseCase.submitOnboardingRecommendations(body)
                }
            }
            Constants.APIPath.OnboardingPartiallyCompleted.path() -> {
                if(method == Method.PATCH){
                    return retroUseCase.updateWithOnboardingPartiallyCompleted()
                }
            }
            Constants.APIPath.OnboardingSkip.path() -> {
                if(method == Method.PATCH){
                    return retroUseCase.updateWithOnboardingSkip()
                }
            }
            // GET reads the profile. PUT updates it with the same UserAnswersRequest body type
            // that the onboarding submits use.
            Constants.APIPath.YogaProfile.path() -> {
                if(method == Method.GET){
                    return retroUseCase.requestYogaProfile()
                }else if(method == Method.PUT){
                    val body = mapRequest<UserAnswersRequest>(jsonParams, UserAnswersRequest::class.java)
                    return retroUseCase.updateYogaProfile(body)
                }
            }
        }

        // Regex.matches needs the whole path to match. This pattern has a leading slash and allows
        // optional non-slash characters after "token", so "/oauth/token" matches and
        // "/oauth/token/x" does not.
        if(matchUrl(uriPath, Regex("\\/oauth\\/token([^\\/]+)?"))){
            // The credentials and grant data are all read from the query string, not from the
            // body.
            if(method == Method.POST){
                //Check the parameters, which need to be included inside:
                val grantType = uri.getQueryParameter("grant_type")
                val refreshToken = uri.getQueryParameter("refresh_token")
                val password = uri.getQueryParameter("password")
                val scope = uri.getQueryParameter("scope")
                val username = uri.getQueryParameter("username")
                // Without grant_type the let yields null. The function then returns null directly,
                // which skips the failure report, and the task ends through request's fallback.
                return  grantType?.let { retroUseCase.submitAuthDataIsNeeded(it, refreshToken, password, scope, username)}
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/star"))){
            if(method == Method.POST){
                // This extracts the id from the middle segment. For "api/v1/videos/42/star" it
                // gives 42, and for "api/v1/videos/abc/star" it gives -1.
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/star"))
                // -1 marks a missing id. This returns null without logging or reporting, and the
                // task fails through the fallback in request.
                if(videoId==-1L) return null
                return retroUseCase.submitAddAsFavourite(videoId.toString())
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/unstar"))){
            if(method == Method.POST){
                // The same id extraction as the star route, then the id goes to the unfavourite
                // call as a string.
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/unstar"))
                if(videoId==-1L) return null
                return retroUseCase.submitRemoveFromFavourites(videoId.toString())
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/feedback"))){
            if(method == Method.POST){
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/videos\\/([^\\/]+)\\/feedback"))
                if(videoId==-1L) return null
                // The rating body is mapped only after the id has been checked, so a bad id never
                // reaches Gson.
                val body = mapRequest<VideoRating>(jsonParams, VideoRating::class.java)
                return retroUseCase.submitVideoRating(videoId.toString(), body)
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/program\\/([^\\/]+)\\/join"))){
            if(method == Method.POST){
                // The numeric segment between "program/" and "/join" becomes the id. For example,
                // "api/v1/program/7/join" gives 7.
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/program\\/([^\\/]+)\\/join"))
                if(videoId==-1L) return null
                val body = mapRequest<ProgramRequest>(jsonParams, ProgramRequest::class.java)
                return retroUseCase.submitJoinProgram(videoId.toString(), body)
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/program\\/([^\\/]+)\\/leave"))){
            if(method == Method.POST){
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/program\\/([^\\/]+)\\/leave"))
                if(videoId==-1L) return null
                val body = mapRequest<ProgramRequest>(jsonParams, ProgramRequest::class.java)
                return retroUseCase.submitLeaveProgram(videoId.toString(), body)
            }
        }else if(matchUrl(uriPath, Regex("api\\/v1\\/article\\/([^\\/]+)\\/viewed"))){
            if(method == Method.POST){
                // This route calls requestArticleViewedEvent even though the method is POST.
                val videoId = getParameterIntValueFromPath(uriPath, Regex("api\\/v1\\/article\\/([^\\/]+)\\/viewed"))
                if(videoId==-1L) return null
                val body = mapRequest<ArticleViewedRequest>(jsonParams, ArticleViewedRequest::class.java)
                return retroUseCase.requestArticleViewedEvent(videoId.toString(), body)
            }
        }else if(matchUrl(uriPath, Regex("api\\/v3\\/bookmarks_lists\\/([^\\/]+)"))){
            if(method == Method.GET){
                // GET, PUT and DELETE each extract and check the list id again before calling
                // their use-case method.
                val listId = getParameterIntValueFromPath(uriPath, Regex("api\\/v3\\/bookmarks_lists\\/([^\\/]+)"))
                if(listId==-1L) return null
                return retroUseCase.requestUserList(listId.toString())
            }else if(method == Method.PUT){
                val listId = getParameterIntValueFromPath(uriPath, Regex("api\\/v3\\/bookmarks_lists\\/([^\\/]+)"))
                if(listId==-1L) return null
                val body = mapRequest<UserList>(jsonParams, UserList::class.java)
                return retroUseCase.updateUserList(listId.toString(), body)
            }else if(method == Method.DELETE){
                val listId = getParameterIntValueFromPath(uriPath, Regex("api\\/v3\\/bookmarks_lists\\/([^\\/]+)"))
                if(listId==-1L) return null
                return retroUseCase.deleteUserList(listId.toString())
            }
        }

        // Reached when no route returned: an unknown path, a known path with an unhandled method,
        // or an empty branch. The text includes the method code, the body and the full URI.
        val requestData = "PATH: "+uriPath+", METHOD: "+method+", BODY: "+jsonParams+", PATH: "+uriPath+", FULL_URI: "+uri
        Log.e(TAG, "FAILED REQUESTING METHOD for $requestData")
        // Sent at once to Crashlytics with the current user id from the session model.
        CrashlyticsLogger.reportToCrashlyticsNow(TAG, "FAILED REQUESTING METHOD for $requestData", mSessionModel.getUserId())
        return null
    }

    /**
     * Converts the optional JSON body to the target class by serialising it to text and
     * deserialising it with Gson. Any failure is reported, then rethrown so the request task
     * fails.
     */
    private fun <T> mapRequest(jsonParams: JSONObject?, clazz : Class<T> ): T{
        try {
            // For a null jsonParams, Kotlin's toString on a nullable value gives the text "null",
            // which Gson reads as a JSON null.
            return Gson().fromJson(jsonParams.toString(), clazz)
        }catch (e:Exception){
            CrashlyticsLogger.reportToCrashlyticsNow(TAG, "mapRequest() err: "+e.message, mSessionModel.getUserId())
            throw e
        }
    }

    /**
     * A null path never matches. Otherwise the whole string must fit the regex, not just a
     * substring.
     */
    private fun matchUrl(url:String?, regex : Regex) : Boolean{
        if(url==null) return false
        return regex.matches(url)
    }

    /**
     * Returns the first match group whose text parses as a Long, or -1. Group 0 is the whole path
     * and is checked first, so in practice the id comes from group 1. For
     * "api/v3/bookmarks_lists/15", group 0 does not parse and group 1 gives 15. A segment of "-1"
     * yields -1, which is the same as the not-found value.
     */
    private fun getParameterIntValueFromPath(url:String?, regex : Regex) : Long{
        if(url==null) return -1L

        return if(regex.matches(url)) {
            // matchEntire repeats the check above and returns the groups needed for the search.
            regex.matchEntire(url)?.let { matchResult ->
                matchResult.groups.find { it?.value?.toLongOrNull()!=null }?.value?.toLongOrNull() ?: -1L
            } ?: -1L
        } else {
            -1L
        }
    }

    /**
     * Integer method codes that callers pass as the method argument, from 0 to 7. No route in
     * mapRequestMethod checks HEAD, OPTIONS or TRACE, so those codes always end with a null flow.
     */
    interface Method {
        companion object {
            const val GET = 0x0
            const val POST = 0x1
            const val PUT = 0x2
            const val DELETE = 0x3
            const val HEAD = 0x4
            const val OPTIONS = 0x5
            const val TRACE = 0x6
            const val PATCH = 0x7
        }
    }

}
