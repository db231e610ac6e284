package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class SetManualCommandListener(private val continuation: Continuation<Result<Unit>>, private val device: Product) : Response.Listener<JSONObject>
{
    /**
     * onResponse(Response)
     * Monitor on the server response.
     *
     * @param response response from the server.
     */
    override fun onResponse(response: JSONObject)
    {
        val responseError: Any? = response.opt("err")

        if(responseError != null)
        {
            // On a server error the device is not flagged for synchronisation.
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
        else
        {
            //set waiting for synchronization to 'true' -> will fetch data at next cycle
            device.communicationData.setIsWaitingForSynchronisation(true)
            // The flag is set before resuming, so the caller sees it once the call returns.
            continuation.resume(Result.success(Unit))
        }
    }
}
