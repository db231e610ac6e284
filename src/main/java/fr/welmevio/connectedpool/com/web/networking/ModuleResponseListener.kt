package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Listener de réponse à une requête pour récupérer les informations du produit
 * connecté.
 */
internal class ModuleResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val fromPush: Boolean
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        // The conversion result must be non-null whenever the device is cached, because it is
        // passed on with !!.
        val module = DataManager.getInstance().convertIJCModuleToProduct(
                response
        )

        //si le produit est présent dans le cache
        DataManager.getInstance().getDeviceCache(device)?.let {
            //gère la synchronisation du produit avec la plateforme
            NetworkingModule.handleDevicePlatformSynchronisation(device, it, module!!, response, fromPush)
            // Success is resumed here once the device found in the cache has been synchronised.
            continuation.resume(Result.success(Unit))
        } ?: continuation.resume(Result.success(Unit))
    }
}
