/*
 * Handles the reply to a report-sent request: an "err" key fails the coroutine with
 * ResponseException. Otherwise the reply's sentAt is stored on the product, which is flagged as no
 * longer just created and saved before success is resumed.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

class IJCReportSentListener (
    private val continuation: Continuation<Result<Unit>>,
    private val product: Product
): Response.Listener<JSONObject>{

    override fun onResponse(response: JSONObject?) {
        if (response?.opt("err") != null){
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            product.generalData.sentAt = response!!.optString("sentAt")
            product.generalData.isJustCreated = false
            DataManager.getInstance().saveProduct(product)
            // The cached copy gets sentAt only when it exists and its serial number matches the
            // product's.
            if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
                DataManager.getInstance().getDeviceCache(product).generalData.sentAt =
                    response.optString("sentAt")
            }
            continuation.resume(Result.success(Unit))
        }
    }
}
