/*
 * Resumes a coroutine waiting on a remote-configuration update with a RequestException failure
 * whenever Volley reports an error, without passing on the VolleyError.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateIJCRemoteConfigurationErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
