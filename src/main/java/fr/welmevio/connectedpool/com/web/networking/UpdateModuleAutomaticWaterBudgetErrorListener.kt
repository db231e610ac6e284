/*
 * Resumes a coroutine waiting on an automatic-water-budget update with a RequestException failure
 * whenever Volley reports an error, dropping the VolleyError details.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UpdateModuleAutomaticWaterBudgetErrorListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }

}
