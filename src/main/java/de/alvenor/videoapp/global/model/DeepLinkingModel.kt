/*
 * Holds one pending deep link in a shared singleton. setDeeplinkData overwrites all the link
 * fields together and then posts an UPDATE event on the default EventBus. The has… predicates
 * classify the stored link by its type and by whether id, index type and index type id are
 * present. byString turns a lowercased link segment into a DeeplinkType. reset clears every field
 * and the breadcrumb without posting an event.
 */
package de.alvenor.videoapp.global.model

import android.net.Uri
import android.util.Log
import java.util.Locale
import org.greenrobot.eventbus.EventBus

//
// MARK:  - DeepLinkingModel -
//
class DeepLinkingModel : IDeepLinkingModel {
    private var mId: String? = null
    private var mType: DeepLinkingModel.DeeplinkType? = null
    private var mUri: Uri? = null
    private var mIndex: String? = null
    private var mIndexType: DeepLinkingModel.DeeplinkType? = null
    private var mIndexTypeId: String? = null
    /**
     * Starts with one entry but is cleared by reset, and nothing here adds to it again. The getter
     * hands out this same list, so callers can change it.
     */
    private val mBreadcrumb: ArrayList<String> = arrayListOf("Deeplink")


    companion object {


        private val INSTANCE = DeepLinkingModel()


        // Every call returns the one instance created when the companion is initialised.
        fun getInstance(): DeepLinkingModel {
            return INSTANCE
        }
    }

    //
    // MARK:  - IDeepLinkingModel -
    //
    override fun setDeeplinkData(id: String?, type: DeepLinkingModel.DeeplinkType?, index: String?, indexType: DeepLinkingModel.DeeplinkType?, indexTypeId: String?, uri: Uri?) {
        // Each argument replaces the stored value, even when it is null, so no field from an
        // earlier link survives.
        mId = id
        mType = type
        mIndex = index
        mIndexType = indexType
        mIndexTypeId = indexTypeId
        mUri = uri
        // Posted only after all fields are assigned, so a subscriber that reads the predicates
        // sees the complete new link.
        DeepLinkingModel.DeeplinkModelEvent.dispatchUpdate()
    }

    override fun hasUserProfileDeeplink(): Boolean {
        // For enum constants, === gives the same result as ==.
        return mType === DeepLinkingModel.DeeplinkType.UserProfile
    }

