/*
 * Any Volley error on the report-sent request resumes the waiting coroutine with a failed Result
 * carrying RequestException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class IJCReportSentErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
