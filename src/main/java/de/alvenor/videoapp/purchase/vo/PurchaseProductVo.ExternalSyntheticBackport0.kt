/*
 * Declares an empty class with no fields or methods.
 */
package de.alvenor.videoapp.purchase.vo

class `PurchaseProductVo$$ExternalSyntheticBackport0`
