/*
 * Maps each ViewstateType to a newly built Fragment, reading that screen's arguments by position
 * from a loosely typed vararg list and casting them. Callers go through the companion's
 * makeFragment, which first checks three shared fields holding the last type, params and fragment,
 * and returns the stored fragment when that check passes. Otherwise it records the new type and
 * params, picks a branch by type, and for nearly every screen wraps the type and the caller's
 * fromPath in a PageProperties. It then calls that fragment class's newInstance and stores the
 * result as the current fragment.
 */
package de.alvenor.videoapp.global.navigation

import android.os.Bundle

import androidx.fragment.app.Fragment

import de.alvenor.videoapp.auth.fragments.LoginFragment
import de.alvenor.videoapp.auth.fragments.LostPasswordFragment
import de.alvenor.videoapp.downloads.DownloadsFragment
import de.alvenor.videoapp.global.model.videoListAccessor.IVideoListAccessor
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment
import de.alvenor.videoapp.global.searchFilters.fragment.ResultFragment
import de.alvenor.videoapp.googlefit.GoogleFitSettingsDetailFragment
import de.alvenor.videoapp.googlefit.VideoCompletedDialogFragment
import de.alvenor.videoapp.home.HomeFragment
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.home.dialogs.RecentNewsDialogFragment
import de.alvenor.videoapp.home.dialogs.RecentTeachersDialogFragment
import de.alvenor.videoapp.home.dialogs.RecentVideosDialogFragment
import de.alvenor.videoapp.myAlvenor.MyProgramsListFragment
import de.alvenor.videoapp.myAlvenor.MyVideosListFragment
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.myprofile.presentation.view.fragment.YogaProfileFragment
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.programs.ProgramCategoriesVerticalFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramListFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.dialogs.ProgramCompletedDialogFragment
import de.alvenor.videoapp.programs.dialogs.ProgramDetailArticleViewBottomSheet
import de.alvenor.videoapp.programs.dialogs.ProgramUnitCompletedDialogFragment
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.ProgramVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.PaywallBrokenSubscriptionDialogFragment
import de.alvenor.videoapp.purchase.PaywallDialogFragment
import de.alvenor.videoapp.purchase.SubscriptionPurchaseDialogFragment
import de.alvenor.videoapp.purchase.dialogs.PrivacyDialogFragment
import de.alvenor.videoapp.purchase.dialogs.TermsDialogFragment
import de.alvenor.videoapp.settings.model.vos.SettingsVO
import de.alvenor.videoapp.settings.view.details.DataPrivacyFragment
import de.alvenor.videoapp.settings.view.details.ImprintFragment
import de.alvenor.videoapp.settings.view.details.LanguageDetailsFragment
import de.alvenor.videoapp.settings.view.details.NotificationsDetailsFragment
import de.alvenor.videoapp.settings.view.details.ProfileDetailsFragment
import de.alvenor.videoapp.settings.view.details.TermsAndConditionsFragment
import de.alvenor.videoapp.settings.view.details.TrackingDetailsFragment
import de.alvenor.videoapp.settings.view.details.TrackingOverviewFragment
import de.alvenor.videoapp.settings.view.details.YogaPassFragment
import de.alvenor.videoapp.settings.view.fragments.SettingsDialogFragment
import de.alvenor.videoapp.settings.view.fragments.SettingsOverviewFragment
import de.alvenor.videoapp.settings.view.fragments.SettingsSubSettingsFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListDetailsFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import de.alvenor.videoapp.video.bottomsheets.VideoFilterBottomSheetFragment
import de.alvenor.videoapp.video.bottomsheets.VideoInfoWithImageBottomSheet
import de.alvenor.videoapp.video.bottomsheets.VideoSortBottomSheetFragment
import de.alvenor.videoapp.videoList.VideoListFragment
import de.alvenor.videoapp.videoRating.VideoRatingDialogFragment

