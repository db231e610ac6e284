/*
 * Keeps connected gardens, their pools and their modules in step between the local store and a
 * backend, using queued web requests. Each public function builds a request with
 * WebConstants.createWebRequest, sets the user token as the Authorization header, adds a JSON body
 * where needed, and hands the request to App's queue, so the response callback runs later. On
 * success the callbacks decode the reply into ConnectedGarden or ConnectedPool objects, persist
 * them through DataManager, and then run the caller's success Runnable. A reply holding an "err"
 * key, or a transport error, runs the error Runnable instead. The functions read shared state from
 * App (token, current user, current garden and pool, user JSON) and from DataManager's lists, and
 * the two fetch callbacks also change that state.
 */
package fr.welmevio.connectedpool.com.web.networking

import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool

import java.util.ArrayList
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; every call reads the token and user data from App when it runs, so
 * each request uses the values current at that moment.
 */
object NetworkingGarden {

    /**
     * Sends the garden's address and coordinates, and on success takes back only the server's
     * label, latitude and longitude. When no user token is set it returns at once and runs neither
     * callback.
     */
    fun updateIJCLocation(connectedGarden: ConnectedGarden, successRunnable: Runnable? = null,
                           errorRunnable: Runnable? = null) {
        if (App.getInstance().userToken.isEmpty()) {
            return
        }

        val subclassWebRequest = WebConstants.createWebRequest(
                WebConstants.typeUpdateGarden,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    } else {
                        // The reply is decoded into a throwaway garden so that only the three
                        // location fields reach the caller's object, and any other field in the
                        // reply is left out.
                        val newConnectedGarden = ConnectedGarden()
                        newConnectedGarden.jsonIJCDecode(response)
                        connectedGarden.locationLabel = newConnectedGarden.locationLabel
                        connectedGarden.latitude = newConnectedGarden.latitude
                        connectedGarden.longitude = newConnectedGarden.longitude
                        DataManager.getInstance().saveConnectedGarden(connectedGarden)
                        successRunnable?.run()
                    }
                },
                { error -> errorRunnable?.run() })

        val subclassWebRequestHeaders = HashMap<String, String>()
        // The header value is the token exactly as App stores it, with nothing added to it here.
        subclassWebRequestHeaders["Authorization"] = App.getInstance().userToken
        subclassWebRequest.addHeaders(subclassWebRequestHeaders)

        // If one of these puts fails, the request is still queued with only the keys that were put
        // before the failure.
        val json = JSONObject()
        try {
            json.put("id", connectedGarden.remoteIdentifier)
            json.put("address", connectedGarden.locationLabel)
            json.put("latitude", connectedGarden.latitude)
            json.put("longitude", connectedGarden.longitude)
        } catch (e: JSONException) {
            // ignore exception
        }

        subclassWebRequest.addParams(json)
        App.getInstance().addToRequestQueue(subclassWebRequest)
    }

    /**
     * Shorthand that sends the whole encoded garden and passes no callbacks.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden) {
        updateConnectedGarden(connectedGarden, null, null)
    }

    /**
     * Encodes every field that the garden's jsonIJCEncode writes into a fresh object, then hands
     * it to the overload below.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden,
                               successRunnable: Runnable?, errorRunnable: Runnable?) {
        val json = JSONObject()
        connectedGarden.jsonIJCEncode(json)
        updateConnectedGarden(connectedGarden, json, successRunnable, errorRunnable)
    }

    /**
     * Sends params as the update body and decodes the full reply back into the caller's garden.
     * When the token is empty it returns silently, without running either callback.
     */
    fun updateConnectedGarden(connectedGarden: ConnectedGarden, params: JSONObject,
                               successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            return
        }

        val subclassWebRequest = WebConstants.createWebRequest(
                WebConstants.typeUpdateGarden,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    } else {
                        // Unlike updateIJCLocation, the whole reply is decoded straight into the
                        // caller's garden, so every field the reply carries overwrites the local
                        // value before the save.
                        connectedGarden.jsonIJCDecode(response)
                        DataManager.getInstance().saveConnectedGarden(connectedGarden)
                        successRunnable?.run()
                    }
                },
                { error -> errorRunnable?.run() })

        val subclassWebRequestHeaders = HashMap<String, String>()
        subclassWebRequestHeaders["Authorization"] = App.getInstance().userToken
        subclassWebRequest.addHeaders(subclassWebRequestHeaders)

        // "id" is written into the caller's own params object and replaces any "id" already there.
        // If that put throws, addParams is skipped and the request is queued with no body.
        try {
            params.put("id", connectedGarden.remoteIdentifier)
            subclassWebRequest.addParams(params)
        } catch (e: Exception) {

        }

        App.getInstance().addToRequestQueue(subclassWebRequest)
    }

    /**
     * Links the garden to a user with the body {"garden": encoded garden, "user": currentUserId}.
     * When no token is set it returns silently, without running either callback.
     */
    fun addConnectedGardenToUser(connectedGarden: ConnectedGarden, successRunnable: Runnable? = null,
                                  errorRunnable: Runnable? = null) {
        if (App.getInstance().userToken.isEmpty()) {
            return
        }

        val subclassWebRequest = WebConstants.createWebRequest(
                WebConstants.typeAddGardenToUser,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    } else {
                        // Whatever fields the reply holds overwrite the caller's garden before it
                        // is saved.
                        connectedGarden.jsonIJCDecode(response)
                        DataManager.getInstance().saveConnectedGarden(connectedGarden)
                        successRunnable?.run()
                    }
                },
                { error -> errorRunnable?.run() })

        val subclassWebRequestHeaders = HashMap<String, String>()
        subclassWebRequestHeaders["Authorization"] = App.getInstance().userToken
        subclassWebRequest.addHeaders(subclassWebRequestHeaders)

        val params = JSONObject()

        try {
            val json = JSONObject()
            connectedGarden.jsonIJCEncode(json)
            params.put("garden", json)

            // "user" is sent only when currentUserId is set; otherwise the body carries only
            // "garden".
            val currentUserId = App.getInstance().currentUserId
            if (currentUserId != null) {
                params.put("user", currentUserId)
            }
        } catch (e: JSONException) {

        }

        subclassWebRequest.addParams(params)
        App.getInstance().addToRequestQueue(subclassWebRequest)
    }

    /**
     * Fetches the user's gardens and reconciles the local list with them: new gardens are added,
     * known ones are updated, and local ones the reply no longer backs are dropped. Unlike the
     * update calls, an empty token is reported through errorRunnable.
     */
    fun getConnectedGardens(successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }

        val subclassWebRequest = WebConstants.createWebRequest(
                WebConstants.typeGetUserGardens,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    val remoteConnectedGardensIDList = ArrayList<ConnectedGarden>()
                    val localGardensToDeleteList = ArrayList<ConnectedGarden>()
                    // If the reply has no "gardens" array, nothing is added, updated or dropped,
                    // but successRunnable still runs.
                    val remoteGardens = response.optJSONArray("gardens")
                    if (remoteGardens != null) {
                        val nbRemoteGardens = remoteGardens.length()
                        for (i in 0 until nbRemoteGardens) {
                            val remoteGarden = remoteGardens.optJSONObject(i)
                            if (remoteGarden != null) {
                                val remoteIdentifier = remoteGarden.optString("id")
                                // The stored object is reused when one exists, so the decode below
                                // updates it in place; otherwise a new garden is filled in.
                                var localGarden = DataManager.getInstance().getConnectedGarden(remoteIdentifier)
                                if (localGarden == null) {
                                    localGarden = ConnectedGarden()
                                }
                                localGarden.jsonIJCDecode(remoteGarden)
                                // Every decoded garden goes into this list whoever owns it, and
                                // the list then drives both the deletion check and the
                                // auto-selection below.
                                remoteConnectedGardensIDList.add(localGarden)

                                // The lookup uses the identifier taken from the decoded reply. A
                                // new garden is stored only if the multi-device feature is on or
                                // the current user owns it. A known garden has the new fields
                                // copied into it whoever owns it.
                                val knownPool = DataManager.getInstance().getConnectedGarden(localGarden!!.remoteIdentifier)
                                try {
                                    // getString throws JSONException when the user JSON has no
                                    // "id". It is evaluated only when the feature is off, and the
                                    // catch then skips this garden without storing it.
                                    if (knownPool == null && (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)
                                                    || localGarden.ownerIdentifier == App.getInstance().userJSON.getString("id"))) {
                                        DataManager.getInstance().addConnectedGardenToList(localGarden)
                                        DataManager.getInstance().saveConnectedGarden(localGarden)
                                    } else if (knownPool != null) {
                                        localGarden.copyFieldsTo(knownPool)
                                        DataManager.getInstance().saveConnectedGarden(knownPool)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }


                        // lets see if we removed some gardens (deleted in backend)
                        for (localConnectedGarden in DataManager.getInstance().connectedGardensList) {
                            // A local garden is kept only if some reply entry has its identifier
                            // and passes the same feature-or-owner test. For example, with the
                            // feature off, a garden still in the reply but owned by another user
                            // is dropped. If the owner check throws, the flag stays true and the
                            // garden is dropped.
                            var markForDeletion = true
                            for (remoteConnectedGarden in remoteConnectedGardensIDList) {
                                if (remoteConnectedGarden.remoteIdentifier == localConnectedGarden.remoteIdentifier) {
                                    try {
                                        if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)
                                                || remoteConnectedGarden.ownerIdentifier == App.getInstance().userJSON.getString("id")) {
                                            markForDeletion = false
                                        }
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                            if (markForDeletion) {
                                // When the dropped garden is the current one, the first garden
                                // from the server, if any, becomes current. currentUserId is set
                                // to that garden's owner when it is someone else's, and cleared
                                // when it belongs to the current user.
                                if (App.getInstance().currentGarden?.remoteIdentifier == localConnectedGarden.remoteIdentifier
                                        && remoteConnectedGardensIDList.isNotEmpty()) {
                                    // Auto-select first garden
                                    App.getInstance().currentGarden = remoteConnectedGardensIDList[0]
                                    // optString is used here, so a missing user id does not throw
                                    // as getString does above.
                                    if (remoteConnectedGardensIDList[0].ownerIdentifier != App.getInstance().userJSON.optString("id")) {
                                        App.getInstance().currentUserId = remoteConnectedGardensIDList[0].ownerIdentifier
                                    } else {
                                        App.getInstance().currentUserId = null
                                    }
                                }

                                // Removals are collected and carried out after the loop, so
                                // connectedGardensList is not changed while it is being iterated.
                                localGardensToDeleteList.add(localConnectedGarden)
                            }
                        }

                        for (garden in localGardensToDeleteList) {
                            // Each dropped garden leaves the in-memory list and is also passed to
                            // dropConnectedGarden.
                            DataManager.getInstance().connectedGardensList.remove(garden)
                            DataManager.getInstance().dropConnectedGarden(garden)
                        }
                    }

                    // Runs after reconciliation, including when the reply had no gardens array.
                    successRunnable?.run()
                },
                { error -> errorRunnable?.run() })

        val subclassWebRequestHeaders = HashMap<String, String>()
        subclassWebRequestHeaders["Authorization"] = App.getInstance().userToken
        subclassWebRequest.addHeaders(subclassWebRequestHeaders)

        App.getInstance().addToRequestQueue(subclassWebRequest)
    }

    /**
     * Fetches the status of one garden: its pools, the latest input measures of its modules, its
     * own fields and its weather forecasts. It then saves the garden and posts an update event. An
     * empty token is reported through errorRunnable.
     */
    fun getConnectedGardenStatus(connectedGarden: ConnectedGarden,
                                  successRunnable: Runnable?, errorRunnable: Runnable?) {
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }

        val subclassWebRequest = WebConstants.createWebRequest(
                WebConstants.typeGetGardenStatus,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }

                    val remoteConnectedPoolsIDList = ArrayList<ConnectedPool>()
                    val localPoolsToDeleteList = ArrayList<ConnectedPool>()
                    // Each entry of "pools" is decoded into a fresh ConnectedPool. It is then
                    // either added as a new pool, if it passes the feature-or-owner test, or
                    // copied into the stored pool with the same identifier.
                    val remoteGardens = response.optJSONArray("pools")
                    if (remoteGardens != null) {
                        val nbRemoteGardens = remoteGardens.length()
                        for (i in 0 until nbRemoteGardens) {
                            val remoteGarden = remoteGardens.optJSONObject(i)
                            if (remoteGarden != null) {
                                val remoteConnectedPool = ConnectedPool()
                                remoteConnectedPool.jsonIJCDecode(remoteGarden)
                                remoteConnectedPoolsIDList.add(remoteConnectedPool)

                                val knownPool = DataManager.getInstance().getConnectedPool(remoteConnectedPool.remoteIdentifier)
                                try {
                                    if (knownPool == null && (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)
                                                    || remoteConnectedPool.ownerIdentifier == App.getInstance().userJSON.getString("id"))) {
                                        DataManager.getInstance().addConnectedPoolToList(remoteConnectedPool)
                                        DataManager.getInstance().saveConnectedPool(remoteConnectedPool)
                                    } else if (knownPool != null) {
                                        // The stored pool is updated in place rather than
                                        // replaced, and the fresh object is used only for the
                                        // reconciliation below.
                                        remoteConnectedPool.copyFieldsTo(knownPool)
                                        DataManager.getInstance().saveConnectedPool(knownPool)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }

                    // Pools have been updated (or created)
                    // Check for pools that have been deleted
                    for (localConnectedPool in DataManager.getInstance().connectedPoolsList) {
                        // Unlike the garden sync, this check runs even when "pools" is absent. In
                        // that case the reply list is empty, so every pool in connectedPoolsList
                        // is dropped and the current pool is left unchanged.
                        var markForDeletion = true
                        for (remoteConnectedPool in remoteConnectedPoolsIDList) {
                            if (remoteConnectedPool.remoteIdentifier == localConnectedPool.remoteIdentifier) {
                                try {
                                    if (App.getInstance().isFeatureAvailable(App.Feature.usesMultiDeviceGroup)
                                            || remoteConnectedPool.ownerIdentifier == App.getInstance().userJSON.getString("id")) {
                                        markForDeletion = false
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        }
                        if (markForDeletion) {
                            // When the dropped pool is the current one, the first pool from the
                            // server, if any, becomes current.
                            if (remoteConnectedPoolsIDList.isNotEmpty()
                                    && App.getInstance().currentConnectedPool.remoteIdentifier == localConnectedPool.remoteIdentifier) {
                                // Auto-select first connectedPool
                                App.getInstance().currentConnectedPool = remoteConnectedPoolsIDList[0]
                            }

                            // Removal is deferred in the same way as for gardens, so the pool list
                            // is not changed during the iteration.
                            localPoolsToDeleteList.add(localConnectedPool)
                        }
                    }

                    for (pool in localPoolsToDeleteList) {
                        DataManager.getInstance().connectedPoolsList.remove(pool)
                        DataManager.getInstance().dropConnectedPool(pool)
                    }

                    // For each module in the reply, DataManager converts it to a product and looks
                    // up the stored device that matches it. Only the last computed measure of each
                    // input is copied over, and the rest of the stored product is left unchanged.
                    val modulesList = response.optJSONArray("modules")
                    if (modulesList != null) {
                        val nbModules = modulesList.length()
                        for (i in 0 until nbModules) {
                            val subProductJSON = modulesList.optJSONObject(i)
                            if (subProductJSON != null) {
                                val remoteProduct = DataManager.getInstance().convertIJCModuleToProduct(subProductJSON)
                                if (remoteProduct != null) {
                                    // Retrieve corresponding old one
                                    val oldProduct = DataManager.getInstance().getDevice(remoteProduct)
                                    if (oldProduct != null && oldProduct.inputsData != null && remoteProduct.inputsData != null) {
                                        var nbInputs = 0
                                        // Copying stops at the smallest of the stored input count,
                                        // the reply's input count and the stored product's nbIn.
                                        // For example, with 4 stored inputs, 3 in the reply and
                                        // nbIn 2, only indices 0 and 1 are copied.
                                        while (nbInputs < oldProduct.inputsData!!.mInputs.size && nbInputs < remoteProduct.inputsData!!.mInputs.size && nbInputs < oldProduct.manufacturerData.nbIn) {
                                            oldProduct.inputsData!!.mInputs[nbInputs].lastComputedMeasure = remoteProduct.inputsData!!.mInputs[nbInputs].lastComputedMeasure
                                            nbInputs++
                                        }

                                        // A product is saved only when a stored match exists and
                                        // both sides have inputs data; any other module in the
                                        // reply is ignored.
                                        DataManager.getInstance().saveProduct(oldProduct)
                                    }
                                }
                            }
                        }
                    }

                    // The garden's own fields are decoded from the whole reply after pools and
                    // modules. The weather fields are assigned after this decode, so the values
                    // set below are the ones that get saved.
                    connectedGarden.jsonIJCDecode(response)

                    // Two shapes are accepted. An object is stored as it is, while a non-empty
                    // array [a, b] is wrapped as {"DailyForecasts": [a, b]}, so the stored value
                    // has the object shape in both cases. An absent or empty value clears it.
                    val weekWeatherForecast = response.optJSONObject("weeklyWeatherForecast")
                    if (weekWeatherForecast != null) {
                        connectedGarden.weeklyWeather = weekWeatherForecast
                    } else {
                        val weekWeatherForecastArray = response.optJSONArray("weeklyWeatherForecast")
                        if (weekWeatherForecastArray != null && weekWeatherForecastArray.length() > 0) {
                            try {
                                val weeklyOb = JSONObject()
                                weeklyOb.put("DailyForecasts", weekWeatherForecastArray)
                                connectedGarden.weeklyWeather = weeklyOb
                            } catch (e: JSONException) {
                                connectedGarden.weeklyWeather = null
                            }

                        } else {
                            connectedGarden.weeklyWeather = null
                        }
                    }

                    // Only the first daily entry is kept, taken either from the "DailyForecasts"
                    // array inside an object or from a top-level array. For example, [d0, d1]
                    // stores d0, and a missing or empty array clears the field.
                    val dailyWeatherForecast = response.optJSONObject("dailyWeatherForecast")
                    if (dailyWeatherForecast != null) {
                        val dailyForecastArray = dailyWeatherForecast.optJSONArray("DailyForecasts")
                        if (dailyForecastArray != null && dailyForecastArray.length() > 0) {
                            connectedGarden.dailyWeather = dailyForecastArray.optJSONObject(0)
                        } else {
                            connectedGarden.dailyWeather = null
                        }
                    } else {
                        val dailyForecastArray = response.optJSONArray("dailyWeatherForecast")
                        if (dailyForecastArray != null && dailyForecastArray.length() > 0) {
                            connectedGarden.dailyWeather = dailyForecastArray.optJSONObject(0)
                        } else {
                            connectedGarden.dailyWeather = null
                        }
                    }

                    // Follows the same rule as the daily forecast, using "HourlyForecasts" and
                    // keeping only the first hourly entry.
                    val hourlyWeatherForecast = response.optJSONObject("hourlyWeatherForecast")

                    if (hourlyWeatherForecast != null) {
                        val hourlyForecastArray = hourlyWeatherForecast.optJSONArray("HourlyForecasts")
                        if (hourlyForecastArray != null && hourlyForecastArray.length() > 0) {
                            connectedGarden.hourlyWeather = hourlyForecastArray.optJSONObject(0)
                        } else {
                            connectedGarden.hourlyWeather = null
                        }
                    } else {
                        val hourlyForecastArray = response.optJSONArray("hourlyWeatherForecast")
                        if (hourlyForecastArray != null && hourlyForecastArray.length() > 0) {
                            connectedGarden.hourlyWeather = hourlyForecastArray.optJSONObject(0)
                        } else {
                            connectedGarden.hourlyWeather = null
                        }
                    }

                    // The garden is saved first, then the event is posted on the default EventBus,
                    // then successRunnable runs, so subscribers and the callback both run after
                    // the save.
                    DataManager.getInstance().saveConnectedGarden(connectedGarden)
                    EventBus.getDefault().post(ConnectedGardenEvent(connectedGarden, ConnectedGardenEvent.CONNECTED_GARDEN_DID_UPDATE))
                    successRunnable?.run()
                },
                { error -> errorRunnable?.run() })

        val subclassWebRequestHeaders = HashMap<String, String>()
        subclassWebRequestHeaders["Authorization"] = App.getInstance().userToken
        subclassWebRequest.addHeaders(subclassWebRequestHeaders)

        // The body carries the garden id and attributesToPopulate ["modules"]; the response
        // handler above reads the "modules" array from the reply.
        val json = JSONObject()
        try {
            json.put("id", connectedGarden.remoteIdentifier)

            val attributeArray = JSONArray()
            attributeArray.put("modules")
            json.put("attributesToPopulate", attributeArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // addParams runs even when a put above failed, so the request carries whatever keys were
        // put before the failure.
        subclassWebRequest.addParams(json)
        App.getInstance().addToRequestQueue(subclassWebRequest)
    }
}
