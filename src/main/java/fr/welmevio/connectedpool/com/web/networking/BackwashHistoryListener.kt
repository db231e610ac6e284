/*
 * Resumes the suspended backwash-history coroutine with success unless the JSON reply holds an
 * "err" key, which yields a ResponseException failure.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

internal class BackwashHistoryListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        // A null reply is treated as success.
        if (response?.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        else {
            continuation.resume(Result.success(Unit))
        }
    }
}
