package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the status command request when the HTTP call itself fails.
 */
internal class SetStatusCommandErrorListener(private val continuation: Continuation<Result<Unit>>) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Transport failures map to RequestException, kept apart from the server-reported
        // ResponseException.
        continuation.resume(Result.failure(NetworkingException.RequestException))

    }
}
