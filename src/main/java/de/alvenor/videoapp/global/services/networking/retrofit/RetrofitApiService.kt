/*
 * Declares the backend HTTP API as a Retrofit interface: Retrofit generates the implementation at
 * runtime, and each suspend function performs one request and returns a RetrofitApiResponse typed
 * with the model the body is decoded into. Endpoints are grouped by API version (v2, v3, v4, v1,
 * then the OAuth token call), and within each group by HTTP method. Every path starts with "/", so
 * Retrofit resolves it against the host of the configured base URL and drops any path segment that
 * base URL carries. Arguments reach the request only through their annotations: @Path fills URL
 * segments, @Query builds the query string, @Body is serialized by the converter registered on the
 * Retrofit instance, and @Field builds the form-encoded body of the token request. In that token
 * request the refresh token, password, scope and username are nullable, and Retrofit leaves out
 * any @Field whose value is null, so one method covers several grant types.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import de.alvenor.videoapp.onboarding.model.vos.LevelVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import de.alvenor.videoapp.onboarding.model.vos.RecommendedVideosVO
import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import de.alvenor.videoapp.userLists.data.network.UserListsResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit Interface that defines what kind of endpoints and requests will be available on the api
 */
interface RetrofitApiService {

    // ---- v2 -------------------------------------------------------------------------------------------------------

    // ---- GET ----

    @GET("/api/v2/user")
    suspend fun requestUser(): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    // ---- POST ----

    @POST("/api/v2/user")
    suspend fun submitSignUp(
        @Query("client_id") clientId: String,
        @Body body: RetrofitApiRequestBody.SignUp
    ): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    /**
     * Links an external identity to the current user and returns the same SessionData shape as
     * sign-up and the user request.
     */
    @POST("/api/v2/user/connect_omniauth_identity")
    suspend fun submitConnectUserToFacebook(
        @Body body: RetrofitApiRequestBody.ConnectUserToFacebook
    ): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    // ---- v3 -------------------------------------------------------------------------------------------------------


    // ---- GET ----

    @GET("/api/v3/user/video_ratings")
    suspend fun requestUserVideoRatings(): RetrofitApiResponse<Map<String, Int>>

    /**
     * Fetches the onboarding questions; the answers go back through UserAnswersRequest, the same
     * body used for the level, the recommendations and the profile update.
     */
    @GET("/api/v3/onboarding/questions")
    suspend fun requestOnboardingQuestions(): RetrofitApiResponse<List<OnboardingQuestionVO>>

    @GET("/api/v3/user_profile")
    suspend fun requestYogaProfile(): RetrofitApiResponse<UserProfileVO>

    @GET("/api/v3/user/videos")
    suspend fun requestUserVideos(): RetrofitApiResponse<UserVideosResponse>

    @GET("/api/v3/bookmarks_lists")
    suspend fun requestUserLists(): RetrofitApiResponse<UserListsResponse>

    /**
     * Retrofit URL-encodes the id before placing it in the path, so callers pass the raw list id.
     */
    @GET("/api/v3/bookmarks_lists/{id}")
    suspend fun requestUserList(@Path("id") id: String): RetrofitApiResponse<UserListItemsResponse>

    /**
     * Retrofit omits a query parameter whose value is null, so a null item_id sends only
     * item_type.
     */
    @GET("/api/v3/bookmarks_lists/find_item")
    suspend fun requestFindItemInUsersList(
        @Query("item_id") item_id: Int?,
        @Query("item_type") item_type: String
    ): RetrofitApiResponse<UserListsContainsItemResponse>

    /**
     * Returns the bookmarked videos as a BookmarksList, which is a different model from the
     * per-list UserListItemsResponse.
     */
    @GET("/api/v3/bookmarks_list_items/videos")
    suspend fun requestBookmarksList(): RetrofitApiResponse<RetrofitApiResponseModel.BookmarksList>

    /**
     * A GET with a Unit payload; the response carries no body model, and confirmation is a
     * separate POST that sends a DeleteAccountConfirmation body.
     */
    @GET("/api/v3/user/deletion_request")
    suspend fun requestUserAccountDeletion(): RetrofitApiResponse<Unit>

    // ---- POST ----

    @POST("/api/v3/user/onboarding_level")
    suspend fun submitOnboardingLevel(@Body body: UserAnswersRequest): RetrofitApiResponse<LevelVO>

