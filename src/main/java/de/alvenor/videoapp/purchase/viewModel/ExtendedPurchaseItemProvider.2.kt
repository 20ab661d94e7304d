package de.alvenor.videoapp.purchase.viewModel

import android.content.res.Resources
import com.android.billingclient.api.ProductDetails
import de.alvenor.videoapp.purchase.model.PurchaseModel
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

/**
 * Converts micros to currency units (9,990,000 → 9.99), then drops whole-unit cents, so 10.00
 * shows as "10".
 */
fun ProductDetails.originalOrGlobalOfferPrice(): String {
    return convertPriceToLocalFormat(
        (PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this))?.div(1000000f),
        this
    )
        .replace(".00", "")
        .replace(",00", "")
}

fun ProductDetails.originalOrGlobalOfferPriceAmountMicros(): Long {
    return PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this)
        ?: -1L
}

fun ProductDetails.originalOrGlobalOfferPriceNumerical(): Float {
    return (PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this)?.div(1000000f))
        ?: -1f
}

fun ProductDetails.introductoryPrice(): String? {
    return PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
        ?.let { price ->
            convertPriceToLocalFormat(price.div(1000000f), this)
                .replace(".00", "")
                .replace(",00", "")
        }
}

fun ProductDetails.introductoryPriceAmountMicros(): Long? {
    return PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
}

fun ProductDetails.introductoryPriceNumerical(): Float? {
    return PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
        ?.let { price ->
            (price
                .div(1000000f))
        }
}

fun ProductDetails.priceCurrencyCode(): String {
    return PurchaseModel.getPriceCurrencyCode(this)
        .replace(".00", "")
        .replace(",00", "")
}

fun ProductDetails.localProductType(): ProductType? {
    return PurchaseModel.getLocalProductType(this)
}

fun ProductDetails.hasIntroductoryOffer(): Boolean {
    // Only the integer part is compared, so an introductory price of 0.99 counts as no offer.
    return (PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
        ?.let { (it / 1000000f).toLong() } ?: 0L) > 0
}

fun convertPriceToLocalFormat(
    price: Float?,
    targetProduct: ProductDetails
): String {

    var priceString: String = ""

    // A null, zero or negative price yields an empty string.
    if (price != null && !(price <= 0f)) {
        // Just a workaround for floats that end with 2 decimal positions, but have more decimals after
        val roundedFloat = (price * 100).roundToInt() / 100f
        val currencyCode = targetProduct.priceCurrencyCode()
        // Grouping and symbol placement follow the device's system locale, while the currency
        // comes from the product.
        val locale = Resources.getSystem().configuration.locales[0]
        try {
            val formatter = NumberFormat.getCurrencyInstance(locale)
            formatter.currency = Currency.getInstance(currencyCode) // <-- use the product's currency code
            if (formatter is DecimalFormat) {
                // Two fixed decimals make a whole amount end in ".00" or ",00", which the next
                // step strips.
                formatter.minimumFractionDigits = 2
                formatter.maximumFractionDigits = 2
            }
            priceString = formatter.format(roundedFloat)
            priceString = priceString
                .replace(".00", "")
                .replace(",00", "")
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        }
    }
    return priceString
}
