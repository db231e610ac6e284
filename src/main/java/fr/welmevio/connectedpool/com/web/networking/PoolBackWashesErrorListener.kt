/*
 * Turns a Volley failure on a filter backwash history request into a failed Result and resumes the
 * awaiting coroutine with RequestException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.data_model.models.BackwashEntry
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Listener d'erreur de la requête de l'historique de lavages d'un filtre.
 */
internal class PoolBackWashesErrorListener(
    private val continuation: Continuation<Result<List<BackwashEntry>>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The VolleyError, which may be null here, is not read, so only RequestException reaches
        // the caller.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