    /**
     * Takes the same UserAnswersRequest as submitOnboardingLevel but returns recommended videos
     * instead of a level.
     */
    @POST("/api/v3/user/onboarding_recommendations")
    suspend fun submitOnboardingRecommendations(@Body body: UserAnswersRequest): RetrofitApiResponse<RecommendedVideosVO>

    /**
     * Creating and updating a list both send RetrofitApiRequestBody.UserList; only creation
     * returns a response model, and updateUserList addresses the list by id in the path.
     */
    @POST("/api/v3/bookmarks_lists")
    suspend fun submitUserList(@Body body: RetrofitApiRequestBody.UserList): RetrofitApiResponse<SubmitUserListResponse>

    /**
     * Adding items and deleteUserListItems share the UserListItems body, so the same object can
     * add or remove the same items.
     */
    @POST("/api/v3/bookmarks_list_items")
    suspend fun submitUserListItems(@Body body: RetrofitApiRequestBody.UserListItems): RetrofitApiResponse<Unit>


    @POST("/api/v3/user/deletion_request_confirmation")
    suspend fun submitUserAccountDeletionConfirmation(@Body body: RetrofitApiRequestBody.DeleteAccountConfirmation): RetrofitApiResponse<Unit>

    @POST("/api/v3/user/consent")
    suspend fun submitUserConsent(@Body body: RetrofitApiRequestBody.UserConsent): RetrofitApiResponse<Unit>


    // ---- PUT ----

    @PUT("/api/v3/user_profile")
    suspend fun updateYogaProfile(@Body body: UserAnswersRequest): RetrofitApiResponse<Unit>

    /**
     * Both this PUT and the PATCH that updates the locale target /api/v3/user and return
     * SessionData, so callers get the updated session back from either.
     */
    @PUT("/api/v3/user")
    suspend fun updateUserV3(@Body body: RetrofitApiRequestBody.UpdateUser): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    @PUT("/api/v3/bookmarks_lists/{id}")
    suspend fun updateUserList(@Path("id") id: String, @Body body: RetrofitApiRequestBody.UserList): RetrofitApiResponse<Unit>

    /**
     * Updates which lists hold a bookmark through one BookmarksListUpdate body; the response has
     * no model.
     */
    @PUT("/api/v3/bookmarks_list_items/update_bookmark_lists")
    suspend fun updateBookmarksLists(@Body body: RetrofitApiRequestBody.BookmarksListUpdate): RetrofitApiResponse<Unit>

    /**
     * Sends the new item order for lists; the response has no model.
     */
    @PUT("/api/v3/bookmarks_list_items/update_position")
    suspend fun updateUserListsItemsReorder(@Body body: RetrofitApiRequestBody.UserListItemsOrderUpdate): RetrofitApiResponse<Unit>

    // ---- PATCH ----

    @PATCH("/api/v3/user")
    suspend fun updateUserLocale(@Body body: RetrofitApiRequestBody.UpdateUserLocale): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    /**
     * The password change answers with no payload, unlike the other user updates, which return
     * SessionData.
     */
    @PATCH("/api/v3/user/update_password")
    suspend fun updatePassword(@Body body: RetrofitApiRequestBody.UpdatePassword): RetrofitApiResponse<Unit>

    /**
     * Both onboarding status PATCHes send no body; the endpoint alone carries the status.
     */
    @PATCH("/api/v3/user/onboarding_skipped")
    suspend fun updateWithOnboardingSkip(): RetrofitApiResponse<Unit>

    @PATCH("/api/v3/user/onboarding_partially_completed")
    suspend fun updateWithOnboardingPartiallyCompleted(): RetrofitApiResponse<Unit>

    // ---- DELETE ----

    @DELETE("/api/v3/bookmarks_lists/{id}")
    suspend fun deleteUserList(@Path("id") id: String): RetrofitApiResponse<Unit>

    @HTTP(method = "DELETE", path = "/api/v3/bookmarks_list_items", hasBody = true)
    suspend fun deleteUserListItems(@Body body: RetrofitApiRequestBody.UserListItems): RetrofitApiResponse<UserListsResponse>

    /**
     * Plain DELETE with no body and no path parameter, so it acts on the current user only.
     */
    @DELETE("/api/v3/user/order_listener")
    suspend fun deleteUserOrderListener(): RetrofitApiResponse<Unit>

