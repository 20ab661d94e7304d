/*
 * Turns one Play Billing ProductDetails into an ExtendedPurchaseProductItem for the purchase
 * screen. The item carries display prices, monthly prices, a saving percentage, offer flags and
 * localized feature texts. The provider builds the item once, during construction. It reads every
 * price through the ProductDetails extension functions at the bottom of the file. Those functions
 * take micro amounts from PurchaseModel, divide them by 1,000,000 and format them with
 * convertPriceToLocalFormat. The saving percentage is measured against a lower introductory price
 * if there is one, otherwise against the one-month product in allProducts.
 */
package de.alvenor.videoapp.purchase.viewModel

import android.content.Context
import android.content.res.Resources
import com.android.billingclient.api.ProductDetails
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.purchase.model.PurchaseModel
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds the inputs for one product card; allProducts is only read to find the one-month product
 * for the saving comparison, and must contain it on the fallback path of
 * calculateSavingPercentage.
 */
class ExtendedPurchaseItemProvider (
        private val context: Context,
        private val targetProduct: ProductDetails,
        private val allProducts: List<ProductDetails>,
        private val isEligibleForTrialOffer: Boolean,
        private val internationalisationManager: InternationalizationManager) {

    /**
     * Runs as a property initializer, so the whole item is built as soon as the provider is
     * constructed; it is not recomputed when the app language changes later unless the property is
     * reassigned.
     */
    var purchaseProductItem = buildPurchaseProductItem()

    /**
     * Has no backing field, so every access asks the InternationalizationManager again;
     * buildItemFeatures reads it once into a local so all its branches use the same value.
     */
    val appLanguage: Locale
        get() = internationalisationManager.getTargetPresentationLocale(context, null)


    /**
     * Gathers every derived value and maps it into the item; the numeric monthly prices go through
     * convertPriceToLocalFormat, which yields an empty string for null or non-positive input, so
     * offerMonthlyPrice is empty when the product has no introductory offer.
     */
    private fun buildPurchaseProductItem(): ExtendedPurchaseProductItem {
        val productLocalType = this.targetProduct.localProductType()
        val title = productLocalType?.getTitle(this.context) ?: ""
        val features = buildItemFeatures()

        // Null when there is no introductory offer, and -1f when the product type is unknown; both
        // end up as an empty formatted string.
        val originalPricePerMonth = this.productIntroductoryPricePerMonth()
        val discountedPricePerMonth = this.productOriginalOrOfferedPricePerMonth()
        val introPriceFormatted = targetProduct.introductoryPrice()
        val regularPriceFormatted = targetProduct.originalOrGlobalOfferPrice()
        val savings = this.calculateSavingPercentage()
        val hasOffer = this.hasItemOngoingOffer()
        val savesMoney = this.hasUserProfitOnItemRegardlessOfOffer()

        return ExtendedPurchaseProductItem(
                id = targetProduct.productId,
                originalPrice = regularPriceFormatted,
                introductoryOfferPrice = introPriceFormatted,
                originalMonthlyPrice = convertPriceToLocalFormat(discountedPricePerMonth, targetProduct),
                offerMonthlyPrice = convertPriceToLocalFormat(originalPricePerMonth, targetProduct),
                title = title,
                features = features,
                savingsPercentage = savings,
                productDetails = targetProduct,
                productType = productLocalType,
                isThereOngoingOfferOnItem = hasOffer,
                isProfitableRegardlessOfOffers = savesMoney)
    }


    /**
     * Builds the feature texts shown for the product, depending on the trial eligibility,
     * the introductory offer of the product and the presentation language.
     */
    private fun buildItemFeatures(): List<String> {
        // Products whose type PurchaseModel cannot map get no feature texts at all.
        val productLocalType = this.targetProduct.localProductType()
        if (productLocalType == null) return emptyList()


        val features = mutableListOf<String>()
        // Formatted absolute difference between the regular and introductory price, or null; only
        // shown as a "you save" line when the percentage saving is not positive.
        val savings = this.calculateSavingsFormatted()
        // Every string resource below receives this regular or global-offer price, already
        // formatted with its currency, as its format argument.
        val pricePerMonth = targetProduct.originalOrGlobalOfferPrice()
        val appLanguage = this.appLanguage


        // User is eligible for Offer
        val eligibleForTrialPeriod = isEligibleForTrialOffer
        // Trial-eligible users get three kinds of line: the subscription feature, the billing
        // period and the extension or cancellation text. The German and non-German branches add
        // the last two in opposite order.
        if (eligibleForTrialPeriod) {
            // 1. Abo feature
            when (productLocalType) {
                ProductType.TWELVE_MONTH -> {
                    features.add(context.getString(R.string.purchase_abo_feature_1_12m_trial, pricePerMonth))
                }
                ProductType.SIX_MONTH -> {
                    features.add(context.getString(R.string.purchase_abo_feature_1_6m_trial, pricePerMonth))
                }
                else -> {
                    // ONE_MONTH and any other type that is neither 12 nor 6 months take the
                    // one-month trial text.
                    features.add(context.getString(R.string.purchase_abo_feature_1_1m_trial, pricePerMonth))
                }
            }

            // 2 and 3. Text for German user
            if (appLanguage == Locale.GERMAN) {
                // 2. Billing period text, for multi-month types EXCEPT the 6months type
                if (productLocalType.monthCount > 1 && productLocalType != ProductType.SIX_MONTH) {
                    when (productLocalType) {
                        // Adding the billing period text
                        ProductType.TWELVE_MONTH -> {
                            features.add(context.getString(R.string.purchase_screen_12m_billing_period_text, pricePerMonth))
                        }
                        else -> {
                            // Reached only by multi-month types other than 12 and 6 months, which
                            // share the one-month billing text.
                            features.add(context.getString(R.string.purchase_screen_1m_billing_period_text, pricePerMonth))
                        }
                    }
                }


                // 3. Abo-extension text
                when (productLocalType) {
                    ProductType.TWELVE_MONTH -> {
                        features.add(context.getString(R.string.purchase_abo_feature_1_12m_offer, pricePerMonth))
                    }
                    ProductType.SIX_MONTH -> {
                        // For the six-month type this slot holds the billing-period text, because
                        // the condition above keeps the six-month type out of step 2.
                        features.add(context.getString(R.string.purchase_screen_6m_billing_period_text, pricePerMonth))
                    }
                    else -> {
                        features.add(context.getString(R.string.purchase_screen_1m_cancelation_text, pricePerMonth))
                    }
                }

            } // END of text for German user
            else { // Text for non-German user
                // 2. Abo-extension cancelation text
                when (productLocalType) {
                    ProductType.TWELVE_MONTH -> {
                        features.add(context.getString(R.string.purchase_screen_12m_cancelation_text, pricePerMonth))
                    }
                    ProductType.SIX_MONTH -> {
                        features.add(context.getString(R.string.purchase_screen_6m_cancelation_text, pricePerMonth))
                    }
                    else -> {
                        features.add(context.getString(R.string.purchase_screen_1m_cancelation_text, pricePerMonth))
                    }
                }

                // 3. Billing period, for multi-month types EXCEPT the 6months type
                if (productLocalType.monthCount > 1 && productLocalType != ProductType.SIX_MONTH) {
                    when (productLocalType) {
                        ProductType.TWELVE_MONTH -> {
                            features.add(context.getString(R.string.purchase_screen_12m_billing_period_text, pricePerMonth))
                        }
                        else -> {
                            features.add(context.getString(R.string.purchase_screen_1m_billing_period_text, pricePerMonth))
                        }
                    }
                }
            }
        } else {
            // User is NOT eligible for Offer
            if (!targetProduct.hasIntroductoryOffer()) {
                // No introductory offer

                // 1. Abo feature
                when (productLocalType) {
                    ProductType.TWELVE_MONTH -> {
                        features.add(context.getString(R.string.purchase_abo_feature_1_12m_no_trial, pricePerMonth))
                    }
                    ProductType.SIX_MONTH -> features.add(context.getString(R.string.purchase_abo_feature_1_6m_trial, pricePerMonth))
                    else -> {
                        features.add(context.getString(R.string.purchase_abo_feature_1_1m_trial, pricePerMonth))
                    }
                }

                // 2. Billing period text
                when (productLocalType) {
                    ProductType.TWELVE_MONTH -> {
                        features.add(context.getString(R.string.purchase_screen_12m_cancelation_text, pricePerMonth))
                    }
                    ProductType.SIX_MONTH -> {
                        features.add(context.getString(R.string.purchase_screen_6m_billing_period_text, pricePerMonth))
                    }
                    else -> {
                        features.add(context.getString(R.string.purchase_screen_1m_cancelation_text, pricePerMonth))
                    }
                }
            } else {
                // The product HAS an introductory offer
                val pricePerMonth = targetProduct.originalOrGlobalOfferPrice()

                if (appLanguage == Locale.GERMAN) {
                    // German user

                    val introPriceFormatted = targetProduct.introductoryPrice()
                    // The formatted difference is only a fallback: when a positive percentage
                    // exists, this line is not added.
                    if (!hasUserProfitOnItemRegardlessOfOffer()) {
                        if (savings?.isNotEmpty() == true) {
                            features.add(context.getString(R.string.purchase_abo_you_save, savings))
                        }
                    }

                    val originalOrGlobalOfferPriceNumerical = targetProduct.originalOrGlobalOfferPriceNumerical()
                    val introductoryPriceNumerical = targetProduct.introductoryPriceNumerical() ?: 0f
                    // The comparison decides the argument order, so the lower price is always the
                    // first argument: with a regular price of 9.99 and an introductory price of
                    // 4.99, the second branch passes (4.99, 9.99). If both prices are equal, no
                    // offer-price line is added.
                    if (originalOrGlobalOfferPriceNumerical < introductoryPriceNumerical) {
                        features.add(context.getString(
                                R.string.purchase_abo_offer_price_text,
                                pricePerMonth,
                                introPriceFormatted))
                    } else if (originalOrGlobalOfferPriceNumerical > introductoryPriceNumerical) {
                        features.add(context.getString(
                                R.string.purchase_abo_offer_price_text,
                                introPriceFormatted,
                                pricePerMonth))
                    }

                    // 3.
                    when (productLocalType) {
                        ProductType.TWELVE_MONTH -> {

                            // Cancelation description for the 12month Abo
                            features.add(context.getString(
                                    R.string.purchase_screen_12m_cancelation_text,
                                    pricePerMonth))
                        }
                        ProductType.SIX_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_6m_billing_period_text,
                                    pricePerMonth))
                        }
                        else -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_1m_cancelation_text,
                                    pricePerMonth))
                        }
                    }

                    // 4. Extension text, only for the 12month and 6month types
                    when (productLocalType) {
                        ProductType.TWELVE_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_abo_feature_1_12m_offer,
                                    pricePerMonth)
                            )
                        }
                        ProductType.SIX_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_6m_cancelation_text,
                                    pricePerMonth)
                            )
                        }
                        else -> {
                        }
                    }
                } else {

                    // Non-German user
                    val introPriceFormatted = targetProduct.introductoryPrice()

                    if (!hasUserProfitOnItemRegardlessOfOffer()) {
                        if (savings?.isNotEmpty() == true) {
                            features.add(context.getString(R.string.purchase_abo_you_save, savings))
                        }
                    } // END: Savings
                    val originalOrGlobalOfferPriceNumerical = targetProduct.originalOrGlobalOfferPriceNumerical()
                    val introductoryPriceNumerical = targetProduct.introductoryPriceNumerical() ?: 0f
                    // Same ordering rule as the German branch, so the lower price comes first; the
                    // difference between the branches lies in the texts that follow.
                    if (originalOrGlobalOfferPriceNumerical < introductoryPriceNumerical) {
                        // Fetches strings in other order
                        features.add(context.getString(
                                R.string.purchase_abo_offer_price_text,
                                pricePerMonth,
                                introPriceFormatted))
                    } else if (originalOrGlobalOfferPriceNumerical > introductoryPriceNumerical) {
                        features.add(context.getString(
                                R.string.purchase_abo_offer_price_text,
                                introPriceFormatted,
                                pricePerMonth))
                    }

                    // 3. Billing period text, only for the 12month and 6month types
                    when (productLocalType) {
                        ProductType.TWELVE_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_12m_billing_period_text,
                                    pricePerMonth))
                        }
                        ProductType.SIX_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_6m_billing_period_text,
                                    pricePerMonth))
                        }
                        else -> {

                        }
                    }

                    // 4. Extension cancelation text
                    when (productLocalType) {
                        ProductType.TWELVE_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_12m_cancelation_text,
                                    pricePerMonth))
                        }
                        ProductType.SIX_MONTH -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_6m_cancelation_text,
                                    pricePerMonth))
                        }
                        else -> {
                            features.add(context.getString(
                                    R.string.purchase_screen_1m_cancelation_text,
                                    pricePerMonth))
                        }
                    }
                }
            }
        }


        // The list order is the display order.
        return features
    }


    /**
     * Formatted absolute difference between the regular and the introductory price,
     * or null if that difference is not below the introductory price.
     */
    private fun calculateSavingsFormatted(): String? {
        // Both values are in currency units, converted from micros; a missing introductory price
        // becomes -1f.
        val fullPriceNumerical = this.targetProduct.originalOrGlobalOfferPriceNumerical()
        val offerPriceNumerical = this.targetProduct.introductoryPriceNumerical() ?: -1f


        // Worked example: a regular price of 13.68 and an introductory price of 9.99 give 3.69,
        // which is below 9.99, so "3.69" is returned, formatted in the product's currency.
        val savings = abs(fullPriceNumerical - offerPriceNumerical)
        val formattedSavings = convertPriceToLocalFormat(savings, this.targetProduct)
        // With no introductory price the comparison is against -1f, and an absolute value can
        // never be below that, so the result is null.
        return if (savings < (this.targetProduct.introductoryPriceNumerical() ?: -1f)) {
            formattedSavings
        } else {
            null
        }
    }


    /**
     * Whether the User saves money by buying the item, regardless if the first purchase has an additional discount.
     */
    private fun hasUserProfitOnItemRegardlessOfOffer(): Boolean {
        // A null percentage counts as no saving.
        val percentage = this.calculateSavingPercentage() ?: 0
        return percentage > 0
    }

    /**
     *  Whether the product has an introductory offer whose price differs from the regular price.
     */
    private fun hasItemOngoingOffer(): Boolean {
        // Compares the two Float prices exactly after the micros division; a zero-valued or absent
        // introductory price already fails hasIntroductoryOffer.
        return this.targetProduct.hasIntroductoryOffer() && this.targetProduct.introductoryPriceNumerical() != this.targetProduct.originalOrGlobalOfferPriceNumerical()
    }

    /**
     * Returns -1f for an unknown product type; convertPriceToLocalFormat later turns that into an
     * empty string.
     */
    private fun productOriginalOrOfferedPricePerMonth(): Float {
        // 1. determine product length
        val productLocalType = this.targetProduct.localProductType()
                ?: return -1f
        // 2. divide the full amount of the product by the period length
        // for example: 6-month product: 13.68 -> Result: 2.28
        // The conversion to the local currency format is performed later.
        return this.targetProduct.originalOrGlobalOfferPriceNumerical() / productLocalType.monthCount.toFloat()
    }

    /**
     * Example: an introductory price of 11.94 on a six-month product gives 1.99 per month. Returns
     * null without an offer and -1f for an unknown product type.
     */
    private fun productIntroductoryPricePerMonth(): Float? {
        if (!targetProduct.hasIntroductoryOffer()) {
            return null
        }

        // determine product length
        val productLocalType = targetProduct.localProductType() ?: return -1f

        // divide the price by the period length
        return (targetProduct.introductoryPriceNumerical()
                ?: -1f) / productLocalType.monthCount.toFloat()
    }

    /**
     * Calculates the saving percentage of this product.
     *
     * If there is an introductory price below the regular price, the saving is taken against the regular price.
     * Otherwise it is taken against the price of the 1-month product for the same number of months.
     *
     * @return Positive integer percentage how much the user saves, or null if there is no saving.
     */
    private fun calculateSavingPercentage(): Int? {
        // Regular or global-offer price in currency units, or -1f if PurchaseModel reports no
        // price.
        val offerPrice = this.targetProduct.originalOrGlobalOfferPriceNumerical()

        val introductoryPrice = this.targetProduct.introductoryPriceNumerical()
        // First path: a positive introductory price below the regular one. For example, an
        // introductory price of 9.99 against 19.99 gives 100 * (1 - 0.49975), which rounds to 50.
        if (introductoryPrice != null
            && introductoryPrice > 0
            && offerPrice - introductoryPrice > 0) {

            return (100 * (1 - (introductoryPrice / offerPrice))).roundToInt()
        }

        // Second path: compare with buying the one-month product for the same number of months.
        val productLocalType = this.targetProduct.localProductType()
                ?: return null
        // Throws NoSuchElementException if allProducts has no one-month product, so callers must
        // pass it in.
        val firstMonthProduct = this.oneMonthProduct()
        val firstMonthPrice = firstMonthProduct.originalOrGlobalOfferPriceNumerical()
        // we don't handle negatives there, and 0 is not acceptable either (avoids division by 0)
        if (firstMonthPrice <= 0 || productLocalType.monthCount <= 0) {
            return null
        }

        // Example: a 12-month product at 59.99 against a one-month price of 9.99 compares with
        // 119.88. That gives 100 * (1 - 0.5004), which rounds to 50. The one-month product itself
        // compares with its own price and gets 0, so it returns null.
        val timesMonthDividend = firstMonthPrice * productLocalType.monthCount
        val result: Int = if (firstMonthPrice > 0
                && productLocalType.monthCount > 0) (100 * (1 - (offerPrice / timesMonthDividend))).roundToInt().toInt() else 0

        // savings of 0 or under 0 are left out
        return if (result > 0) result else null
    }

    /**
     * Returns the 1-month product.
     * The 1-month product is expected to be included.
     *
     * @throws NoSuchElementException if the 1-Month product is not in the products list given to this
     * provider.
     */
    private fun oneMonthProduct(): ProductDetails = this.allProducts.first { it.localProductType() == ProductType.ONE_MONTH }

}

