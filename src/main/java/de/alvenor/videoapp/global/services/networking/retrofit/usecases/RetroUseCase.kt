/*
 * Gives feature code one entry point for the backend calls behind RetroRepository: sign-in and
 * session, device registration, legal pages, favourites and bookmarks, programs, video search and
 * filtering, user lists, account deletion, onboarding and the yoga profile. Each suspend function
 * forwards to a repository method with the same or nearly the same name. It returns a Flow of
 * RetrofitDataState, so every result reaches callers wrapped the same way, including the Unit
 * results of write-only calls. The class holds no state besides the injected repository, and none
 * of its methods calls another or relies on one having run first.
 */
package de.alvenor.videoapp.global.services.networking.retrofit.usecases

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitDataState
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
 * Thin pass-through layer: each method hands its arguments to RetroRepository unchanged and
 * returns the repository's Flow as is. Nothing is checked, defaulted or converted here; only the
 * optional OAuth fields and the headers may be null. Any mapping, retry or error handling lives behind the
 * repository. Keep new endpoints the same way so callers see one behaviour whichever layer they
 * use.
 */
class RetroUseCase(private val repository: RetroRepository) {

    //  AUTH + USER
    suspend fun submitAuthDataIsNeeded(grantType: String, refresh_token: String?, password: String?, scope: String?, username: String?): Flow<RetrofitDataState<RetrofitApiResponseModel.OAuthData>> =
        repository.submitAuthDataIsNeeded(grantType, refresh_token, password, scope, username)

    /**
     * Takes no arguments and yields SessionData, the same payload type that updateUserV3,
     * updateUserLocale, submitSignUp and both Facebook calls return, so one session handler can
     * consume all of them.
     */
    suspend fun requestUser(): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.requestUser()


    /**
     * The UpdateUser body goes through untouched, and the refreshed SessionData comes back only in
     * the flow; nothing is stored here.
     */
    suspend fun updateUserV3(body: RetrofitApiRequestBody.UpdateUser): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.updateUserV3(body)


    /**
     * Kept apart from updateUserV3 although both return SessionData; the locale change travels in
     * its own UpdateUserLocale body type.
     */
    suspend fun updateUserLocale(body: RetrofitApiRequestBody.UpdateUserLocale): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.updateUserLocale(body)


    /**
     * A write-only call whose success carries Unit, so callers learn only the RetrofitDataState
     * outcome, with no echo of the consent sent.
     */
    suspend fun submitUserConsent(body: RetrofitApiRequestBody.UserConsent): Flow<RetrofitDataState<Unit>> =
        repository.submitUserConsent(body)


    /**
     * Register and unregister take the same DeviceInfo body type and differ only in which
     * repository method receives it.
     */
    suspend fun submitRegisterDevice(body: RetrofitApiRequestBody.DeviceInfo): Flow<RetrofitDataState<Unit>> =
        repository.submitRegisterDevice(body)


    /**
     * Mirrors submitRegisterDevice with the same Unit result, so one DeviceInfo instance can be
     * passed to both.
     */
    suspend fun submitUnregisterDevice(body: RetrofitApiRequestBody.DeviceInfo): Flow<RetrofitDataState<Unit>> =
        repository.submitUnregisterDevice(body)


    /**
     * headers is nullable while clientId is not, and a null headers value is forwarded as null
     * rather than replaced. submitFacebookSignIn has the same parameter shape and also reuses the
     * SignUp body.
     */
    suspend fun submitSignUp(headers: String?, clientId: String, body: RetrofitApiRequestBody.SignUp): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.submitSignUp(headers, clientId, body)


    /**
     * Returns Unit like submitResetPassword below, but the two take different body types,
     * UpdatePassword and ResetPassword, so they cannot be swapped at the call site.
     */
    suspend fun updatePassword(body: RetrofitApiRequestBody.UpdatePassword): Flow<RetrofitDataState<Unit>> =
        repository.updatePassword(body)


