package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.com.web.WebRequest
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings
import fr.welmevio.connectedpool.data_model.models.InputsData
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Module-related requests: alerts, garden links, replacement, linked inputs,
// IPX and inputs data, variable speed pump presets, and the handling of the
// input thresholds reply.
object NetworkingModule : Networking() {

    // Applies the thresholds returned by the server to the cached device.
    private fun updateIJCInputThresholdsResponse(
        errorRunnable: Runnable?,
        deviceCache: Product,
        index: Int,
        successRunnable: Runnable?,
        response: JSONObject
    ) {
        // opt returns JSONObject.NULL for an explicit null, so an "err" key is treated as an error
        // even when its value is null.
        if (response.opt("err") != null) {
            errorRunnable?.run()
            return
        }
        val inputJson = response.optJSONObject("input")
        if (inputJson != null) {
            val input = Input()
            input.jsonIJCDecode(inputJson)
            // The update goes to the device held by DataManager rather than to deviceCache itself,
            // so index must be valid in that device's inputs. When the reply has no input object,
            // success still runs and nothing changes.
            DataManager.getInstance().getDevice(deviceCache).inputsData.mInputs[index].setHighThreshold(input.getHighThreshold())
            DataManager.getInstance().getDevice(deviceCache).inputsData.mInputs[index].setLowThreshold(input.getLowThreshold())
            DataManager.getInstance().saveProduct(DataManager.getInstance().getDevice(deviceCache))
        }
        successRunnable?.run()
    }

