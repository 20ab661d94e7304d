/*
 * Defines the JSON request bodies for the app's network calls as Kotlin data classes nested in one
 * object. Each property's @SerializedName gives its exact JSON key, so renaming a Kotlin property
 * leaves the wire format unchanged, while editing the annotation string changes it. Nested classes
 * become nested JSON objects, lists become arrays and maps become objects keyed by the map's keys.
 * Every property except one is nullable, and with Gson's default settings null properties are left
 * out of the output instead of being written as null. The classes hold no state and call nothing;
 * callers construct one and hand it to the serializer.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Used only as a namespace, so callers refer to bodies as RetrofitApiRequestBody.SignUp and so on;
 * the object holds no fields of its own.
 */
object RetrofitApiRequestBody {

    /**
     * All six fields are optional, so a caller can send just the fields being changed; for
     * example, only email set yields {"email":"..."} under default Gson settings.
     */
    data class UpdateUser(
        @Expose @SerializedName("firstname") val firstname: String?,
        @Expose @SerializedName("lastname") val lastname: String?,
        @Expose @SerializedName("email") val email: String?,
        @Expose @SerializedName("gender") val gender: String?,
        @Expose @SerializedName("birthday") val birthday: String?,
        @Expose @SerializedName("locale") val locale: String?
    ) : Serializable

    /**
     * Carries just the locale, giving a body of the form {"locale":"..."} for a call that changes
     * nothing else.
     */
    data class UpdateUserLocale(
        @Expose @SerializedName("locale") val locale: String?
    ) : Serializable

    /**
     * The JSON keys differ from the property names: oneTrustId is sent as "one_trust_id" and
     * gdprValue as "gdpr_value".
     */
    data class UserConsent(
        @Expose @SerializedName("one_trust_id") val oneTrustId: String?,
        @Expose @SerializedName("gdpr_value") val gdprValue: Boolean?
    ) : Serializable

    /**
     * Serializes to {"identification":{"scope":...,"registration":...}}, so the inner object must
     * be built first and passed in.
     */
    data class DeviceInfo(
        @Expose @SerializedName("identification") val identification: Identification?
    ) : Serializable {
        data class Identification(
            @Expose @SerializedName("scope") val scope: String?,
            @Expose @SerializedName("registration") val registration: String?
        ) : Serializable
    }

    /**
     * The value in order_id is sent under the key "android_id", and regionInformation under
     * "metadata", so the JSON keys must be read from the annotations, not the property names.
     * adjust_campaign_data uses ProgramRequest's AdjustCampaignData, not the same-shaped class
     * nested in PurchaseSubscription, and the two are not interchangeable. tos_accepted exists
     * both here and inside SignUpUser, and each is set separately.
     */
    data class SignUp(
        @Expose @SerializedName("user") val user: SignUpUser?,
        @Expose @SerializedName("mixpanel_distinct_id") val mixpanel_distinct_id: String?,
        @Expose @SerializedName("gps_adid") val gps_adid: String?,
        @Expose @SerializedName("android_id") val order_id: String?,
        @Expose @SerializedName("adjust_adid") val adjust_adid: String?,
        @Expose @SerializedName("adjust_campaign_data") val adjust_campaign_data: ProgramRequest.AdjustCampaignData?,
        @Expose @SerializedName("fb_token") val fb_token: String?,
        @Expose @SerializedName("tos_accepted") val tos_accepted: Boolean?,
        @Expose @SerializedName("token") val token: String?,
        @Expose @SerializedName("metadata") val regionInformation: RegionInformation?,
        @Expose @SerializedName("skip_free_trial_usage") val skipFreeTrialUsage: String?
    ) : Serializable {
        /**
         * Becomes the nested "user" object of the sign-up body; password and password_confirmation
         * are two independent fields, and nothing here checks that they match.
         */
        data class SignUpUser(
            @Expose @SerializedName("email") val email: String?,
            @Expose @SerializedName("password") val password: String?,
            @Expose @SerializedName("password_confirmation") val password_confirmation: String?,
            @Expose @SerializedName("tos_accepted") val tos_accepted: Boolean?,
            @Expose @SerializedName("locale") val locale: String?
        ) : Serializable
        /**
         * Written under the "metadata" key of SignUp, giving
         * {"metadata":{"region":...,"storefront":...}}.
         */
        data class RegionInformation(
            @Expose @SerializedName("region") val region: String?,
            @Expose @SerializedName("storefront") val storefront: String?
        ) : Serializable
    }