    suspend fun submitResetPassword(body: RetrofitApiRequestBody.ResetPassword): Flow<RetrofitDataState<Unit>> =
        repository.submitResetPassword(body)

    // FACEBOOK
    suspend fun submitFacebookSignIn(headers: String?, clientId: String, body: RetrofitApiRequestBody.SignUp): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.submitFacebookSignIn(headers, clientId, body)

    /**
     * Returns SessionData like submitFacebookSignIn, but takes only a ConnectUserToFacebook body,
     * with no headers or clientId.
     */
    suspend fun submitConnectUserToFacebook(body: RetrofitApiRequestBody.ConnectUserToFacebook): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> =
        repository.submitConnectUserToFacebook(body)

    // PAYMENT
    suspend fun requestPaymentProducts(): Flow<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>> =
        repository.requestPaymentProducts()

    // SETTINGS
    suspend fun requestSettingsPrivacy(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsPrivacy()

    /**
     * Each legal page and language has its own method returning StaticPages, so supporting another
     * language means adding methods here rather than passing a parameter.
     */
    suspend fun requestSettingsTerms(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsTerms()

    /**
     * Same StaticPages result type as the privacy and terms calls above.
     */
    suspend fun requestSettingsImprint(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsImprint()

    /**
     * English counterpart of requestSettingsPrivacy; the caller chooses which of the two to call.
     */
    suspend fun requestSettingsPrivacyEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsPrivacyEn()

    /**
     * This method ends in EN but forwards to the repository's requestSettingsTermsEn, so an
     * exact-name search will not find both layers.
     */
    suspend fun requestSettingsTermsEN(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsTermsEn()

    /**
     * Here the casing matches the repository name again, unlike requestSettingsTermsEN just above.
     */
    suspend fun requestSettingsImprintEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> =
        repository.requestSettingsImprintEn()

    // VIDEO
    suspend fun requestUserVideoRatings(): Flow<RetrofitDataState<Map<String, Int>>> =
        repository.requestUserVideoRatings()

    // LISTS
    suspend fun requestFavoritesList(): Flow<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>> =
        repository.requestFavoritesList()

    /**
     * Bookmarks come back as their own BookmarksList model, distinct from FavoritesList, and
     * changes to them go through updateBookmarksLists further down.
     */
    suspend fun requestBookmarksList(): Flow<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>> =
        repository.requestBookmarksList()

    /**
     * Takes the item id as a String and reports success as Unit; the flow does not carry the
     * updated favourites, so callers that need the new list must request it again.
     */
    suspend fun submitAddAsFavourite(id: String): Flow<RetrofitDataState<Unit>> =
        repository.submitAddAsFavourite(id)

    /**
     * Same shape as submitAddAsFavourite: a String id in and Unit out.
     */
    suspend fun submitRemoveFromFavourites(id: String): Flow<RetrofitDataState<Unit>> =
        repository.submitRemoveFromFavourites(id)

    // PURCHASE
    suspend fun submitPurchaseAbo(body: RetrofitApiRequestBody.PurchaseSubscription): Flow<RetrofitDataState<Unit>> =
        repository.submitPurchaseAbo(body)

    // Rate Video
    suspend fun submitVideoRating(id: String, body: RetrofitApiRequestBody.VideoRating): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoRating>> =
        repository.submitVideoRating(id, body)

    /**
     * Unlike most write calls here, the watched event yields a VideoWatched model instead of Unit.
     */
    suspend fun submitVideoWatchedEvent(body: RetrofitApiRequestBody.VideoWatched): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoWatched>> =
        repository.submitVideoWatchedEvent(body)

    // PROGRAM
    suspend fun submitJoinProgram(id: String, body: RetrofitApiRequestBody.ProgramRequest): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> =
        repository.submitJoinProgram(id, body)

    /**
     * Joining and leaving both take the program id plus a ProgramRequest body and both return
     * ProgramResponse.
     */
    suspend fun submitLeaveProgram(id: String, body: RetrofitApiRequestBody.ProgramRequest): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> =
        repository.submitLeaveProgram(id, body)

    /**
     * Takes no id: the running and completed lists are requested with a ProgramRequest body only,
     * even though they are reads.
     */
    suspend fun requestRunningPrograms(body: RetrofitApiRequestBody.ProgramRequest): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> =
        repository.requestRunningPrograms(body)

    /**
     * Same body and response types as requestRunningPrograms; only the repository method differs.
     */
    suspend fun requestCompletedPrograms(body: RetrofitApiRequestBody.ProgramRequest): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> =
        repository.requestCompletedPrograms(body)

    // ARTICLES
    suspend fun requestArticleViewedEvent(
        id: String,
        body: RetrofitApiRequestBody.ArticleViewedRequest
    ): Flow<RetrofitDataState<Unit>> =
        repository.requestArticleViewedEvent(
            id,
            body
        )

    // UserVideos
    suspend fun requestUserVideos(): Flow<RetrofitDataState<UserVideosResponse>> =
        repository.requestUserVideos()

    // Video Search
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
        limit: String
    ): Flow<RetrofitDataState<VideoSearchResponse>> =
        repository.requestVideoSearch(
            levels,
            styles,
            teacher_ids,
            efforts,
            more_options,
            title,
            sort_by,
            duration,
            offset,
            limit
        )

    /**
     * Takes the search filters without sort_by, offset or limit, and answers with
     * ApplyFilterOptionCategoriesResponse rather than a VideoSearchResponse. Every value, duration
     * included, is a String and reaches the repository exactly as given, empty strings too.
     */
    suspend fun requestApplyFilterOptions(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        title: String,
        duration: String,
    ): Flow<RetrofitDataState<ApplyFilterOptionCategoriesResponse>> =
        repository.requestApplyFilterOptions(
            levels,
            styles,
            teacher_ids,
            efforts,
            more_options,
            title,
            duration
        )

    /**
     * Same parameters as requestVideoSearch minus title, and the same VideoSearchResponse result.
     * The arguments are positional and all Strings, so swapping two of them, for example sort_by
     * and duration, still compiles; keep the order aligned with the repository signature.
     */
    suspend fun requestVideoFilterSearch(
        levels: String,
        styles: String,
        teacher_ids: String,
        efforts: String,
        more_options: String,
        sort_by: String,
        duration: String,
        offset: String,
        limit: String
    ): Flow<RetrofitDataState<VideoSearchResponse>> =
        repository.requestVideoFilterSearch(
            levels,
            styles,
            teacher_ids,
            efforts,
            more_options,
            sort_by,
            duration,
            offset,
            limit
        )

    /**
     * The name differs from the repository's requestFilterOptionCategories. It returns
     * FilterOptionCategoriesResponse, not the applied-filter type of requestApplyFilterOptions.
     */
    suspend fun requestFilterOptions(): Flow<RetrofitDataState<FilterOptionCategoriesResponse>> =
        repository.requestFilterOptionCategories()

    /**
     * A delete call with a Unit result that takes no arguments, so its target is decided entirely
     * below this layer.
     */
    suspend fun deleteUserOrderListener(): Flow<RetrofitDataState<Unit>> =
        repository.deleteUserOrderListener()

    // User list
    suspend fun requestUserLists(): Flow<RetrofitDataState<UserListsResponse>> =
        repository.requestUserLists()

    /**
     * Fetches one list's items by id as UserListItemsResponse, whereas requestUserLists above
     * returns the overview type UserListsResponse.
     */
    suspend fun requestUserList(id: String): Flow<RetrofitDataState<UserListItemsResponse>> =
        repository.requestUserList(id)

    /**
     * Updating an existing list needs both the id and a UserList body; creating one through
     * submitUserList takes only the body.
     */
    suspend fun updateUserList(
        id: String,
        body: RetrofitApiRequestBody.UserList
    ): Flow<RetrofitDataState<Unit>> =
        repository.updateUserList(id, body)

    /**
     * Creation is the only list operation here that returns a response object,
     * SubmitUserListResponse; update and delete report Unit.
     */
    suspend fun submitUserList(body: RetrofitApiRequestBody.UserList): Flow<RetrofitDataState<SubmitUserListResponse>> =
        repository.submitUserList(body)

    /**
     * Returns Unit, and the id string is forwarded as is.
     */
    suspend fun deleteUserList(id: String): Flow<RetrofitDataState<Unit>> =
        repository.deleteUserList(id)

    // User list items
    suspend fun deleteUserListItems(body: RetrofitApiRequestBody.UserListItems): Flow<RetrofitDataState<UserListsResponse>> =
        repository.deleteUserListItems(body)

    /**
     * Shares the UserListItems body with deleteUserListItems, but returns Unit where the deletion
     * returns UserListsResponse.
     */
    suspend fun submitUserListItems(body: RetrofitApiRequestBody.UserListItems): Flow<RetrofitDataState<Unit>> =
        repository.submitUserListItems(body)

    // User List Contains Item info
    suspend fun requestFindItemInUsersList(item_id: Int, item_type: String): Flow<RetrofitDataState<UserListsContainsItemResponse>> =
        repository.requestFindItemInUsersList(item_id, item_type)

    // Update the user list Items order
    suspend fun updateUserListsItemsReorder(body: RetrofitApiRequestBody.UserListItemsOrderUpdate): Flow<RetrofitDataState<Unit>> =
        repository.updateUserListsItemsReorder(body)

    // Bookmarks
    suspend fun updateBookmarksLists(body: RetrofitApiRequestBody.BookmarksListUpdate): Flow<RetrofitDataState<Unit>> =
        repository.updateBookmarksLists(body)

    // Profile Services
    suspend fun requestUserAccountDeletion(): Flow<RetrofitDataState<Unit>> =
        repository.requestUserAccountDeletion()

    /**
     * Takes a DeleteAccountConfirmation body. This class keeps no record of whether
     * requestUserAccountDeletion was called, so any required order must be kept by the caller.
     */
    suspend fun submitUserAccountDeletionConfirmation(body: RetrofitApiRequestBody.DeleteAccountConfirmation): Flow<RetrofitDataState<Unit>> =
        repository.submitUserAccountDeletionConfirmation(body)

    //Onboarding Quiz
    suspend fun requestOnboardingQuestions(): Flow<RetrofitDataState<List<OnboardingQuestionVO>>> =
        repository.requestOnboardingQuestions()

    /**
     * Level and recommendations take the same UserAnswersRequest type, so one answer object can be
     * sent to both, yielding a LevelVO here and a RecommendedVideosVO below.
     */
    suspend fun submitOnboardingLevel(body: UserAnswersRequest): Flow<RetrofitDataState<LevelVO>> =
        repository.submitOnboardingLevel(body)

    /**
     * Independent of submitOnboardingLevel: neither call's result feeds the other in this class.
     */
    suspend fun submitOnboardingRecommendations(body: UserAnswersRequest): Flow<RetrofitDataState<RecommendedVideosVO>> =
        repository.submitOnboardingRecommendations(body)

    /**
     * Takes no body, so which onboarding state is reported depends only on which method is called;
     * both report Unit.
     */
    suspend fun updateWithOnboardingPartiallyCompleted(): Flow<RetrofitDataState<Unit>> =
        repository.updateWithOnboardingPartiallyCompleted()

    /**
     * Skip variant of the call above, with the same no-argument, Unit shape.
     */
    suspend fun updateWithOnboardingSkip(): Flow<RetrofitDataState<Unit>> =
        repository.updateWithOnboardingSkip()

    //Profile
    suspend fun requestYogaProfile(): Flow<RetrofitDataState<UserProfileVO>> =
        repository.requestYogaProfile()

    /**
     * Profile updates reuse the onboarding UserAnswersRequest body type, while requestYogaProfile
     * reads the profile back as UserProfileVO.
     */
    suspend fun updateYogaProfile(body: UserAnswersRequest): Flow<RetrofitDataState<Unit>> =
        repository.updateYogaProfile(body)


}
