package de.alvenor.videoapp.global.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.leanplum.Leanplum
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.OnboardingActivity
import de.alvenor.videoapp.global.MainActivity
import java.util.Locale

object Constants {

    /**
     * REST endpoints, relative to the base URL and without a leading slash, so that the paths
     * compare with Uri.parse(path).path and the id patterns of ApiRequestService. "%s" marks the id
     * that path(id) fills in.
     */
    enum class APIPath(private val path: String) {
        User("api/v2/user"),
        Signup("api/v2/user"),
        ConnectUserToFB("api/v2/user/connect_omniauth_identity"),
        FBSignUpIn("api/v1/facebook/login"),
        LostPassword("api/v1/user/reset_password"),
        DeviceAdd("api/v1/user/add_device"),
        DeviceRemove("api/v1/user/remove_device"),
        UserV3("api/v3/user"),
        UpdatePassword("api/v3/user/update_password"),
        UserConsent("api/v3/user/consent"),
        UserAccountDeletionRequest("api/v3/user/deletion_request"),
        UserAccountDeletionRequestConfirmation("api/v3/user/deletion_request_confirmation"),
        UserOrderListener("api/v3/user/order_listener"),
        UserVideoRatings("api/v3/user/video_ratings"),
        UserVideos("api/v3/user/videos"),
        OnboardingQuestions("api/v3/onboarding/questions"),
        OnboardingLevel("api/v3/user/onboarding_level"),
        OnboardingRecommendations("api/v3/user/onboarding_recommendations"),
        OnboardingSkip("api/v3/user/onboarding_skipped"),
        OnboardingPartiallyCompleted("api/v3/user/onboarding_partially_completed"),
        YogaProfile("api/v3/user_profile"),
        UserLists("api/v3/bookmarks_lists"),
        FindItemInUsersList("api/v3/bookmarks_lists/find_item"),
        UserListItems("api/v3/bookmarks_list_items"),
        BookmarksList("api/v3/bookmarks_list_items/videos"),
        UpdateBookmarksLists("api/v3/bookmarks_list_items/update_bookmark_lists"),
        ReorderUserListsItems("api/v3/bookmarks_list_items/update_position"),
        FilterOptions("api/v4/filter_options"),
        ApplyFilterOptions("api/v4/filter_options/search"),
        FilterSearch("api/v4/videos/filter_search"),
        VideoSearch("api/v4/videos/title_search"),
        ProgramRunning("api/v1/program/running"),
        CompletedProgram("api/v1/program/completed"),
        ProgramJoin("api/v1/program/%s/join"),
        ProgramLeave("api/v1/program/%s/leave"),
        ArticleViewedEvent("api/v1/article/%s/viewed"),
        WatchVideo("api/v1/watched_videos"),
        FavoritesList("api/v1/favorite_videos"),
        FavoritesAdd("api/v1/videos/%s/star"),
        FavoritesRemove("api/v1/videos/%s/unstar"),
        RateVideo("api/v1/videos/%s/feedback"),
        SettingsTerms("api/v1/pages/agb"),
        SettingsTermsEn("api/v1/pages/terms-conditions"),
        SettingsPrivacy("api/v1/pages/datenschutz-apps"),
        SettingsPrivacyEn("api/v1/pages/privacy-apps"),
        SettingsImprint("api/v1/pages/impressum"),
        SettingsImprintEn("api/v1/pages/imprint"),
        PaymentProducts("api/v1/products"),
        PurchaseAbo("api/v1/google_play_purchase");

        /**
         * For a path with an id this is the pattern itself, which matches no request path.
         */
        fun path(): String = path

        fun path(id: Any?): String = String.format(Locale.US, path, id)
    }

    enum class AuthType(private val type: String, val isLogin: Boolean) {
        LoginWithCredentials("credentials", true),
        LoginWithRefreshToken("refresh_token", true),
        LoginViaFacebook("facebook", true),
        SignupWithCredentials("credentials", false),
        SignupViaFacebook("facebook", false);

        /**
         * The Facebook values equal the token_type of sessions created through Facebook.
         */
        fun type(): String = type

        fun event(): String = if (isLogin) "Login" else "Sign Up"
    }

    /**
     * Activities that are started as the new root of the task.
     */
    enum class Viewstate(private val activityClass: Class<out Activity>) {
        OnBoarding(OnboardingActivity::class.java),
        Main(MainActivity::class.java);