    // ---- v4 -------------------------------------------------------------------------------------------------------


    // ---- GET ----

    @GET("/api/v4/filter_options")
    suspend fun requestFilterOptionCategories(): RetrofitApiResponse<FilterOptionCategoriesResponse>

    /**
     * Every query is a non-null String; Retrofit still sends an empty string as a parameter with
     * an empty value, so callers decide whether a filter is blank or absent only by what string
     * they pass.
     */
    @GET("/api/v4/filter_options/search")
    suspend fun requestApplyFilterOptions(
        @Query("level_options") levels: String,
        @Query("style_options") styles: String,
        @Query("teacher_options") teachers: String,
        @Query("effort_options") efforts: String,
        @Query("more_filter_options") more_options: String,
        @Query("title") title: String,
        @Query("duration_options") duration: String,
        ): RetrofitApiResponse<ApplyFilterOptionCategoriesResponse>


    /**
     * Same filter parameters as requestApplyFilterOptions, without title and with sort_by plus
     * paging; offset and limit are passed as strings, so callers convert numbers before the call
     * (offset "20", limit "10" become offset=20&limit=10).
     */
    @GET("/api/v4/videos/filter_search")
    suspend fun requestVideoFilterSearch(
        @Query("level_options") levels: String,
        @Query("style_options") styles: String,
        @Query("teacher_options") teachers: String,
        @Query("effort_options") efforts: String,
        @Query("more_filter_options") more_options: String,
        @Query("sort_by") sort_by: String,
        @Query("duration_options") duration: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String,
        ): RetrofitApiResponse<VideoSearchResponse>

    /**
     * The only search that combines title with sorting, paging and every filter parameter; the
     * parameter order differs from requestVideoFilterSearch, so named arguments avoid swapping
     * values.
     */
    @GET("/api/v4/videos/title_search")
    suspend fun requestVideoSearch(
        @Query("level_options") levels: String,
        @Query("style_options") styles: String,
        @Query("teacher_options") teachers: String,
        @Query("effort_options") efforts: String,
        @Query("more_filter_options") more_options: String,
        @Query("title") title: String,
        @Query("sort_by") sort_by: String,
        @Query("duration_options") duration: String,
        @Query("offset") offset: String,
        @Query("limit") limit: String,
    ): RetrofitApiResponse<VideoSearchResponse>

    // ---- v1 -------------------------------------------------------------------------------------------------------


    // ---- GET ----

    @GET("/api/v1/program/completed")
    suspend fun requestCompletedPrograms(): RetrofitApiResponse<RetrofitApiResponseModel.ProgramResponse>

    /**
     * Returns the same ProgramResponse model as the completed-programs request and the join and
     * leave calls.
     */
    @GET("/api/v1/program/running")
    suspend fun requestRunningPrograms(): RetrofitApiResponse<RetrofitApiResponseModel.ProgramResponse>
    
