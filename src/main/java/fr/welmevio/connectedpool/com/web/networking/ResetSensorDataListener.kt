/*
 * Resolves a sensor-data reset: a reply carrying "err" resumes with ResponseException, any other
 * reply with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class ResetSensorDataListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject>
{
    override fun onResponse(response: JSONObject?)
    {
        val responseError: Any? = response!!.opt("err")
        // Only the key's presence matters; an error value of any type fails the call.
        if(responseError != null)
        {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        else
        {
            continuation.resume(Result.success(Unit))
        }
    }
}