        fun startActivityAndClearStack(context: Context) {
            val intent = Intent(context, activityClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Consent categories; the value is the category id used as key in the user's gdpr
     * preferences.
     */
    enum class GdprType(val value: String) {
        Communication("C0004");

        companion object {
            fun from(value: String?): GdprType? = values().find { it.value == value }
        }
    }

    enum class PassPaymentChannel(val value: String) {
        Google("google"),
        Apple("apple"),
        Website("website"),
        External("external");

        companion object {
            fun byValue(value: String?): PassPaymentChannel? = values().find { it.value.equals(value, true) }
        }
    }

    enum class ExternalUrl(private val path: String) {
        /** Takes the package name. */
        PlayStore("https://play.google.com/store/apps/details?id=%s"),
        /** Takes the subscription product id and the package name. */
        PlayStoreManageAbo("https://play.google.com/store/account/subscriptions?sku=%s&package=%s"),
        FVVCancellation("https://www.alvenor.de/vertrag-kuendigen"),
        /** Takes the language, then (after pathWithLocale) the URL-encoded platform details. */
        YESupport("https://www.alvenor.de/%s/support?platform=%%s");

        fun path(): String = path

        fun path(vararg args: Any?): String = String.format(Locale.US, path, *args)

        /**
         * Fills in the language of the locale; the result still takes the platform details.
         */
        fun pathWithLocale(locale: Locale): String = String.format(Locale.US, path, locale.language)
    }

    enum class SuccessMessageType {
        UserListCreation,
        UserListItemChange,
        SettingsItemChange,
        ConnectionRestored,
        JoinProgram
    }

    /**
     * Video levels; the value is the level number that videos list in level_numbers.
     */
    enum class Levels {
        L0, L1, L2, L3;

        fun value(): Int = ordinal
    }

    /**
     * Effort of a video, 0 to 5; a missing or other value means the video suits everyone.
     */
    enum class Effort(val value: Int) {
        Zero(0), One(1), Two(2), Three(3), Four(4), Five(5), All(-1);

        fun valueAsString(context: Context): String =
            if (this == All) {
                context.getString(R.string.video_details_text_for_all_value)
            } else {
                context.resources.getStringArray(R.array.video_details_effort_value_texts).getOrNull(value) ?: ""
            }

        companion object {
            fun byValue(value: Int?): Effort = values().find { it != All && it.value == value } ?: All
        }
    }

    /**
     * Values as shown in the German profile, where the gender can be edited.
     */
    enum class Gender(val value: String) {
        Female("Weiblich"),
        Male("Männlich"),
        Neutral("Divers")
    }

    /**
     * Body parts of the health question; an answer's slug contains the value of its part.
     */
    enum class HealthKeys(val value: String) {
        HEAD("head"),
        NECK("neck"),
        SHOULDER("shoulder"),
        CHEST("chest"),
        STOMACH("stomach"),
        HIP("hip"),
        HAND("hand"),
        KNEE("knee"),
        LEG("leg")
    }

    /**
     * Link prefixes that the app opens itself instead of handing them to the browser.
     */
    enum class SupportedDeeplinkSchemes(val value: String) {
        AlveNor("alvenor://")
    }

    enum class OnboardingState(val value: String) {
        FullyCompleted("fully_completed")
    }

    enum class YogaProfileStatus(val value: String) {
        Empty("empty")
    }

    /**
     * Difficulty a user gives a video; toString is the value sent to the server.
     */
    enum class VideoRateLevels(private val value: String) {
        Easy("easy"),
        Good("good"),
        Hard("hard");

        override fun toString(): String = value
    }

    /**
     * Fallback names of the My AlveNor video categories.
     */
    enum class MyAlveNorVideoCategories(val value: String) {
        MyFavourites("Meine Favoriten"),
        Recommendations("Empfehlungen"),
        LastSeen("Zuletzt gesehen"),
        RatedGood("Gut bewertet")
    }

    /**
     * Leanplum keys. Real keys are not part of the source; set them here for a release.
     */
    class LeanplumCredentials private constructor(private val appId: String, private val accessKey: String) {

        fun apply() {
            Leanplum.setAppIdForProductionMode(appId, accessKey)
        }

        companion object {
            private const val APP_ID = "YOUR_LEANPLUM_APP_ID"
            private const val PRODUCTION_KEY = "YOUR_LEANPLUM_PRODUCTION_KEY"

            fun build(): LeanplumCredentials = LeanplumCredentials(APP_ID, PRODUCTION_KEY)
        }
    }
}
