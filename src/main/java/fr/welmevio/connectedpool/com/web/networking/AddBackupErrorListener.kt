/*
 * Turns any Volley transport error on the add-backup request into a failed Result carrying
 * RequestException, and resumes the waiting coroutine with it.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class AddBackupErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