    /**
     * item_ids serializes as a JSON array of numbers, e.g. listOf(3, 7) becomes [3,7], and an
     * empty list becomes [].
     */
    data class UserList(
        @Expose @SerializedName("title") val title: String?,
        @Expose @SerializedName("item_type") val item_type: String?,
        @Expose @SerializedName("created_place") val created_place: String?,
        @Expose @SerializedName("item_ids") val item_ids: List<Int>?
    ) : Serializable

    /**
     * Holds three separate password strings, and nothing in the class compares new_password with
     * password_confirmation.
     */
    data class UpdatePassword(
        @Expose @SerializedName("current_password") val current_password: String?,
        @Expose @SerializedName("new_password") val new_password: String?,
        @Expose @SerializedName("password_confirmation") val password_confirmation: String?
    ) : Serializable

    /**
     * The body is only the email address, as {"email":"..."}.
     */
    data class ResetPassword(
        @Expose @SerializedName("email") val email: String?
    ) : Serializable

    /**
     * Because the defaulted parameter comes first, a single positional argument would fill
     * omniauth_provider; pass omniauth_access_token by name so the provider keeps the "facebook"
     * default.
     */
    data class ConnectUserToFacebook(
        @Expose @SerializedName("omniauth_provider") val omniauth_provider: String? = "facebook",
        @Expose @SerializedName("omniauth_access_token") val omniauth_access_token: String?
    ) : Serializable

    /**
     * Refers to its own nested AdjustCampaignData, a different type from
     * ProgramRequest.AdjustCampaignData, even though both have the same five keys.
     */
    data class PurchaseSubscription(
        @Expose @SerializedName("subscription_id") val subscription_id: Int?,
        @Expose @SerializedName("purchase_token") val purchase_token: String?,
        @Expose @SerializedName("order_id") val order_id: String?,
        @Expose @SerializedName("gps_adid") val gps_adid: String?,
        @Expose @SerializedName("android_id") val android_id: String?,
        @Expose @SerializedName("adjust_adid") val adjust_adid: String?,
        @Expose @SerializedName("adjust_campaign_data") val adjust_campaign_data: AdjustCampaignData?
    ) : Serializable {
        /**
         * Mirrors ProgramRequest.AdjustCampaignData field for field; converting between the two
         * needs each field copied by hand.
         */
        data class AdjustCampaignData(
            @Expose @SerializedName("id") val id: String?,
            @Expose @SerializedName("campaign") val campaign: String?,
            @Expose @SerializedName("adgroup") val adgroup: String?,
            @Expose @SerializedName("creative") val creative: String?,
            @Expose @SerializedName("network") val network: String?
        ) : Serializable
    }

    /**
     * Wraps the feedback one level deep, so the JSON is
     * {"video_feedback":{"comment":{"comment":"text"},"video_level":...,"video_stars":...}}.
     */
    data class VideoRating(
        @Expose @SerializedName("video_feedback") val video_feedback: CommentContainer?
    ) : Serializable {
        /**
         * video_stars is a plain Int with no range enforced here, so any bounds come from whoever
         * builds the body.
         */
        data class CommentContainer(
            @Expose @SerializedName("comment") val comment: Comment?,
            @Expose @SerializedName("video_level") val video_level: String?,
            @Expose @SerializedName("video_stars") val video_stars: Int?
        ) : Serializable {
            /**
             * The comment text ends up nested inside an object that is also keyed "comment", two
             * levels under "video_feedback".
             */
            data class Comment(
                @Expose @SerializedName("comment") val comment: String?
            ) : Serializable
        }
    }

    /**
     * video_versions becomes a JSON object whose keys are the map's String keys, e.g. mapOf("12"
     * to info) yields {"video_versions":{"12":{...}}}.
     */
    data class VideoWatched(
        @Expose @SerializedName("gps_adid") val gps_adid: String?,
        @Expose @SerializedName("android_id") val android_id: String?,
        @Expose @SerializedName("adjust_adid") val adjust_adid: String?,
        @Expose @SerializedName("adjust_campaign_data") val adjust_campaign_data: ProgramRequest.AdjustCampaignData?,
        @Expose @SerializedName("video_versions") val video_versions: Map<String, VideoWatchedInformation>?
    ) : Serializable {
        /**
         * percentage, pu_id and unit_id are plain Ints, and no range is checked here.
         */
        data class VideoWatchedInformation(
            @Expose @SerializedName("percentage") val percentage: Int?,
            @Expose @SerializedName("stream") val stream: String?,
            @Expose @SerializedName("pu_id") val pu_id: Int?,
            @Expose @SerializedName("unit_id") val unit_id: Int?,
            @Expose @SerializedName("app_properties") val app_properties: AppProperties?
        ) : Serializable {
            /**
             * Two keys contain spaces ("App Version", "App Build Number") and must stay exactly as
             * written. breadcrumb is the only non-nullable property in these classes, so a list
             * must always be supplied, and an empty one serializes as [].
             */
            data class AppProperties(
                @Expose @SerializedName("is_downloaded_file") val is_downloaded_file: Boolean?,
                @Expose @SerializedName("workout_duration_in_secs") val workout_duration_in_secs: Int?,
                @Expose @SerializedName("session_id") val session_id: Int?,
                @Expose @SerializedName("App Version") val appVersion: String?,
                @Expose @SerializedName("App Build Number") val appBuildNumber: Int?,
                @Expose @SerializedName("breadcrumb") val breadcrumb: List<String>
            ) : Serializable
        }
    }

