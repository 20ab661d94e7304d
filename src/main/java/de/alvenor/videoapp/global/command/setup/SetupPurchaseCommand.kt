/*
 * Loads the payment products from the API once and stores them in the purchase model. It marks the
 * model complete so later runs skip the request. Callers get the raw response, an empty object
 * when setup was already done, or the request's error.
 */
package de.alvenor.videoapp.global.command.setup

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.parser.PurchaseDataParser

import org.json.JSONObject
import org.koin.java.KoinJavaComponent.get

class SetupPurchaseCommand : ACommand<JSONObject>() {

    private val mPurchaseModel: IPurchaseModel = get(IPurchaseModel::class.java)
    private val mApiRequestService: IApiRequestService = get(IApiRequestService::class.java)

    override fun execute(): Task<JSONObject> {

        // The completed flag makes repeat runs cheap: an empty JSON object is returned at once and
        // no request is sent.
        if (mPurchaseModel.isSetupComplete) {

            val taskSetupCompletionSource = TaskCompletionSource<JSONObject>()

            taskSetupCompletionSource.setResult(JSONObject())

            return taskSetupCompletionSource.task

        } else {

            return mApiRequestService
                .request(Constants.APIPath.PaymentProducts.path(), 0, null)
                .continueWithTask { task ->

                    if (task.isFaulted) {

                        // A fault is passed on to the caller through a new task that carries the
                        // same error, and the model stays incomplete so a later run tries again.
                        val setupPurchaseErrorTaskSource = TaskCompletionSource<JSONObject>()

                        setupPurchaseErrorTaskSource.setError(task.error)

                        setupPurchaseErrorTaskSource.task

                    } else {
                        val data = task.result

                        val productDataParser = PurchaseDataParser()
                        productDataParser.parse(data)

                        // The list and the map both come from the same parse. They are stored
                        // before the flag is set, so the flag is only set once the products are in
                        // place.
                        mPurchaseModel.products = productDataParser.productVos
                        mPurchaseModel.productsMap = productDataParser.skuVoMap

                        mPurchaseModel.isSetupComplete = true

                        // The original request task is returned, so on success the caller gets the
                        // raw JSON response, not the parsed products.
                        task
                    }
                }

        }

    }

}
