/*
 * Lists the three subscription lengths, giving each a month count and a localized title chosen
 * from string resources by length.
 */
package de.alvenor.videoapp.purchase.viewModel

import android.content.Context

import de.alvenor.videoapp.R

enum class ProductType {
    TWELVE_MONTH,
    SIX_MONTH,
    ONE_MONTH;

    /**
     * The count is a Double, so dividing by it keeps any fractional result.
     */
    val monthCount: Double get() {
        return when(this) {
            TWELVE_MONTH -> 12.0
            SIX_MONTH -> 6.0
            ONE_MONTH -> 1.0
        }
    }

    fun getTitle(context: Context): String {
        return when(this) {
            TWELVE_MONTH -> context.getString(R.string.purchase_screen_12m_title)
            SIX_MONTH -> context.getString(R.string.purchase_screen_6m_title)
            ONE_MONTH -> context.getString(R.string.purchase_screen_1m_title)
        }
    }
}
