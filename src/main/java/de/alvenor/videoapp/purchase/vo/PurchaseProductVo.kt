/*
 * Describes a purchasable subscription product read from server JSON, with its id, store
 * subscription id, name, description and cycle length. Store product details are attached later
 * through setProductDetails, which also derives extended information from a view model. Both
 * attached values are transient, so serialization skips them.
 */
package de.alvenor.videoapp.purchase.vo

import com.android.billingclient.api.ProductDetails
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import de.alvenor.videoapp.purchase.viewModel.ExtendedPurchaseProductItem
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel

data class PurchaseProductVo(
        @JvmField @Expose @SerializedName("id") var productId: Int = 0,
        @JvmField @Expose @SerializedName("google_subscription_id") var subscriptionSKU: String? = null,
        @JvmField @Expose @SerializedName("name") var productName: String? = null,
        @JvmField @Expose @SerializedName("description_html") var descriptionHtml: String? = null,
        @JvmField @Expose @SerializedName("subscription_cycle_length") var subscriptionCycleLength: Long = 0) {
    @Transient
    var productDetails: ProductDetails? = null
        /**
         * Only setProductDetails can change this, which keeps it in step with extendedInformation
         * when going through that method.
         */
        private set

    @Transient
    var extendedInformation: ExtendedPurchaseProductItem? = null

    /**
     * Passing null clears both properties; a non-null value is handed to the view model's
     * getExtendedProductItem.
     */
    fun setProductDetails(viewModel: PurchaseItemsViewModel, productDetails: ProductDetails?) {
        this.productDetails = productDetails
        extendedInformation = productDetails?.let(viewModel::getExtendedProductItem)
    }
}
