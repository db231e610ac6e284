/*
 * Turns the JSON reply of a filter clogging request into a Result<Int> and resumes the waiting
 * coroutine with it. A server err field and a missing or unreadable percentage both become
 * ResponseException.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

/**
 * Listener de la requête du pourcentage de colmatage du filtre.
 */
internal class FilterCloggingResponseListener(
    private val continuation: Continuation<Result<Int>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        try {
            // getInt throws JSONException when the key is absent or not numeric, so a reply of {}
            // ends up in the catch below.
            val value: Int = response.getInt("cloggingPercentage")
            continuation.resume(Result.success(value))
        } catch (e: JSONException) {
            Log.e("NetworkingModule", "Error: ${e.message}")
            continuation.resume(Result.failure(NetworkingException.ResponseException))
        }
    }
}
