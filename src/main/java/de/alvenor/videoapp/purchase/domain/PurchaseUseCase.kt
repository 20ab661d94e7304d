/*
 * Gives the purchase flow one object over session, purchase, subscription and video models, each
 * resolved lazily through Koin. Session reads fall back to defaults and log at debug level when no
 * session data exists. Product queries and listener removal go straight to SubscriptionManager,
 * and its error state is packed into a SubscriptionError.
 */
package de.alvenor.videoapp.purchase.domain

import android.content.Context
import android.util.Log

import bolts.Task

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionError
import de.alvenor.videoapp.purchase.util.SubscriptionManager

import java.util.Date

import org.koin.java.KoinJavaComponent.inject

class PurchaseUseCase {
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    private val purchaseModel : IPurchaseModel by inject(IPurchaseModel::class.java)
    private val subscriptionManager : SubscriptionManager by inject(SubscriptionManager::class.java)
    private val mVideosModel: IVideosModel by inject(IVideosModel::class.java)

    fun getUserEmail(): String {
        val sessionVO = mSessionModel.sessionData
        // A missing session yields an empty string instead of null.
        return sessionVO?.email ?: run {
            Log.d("PurchaseUseCase", "::getUserEmail() session data is not initialized")
            ""
        }
    }

    fun hasValidAbo(): Boolean {
        return mSessionModel.hasValidAbo()
    }

    fun getPassExpiryDate(): Date {
        val sessionVO = mSessionModel.sessionData
        return sessionVO?.passExpiresAt ?: run {
            Log.d("PurchaseUseCase", "::getPassExpiryDate() session data is not initialized")
            // The fallback is the current time, so callers get the same kind of value whether or
            // not session data exists.
            Date()
        }
    }

    private fun getSubscriptionSkus(): ArrayList<String> {
        return purchaseModel.subscriptionProducts
    }

    fun getOfferVO(): FirestoreOfferVO? {
        return purchaseModel.discountOfferVO
    }

    fun setProductDetails() {
        // Only overwrites when the manager has a list; a null list keeps the earlier product
        // details.
        subscriptionManager.productDetailsList?.let {
            purchaseModel.productDetails = it
        }
    }

    private fun isReady(): Boolean {
        return subscriptionManager.isReady()
    }

    /**
     * Returns null, not a task, when the manager is not ready, so callers must check for null
     * before chaining.
     */
    fun queryProductDetails(): Task<List<ProductDetails>>? {
        if (isReady()) {
            val productSubscriptionIds = getSubscriptionSkus()
            return subscriptionManager.queryProductDetails(productSubscriptionIds)
        }
        return null
    }

    fun getSubscriptionError(): SubscriptionError {
        // Combines the manager's error code and debug message with the message of its API
        // exception, which is null when there is none.
        val subscriptionError = SubscriptionError(subscriptionManager.errorCode, subscriptionManager.debugMessage)
        subscriptionError.setExceptionMessage(subscriptionManager.getApiException()?.message)
        return subscriptionError
    }

    fun removeSubscriptionListener() {
        // Passing null detaches the current listener from the shared manager.
        subscriptionManager.setListener(null)
    }

    fun getVideoForId(context: Context, videoId: String): Task<FirestoreVideoVO> {
        return mVideosModel.getVideoWithID(context, videoId)
    }
}
