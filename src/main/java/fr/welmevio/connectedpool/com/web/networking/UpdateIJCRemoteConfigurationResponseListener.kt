/*
 * Resumes a suspended remote-configuration update with ResponseException if the reply has an "err"
 * key, otherwise with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

internal class UpdateIJCRemoteConfigurationResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // opt returns null only for an absent key, so a JSON null under "err" also counts as
        // failure.
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        continuation.resume(Result.success(Unit))
    }

}
