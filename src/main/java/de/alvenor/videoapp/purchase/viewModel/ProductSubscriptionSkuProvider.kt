/*
 * Defines the store SKUs for each subscription length in two forms, an "abo" prefix with long
 * duration text and a "pass" prefix with short duration text. Both forms of a length map to the
 * same ProductType. valueOfSubscriptionSKU reverses generateSku by rebuilding every entry's SKU
 * and comparing.
 */
package de.alvenor.videoapp.purchase.viewModel

enum class ProductSubscriptionSkuProvider(val prefix: String, val duration: String) {
    TWELVE_MONTHS_V1("abo", "12month"),
    TWELVE_MONTHS_V2("pass", "12m"),
    SIX_MONTHS_V1("abo", "6month"),
    SIX_MONTHS_V2("pass", "6m"),
    ONE_MONTH_V1("abo", "1month"),
    ONE_MONTHS_V2("pass", "1m");

    /**
     * Pairs V1 and V2 entries of the same length, so isMatch is true for both forms of one
     * ProductType.
     */
    private val productType: ProductType get() = when(this) {
        TWELVE_MONTHS_V1 -> ProductType.TWELVE_MONTH
        TWELVE_MONTHS_V2 -> ProductType.TWELVE_MONTH
        SIX_MONTHS_V1 -> ProductType.SIX_MONTH
        SIX_MONTHS_V2 -> ProductType.SIX_MONTH
        ONE_MONTH_V1 -> ProductType.ONE_MONTH
        ONE_MONTHS_V2 -> ProductType.ONE_MONTH
    }

    fun isMatch(productType: ProductType): Boolean {
        return productType == this.productType
    }

    /**
     * Builds the store SKU from prefix and duration, e.g. TWELVE_MONTHS_V2 gives
     * "de.alvenor.pass.12m".
     */
    fun generateSku() = "de.alvenor.$prefix.$duration"

    companion object {

        fun valueOfSubscriptionSKU(identifier: String): ProductSubscriptionSkuProvider? {
            // Scans in declaration order and needs an exact, case-sensitive match; for example
            // "de.alvenor.abo.6month" gives SIX_MONTHS_V1, and any unknown string gives null.
            values().forEach {purchaseProduct ->
                if (purchaseProduct.generateSku() == identifier) {
                    return purchaseProduct
                }
            }

            return null
        }
    }
}
