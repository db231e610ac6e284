package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.coroutines.Continuation
import org.json.JSONObject

/**
 * Completes the location update request, failing if the server reports an error.
 */
internal class UpdateIJCLocationResponseListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Any value under "err" fails the request. Otherwise the body is ignored and the call
        // succeeds.
        response.opt("err")?.let {
            return continuation.resumeWith(Result.success(Result.failure(NetworkingException.ResponseException)))
        }
        continuation.resumeWith(Result.success(Result.success(Unit)))
    }
}
