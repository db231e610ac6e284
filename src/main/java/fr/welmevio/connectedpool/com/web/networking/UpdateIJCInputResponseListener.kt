/*
 * Applies the input object returned by the server to one input slot. The slot is updated both on
 * the product and on its cached device, then the product is saved. An "err" key makes the request
 * fail.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Copies the input returned by the server into the product and its cached copy.
 */
internal class UpdateIJCInputResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val currentProduct: Product,
    private val inputIndex: Int
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        response.opt("err")?.let {
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        // A reply without an "input" object changes nothing but still resolves as success.
        response.optJSONObject("input")?.let {
            // The reply is decoded into a fresh Input first, so both targets receive the same
            // decoded fields.
            val input = Input()
            input.jsonIJCDecode(it)
            // inputIndex must be a valid position in both the product's and the cache's input
            // lists.
            input.copyFieldsTo(currentProduct.inputsData.mInputs[inputIndex])
            input.copyFieldsTo(DataManager.getInstance().getDeviceCache(currentProduct).inputsData.mInputs[inputIndex])
            // Only currentProduct is passed to saveProduct, not the cached device.
            DataManager.getInstance().saveProduct(currentProduct)
        }
        continuation.resume(Result.success(Unit))
    }
}
