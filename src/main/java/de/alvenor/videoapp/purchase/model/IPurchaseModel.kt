/*
 * Declares the purchase state shared by the purchase screens: setup flag, product lists, Play
 * billing product details, subscription SKUs and which Firestore offer applies.
 */
package de.alvenor.videoapp.purchase.model

import com.android.billingclient.api.ProductDetails
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo

interface IPurchaseModel {
  var isSetupComplete: Boolean

  val subscriptionProducts: ArrayList<String>

  val discountOfferVO: FirestoreOfferVO?

  var products: ArrayList<PurchaseProductVo>
  /**
   * PurchaseModel keys this map by product id, and getProductVo reads it.
   */
  var productsMap: HashMap<String, PurchaseProductVo>

  var productDetails: List<ProductDetails>

  val isDiscountOfferMode: Boolean

  fun getProductVo(productId: String): PurchaseProductVo?
}
