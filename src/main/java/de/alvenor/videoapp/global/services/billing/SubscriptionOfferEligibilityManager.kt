/*
 * Decides whether the user can get the intro-price offer or the free-trial offer for
 * subscriptions, and how many days the trial runs. init chains purchase setup, the product-details
 * query and the billing connection as bolts tasks. It then fetches purchase history and product
 * details from the BillingClient on an IO coroutine and reads the offer ids. Results land in
 * public fields and state flows; isInitialised turns true last and an EventBus event follows, so
 * readers should wait for either. clean cancels running work and resets all state, including a
 * stored purchase-dialog flag.
 */
package de.alvenor.videoapp.global.services.billing

import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams

import de.telbenor.helpers.ToastHelper
import de.alvenor.videoapp.global.command.setup.SetupPurchaseCommand
import de.alvenor.videoapp.global.events.SubscriptionOfferEligibilityEvent
import de.alvenor.videoapp.purchase.model.PurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import org.greenrobot.eventbus.EventBus

/**
 * When true, init clears the fetched purchase history, forces intro-price eligibility off and
 * trial eligibility on, and uses a 14-day duration.
 */
val debugDoSimulatePositiveFreeTrialEligibility = false

class SubscriptionOfferEligibilityManager : ISubscriptionOfferEligibilityManager {

    companion object {
        /**
         * Offer ids are compared without case; calculateFreeTrialDays uses TRIAL_OFFER_ID, while
         * init compares against the same two values as literal lowercase strings.
         */
        const val TRIAL_OFFER_ID = "freeintro"
        const val INTRO_PRICE_OFFER_ID = "introprice"

        /**
         * Used both as the shared-preferences file name and as the boolean key inside that file.
         */
        const val TRIAL_OFFER_STORAGE_KEY = "freeintro"
    }

    /**
     * Set true by init only when a trial offer exists and no intro-price offer does; only clean
     * sets it back to false.
     */
    var isEligibleForTrialOffer: Boolean = false
        internal set

    /**
     * Overwritten by every init that completes.
     */
    var isEligibleForIntroPriceOffer: Boolean = false
        internal set

    /**
     * Becomes true only after init's coroutine has written both eligibility fields and the
     * duration, so waiting on this flow means the fields are final; a failure along the way leaves
     * it false.
     */
    private val _isInitialised = MutableStateFlow(false)
    val isInitialisedFlow = _isInitialised.asStateFlow()

    private val _offerDurationInDays = MutableStateFlow(0)
    val offerDurationInDaysFlow = _offerDurationInDays.asStateFlow()
    /**
     * Reads and writes go through the state flow, so offerDurationInDaysFlow collectors see every
     * change; it stays 0 when no trial applies.
     */
    var offerDurationInDays: Int
        get() = _offerDurationInDays.value
        internal set(value) { _offerDurationInDays.value = value }

