/*
 * Gives the purchase screen user, subscription and video data by delegating every call to
 * PurchaseUseCase, with no state of its own. offerVO is read afresh on each access.
 */
package de.alvenor.videoapp.purchase.viewModel

import android.content.Context

import bolts.Task

import com.android.billingclient.api.ProductDetails

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.purchase.domain.PurchaseUseCase
import de.alvenor.videoapp.purchase.util.SubscriptionError

import java.util.Date

class PurchaseViewModel(
    private val useCase: PurchaseUseCase
) : BaseViewModel() {

    fun getUserEmail(): String? = useCase.getUserEmail()

    fun hasValidAbo(): Boolean = useCase.hasValidAbo()

    fun getPassExpiryDate(): Date? = useCase.getPassExpiryDate()

    val offerVO: FirestoreOfferVO? get() = useCase.getOfferVO()

    fun setProductDetails() = useCase.setProductDetails()

    /**
     * The Task itself can be null, so callers must check it before attaching continuations.
     */
    fun querySkuDetails(): Task<List<ProductDetails>>? = useCase.queryProductDetails()

    fun getSubscriptionError(): SubscriptionError? = useCase.getSubscriptionError()

    fun removeSubscriptionListener() = useCase.removeSubscriptionListener()

    fun getVideoForId(context: Context, videoId: String): Task<FirestoreVideoVO> = useCase.getVideoForId(context, videoId)
}
