package de.alvenor.videoapp.purchase.viewModel

import android.content.Context

import bolts.Task

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase

/**
 * Holds no state; every member forwards directly to the use case.
 */
class PurchaseItemsViewModel(
    private val useCase: PurchaseItemsUseCase
) : BaseViewModel() {

    /**
     * The query runs asynchronously, and its results arrive through the returned Task.
     */
    fun queryProductDetails(context: Context, isEligibleForTrialOffer: Boolean): Task<List<ProductDetails>> = useCase.queryProductDetails(context, isEligibleForTrialOffer)

    fun getExtendedProductItem(skuDetails: ProductDetails): ExtendedPurchaseProductItem = useCase.getExtendedProductItem(skuDetails)

    fun getGlobalProductFeatures(): List<String> = useCase.getGlobalProductFeatures()

    /**
     * These list getters return whatever the use case holds at call time, so they depend on a
     * prior product query.
     */
    fun getItemMonthlyPrices(): List<String> = useCase.getItemMonthlyPrices()

    fun getItemMonthlyNewPrices(): List<String> = useCase.getItemMonthlyNewPrices()

    fun getItemDiscountPercentages(): List<Int> = useCase.getItemDiscountPercentages()

    fun isProfitableItemRegardlessOfOffers(): List<Boolean> = useCase.isProfitableItemRegardlessOfOffers()

    fun isItemWithOngoingOffer(): List<Boolean> = useCase.isItemWithOngoingOffer()

    fun getGlobalOfferRemainingDays(): Int? = useCase.getGlobalOfferRemainingDays()

    fun getGlobalOfferDiscountPercentage(): Int? = useCase.getGlobalOfferDiscountPercentage()

    fun getGlobalOfferDurationBannerTitle(): String? = useCase.getGlobalOfferDurationBannerTitle()

    fun getBadgeTitle(): String? = useCase.getBadgeTitle()

    fun getBadgeSubtitle(): String? = useCase.getBadgeSubtitle()

    fun getItemsFeatures(): List<List<String>> = useCase.getItemsFeatures()
}
