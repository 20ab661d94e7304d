/*
 * Declares the state of a pending deep link. setDeeplinkData stores an id and type, an index with
 * its type and id, and the source Uri, which the read-only properties then expose. Every stored
 * value is nullable, so a link may carry only some of them. The has… queries each report whether
 * one kind of target applies, and hasAnyDeeplink asks about all kinds at once.
 */
package de.alvenor.videoapp.global.model

import android.net.Uri

interface IDeepLinkingModel {

    fun reset()

    fun hasAnyDeeplink(): Boolean

    fun hasCategoryDeeplink(): Boolean

    fun hasHomePageDeeplink(): Boolean

    fun hasImprintDeeplink(): Boolean

    fun hasTermsAndConditionsDeeplink(): Boolean

    fun hasDataPrivacyDeeplink(): Boolean

    fun hasVideoDeeplink(): Boolean

    fun hasCategoriesDeeplink(): Boolean

    fun hasProgramsDeeplink(): Boolean

    fun hasUserProfileDeeplink(): Boolean

    fun hasUserProfileViaMyAlveNorDeeplink(): Boolean

    fun hasMyAlveNorDeeplink(): Boolean

    fun hasFavoritesDeeplink(): Boolean

    fun hasYogaProfileDeeplink(): Boolean

    fun hasProgramDeeplink(): Boolean

    fun hasContactDeeplink(): Boolean

    fun hasUserProgramDeeplink(): Boolean

    fun hasUserProgramVideosDeeplink(): Boolean

    fun hasUserProgramArticleDeeplink(): Boolean

    fun hasArticleDeeplink(): Boolean

    fun hasRecommendationsDeeplink(): Boolean

    fun hasPurchaseDeeplink(): Boolean

    fun hasPaywallDeeplink(): Boolean

    fun hasRunningUserProgramsDeeplink(): Boolean

    fun hasCompletedUserProgramsDeeplink(): Boolean

    fun hasUserListsDeeplink(): Boolean

    fun hasFiltersDeeplink(): Boolean

    fun hasLanguageDeeplink(): Boolean

    /**
     * The breadcrumb is nullable, so callers must handle a link that has no path segments.
     */
    val breadcrumb: ArrayList<String>?

    val index: String?

    val indexTypeId: String?

    val id: String?

    val uri: Uri?

    fun setDeeplinkData(id: String?,
                        type: DeepLinkingModel.DeeplinkType?,
                        index: String?,
                        indexType: DeepLinkingModel.DeeplinkType?,
                        indexTypeId: String?,
                        uri: Uri?)

}
