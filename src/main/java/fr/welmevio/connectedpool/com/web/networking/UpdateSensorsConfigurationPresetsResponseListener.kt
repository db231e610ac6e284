/*
 * Handles the reply to a sensors-configuration-presets update, resuming with ResponseException
 * when "err" is present, otherwise saving the reply through DataManager and then resuming with
 * success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.data_model.DataManager

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

internal class UpdateSensorsConfigurationPresetsResponseListener(
    private val continuation: Continuation<Result<Unit>>,
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        // The whole JSON reply, not a single field of it, is handed to DataManager.
        DataManager.getInstance().saveSensorsConfigurationPresets(response)
        continuation.resume(Result.success(Unit))
    }

}
