/*
 * Turns backend offer data into display information. This happens once, during construction, and
 * uses the clock at that moment. It builds a percentage text, a discount text that appears only
 * alongside that percentage, and a banner title from the days left before expiry. The result is
 * null when the input is null or empty, or when it yields neither a percentage nor a title.
 */
package de.alvenor.videoapp.purchase.viewModel

import android.content.Context

import de.telbenor.utils.daysBetween
import de.telbenor.utils.timestampToCalendar
import de.alvenor.videoapp.R
import de.alvenor.videoapp.purchase.vo.BackendPurchaseGlobalOfferInformation

import java.util.Calendar

class PurchaseGlobalOfferInformationProvider(
        private val context: Context,
        private val globalOfferInfo: BackendPurchaseGlobalOfferInformation?
) {
    /**
     * Computed as the object is built. It does not update as days pass, but callers may reassign
     * it because it is a var.
     */
    var purchaseGlobalOfferInformation: InAppPurchaseGlobalOfferInformation? = buildPurchaseInfoItem()

    private fun buildPurchaseInfoItem(): InAppPurchaseGlobalOfferInformation? {

        // The local copy lets the null check smart-cast the property.
        val globalOfferInfo = this.globalOfferInfo

        if (globalOfferInfo != null && globalOfferInfo.isEmpty().not()) {

            val initialDiscountPercentageText =
                    globalOfferInfo.discountPercentage?.let {"$it%"}
            // The discount text is only shown together with a discount percentage
            val initialDiscountText = if (initialDiscountPercentageText != null) {
                globalOfferInfo.discountText
            } else {
                null
            }

            val expiresAt = timestampToCalendar(globalOfferInfo.globalOfferExpiresAt)
            // -1 stands for a missing expiry. It never yields a title, because a negative count
            // produces none.
            val expiryInDays = if (expiresAt != null) {
                daysBetween(Calendar.getInstance(), expiresAt).toInt()
            } else {
                -1
            }
            val offerTitle = if (expiryInDays >= 0) {
                getOfferBannerText(context, expiryInDays)
            } else {
                null
            }

            // An offer with only a percentage still gets a result, and it passes the -1 days
            // along. For example, discountPercentage 20 with no expiry gives text "20%", a null
            // title and -1 days.
            if (initialDiscountPercentageText != null || offerTitle != null) {
                return InAppPurchaseGlobalOfferInformation(
                        initialDiscountPercentageText,
                        initialDiscountText,
                        offerTitle,
                        expiryInDays,
                        globalOfferInfo.discountPercentage
                )
            }
        }

        return null
    }

    /**
     * Five days selects the plural form the locale gives for 5 and fills in the number. Zero uses
     * a separate string. Null or negative gives null.
     */
    internal fun getOfferBannerText(context: Context, days: Int?): String? {
        return if (days == null || days < 0) {
            null
        } else if (days >= 1) {
            context.resources.getQuantityString(R.plurals.purchase_abo_banner_text, days).let {
                String.format(it, days)
            }
        } else {
            context.getString(R.string.purchase_abo_banner_text_zero_days)
        }
    }
}
