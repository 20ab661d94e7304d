/*
 * Declares the app's network calls as one interface: each is a suspend function returning a Flow
 * of RetrofitDataState around its typed result, so a caller starts it from a coroutine and reads
 * success or error from the collected states. Calls with nothing to return use Unit as the result
 * type. Many calls share request bodies and result types, as the comments below note. The response
 * helpers in ResponseTransformer emit success and error states into collectors of this same
 * RetrofitDataState type.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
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
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UpdateUserLocale
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserConsent
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserList
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserListItems
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.UserListItemsOrderUpdate
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.VideoRating
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.VideoWatched
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.BookmarksList
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.FavoritesList
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.OAuthData
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.ProgramResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.PurchaseProductsData
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.StaticPages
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

/**
 * No method here has a default body, so every implementation must provide all of them.
 */
interface RetroRepository
{
    // Takes every filter as a String, including the title, with no sorting or paging arguments;
    // requestVideoFilterSearch and requestVideoSearch reuse the same filter names.
    suspend fun requestApplyFilterOptions(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        title: String,
        duration: String
    ): Flow<RetrofitDataState<ApplyFilterOptionCategoriesResponse>>

    // The article id is passed apart from the ArticleViewedRequest body, and the Unit result
    // carries no data.
    suspend fun requestArticleViewedEvent(id: String, body: ArticleViewedRequest): Flow<RetrofitDataState<Unit>>
    suspend fun requestBookmarksList(): Flow<RetrofitDataState<BookmarksList>>
    // Shares ProgramRequest and ProgramResponse with requestRunningPrograms, submitJoinProgram and
    // submitLeaveProgram.
    suspend fun requestCompletedPrograms(body: ProgramRequest): Flow<RetrofitDataState<ProgramResponse>>
    suspend fun requestFavoritesList(): Flow<RetrofitDataState<FavoritesList>>
    suspend fun requestFilterOptionCategories(): Flow<RetrofitDataState<FilterOptionCategoriesResponse>>
    // item_id is nullable while item_type is required, so a call with a null id still compiles.
    suspend fun requestFindItemInUsersList(item_id: Int?, item_type: String): Flow<RetrofitDataState<UserListsContainsItemResponse>>
    suspend fun requestOnboardingQuestions(): Flow<RetrofitDataState<List<OnboardingQuestionVO>>>
    suspend fun requestPaymentProducts(): Flow<RetrofitDataState<PurchaseProductsData>>
    suspend fun requestRunningPrograms(body: ProgramRequest): Flow<RetrofitDataState<ProgramResponse>>
    // Each static page comes as a pair, a plain call and an En call, all returning StaticPages;
    // the caller picks which of the two to use.
    suspend fun requestSettingsImprint(): Flow<RetrofitDataState<StaticPages>>
    suspend fun requestSettingsImprintEn(): Flow<RetrofitDataState<StaticPages>>
    suspend fun requestSettingsPrivacy(): Flow<RetrofitDataState<StaticPages>>
    suspend fun requestSettingsPrivacyEn(): Flow<RetrofitDataState<StaticPages>>
    suspend fun requestSettingsTerms(): Flow<RetrofitDataState<StaticPages>>
    suspend fun requestSettingsTermsEn(): Flow<RetrofitDataState<StaticPages>>
    // Returns SessionData, the same type as sign-up, Facebook sign-in and connect, and the locale
    // and user updates, so one handler can consume any of them.
    suspend fun requestUser() : Flow<RetrofitDataState<SessionData>>
    // Takes no arguments; the separate submitUserAccountDeletionConfirmation carries the
    // DeleteAccountConfirmation body.
    suspend fun requestUserAccountDeletion(): Flow<RetrofitDataState<Unit>>
    suspend fun requestUserList(id: String): Flow<RetrofitDataState<UserListItemsResponse>>
    suspend fun requestUserLists(): Flow<RetrofitDataState<UserListsResponse>>
    // Ratings arrive as a map from String keys to Int values rather than as a model type.
    suspend fun requestUserVideoRatings(): Flow<RetrofitDataState<Map<String, Int>>>
    suspend fun requestUserVideos(): Flow<RetrofitDataState<UserVideosResponse>>
    // Adds sort_by, offset and limit to the filters but has no title, unlike requestVideoSearch;
    // offset and limit are Strings, so nothing here checks that they are numeric, e.g. "20" and
    // "abc" both compile.
    suspend fun requestVideoFilterSearch(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        sort_by: String,
        duration: String,
        offset: String,
        limit: String,
    ): Flow<RetrofitDataState<VideoSearchResponse>>

