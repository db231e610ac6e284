/*
 * On an error-free reply, flags the device as waiting for synchronisation and resumes the caller
 * with success. An "err" key in the reply resumes it with a ResponseException instead.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Marks the device as waiting for synchronisation once the status command is accepted.
 */
internal class SetStatusCommandResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        response.opt("err")?.let {
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        // Only the in-memory flag is set here; this listener makes no save call.
        device.communicationData.setIsWaitingForSynchronisation(true)
        continuation.resume(Result.success(Unit))
    }
}