/**
 * Formatted regular or global-offer price with a trailing ".00" or ",00" removed, for example
 * "4.00" becomes "4"; it is an empty string if PurchaseModel has no price.
 */
fun ProductDetails.originalOrGlobalOfferPrice(): String {
    return convertPriceToLocalFormat(
        (PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this))?.div(1000000f),
        this
    )
        .replace(".00", "")
        .replace(",00", "")
}

/**
 * Raw micros with -1L as the value for a missing price.
 */
fun ProductDetails.originalOrGlobalOfferPriceAmountMicros(): Long {
    return PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this)
        ?: -1L
}

/**
 * Micros divided by 1,000,000, for example 13,680,000 becomes 13.68; -1f when there is no price,
 * which callers treat as not positive.
 */
fun ProductDetails.originalOrGlobalOfferPriceNumerical(): Float {
    return (PurchaseModel.getOriginalOrGlobalOfferPriceAmountMicros(this)?.div(1000000f))
        ?: -1f
}

/**
 * Null when PurchaseModel reports no available and eligible introductory price; otherwise
 * formatted like originalOrGlobalOfferPrice.
 */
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

/**
 * Same source as introductoryPrice but numeric; null passes through so callers pick their own
 * fallback.
 */
fun ProductDetails.introductoryPriceNumerical(): Float? {
    return PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
        ?.let { price ->
            (price
                .div(1000000f))
        }
}

