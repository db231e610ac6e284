/*
 * Handles the module update reply in two steps. First it stores the server's "realyUpdatedAt"
 * timestamp on the product. Then it converts the reply to a product and passes it to the platform
 * synchronisation, together with the stored device and the current product. Any reply without
 * "err" resolves as success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores the server's update date and synchronises the device with the returned module.
 */
internal class UpdateIJCModuleResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val currentProduct: Product,
) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        response.opt("err")?.let {
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }

        try {
            // The reply is re-parsed from its string form. A JSONException from this step is
            // logged, and the method goes on to synchronisation.
            val jsonResponse = JSONObject(response.toString())
            // If the field is missing, updatedAt is set to an empty string.
            val realUpdatedAt = jsonResponse.optString("realyUpdatedAt", "")
            currentProduct.generalData.updatedAt = realUpdatedAt
            DataManager.getInstance().saveCurrent(currentProduct)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Gestion de la réponse de synchronisation
        val convertedProduct =
            DataManager.getInstance().convertIJCModuleToProduct(response)
        val device = DataManager.getInstance().getDevice(currentProduct)
        NetworkingModule.handleDevicePlatformSynchronisation(device, currentProduct, convertedProduct, response)

        // Success is reported even if the timestamp step threw a JSONException.
        continuation.resume(Result.success(Unit))
    }
}