/**
 * The private constructor means no instance of the class is made; all use goes through the
 * companion object Factory, so its three fields form one shared slot rather than per-object state.
 */
class ViewstatesFactory private constructor() {

    /**
     * Every entry needs a branch in makeFragment, because that when is used as an expression and
     * Kotlin then requires it to cover the whole enum; adding an entry without a branch fails to
     * compile. Several entries lead to the same fragment class and differ only in the type handed
     * to PageProperties.
     */
    enum class ViewstateType {
        Login,
        LostPassword,
        Privacy,
        Terms,
        Home,
        VideosCategoriesVertical,
        Paywall,
        PaywallBrokenSubscription,
        PurchaseSubscription,
        PurchasePrivacy,
        PurchaseTerms,
        /**
         * These settings variants share branches with PurchasePrivacy and PurchaseTerms below; the
         * fromSettings flag those branches pass on comes from the caller's first param, not from
         * which of the two types was asked for.
         */
        SettingsPurchasePrivacy,
        SettingsPurchaseTerms,
        ProgramCategoriesVertical,
        ProgramList,
        ProgramDetail,
        ProgramDetailArticleViewBottomSheet,
        ProgramUnit,
        ProgramUnitCompleted,
        ProgramCompleted,
        VideoCompleted,
        MyAlveNor,
        MyVideosList,
        MyProgramsList,
        YogaProfile,
        RecentVideos,
        RecentTeachers,
        RecentNews,
        VideoDetails,
        VideoInfoWithImage,
        Settings,
        SettingsSubsettings,
        SettingsOverview,
        SettingsProfile,
        SettingsAbo,
        SettingsPurchaseAbo,
        SettingsNotifications,
        SettingsLanguage,
        SettingsGoogleFit,
        SettingsPrivacyData,
        SettingsPrivacyTracking,
        SettingsPrivacyTrackingDetail,
        SettingsTerms,
        SettingsImprint,
        VideoSortBottomSheet,
        VideoFilterBottomSheet,
        VideoList,
        DownloadsList,
        UserLists,
        UserListDetails,
        VideoRating,
        /**
         * Listed so it can be named as a view state, but makeFragment throws for it, so callers
         * must not request a fragment for this type.
         */
        Videoplayer,
        FilterScreen,
        ResultScreen,
        Offline
    }

