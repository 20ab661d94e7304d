/*
 * Describes the JSON bodies that the networking layer receives, as Gson-mapped data classes
 * grouped under one holder object. Each @SerializedName gives the exact JSON key, so a Kotlin
 * property can be renamed freely, but the key string must keep matching what the server sends. The
 * types hold no behaviour and share no state. SessionData, ProgramResponse and VideoWatched all
 * embed the same LeanPlum block of events. Every data class implements Serializable, so a whole
 * response tree can also be written with Java serialization, which requires every nested value to
 * be serializable as well.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo

import java.io.Serializable
import java.util.Date

/**
 * Acts only as a namespace: it has no fields, so referring to it carries no state.
 */
object RetrofitApiResponseModel {

    data class SessionData(
        @Expose
        @SerializedName("user")
        val user: User? = null,
        @Expose
        @SerializedName("leanplum")
        val leanplum: LeanPlum? = null,
        @Expose
        @SerializedName("access_token")
        val access_token: String? = null,
        @Expose
        @SerializedName("refresh_token")
        val refresh_token: String? = null,
        @Expose
        @SerializedName("token_type")
        val token_type: String? = null,
        @Expose
        @SerializedName("expires_in")
        val expires_in: String? = null,
        @Expose
        @SerializedName("scope")
        val scope: String? = null,
        @Expose
        @SerializedName("created_at")
        val created_at: String? = null,
        @Expose
        @SerializedName("basic")
        val basic: String? = null,
        @Expose
        @SerializedName("long_live_token")
        val long_live_token: String? = null,
        //Local
        @Transient
        val isLoggedIn:Boolean?=true,
        @Transient
        val latestOnlineTime:Date? = Date(),
        @Transient
        val offlineMode:Boolean?=false
    ):Serializable{
        /**
         * Holds the user's profile and pass state. With no defaults there is no no-arg
         * constructor, so Gson builds instances without running one, and any absent key stays
         * null. Kotlin's declared types do not prevent that, so callers must expect null in every
         * field.
         */
        data class User(
            @Expose
            @SerializedName("id")
            val id: String?,
            @Expose
            @SerializedName("email")
            val email: String?,
            @Expose
            @SerializedName("name")
            val name: String?,
            @Expose
            @SerializedName("firstname")
            val firstname: String?,
            @Expose
            @SerializedName("lastname")
            val lastname: String?,
            @Expose
            @SerializedName("gender")
            val gender: String?,
            @Expose
            @SerializedName("birthday")
            val birthday: String?,            @Expose
            @SerializedName("profile_photo")
            val profile_photo: String?,            @Expose
            @SerializedName("can_stream_all_videos")
            val can_stream_all_videos: Boolean?,            @Expose
            @SerializedName("pass_expires_at")
            val pass_expires_at: String?,            @Expose
            @SerializedName("pass_id")
            val pass_id: String?,            @Expose
            @SerializedName("pass_name")
            val pass_name: String?,            @Expose
            @SerializedName("pass_payment_channel")
            val pass_payment_channel: String?,            @Expose
            @SerializedName("cancelled")
            val cancelled: Boolean?,            @Expose
            @SerializedName("has_previous_subscriptions")
            val has_previous_subscriptions: Boolean?,
            @Expose
            @SerializedName("preferences")
            val preferences: UserPreferences?,
            @Expose
            @SerializedName("invite_token")
            val invite_token: String?,
            @Expose
            @SerializedName("aasm_state")
            val aasm_state: String?,
            @Expose
            @SerializedName("last_free_usage_grants_length")
            val last_free_usage_grants_length: Int?,
            @Expose
            @SerializedName("onboarding_state")
            val onboarding_state: String?,
            @Expose
            @SerializedName("locale")
            val locale: String?,
            @Expose
            @SerializedName("new_registered_user")
            val new_registered_user: Boolean?
        ) : Serializable {
            // The gdpr map holds whatever keys the server sends. A lookup for an absent key
            // returns null, which callers must tell apart from an explicit false.
            data class UserPreferences(
                @Expose
                @SerializedName("newsletter")
                val newsletter: Boolean?,
                @Expose
                @SerializedName("marketing_mail")
                val marketing_mail: Boolean?,
                @Expose
                @SerializedName("gdpr")
                val gdpr: Map<String, Boolean>?
            ) : Serializable
        }
    }

    /**
     * Both the list and each product in it may be null, so callers must filter before using an
     * entry.
     */
    data class PurchaseProductsData(
        @Expose
        @SerializedName("products")
        val products: List<PurchaseProductVo?>?
    ):Serializable

    /**
     * Both the list and each id in it are nullable, unlike the element type in FavoritesList.
     */
    data class BookmarksList(
        @Expose
        @SerializedName("videos")
        val videos: List<Int?>?) : Serializable

    /**
     * The element type is non-null Int, but Gson does not enforce Kotlin nullability. A null
     * inside the JSON array still ends up in the list and only fails where that element is used as
     * a plain Int.
     */
    data class FavoritesList(
        @Expose
        @SerializedName("favorite_videos")
        val favorite_videos: List<Int>?): Serializable