    /**
     * All launched work is a child of this job, which lets clean cancel it without closing the
     * scope.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    override fun init(context: Context, subscriptionManager: SubscriptionManager, purchaseModel: PurchaseModel) {
        // The guard looks only at the finished state, which is set at the end of the coroutine
        // below.
        if (_isInitialised.value) {
            return
        }

        // Each step runs only if the previous task succeeded; any fault shows the error toast and
        // ends the chain without marking the manager initialised.
        SetupPurchaseCommand().execute().continueWith {
            if (it.isFaulted) {
                handleFetchSubscriptionInformationError(context)
                return@continueWith
            }

            subscriptionManager.init(context)
            subscriptionManager.queryProductDetails(purchaseModel.subscriptionProducts).continueWith {
                if (it.isFaulted) {
                    handleFetchSubscriptionInformationError(context)
                    return@continueWith
                }

                subscriptionManager.startConnection().continueWith {
                    // A connection that reports success but leaves billingClient null is handled
                    // as a failure, which is what lets the coroutine assert billingClient is
                    // non-null.
                    if (it.isFaulted || subscriptionManager.billingClient == null) {
                        handleFetchSubscriptionInformationError(context)
                        return@continueWith
                    }

                    coroutineScope.launch {
                        val activeBillingClient = subscriptionManager.billingClient!!
                        // Both fetch helpers first make sure the client is connected, and they
                        // fall back to an empty list on a non-OK response.
                        val orderHistory = fetchOrderHistory(activeBillingClient).toMutableList()

                        // Product ids come from the details the subscription manager loaded in the
                        // earlier step; productDetailsList must be non-null here.
                        val availableSubscriptions = fetchAvailableSubscriptions(
                            subscriptionManager.billingClient!!,
                            subscriptionManager.productDetailsList!!.map { p -> p.productId })

                        // A product counts if any of its offers has the id "introprice", ignoring
                        // case; a product without offer details counts as none, and an empty
                        // product list makes both flags false.
                        var isEligibleForIntroPriceOfferRaw = availableSubscriptions.any {
                            it.subscriptionOfferDetails?.any { offer ->
                                offer.offerId?.lowercase() == "introprice"
                            } ?: false
                        }

                        var isEligibleForTrialOfferRaw = availableSubscriptions.any {
                            it.subscriptionOfferDetails?.any { offer ->
                                offer.offerId?.lowercase() == "freeintro"
                            } ?: false
                        }

                        if (debugDoSimulatePositiveFreeTrialEligibility == true) {
                            orderHistory.clear()
                            isEligibleForIntroPriceOfferRaw = false
                            isEligibleForTrialOfferRaw = true
                        }

                        this@SubscriptionOfferEligibilityManager.isEligibleForIntroPriceOffer = isEligibleForIntroPriceOfferRaw

                        // Intro price wins: when both offers are present, only
                        // isEligibleForIntroPriceOffer is set and the trial duration keeps its
                        // previous value.
                        if (!this@SubscriptionOfferEligibilityManager.isEligibleForIntroPriceOffer && isEligibleForTrialOfferRaw) {
                            this@SubscriptionOfferEligibilityManager.isEligibleForTrialOffer = true
                            this@SubscriptionOfferEligibilityManager.offerDurationInDays =
                                if (debugDoSimulatePositiveFreeTrialEligibility) {
                                    14 // Simulate a 14-day trial
                                }
                                else {
                                    calculateFreeTrialDays(availableSubscriptions)
                                }
                        }

                        Log.d("SubscriptionInfo", "START =========================================================")
                        Log.d("SubscriptionInfo", "isEligibleForTrialOffer: $isEligibleForTrialOffer")
                        Log.d("SubscriptionInfo", "isEligibleForIntroPriceOffer: $isEligibleForIntroPriceOffer")
                        logSubscriptionDetails(availableSubscriptions)
                        logOrderHistory(orderHistory)
                        Log.d("SubscriptionInfo", "END =========================================================")

                        // Set after the fields, so collectors of isInitialisedFlow see the final
                        // values; the event below is posted afterwards.
                        _isInitialised.value = true

                        // Emit app-wide event after initialization is complete
                        EventBus.getDefault().post(SubscriptionOfferEligibilityEvent())
                    }
                }
            }
        }
    }

    /**
     * Shown for a failure in any of init's setup steps.
     */
    private fun handleFetchSubscriptionInformationError(context: Context) {
        ToastHelper.showToastWithStringResource(context, "handleFetchSubscriptionInformationError")
    }

    private fun logSubscriptionDetails(subscriptions: List<ProductDetails>) {}

    private fun formatPrice(priceAmountMicros: Long, currencyCode: String): String {
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(currencyCode)
        return format.format(priceAmountMicros / 1_000_000.0)
    }

    private fun formatBillingPeriod(billingPeriod: String): String {
        return when (billingPeriod) {
            "P1M" -> "1 month"
            "P3M" -> "3 months"
            "P6M" -> "6 months"
            "P1W" -> "1 week"
            "P1Y" -> "1 year"
            else -> billingPeriod
        }
    }

    private fun logOrderHistory(orderHistory: List<PurchaseHistoryRecord>) {}

    private fun formatPurchaseTime(purchaseTimeMillis: Long): String {
        val date = Date(purchaseTimeMillis)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return formatter.format(date)
    }

