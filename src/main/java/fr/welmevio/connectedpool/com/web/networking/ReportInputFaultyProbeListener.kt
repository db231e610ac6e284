/*
 * Resolves the faulty-probe report: a reply with an "err" key resumes the caller with
 * ResponseException, any other reply with success, and the body is otherwise ignored.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class ReportInputFaultyProbeListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject>
{
    override fun onResponse(response: JSONObject)
    {
        // Presence alone decides; the value is not read.
        val responseError = response.opt("err")

        if(responseError != null)
        {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        else
        {
            continuation.resume(Result.success(Unit))
        }
    }
}
