/*
 * Immutable value that pairs a product's display prices, title, feature list and optional offer
 * and savings figures with its Play Billing ProductDetails.
 */
package de.alvenor.videoapp.purchase.viewModel

import com.android.billingclient.api.ProductDetails

/**
 * Generated equals and hashCode compare every field, productDetails included.
 */
data class ExtendedPurchaseProductItem(
    val id: String,
    val originalPrice: String,
    val introductoryOfferPrice: String?,
    val originalMonthlyPrice: String,
    val offerMonthlyPrice: String?,
    val title: String,
    val features: List<String>,
    val savingsPercentage: Int?,
    val productDetails: ProductDetails,
    val productType: ProductType?,
    val isThereOngoingOfferOnItem: Boolean,
    val isProfitableRegardlessOfOffers: Boolean
)
