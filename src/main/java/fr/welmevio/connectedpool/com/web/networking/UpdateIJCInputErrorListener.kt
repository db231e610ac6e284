package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the input update request when the HTTP call itself fails.
 */
internal class UpdateIJCInputErrorListener(private val continuation: Continuation<Result<Unit>>) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Resumes with the failure as a value, so the suspended caller never sees an exception.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
