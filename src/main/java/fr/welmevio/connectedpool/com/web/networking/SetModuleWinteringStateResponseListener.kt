/*
 * Handles a successful HTTP reply to the wintering-state request. If the server reports an error,
 * the request fails. Otherwise the listener applies the requested wintering flag and type to the
 * device, saves it, and resumes the caller with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Stores the new wintering state on the device once the server has accepted it.
 */
internal class SetModuleWinteringStateResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val isWintered: Boolean,
    private val winteringType: GeneralData.WinteringType
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // JSONObject.opt returns null only when the key is absent, so any "err" value, even JSON
        // null, is treated as an error.
        response.opt("err")?.let {
            // The return stops here, so the device is left unchanged and the continuation resumes
            // only once.
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }

        device.generalData.setWintered(isWintered)
        device.generalData.setWinteringType(winteringType)
        // The device is saved only after both fields are set, so its stored copy never holds a
        // half-applied state.
        DataManager.getInstance().saveProduct(device)
        continuation.resume(Result.success(Unit))
    }
}
