package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Listener d'erreur de la requête du pourcentage de colmatage du filtre.
 */
internal class FilterCloggingErrorListener(private val continuation: Continuation<Result<Int>>) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Transport failures of any kind become RequestException; the VolleyError, which may be
        // null, is not inspected.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
