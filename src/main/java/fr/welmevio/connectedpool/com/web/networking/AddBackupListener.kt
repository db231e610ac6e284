/*
 * Resumes the waiting coroutine with success, or with a ResponseException failure when the JSON
 * reply carries an "err" key.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

class AddBackupListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        // A null response counts as success, because the safe call yields null.
        if (response?.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            continuation.resume(Result.success(Unit))
        }
    }
}