    /**
     * Carries the user's programs together with the LeanPlum events sent in the same response.
     */
    data class ProgramResponse(
        @Expose
        @SerializedName("programs")
        val programs: List<UserProgram?>?,
        @Expose
        @SerializedName("leanplum")
        val leanplum: LeanPlum?) : Serializable {

        /**
         * The JSON key "id" maps to programID and "pu_id" maps to programUserId. These properties
         * are var, and data-class equals and hashCode read them, so mutating a UserProgram held in
         * a HashSet or used as a HashMap key leaves it in the wrong bucket.
         */
        data class UserProgram(
            @Expose
            @SerializedName("id")
            var programID: Int? = null,
            @Expose
            @SerializedName("pu_id")
            var programUserId: Int? = null,
            @Expose
            @SerializedName("status")
            var status: String? = null,
            @Expose
            @SerializedName("next_unit_index")
            var next_unit_index: Int? = null,
            @Expose
            @SerializedName("started_at")
            var started_at: String? = null,
            @Expose
            @SerializedName("finished_at")
            var finished_at: String? = null,
            @Expose
            @SerializedName("units")
            var units: List<UserProgramUnit?>? = null): Serializable {

            /**
             * Dates stay as the raw strings the server sent. Nothing here parses them, so a badly
             * formatted date only surfaces where a caller converts it.
             */
            data class UserProgramUnit(
                @Expose
                @SerializedName("id")
                var id: Int? = null,
                @Expose
                @SerializedName("due_date")
                var due_date: String? = null,
                @Expose
                @SerializedName("completed_at")
                var completed_at: String? = null): Serializable
        }
    }

    /**
     * Reports, per watched video, whether the watch completed a unit or a program, plus LeanPlum
     * events.
     */
    data class VideoWatched(
            @Expose
            @SerializedName("watched_videos")
            val watched_videos: List<VideoWatchedResult>?,
            @Expose
            @SerializedName("leanplum")
            val leanplum: LeanPlum?) : Serializable {

        /**
         * The key "video_version" maps to videoVersionId as a String. Each flag can be null when
         * its key is absent, which is distinct from false.
         */
        data class VideoWatchedResult(
                @Expose
                @SerializedName("video_version")
                var videoVersionId: String? = null,
                @Expose
                @SerializedName("unit_completed")
                var unitComplete: Boolean? = null,
                @Expose
                @SerializedName("program_completed")
                var programComplete: Boolean? = null
        ): Serializable
    }

    /**
     * stars is a Long, while count and user are Int. A JSON number beyond the Int range in either
     * of those two makes Gson throw and fail the whole parse.
     */
    data class VideoRating(
        @Expose
        @SerializedName("stars")
        val stars: Long?,
        @Expose
        @SerializedName("count")
        val count: Int?,
        @Expose
        @SerializedName("user")
        val user: Int?) : Serializable

    /**
     * Numeric values such as expires_in are typed as String. Gson reads a JSON number into a
     * String field as its text, so 7200 becomes "7200", and callers must parse it before doing
     * arithmetic.
     */
    data class OAuthData(
        @Expose
        @SerializedName("access_token")
        val access_token: String?,
        @Expose
        @SerializedName("refresh_token")
        val refresh_token: String?,
        @Expose
        @SerializedName("token_type")
        val token_type: String?,
        @Expose
        @SerializedName("expires_in")
        val expires_in: String?,
        @Expose
        @SerializedName("scope")
        val scope: String?,
        @Expose
        @SerializedName("created_at")
        val created_at: String?,
        @Expose
        @SerializedName("basic")
        val basic: String?
    ):Serializable

    /**
     * Like the other responses, this type and its nested types implement Serializable.
     */
    data class LeanPlum(
            @Expose
            @SerializedName("events")
            val events: List<Events>?) : Serializable {

        /**
         * Pairs an event name with an optional properties object; either can be null.
         */
        data class Events(
                @Expose
                @SerializedName("event")
                val event: String?,
                @Expose
                @SerializedName("properties")
                val properties: Properties?) : Serializable {
            /**
             * Every property is nullable and has no default. A properties object that omits a key
             * yields null for that key rather than an empty string or false.
             */
            data class Properties(
                    @Expose
                    @SerializedName("environment")
                    val environment: String?,
                    @Expose
                    @SerializedName("domain")
                    val domain: Boolean?,
                    @Expose
                    @SerializedName("channel")
                    val channel: String?,
                    @Expose
                    @SerializedName("subchannel")
                    val subchannel: String?,
                    @Expose
                    @SerializedName("channel_subtype")
                    val channel_subtype: String?,
                    @Expose
                    @SerializedName("application")
                    val application: String?,
                    @Expose
                    @SerializedName("app_version")
                    val app_version: String?,
                    @Expose
                    @SerializedName("login_type")
                    val login_type: String?,
                    @Expose
                    @SerializedName("user_id")
                    val user_id: String?
            ) : Serializable
        }
    }

    /**
     * Both the page list and its entries may be null, matching the handling of the bookmark ids.
     */
    data class StaticPages(
            @Expose
            @SerializedName("pages")
            val pages: List<StaticPageVO?>?) : Serializable

}
