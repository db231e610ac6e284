package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Listener d'erreur à une requête pour récupérer les informations du produit
 * connecté.
 */
internal class ModuleErrorListener(private val continuation: Continuation<Result<Unit>>) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Any Volley failure becomes RequestException, kept apart from ResponseException, which
        // marks a reply carrying "err".
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
