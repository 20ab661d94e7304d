/*
 * Holds the purchase catalogue in memory and resolves its collaborators through Koin. Callers must
 * fill productsMap before assigning productDetails, because that setter hands each ProductDetails
 * to the PurchaseProductVo found in the map. The products setter stores a sorted list that also
 * backs subscriptionProducts and isDiscountOfferMode. Discount mode is on when any product's
 * details in the subscription manager carry an "introprice" offer, and discountOfferVO then
 * returns the Firestore discount offer instead of the default one. The companion functions read
 * currency, prices and product type straight from a ProductDetails.
 */
package de.alvenor.videoapp.purchase.model

import com.android.billingclient.api.ProductDetails
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchase.viewModel.ProductSubscriptionSkuProvider
import de.alvenor.videoapp.purchase.viewModel.ProductType
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo
import kotlin.Lazy
import org.koin.java.KoinJavaComponent.inject

class PurchaseModel : IPurchaseModel {

  private val firestoreConfigurationsModel: FirestoreConfigurationsModel by inject(FirestoreConfigurationsModel::class.java)
  /**
   * These are held as Lazy, so the view model and manager are resolved only on the first .value
   * access.
   */
  private val mPurchaseItemsViewModel: Lazy<PurchaseItemsViewModel> = inject(PurchaseItemsViewModel::class.java)
  private val mSubscriptionManager: Lazy<SubscriptionManager> = inject(SubscriptionManager::class.java)

  override var isSetupComplete = false

  override var productsMap = HashMap<String, PurchaseProductVo>()

  override var productDetails : List<ProductDetails> = ArrayList()
    set(value) {
      field = value
      // Details whose product id has no entry in productsMap are skipped without error.
      value.forEach { productDetail ->
        getProductVo(productDetail.productId)?.setProductDetails(mPurchaseItemsViewModel.value, productDetail)
      }
    }

  override var products: ArrayList<PurchaseProductVo>
    get() = purchaseProductVos
    set(products) {
      // sort descending by the fifth component
      products.sortByDescending { (_, _, _, _, sortKey) -> sortKey }
      // The given list is sorted in place and stored without copying, so the caller and this model
      // share one instance.
      purchaseProductVos = products
    }


  private var purchaseProductVos = ArrayList<PurchaseProductVo>()

  /**
   * Builds a new list of the products' Play SKUs on each read and drops products without one.
   */
  override val subscriptionProducts: ArrayList<String>
    get() = ArrayList(purchaseProductVos.mapNotNull { it.subscriptionSKU })

  override fun getProductVo(productId: String): PurchaseProductVo? {
    return productsMap[productId]
  }

  override val discountOfferVO: FirestoreOfferVO?
    get() {
      val defaultOffer = firestoreConfigurationsModel.defaultOfferVO
      return if (isDiscountOfferMode) firestoreConfigurationsModel.discountOfferVO else defaultOffer
    }

  override val isDiscountOfferMode: Boolean
    get() {
      // The second destructured component is the product id; details come from the subscription
      // manager's map, not from the productDetails field.
      purchaseProductVos.forEach { (_, productId, _) ->

        val productDetail: ProductDetails?  = mSubscriptionManager.value.productDetailsHashMap[productId]
        if (productDetail != null && getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(productDetail) != null) {
          return true
        }
      }
      return false
    }

  companion object {
    fun getPriceCurrencyCode(productDetails: ProductDetails): String {
      // Uses only the first phase of the first offer; gives an empty string when either is
      // missing.
      return productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode ?: ""
    }

    fun getOriginalOrGlobalOfferPriceAmountMicros(productDetails: ProductDetails): Long? {
      val arrayList = ArrayList<Long?>()
      productDetails.subscriptionOfferDetails?.forEach { subscriptionOfferDetails: ProductDetails.SubscriptionOfferDetails ->
        arrayList.add(subscriptionOfferDetails.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros)
      }

      // Takes the first phase price of each offer and returns the highest. For example, offers
      // with first phases of 4990000 and 9990000 micros give 9990000; no offers give null.
      return arrayList.filterNotNull().maxOrNull()
    }

    fun getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(productDetails: ProductDetails): Long? {
      val subscriptionOfferDetails = productDetails.subscriptionOfferDetails ?: return null

      return subscriptionOfferDetails.firstOrNull {
        // The comparison ignores case, so "IntroPrice" also matches; offers without an id never
        // match.
        it.offerId?.lowercase() == "introprice"
      }?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros
    }

    fun getLocalProductType(productDetails: ProductDetails): ProductType? {
      val productId = productDetails.productId
      val productTypeEnum = ProductSubscriptionSkuProvider.valueOfSubscriptionSKU(productId)
      if (productTypeEnum == null) return null
      // Returns the first ProductType, in declaration order, that the SKU's enum matches; an
      // unknown product id gives null.
      for (productType in ProductType.values()) {
        if (productTypeEnum.isMatch(productType)) return productType
      }
      return null
    }
  }
}
