/*
 * Immutable bundle of optional offer texts, remaining days and discount percentage; every field
 * defaults to null, so a no-argument instance is valid.
 */
package de.alvenor.videoapp.purchase.viewModel

data class InAppPurchaseGlobalOfferInformation(
    val badgeTitle: String? = null,
    val badgeSubtitle: String? = null,
    val globalOfferDurationBannerTitle: String? = null,
    val globalOfferRemainingDays: Int? = null,
    val globalOfferDiscountPercentage: Int? = null
)
