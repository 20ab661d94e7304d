/*
 * Builds and caches what a purchase screen shows for up to three subscription products.
 * queryProductDetails asks SubscriptionManager for product details and keeps at most one product
 * per type, in the order twelve-month, six-month, one-month. When that query succeeds, it fills
 * the global offer fields and then the per-slot lists of prices, discounts and features, before it
 * completes its task. The getters hand out the internal lists themselves, so a caller holding one
 * sees later refills. getExtendedProductItem looks items up in that cache, so it depends on an
 * earlier successful query.
 */
package de.alvenor.videoapp.purchase.domain

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchase.viewModel.ExtendedPurchaseItemProvider
import de.alvenor.videoapp.purchase.viewModel.ExtendedPurchaseProductItem
import de.alvenor.videoapp.purchase.viewModel.InAppPurchaseGlobalOfferInformation
import de.alvenor.videoapp.purchase.viewModel.ProductSubscriptionSkuProvider
import de.alvenor.videoapp.purchase.viewModel.ProductType
import de.alvenor.videoapp.purchase.viewModel.PurchaseGlobalOfferInformationProvider
import de.alvenor.videoapp.purchase.vo.BackendPurchaseGlobalOfferInformation

import org.koin.java.KoinJavaComponent.inject

class PurchaseItemsUseCase {
    companion object {
        /**
         * Number of display slots; the per-slot lists below each start with three literal entries,
         * so changing this alone makes the index writes in initPurchaseProductItems go out of
         * range.
         */
        const val PRODUCTS_COUNT = 3
    }
    private val mContext: Context by inject(Context::class.java)
    private val mPurchaseModel: IPurchaseModel by inject(IPurchaseModel::class.java)
    private val mSubscriptionManager: SubscriptionManager by inject(SubscriptionManager::class.java)
    private val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(FirestoreConfigurationsModel::class.java)
    private val mInternationalizationManager: InternationalizationManager by inject(InternationalizationManager::class.java)
    private var purchaseGlobalOfferInformation: InAppPurchaseGlobalOfferInformation? = null
    /**
     * Holds items in the order given to initPurchaseProductItems, so index i here matches slot i
     * of the lists below.
     */
    private val purchaseProductItems: MutableList<ExtendedPurchaseProductItem> = mutableListOf()
    private val itemsFeatures = mutableListOf(
        listOf<String>(), // First item features
        listOf<String>(), // Second item features
        listOf<String>()  // Third item features
    )
    private val globalProductFeatures = mutableListOf("", "", "")
    private val itemMonthlyPrices = mutableListOf("", "", "")
    private val itemMonthlyNewPrices = mutableListOf("", "", "")
    /**
     * -1 marks a slot with no item, just as empty strings do in the two price lists.
     */
    private val itemDiscountPercentages = mutableListOf(-1, -1, -1)
    var globalOfferDiscountPercentage: Int? = null
    var globalOfferRemainingDays: Int? = null
    var globalOfferDurationBannerTitle: String = ""
    var badgeTitle: String = ""
    var badgeSubtitle: String = ""

    fun getItemsFeatures(): List<List<String>> {
        return itemsFeatures
    }

    fun getGlobalProductFeatures(): List<String> {
        return globalProductFeatures
    }

    fun getItemMonthlyPrices(): List<String> {
        return itemMonthlyPrices
    }

    fun getItemMonthlyNewPrices(): List<String> {
        return itemMonthlyNewPrices
    }

    fun getItemDiscountPercentages(): List<Int> {
        return itemDiscountPercentages
    }

    /**
     * Checks if the items are profitable regardless of offers.
     * @return a list of boolean values indicating whether the items are profitable regardless of offers.
     */
    fun isProfitableItemRegardlessOfOffers(): List<Boolean> {
        val itemsWithOffers = mutableListOf<Boolean>()
        for (i in 0 until PRODUCTS_COUNT) {
            // Slots with no item report false; with two products found the result is [a, b,
            // false].
            val isProfitable = purchaseProductItems.getOrNull(i)?.isProfitableRegardlessOfOffers ?: false
            itemsWithOffers.add(isProfitable)
        }
        return itemsWithOffers
    }

    /**
     * Check if current items have ongoing offers.
     * @return a list of boolean values indicating whether the items have ongoing offers.
     */
    fun isItemWithOngoingOffer(): List<Boolean> {
        val itemsWithOngoingOffers = mutableListOf<Boolean>()
        for (i in 0 until PRODUCTS_COUNT) {
            val hasOngoingOffer = purchaseProductItems.getOrNull(i)?.isThereOngoingOfferOnItem ?: false
            itemsWithOngoingOffers.add(hasOngoingOffer)
        }
        return itemsWithOngoingOffers
    }

    fun getExtendedProductItem(skuDetails: ProductDetails): ExtendedPurchaseProductItem {
        // An empty cache only gets offer information and global features here, not items, so the
        // lookup below still fails unless a query has stored a product with this id.
        if (purchaseProductItems.isEmpty()) {
            // Init purchase offer information if not already initialized
            initPurchaseOfferInformation(mContext)
        }
        // first throws NoSuchElementException when no cached item has the same productId.
        return purchaseProductItems.first { it.productDetails.productId == skuDetails.productId }
    }

