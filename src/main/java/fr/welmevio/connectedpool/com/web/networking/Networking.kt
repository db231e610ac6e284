/*
 * Keeps a connected device's local records in step with the remote platform and sends
 * token-authorised requests to that platform through the app's request queue. Requests are built
 * with WebConstants, given headers and a JSON body, and queued through App; their Volley listeners
 * then run the caller's success or error Runnable, or resume a coroutine. The synchronisation
 * method merges a remote Product into both the stored device and its active copy (deviceCache),
 * and picks a direction from the updatedAt and sentAt timestamps. It then saves through
 * DataManager, may push local changes through NetworkingModule in a background coroutine, and
 * posts a GCMEvent when the model changed. The request functions share the user token and the
 * application token held by App: the user token is preferred, and an application token is fetched
 * with client credentials only when both are empty.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Request
import com.android.volley.Response
import fr.welmevio.connectedpool.com.events.GCMEvent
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Open so subclasses can override the protected helpers; the companion object below extends this
 * class, so its request functions can call the protected addParams extension without an instance.
 */
open class Networking
{
    /**
     * Add the current user id to body
     *
     * @param body JSONObject to add the user id to
     */
    protected open fun addUserToBody(body: JSONObject)
    {
        // When no user is logged in the body is left unchanged, so it carries no "user" key at
        // all.
        val currentUserId = App.getInstance().getCurrentUserId()
        if (currentUserId != null)
        {
            // put replaces any "user" value the caller had already set.
            body.put("user", currentUserId)
        }
    }

    /**
     * Add keysValues to request
     *
     * @param keysValues Map with keys and values for parameters
     */
    protected open fun WebRequest.addParams(keysValues: Map<String, Any?>)
    {
        // A new JSONObject is built on each call and passed to the JSONObject form of addParams,
        // so the map's entries become the request body.
        val body = JSONObject()
        try
        {
            // Pairs are put in the map's iteration order; if one put throws, the loop stops there,
            // the pairs already put stay in the body, and the body is still added below.
            for ((key, value) in keysValues)
            {
                // With org.json, a null value removes the key instead of storing null, and a
                // non-finite double throws JSONException.
                body.put(key, value)
            }
        } catch (e: JSONException)
        {
            Log.e("Networking", "Can't put a key value pair into JSONObject : $e")
        }

        this.addParams(body)
    }