    /**
     * Its nested AdjustCampaignData is also reused by SignUp and VideoWatched, so changing its
     * fields changes all three bodies.
     */
    data class ProgramRequest(
        @Expose @SerializedName("mixpanel_distinct_id") val mixpanel_distinct_id: String?,
        @Expose @SerializedName("gps_adid") val gps_adid: String?,
        @Expose @SerializedName("android_id") val android_id: String?,
        @Expose @SerializedName("adjust_adid") val adjust_adid: String?,
        @Expose @SerializedName("adjust_campaign_data") val adjust_campaign_data: AdjustCampaignData?
    ) : Serializable {
        /**
         * Carries five campaign keys, including "network", which ArticleViewedRequest's version of
         * this class does not have.
         */
        data class AdjustCampaignData(
            @Expose @SerializedName("id") val id: String?,
            @Expose @SerializedName("campaign") val campaign: String?,
            @Expose @SerializedName("adgroup") val adgroup: String?,
            @Expose @SerializedName("creative") val creative: String?,
            @Expose @SerializedName("network") val network: String?
        ) : Serializable
    }

    /**
     * As in SignUp, order_id is sent under "android_id". duration is a String here, not a number,
     * so the caller must format it.
     */
    data class ArticleViewedRequest(
        @Expose @SerializedName("mixpanel_distinct_id") val mixpanel_distinct_id: String?,
        @Expose @SerializedName("gps_adid") val gps_adid: String?,
        @Expose @SerializedName("android_id") val order_id: String?,
        @Expose @SerializedName("adjust_adid") val adjust_adid: String?,
        @Expose @SerializedName("duration") val duration: String?,
        @Expose @SerializedName("pu_id") val pu_id: Int?,
        @Expose @SerializedName("unit_id") val unit_id: Int?,
        @Expose @SerializedName("adjust_campaign_data") val adjust_campaign_data: AdjustCampaignData?

    ) : Serializable {
        /**
         * Has only four keys and no "network", so campaign data built with the five-key classes
         * cannot be passed here directly.
         */
        data class AdjustCampaignData(
            @Expose @SerializedName("id") val id: String?,
            @Expose @SerializedName("campaign") val campaign: String?,
            @Expose @SerializedName("adgroup") val adgroup: String?,
            @Expose @SerializedName("creative") val creative: String?
        ) : Serializable
    }

    /**
     * The property bookmarks_list_id is sent under the key "bookmarks_list_id", as
     * UserListItemsOrderUpdate sends the same name.
     */
    data class UserListItems(
        @Expose @SerializedName("bookmarks_list_id") val bookmarks_list_id: Int?,
        @Expose @SerializedName("item_id") val item_id: Int?,
        @Expose @SerializedName("item_type") val item_type: String?
    ) : Serializable

    /**
     * Names the list, the item and its target_position. The server-side meaning of the position
     * (index base, clamping) is not fixed by this class.
     */
    data class UserListItemsOrderUpdate(
        @Expose @SerializedName("bookmarks_list_id") val bookmarks_list_id: Int?,
        @Expose @SerializedName("item_id") val item_id: Int?,
        @Expose @SerializedName("target_position") val target_position: Int?,
        @Expose @SerializedName("item_type") val item_type: String?
    ) : Serializable

    /**
     * Sends one item together with a list of list ids, e.g. listOf(1, 4) becomes
     * "bookmarks_list_ids":[1,4].
     */
    data class BookmarksListUpdate(
        @Expose @SerializedName("bookmarks_list_ids") val bookmarks_list_ids: List<Int>?,
        @Expose @SerializedName("item_id") val item_id: Int?,
        @Expose @SerializedName("item_type") val item_type: String?
    ) : Serializable

    /**
     * The body holds just the token, as {"token":"..."}.
     */
    data class DeleteAccountConfirmation(
        @Expose @SerializedName("token") val token: String?
    ) : Serializable
}
