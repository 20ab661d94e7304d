/*
 * Bridges a boolean flow to a product-details query: each true value asks the dialog's view model
 * for product details, passing its trial-offer eligibility, and forwards the outcome into the
 * shared completion source.
 */
package de.alvenor.videoapp.purchase

import bolts.Task
import bolts.TaskCompletionSource

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.R

import kotlinx.coroutines.flow.FlowCollector

class ProductDetailsCollector<T>(
    private val dialogFragment: SubscriptionPurchaseDialogFragment,
    private val globalTaskHolder: TaskCompletionSource<List<ProductDetails>>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values start no query and leave the holder incomplete.
        if (value) {
            dialogFragment.viewModel.queryProductDetails(
                dialogFragment.requireContext(),
                dialogFragment.isEligibleForTrialOffer
            ).continueWith { globalTask: Task<List<ProductDetails>> ->
                if (globalTask.isFaulted) {
                    // On failure, the subscription manager's error code and debug message fill the
                    // string resource in that order, the alert is shown, and the holder fails with
                    // the query's error.
                    val error = dialogFragment.mSubscriptionManager.errorCode
                    val debugMessage = dialogFragment.mSubscriptionManager.debugMessage
                    val message = java.lang.String.format(
                        dialogFragment.getString(R.string.error_purchase_abo_default_message),
                        error,
                        debugMessage
                    )
                    dialogFragment.showAlert(message)
                    globalTaskHolder.setError(globalTask.error)
                } else {
                    globalTaskHolder.setResult(globalTask.result)
                }
            }
        }
    }

}
