/*
 * Holds a server-sent global promotion with a discount percentage, a discount text and an expiry
 * timestamp, each optional and read from snake_case JSON keys by Gson.
 */
package de.alvenor.videoapp.purchase.vo

import com.google.firebase.Timestamp
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BackendPurchaseGlobalOfferInformation(@Expose @SerializedName("discount_percentage") val discountPercentage: Int? = null,
                                                 @Expose @SerializedName("discount_text") val discountText: String? = null,
                                                 @Expose @SerializedName("promotion_expiration_at") val globalOfferExpiresAt: Timestamp? = null
) : Serializable {
    /**
     * True only when all three fields are null; a zero percentage or empty text still counts as
     * present.
     */
    fun isEmpty() = discountPercentage == null && discountText == null && globalOfferExpiresAt == null
}
