/*
 * Passes a module backup reply for the given Product to DataManager to be saved. It then resumes
 * the waiting coroutine with success, or with ResponseException when the reply carries an err
 * field.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Listener de réponse à la requête de backup d'un module connecté.
 */
internal class ModuleBackupsResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        // This call returns before the resume below, so the caller continues only after it has
        // finished.
        DataManager.getInstance().saveProductBackups(device, response)
        continuation.resume(Result.success(Unit))
    }
}