/**
 * Applies the same ".00" and ",00" stripping as the price strings to the currency code from
 * PurchaseModel before it is handed to Currency.getInstance.
 */
fun ProductDetails.priceCurrencyCode(): String {
    return PurchaseModel.getPriceCurrencyCode(this)
        .replace(".00", "")
        .replace(",00", "")
}

/**
 * Null when PurchaseModel cannot map the product, which callers treat as an unknown length.
 */
fun ProductDetails.localProductType(): ProductType? {
    return PurchaseModel.getLocalProductType(this)
}

/**
 * The micros are converted to whole currency units and truncated, so only an introductory price of
 * at least one unit counts. For example, 990,000 micros gives 0.99, which truncates to 0 and
 * counts as no offer.
 */
fun ProductDetails.hasIntroductoryOffer(): Boolean {
    return (PurchaseModel.getIntroductoryOfferPriceAmountMicrosIfAvailableAndEligible(this)
        ?.let { (it / 1000000f).toLong() } ?: 0L) > 0
}

/**
 * Shared by the provider and the extension functions; returns an empty string for null, zero or
 * negative prices, which covers the -1f values used for missing prices.
 */
fun convertPriceToLocalFormat(
    price: Float?,
    targetProduct: ProductDetails
): String {

    var priceString: String = ""

    if (price != null && !(price <= 0f)) {
        // Just a workaround for floats that end with 2 decimal positions, but have more decimals after
        val roundedFloat = (price * 100).roundToInt() / 100f
        val currencyCode = targetProduct.priceCurrencyCode()
        // Uses the device's first system locale for separators and symbol placement, independent
        // of the appLanguage used to choose the feature texts.
        val locale = Resources.getSystem().configuration.locales[0]
        try {
            val formatter = NumberFormat.getCurrencyInstance(locale)
            // Currency.getInstance throws IllegalArgumentException for an unknown code; the catch
            // below then leaves priceString empty.
            formatter.currency = Currency.getInstance(currencyCode) // <-- use the product's currency code
            if (formatter is DecimalFormat) {
                // Both limits are set only when the platform returns a DecimalFormat, which pins
                // the output to exactly two decimals before the zero-cents stripping.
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
