package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject

object NetworkingModule : Networking(){
    /**
     * Returns success without sending anything when the product is not IJC-compatible, has no
     * idIJC, or there is no user token, so callers cannot tell a skipped update from a sent one.
     */
    suspend fun updateIJCLocation(product: Product): Result<Unit> {
        if (!product.isIJCCompatible) {
            return Result.success(Unit)
        }
        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            return Result.success(Unit)
        }
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            return Result.success(Unit)
        }

        // Suspends until one of the two listeners resumes the continuation; each must resume it
        // exactly once.
        return suspendCoroutine { continuation ->
            val request = WebConstants.createWebRequest(
                22,
                UpdateIJCLocationResponseListener(continuation),
                UpdateIJCLocationErrorListener(continuation)
            )
            request.addHeaders(
                mapOf(
                    "Authorization" to App.getInstance().userToken
                )
            )

            // If building the body throws JSONException, the request is still queued, only without
            // the "module" params.
            try {
                val moduleJson = JSONObject().apply {
                    put("id", product.manufacturerData.idIJC)
                    put("address", product.generalData.locationLabel)
                    put("latitude", product.generalData.latitude)
                    put("longitude", product.generalData.longitude)
                }
                val jsonParams = mapOf("module" to moduleJson)
                addParams(request, jsonParams)
            } catch (e: JSONException) {

            }
            App.getInstance().addToRequestQueue(request)
        }
    }
    /**
     * In the skipped cases successRunnable runs at once on the caller's thread; otherwise it runs
     * from the request listener.
     */
    fun updateIJCLocation(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        if (!product.isIJCCompatible) successRunnable?.run()
        else {
            val idIJC = product.manufacturerData.idIJC
            if (idIJC.isEmpty()) successRunnable?.run()
            else {
                val token = App.getInstance().userToken
                if (token.isEmpty()) successRunnable?.run()
                else {
                    val request = WebConstants.createWebRequest(22, { jsonObject : JSONObject ->
                        if (jsonObject.opt("err") != null) {
                            errorRunnable?.run()
                        } else {
                            successRunnable?.run()
                        }
                    }, { _ ->
                        errorRunnable?.run()
                    })
                    request.addHeaders(
                        mapOf(
                            "Authorization" to App.getInstance().userToken
                        )
                    )
                    val jsonParams = JSONObject()
                    try {
                        val moduleJson = JSONObject().apply {
                            put("id", product.manufacturerData.idIJC)
                            put("address", product.generalData.locationLabel)
                            put("latitude", product.generalData.latitude)
                            put("longitude", product.generalData.longitude)
                        }
                        jsonParams.put("module", moduleJson)
                    } catch (e: JSONException) {

                    }
                    request.addParams(jsonParams)
                    App.getInstance().addToRequestQueue(request)
                }
            }
        }
    }
    suspend fun IJCReportModuleDatasSent(product: Product): Result<Unit> {
        // The local sentAt is stamped and saved before the compatibility checks, so skipped
        // products are marked as sent too.
        val sentAt = WFBLUtils.getTimeRepresentation()
        product.generalData.sentAt = sentAt
        DataManager.getInstance().saveProduct(product)
        // The device cache is touched only when it holds the same serial number as this product.
        if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
            DataManager.getInstance().getDeviceCache(product).generalData.sentAt = sentAt
        }

        if (!product.isIJCCompatible) {
            return Result.success(Unit)
        }
        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            return Result.success(Unit)
        }
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            return Result.success(Unit)
        }

        return suspendCoroutine { continuation ->
            val request = WebConstants.createWebRequest(
                30,
                IJCReportModuleDatasSentResponseListener(continuation, product),
                IJCReportModuleDatasSentErrorListener(continuation)
            )
            request.addHeaders(
                mapOf(
                    "Authorization" to App.getInstance().userToken
                )
            )
            // Only the module id is sent; the server replies with its own sentAt.
            addParams(request, mapOf("module" to product.manufacturerData.idIJC))
            App.getInstance().addToRequestQueue(request)
        }
    }
    fun IJCReportModuleDatasSent(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same local stamping as the suspend version; onIJCReportSent later replaces it with the
        // server's value.
        val sentAt = WFBLUtils.getTimeRepresentation()
        product.generalData.sentAt = sentAt
        DataManager.getInstance().saveProduct(product)
        if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
            DataManager.getInstance().getDeviceCache(product).generalData.sentAt = sentAt
        }

        if (!product.isIJCCompatible) successRunnable?.run()
        else {
            val idIJC = product.manufacturerData.idIJC
            if (idIJC.isEmpty()) successRunnable?.run()
            else {
                val token = App.getInstance().userToken
                if (token.isEmpty()) successRunnable?.run()
                else {
                    val request = WebConstants.createWebRequest(
                        30,
                        { jsonObject : JSONObject ->
                            onIJCReportSent(errorRunnable, product, successRunnable, jsonObject)
                        },
                        { _ ->
                            errorRunnable?.run()
                        })
                    request.addHeaders(
                        mapOf(
                            "Authorization" to App.getInstance().userToken
                        )
                    )
                    val jsonParams = JSONObject()
                    try {
                        jsonParams.put("module", product.manufacturerData.idIJC)
                    } catch (e: JSONException) {

                    }
                    request.addParams(jsonParams)
                    App.getInstance().addToRequestQueue(request)
                }
            }
        }
    }
    /**
     * On success, sentAt takes the server value; optString yields "" when the response has no
     * "sentAt". isJustCreated is cleared only here, after a successful report.
     */
    private fun onIJCReportSent(errorRunnable: Runnable?, product: Product, successRunnable: Runnable?,  it: JSONObject) {
        if (it.opt("err") != null) {
            errorRunnable?.run()
        } else {
            product.generalData.sentAt = it.optString("sentAt")
            product.generalData.isJustCreated = false
            DataManager.getInstance().saveProduct(product)

            if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
                DataManager.getInstance().getDeviceCache(product).generalData.sentAt = it.optString("sentAt")
            }

            successRunnable?.run()
        }
    }
    /**
     * Builds the module body from the device's platform-update representation and hands it to the
     * overload below.
     */
    fun updateIJCModule( product: Product?, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        val jsonParams = JSONObject()
        try {
            jsonParams.put(
                "module",
                DataManager.getInstance().getDeviceJSONRepresentationForPlatformUpdate(product)
            )
        } catch (e: JSONException) {

        }
        return updateIJCModule(product, jsonParams, successRunnable, errorRunnable)
    }
    /**
     * The default jsonParams is evaluated at call time, before the null check below, so the
     * representation is built even for a null product.
     */
    suspend fun updateIJCModule(product: Product?, jsonParams: JSONObject = JSONObject().put("module", DataManager.getInstance().getDeviceJSONRepresentationForPlatformUpdate(product))): Result<Unit> {

        // The only early exit that reports failure; the other early exits report success.
        if (product == null) return Result.failure(NetworkingException.WrongParamsException)
        // updatedAt is stamped and saved through saveCurrent even when no request ends up being
        // sent.
        product.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(product)
        if (!product.isIJCCompatible) {
            return Result.success(Unit)
        }
        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            return Result.success(Unit)
        }
        val token = App.getInstance().userToken
        if (token.isEmpty()) {
            return Result.success(Unit)
        }
        return suspendCoroutine { continuation ->
            val request = WebConstants.createWebRequest(
                22,
                UpdateIJCModuleResponseListener(continuation, product),
                UpdateIJCModuleErrorListener(continuation)
            )
            request.addHeaders(
                mapOf(
                    "Authorization" to App.getInstance().userToken
                )
            )
            request.addParams(jsonParams)
            App.getInstance().addToRequestQueue(request)
        }
    }
}
