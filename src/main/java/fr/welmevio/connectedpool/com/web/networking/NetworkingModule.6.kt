package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.com.web.WebRequest
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject

object NetworkingModule : Networking() {

    /**
     * Suspends until the server answers; each branch below resumes exactly once, so the return
     * after a failure must stay.
     */
    suspend fun setStatusCommandToSend(device: Product, command: JSONObject): Result<Unit> = suspendCoroutine { continuation ->
        WebConstants.createWebRequest(
            39,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    // Any "err" key in the reply, even one holding JSON null, counts as failure,
                    // and its text becomes the exception message.
                    continuation.resume(Result.failure(Exception(response.optString("err"))))
                    return@Listener
                }

                // The device is marked as waiting for synchronisation only after the server has
                // accepted the command, and before the caller resumes.
                device.communicationData.setIsWaitingForSynchronisation(true)
                continuation.resume(Result.success(Unit))
            },
            Response.ErrorListener { error ->
                continuation.resume(Result.failure(error))
            }
        ).apply {
            addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            // "wakeUp" is derived from the type read from the parent serial number, not from the
            // device's own.
            addParams(
                mapOf(
                    "id" to device.manufacturerData.idIJC,
                    "command" to command,
                    "wakeUp" to Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN))
                )
            )
            App.getInstance().addToRequestQueue(this)
        }
    }

    /**
     * Callback form of the call above. Either runnable may be null, and at most one of them runs
     * per request.
     */
    fun setStatusCommandToSend(device: Product, command: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request: WebRequest = WebConstants.createWebRequest(
            39,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    if (errorRunnable != null) {
                        errorRunnable.run()
                    }

                    return@Listener
                }

                device.communicationData.setIsWaitingForSynchronisation(true)
                if (successRunnable != null) {
                    successRunnable.run()
                }
            },
            Response.ErrorListener {
                if (errorRunnable != null) {
                    errorRunnable.run()
                }
            }
        )


        val headersRequest = HashMap<String, String>()
        headersRequest["Authorization"] = App.getInstance().userToken

        request.addHeaders(headersRequest)
        val params = JSONObject()
        try {
            params.put("id", device.manufacturerData.idIJC)
            // org.json drops a key put with a null value, so a null command is sent without a
            // "command" field.
            params.put("command", command)
            params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN)))

        } catch (e: JSONException) {
        }
        request.addParams(params)

        App.getInstance().addToRequestQueue(request)
    }

    suspend fun setModuleWinteringState(
        device: Product?,
        isWintered: Boolean,
        winteringType: GeneralData.WinteringType? = null
    ): Result<Unit> {
        // The parameter and token checks run before anything is queued, so these failures never
        // reach the network.
        if (device == null)
            return Result.failure(NetworkingException.WrongParamsException)

        val idIJC = device.manufacturerData.idIJC
        if (idIJC.isEmpty())
            return Result.failure(NetworkingException.WrongParamsException)

        val token = App.getInstance().userToken
        if (token.isEmpty())
            return Result.failure(NetworkingException.TokenInvalidException)

        return suspendCoroutine { continuation ->
            WebConstants.createWebRequest(
                63,
                Response.Listener { response ->
                    if (response.opt("err") != null) {
                        continuation.resume(Result.failure(Exception(response.optString("err"))))
                        return@Listener
                    }

                    // Local state and storage change only after the server confirms. The wintering
                    // type is overwritten here even when it is null.
                    device.generalData.wintered = isWintered
                    device.generalData.winteringType = winteringType
                    DataManager.getInstance().saveProduct(device)
                    continuation.resume(Result.success(Unit))
                },
                Response.ErrorListener { error ->
                    continuation.resume(Result.failure(error))
                }
            ).apply {
                addHeaders(mapOf("Authorization" to App.getInstance().userToken))
                addParams(
                    mapOf(
                        "id" to device.manufacturerData.idIJC,
                        "winteringState" to isWintered
                    )
                )
                // A null wintering type leaves the key out of the request rather than sending
                // null.
                if (winteringType != null) {
                    addParams(mapOf("winteringType" to winteringType.stringValue))
                }
                App.getInstance().addToRequestQueue(this)
            }
        }
    }
    /**
     * The error runnable runs for a null device, an empty id or an empty token, as well as for
     * server or transport errors.
     */
    fun setModuleWinteringState(
        device: Product?,
        isWintered: Boolean,
        winteringType: GeneralData.WinteringType? = null,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        if (device != null) {
            val idIJC = device.manufacturerData.idIJC
            if (!idIJC.isEmpty()) {
                val token = App.getInstance().userToken
                if (token.isEmpty()) {
                    errorRunnable?.run()
                    return
                }

                val request: WebRequest = WebConstants.createWebRequest(
                    63,
                    Response.Listener { response ->
                        if (response.opt("err") != null) {
                            errorRunnable?.run()

                            return@Listener
                        }

                        device.generalData.wintered = isWintered
                        device.generalData.winteringType = winteringType
                        DataManager.getInstance().saveProduct(device)
                        successRunnable?.run() },
                    Response.ErrorListener { errorRunnable?.run() }
                )

                val headersRequest = HashMap<String, String>()
                headersRequest["Authorization"] = App.getInstance().userToken

                request.addHeaders(headersRequest)
                val params = JSONObject()
                try {
                    params.put("id", device.manufacturerData.idIJC)
                    params.put("winteringState", isWintered)

                    winteringType?.let { params.put("winteringType", it.stringValue) }

                } catch (e: JSONException) {
                }
                request.addParams(params)

                App.getInstance().addToRequestQueue(request)
                // Returning here keeps the error runnable below from also running once the request
                // is queued.
                return
            }
        }

        errorRunnable?.run()
    }

    /**
     * Mise a jour des parametres d'une entrée sur un IJC
     * @param device le produit
     */
    suspend fun updateIJCInput(device: Product, inputCopy: Input, inputIndex: Int): Result<Unit> = suspendCoroutine { continuation ->
        WebConstants.createWebRequest(
            35,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    continuation.resume(Result.failure(Exception(response.optString("err"))))
                    return@Listener
                }
                // The fields returned by the server, not those of inputCopy, are applied to both
                // the product and its cache. With no "input" object nothing local changes, yet the
                // call still succeeds.
                val jsonObject = response.optJSONObject("input")
                if (jsonObject != null) {
                    val input = Input().apply { jsonIJCDecode(jsonObject) }
                    // inputIndex must be a valid index into mInputs for both the product and its
                    // cache. It is also read while the request is built, so an out-of-range index
                    // throws before anything is queued.
                    input.copyFieldsTo(device.inputsData.mInputs[inputIndex])
                    input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex])
                    DataManager.getInstance().saveProduct(device)
                }
                continuation.resume(Result.success(Unit))
            },
            Response.ErrorListener { error ->
                continuation.resume(Result.failure(error))
            }
        ).apply {

            addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            try {
                val json = JSONObject().apply {
                    // The id comes from the stored input at inputIndex, not from inputCopy.
                    put("id", device.inputsData.mInputs[inputIndex].id)
                    put("expression", inputCopy.function)
                    // Every "/" becomes "*": for example, "x/10" is sent with the inverse "x*10".
                    put("expressionInverse", inputCopy.function.replace("/", "*"))
                    put("pushAlert", inputCopy.pushNotificationAlert)

                    // 2.147483647E9 equals Int.MAX_VALUE as a Double, and a threshold holding it
                    // is sent as JSON null instead of a number.
                    put("lowThreshold", if (inputCopy.lowThreshold == 2.147483647E9) {
                        JSONObject.NULL
                    } else {
                        inputCopy.lowThreshold
                    })
                    put("highThreshold", if (inputCopy.highThreshold == 2.147483647E9) {
                        JSONObject.NULL
                    } else {
                        inputCopy.highThreshold
                    })
                }
                addParams(mapOf("input" to json))
            } catch (e: JSONException) {
            }

            App.getInstance().addToRequestQueue(this)
        }
    }

    fun updateIJCInput(
        device: Product,
        inputCopy: Input,
        inputIndex: Int,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        val request: WebRequest = WebConstants.createWebRequest(
            35,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }
                // Same rules as the suspend form: server fields go to both product and cache, and
                // a missing "input" object still ends in success.
                val jsonObject = response.optJSONObject("input")
                if (jsonObject != null) {
                    val input = Input().apply { jsonIJCDecode(jsonObject) }

                    // Application des paramètre à l'instance du produit
                    input.copyFieldsTo(device.inputsData.mInputs[inputIndex])

                    // Application des paramètre au cache de l'instance du produit
                    input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex])

                    DataManager.getInstance().saveProduct(device)
                }

                successRunnable?.run()
            },
            Response.ErrorListener {
                errorRunnable?.run()
            }
        )

        val params = JSONObject()
        val json = JSONObject()
        try {
            json.put("id", device.inputsData.mInputs[inputIndex].id)
            json.put("expression", inputCopy.function)
            // Every "/" becomes "*": for example, "x/10" gives the inverse "x*10".
            json.put("expressionInverse", inputCopy.function.replace("/", "*"))

            // A threshold equal to Int.MAX_VALUE as a Double is sent as JSON null.
            json.put("lowThreshold", if (inputCopy.lowThreshold == 2.147483647E9) {
                JSONObject.NULL
            } else {
                inputCopy.lowThreshold
            })
            json.put("highThreshold", if (inputCopy.highThreshold == 2.147483647E9) {
                JSONObject.NULL
            } else {
                inputCopy.highThreshold
            })

            json.put("pushAlert", inputCopy.pushNotificationAlert)

            params.put("input", json)
        } catch (e: JSONException) {
        }

        request.addParams(params)
        val headersRequest = HashMap<String, String>()
        headersRequest["Authorization"] = App.getInstance().userToken

        request.addHeaders(headersRequest)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Sends the caller-built params exactly as given and changes no local state on success.
     */
    suspend fun updateIJCInput(params: JSONObject): Result<Unit> = suspendCoroutine { continuation ->
        WebConstants.createWebRequest(
            35,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    continuation.resume(Result.failure(Exception(response.optString("err"))))
                    return@Listener
                }
                continuation.resume(Result.success(Unit))
            },
            Response.ErrorListener { error ->
                continuation.resume(Result.failure(error))
            }
        ).apply {
            addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            addParams(params)
            App.getInstance().addToRequestQueue(this)
        }
    }
}
