/*
 * Handles the reply to an automatic-water-budget update: an "err" key resumes the caller with
 * ResponseException; otherwise the returned flag is stored on the device, the product is saved,
 * and only then is success resumed.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

internal class UpdateModuleAutomaticWaterBudgetResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        // A missing or non-boolean "automaticWaterBudget" field stores false.
        device.generalData.setAutomaticWaterBudget(response.optBoolean("automaticWaterBudget", false))
        DataManager.getInstance().saveProduct(device)
        continuation.resume(Result.success(Unit))
    }

}
