/*
 * Maps store product identifiers to subscription lengths. Each constant's prefix and duration form
 * its identifier, and the "abo" and "pass" schemes map onto the same three ProductType values.
 * valueOfSku reverses generateSku by comparing against every constant.
 */
package de.alvenor.videoapp.purchase.viewModel

enum class ProductSkuProvider(val prefix: String, val duration: String) {
    TWELVE_MONTHS_V1("abo", "12month"),
    TWELVE_MONTHS_V2("pass", "12m"),
    SIX_MONTHS_V1("abo", "6month"),
    SIX_MONTHS_V2("pass", "6m"),
    ONE_MONTH_V1("abo", "1month"),
    ONE_MONTHS_V2("pass", "1m");

    /**
     * True for both the V1 and V2 constant of one length, because only the derived productType is
     * compared.
     */
    fun isMatch(productType: ProductType): Boolean {
        return productType == this.productType
    }

    val productType: ProductType
        get() {
            return when(this){
                TWELVE_MONTHS_V1 -> ProductType.TWELVE_MONTH
                TWELVE_MONTHS_V2 -> ProductType.TWELVE_MONTH
                SIX_MONTHS_V1 -> ProductType.SIX_MONTH
                SIX_MONTHS_V2 -> ProductType.SIX_MONTH
                ONE_MONTH_V1 -> ProductType.ONE_MONTH
                ONE_MONTHS_V2 -> ProductType.ONE_MONTH
            }
        }

    /**
     * For example, TWELVE_MONTHS_V2 yields "de.alvenor.pass.12m".
     */
    fun generateSku() = "de.alvenor.$prefix.$duration"

    companion object {
        /**
         * Scans all six constants and returns null when none matches; "de.alvenor.abo.12m" mixes
         * the two schemes, so it finds nothing.
         */
        fun valueOfSku(identifier: String) = values().find { provider -> provider.generateSku() == identifier }
    }

}
