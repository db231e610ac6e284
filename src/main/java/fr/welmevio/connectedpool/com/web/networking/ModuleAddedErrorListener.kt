/*
 * Any Volley error on the add-module request resumes the suspended coroutine with a failed Result
 * wrapping RequestException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ModuleAddedErrorListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
