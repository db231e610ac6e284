package fr.welmevio.connectedpool.com.web.networking

import android.os.Handler
import android.os.Looper
import com.android.volley.Response
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.com.web.WebRequest
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NetworkingModule: Networking() {
    fun updateIJCModule(
        product : Product?,
        params: JSONObject?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?,
    ) {
        // A null product returns without running either callback, so a caller waiting on them is
        // never notified.
        product?: return
        // The timestamp is refreshed and saved before any guard, so it changes even when no
        // request is sent.
        product.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(product)
        // Each skipped case (not IJC compatible, no IJC id, no user token) reports success, so
        // callers cannot tell a skipped call from a sent one.
        if (!product.isIJCCompatible()) {
            successRunnable?.run()
            return
        }

        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            successRunnable?.run()
            return
        }

        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            successRunnable?.run()
            return
        }

        val r: WebRequest = WebConstants.createWebRequest(
            22, Response.Listener<JSONObject> { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }

                try {
                    val fromJ = JSONObject(response.toString())
                    // If "realyUpdatedAt" is missing, updatedAt is set to "" and saved, replacing
                    // the local timestamp set above.
                    val updateAt = fromJ.optString("realyUpdatedAt", "")
                    product.generalData.updatedAt = updateAt
                    DataManager.getInstance().saveCurrent(product)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Conversion and device synchronisation run even if the timestamp parse failed;
                // success is reported only after both.
                val p1: Product = DataManager.getInstance().convertIJCModuleToProduct(response)
                val d = DataManager.getInstance().getDevice(product)
                handleDevicePlatformSynchronisation(d, product, p1, response)
                successRunnable?.run()
            }, Response.ErrorListener {
                errorRunnable?.run()
            })
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        r.addHeaders(headers)
        r.addParams(params)
        App.getInstance().addToRequestQueue(r)
    }

    // Suspending variant: resumes with the outcome of the request.
    suspend fun updateIJCRemoteConfiguration(product : Product): Result<Unit> {
        // Same three guards as the callback variant: a skipped request still returns success.
        if (!product.isIJCCompatible() || product.manufacturerData.idIJC.isEmpty() || App.getInstance().userToken.isEmpty()) {
            return Result.success(Unit)
        }

        // Each listener resumes the continuation once, and Volley calls only one of them per
        // request, so the coroutine resumes exactly once.
        return suspendCoroutine<Result<Unit>> { continuation ->
            val r = WebConstants.createWebRequest(22,
                Response.Listener<JSONObject> { response ->
                    if (response.opt("err") != null) {
                        continuation.resume(Result.failure(Exception(response.optString("err"))))
                    } else {
                        continuation.resume(Result.success(Unit))
                    }
                },
                Response.ErrorListener { error ->
                    continuation.resume(Result.failure(error))
                }
            )
            // The token is read again here; the guard above only checked that it was non-empty.
            r.addHeaders(mapOf("Authorization" to App.getInstance().userToken))

            val p = JSONObject()
            try {
                val moduleO = JSONObject()
                moduleO.put("id", product.manufacturerData.idIJC)
                product.jsonIJCRemoteConfigurationEncode(moduleO)
                p.put("module", moduleO)
            } catch (e: JSONException) {}

            r.addParams(p)
            App.getInstance().addToRequestQueue(r)
            try {
                // Logs the indented request body (4 spaces per level); toString(4) can throw
                // JSONException, hence the catch.
                Log.e("updateRemoteConfiguration", p.toString(4))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Callback counterpart of the suspending variant; both callbacks default to null, so a call
     * with none is fire-and-forget.
     */
    fun updateIJCRemoteConfiguration(product : Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        if (!product.isIJCCompatible()) {
            successRunnable?.run()
            return
        }

        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            successRunnable?.run()
            return
        }

        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            successRunnable?.run()
            return
        }

        val r: WebRequest = WebConstants.createWebRequest(
            22, Response.Listener<JSONObject> { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }

                successRunnable?.run()
            }, Response.ErrorListener {
                errorRunnable?.run()
            })
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        r.addHeaders(headers)

        val p = JSONObject()
        try {
            val moduleO = JSONObject()
            moduleO.put("id", product.manufacturerData.idIJC)
            product.jsonIJCRemoteConfigurationEncode(moduleO)
            p.put("module", moduleO)
        } catch (e: JSONException) {
        }
        r.addParams(p)
        App.getInstance().addToRequestQueue(r)
        try {
            Log.e(
                "updateRemoteConfiguration",
                p.toString(4)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // Suspending variant: resumes with the outcome of the request.
    suspend fun updateIJCModuleStatus(product : Product): Result<Unit> {
        // Skipped requests return success, as in the callback variant.
        if (!product.isIJCCompatible() || product.manufacturerData.idIJC.isEmpty() || App.getInstance().userToken.isEmpty()) {
            return Result.success(Unit)
        }

        return suspendCoroutine<Result<Unit>> { continuation ->
            val r = WebConstants.createWebRequest(22,
                Response.Listener<JSONObject> { response ->
                    if (response.opt("err") != null) {
                        continuation.resume(Result.failure(Exception(response.optString("err"))))
                    } else {
                        continuation.resume(Result.success(Unit))
                    }
                },
                Response.ErrorListener { error ->
                    continuation.resume(Result.failure(error))
                }
            )
            r.addHeaders(mapOf("Authorization" to App.getInstance().userToken))

            try {
                val p = JSONObject()
                p.put("id", product.manufacturerData.idIJC)
                p.put("rssi", product.generalData.rssi)
                p.put("powerState", GeneralData.PowerState.fromIntValue(product.generalData.powerState.intValue))
                p.put(
                    "softwareVersion",
                    product.manufacturerData.getVSoftString()
                )
                p.put(
                    "batteryVoltage",
                    if (product.generalData.batteryVoltage == null) JSONObject.NULL else product.generalData.batteryVoltage
                )
                // Sent only for LoRa children whose last radio communication parses to a positive
                // millisecond time.
                if (product.isLoRaChild() && WFBLUtils.getDateMillis(product.communicationData.lastRadioCommunication) > 0) {
                    p.put("lastRadioCommunication", product.communicationData.lastRadioCommunication)
                }
                // powerSourceType is sent as its integer value, and only for products where it is
                // configurable.
                if (product.isPowerSourceTypeConfigurable()) {
                    p.put("powerSourceType", product.generalData.powerSourceType.intValue)
                }
                addParams(r, mapOf("module" to p))
            } catch (e: JSONException) {}

            App.getInstance().addToRequestQueue(r)
        }
    }

    fun updateIJCModuleStatus(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same guard order as the other callback variants: compatibility, then IJC id, then user
        // token.
        if (!product.isIJCCompatible) {
            successRunnable?.run()
            return
        }

        val idIJC = product.manufacturerData.idIJC
        if (idIJC.isEmpty()) {
            successRunnable?.run()
            return
        }

        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            successRunnable?.run()
            return
        }
        val r: WebRequest = WebConstants.createWebRequest(
            22, Response.Listener<JSONObject> { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }
                successRunnable?.run()
            }, Response.ErrorListener {
                errorRunnable?.run()
            })
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        r.addHeaders(headers)


        val p = JSONObject()
        try {
            val moduleO = JSONObject()
            moduleO.put("id", product.manufacturerData.idIJC)
            moduleO.put("rssi", product.generalData.rssi)
            moduleO.put(
                "batteryVoltage",
                if (product.generalData.batteryVoltage == null) JSONObject.NULL else product.generalData.batteryVoltage
            )
            moduleO.put("powerState", GeneralData.PowerState.fromIntValue(product.generalData.powerState.intValue))
            // Sent only for LoRa children whose last radio communication parses to a positive
            // millisecond time.
            if (product.isLoRaChild && WFBLUtils.getDateMillis(product.communicationData.lastRadioCommunication) > 0) {
                moduleO.put("lastRadioCommunication", product.communicationData.lastRadioCommunication)
            }
            moduleO.put("softwareVersion", product.manufacturerData.getVSoftString())
            if (product.isPowerSourceTypeConfigurable) {
                moduleO.put("powerSourceType", product.generalData.powerSourceType.intValue)
            }
            p.put("module", moduleO)
        } catch (e: JSONException) {
        }
        r.addParams(p)
        App.getInstance().addToRequestQueue(r)
    }
    fun removeProduct(product: Product, fromSrv : Boolean, toDoAfter: Runnable?) {
        // The lock is held only while deciding, dropping locally and enqueueing; the response
        // listeners run later, outside it.
        synchronized(DataManager.getInstance().devicesList) {
            val toSuppress = arrayListOf(product)

            // Empty IJC ids are filtered out, so a product without one never reaches the server
            // request.
            val ijcIds = toSuppress.mapNotNull { it.manufacturerData.idIJC.takeIf { it.isNotEmpty() } }


            // no IJC ids or no removal from the server requested: only drop locally
            if (ijcIds.isEmpty() || !fromSrv) {
                toSuppress.forEach {
                    DataManager.getInstance().dropProduct(it)
                    DataManager.getInstance().dropCurrent(it)
                }
                if (toDoAfter != null) {
                    Handler(Looper.getMainLooper()).post(toDoAfter)
                }
                return
            }

            val userToken = App.getInstance().userToken
            // Without a token the product is still dropped locally, but the server copy stays.
            if (userToken.isEmpty()) {
                toSuppress.forEach {
                    DataManager.getInstance().dropProduct(it)
                    DataManager.getInstance().dropCurrent(it)
                }
                if (toDoAfter != null) {
                    Handler(Looper.getMainLooper()).post(toDoAfter)
                }
                return
            }

            val r: WebRequest = WebConstants.createWebRequest(
                32, Response.Listener<JSONObject> { response ->
                    removeProductLambda(toDoAfter, toSuppress, response)
                }, Response.ErrorListener {
                    if (toDoAfter != null) {
                        Handler(Looper.getMainLooper()).post(toDoAfter)
                    }
                }
            )

            val headers: MutableMap<String, String> = HashMap()
            headers["Authorization"] = App.getInstance().userToken
            r.addHeaders(headers)

            val p = JSONObject()
            val modulesA = JSONArray()
            // Body shape, e.g. {"modules": ["<id>"]}, plus the user fields added below.
            ijcIds.forEach { modulesA.put(it) }
            try {
                p.put("modules", modulesA)
                addUserToBody(p)
            } catch (e: JSONException) {
            }
            r.addParams(p)
            App.getInstance().addToRequestQueue(r)
        }
    }

}