    // Takes the union of the other two search calls' arguments: title plus sort_by, offset and
    // limit.
    suspend fun requestVideoSearch(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        title: String,
        sort_by: String,
        duration: String,
        offset: String,
        limit: String,
    ): Flow<RetrofitDataState<VideoSearchResponse>>
    suspend fun requestYogaProfile(): Flow<RetrofitDataState<UserProfileVO>>
    suspend fun submitAddAsFavourite(id: String): Flow<RetrofitDataState<Unit>>
    // Only grantType is non-null; refresh_token, password, scope and username are nullable so one
    // signature can serve different OAuth grant types, and nothing here enforces which of them a
    // given grant needs.
    suspend fun submitAuthDataIsNeeded(grantType: String, refresh_token: String?, password: String?, scope: String?, username: String?): Flow<RetrofitDataState<OAuthData>>
    suspend fun submitConnectUserToFacebook(body: ConnectUserToFacebook): Flow<RetrofitDataState<SessionData>>
    // Has the same signature and result as submitSignUp: nullable headers, a clientId and a SignUp
    // body.
    suspend fun submitFacebookSignIn(headers: String?, clientId: String, body: SignUp): Flow<RetrofitDataState<SessionData>>
    suspend fun submitJoinProgram(id: String, body: ProgramRequest): Flow<RetrofitDataState<ProgramResponse>>
    suspend fun submitLeaveProgram(id: String, body: ProgramRequest): Flow<RetrofitDataState<ProgramResponse>>
    // Shares UserAnswersRequest with submitOnboardingRecommendations and updateYogaProfile, each
    // with a different result type.
    suspend fun submitOnboardingLevel(body: UserAnswersRequest): Flow<RetrofitDataState<LevelVO>>
    suspend fun submitOnboardingRecommendations(body: UserAnswersRequest): Flow<RetrofitDataState<RecommendedVideosVO>>
    suspend fun submitPurchaseAbo(body: PurchaseSubscription): Flow<RetrofitDataState<Unit>>
    // Register and unregister both take DeviceInfo and return Unit.
    suspend fun submitRegisterDevice(body: DeviceInfo): Flow<RetrofitDataState<Unit>>
    suspend fun submitRemoveFromFavourites(id: String): Flow<RetrofitDataState<Unit>>
    suspend fun submitResetPassword(body: ResetPassword): Flow<RetrofitDataState<Unit>>
    suspend fun submitSignUp(headers: String?, clientId: String, body: SignUp): Flow<RetrofitDataState<SessionData>>
    suspend fun submitUnregisterDevice(body: DeviceInfo): Flow<RetrofitDataState<Unit>>
    suspend fun submitUserAccountDeletionConfirmation(body: DeleteAccountConfirmation): Flow<RetrofitDataState<Unit>>
    suspend fun submitUserConsent(body: UserConsent): Flow<RetrofitDataState<Unit>>
    // Creating a list returns SubmitUserListResponse, while updateUserList with the same UserList
    // body returns Unit and needs the list id.
    suspend fun submitUserList(body: UserList): Flow<RetrofitDataState<SubmitUserListResponse>>
    // Adding items and deleteUserListItems share the UserListItems body, but only deletion returns
    // a UserListsResponse.
    suspend fun submitUserListItems(body: UserListItems): Flow<RetrofitDataState<Unit>>
    // The result type is written with its full name because the imported VideoRating refers to the
    // request body type in RetrofitApiRequestBody; the same holds for VideoWatched below.
    suspend fun submitVideoRating(id: String, body: VideoRating): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoRating>>
    suspend fun submitVideoWatchedEvent(body: VideoWatched): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoWatched>>
    suspend fun updateBookmarksLists(body: BookmarksListUpdate): Flow<RetrofitDataState<Unit>>
    suspend fun updatePassword(body: UpdatePassword): Flow<RetrofitDataState<Unit>>
    suspend fun updateUserList(id: String, body: UserList): Flow<RetrofitDataState<Unit>>
    suspend fun updateUserListsItemsReorder(body: UserListItemsOrderUpdate): Flow<RetrofitDataState<Unit>>
    suspend fun updateUserLocale(body: UpdateUserLocale): Flow<RetrofitDataState<SessionData>>
    suspend fun updateUserV3(body: UpdateUser): Flow<RetrofitDataState<SessionData>>
    // Both onboarding updates take no arguments and return Unit.
    suspend fun updateWithOnboardingPartiallyCompleted(): Flow<RetrofitDataState<Unit>>
    suspend fun updateWithOnboardingSkip(): Flow<RetrofitDataState<Unit>>
    suspend fun updateYogaProfile(body: UserAnswersRequest): Flow<RetrofitDataState<Unit>>

    suspend fun deleteUserOrderListener(): Flow<RetrofitDataState<Unit>>
    suspend fun deleteUserListItems(body: UserListItems): Flow<RetrofitDataState<UserListsResponse>>
    // Deleting a list needs only its id, unlike deleteUserListItems, which takes a body.
    suspend fun deleteUserList(id: String): Flow<RetrofitDataState<Unit>>
}
