/*
 * Wraps the Play Billing client for subscription purchases, reconnects it on lost connections, and
 * checks each owned purchase with the app's server before acknowledging it. init must run first:
 * it stores the context and builds the client, and until then every call that goes through
 * billingClient does nothing. A connection leads to queryPurchases, which passes each owned
 * purchase to handlePurchase. handlePurchase verifies the purchase with the server, refreshes user
 * data, acknowledges the purchase if needed and stores new session data. Failures are written to
 * errorCode, debugMessage and apiException, and the listener is told through onPurchaseError.
 */
package de.alvenor.videoapp.purchase.util

import android.app.Activity
import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.global.command.user.RefreshUserDataCommand
import de.alvenor.videoapp.global.extensions.getReadableMessage
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.exeptions.ApiException
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

/**
 * Acts as the billing client's PurchasesUpdatedListener, because createBillingClient registers
 * this instance on every client it builds.
 */
class SubscriptionManager : PurchasesUpdatedListener {

    private lateinit var context: Context
    /**
     * Holds the ApiException from the most recent failed server verification. A successful
     * queryPurchases sets it back to null.
     */
    private var apiException: ApiException? = null
    private var mBillingClient: BillingClient? = null
    private var currentRetryCount = 0
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    private val mPurchaseModel: IPurchaseModel by inject(IPurchaseModel::class.java)
    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)

    private var listener: SubscriptionManagerListener? = null
    /**
     * Purchases recorded by queryPurchases and by handlePurchase once a purchase is verified or
     * acknowledged. It is cleared only at the start of a successful queryPurchases.
     */
    var purchases: ArrayList<Purchase> = arrayListOf()
    /**
     * Keyed by productId and filled by each successful details query. Entries from earlier queries
     * stay unless a later query replaces them.
     */
    var productDetailsHashMap = hashMapOf<String, ProductDetails>()
    /**
     * Code of the most recent failure. It holds a Billing response code, a code read from the
     * server's error JSON, or ERROR_VERIFICATION_FAILED. Listeners read it here because
     * onPurchaseError is called without an argument.
     */
    var errorCode: Int? = -1
        private set
    var debugMessage: String = ""
        private set

    var productDetailsList: List<ProductDetails>? = null
    fun setListener(listener: SubscriptionManagerListener?) {
        this.listener = listener
    }

    fun getApiException(): ApiException? {
        return apiException
    }

    fun setApiException(apiException: ApiException?) {
        this.apiException = apiException
    }

    /**
     * The client can be replaced by reconnect, so read it through this property each time instead
     * of keeping a reference.
     */
    val billingClient: BillingClient? get() {
        return mBillingClient
    }

    /**
     * The context must be set before createBillingClient, which needs it to build the client.
     */
    fun init(context: Context) {
        this.context = context
        createBillingClient()
    }

    fun isReady(): Boolean {
        return billingClient?.isReady ?: false
    }

    fun startConnection(): Task<Any> {
        return startConnectionInternal()
    }

    fun stopConnection() {
        billingClient?.endConnection()
    }

    fun queryPurchases() {
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        ) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Clearing happens only on an OK result, so a failed query keeps the previous
                // list.
                this@SubscriptionManager.purchases.clear()
                apiException = null
                purchases.forEach {
                    this@SubscriptionManager.purchases.add(it)
                    handlePurchase(it)
                }
            }
        }
    }

    /**
     * An empty list completes at once without touching the client. If the client is not ready, it
     * connects first, and onSuccessTask runs the query only when the connection succeeds. A
     * connection error reaches the returned task as a fault.
     */
    fun queryProductDetails(productList: List<String>): Task<List<ProductDetails>> {
        return if (productList.isEmpty()) {
            Task.forResult(emptyList())
        } else {
            if (billingClient?.isReady == true) {
                queryProductDetailsInternal(productList)
            } else {
                startConnectionInternal()
                    .onSuccessTask {
                        queryProductDetailsInternal(productList)
                    }
            }
        }
    }

    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        // Only the first subscription offer is used. A product with no offers, or an offer with no
        // token, leaves flowParams null.
        val offerToken = productDetails.subscriptionOfferDetails?.getOrNull(0)?.offerToken
        val flowParams = offerToken?.let {
            ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(it)
                    .build(),
            )
        }

        // No offer token means no flow is launched, and nothing tells the caller about it.
        if (flowParams == null) {
            return
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(flowParams)
            .setIsOfferPersonalized(true)
            .build()
        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Only failures and cancellations are handled here, meaning a non-OK code or a null list.
     * Successful purchases are processed through queryPurchases and handlePurchase.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            errorCode = billingResult.responseCode
            debugMessage = billingResult.debugMessage
            listener?.onPurchaseError()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // A purchase with no product id, or with no matching product in the purchase model, is
        // ignored. Pending and other non-PURCHASED states are skipped too.
        val productId = purchase.products.firstOrNull() ?: return
        val productVo = mPurchaseModel.getProductVo(productId)
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && productVo != null) {
            verifyPurchaseAndSubmit(purchase, productVo)
                .continueWith { task1 ->
                    if (task1.isFaulted) {
                        // This is the fallback code if parsing below fails. A message that is not
                        // JSON throws, is only printed, and the listener is not called.
                        errorCode = -99
                        apiException = task1.error as? ApiException

                        try {
                            // A blank or missing message becomes "{}", which has no "code", so
                            // errorCode becomes ERROR_VERIFICATION_FAILED. A message such as
                            // {"code":402} sets errorCode to 402.
                            val errorJsonObject = JSONObject(
                                task1.error.localizedMessage?.takeIf { it.isNotBlank() } ?: "{}",
                            )
                            errorCode = if (!errorJsonObject.isNull("code")) {
                                errorJsonObject.getInt("code")
                            } else {
                                ERROR_VERIFICATION_FAILED
                            }
                            debugMessage = task1.error.getReadableMessage().orEmpty()
                            listener?.onPurchaseError()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // User data is refreshed after server verification succeeds. Its result is
                        // handed to updateSessionData whether or not the purchase still needs
                        // acknowledging.
                        RefreshUserDataCommand(context)
                            .execute()
                            .continueWith { task2 ->
                                if (purchase.isAcknowledged) {
                                    this@SubscriptionManager.purchases.add(purchase)
                                    updateSessionData(task2)

                                } else {
                                    // An unacknowledged purchase is acknowledged with its token.
                                    // Only an OK acknowledgement records it and reports success.
                                    // Any other code is stored and reported as an error.
                                    val acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams
                                            .newBuilder()
                                            .setPurchaseToken(purchase.purchaseToken)
                                            .build()
                                    billingClient?.acknowledgePurchase(
                                        acknowledgePurchaseParams,
                                    ) { billingResult ->
                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                            this@SubscriptionManager.purchases.add(purchase)
                                            updateSessionData(task2)
                                            listener?.onPurchaseSuccess()
                                        } else {
                                            errorCode = billingResult.responseCode
                                            debugMessage = billingResult.debugMessage
                                            listener?.onPurchaseError()
                                        }
                                    }
                                }
                            }
                    }
                }
        }
    }

    private fun verifyPurchaseAndSubmit(
        purchase: Purchase,
        purchaseProductVo: PurchaseProductVo,
    ): Task<JSONObject> {
        val purchaseToken = purchase.purchaseToken
        // Adds the product, token and order id to the tracking parameters that form the request
        // body. A JSONException is printed, and the request is still sent with whatever fields
        // were added.
        val trackingParameters = trackingHelper.getTrackingParameters().apply {
            try {
                put("subscription_id", purchaseProductVo.productId)
                put("purchase_token", purchaseToken)
                put("order_id", purchase.orderId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The service is resolved through Koin each time this method runs.
        val apiRequestService: IApiRequestService by inject(IApiRequestService::class.java)
        return apiRequestService.request(
            Constants.APIPath.PurchaseAbo.path(),
            1,
            trackingParameters,
        )
    }

    /**
     * A completion source passed in by reconnect is reused, so every retry completes the task the
     * first caller got. The trySet calls ignore any completion after the first, for example a
     * disconnect reported after a successful setup.
     */
    private fun startConnectionInternal(tCompletionSource: TaskCompletionSource<Any>? = null): Task<Any> {
        val taskCompletionSource = tCompletionSource ?: TaskCompletionSource()
        if (billingClient?.isReady == true) {
            queryPurchases()
            // An already connected client completes with a plain Any, while a fresh connection
            // completes with the BillingResult. Callers should not rely on the result's type.
            taskCompletionSource.trySetResult(Any())
        } else {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // A successful connection resets the retry budget so later disconnects
                            // get the full number of retries again.
                            currentRetryCount = 0
                            queryPurchases()
                            taskCompletionSource.trySetResult(billingResult)
                        }
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                            reconnect(taskCompletionSource)
                        }
                        else -> {
                            errorCode = billingResult.responseCode
                            debugMessage = billingResult.debugMessage
                            taskCompletionSource.trySetError(Exception(debugMessage))
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    reconnect(taskCompletionSource)
                }
            })
        }

        return taskCompletionSource.task
    }

    /**
     * Each id is queried as a subscription product. The client's callback completes the returned
     * task, and an OK result also updates both cached detail collections.
     */
    private fun queryProductDetailsInternal(productIdList: List<String>): Task<List<ProductDetails>> {
        val taskCompletionSource = TaskCompletionSource<List<ProductDetails>>()
        val productList = productIdList.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient?.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productDetailsList.forEach { productDetailsHashMap[it.productId] = it }
                this.productDetailsList = productDetailsList
                taskCompletionSource.trySetResult(productDetailsList)
            } else {
                errorCode = billingResult.responseCode
                debugMessage = billingResult.debugMessage
                taskCompletionSource.trySetError(Exception(debugMessage))
            }
        }

        return taskCompletionSource.task
    }

    private fun reconnect(taskCompletionSource: TaskCompletionSource<Any>) {
        // The count starts at 0, so a first attempt followed by three failed retries gives four
        // failed connections. The fourth failure reports ERROR to the listener and faults the task
        // instead of trying again.
        if (currentRetryCount == MAX_RETRY_COUNT) {
            errorCode = BillingClient.BillingResponseCode.ERROR
            listener?.onPurchaseError()
            taskCompletionSource.trySetError(Exception(errorCode.toString()))
        } else {
            currentRetryCount++
            createBillingClient()
            startConnectionInternal(taskCompletionSource)
        }
    }

    /**
     * Pending purchases are enabled, and this instance receives purchase updates through
     * onPurchasesUpdated.
     */
    private fun createBillingClient() {
        mBillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * The session changes only when the refresh result is a JSONObject. A null or other result,
     * such as from a failed refresh, leaves the session as it was.
     */
    private fun updateSessionData(task: Task<Any>) {
        val sessionData = if (task.result is JSONObject) {
            SessionDataParser.parse(context, task.result as JSONObject)
        } else {
            null
        }
        sessionData?.let { mSessionModel.setSessionData(context, it) }
    }

    interface SubscriptionManagerListener {
        fun onPurchaseSuccess()
        /**
         * Callers in this class never pass an argument, so the error details are always in
         * errorCode and debugMessage.
         */
        fun onPurchaseError(error: String? = null)
    }

    companion object {
        /**
         * Used by reconnect as the number of retries allowed after the first failed connection.
         */
        private const val MAX_RETRY_COUNT = 3
        const val ERROR_VERIFICATION_FAILED = -99
    }
}
