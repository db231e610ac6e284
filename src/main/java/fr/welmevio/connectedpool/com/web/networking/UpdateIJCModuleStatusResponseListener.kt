package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Completes the module status update request, failing if the server reports an error.
 */
internal class UpdateIJCModuleStatusResponseListener(
    private val continuation: Continuation<Result<Unit>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        response.opt("err")?.let {
            // The separate return is needed because resuming the same continuation a second time
            // would throw.
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        continuation.resume(Result.success(Unit))
    }
}
