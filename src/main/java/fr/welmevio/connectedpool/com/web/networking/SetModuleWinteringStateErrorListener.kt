/*
 * Turns any failed HTTP call for the wintering-state request into a RequestException result, which
 * resumes the waiting coroutine; the Volley error details are dropped.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Fails the wintering-state request when the HTTP call itself fails.
 */
internal class SetModuleWinteringStateErrorListener(private val continuation: Continuation<Result<Unit>>) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
