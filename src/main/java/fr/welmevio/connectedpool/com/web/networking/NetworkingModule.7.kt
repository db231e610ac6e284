package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.ControllerInformationActivity
import fr.welmevio.connectedpool.activities.HelpBlActivity
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity
import fr.welmevio.connectedpool.activities.StepByStepPoolGuardSetupActivity
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject

/**
 * Every call builds a request from a numeric id passed to WebConstants.createWebRequest and queues
 * it through App; results come back through Runnable callbacks or a suspended Result.
 */
object NetworkingModule : Networking() {

    /**
     * The params are sent as given; updateIJCInputThresholds uses the same request id but wraps
     * its fields under "input".
     */
    fun updateIJCInput(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = WebConstants.createWebRequest(
            35,
            { json ->
                run {
                    // opt returns JSONObject.NULL for an explicit "err": null, so any "err" key,
                    // even a null one, is treated as a failure.
                    if (json.opt("err") != null) {
                        errorRunnable?.run()
                        // This leaves only the listener lambda, so successRunnable is skipped.
                        return@createWebRequest
                    }
                    successRunnable?.run()
                }
            }
        ) { volleyError ->
            run {
                errorRunnable?.run()
            }
        }
        request.addParams(params)
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    suspend fun updateSensorsConfigurationPresets(
    ): Result<Unit> {
        // An app token is fetched only when neither token exists; a failed fetch is returned as is
        // and no request is sent.
        if (App.getInstance().userToken.isEmpty()) {
            if (App.getInstance().appToken.isEmpty()) {
                val tokenResult = getAppToken()
                tokenResult.exceptionOrNull()?.let {
                    return Result.failure(it)
                }
            }
        }

        // Each listener path resumes exactly once, as suspendCoroutine requires; a second resume
        // would throw.
        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                42,
                Response.Listener<JSONObject> { json ->
                    if (json.opt("err") != null) {
                        cont.resume(Result.failure(Exception(json.opt("err").toString())))
                        return@Listener
                    }
                    DataManager.getInstance().saveSensorsConfigurationPresets(json)
                    cont.resume(Result.success(Unit))
                },
                Response.ErrorListener { volleyError ->
                    cont.resume(Result.failure(volleyError))
                }
            )
            // The token is read after the optional fetch, so a user token wins and the app token
            // is the fallback.
            var token = App.getInstance().userToken
            if (token.isEmpty()) {
                token = App.getInstance().appToken
            }
            request.addHeaders(mapOf("Authorization" to token))
            App.getInstance().addToRequestQueue(request)
        }
    }

    fun updateSensorsConfigurationPresets(
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // The request is wrapped so it can run either at once or after getAppToken succeeds; the
        // header is chosen inside, when it runs, not when it is built.
        Runnable {
            run {
                val request = WebConstants.createWebRequest(
                    42,
                    { json ->
                        run {
                            if (json.opt("err") != null) {
                                errorRunnable?.run()
                                return@createWebRequest
                            }
                            DataManager.getInstance().saveSensorsConfigurationPresets(json)
                            successRunnable?.run()
                        }
                    }
                ) { volleyError ->
                    run {
                        errorRunnable?.run()
                    }
                }
                val headers = mutableMapOf<String, String>()
                headers["Authorization"] =
                    if (App.getInstance().userToken.isEmpty()) App.getInstance().appToken else App.getInstance().userToken
                request.addHeaders(headers)
                App.getInstance().addToRequestQueue(request)
            }
        }.let {
            if (App.getInstance().userToken.isEmpty()) {
                if (App.getInstance().appToken.isEmpty()) {
                    // The request runs only if the token fetch succeeds; otherwise only
                    // errorRunnable is called.
                    getAppToken(
                        successRunnable = {
                            it.run()
                        },
                        errorRunnable = {
                            errorRunnable?.run()
                        }
                    )
                } else {
                    it.run()
                }
            } else {
                it.run()
            }
        }
    }

    suspend fun resetSensorData(
        input: Input
    ): Result<Unit> {
        // Reset accepts only a user token; with none, it fails with TokenInvalidException before
        // anything is sent.
        if (App.getInstance().userToken.isEmpty())
            return Result.failure(NetworkingException.TokenInvalidException)
        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                34,
                Response.Listener<JSONObject> { json ->
                    if (json.opt("err") != null) {
                        cont.resume(Result.failure(Exception(json.opt("err").toString())))
                        return@Listener
                    }
                    cont.resume(Result.success(Unit))
                },
                Response.ErrorListener { volleyError ->
                    cont.resume(Result.failure(volleyError))
                }
            )
            request.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            addParams(request, mapOf("id" to input.id))
            App.getInstance().addToRequestQueue(request)
        }
    }

    fun resetSensorData(
        input: Input,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Same rule as the suspend version: without a user token, errorRunnable runs and nothing
        // is sent.
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        val request = WebConstants.createWebRequest(
            34,
            { json ->
                run {
                    if (json.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                }
            }
        ) { volleyError ->
            run {
                errorRunnable?.run()
            }
        }
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("id", input.id)
        } catch (ignored: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    suspend fun getInstallationGuideURL(
        activity: BaseActivity,
        platformType: String
    ): Result<Unit> {
        if (App.getInstance().userToken.isEmpty())
            return Result.failure(NetworkingException.TokenInvalidException)
        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                37,
                Response.Listener<JSONObject> { json ->
                    if (json.opt("err") != null) {
                        cont.resume(Result.failure(Exception(json.opt("err").toString())))
                        return@Listener
                    }
                    // The server sends the text "null" when no guide exists
                    val url = try {
                        // A missing "url" key throws JSONException and is treated like the "null"
                        // text, leaving the URL null.
                        json.getString("url").takeIf { it != "null" }
                    } catch (e: JSONException) {
                        null
                    }
                    // Activities other than these four are left untouched, but the call still
                    // succeeds.
                    when (activity) {
                        is StepByStepControllerSetupActivity -> activity.installationGuideURL = url
                        is HelpBlActivity -> activity.installationGuideURL = url
                        is ControllerInformationActivity -> activity.installationGuideURL = url
                        is StepByStepPoolGuardSetupActivity -> activity.installationGuideURL = url
                    }
                    cont.resume(Result.success(Unit))
                },
                Response.ErrorListener { volleyError ->
                    cont.resume(Result.failure(volleyError))
                }
            )
            var token = App.getInstance().userToken
            if (token.isEmpty()) {
                token = App.getInstance().appToken
            }
            request.addHeaders(mapOf("Authorization" to token))
            addParams(request, mapOf("documentType" to "installation-guide", "product-type" to platformType))
            App.getInstance().addToRequestQueue(request)
        }
    }

    fun getInstallationGuideURL(
        activity: BaseActivity?,
        platformType: String?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Unlike the suspend version, this one also works with only an app token, fetching one
        // when both are empty.
        Runnable {
            run {
                installationGuideUrlRequest(platformType, errorRunnable, activity, successRunnable)
            }
        }.let {
            if (App.getInstance().userToken.isEmpty()) {
                if (App.getInstance().appToken.isEmpty()) {
                    getAppToken(
                        successRunnable = {
                            it.run()
                        },
                        errorRunnable = {
                            errorRunnable?.run()
                        }
                    )
                } else {
                    it.run()
                }
            } else {
                it.run()
            }
        }
    }

    private fun installationGuideUrlRequest(
        platformType: String?,
        errorRunnable: Runnable?,
        activity: BaseActivity?,
        successRunnable: Runnable?
    ) {
        val request = WebConstants.createWebRequest(
            37,
            { json ->
                run {
                    if (json.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    if (activity is StepByStepControllerSetupActivity) {
                        try {
                            activity.installationGuideURL = json.getString("url")
                            // The server's "null" text is turned back into a real null.
                            if (activity.installationGuideURL == "null")
                                activity.installationGuideURL = null
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else if (activity is HelpBlActivity) {
                        try {
                            activity.installationGuideURL = json.getString("url")
                            if (activity.installationGuideURL == "null")
                                activity.installationGuideURL = null
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else if (activity is ControllerInformationActivity) {
                        try {
                            activity.installationGuideURL = json.getString("url")
                            if (activity.installationGuideURL == "null")
                                activity.installationGuideURL = null
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else if (activity is StepByStepPoolGuardSetupActivity) {
                        try {
                            activity.installationGuideURL = json.getString("url")
                            if (activity.installationGuideURL == "null")
                                activity.installationGuideURL = null
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    // Success is reported even when "url" could not be read or the activity type
                    // matched none of the branches.
                    successRunnable?.run()
                }
            }
        ) { volleyError ->
            run {
                errorRunnable?.run()
            }
        }
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] =
            if (App.getInstance().userToken.isEmpty()) App.getInstance().appToken else App.getInstance().userToken
        request.addHeaders(headers)
        val params = JSONObject()
        try {
            params.put("documentType", "installation-guide")
            params.put("product-type", platformType)
        } catch (ignored: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun updateIJCInputThresholds(
        deviceCache: Product,
        inputIndex: Int,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Without a user token this returns at once and neither callback runs.
        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            return
        }
        val request = WebConstants.createWebRequest(
            35,
            { json ->
                updateIJCInputThresholdsLambda(
                    errorRunnable,
                    deviceCache,
                    inputIndex,
                    successRunnable,
                    json
                )
            }
        ) { volleyError ->
            run {
                errorRunnable?.run()
            }
        }
        val mpaParams = JSONObject()
        val inputRequest = JSONObject()
        // inputIndex must select an existing input; a bad index throws here, before any request is
        // queued.
        val input = deviceCache.inputsData.mInputs[inputIndex]
        try {
            inputRequest.put("id", input.id)
            // Int.MAX_VALUE marks a threshold that is not set
            inputRequest.put(
                "lowThreshold",
                if (input.lowThreshold == Int.MAX_VALUE.toDouble()) JSONObject.NULL else input.lowThreshold
            )
            // As with lowThreshold, Int.MAX_VALUE is sent as JSON null.
            inputRequest.put(
                "highThreshold",
                if (input.highThreshold == Int.MAX_VALUE.toDouble()) JSONObject.NULL else input.highThreshold
            )
            inputRequest.put("pushAlert", input.pushNotificationAlert)
            // The input fields go under an "input" key; if any put throws, the request is still
            // sent with whatever was built.
            mpaParams.put("input", inputRequest)
        } catch (ignored: JSONException) {
        }
        request.addParams(mpaParams)
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }
}