    /**
     * Each static page exists as a German slug and an English slug, and every variant returns
     * StaticPages; the caller decides which one to request.
     */
    @GET("/api/v1/pages/agb")
    suspend fun requestSettingsTerms(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * English counterpart of the terms request above.
     */
    @GET("/api/v1/pages/terms-conditions")
    suspend fun requestSettingsTermsEn(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * German privacy page; the English slug follows.
     */
    @GET("/api/v1/pages/datenschutz-apps")
    suspend fun requestSettingsPrivacy(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * English counterpart of the privacy request above.
     */
    @GET("/api/v1/pages/privacy-apps")
    suspend fun requestSettingsPrivacyEn(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * German imprint page; the English slug follows.
     */
    @GET("/api/v1/pages/impressum")
    suspend fun requestSettingsImprint(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * English counterpart of the imprint request above.
     */
    @GET("/api/v1/pages/imprint")
    suspend fun requestSettingsImprintEn(): RetrofitApiResponse<RetrofitApiResponseModel.StaticPages>

    /**
     * The default sits on the interface method, so Kotlin passes true unless a caller overrides
     * it, and Retrofit sends it as only_ids=true through the value's string form.
     */
    @GET("/api/v1/favorite_videos")
    suspend fun requestFavoritesList(@Query("only_ids") onlyIds: Boolean = true): RetrofitApiResponse<RetrofitApiResponseModel.FavoritesList>

    /**
     * Fetches purchasable products; the purchase itself is reported later through
     * submitPurchaseAbo.
     */
    @GET("/api/v1/products")
    suspend fun requestPaymentProducts(): RetrofitApiResponse<RetrofitApiResponseModel.PurchaseProductsData>

    // ---- POST ----

    @POST("/api/v1/program/{id}/join")
    suspend fun submitJoinProgram(@Path("id") id: String, @Body body: RetrofitApiRequestBody.ProgramRequest): RetrofitApiResponse<RetrofitApiResponseModel.ProgramResponse>

    /**
     * Leaving sends the same ProgramRequest body as joining and returns the updated
     * ProgramResponse.
     */
    @POST("/api/v1/program/{id}/leave")
    suspend fun submitLeaveProgram(@Path("id") id: String, @Body body: RetrofitApiRequestBody.ProgramRequest): RetrofitApiResponse<RetrofitApiResponseModel.ProgramResponse>

    /**
     * Reports a watched video and returns a VideoWatched response model.
     */
    @POST("/api/v1/watched_videos")
    suspend fun submitVideoWatchedEvent(@Body body: RetrofitApiRequestBody.VideoWatched): RetrofitApiResponse<RetrofitApiResponseModel.VideoWatched>

    /**
     * Starring and unstarring are both POSTs with only the id in the path and no body.
     */
    @POST("/api/v1/videos/{id}/star")
    suspend fun submitAddAsFavourite(@Path("id") id: String): RetrofitApiResponse<Unit>

    /**
     * Counterpart of submitAddAsFavourite; it also returns no model.
     */
    @POST("/api/v1/videos/{id}/unstar")
    suspend fun submitRemoveFromFavourites(@Path("id") id: String): RetrofitApiResponse<Unit>

    /**
     * Rating is sent in the body and the server's rating response is returned, unlike the Map of
     * ratings from requestUserVideoRatings.
     */
    @POST("/api/v1/videos/{id}/feedback")
    suspend fun submitVideoRating(@Path("id") id: String, @Body body: RetrofitApiRequestBody.VideoRating): RetrofitApiResponse<RetrofitApiResponseModel.VideoRating>

    /**
     * Registration and unregistration send the same DeviceInfo body, so the object built to
     * register a device can unregister it.
     */
    @POST("/api/v1/user/add_device")
    suspend fun submitRegisterDevice(@Body body: RetrofitApiRequestBody.DeviceInfo): RetrofitApiResponse<Unit>

    /**
     * Counterpart of submitRegisterDevice, with the same body shape.
     */
    @POST("/api/v1/user/remove_device")
    suspend fun submitUnregisterDevice(@Body body: RetrofitApiRequestBody.DeviceInfo): RetrofitApiResponse<Unit>

    /**
     * Sends Play purchase data as a PurchaseSubscription body; the response carries no model.
     */
    @POST("/api/v1/google_play_purchase")
    suspend fun submitPurchaseAbo(@Body body: RetrofitApiRequestBody.PurchaseSubscription): RetrofitApiResponse<Unit>

    /**
     * Asks for a password reset; the response carries no model.
     */
    @POST("/api/v1/user/reset_password")
    suspend fun submitResetPassword(@Body body: RetrofitApiRequestBody.ResetPassword): RetrofitApiResponse<Unit>

    /**
     * Same query and body shape as submitSignUp, only on the v1 Facebook login path.
     */
    @POST("/api/v1/facebook/login")
    suspend fun submitFacebookSignIn(
        @Query("client_id") clientId: String,
        @Body body: RetrofitApiRequestBody.SignUp
    ): RetrofitApiResponse<RetrofitApiResponseModel.SessionData>

    /**
     * Despite the request prefix this is a POST with a body, and it returns no model.
     */
    @POST("/api/v1/article/{id}/viewed")
    suspend fun requestArticleViewedEvent(@Path("id") id: String, @Body body: RetrofitApiRequestBody.ArticleViewedRequest): RetrofitApiResponse<Unit>


    // ---- v0 --------------------------------------------------------------------------------------------------------

    // ---- POST ----

    @FormUrlEncoded
    @POST("/oauth/token")
    suspend fun submitAuthDataIsNeeded(
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refresh_token: String?,
        @Field("password") password: String?,
        @Field("scope") scope: String?,
        @Field("username") username: String?,
    ): RetrofitApiResponse<RetrofitApiResponseModel.OAuthData>
}
