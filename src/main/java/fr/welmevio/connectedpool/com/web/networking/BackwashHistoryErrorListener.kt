/*
 * Maps any Volley request error on the backwash-history call to a RequestException failure, and
 * resumes the coroutine suspended on that request.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class BackwashHistoryErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
