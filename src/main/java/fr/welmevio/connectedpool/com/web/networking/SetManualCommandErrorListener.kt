package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Any transport error, even a null one, fails with RequestException. The device's synchronisation
 * flag is left unchanged.
 */
internal class SetManualCommandErrorListener(private val continuation: Continuation<Result<Unit>>) : Response.ErrorListener
{
    /**
     * onErrorResponse(Error)
     * Monitor on the server error response.
     *
     * @param error Error from the server.
     */
    override fun onErrorResponse(error: VolleyError?)
    {
        continuation.resume(Result.failure(NetworkingException.RequestException))
    }
}