    fun getModuleAlerts(device: Product, acknowledged: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request: WebRequest = WebConstants.createWebRequest(
            0,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/alerts",
            { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                val values = response.optJSONArray("values")
                if (values != null) {
                    // When the reply has a values array, every local input alert is acknowledged
                    // and every station anomaly is reset first. This makes the local flags match
                    // exactly the server's list rather than adding to stale ones. If values is
                    // missing, nothing local is touched.
                    val inputsData: InputsData? = device.inputsData
                    if (inputsData != null) {
                        for (i in 0 until inputsData.mInputs.size) {
                            inputsData.mInputs[i].ackAlerts()
                        }
                    }
                    val irrigationStatusData = device.irrigationStatusData
                    irrigationStatusData?.ResetStationAnomaly()
                    for (i in 0 until values.length()) {
                        val alert = values.optJSONObject(i)
                        if (alert != null) {
                            val inputIndex = alert.optInt("input", -1)
                            val outputIndex = alert.optInt("output", -1)
                            val type = alert.optInt("type", -1)
                            // An alert needs an output index in range of getNbOut() and existing
                            // status data, otherwise it is ignored. For example, with 4 outputs,
                            // output 4 or -1 is dropped.
                            if (outputIndex != -1 && irrigationStatusData != null && outputIndex < device.manufacturerData.getNbOut()) {
                                // An alert with no input index is an output default and raises the
                                // station anomaly. With an input index, it sets one of the three
                                // per-output flags on that input.
                                if (inputIndex != -1) {
                                    // Input alerts are also dropped when the input index is beyond
                                    // getNbIn() or the type is missing. Types other than the three
                                    // handled below are skipped silently.
                                    if (inputsData != null && inputIndex < device.manufacturerData.getNbIn() && type != -1) {
                                        when (InputOutputSettings.AlertType.fromIntValue(type)) {
                                            InputOutputSettings.AlertType.outputLowRawValueAlert ->
                                                inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputLowRawValueAlert = true
                                            InputOutputSettings.AlertType.outputHighRawValueAlert ->
                                                inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputHighRawValueAlert = true
                                            InputOutputSettings.AlertType.outputLeakAlertVolumeRawValueAlert ->
                                                inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex).outputLeakAlertVolumeRawValueAlert = true
                                            else -> {}
                                        }
                                    }
                                } else {
                                    irrigationStatusData.setStationAnomaly(outputIndex, true)
                                }
                            }
                        }
                    }
                }
                successRunnable?.run()
            },
            { errorRunnable?.run() }
        )
        val params = JSONObject()
        try {
            params.put("acknowledged", acknowledged)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    fun ackInputsAlerts(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Both acknowledgement calls use the same request code. They differ only in the body key:
        // inputsAlerts here, outputsDefaults below.
        val request: WebRequest = WebConstants.createWebRequest(48, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        val alerts = JSONArray()
        try {
            // Each raised alert gets its own entry
            fun addAlert(inputIndex: Int, outputIndex: Int, type: InputOutputSettings.AlertType) {
                val alert = JSONObject()
                alert.put("input", inputIndex)
                alert.put("output", outputIndex)
                alert.put("type", type.getIntValue())
                alerts.put(alert)
            }
            // One entry is sent per raised flag, so a pair with all three flags yields three
            // entries. For example, 2 inputs with 4 outputs give at most 24 entries. When nothing
            // is raised, an empty array is still sent.
            for (i in 0 until device.inputsData.mInputs.size) {
                val input = device.inputsData.mInputs[i]
                for (output in 0 until device.manufacturerData.getNbOut()) {
                    if (input.getInputOutputsSettings(output).outputLowRawValueAlert) {
                        addAlert(i, output, InputOutputSettings.AlertType.outputLowRawValueAlert)
                    }
                    if (input.getInputOutputsSettings(output).outputHighRawValueAlert) {
                        addAlert(i, output, InputOutputSettings.AlertType.outputHighRawValueAlert)
                    }
                    if (input.getInputOutputsSettings(output).outputLeakAlertVolumeRawValueAlert) {
                        addAlert(i, output, InputOutputSettings.AlertType.outputLeakAlertVolumeRawValueAlert)
                    }
                }
            }
            params.put("module", device.manufacturerData.getIdIJC())
            params.put("inputsAlerts", alerts)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    fun ackOutputsAlerts(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request: WebRequest = WebConstants.createWebRequest(48, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        val outputs = JSONArray()
        try {
            // Only outputs with an anomaly are listed, by index. For example, anomalies on outputs
            // 0 and 3 give [0, 3].
            for (i in 0 until device.manufacturerData.getNbOut()) {
                if (device.irrigationStatusData.getStationAnomaly(i))
                    outputs.put(i)
            }
            params.put("module", device.manufacturerData.getIdIJC())
            params.put("outputsDefaults", outputs)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    fun addModuleToGarden(
        device: Product,
        connectedGarden: ConnectedGarden,
        successRunnable: Runnable? = null,
        errorRunnable: Runnable? = null
    ) {
        // Without a user token this returns before queueing anything, and neither callback runs.
        // Callers waiting on a callback get no signal.
        val userToken = App.getInstance().getUserToken()
        if (userToken.length == 0)
            return
        val request: WebRequest = WebConstants.createWebRequest(70, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("module", device.manufacturerData.getIdIJC())
            params.put("garden", connectedGarden.getRemoteIdentifier())
        } catch (e: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun removeModuleFromGarden(
        device: Product,
        connectedGarden: ConnectedGarden,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // As when adding, a missing user token ends the call with no callback.
        val userToken = App.getInstance().getUserToken()
        if (userToken.length == 0)
            return
        val request: WebRequest = WebConstants.createWebRequest(72, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("module", device.manufacturerData.getIdIJC())
            params.put("garden", connectedGarden.getRemoteIdentifier())
        } catch (e: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun replaceModule(
        productToReplace: Product?,
        newProduct: Product?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Unlike the garden calls, a missing product or user token reports through errorRunnable.
        if (productToReplace == null || newProduct == null || App.getInstance().getUserToken().length == 0) {
            errorRunnable?.run()
            return
        }
        val request: WebRequest = WebConstants.createWebRequest(22, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            // The new product is added before the old one is dropped, so the device list is never
            // left with neither of them. Dropping goes through both the product list and the
            // current selection.
            DataManager.getInstance().addProductToDevicesList(newProduct)
            productToReplace.copyRemoteIdentifiersTo(newProduct)
            // The identifiers are copied twice: once to the passed product and once to the
            // DataManager cache entry for it. Either one alone would leave the other holding no
            // remote identifiers.
            productToReplace.copyRemoteIdentifiersTo(DataManager.getInstance().getDeviceCache(newProduct))
            DataManager.getInstance().dropProduct(productToReplace)
            DataManager.getInstance().dropCurrent(productToReplace)
            DataManager.getInstance().saveProduct(newProduct)
            // Both reports run in sequence, and the caller's success runs even when either report
            // fails, because successRunnable is also passed as the error callback. The replacement
            // itself has already been accepted by then.
            IJCReportModuleDatasSent(newProduct, Runnable {
                NetworkingProgram.IJCReportProgramsDatasSent(newProduct, successRunnable, successRunnable)
            }, successRunnable)
        }, { errorRunnable?.run() })
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        val params = JSONObject()
        val module = JSONObject()
        try {
            module.put("id", productToReplace.manufacturerData.getIdIJC())
            module.put("serialNumber", newProduct.manufacturerData.getSN())
            // macAddress is sent only for Bluetooth or Wi-Fi products. For any other kind of
            // product the key is left out.
            if (newProduct.isBluetooth()) {
                module.put("macAddress", newProduct.manufacturerData.getBleAddress())
            } else if (newProduct.isWifi()) {
                module.put("macAddress", newProduct.manufacturerData.getWifiAddress())
            }
            // The name is included only when it differs from the replaced module's name, so an
            // unchanged name is not rewritten on the server.
            if (newProduct.generalData.getName() != productToReplace.generalData.getName())
                module.put("name", newProduct.generalData.getName())
            params.put("module", module)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * params is passed through unchanged and may be null. The link target is taken only from the
     * input id in the path.
     */
    fun addLinkedModules(input: Input, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/input/" + input.getId() + "/link"
        val request: WebRequest = WebConstants.createWebRequest(1, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * This mirrors the link call and differs only in the path suffix.
     */
    fun removeLinkedModules(input: Input, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/input/" + input.getId() + "/unlink"
        val request: WebRequest = WebConstants.createWebRequest(1, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun sendIpxData(outputId: String, pendingIpxData: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/outputs/" + outputId + "/ipxData"
        val request: WebRequest = WebConstants.createWebRequest(1, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        JSONArray()
        try {
            // A null pendingIpxData is passed straight to put. With org.json that removes the key,
            // so the body goes out without ipxData.
            params.put("ipxData", pendingIpxData)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * The puts inside the loop are outside the try, so a JSONException there reaches the caller
     * and the request is never queued.
     */
    @Throws(JSONException::class)
    fun setInputsData(device: Product, inputs: ArrayList<Input>, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/data"
        val request: WebRequest = WebConstants.createWebRequest(1, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val inputsData = JSONArray()
        // Each input contributes a single sample, stamped with the current time and holding its
        // current raw value. An empty list sends an empty inputsData array.
        for (input in inputs) {
            val inputEntry = JSONObject()
            val sample = JSONObject()
            val samples = JSONArray()
            val id: String = input.getId()
            sample.put("date", WFBLUtils.getTimeRepresentation())
            sample.put("value", input.getCurrentRawValue())
            samples.put(sample)
            inputEntry.put("input", id)
            inputEntry.put("data", samples)
            inputsData.put(inputEntry)
        }
        val params = JSONObject()
        try {
            params.put("inputsData", inputsData)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        val headers: MutableMap<String, String> = HashMap()
        headers.put("Authorization", App.getInstance().getUserToken())
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    fun updateVariableSpeedPumpPresets(successRunnable: Runnable?, errorRunnable: Runnable?) {
        val updateVariableSpeedPumpRunnable = Runnable {
            val request: WebRequest = WebConstants.createWebRequest(74, { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                // The whole reply object is handed over for storage, and success runs after it is
                // saved.
                DataManager.getInstance().saveVariableSpeedPumpPresets(response)
                successRunnable?.run()
            }, { errorRunnable?.run() })
            val headers: MutableMap<String, String> = HashMap()
            // Falls back to the app token when no user is logged in
            var token: String = App.getInstance().getUserToken()
            // The token is read when the runnable runs, not when it is built, so a token obtained
            // by the fetch above is picked up.
            if (token.length == 0)
                token = App.getInstance().getAppToken()
            headers.put("Authorization", token)
            request.addHeaders(headers)
            App.getInstance().addToRequestQueue(request)
        }
        // An app token is fetched only when there is neither a user token nor an app token. The
        // request then runs once the fetch succeeds, and a failed fetch reports through
        // errorRunnable.
        if (App.getInstance().getUserToken().length == 0 && App.getInstance().getAppToken().length == 0) {
            Networking.getAppToken(Runnable {
                updateVariableSpeedPumpRunnable.run()
            }, Runnable {
                errorRunnable?.run()
            })
            return
        }
        updateVariableSpeedPumpRunnable.run()
    }
}
