/*
 * Holds mutable top-level debug settings for simulating a global offer.
 */
@file:JvmName("PurchaseGlobalOfferInformationProviderKt")

package de.alvenor.videoapp.purchase.viewModel

var debugDoSimulateAnExistingGlobalOffer = false
var debugGlobalOfferRemainingDays = -1
var debugGlobalOfferDiscountPercentage = -1
