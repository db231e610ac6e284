/*
 * Resumes a coroutine waiting on a module-status update with a RequestException failure whenever
 * Volley reports an error, whatever the VolleyError holds.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateIJCModuleStatusErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