    override fun hasUserListsDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.UserLists
    }

    override fun hasCategoriesDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.VideoCategories
    }

    override fun hasFavoritesDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Favorites
    }

    override fun hasCategoryDeeplink(): Boolean {
        return mId != null && mType === DeepLinkingModel.DeeplinkType.VideoCategory
    }

    override fun hasHomePageDeeplink(): Boolean {
        return mId != null && mType === DeepLinkingModel.DeeplinkType.HomePage
    }

    override fun hasVideoDeeplink(): Boolean {
        return mId != null && mType === DeepLinkingModel.DeeplinkType.Video
    }

    override fun hasMyAlveNorDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.MyAlveNor
    }

    override fun hasLanguageDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Language
    }

    override fun hasProgramsDeeplink(): Boolean {
        // Program links are split by id: with no id the link means the program list, and with an
        // id it means one program.
        return mType === DeepLinkingModel.DeeplinkType.Program && mId == null
    }

    override fun hasProgramDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Program && mId != null
    }

    override fun hasUserProgramDeeplink(): Boolean {
        // UserProgram has four cases. An id with no index fields means one program. Index type
        // Article or Video with an index type id leads to those two predicates below. With no id
        // and no index fields, the link means running programs.
        return mType === DeepLinkingModel.DeeplinkType.UserProgram && mId != null && mIndexType == null && mIndexTypeId == null
    }

    override fun hasUserProgramArticleDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.UserProgram && mIndexType === DeepLinkingModel.DeeplinkType.Article && mIndexTypeId != null
    }

    override fun hasUserProgramVideosDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.UserProgram && mIndexType === DeepLinkingModel.DeeplinkType.Video && mIndexTypeId != null
    }

    override fun hasCompletedUserProgramsDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.CompletedUserPrograms
    }

    override fun hasRunningUserProgramsDeeplink(): Boolean {
        return if (mType === DeepLinkingModel.DeeplinkType.RunningUserPrograms) {
            // For example, type UserProgram with id, indexType and indexTypeId all null makes this
            // return true, while hasUserProgramDeeplink returns false.
            true
        } else mType === DeepLinkingModel.DeeplinkType.UserProgram && mId == null && mIndexType == null && mIndexTypeId == null
    }

    override fun hasArticleDeeplink(): Boolean {
        return mId != null && mType === DeepLinkingModel.DeeplinkType.Article
    }

    override fun hasPaywallDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Paywall
    }

    override fun hasFiltersDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Filters
    }

    override fun hasYogaProfileDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.YogaProfile
    }

    override fun hasRecommendationsDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Recommendations
    }

    override fun hasUserProfileViaMyAlveNorDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.DirectoryStartingWithUser
    }

    override fun hasPurchaseDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Purchase
    }

    override fun hasTermsAndConditionsDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.TermsAndConditions
    }

    override fun hasDataPrivacyDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.DataPrivacy
    }

    override fun hasImprintDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Imprint
    }

    override fun hasContactDeeplink(): Boolean {
        return mType === DeepLinkingModel.DeeplinkType.Contact
    }

    override val id: String? get() {
        return mId
    }

    override val index: String? get() {
        return mIndex
    }

    override val indexTypeId: String? get() {
        return mIndexTypeId
    }

    override val uri: Uri? get() {
        return mUri
    }

    override val breadcrumb: ArrayList<String> get() {
        return mBreadcrumb
    }

    override fun hasAnyDeeplink(): Boolean {
        // Only id, type and uri count here. A link that sets just the index fields reports no deep
        // link.
        return mId != null || mType != null || mUri != null
    }

    override fun reset() {
        mId = null
        mType = null
        mUri = null
        mIndex = null
        mIndexType = null
        mIndexTypeId = null
        mBreadcrumb.clear()
    }

    //
    // MARK:  - Classes -
    //
    class DeeplinkModelEvent(val type: DeepLinkingModel.DeeplinkModelEvent.Type) {

        //
        // MARK:  - Enums -
        //
        enum class Type {
            UPDATE
        }

        companion object {

            fun dispatchUpdate() {
                // Any exception thrown while posting is swallowed, so setDeeplinkData never fails
                // because of the event bus.
                try {
                    EventBus.getDefault().post(DeepLinkingModel.DeeplinkModelEvent(Type.UPDATE))
                } catch (_: Exception) {
                }

            }
        }
    }


    //
    // MARK: Enum
    //
    enum class DeeplinkType {
        Video,
        Favorites,
        VideoCategories,
        UserLists,
        VideoCategory,
        Program,
        MyAlveNor,
        UserProgram,
        RunningUserPrograms,
        CompletedUserPrograms,
        Article, Paywall, Filters, YogaProfile, UserProfile, DirectoryStartingWithUser, Recommendations, TermsAndConditions, Imprint, DataPrivacy, Contact, HomePage, Purchase, Language;

        companion object {

            @JvmStatic
            fun byString(event: String?): DeeplinkType? {
                // Logs the raw input, including null, before any mapping.
                Log.d("link_params", "event: $event")
                if (event == null) return null
                // Lowercasing uses the default locale, so "Video-Kategorie" matches like
                // "video-kategorie". Several aliases share one type: two names each for
                // UserProgram and MyAlveNor, and three for Purchase. Any other text returns null.
                return when (event.lowercase(Locale.getDefault())) {
                    "videos" -> Video
                    "video" -> Video
                    "category" -> VideoCategory
                    "video-kategorie" -> VideoCategory
                    "programme" -> Program
                    "program" -> Program
                    "meine-videos" -> MyAlveNor
                    "video-kategorien" -> VideoCategories
                    "meine-listen" -> UserLists
                    "user_program" -> UserProgram
                    "meine-programme" -> UserProgram
                    "aktuelle-programme" -> RunningUserPrograms
                    "abgeschlossene-programme" -> CompletedUserPrograms
                    "artikel" -> Article
                    "article" -> Article
                    "paywall" -> Paywall
                    "filters" -> Filters
                    "yoga-profile" -> YogaProfile
                    "mein-alvenor" -> MyAlveNor
                    "mein-konto" -> UserProfile
                    "user" -> DirectoryStartingWithUser
                    "recommendations" -> Recommendations
                    "agb" -> TermsAndConditions
                    "impressum" -> Imprint
                    "datenschutz" -> DataPrivacy
                    "kontakt" -> Contact
                    "homepage" -> HomePage
                    "meine-favoriten" -> Favorites
                    "yoga-pass" -> Purchase
                    "prices" -> Purchase
                    "jetzt-mitmachen" -> Purchase
                    "sprache" -> Language
                    "language" -> Language
                    else -> null
                }
            }
        }
    }

}