    /**
     * Handle synchronisation between device, deviceCache which is the cached version of the same device and remoteDevice which are all Product instances
     *
     * @param device Product to handle
     * @param deviceCache Product to handle
     * @param remoteDevice Product to handle
     * @param response JSONObject of the response
     */
    fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject)
    {
        // Treats the call as a direct response rather than a push, so an older remote
        // configuration may still trigger the background push further down.
        handleDevicePlatformSynchronisation(device, deviceCache, remoteDevice, response, false)
    }

    /**
     * Handle synchronisation between device, deviceCache which is the cached version of the same device and remoteDevice which are all Product instances
     *
     * @param device Product to handle
     * @param deviceCache Product to handle
     * @param remoteDevice Product to handle
     * @param response JSONObject of the response, may be null
     * @param fromPush true when triggered by a push
     */
    fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject?, fromPush: Boolean)
    {
        // Set whenever a field shown to the user is changed in device or deviceCache from another
        // copy; it only decides whether the GCMEvent is posted at the end.
        var model_update = false

        // All four timestamps are read before anything is changed, so the comparisons below use
        // the values the copies had on entry, even after updatedAt and sentAt are reassigned
        // later.
        val timestampDeviceCacheSend = WFBLUtils.getDateMillis(deviceCache.generalData.sentAt)
        val timestampDeviceCacheUpdate = WFBLUtils.getDateMillis(deviceCache.generalData.updatedAt)
        val timestampRemoteDeviceSend = WFBLUtils.getDateMillis(remoteDevice.generalData.sentAt)
        val timestampRemoteDeviceUpdate = WFBLUtils.getDateMillis(remoteDevice.generalData.updatedAt)
        // True when the remote copy was sent at or after its last update, e.g. sent 1000 and
        // updated 900 gives true; two zero stamps also give true.
        val remoteConfigMoreRecent = timestampRemoteDeviceSend >= timestampRemoteDeviceUpdate

        // The device counts as just created only when both remote timestamps are 0; one non-zero
        // stamp is enough to clear the flag.
        device.generalData.setJustCreated(timestampRemoteDeviceUpdate == 0L && timestampRemoteDeviceSend == 0L)
        // The remote idIJC is always taken, so the NetworkingModule calls and the GCMEvent below
        // use the platform's identifier.
        device.manufacturerData.idIJC = remoteDevice.manufacturerData.idIJC
        if (device.inputsData != null && remoteDevice.inputsData != null)
        {
            // Ids are matched by position up to the shorter list: with 4 local inputs and 3 remote
            // ones, the first three ids are copied and the fourth is left as it was.
            var i = 0
            while (i < device.inputsData.mInputs.size && i < remoteDevice.inputsData.mInputs.size)
            {
                device.inputsData.mInputs[i].id = remoteDevice.inputsData.mInputs[i].id
                ++i
            }
        }
        if(device.indicatorsData != null && remoteDevice.indicatorsData != null)
        {
            var i = 0
            while (i < device.indicatorsData.mIndicators.size && i < remoteDevice.indicatorsData.mIndicators.size)
            {
                device.indicatorsData.mIndicators[i].id = remoteDevice.indicatorsData.mIndicators[i].id
                ++i
            }
        }

        // A location held by the platform always wins; only when the platform has none and the
        // device has one is the local location sent up.
        if (remoteDevice.generalData.isLocationSet)
        {
            device.generalData.locationLabel = remoteDevice.generalData.locationLabel
            device.generalData.latitude = remoteDevice.generalData.latitude
            device.generalData.longitude = remoteDevice.generalData.longitude
        }
        else
        {
            if (device.generalData.isLocationSet)
            {
                // The update runs in its own IO scope and nothing waits for it or looks at its
                // result, so the merge below goes on at once.
                CoroutineScope(Dispatchers.IO).launch{
                    NetworkingModule.updateIJCLocation(device)
                }
            }
        }
        device.generalData.setAutomaticWaterBudget(remoteDevice.generalData.isUsingAutomaticWaterBudget())
        device.generalData.setBatteryVoltage(remoteDevice.generalData.batteryVoltage)
        // The power state is rebuilt from its int value, so device gets its own enum entry instead
        // of a shared reference.
        device.generalData.powerState = GeneralData.PowerState.fromIntValue(remoteDevice.generalData.powerState.intValue)

        // The last radio communication only moves forward: remote 2000 against local 1500 is
        // copied, remote 1000 against local 1500 is ignored.
        if (WFBLUtils.getDateMillis(remoteDevice.communicationData.lastRadioCommunication) > WFBLUtils.getDateMillis(device.communicationData.lastRadioCommunication))
        {
            device.communicationData.lastRadioCommunication = remoteDevice.communicationData.lastRadioCommunication
        }

        // Seen time and signal quality are taken from the remote copy with no comparison, even
        // when older.
        device.generalData.seenAt = remoteDevice.generalData.seenAt
        device.communicationData.cellularSignalQuality = remoteDevice.communicationData.cellularSignalQuality

        //Status data are only copied when the response contains a status
        if (response != null)
        {
            // A missing "status" key gives the empty default, so the status fields are kept; when
            // both status objects exist, only the irrigation one is updated, because it is checked
            // first.
            val status = response.optString("status", "")
            if (status.length > 0)
            {
                if (device.irrigationStatusData != null)
                {
                    remoteDevice.irrigationStatusData.copyFieldsTo(device.irrigationStatusData)
                }
                else if (device.agriculturalStatusData != null)
                {
                    remoteDevice.agriculturalStatusData.copyFieldsTo(device.agriculturalStatusData)
                }
            }
        }
        // The waiting flag is always overwritten with the platform's value.
        device.communicationData.setIsWaitingForSynchronisation(remoteDevice.communicationData.isWaitingForSynchronisation)

        if (device.isCellular && response != null)
        {
            // The response string only acts as a presence check; the version actually stored is
            // the remote copy's vSoftString.
            val vSoft = response.optString("softwareVersion", "")
            if (vSoft.length > 0)
            {
                device.manufacturerData.setVSoft(remoteDevice.manufacturerData.vSoftString)
            }
        }

        // Devices whose power source type is not configurable keep their own value.
        if (device.isPowerSourceTypeConfigurable)
        {
            device.generalData.powerSourceType = remoteDevice.generalData.powerSourceType
        }

        // Called only after all runtime fields above have been merged into device.
        device.setRemoteConfiguration(remoteDevice)

        // The same runtime merge is applied to deviceCache, except that a location present only in
        // deviceCache is not sent to the platform.
        deviceCache.generalData.setJustCreated(timestampRemoteDeviceUpdate == 0L && timestampRemoteDeviceSend == 0L)
        deviceCache.manufacturerData.idIJC = remoteDevice.manufacturerData.idIJC
        if (deviceCache.inputsData != null && remoteDevice.inputsData != null)
        {
            var i = 0
            while (i < deviceCache.inputsData.mInputs.size && i < remoteDevice.inputsData.mInputs.size)
            {
                deviceCache.inputsData.mInputs[i].id = remoteDevice.inputsData.mInputs[i].id
                ++i
            }
        }
        if(deviceCache.indicatorsData != null && remoteDevice.indicatorsData != null)
        {
            var i = 0
            while (i < deviceCache.indicatorsData.mIndicators.size && i < remoteDevice.indicatorsData.mIndicators.size)
            {
                deviceCache.indicatorsData.mIndicators[i].id = remoteDevice.indicatorsData.mIndicators[i].id
                ++i
            }
        }

        if (remoteDevice.generalData.isLocationSet)
        {
            deviceCache.generalData.locationLabel = remoteDevice.generalData.locationLabel
            deviceCache.generalData.latitude = remoteDevice.generalData.latitude
            deviceCache.generalData.longitude = remoteDevice.generalData.longitude
        }
        deviceCache.generalData.setAutomaticWaterBudget(remoteDevice.generalData.isUsingAutomaticWaterBudget())
        deviceCache.generalData.setBatteryVoltage(remoteDevice.generalData.batteryVoltage)
        deviceCache.generalData.powerState = GeneralData.PowerState.fromIntValue(remoteDevice.generalData.powerState.intValue)

        if (WFBLUtils.getDateMillis(remoteDevice.communicationData.lastRadioCommunication) > WFBLUtils.getDateMillis(deviceCache.communicationData.lastRadioCommunication))
        {
            deviceCache.communicationData.lastRadioCommunication = remoteDevice.communicationData.lastRadioCommunication
        }

        deviceCache.generalData.seenAt = remoteDevice.generalData.seenAt
        deviceCache.communicationData.cellularSignalQuality = remoteDevice.communicationData.cellularSignalQuality

        //Status data are only copied when the response contains a status
        if (response != null)
        {
            val status = response.optString("status", "")
            if (status.length > 0)
            {
                if (deviceCache.irrigationStatusData != null)
                {
                    remoteDevice.irrigationStatusData.copyFieldsTo(deviceCache.irrigationStatusData)
                }
                else if (deviceCache.agriculturalStatusData != null)
                {
                    remoteDevice.agriculturalStatusData.copyFieldsTo(deviceCache.agriculturalStatusData)
                }
            }
        }
        deviceCache.communicationData.setIsWaitingForSynchronisation(remoteDevice.communicationData.isWaitingForSynchronisation)

        if (deviceCache.isCellular && response != null)
        {
            val vSoft = response.optString("softwareVersion", "")
            if (vSoft.length > 0)
            {
                deviceCache.manufacturerData.setVSoft(remoteDevice.manufacturerData.vSoftString)
            }
        }

        if (deviceCache.isPowerSourceTypeConfigurable)
        {
            deviceCache.generalData.powerSourceType = remoteDevice.generalData.powerSourceType
        }

        deviceCache.setRemoteConfiguration(remoteDevice)


        //Save last version of the data received
        DataManager.getInstance().saveProduct(device)


        // Three cases: remote updated later means the remote configuration is pulled into
        // deviceCache, deviceCache updated later means it may be pushed, and equal stamps change
        // neither.
        if (timestampRemoteDeviceUpdate > timestampDeviceCacheUpdate)
        {
            //The remote configuration is more recent than the active version of the device
            if (deviceCache.generalData.name != remoteDevice.generalData.name)
            {
                deviceCache.generalData.name = remoteDevice.generalData.name
                model_update = true
            }
            // Outputs past the end of the remote list are left unchanged; each differing output is
            // overwritten field by field.
            for (i in 0 until deviceCache.outputs.size)
            {
                if (i < remoteDevice.outputs.size)
                {
                    if (deviceCache.outputs[i].isDifferent(remoteDevice.outputs[i]))
                    {
                        remoteDevice.outputs[i].copyFieldsTo(deviceCache.outputs[i])
                        model_update = true
                    }
                }
            }
            if (deviceCache.irrigationData != null)
            {
                // The programmation type is copied even when equal, and the copy alone does not
                // set model_update.
                deviceCache.irrigationData.mProgrammationType = remoteDevice.irrigationData.mProgrammationType //Copy programmation type from remoteDevice

                // When station names differ, every output within the remote count takes its remote
                // name.
                if (deviceCache.areStationsNameDifferent(remoteDevice)) //Names of stations different between deviceCache and remoteDevice
                {
                    for (i in 0 until deviceCache.outputs.size)
                    {
                        if (i < remoteDevice.outputs.size)
                            deviceCache.outputs[i].name = remoteDevice.outputs[i].name //Copy name from remoteDevice
                    }
                    model_update = true
                }
            }
            if (deviceCache.inputsData != null)
            {
                // Input configuration is replaced as a whole when any part differs, compared
                // against remoteDevice's inputs and remoteDevice itself.
                if (deviceCache.inputsData.isConfigurationDifferent(remoteDevice.inputsData, remoteDevice))
                {
                    remoteDevice.inputsData.copyConfigurationTo(deviceCache.inputsData) //Copy input configuration from remoteDevice
                    model_update = true
                }
            }
            // Aligning updatedAt makes a later sync with the same remote copy take the equal case,
            // so the configuration is not pulled a second time.
            deviceCache.generalData.updatedAt = remoteDevice.generalData.updatedAt
            // Only deviceCache is stored as current here; device keeps its own configuration until
            // the sent-timestamp branch below.
            DataManager.getInstance().saveCurrent(deviceCache)
        }
        else if (timestampDeviceCacheUpdate > timestampRemoteDeviceUpdate)
        {
            // The active version of the device is more recent, the received data are older or not concerned for the config update
            //Try to send active version of device configuration to Platform
            //Async operation, at the end it executes an IJCReportModuleDatasSent() networking

            var model_changes = false
            // This branch only detects differences and changes no field, so model_update stays as
            // it was.
            if (deviceCache.generalData.name != remoteDevice.generalData.name)
            {
                model_changes = true
            }
            for (i in 0 until deviceCache.outputs.size)
            {
                if (i < remoteDevice.outputs.size)
                {
                    if (deviceCache.outputs[i].isDifferent(remoteDevice.outputs[i]))
                    {
                        model_changes = true
                    }
                }
            }
            if (deviceCache.irrigationData != null)
            {
                if (deviceCache.areStationsNameDifferent(remoteDevice)) //Names of stations different between deviceCache and remoteDevice
                {
                    // A name difference counts only when both copies have at least one output.
                    if (deviceCache.outputs.size > 0 && remoteDevice.outputs.size > 0)
                    {
                        model_changes = true
                    }
                }
                if (deviceCache.irrigationData.mProgrammationType != remoteDevice.irrigationData.mProgrammationType)
                {
                    model_changes = true
                }
            }
            if (deviceCache.inputsData != null)
            {
                if (deviceCache.inputsData.isConfigurationDifferent(remoteDevice.inputsData, remoteDevice))
                {
                    model_changes = true
                }
            }

            // Read now, outside the coroutine, so the decision uses the state deviceCache had at
            // this point of the merge.
            val dataHasBeenSend = deviceCache.generalData.hasBeenSent()

            // Pushes are skipped for calls coming from a push, so a push-triggered sync never
            // sends the local configuration back.
            if (!fromPush) {
                CoroutineScope(Dispatchers.IO).launch {
                    if (model_changes) {
                        // Sends the deviceCache configuration; the sent report goes out only after
                        // that update succeeds, and it is made for device.
                        val networkingResult = NetworkingModule.updateIJCModule(deviceCache)
                        if (networkingResult.isSuccess) {
                            NetworkingModule.IJCReportModuleDatasSent(device)
                        }
                    } else if (dataHasBeenSend) {
                        // Report the data as sent only when the local version was sent after the remote one
                        if (timestampDeviceCacheSend > timestampRemoteDeviceSend)
                            // e.g. local sent 3000 and remote sent 2000 gives a report; local sent
                            // 2000 against remote 3000 gives none.
                            NetworkingModule.IJCReportModuleDatasSent(device)
                    }
                }
            }
        }

        // Runs after the updatedAt comparison and independently of it, so both branches can apply
        // in one call.
        if (remoteConfigMoreRecent)  //Remote configuration was sent after its last update
        {
            // e.g. remote sent 5000 and updated 4000, with deviceCache sent 3000, copies
            // deviceCache's configuration into device.
            if (timestampRemoteDeviceSend > timestampDeviceCacheSend)
            {
                //Copy the configuration from deviceCache to device
                if (device.generalData.name != deviceCache.generalData.name) //Name of the device is different
                {
                    // device takes its name from deviceCache, which may itself have just been
                    // updated from the remote copy above.
                    device.generalData.name = deviceCache.generalData.name
                    model_update = true
                }
                for (i in 0 until device.outputs.size)
                {
                    if (i < deviceCache.outputs.size) //If i is in the range between 0 and the outputs numbers
                    {
                        //the configuration of station in the parameter device is different from the one gets in the parameter deviceCache
                        if (device.outputs[i].isDifferent(deviceCache.outputs[i]))
                        {
                            // Outputs past deviceCache's count keep their current values.
                            deviceCache.outputs[i].copyFieldsTo(device.outputs[i]) //Copy fields from deviceCache's output[i] to device's output[i]
                            model_update = true
                        }
                    }
                }
                if (device.irrigationData != null) //The device is an irrigation station
                {
                    if (device.areStationsNameDifferent(deviceCache))
                    {
                        for (i in 0 until device.outputs.size)
                        {
                            if (i < deviceCache.outputs.size)
                            {
                                // Each name is copied only within deviceCache's output count.
                                device.outputs[i].name = deviceCache.outputs[i].name //Name for station at position i is the same in device and deviceCache
                            }
                        }
                        model_update = true
                    }
                }
                if (device.inputsData != null)
                {
                    // Compared against deviceCache's inputs and deviceCache itself; on any
                    // difference the whole input configuration is copied over.
                    if (device.inputsData.isConfigurationDifferent(deviceCache.inputsData, deviceCache))
                    {
                        deviceCache.inputsData.copyConfigurationTo(device.inputsData)
                        model_update = true
                    }
                }
                // Order matters: deviceCache first takes the remote sentAt, then device copies it,
                // so both end with the platform's sent time.
                deviceCache.generalData.sentAt = remoteDevice.generalData.sentAt //set deviceCache sent timestamp to the one in remoteDevice
                device.generalData.sentAt = deviceCache.generalData.sentAt //set device sent timestamp to the one in deviceCache
                // device also takes deviceCache's updatedAt, so both copies report the same update
                // time on the next comparison.
                device.generalData.updatedAt = deviceCache.generalData.updatedAt //set device update timestamp to the one in deviceCache
                // Saved a second time so the configuration copied into device is stored as well.
                DataManager.getInstance().saveProduct(device)
            }
        }

        // Once deviceCache reports its data as sent, the current entry for device is dropped.
        if (deviceCache.dataHasBeenSent())
        {
            DataManager.getInstance().dropCurrent(device)
        }

        if (model_update)
        {
            // Posted at most once per call, keyed by deviceCache's idIJC, which was set from the
            // remote copy earlier.
            EventBus.getDefault().post(GCMEvent("updateModule", deviceCache.manufacturerData.idIJC))
        }
    }

    // Gives the request functions a shared receiver of this class, callable as
    // Networking.getBlacklist and so on.
    companion object : Networking()
    {
        /**
         * Get blacklist
         *
         * @param successRunnable Runnable to execute at the end of request if success
         * @param errorRunnable Runnable to execute at the end of request if error
         */
        fun getBlacklist(successRunnable: Runnable?, errorRunnable: Runnable?)
        {

            // The request is built only when the Runnable runs, so the Authorization header reads
            // the tokens after any token fetch below has finished.
            val networkingCallback = Runnable {
                val request = WebConstants.createWebRequest(
                    WebConstants.typeGetAllBanishedSerialNumbers,
                    Response.Listener { response ->

                        if (response.opt("err") != null)
                        {
                            // A response with an "err" entry counts as a failure even though the
                            // HTTP request succeeded, and the blacklist is not saved.
                            errorRunnable?.run()
                            return@Listener
                        }

                        DataManager.getInstance().saveBlacklist(response)
                        successRunnable?.run()
                    },
                    Response.ErrorListener { error ->

                        errorRunnable?.run()
                    }
                )

                // The user token is preferred; when it is empty the application token is sent
                // instead.
                val authorization = App.getInstance().userToken.let {
                    it.ifEmpty {
                        App.getInstance().appToken
                    }
                }

                val headers = mapOf(
                    "Authorization" to authorization
                )

                request.addHeaders(headers)

                App.getInstance().addToRequestQueue(request)
            }

            // A token is fetched only when both the user and the application tokens are empty.
            val token = App.getInstance().userToken
            if(token.isEmpty() && App.getInstance().appToken.isEmpty())
            {
                // Uses the callback form of getAppToken; a failure there reaches errorRunnable
                // without sending the blacklist request.
                getAppToken(
                    {
                        networkingCallback.run()
                    },
                    {
                        errorRunnable?.run()
                    }
                )
            }
            else
            {
                networkingCallback.run()
            }
        }

        /**
         * Get application token
         *
         * The response contains "token_type" and "access_token", stored as the application token
         */
        suspend fun getAppToken(): Result<Unit> = suspendCoroutine {
            // Each listener path calls resume exactly once and returns right after, so the
            // coroutine is resumed a single time.
            val request = WebConstants.createWebRequest(
                WebConstants.typeGetToken,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        it.resume(Result.failure(NetworkingException.ResponseException))
                        return@Listener
                    }

                    try
                    {
                        // Stored as the type and the token joined by one space, e.g. "Bearer abc";
                        // if either key is missing the earlier token is kept.
                        App.getInstance().appToken = "${response.getString("token_type")} ${response.getString("access_token")}"
                    }
                    catch (e: JSONException)
                    {
                        it.resume(Result.failure(NetworkingException.ResponseException))
                        return@Listener
                    }

                    it.resume(Result.success(Unit))
                },
                Response.ErrorListener { error ->

                    it.resume(Result.failure(NetworkingException.ResponseException))
                }
            )

            // The Authorization header is given as null for the token request.
            val headers = mapOf(
                "Authorization" to null
            )

            request.addHeaders(headers)

            // Uses the Map-based addParams from the base class to send the client-credentials
            // grant with scope "*".
            request.addParams(mapOf("grant_type" to "client_credentials", "scope" to "*"))

            App.getInstance().addToRequestQueue(request)
        }

        /**
         * Get application token
         *
         * The response contains "token_type" and "access_token", stored as the application token
         *
         * @param successRunnable Runnable to execute at the end of request if success
         * @param errorRunnable Runnable to execute at the end of request if error
         */
        fun getAppToken(successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // Does the same exchange as the suspend version but reports through Runnables instead
            // of a Result.
            val request = WebConstants.createWebRequest(
                WebConstants.typeGetToken,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }

                    var appToken = ""
                    try
                    {
                        // Both keys are read before anything is stored, so a missing key leaves
                        // App's application token unchanged.
                        appToken = response.getString("token_type") + " " + response.getString("access_token")
                    }
                    catch (e: JSONException)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }
                    // Stored before successRunnable runs, so callers such as getBlacklist see the
                    // new token when their request is built.
                    App.getInstance().appToken = appToken

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // An empty header map is added, unlike the suspend version's null Authorization entry.
            val headers = mapOf<String, String>()

            request.addHeaders(headers)

            // The parameters are built directly as a JSONObject; a JSONException from these string
            // puts would be ignored.
            val params = JSONObject().apply {
                try
                {
                    put("grant_type", "client_credentials")
                    put("scope", "*")
                }
                catch(e: JSONException)
                {
                }
            }

            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }


        // Water chemistry requests: start next step, reset water state, prevent correction protocol triggering,
        // cancel correction protocol, restart correction protocol triggering


        fun executeNextWaterChemistryCorrectionProtocolStep(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // These requests need a user token; there is no fallback to the application token, and
            // with no user token errorRunnable runs with no request sent.
            val token = App.getInstance().userToken
            if(token.isEmpty())
            {
                errorRunnable?.run()
                return
            }

            // The body is the caller's params object as given; nothing is added to it here.
            val request = WebConstants.createWebRequest(
                WebConstants.typeExecuteNextWaterChemistryCorrectionProtocolStep,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        // An "err" entry in an otherwise successful response is reported as an
                        // error.
                        errorRunnable?.run()
                        return@Listener
                    }

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // getUserToken() reads the same token that was checked for emptiness above.
            val headers = mapOf(
                "Authorization" to App.getInstance().getUserToken()
            )

            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }


        fun resetWaterState(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // Same rule as the previous request: with no user token the error callback runs and
            // nothing is queued.
            val token = App.getInstance().userToken
            if(token.isEmpty())
            {
                errorRunnable?.run()
                return
            }

            // Success only means the response had no "err" entry; the response body is not stored.
            val request = WebConstants.createWebRequest(
                WebConstants.typeResetWaterState,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // The same user token that was checked above is sent as Authorization.
            val headers = mapOf(
                "Authorization" to App.getInstance().getUserToken()
            )

            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }


        fun preventWaterChemistryCorrectionProtocolTriggering(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // Like the other water chemistry requests, this needs a user token; the application
            // token is not used.
            val token = App.getInstance().userToken
            if(token.isEmpty())
            {
                errorRunnable?.run()
                return
            }

            // Only the request type differs from the other water chemistry requests.
            val request = WebConstants.createWebRequest(
                WebConstants.typePreventWaterChemistryCorrectionProtocolTriggering,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // Authorization is the user token, never the application token.
            val headers = mapOf(
                "Authorization" to App.getInstance().getUserToken()
            )

            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }



        fun cancelCurrentWaterChemistryCorrectionProtocol(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // With no user token errorRunnable runs right away and nothing is queued.
            val token = App.getInstance().userToken
            if(token.isEmpty())
            {
                errorRunnable?.run()
                return
            }

            // Both an "err" entry and a transport error lead to errorRunnable.
            val request = WebConstants.createWebRequest(
                WebConstants.typeCancelCurrentWaterChemistryCorrectionProtocol,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // The user token is read again here when the headers are built.
            val headers = mapOf(
                "Authorization" to App.getInstance().getUserToken()
            )

            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }


        fun restartWaterChemistryCorrectionProtocolTriggering(params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?)
        {
            // Needs a user token, like the other water chemistry requests.
            val token = App.getInstance().userToken
            if(token.isEmpty())
            {
                errorRunnable?.run()
                return
            }

            // The caller's params are the whole request body, as for the other water chemistry
            // requests.
            val request = WebConstants.createWebRequest(
                WebConstants.typeRestartWaterChemistryCorrectionProtocolTriggering,
                Response.Listener { response ->

                    if (response.opt("err") != null)
                    {
                        errorRunnable?.run()
                        return@Listener
                    }

                    successRunnable?.run()
                },
                Response.ErrorListener { error ->

                    errorRunnable?.run()
                }
            )

            // The user token checked above is sent as Authorization.
            val headers = mapOf(
                "Authorization" to App.getInstance().getUserToken()
            )

            request.addHeaders(headers)
            request.addParams(params)

            App.getInstance().addToRequestQueue(request)
        }

        /**
         * Get data usage condition
         *
         * @param successRunnable Runnable to execute at the end of request if success
         * @param errorRunnable Runnable to execute at the end of request if error
         */
        fun updateDataUsageCondition(successRunnable: Runnable?, errorRunnable: Runnable?)
        {

            // Built lazily for the same reason as in getBlacklist, so the header uses any
            // application token fetched below.
            val networkingCallback = Runnable {
                // Unlike the other requests, the URL is built here from the base URL and a fixed
                // path, and sent as a GET.
                val request = WebConstants.createWebRequest(
                    Request.Method.GET,
                    "${WebConstants.getBaseUrl(App.getInstance())}/api/getLastPersonalDataUsageCondition",
                    Response.Listener { response ->

                        if (response.opt("err") != null)
                        {
                            errorRunnable?.run()
                            return@Listener
                        }

                        // The condition is saved only when the response has no "err" entry.
                        DataManager.getInstance().saveDataUsageCondition(response)
                        successRunnable?.run()
                    },
                    Response.ErrorListener { error ->

                        errorRunnable?.run()
                    }
                )

                // The user token wins over the application token.
                val authorization = App.getInstance().userToken.let {
                    it.ifEmpty {
                        App.getInstance().appToken
                    }
                }

                val headers = mapOf(
                    "Authorization" to authorization
                )

                request.addHeaders(headers)

                App.getInstance().addToRequestQueue(request)
            }

            // An application token is fetched only when both tokens are empty; otherwise the
            // request goes out at once.
            val token = App.getInstance().userToken
            if(token.isEmpty() && App.getInstance().appToken.isEmpty())
            {
                getAppToken(
                    {
                        networkingCallback.run()
                    },
                    {
                        errorRunnable?.run()
                    }
                )
            }
            else
            {
                networkingCallback.run()
            }
        }
    }
}