    private fun initPurchaseOfferInformation(context: Context) {
        // When discountOfferVO is null, all three backend fields are null and the provider gets no
        // offer data.
        val backendPurchaseGlobalOfferInformation = BackendPurchaseGlobalOfferInformation(
            discountPercentage = firestoreConfigurationsModel.discountOfferVO?.discountPercentage,
            discountText = firestoreConfigurationsModel.discountOfferVO?.discountText,
            globalOfferExpiresAt = firestoreConfigurationsModel.discountOfferVO?.promotionExpiresAt,
        )
        purchaseGlobalOfferInformation = PurchaseGlobalOfferInformationProvider(
            context,
            backendPurchaseGlobalOfferInformation
        ).purchaseGlobalOfferInformation

        // Set properties from returned offer information
        globalOfferDurationBannerTitle = purchaseGlobalOfferInformation?.globalOfferDurationBannerTitle ?: ""
        // Missing offer information leaves the text fields empty and the two numeric fields null.
        badgeTitle = purchaseGlobalOfferInformation?.badgeTitle ?: ""
        badgeSubtitle = purchaseGlobalOfferInformation?.badgeSubtitle ?: ""
        globalOfferRemainingDays = purchaseGlobalOfferInformation?.globalOfferRemainingDays
        globalOfferDiscountPercentage = purchaseGlobalOfferInformation?.globalOfferDiscountPercentage

        // Feature texts come from app resources, independent of any offer data.
        globalProductFeatures[0] = context.getString(R.string.purchase_screen_products_feature_1)
        globalProductFeatures[1] = context.getString(R.string.purchase_screen_products_feature_2)
        globalProductFeatures[2] = context.getString(R.string.purchase_screen_products_feature_3)
    }

    private fun initPurchaseProductItems(context: Context, allProducts: List<ProductDetails>, isEligibleForTrialOffer: Boolean) {
        // Cleared first so items from an earlier query never mix with the new ones.
        purchaseProductItems.clear()
        if (allProducts.isEmpty()) {
            // Init purchase offer information if not already initialized
            initPurchaseOfferInformation(context)
        }
        // Each item is built from its own details with the whole product list and trial
        // eligibility passed alongside.
        allProducts.forEach { productDetails ->
            val purchaseProduct = ExtendedPurchaseItemProvider(
                context,
                productDetails,
                allProducts,
                isEligibleForTrialOffer,
                mInternationalizationManager,
            ).purchaseProductItem
            purchaseProductItems.add(purchaseProduct)
        }

        // Update the items information arrays
        for (i in 0 until PRODUCTS_COUNT) {
            // Slots past the last item are reset rather than left alone; with two items, slot 2
            // becomes -1, "", "" and an empty feature list, clearing values from an earlier,
            // larger query.
            itemDiscountPercentages[i] = purchaseProductItems.getOrNull(i)?.savingsPercentage ?: -1
            itemMonthlyPrices[i] = purchaseProductItems.getOrNull(i)?.originalMonthlyPrice ?: ""
            itemMonthlyNewPrices[i] = purchaseProductItems.getOrNull(i)?.offerMonthlyPrice ?: ""
            itemsFeatures[i] = purchaseProductItems.getOrNull(i)?.features ?: listOf()
        }
    }

    /**
     * If the manager is not ready, the task completes at once with an empty list and the caches
     * stay as they were; a failed query passes its error on, also without touching the caches.
     */
    fun queryProductDetails(context: Context, isEligibleForTrialOffer: Boolean): Task<List<ProductDetails>> {
        val taskCompletionSource = TaskCompletionSource<List<ProductDetails>>()

        if (mSubscriptionManager.isReady()) {
            val productSubscriptionIds = mPurchaseModel.subscriptionProducts
            mSubscriptionManager.queryProductDetails(productSubscriptionIds).continueWith { task ->
                if (task.isFaulted) {
                    taskCompletionSource.setError(task.error)
                } else {
                    val productDetailsList = mutableListOf<ProductDetails>()
                    val productTypes = listOf(
                        ProductType.TWELVE_MONTH,
                        ProductType.SIX_MONTH,
                        ProductType.ONE_MONTH
                    )

                    // find keeps only the first product matching each type, and types with no
                    // match are skipped, so the list holds at most three products, always in this
                    // type order.
                    productTypes.forEach { productType ->
                        val matchingDetail = task.result.find { details ->
                            ProductSubscriptionSkuProvider.valueOfSubscriptionSKU(details.productId)?.isMatch(productType) == true
                        }
                        matchingDetail?.let { productDetailsList.add(it) }
                    }
                    // Initialize purchase product items
                    initPurchaseOfferInformation(context)
                    initPurchaseProductItems(context, productDetailsList, isEligibleForTrialOffer)

                    // Set only after both init calls, so continuations of the returned task
                    // already see the filled getters and offer fields.
                    taskCompletionSource.setResult(productDetailsList)
                }
            }
        } else {
            taskCompletionSource.setResult(emptyList())
        }

        return taskCompletionSource.task
    }
}
