/*
 * Reports a failed faulty-probe request to the suspended caller as a failure Result value.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ReportInputFaultyProbeErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener
{
    override fun onErrorResponse(error: VolleyError?)
    {
        // Any Volley error, whatever its cause, becomes RequestException.
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
