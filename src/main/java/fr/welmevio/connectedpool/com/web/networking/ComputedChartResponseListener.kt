package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.Sample
import fr.welmevio.connectedpool.extensions.JSONException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Listener de réponse pour les requêtes de données calculées de chart.
 */
internal class ComputedChartResponseListener(
    private val continuation: Continuation<Result<List<Sample<Double>>>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Any "err" key counts as a server error, even one holding JSON null, because opt returns
        // JSONObject.NULL for it rather than null.
        if (response.opt("err") != null) {
            // The coroutine always resumes normally; the Result it resumes with carries the real
            // outcome.
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        Log.e("eae", "response: $response")
        val samples = mutableListOf<Sample<Double>>()
        val array = response.optJSONArray("computedSensorData")
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.get(i)
                // A non-object element fails the whole response, while an object that
                // Sample.parse rejects is skipped.
                if (obj !is JSONObject) {
                    continuation.resume(Result.failure(JSONException.CastException))
                    return
                }
                // les échantillons invalides sont ignorés
                try {
                    samples.add(Sample.parse(obj, 0.0))
                } catch (e: Exception) { }
            }
        }
        // A missing "computedSensorData" array yields an empty list, not a failure.
        continuation.resume(Result.success(samples))
    }
}
