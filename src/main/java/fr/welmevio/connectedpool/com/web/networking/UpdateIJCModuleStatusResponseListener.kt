package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import kotlin.coroutines.Continuation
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
            continuation.resumeWith(Result.success(Result.failure(NetworkingException.ResponseException)))
            return
        }
        continuation.resumeWith(Result.success(Result.success(Unit)))
    }
}