    /**
     * Suspends until queryProductDetailsAsync calls back; any non-OK response code yields an empty
     * list, which init reads as no offers.
     */
    private suspend fun fetchAvailableSubscriptions(
        billingClient: BillingClient,
        subscriptionIds: List<String>
    ): List<ProductDetails> {
        // Ensure the BillingClient connection is established
        ensureBillingClientReady(billingClient)

        val productList = subscriptionIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        return suspendCancellableCoroutine { continuation ->
            billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(productDetailsList)
                } else {
                    continuation.resume(emptyList())
                }
            }
        }
    }

    /**
     * Limited to subscription purchases; a non-OK code and a null history both give an empty list.
     */
    private suspend fun fetchOrderHistory(billingClient: BillingClient): List<PurchaseHistoryRecord> {
        // Ensure the BillingClient connection is established
        ensureBillingClientReady(billingClient)

        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        return suspendCancellableCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(params) { billingResult, purchaseHistory ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchaseHistory != null) {
                    continuation.resume(purchaseHistory)
                } else {
                    continuation.resume(emptyList())
                }
            }
        }
    }

    /**
     * Returns at once when the client is ready; otherwise it starts a connection and suspends
     * until setup finishes. A failed setup or a disconnect cancels the wait with an exception,
     * which stops init's coroutine before it sets isInitialised. A disconnect reported after a
     * successful resume has no effect on the finished continuation.
     */
    private suspend fun ensureBillingClientReady(billingClient: BillingClient) {
        suspendCancellableCoroutine<Unit> { continuation ->
            if (billingClient.isReady) {
                continuation.resume(Unit)
            } else {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            continuation.resume(Unit)
                        } else {
                            continuation.cancel(
                                Exception("Billing setup failed: ${billingResult.debugMessage}"))
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        continuation.cancel(Exception("Billing service disconnected"))
                    }
                })
            }
        }
    }

    /**
     * Takes the first offer, across products in list order, whose id matches TRIAL_OFFER_ID, and
     * within it the first pricing phase with a non-empty billing period; the return inside forEach
     * leaves the whole function. With no such phase the result is 0.
     */
    private fun calculateFreeTrialDays(subscriptions: List<ProductDetails>): Int {
        for (subscription in subscriptions) {
            subscription.subscriptionOfferDetails?.forEach { offer ->
                if (offer.offerId?.equals(TRIAL_OFFER_ID, ignoreCase = true) == true) {
                    for (phase in offer.pricingPhases.pricingPhaseList) {
                        if (phase.billingPeriod.isNotEmpty()) {
                            return parseIso8601Duration(phase.billingPeriod)
                        }
                    }
                }
            }
        }

        return 0
    }

    private fun parseIso8601Duration(duration: String): Int {
        // Counts a year as 365 days, a month as 30 and a week as 7: "P1M" gives 30, "P2W" gives 14
        // and "P1Y2W" gives 379. Groups left out match as empty strings, which toIntOrNull turns
        // into 0.
        val regex = Regex("P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)W)?(?:([0-9]+)D)?")
        val matchResult = regex.matchEntire(duration)

        if (matchResult != null) {
            val (years, months, weeks, days) = matchResult.destructured
            val totalDays = (years.toIntOrNull() ?: 0) * 365 +
                    (months.toIntOrNull() ?: 0) * 30 +
                    (weeks.toIntOrNull() ?: 0) * 7 +
                    (days.toIntOrNull() ?: 0)
            return totalDays
        }

        // Anything the pattern does not match in full, such as a duration with a time part like
        // "PT12H", gives 0.
        return 0
    }

    /**
     * clean sets isInitialised to false first, so the guard in init lets the full setup run again.
     */
    override fun refresh(context: Context, subscriptionManager: SubscriptionManager, purchaseModel: PurchaseModel) {
        clean(context)
        init(context, subscriptionManager, purchaseModel)
    }

    override fun clean(context: Context) {
        // Cancel running work but keep the scope usable for a later init
        job.cancelChildren()
        offerDurationInDays = 0
        isEligibleForIntroPriceOffer = false
        isEligibleForTrialOffer = false
        _isInitialised.value = false
        // Also clears the stored dialog flag, so hasPurchaseDialogBeenShown returns false until
        // markPurchaseDialogAsShown is called again.
        resetPurchaseDialogShownStatus(context)
    }

    /**
     * Reads the flag written by markPurchaseDialogAsShown; the result is false when the flag was
     * never written or was removed by clean.
     */
    fun hasPurchaseDialogBeenShown(context: Context): Boolean {
        val prefs = context.getSharedPreferences(TRIAL_OFFER_STORAGE_KEY, Context.MODE_PRIVATE)
        return prefs.getBoolean(TRIAL_OFFER_STORAGE_KEY, false)
    }

    fun markPurchaseDialogAsShown(context: Context) {
        val prefs = context.getSharedPreferences(TRIAL_OFFER_STORAGE_KEY, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but the in-memory value is visible to the next read
        // at once.
        prefs.edit().putBoolean(TRIAL_OFFER_STORAGE_KEY, true).apply()
    }

    private fun resetPurchaseDialogShownStatus(context: Context) {
        val prefs = context.getSharedPreferences(TRIAL_OFFER_STORAGE_KEY, Context.MODE_PRIVATE)
        prefs.edit().remove(TRIAL_OFFER_STORAGE_KEY).apply()
    }

    override fun showDebugStateWhenReady(context: Context) {
        coroutineScope.launch {
            // Suspends until init completes; if init failed, this waits for a later successful
            // init, and clean cancels the wait.
            isInitialisedFlow.first { it }

            // Trial is checked before intro price, and the message includes the value of the
            // matching flag.
            val message = when {
                isEligibleForTrialOffer -> "Eligible for Trial offer: $isEligibleForTrialOffer"
                isEligibleForIntroPriceOffer -> "Eligible for IntroPrice offer: $isEligibleForIntroPriceOffer"
                else -> "Not eligible for any offer"
            }

            ToastHelper.showToastWithStringResource(context, message)
        }
    }

}
