/*
 * Parses the values array of an output activation history reply into string samples, using
 * Sample.parse with an empty-string default. It resumes the waiting coroutine with the list, or
 * with ResponseException when err is present.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.models.Sample
import fr.welmevio.connectedpool.extensions.JSONException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Listener de la requête output activation history.
 */
internal class OutputActivationHistoryResponseListener(
    private val continuation: Continuation<Result<List<Sample<String>>>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        val values = mutableListOf<Sample<String>>()
        // If the values key is missing or is not an array, the result is an empty list, which is
        // still reported as a success.
        val array = response.optJSONArray("values")
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.get(i)
                if (obj !is JSONObject) throw JSONException.CastException
                // les échantillons invalides sont ignorés
                try {
                    // An object that Sample.parse rejects is dropped, so three objects with one
                    // bad one yield two samples.
                    values.add(Sample.parse(obj, ""))
                } catch (e: Exception) { }
            }
        }
        continuation.resume(Result.success(values))
    }
}
