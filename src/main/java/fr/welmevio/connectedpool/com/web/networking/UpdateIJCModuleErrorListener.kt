package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the module update request when the HTTP call itself fails.
 */
internal class UpdateIJCModuleErrorListener(private val continuation: Continuation<Result<Unit>>) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Transport failures use RequestException, so callers can tell them from server
        // rejections.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
