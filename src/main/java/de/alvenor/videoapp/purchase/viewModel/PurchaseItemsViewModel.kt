/*
 * Exposes purchase item data to the UI by passing each call straight to PurchaseItemsUseCase; the
 * view model keeps no state of its own. Members declared with get() call the use case again on
 * every read, so nothing is cached here. Product details arrive as a bolts Task rather than a
 * direct value.
 */
package de.alvenor.videoapp.purchase.viewModel

import android.content.Context

import bolts.Task

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase

class PurchaseItemsViewModel(
    private val useCase: PurchaseItemsUseCase
) : BaseViewModel() {

    /**
     * Returns the use case's Task unchanged, so callers attach continuations to handle results or
     * failures.
     */
    fun queryProductDetails(context: Context, isEligibleForTrialOffer: Boolean): Task<List<ProductDetails>> = useCase.queryProductDetails(context, isEligibleForTrialOffer)

    fun getExtendedProductItem(skuDetails: ProductDetails): ExtendedPurchaseProductItem = useCase.getExtendedProductItem(skuDetails)

    val globalProductFeatures: List<String> get() = useCase.getGlobalProductFeatures()

    fun getItemMonthlyPrices(): List<String> = useCase.getItemMonthlyPrices()

    fun getItemMonthlyNewPrices(): List<String> = useCase.getItemMonthlyNewPrices()

    val itemDiscountPercentages: List<Int> get() = useCase.getItemDiscountPercentages()

    val isProfitableItemRegardlessOfOffers: List<Boolean> get() = useCase.isProfitableItemRegardlessOfOffers()

    val isItemWithOngoingOffer: List<Boolean> get() = useCase.isItemWithOngoingOffer()

    /**
     * The nullable Int comes straight from the use case, so callers must handle null.
     */
    fun getGlobalOfferRemainingDays(): Int? = useCase.globalOfferRemainingDays

    fun getGlobalOfferDiscountPercentage(): Int? = useCase.globalOfferDiscountPercentage

    val globalOfferDurationBannerTitle: String get() = useCase.globalOfferDurationBannerTitle

    fun getBadgeTitle(): String = useCase.badgeTitle

    fun getBadgeSubtitle(): String = useCase.badgeSubtitle

    fun getItemsFeatures(): List<List<String>> = useCase.getItemsFeatures()
}
