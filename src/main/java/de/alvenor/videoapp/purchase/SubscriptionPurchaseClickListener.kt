/*
 * Click listener that forwards each click, together with the clicked view, to the fragment's
 * onPriceOptionClicked along with the product, label, text view and context captured when it was
 * built.
 */
package de.alvenor.videoapp.purchase

import android.content.Context
import android.view.View
import android.widget.TextView

import de.alvenor.videoapp.purchase.vo.PurchaseProductVo

class SubscriptionPurchaseClickListener(
    val fragment: SubscriptionPurchaseDialogFragment,
    val vo: PurchaseProductVo,
    val label: String,
    val textView: TextView,
    val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onPriceOptionClicked(vo, label, textView, context, view)
    }
}
