/*
 * Builds a list of BackwashEntry from the values array of a filter backwash history reply and
 * resumes the waiting coroutine with it. If the reply has an err field, it resumes with
 * ResponseException instead.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.BackwashEntry
import fr.welmevio.connectedpool.extensions.JSONException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Listener de la requête de l'historique de lavages d'un filtre.
 */
internal class PoolBackWashesResponseListener(
    private val continuation: Continuation<Result<List<BackwashEntry>>>
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // opt gives a non-null value for any err key that is present, even a JSON null, so the
        // key's presence alone marks the reply as failed.
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        val washHistory = mutableListOf<BackwashEntry>()
        val array = response.optJSONArray("values")
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.get(i)
                if (obj !is JSONObject) throw JSONException.CastException
                try {
                    // Entries that BackwashEntry.parse rejects are logged and skipped, and the
                    // entries that remain keep their order from the array.
                    washHistory.add(BackwashEntry.parse(obj))
                } catch (e: Exception) {
                    Log.e("erreur", e.message.toString())
                }
            }
        }
        continuation.resume(Result.success(washHistory))
    }
}
