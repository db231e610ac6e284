package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the location update request when the HTTP call itself fails.
 */
internal class UpdateIJCLocationErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // On a transport failure the call resumes with a value and no local state is changed.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
