/*
 * Resumes a coroutine waiting on a sensors-configuration-presets update with a RequestException
 * failure whenever Volley reports an error, ignoring the VolleyError contents.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateSensorsConfigurationPresetsErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
