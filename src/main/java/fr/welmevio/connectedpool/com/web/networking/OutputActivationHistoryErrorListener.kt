/*
 * Resumes the coroutine awaiting an output activation history request with RequestException
 * whenever Volley reports an error.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.data_model.models.Sample
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Listener d'erreur de la requête output activation history.
 */
internal class OutputActivationHistoryErrorListener(
    private val continuation: Continuation<Result<List<Sample<String>>>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // The Volley error is not inspected, so every failure maps to the same exception.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
