/*
 * Resumes the coroutine waiting on an installation guide request with RequestException when Volley
 * reports an error, so the caller is not left suspended.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Listener d'erreur de la requête du Guide d'installation.
 */
internal class InstallationGuideErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
