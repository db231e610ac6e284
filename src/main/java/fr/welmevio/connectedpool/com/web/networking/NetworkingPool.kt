/*
 * Sends pool-related requests to a remote server through Volley and folds the answers back into
 * local ConnectedPool, ConnectedGarden and Product objects. Most methods follow the same sequence:
 * check the user token held by App, build a request with WebConstants, attach an Authorization
 * header and a JSON body, then hand the request to App's queue. Results arrive later in a success
 * listener, which treats any "err" key as a failure, or in an error listener. On success the
 * listener decodes into the model objects, saves them through DataManager and then runs the
 * caller's success Runnable. removePool is the exception: it suspends and returns a Result instead
 * of taking Runnables.
 */
package fr.welmevio.connectedpool.com.web.networking

import android.graphics.Bitmap
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
object NetworkingPool : Networking() {

    /**
     * Used as the log tag by removePool; it comes from the object's runtime class name.
     */
    private val TAG = javaClass.simpleName

    /**
     * Sends the pool's id, address and coordinates, then copies back only the location fields from
     * the answer, so any other field in the response leaves the caller's pool untouched.
     */
    fun updateIJCLocation(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // An empty token returns without running either Runnable, so the caller gets no callback
        // at all.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        // Uses the same request type as updateConnectedPool; the two differ in the body they send
        // and in how much of the answer they keep.
        val request = WebConstants.createWebRequest(WebConstants.typeUpdatePool,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    // Decoding into a throwaway pool lets only locationLabel, latitude and
                    // longitude reach the caller's object; a full jsonIJCDecode on connectedPool
                    // would overwrite every field the server returns.
                    val poool = ConnectedPool()
                    poool.jsonIJCDecode(data)
                    connectedPool.locationLabel = poool.locationLabel
                    connectedPool.latitude = poool.latitude
                    connectedPool.longitude = poool.longitude
                    // The pool is saved before successRunnable runs, so the callback can rely on
                    // the stored copy being current.
                    DataManager.getInstance().saveConnectedPool(connectedPool)

                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        // The token is sent as the header value unchanged; no scheme prefix is added here.
        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val json = JSONObject()
        // If one put throws, the keys after it are skipped and the partly filled object is still
        // sent.
        try {
            json.put("id", connectedPool.remoteIdentifier)
            json.put("address", connectedPool.locationLabel)
            json.put("latitude", connectedPool.latitude)
            json.put("longitude", connectedPool.longitude)
        } catch (e: JSONException) {
        }

        request.addParams(json)

        // The call returns at once; the listeners above run when the queue delivers the answer.
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Remove a pool in IJC Core Server
     *
     * @param connectedPoolId the identifier of the pool
     */
    suspend fun removePool(connectedPoolId: String): Result<Unit> =
            withContext(Dispatchers.IO) {
                // A null token fails with AuthFailureError without touching the network; an empty
                // token is not checked here and is sent as it is.
                val userToken = App.getInstance().userToken ?: return@withContext Result.failure(AuthFailureError())

                // The coroutine stays suspended until one of the two listeners calls resume;
                // suspendCoroutine is not cancellable, so cancelling the caller does not cancel
                // the queued request.
                return@withContext suspendCoroutine { continuation ->
                    val request = WebConstants.createWebRequest(WebConstants.typeRemovePool,
                            Response.Listener<JSONObject> { response ->
                                response.optJSONObject("err")?.optString("code", "")?.let {
                                    // An "err" object turns its "code" into the failure message,
                                    // e.g. {"err":{"code":"notFound"}} fails with "notFound"; if
                                    // "err" is not an object, optJSONObject gives null and the
                                    // check falls through to the "code" test below.
                                    continuation.resume(Result.failure(Throwable(it)))
                                    // Leaving the listener here matters: a continuation may be
                                    // resumed only once, and a second resume would throw.
                                    return@Listener
                                }
                                try {
                                    Log.i(TAG, "/removePool response=$response")
                                    val messageCode = response.optString("code")
                                    // Only the exact code "ok" counts as success;
                                    // {"code":"denied"} fails with "denied", and a missing code
                                    // fails with an empty message.
                                    if (messageCode == "ok") {
                                        continuation.resume(Result.success(Unit))
                                    } else {
                                        continuation.resume(Result.failure(Throwable(messageCode)))
                                    }
                                } catch (e: Exception) {
                                    continuation.resume(Result.failure(ServerError()))
                                }
                            },
                            Response.ErrorListener { error ->
                                Log.e(TAG, "/removePool error=${error.networkResponse}")
                                // The VolleyError itself becomes the failure, so callers can
                                // inspect its type; the network response is only logged.
                                continuation.resume(Result.failure(error))
                            }
                    )

                    // The header and the body both use the map overloads, so the body carries only
                    // the pool id.
                    request.addHeaders(mapOf("Authorization" to userToken))
                    request.addParams(mapOf("id" to connectedPoolId))
                    App.getInstance().addToRequestQueue(request)
                }
            }

    //region updateConnectedPool
    fun updateConnectedPool(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Encodes every field of the pool as the body; the overload below adds "id" before
        // sending.
        val json = JSONObject()
        connectedPool.jsonIJCEncode(json)
        this.updateConnectedPool(connectedPool, json, successRunnable, errorRunnable)
    }

    /**
     * Sends the given params plus "id", then decodes the whole answer into the caller's pool and
     * saves it. An empty token returns silently with no callback.
     */
    fun updateConnectedPool(connectedPool: ConnectedPool, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeUpdatePool,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    // Unlike updateIJCLocation, the answer is decoded straight into the caller's
                    // object, so every field the server returns overwrites the local value.
                    connectedPool.jsonIJCDecode(data)
                    DataManager.getInstance().saveConnectedPool(connectedPool)
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        try {
            // put writes into the caller's JSONObject, so the passed params gain an "id" entry. If
            // put or addParams throws, the exception is dropped and the request is still queued,
            // possibly without a body.
            params.put("id", connectedPool.remoteIdentifier)
            request.addParams(params)
        } catch (e: Exception) {
        }

        App.getInstance().addToRequestQueue(request)
    }
    //endregion

    fun addConnectedPoolToUser(connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // The body nests the encoded pool under "pool" and lets the inherited addUserToBody add
        // its own keys to the same object. An empty token returns silently.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeAddPoolToUser,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    // The answer is decoded into the same pool object that was encoded for the
                    // request, then saved.
                    connectedPool.jsonIJCDecode(data)
                    DataManager.getInstance().saveConnectedPool(connectedPool)
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val json = JSONObject()
        try {
            val poolJ = JSONObject()
            connectedPool.jsonIJCEncode(poolJ)
            json.put("pool", poolJ)
            addUserToBody(json)
        } catch (e: JSONException) {
        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    /** PROVIDES POOLS LIST IN ANSWER**/
    fun getConnectedPools(successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Unlike the update methods, a missing token reports through errorRunnable here.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            errorRunnable?.run()
            return
        }

        // Fetches the user record with its "pools" attribute filled in, then syncs the local pool
        // list against it: pools are added, updated or dropped.
        val request = WebConstants.createWebRequest(WebConstants.typeGetUser,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    // Holds the decoded pool objects from the answer; the removal pass below
                    // matches stored pools against them by remoteIdentifier.
                    val activeDeviceIds = ArrayList<ConnectedPool>()
                    val deletedDevices = ArrayList<ConnectedPool>()
                    // A missing or non-array "pools" skips the whole sync, leaving the local list
                    // as it was, and successRunnable still runs.
                    val poolsArray = data.optJSONArray("pools")
                    if (poolsArray != null) {
                        for (i in 0 until poolsArray.length()) {
                            val poolJSON = poolsArray.optJSONObject(i)
                            if (poolJSON != null) {
                                val id = poolJSON.optString("id")

                                // update or create pool
                                val pool = DataManager.getInstance().getConnectedPool(id) ?: ConnectedPool()

                                // The second lookup below uses the remoteIdentifier as set by this
                                // decode, and its result decides between adding and updating.
                                pool.jsonIJCDecode(poolJSON)

                                activeDeviceIds.add(pool)

                                //look for existing
                                val existingPool = DataManager.getInstance().getConnectedPool(pool.remoteIdentifier)

                                try {
                                    // A pool not yet stored is added only when the
                                    // multi-device-group feature is on or the user owns it.
                                    // Example: feature off, ownerIdentifier "u2", user id "u1"
                                    // gives no local copy, though the pool still sits in
                                    // activeDeviceIds.
                                    if (existingPool == null &&
                                            (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || pool.ownerIdentifier == App.getInstance().userJSON.getString("id"))) {
                                        DataManager.getInstance().addConnectedPoolToList(pool)
                                        DataManager.getInstance().saveConnectedPool(pool)
                                    } else if (existingPool != null) {
                                        // A pool already stored is updated whatever its owner;
                                        // copyFieldsTo moves the decoded values into the stored
                                        // instance, which is then saved.
                                        pool.copyFieldsTo(existingPool)
                                        DataManager.getInstance().saveConnectedPool(existingPool)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        //remove all devices that are not found in array of active devices
                        for (pool in DataManager.getInstance().connectedPoolsList) {
                            //look if the pool was found in the loop...
                            var remove = true
                            // A stored pool survives only if the answer has an entry with the same
                            // remoteIdentifier that also passes the feature-or-owner test.
                            // Example: feature off, pool A returned but owned by someone else
                            // gives remove = true.
                            for (poolN in activeDeviceIds) {
                                if (poolN.remoteIdentifier == pool.remoteIdentifier) {
                                    try {
                                        if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup) || poolN.ownerIdentifier == App.getInstance().userJSON.getString("id")) {
                                            remove = false
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            }

                            //...otherwise mark it for removal
                            if (remove) {
                                // The replacement is decided while scanning, before any pool is
                                // dropped, so the current selection never keeps pointing at a pool
                                // removed below.
                                val currentPool = App.getInstance().currentConnectedPool
                                if (currentPool?.remoteIdentifier == pool.remoteIdentifier) {
                                    // If the pool currently shown is being removed, the first pool
                                    // decoded from the response takes its place, or none if the
                                    // response has no pool.
                                    App.getInstance().currentConnectedPool = activeDeviceIds.firstOrNull()
                                }
                                deletedDevices.add(pool)
                            }
                        }

                        // Removal is deferred to this separate loop so connectedPoolsList is not
                        // changed while it is being iterated. Each pool is taken out of the
                        // in-memory list and deleted from storage.
                        for (poolDeviceToRemove in deletedDevices) {
                            DataManager.getInstance().connectedPoolsList.remove(poolDeviceToRemove)
                            DataManager.getInstance().dropConnectedPool(poolDeviceToRemove)

                        }
                    }
                    // Reached whenever the answer has no "err", including when it had no "pools"
                    // array.
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        // Asks the server to populate only the user's "pools" attribute.
        val json = JSONObject()
        try {
            val propsArray = JSONArray()
            propsArray.put("pools")
            json.put("attributesToPopulate", propsArray)
        } catch (e: JSONException) {
        }

        request.addParams(json)
        App.getInstance().addToRequestQueue(request)
    }

    /** PROVIDES POOL STATE IN ANSWER**/
    fun getConnectedPoolStatus(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // A missing token reports through errorRunnable, as in getConnectedPools.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            errorRunnable?.run()
            return
        }

        // Fetches one pool with its modules populated and spreads the answer over the pool, its
        // devices' inputs, weather and message fields, then announces the change on EventBus.
        val request = WebConstants.createWebRequest(WebConstants.typeGetPoolStatus,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    // The save happens before the input, weather and message updates below; this
                    // handler does not save again, so those values stay on the in-memory object
                    // only.
                    connectedPool.jsonIJCDecode(data)
                    DataManager.getInstance().saveConnectedPool(connectedPool)

                    //todo: save all inputs for every device
                    //* TEMPERATURE
                    //* PH
                    //* REDOX
                    //* PRESSURE


                    connectedPool.poolSensor?.let { poolSensor ->
                        val inputs = poolSensor.inputsData.mInputs
                        // TEMPERATURE
                        val temperatureInput = inputs[0]
                        // mInputs must hold at least three entries, read as temperature, pH and
                        // redox at 0, 1 and 2. Each reading comes either as
                        // {"value":24.5,"date":"..."}, which sets the value and the date, or as a
                        // bare number such as 24.5, which sets only the value. An absent key
                        // passes Int.MAX_VALUE to calculateRawValue.
                        if (data.optJSONObject("temperature") != null) {
                            // DATA IS RETURNED IN A JSON
                            // WITH THE VALUE AND THE DATE
                            temperatureInput.currentRawValue = temperatureInput.calculateRawValue(data.optJSONObject("temperature").optDouble("value", Int.MAX_VALUE.toDouble()))
                            temperatureInput.lastMeasureDate = data.optJSONObject("temperature").optString("date","")
                        } else {
                            // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                            temperatureInput.currentRawValue = temperatureInput.calculateRawValue(data.optDouble("temperature", Int.MAX_VALUE.toDouble()))
                        }

                        // PH
                        val phInput = inputs[1]
                        // Same two shapes as temperature; in the bare-number form lastMeasureDate
                        // keeps its previous value.
                        if (data.optJSONObject("ph") != null) {
                            // SAME CONDITION AS TEMPERATURE
                            phInput.currentRawValue = phInput.calculateRawValue(data.optJSONObject("ph").optDouble("value", Int.MAX_VALUE.toDouble()))
                            phInput.lastMeasureDate = data.optJSONObject("ph").optString("date","")
                        } else {
                            // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                            phInput.currentRawValue = phInput.calculateRawValue(data.optDouble("ph", Int.MAX_VALUE.toDouble()))
                        }

                        // REDOX
                        val redoxInput = inputs[2]
                        // Same two shapes again, read from the "redox" key.
                        if (data.optJSONObject("redox") != null) {
                            // SAME CONDITION AS TEMPERATURE
                            redoxInput.currentRawValue = redoxInput.calculateRawValue(data.optJSONObject("redox").optDouble("value", Int.MAX_VALUE.toDouble()))
                            redoxInput.lastMeasureDate = data.optJSONObject("redox").optString("date","")
                        } else {
                            // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                            redoxInput.currentRawValue = redoxInput.calculateRawValue(data.optDouble("redox", Int.MAX_VALUE.toDouble()))
                        }

                        // PRESSURE
                        val decision = poolSensor.manufacturerData.nbIn > 3
                        // A fourth input is read only when the sensor reports more than three
                        // inputs, e.g. nbIn 4 reads inputs[3] and nbIn 3 skips this block.
                        if (decision) {

                            //there is a flow switch or a pressure sensor as input
                            val flowInput = inputs[3]

                            //depending on his type we will check the right name of json return
                            when (flowInput.type) {
                                // A pressure sensor takes its reading from the "pressure" key.
                                Input.SensorType.pressureSensor -> {
                                    if (data.optJSONObject("pressure") != null) {
                                        // SAME CONDITION AS TEMPERATURE
                                        flowInput.currentRawValue = flowInput.calculateRawValue(data.optJSONObject("pressure").optDouble("value", Int.MAX_VALUE.toDouble()))
                                        flowInput.lastMeasureDate = data.optJSONObject("pressure").optString("date","")
                                    } else {
                                        // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                                        flowInput.currentRawValue = flowInput.calculateRawValue(data.optDouble("pressure", Int.MAX_VALUE.toDouble()))
                                    }
                                }

                                // Both flow switch variants read the "flow" key; any other input
                                // type is left unchanged.
                                Input.SensorType.flowswitch_NO, Input.SensorType.flowswitch_NC -> {
                                    if (data.optJSONObject("flow") != null) {
                                        // SAME CONDITION AS TEMPERATURE
                                        flowInput.currentRawValue = flowInput.calculateRawValue(data.optJSONObject("flow").optDouble("value", Int.MAX_VALUE.toDouble()))
                                        flowInput.lastMeasureDate = data.optJSONObject("flow").optString("date","")
                                    } else {
                                        // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                                        flowInput.currentRawValue = flowInput.calculateRawValue(data.optDouble("flow", Int.MAX_VALUE.toDouble()))
                                    }
                                }
                                else -> {}
                            }
                        }
                    }

                    // Everything up to the end of this block runs only when the pool has a
                    // gateway: pressure analyzer, pool controller, water level regulator,
                    // correction protocol, water state and protocol delay.
                    connectedPool.gateway?.let { _ ->

                        connectedPool.pressureAnalyzer?.let { pressureAnalyzer ->
                            //PRESSURE
                            val pressureInput = pressureAnalyzer.inputsData.mInputs[0]
                            // Reads the same "pressure" key as the pool sensor's fourth input, so
                            // both inputs can receive the same value from one answer.
                            if (data.optJSONObject("pressure") != null) {
                                // SAME CONDITION AS TEMPERATURE
                                pressureInput.currentRawValue = pressureInput.calculateRawValue(data.optJSONObject("pressure").optDouble("value", Int.MAX_VALUE.toDouble()))
                                pressureInput.lastMeasureDate = data.optJSONObject("pressure").optString("date", "")
                            } else {
                                // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                                pressureInput.currentRawValue = pressureInput.calculateRawValue(data.optDouble("pressure", Int.MAX_VALUE.toDouble()))
                            }
                        }

                        // inputsData is nullable on the controller, so a controller without it
                        // gets no temperature, shutter or filtration update.
                        connectedPool.poolController?.let { poolController ->
                            poolController.inputsData?.let { inputsData ->
                                val inputs = inputsData.mInputs

                                //TEMPERATURE
                                val temperatureInput = inputs[0]
                                // Uses the same "temperature" key and the same two shapes as the
                                // pool sensor above.
                                if (data.optJSONObject("temperature") != null) {
                                    // DATA IS RETURNED IN A JSON
                                    // WITH THE VALUE AND THE DATE
                                    temperatureInput.currentRawValue = temperatureInput.calculateRawValue(data.optJSONObject("temperature").optDouble("value", Int.MAX_VALUE.toDouble()))
                                    temperatureInput.lastMeasureDate = data.optJSONObject("temperature").optString("date", "")
                                } else {
                                    // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                                    temperatureInput.currentRawValue = temperatureInput.calculateRawValue(data.optDouble("temperature", Int.MAX_VALUE.toDouble()))
                                }

                                // The shutter at index 1 is read only for the four listed
                                // manufacturer types, and only in bare-number form; the other
                                // types skip it.
                                when (poolController.manufacturerData.type) {
                                    CtesWFBL.MTYPE_LRPC_EU, CtesWFBL.MTYPE_LRMPC_EU, CtesWFBL.MTYPE_LRPC_VS_EU, CtesWFBL.MTYPE_LRPC_VS2_EU -> {

                                        //SHUTTER
                                        //TODO: VERIFY IF THE SHUTTER IS AT 0 WE CANNOT TRUST THAT DATA!!
                                        val shutterInput = inputs[1]

                                        shutterInput.currentRawValue = shutterInput.calculateRawValue(data.optDouble("shutterState", Int.MAX_VALUE.toDouble()))

                                    }
                                }

                                // "filtrationTemperature" takes precedence over
                                // "maxTemperatureTheDayBefore"; Int.MAX_VALUE marks that neither
                                // gave a number. Example: only {"maxTemperatureTheDayBefore":27}
                                // sets maxDailyTemperature to 27.0.
                                var filtrationTemperature = Int.MAX_VALUE.toDouble()
                                if (data.has("filtrationTemperature")) {
                                    filtrationTemperature = data.optDouble("filtrationTemperature", Int.MAX_VALUE.toDouble())

                                } else if (data.has("maxTemperatureTheDayBefore")) {
                                    filtrationTemperature = data.optDouble("maxTemperatureTheDayBefore", Int.MAX_VALUE.toDouble())

                                }
                                // When the key exists but holds no number, optDouble returns the
                                // fallback, so maxDailyTemperature keeps its previous value.
                                if (filtrationTemperature != Int.MAX_VALUE.toDouble()) {
                                    poolController.poolProgramming.maxDailyTemperature = filtrationTemperature

                                }
                            }
                        }

                        // The reading goes to the first input of a generic TOR type; if none
                        // exists, the "waterLevel" value is ignored in both shapes.
                        connectedPool.waterLevelRegulator?.let { waterLevelRegulator ->
                            val inputs = waterLevelRegulator.inputsData.mInputs

                            val genericTORInput = inputs.find { it.type ==
                                    Input.SensorType.genericTor_NC ||
                                    it.type == Input.SensorType.genericTor_NO }

                            // Same object-or-number handling as temperature, read from the
                            // "waterLevel" key.
                            if (data.optJSONObject("waterLevel") != null) {
                                // SAME CONDITION AS TEMPERATURE
                                genericTORInput?.let {
                                    it.currentRawValue = it.calculateRawValue(data.optJSONObject("waterLevel").optDouble("value", Int.MAX_VALUE.toDouble()))
                                    it.lastMeasureDate = data.optJSONObject("waterLevel").optString("date", "")
                                }
                            } else {
                                // SIDE CASE: IF DATA RETURNED AS A SIMPLE VALUE
                                genericTORInput?.let {
                                    it.currentRawValue = it.calculateRawValue(data.optDouble("waterLevel", Int.MAX_VALUE.toDouble()))
                                }
                            }
                        }


                        //CURRENT USED WATER CHEMISTRY CORRECTION PROTOCOL is saved inside connected Pool
                        connectedPool.waterChemistryCorrectionProtocol = data.optJSONObject("waterChemistryCorrectionProtocol")

                        //WATER STATE
                        connectedPool.waterState = data.optJSONObject("waterState")

                        // Parsed from the same string that is stored below when the date lies
                        // ahead.
                        val protocolDelayDate = WFBLUtils.getDateMillis(data.optString("preventWaterChemistryCorrectionProtocolTriggering", ""))
                        val calendarNow = Calendar.getInstance()

                        if (calendarNow.timeInMillis < protocolDelayDate) {
                            connectedPool.protocolDelayDate = data.optString("preventWaterChemistryCorrectionProtocolTriggering", "")

                        } else {
                            connectedPool.protocolDelayDate = ""

                        }
                    }

                    //WEATHER PART

                    //"dailyWeatherForecast":{"Code":"02D","Description":"Rares passages nuageux","Temperature":18.1}
                    val weatherTodayJSON = data.optJSONObject("dailyWeatherForecast")
                    // The forecast is overwritten on each call, so an answer without
                    // "dailyWeatherForecast" clears the previous one.
                    if (weatherTodayJSON != null) {
                        connectedPool.dailyWeather = weatherTodayJSON
                    } else {
                        connectedPool.dailyWeather = null
                    }

                    // Same replace-or-clear rule for the weekly forecast.
                    val weatherForecastFourDaysJSON = data.optJSONObject("weeklyWeatherForecast")
                    if (weatherForecastFourDaysJSON != null) {
                        connectedPool.weeklyWeather = weatherForecastFourDaysJSON
                    } else {
                        connectedPool.weeklyWeather = null
                    }

                    //Hourly weather: only the first forecast is kept
                    val hourlyWeatherJSON = data.optJSONObject("hourlyWeatherForecast")
                    // Hourly data can come as an object holding an "HourlyForecasts" array or as a
                    // bare array; in both cases only element 0 is kept, and a missing or empty
                    // array stores null.
                    if (hourlyWeatherJSON != null) {
                        val hourlyWeatherArray = hourlyWeatherJSON.optJSONArray("HourlyForecasts")

                        connectedPool.hourlyWeather = if (hourlyWeatherArray != null && hourlyWeatherArray.length() > 0) hourlyWeatherArray.optJSONObject(0) else null

                    } else {
                        val hourlyWeatherArray = data.optJSONArray("hourlyWeatherForecast")

                        connectedPool.hourlyWeather = if (hourlyWeatherArray != null && hourlyWeatherArray.length() > 0) hourlyWeatherArray.optJSONObject(0) else null

                    }

                    //si timestamp du jour actuel < valeur de 'preventWaterChemistryCorrectionProtocolTriggering' alors chargement de la date de délai
                    val protocolDelayDate = WFBLUtils.getDateMillis(data.optString("preventWaterChemistryCorrectionProtocolTriggering", ""))
                    val calendarNow = Calendar.getInstance()

                    // The delay string is kept only while it lies in the future: a date an hour
                    // ahead is stored as is, while a current or past timestamp stores an empty
                    // string.
                    if (calendarNow.timeInMillis < protocolDelayDate) {
                        connectedPool.protocolDelayDate = data.optString("preventWaterChemistryCorrectionProtocolTriggering", "")

                    } else {
                        connectedPool.protocolDelayDate = ""

                    }

                    // Unlike the weather fields, documents, professional and agency are replaced
                    // only when present, so an answer without them keeps the old values.
                    val documentsJSON = data.optJSONObject("documents")
                    if (documentsJSON != null) {
                        connectedPool.documents = documentsJSON

                    }

                    // org.json's optString returns an empty string for a missing key, never null,
                    // so message is always assigned and becomes empty when absent; the same holds
                    // for messageCreatedAt.
                    val message = data.optString("message")
                    if (message != null) {
                        connectedPool.message = message

                    }

                    val messageCreatedAt = data.optString("messageCreatedAt")
                    if (messageCreatedAt != null) {
                        connectedPool.messageCreatedDate = messageCreatedAt

                    }

                    val professional = data.optJSONObject("professional")
                    if (professional != null) {
                        connectedPool.professionalJSON = professional

                    }

                    val agency = data.optJSONObject("agency")
                    if (agency != null) {
                        connectedPool.agencyJSON = agency

                    }

                    try {
                        // Logs the protocol pretty-printed with an indent of 4 at error level;
                        // toString(4) can throw JSONException, hence the catch.
                        Log.e("waterChemistryCorrectionProtocol", if (data.optJSONObject("waterChemistryCorrectionProtocol") != null) data.optJSONObject("waterChemistryCorrectionProtocol").toString(4) else "null")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The event is posted after every field is set, so subscribers see the
                    // complete update, and before successRunnable runs.
                    EventBus.getDefault().post(ConnectedPoolEvent(connectedPool, ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE))
                    successRunnable?.run()

                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        // Sends the pool id and asks for the "modules" attribute to be populated.
        val json = JSONObject()
        try {
            json.put("id", connectedPool.remoteIdentifier)
            val propsArray = JSONArray()
            propsArray.put("modules")
            json.put("attributesToPopulate", propsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Links a device to a pool by sending the device's idIJC and the pool's id. Success changes no
     * local state, and an empty token returns without any callback.
     */
    fun addModuleToPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeAddModuleToPool,
                { data: JSONObject ->

                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                },
                { error: VolleyError? ->
                    //error
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val json = JSONObject()
        try {
            json.put("module", device.manufacturerData.idIJC)
            json.put("pool", connectedPool.remoteIdentifier)
        } catch (e: JSONException) {
        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Same body as addModuleToPool under the removal request type; success leaves local objects
     * unchanged, and an empty token returns silently.
     */
    fun removeModuleFromPool(device: Product, connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeRemoveModuleFromPool,
                { data: JSONObject ->

                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                },
                { error: VolleyError? ->
                    //error
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val json = JSONObject()
        try {
            json.put("module", device.manufacturerData.idIJC)
            json.put("pool", connectedPool.remoteIdentifier)
        } catch (e: JSONException) {
        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Has no token check and sends no body; the whole answer is handed to DataManager to store.
     */
    fun getTemperatureSchedulesPresets(successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = WebConstants.createWebRequest(WebConstants.typeGetTemperatureSchedulesPresets,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    DataManager.getInstance().saveTemperatureSchedulePresets(data)
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        App.getInstance().addToRequestQueue(request)
    }

    /***** CONNECTED GARDEN ******/
    fun addConnectedPoolToConnectedGarden(connectedPool: ConnectedPool, connectedGarden: ConnectedGarden, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // An empty token returns silently.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeAddPoolToGarden,
                { data: JSONObject ->

                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    // The pool id is appended to the garden's list only after the server confirms,
                    // then the garden is saved.
                    connectedGarden.connectedPoolRemoteIdentifiers.add(connectedPool.remoteIdentifier)
                    DataManager.getInstance().saveConnectedGarden(connectedGarden)
                    successRunnable?.run()
                },
                { error: VolleyError? ->
                    //error
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        val json = JSONObject()
        try {
            json.put("pool", connectedPool.remoteIdentifier)
            json.put("garden", connectedGarden.remoteIdentifier)

        } catch (e: JSONException) {
        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Uploads the bitmap as a multipart POST to "<baseUrl>/api/pools/<id>/image", e.g. id "abc"
     * gives ".../api/pools/abc/image", in a part named "image" typed image/jpeg. No token check is
     * made.
     */
    fun sendConnectedPoolCustomPhoto(connectedPool: ConnectedPool, bitmap: Bitmap?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = WebConstants.createMultiPartRequest(Request.Method.POST,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/" + connectedPool.remoteIdentifier + "/image",
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        errorRunnable?.run()
                        return@createMultiPartRequest
                    }
                    try {
                        // A missing "url" is logged and customPhotoUrl keeps its old value, yet
                        // successRunnable still runs.
                        connectedPool.customPhotoUrl = data.getString("url")
                        DataManager.getInstance().saveConnectedPool(connectedPool)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        request.setFile("image", bitmap, "image/jpeg")
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Sends DELETE to the same image path as the upload, then clears customPhotoUrl and saves the
     * pool.
     */
    fun deleteConnectedPoolCustomPhoto(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = WebConstants.createWebRequest(Request.Method.DELETE,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/" + connectedPool.remoteIdentifier + "/image",
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    connectedPool.customPhotoUrl = null
                    DataManager.getInstance().saveConnectedPool(connectedPool)

                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    //region CHLORE STABILISE & not STABILISE
    fun reinitChlorineRegularTreatment(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Posts the caller's params unchanged to this path; nothing local changes on success, and
        // no token check is made.
        val request = WebConstants.createWebRequest(Request.Method.POST,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/reinitChlorineRegularTreatment",
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    //region ANTI GEL
    fun setFrostFreeState(device: Product?, isFrostFreeEnabled: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // A null device or one without idIJC fails before the token check, so no request is built.
        if (device == null || device.manufacturerData.idIJC.isEmpty()) {
            errorRunnable?.run()
            return
        }

        if (App.getInstance().userToken.isEmpty()) {
            //error
            errorRunnable?.run()
            return
        }

        val request = WebConstants.createWebRequest(WebConstants.typeUpdateModule,
                { data: JSONObject ->

                    if (data.opt("err") != null) {
                        //error
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    // The flag changes on the device only after the server confirms; it is not
                    // saved through DataManager here.
                    device.generalData.isFrostFreeEnabled = isFrostFreeEnabled
                    successRunnable?.run()
                },
                { error: VolleyError? ->
                    //error
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)

        // The body nests the change as {"module":{"id":..., "isFrostFreeEnabled":...}}.
        val json = JSONObject()
        try {
            val module = JSONObject()
            module.put("id", device.manufacturerData.idIJC)
            module.put("isFrostFreeEnabled", isFrostFreeEnabled)
            json.put("module", module)
        } catch (e: JSONException) {

        }

        request.addParams(json)

        App.getInstance().addToRequestQueue(request)
    }

    //region PH
    fun reportPHCanReplacement(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Both pH actions send only the pool id; they differ just in the request type handed to
        // sendPoolAction.
        sendPoolAction(77, connectedPool, successRunnable, errorRunnable)
    }

    fun restartAutomaticPHRegulation(connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        sendPoolAction(78, connectedPool, successRunnable, errorRunnable)
    }

    /**
     * Posts {"id": poolId} to the type's path. The answer carries only "err" on failure.
     */
    private fun sendPoolAction(type: Int, connectedPool: ConnectedPool, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // A missing token reports through errorRunnable before any request is built.
        if (App.getInstance().userToken.isEmpty()) {
            //error
            errorRunnable?.run()
            return
        }

        // The raw type number goes to the same createWebRequest overload that the other methods
        // call with WebConstants type constants.
        val request = WebConstants.createWebRequest(type,
                { data: JSONObject ->
                    if (data.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                },
                { error ->
                    errorRunnable?.run()
                })

        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        request.addParams(mapOf("id" to connectedPool.remoteIdentifier))
        App.getInstance().addToRequestQueue(request)
    }

}