    companion object Factory {

        /**
         * Type of the last request, null until the first call; together with currentParams and
         * currentFragment it decides whether makeFragment can skip building.
         */
        var currentType: ViewstateType? = null
        /**
         * Holds the whole vararg array from the last call, not a single value, and is compared
         * against the next call's array.
         */
        var currentParams: Any? = null
        /**
         * Last fragment built; setting it back to null makes the next call build a new fragment
         * even for the same type and params.
         */
        var currentFragment: Fragment? = null

        /**
         * Params are read by position, so each caller must pass them in the order its branch reads
         * them. A missing position throws ArrayIndexOutOfBoundsException, a wrong value under a
         * hard as cast throws ClassCastException, and as? turns a wrong or null value into null.
         * fromPath only flows into PageProperties and is not part of the reuse check.
         */
        fun makeFragment(type: ViewstateType, fromPath: ArrayList<String>? = null, vararg params: Any?): Fragment {
            // Reuse needs all three: the same type, params equal under ==, and a stored fragment.
            // The explicit cast is needed because a mutable companion property cannot be
            // smart-cast after the null check.
            if(type == currentType && params == currentParams && currentFragment != null) return currentFragment as Fragment

            // Both are written before the branch runs, so a branch that throws still leaves them
            // updated while currentFragment keeps the older fragment.
            currentParams = params
            currentType = type
            // Most branches build PageProperties(type, fromPath) and add a third argument only
            // where a title, id or name is at hand for the page.
            val fragment = when (type) {
                ViewstateType.Login -> {
                    val pageProperties = PageProperties(type, fromPath)
                    LoginFragment.newInstance(pageProperties)
                }
                ViewstateType.LostPassword -> {
                    // A null or non-String first param gives a null email, but position 0 must
                    // still be present.
                    val email = params[0] as? String
                    val pageProperties = PageProperties(type, fromPath)
                    LostPasswordFragment.newInstance(email, pageProperties)
                }
                ViewstateType.Privacy -> {
                    val pageProperties = PageProperties(type, fromPath)
                    DataPrivacyFragment.newInstance(pageProperties)
                }
                ViewstateType.Terms -> {
                    val pageProperties = PageProperties(type, fromPath)
                    TermsAndConditionsFragment.newInstance(pageProperties)
                }
                ViewstateType.Home -> {
                    val pageProperties = PageProperties(type, fromPath)
                    HomeFragment.newInstance(pageProperties)
                }
                ViewstateType.VideosCategoriesVertical -> {
                    // Hard cast: the first param must be a non-null FirestoreCategoryVO.
                    val homeVideosCategoryVO = params[0] as FirestoreCategoryVO
                    val pageProperties = PageProperties(type, fromPath)
                    HomeVideosCategoriesVerticalFragment.newInstance(homeVideosCategoryVO, pageProperties)
                }
                ViewstateType.Paywall -> {
                    // All three positions must be present even when null, for example
                    // makeFragment(Paywall, path, "home", null, null); a videoId that is not an
                    // Int becomes null instead of failing.
                    val pageTrackingParamType = params[0] as? String
                    val userProgramVO = params[1] as? UserProgramVO
                    val videoId = params[2] as? Int
                    val pageProperties = PageProperties(type, fromPath)
                    PaywallDialogFragment.newInstance(pageTrackingParamType, userProgramVO, videoId, pageProperties)
                }
                ViewstateType.PaywallBrokenSubscription -> {
                    val pageProperties = PageProperties(type, fromPath)
                    PaywallBrokenSubscriptionDialogFragment.newInstance(pageProperties)
                }
                // One branch serves both types; PageProperties keeps the requested type and
                // fromSettings comes from the first param, which must be a non-null Boolean.
                ViewstateType.PurchaseSubscription, ViewstateType.SettingsPurchaseAbo -> {
                    val fromSettings = params[0] as Boolean
                    val pageProperties = PageProperties(type, fromPath)
                    SubscriptionPurchaseDialogFragment.newInstance(pageProperties, fromSettings)
                }
                ViewstateType.PurchasePrivacy, ViewstateType.SettingsPurchasePrivacy -> {
                    val fromSettings = params[0] as Boolean
                    val pageProperties = PageProperties(type, fromPath)
                    PrivacyDialogFragment.newInstance(pageProperties, fromSettings)
                }
                ViewstateType.PurchaseTerms, ViewstateType.SettingsPurchaseTerms -> {
                    val fromSettings = params[0] as Boolean
                    val pageProperties = PageProperties(type, fromPath)
                    TermsDialogFragment.newInstance(pageProperties, fromSettings)
                }
                ViewstateType.ProgramCategoriesVertical -> {
                    val pageProperties = PageProperties(type, fromPath)
                    ProgramCategoriesVerticalFragment.newInstance(pageProperties)
                }
                ViewstateType.ProgramList -> {
                    val programFocusVO = params[0] as ProgramFocusVO
                    // The focus title becomes the third PageProperties argument, as the program
                    // title does for ProgramDetail.
                    val pageProperties = PageProperties(type, fromPath, programFocusVO.title)
                    ProgramListFragment.newInstance(programFocusVO, pageProperties)
                }
                ViewstateType.ProgramDetail -> {
                    val programVO = params[0] as ProgramVO
                    val pageProperties = PageProperties(type, fromPath, programVO.title)
                    ProgramDetailFragment.newInstance(programVO, pageProperties)
                }
                ViewstateType.ProgramDetailArticleViewBottomSheet -> {
                    // Only the article is required; the UserProgramVO and Int at positions 1 and 2
                    // may be null but must be present.
                    val articleVO = params[0] as ArticleVO
                    val userProgramVO = params[1] as? UserProgramVO
                    val videoId = params[2] as? Int
                    val pageProperties = PageProperties(type, fromPath, articleVO.title)
                    ProgramDetailArticleViewBottomSheet.newInstance(articleVO, userProgramVO, videoId, pageProperties)
                }
                ViewstateType.ProgramUnit -> {
                    // Unlike Paywall, the UserProgramVO comes first here and is required; the
                    // videoId at position 1 may be null but must exist.
                    val userProgramVO = params[0] as UserProgramVO
                    val videoId = params[1] as? Int
                    val pageProperties = PageProperties(type, fromPath)
                    ProgramUnitsFragment.newInstance(userProgramVO, videoId, pageProperties)
                }
                // The three completion dialogs take a prepared Bundle as their only param and pass
                // it on with PageProperties.
                ViewstateType.ProgramUnitCompleted -> {
                    val args = params[0] as Bundle
                    val pageProperties = PageProperties(type, fromPath)
                    ProgramUnitCompletedDialogFragment.newInstance(args, pageProperties)
                }
                ViewstateType.ProgramCompleted -> {
                    val args = params[0] as Bundle
                    val pageProperties = PageProperties(type, fromPath)
                    ProgramCompletedDialogFragment.newInstance(args, pageProperties)
                }
                ViewstateType.VideoCompleted -> {
                    val args = params[0] as Bundle
                    val pageProperties = PageProperties(type, fromPath)
                    VideoCompletedDialogFragment.newInstance(args, pageProperties)
                }
                ViewstateType.MyAlveNor -> {
                    val pageProperties = PageProperties(type, fromPath)
                    MyAlveNorFragment.newInstance(pageProperties)
                }
                ViewstateType.MyVideosList -> {
                    val videoListAccessor = params[0] as IVideoListAccessor
                    // categoryVo may be null; then both the page name and the type name given to
                    // the fragment are null.
                    val category = videoListAccessor.categoryVo
                    val pageProperties = PageProperties(type, fromPath, category?.name)
                    MyVideosListFragment.newInstance(videoListAccessor, pageProperties, category?.type?.name)
                }
                ViewstateType.MyProgramsList -> {
                    val category = params[0] as MyProgramsCategoryVO
                    // The category supplies its own tracking value rather than a name.
                    val pageProperties = PageProperties(type, fromPath, category.getPageViewTrackingParam())
                    MyProgramsListFragment.newInstance(category, pageProperties)
                }
                ViewstateType.YogaProfile -> {
                    val pageProperties = PageProperties(type, fromPath)
                    YogaProfileFragment.newInstance(pageProperties)
                }
                ViewstateType.RecentVideos -> {
                    val pageProperties = PageProperties(type, fromPath)
                    RecentVideosDialogFragment.newInstance(pageProperties)
                }
                ViewstateType.RecentTeachers -> {
                    val pageProperties = PageProperties(type, fromPath)
                    RecentTeachersDialogFragment.newInstance(pageProperties)
                }
                ViewstateType.RecentNews -> {
                    val pageProperties = PageProperties(type, fromPath)
                    RecentNewsDialogFragment.newInstance(pageProperties)
                }
                ViewstateType.VideoDetails -> {
                    // The branch is chosen by what sits at position 1: a FirestoreVideoVO there
                    // selects the object path, anything else the uid path. getOrNull keeps short
                    // param lists from throwing on this test.
                    val fromNewsletter = params.getOrNull(1) is FirestoreVideoVO
                    if(fromNewsletter) {
                        // Example: makeFragment(VideoDetails, path, null, videoVO, program, 5)
                        // takes this path with userProgramVO = program, videoId = 5 and the
                        // video's id as text in PageProperties; positions 2 and 3 may be absent
                        // because they use getOrNull.
                        val videoVO = params[1] as FirestoreVideoVO
                        val userProgramVO = params.getOrNull(2) as? UserProgramVO
                        val videoId = params.getOrNull(3) as? Int
                        val pageProperties = PageProperties(type, fromPath, videoVO.videoId.toString())
                        VideoDetailsBottomSheetFragment.newInstance(videoVO, userProgramVO, videoId, pageProperties)
                    } else {
                        // Example: makeFragment(VideoDetails, path, "abc") has no position 1,
                        // getOrNull(1) is null, so this path runs with uid "abc"; the first param
                        // must then be a non-null String.
                        val uid = params[0] as String
                        val pageProperties = PageProperties(type, fromPath, uid)
                        VideoDetailsBottomSheetFragment.newInstance(uid, pageProperties)
                    }

                }
                ViewstateType.VideoInfoWithImage -> {
                    val videoId = params[0] as String
                    val userProgramVO = params[1] as? UserProgramVO
                    val programVideoId = params[2] as? Int
                    // The String video id is also passed as pageViewTrackingParam, while
                    // programVideoId at position 2 is a separate Int that may be null but must be
                    // present.
                    val pageProperties = PageProperties(type, fromPath, pageViewTrackingParam = videoId)
                    VideoInfoWithImageBottomSheet.newInstance(videoId, userProgramVO, programVideoId, pageProperties)
                }
                ViewstateType.Settings -> {
                    // No PageProperties is built, so neither the type nor fromPath reaches this
                    // dialog.
                    SettingsDialogFragment.newInstance()
                }
                ViewstateType.SettingsOverview -> {
                    val pageProperties = PageProperties(type, fromPath)
                    SettingsOverviewFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsProfile -> {
                    val pageProperties = PageProperties(type, fromPath)
                    ProfileDetailsFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsAbo -> {
                    val pageProperties = PageProperties(type, fromPath)
                    YogaPassFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsNotifications -> {
                    val pageProperties = PageProperties(type, fromPath)
                    NotificationsDetailsFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsLanguage -> {
                    val pageProperties = PageProperties(type, fromPath)
                    LanguageDetailsFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsGoogleFit -> {
                    val pageProperties = PageProperties(type, fromPath)
                    GoogleFitSettingsDetailFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsSubsettings -> {
                    val settingsVO = params[0] as SettingsVO
                    // settingsVO.id goes into PageProperties, and the same settingsVO is passed to
                    // the fragment.
                    val pageProperties = PageProperties(type, fromPath, settingsVO.id)
                    SettingsSubSettingsFragment.newInstance(pageProperties, settingsVO)
                }
                ViewstateType.SettingsPrivacyData -> {
                    val pageProperties = PageProperties(type, fromPath)
                    // Same fragment class as the Privacy branch; only the type stored in
                    // PageProperties differs.
                    DataPrivacyFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsPrivacyTracking -> {
                    val pageProperties = PageProperties(type, fromPath)
                    TrackingOverviewFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsPrivacyTrackingDetail -> {
                    val settingsVO = params[0] as SettingsVO
                    val pageProperties = PageProperties(type, fromPath, settingsVO.id)
                    TrackingDetailsFragment.newInstance(pageProperties, settingsVO)
                }
                ViewstateType.SettingsTerms -> {
                    val pageProperties = PageProperties(type, fromPath)
                    // Same fragment class as the Terms branch; only the type stored in
                    // PageProperties differs.
                    TermsAndConditionsFragment.newInstance(pageProperties)
                }
                ViewstateType.SettingsImprint -> {
                    val pageProperties = PageProperties(type, fromPath)
                    ImprintFragment.newInstance(pageProperties)
                }
                ViewstateType.VideoSortBottomSheet -> {
                    // The cast checks only that the value is an ArrayList; element types are
                    // erased at runtime, so wrong elements surface later where they are read.
                    val videoSortVO = params[0] as ArrayList<VideoSortVO>
                    var currentSort = params[1] as? VideoSortVO
                    // A null or non-VideoSortVO second param falls back to a default, for example
                    // makeFragment(VideoSortBottomSheet, path, sorts, null) passes VideoSortVO();
                    // position 1 must still exist.
                    if (currentSort == null) currentSort = VideoSortVO()
                    val pageProperties = PageProperties(type, fromPath)
                    VideoSortBottomSheetFragment.newInstance(videoSortVO, currentSort, pageProperties)
                }
                ViewstateType.VideoFilterBottomSheet -> {
                    // The accessor is required here but, unlike VideoList, no category name is
                    // added to PageProperties.
                    val videoListAccessor = params[0] as IVideoListAccessor
                    val pageProperties = PageProperties(type, fromPath)
                    VideoFilterBottomSheetFragment.newInstance(videoListAccessor, pageProperties)
                }
                ViewstateType.VideoList -> {
                    val videoListAccessor = params[0] as IVideoListAccessor
                    val category = videoListAccessor.categoryVo
                    // A null categoryVo just leaves the page name null; the accessor itself must
                    // be present.
                    val pageProperties = PageProperties(type, fromPath, category?.name)
                    VideoListFragment.newInstance(videoListAccessor, pageProperties)
                }
                ViewstateType.DownloadsList -> {
                    val videoListAccessor = params[0] as IVideoListAccessor
                    val category = videoListAccessor.categoryVo
                    val pageProperties = PageProperties(type, fromPath, category?.name)
                    DownloadsFragment.newInstance(videoListAccessor, pageProperties)
                }
                ViewstateType.UserLists -> {
                    // Here the accessor is optional: as? plus ?. make a null or mismatched first
                    // param yield a null accessor and a null name, though position 0 must exist.
                    val videoListAccessor = params[0] as? IVideoListAccessor
                    val category = videoListAccessor?.categoryVo
                    val pageProperties = PageProperties(type, fromPath, category?.name)
                    UserListsFragment.newInstance(videoListAccessor, pageProperties)
                }
                ViewstateType.UserListDetails -> {
                    val videoListAccessor = params[0] as? IVideoListAccessor
                    val category = videoListAccessor?.categoryVo
                    val pageProperties = PageProperties(type, fromPath, category?.name)
                    UserListDetailsFragment.newInstance(videoListAccessor, pageProperties)
                }
                ViewstateType.VideoRating -> {
                    // Hard cast: the first param must be a non-null String.
                    val trackingType = params[0] as String
                    val pageProperties = PageProperties(type, fromPath)
                    VideoRatingDialogFragment.newInstance(trackingType, pageProperties)
                }
                ViewstateType.Videoplayer -> {
                    // Because currentType was already set, a following request for the previously
                    // shown type does not match and builds a new fragment.
                    throw Exception("Factory can not make fragment for type $type")
                }
                ViewstateType.FilterScreen ->{
                    val pageProperties = PageProperties(type, fromPath)
                    FilterMainFragment.newInstance(pageProperties)
                }
                ViewstateType.ResultScreen ->{
                    // Optional accessor as in UserLists, but no name is passed to PageProperties.
                    val videoListAccessor = params[0] as? IVideoListAccessor
                    val pageProperties = PageProperties(type, fromPath)
                    ResultFragment.newInstance(videoListAccessor,pageProperties)
                }
                ViewstateType.Offline -> {
                    val pageProperties = PageProperties(type, fromPath)
                    OfflineFragment.newInstance(pageProperties)
                }
            }

            // Stored only after a branch returns, so a following request with the same type and
            // matching params can get this fragment back.
            currentFragment = fragment
            return fragment
        }
    }
}
