/*
 * Resumes the follow-up input request's coroutine. It resumes with success unless the reply
 * carries an "err" key, in which case it resumes with ResponseException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Completes the follow-up input request, failing if the server reports an error.
 */
internal class UpdateIJCInputFollowUpResponseListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Any value under "err", even JSON null, makes the request fail.
        response.opt("err")?.let {
            return continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        continuation.resume(Result.success(Unit))
    }
}
