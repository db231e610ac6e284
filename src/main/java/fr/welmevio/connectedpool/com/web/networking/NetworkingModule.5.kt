package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Request
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.HashMap
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the module and input requests through the app queue; the suspend
 * variants wait for the server answer, the others report it through runnables.
 */
object NetworkingModule : Networking() {

    //#########################################   Action into model     #########################################

    suspend fun reportInputCalibration(input: Input?): Result<kotlin.Unit> {
        // A null input or an empty id fails with WrongParamsException and an empty token with
        // TokenInvalidException, all before anything is queued.
        if (input == null) return Result.failure(NetworkingException.WrongParamsException)
        input.lastCalibratedAt = WFBLUtils.getTimeRepresentation()
        if (input.id.isEmpty()) return Result.failure(NetworkingException.WrongParamsException)
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return Result.failure(NetworkingException.TokenInvalidException)
            }
            // Volley calls either the response listener or the error listener, and each path below
            // resumes exactly once; a second resume would throw IllegalStateException.
            return suspendCoroutine { cont ->
                val jsonObjectRequest = WebConstants.createWebRequest(
                    62,
                    { response: JSONObject ->
                        if (response.opt("err") != null) {
                            // Any "err" key in the body counts as a failure, even when the HTTP
                            // call itself succeeded; the exception message is that value's string
                            // form.
                            cont.resume(Result.failure(Exception(response.opt("err").toString())))
                        } else {
                            // The answer is decoded into a throwaway Input so that only
                            // lastCalibratedAt is copied onto the caller's input and its other
                            // fields stay as they were.
                            val inputIJC = Input()
                            inputIJC.jsonIJCDecode(response)
                            input.lastCalibratedAt = inputIJC.lastCalibratedAt
                            cont.resume(Result.success(kotlin.Unit))
                        }
                    },
                    { error ->
                        cont.resume(Result.failure(error))
                    },
                )
                jsonObjectRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
                jsonObjectRequest.addParams(mapOf("input" to input.id))
                App.getInstance().addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * Unlike the suspend variant, a null input, an empty id or an empty token returns silently,
     * and neither runnable runs.
     */
    fun reportInputCalibration(input: Input?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (input == null) return
        input.lastCalibratedAt = WFBLUtils.getTimeRepresentation()
        if (input.id.isEmpty()) return
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return
            } else {
                val jsonObjectRequest = WebConstants.createWebRequest(
                    62,
                    { response : JSONObject ->
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run()
                            }
                        } else {
                            val inputIJC = Input()
                            inputIJC.jsonIJCDecode(response)
                            input.lastCalibratedAt = inputIJC.lastCalibratedAt
                            successRunnable?.run()
                        }
                    },
                    { error ->
                        if (errorRunnable != null) {
                            errorRunnable.run()
                        }
                    },
                )
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = App.getInstance().userToken
                jsonObjectRequest.addHeaders(headers)
                val jsonParams = JSONObject()
                try {
                    jsonParams.put("input", input.id)
                } catch (ex: JSONException) {
                }
                jsonObjectRequest.addParams(jsonParams)
                App.getInstance().addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * No local state is changed here, on success or on failure; the result only reports whether
     * the server accepted the call.
     */
    suspend fun reportInputFaultyProbe(input: Input?): Result<kotlin.Unit> {
        if (input == null) return Result.failure(NetworkingException.WrongParamsException)
        if (input.id.isEmpty()) return Result.failure(NetworkingException.WrongParamsException)
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return Result.failure(NetworkingException.TokenInvalidException)
            }
            return suspendCoroutine { cont ->
                val jsonObjectRequest = WebConstants.createWebRequest(
                    Request.Method.POST,
                    WebConstants.getBaseUrl(App.getInstance()) + "/api/reportInputFaultyProbe",
                    { response: JSONObject ->
                        if (response.opt("err") != null) {
                            cont.resume(Result.failure(Exception(response.opt("err").toString())))
                        } else {
                            cont.resume(Result.success(kotlin.Unit))
                        }
                    },
                    { error ->
                        cont.resume(Result.failure(error))
                    },
                )
                jsonObjectRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
                jsonObjectRequest.addParams(mapOf("input" to input.id))
                App.getInstance().addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * A null input, an empty id or an empty token returns without running either runnable.
     */
    fun reportInputFaultyProbe(input: Input?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (input == null) return
        if (input.id.isEmpty()) return
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return
            } else {
                val jsonObjectRequest = WebConstants.createWebRequest(
                    Request.Method.POST,
                    WebConstants.getBaseUrl(App.getInstance()) + "/api/reportInputFaultyProbe",
                    { response : JSONObject ->
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run()
                            }
                        } else {
                            successRunnable?.run()
                        }
                    },
                    { error ->
                        if (errorRunnable != null) {
                            errorRunnable.run()
                        }
                    },
                )
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = App.getInstance().userToken
                jsonObjectRequest.addHeaders(headers)
                val jsonParams = JSONObject()
                try {
                    jsonParams.put("input", input.id)
                } catch (ex: JSONException) {
                }
                jsonObjectRequest.addParams(jsonParams)
                App.getInstance().addToRequestQueue(jsonObjectRequest)
            }
        }
    }

    /**
     * This performs no token or id check before sending, unlike the input reports.
     */
    suspend fun updateModuleAutomaticWaterBudget(device: Product, automaticWaterBudgetEnabled: Boolean): Result<kotlin.Unit> {
        return suspendCoroutine { cont ->
            val jsonObjectRequest = WebConstants.createWebRequest(
                22,
                { response: JSONObject ->
                    if (response.opt("err") != null) {
                        cont.resume(Result.failure(Exception(response.opt("err").toString())))
                    } else {
                        // The stored flag comes from the server answer, not from
                        // automaticWaterBudgetEnabled; a missing key stores false. It is saved
                        // before the caller is resumed.
                        device.generalData.automaticWaterBudget = response.optBoolean("automaticWaterBudget", false)
                        DataManager.getInstance().saveProduct(device)
                        cont.resume(Result.success(kotlin.Unit))
                    }
                },
                { error ->
                    cont.resume(Result.failure(error))
                },
            )
            jsonObjectRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))

            try {
                val moduleParams = JSONObject()
                moduleParams.put("id", device.manufacturerData.idIJC)
                moduleParams.put("automaticWaterBudget", automaticWaterBudgetEnabled)
                jsonObjectRequest.addParams(mapOf("module" to moduleParams))
            } catch (ex: JSONException) {
            }

            App.getInstance().addToRequestQueue(jsonObjectRequest)
        }
    }

    fun updateModuleAutomaticWaterBudget(device: Product, automaticWaterBudgetEnabled: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val jsonObjectRequest = WebConstants.createWebRequest(
            22,
            { response : JSONObject ->
                applyAutomaticWaterBudgetResponse(errorRunnable, response, device, successRunnable)
            },
            { error ->
                if (errorRunnable != null) {
                    errorRunnable.run()
                }
            },
        )
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        jsonObjectRequest.addHeaders(headers)
        val jsonParams = JSONObject()
        try {
            val moduleParams = JSONObject()
            moduleParams.put("id", device.manufacturerData.idIJC)
            moduleParams.put("automaticWaterBudget", automaticWaterBudgetEnabled)
            jsonParams.put("module", moduleParams)
        } catch (ex: JSONException) {
        }
        jsonObjectRequest.addParams(jsonParams)
        App.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    /**
     * The callback variant's counterpart of the suspend branch: on "err" it runs only
     * errorRunnable; otherwise it updates and saves the product, then runs successRunnable.
     */
    private fun applyAutomaticWaterBudgetResponse(
        errorRunnable: Runnable?,
        response: JSONObject,
        device: Product,
        successRunnable: Runnable?,
    ) {
        if (response.opt("err") != null) {
            errorRunnable?.run()
        } else {
            device.generalData.automaticWaterBudget = response.optBoolean("automaticWaterBudget", false)
            DataManager.getInstance().saveProduct(device)
            successRunnable?.run()
        }
    }

    suspend fun setManualCommandToSend(device: Product, command: JSONObject): Result<kotlin.Unit> {
        return suspendCoroutine { cont ->
            val jsonObjectRequest = WebConstants.createWebRequest(
                38,
                { response: JSONObject ->
                    if (response.opt("err") != null) {
                        cont.resume(Result.failure(Exception(response.opt("err").toString())))
                    } else {
                        // The device is only flagged as waiting for synchronisation here; nothing
                        // in this object clears the flag.
                        device.communicationData.setIsWaitingForSynchronisation(true)
                        cont.resume(Result.success(kotlin.Unit))
                    }
                },
                { error ->
                    cont.resume(Result.failure(error))
                },
            )
            jsonObjectRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            // wakeUp is true when the type taken from the parent serial number can receive SMS. id
            // and command go at the top level, not nested the way the water budget "module" is.
            jsonObjectRequest.addParams(mapOf("id" to device.manufacturerData.idIJC, "command" to command, "wakeUp" to Product.typeCanReceiveSMS(
                WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN))))
            App.getInstance().addToRequestQueue(jsonObjectRequest)
        }
    }

    /**
     * command may be null; org.json's put with a null value removes the key, so the request then
     * carries no "command" field.
     */
    fun setManualCommandToSend(device: Product, command: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val jsonObjectRequest = WebConstants.createWebRequest(
            38,
            { response : JSONObject ->
                applyManualCommandResponse(errorRunnable, response, device, successRunnable)
            },
            { error ->
                if (errorRunnable != null) {
                    errorRunnable.run()
                }
            },
        )
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        jsonObjectRequest.addHeaders(headers)
        val jsonParams = JSONObject()
        try {
            jsonParams.put("id", device.manufacturerData.idIJC)
            // A null command leaves "command" out of jsonParams instead of sending a JSON null.
            jsonParams.put("command", command)
            jsonParams.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN)))
        } catch (ex: JSONException) {
        }
        jsonObjectRequest.addParams(jsonParams)
        App.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    private fun applyManualCommandResponse(
        errorRunnable: Runnable?,
        response: JSONObject,
        device: Product,
        successRunnable: Runnable?,
    ) {
        if (response.opt("err") != null) {
            errorRunnable?.run()
        } else {
            device.communicationData.setIsWaitingForSynchronisation(true)
            successRunnable?.run()
        }
    }
}
