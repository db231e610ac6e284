package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the follow-up input request when the HTTP call itself fails.
 */
internal class UpdateIJCInputFollowUpErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // The failure is returned as a value, so the suspended caller does not throw.
        continuation.resume(Result.failure(NetworkingException.ResponseException))
    }
}
