/*
 * Handles the server reply to adding a module. An "err" reply fails with ResponseException unless
 * its code says the module is already linked. A clean reply is converted to a product and
 * synchronised with the stored device and its cache. An online module's serial number is then
 * recorded. When the product has outputs, the coroutine is resumed only after their programs are
 * fetched.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response

import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

internal class ModuleAddedListener(
    private val continuation: Continuation<Result<Unit>>,
    private val product: Product
): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        if (response?.opt("err") != null) {
            val err = response?.optJSONObject("err")
            val errCode = err?.optString("code", "")
            // A module already linked to the user counts as success
            if (errCode == "module_already_in_user_modules") {
                continuation.resume(Result.success(Unit))
                return
            }

            continuation.resume(Result.failure(NetworkingException.ResponseException))
        } else {
            val moduleProduct: Product = DataManager.getInstance().convertIJCModuleToProduct(response)
            val device: Product = DataManager.getInstance().getDevice(product)
            val deviceCache: Product = DataManager.getInstance().getDeviceCache(product)

            // Synchronisation runs before the online and program steps, and it uses the raw reply
            // alongside the converted product.
            NetworkingModule.handleDevicePlatformSynchronisation(
                device,
                deviceCache,
                moduleProduct,
                response!!
            )

            if (response.optBoolean("isOnline", false)){
                HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
            }

            // When nbOut is above zero, the program-fetch runnables take over resuming, so this
            // branch must not resume the continuation itself.
            if (product.manufacturerData.nbOut > 0){
                NetworkingProgram.getModulePrograms(
                    product,
                    ModuleProgramsCompleteRunnable(continuation),
                    ModuleProgramsErrorRunnable(continuation)
                )
            } else {
                continuation.resume(Result.success(Unit))
            }
        }
    }

}
