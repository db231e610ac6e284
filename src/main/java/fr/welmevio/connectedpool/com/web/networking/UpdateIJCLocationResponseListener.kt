/*
 * Resumes the location update's coroutine with success unless the reply carries an "err" key. With
 * that key, it resumes with ResponseException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Completes the location update request, failing if the server reports an error.
 */
internal class UpdateIJCLocationResponseListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // The key only needs to be present; its value is never inspected.
        response.opt("err")?.let {
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        continuation.resume(Result.success(Unit))
    }
}
