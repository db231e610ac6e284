/*
 * Sends module, input, alert, backup, garden and history requests to the platform and writes what
 * the replies return into the local product store. Most operations come in pairs: a suspend
 * variant that resumes with a Result, and a variant that reports through optional success and
 * error runnables. Each reply is checked for an "err" key, which counts as failure even when the
 * network call itself succeeded. State is shared through the DataManager singleton (stored
 * devices, their cache and current copies), App's tokens and request queue, and the list of
 * server-known serial numbers in HTTP_BaseLink, which addModuleToUser fills and the products list
 * synchronisation reads and then clears.
 */
package fr.welmevio.connectedpool.com.web.networking

import android.os.Handler
import android.os.Looper
import com.android.volley.Response
import fr.welmevio.connectedpool.com.Worker
import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.concurrent.CountDownLatch
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException
import org.json.JSONObject
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.com.web.WebRequest
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.GeneralData
import org.json.JSONArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.android.volley.Request
import fr.welmevio.connectedpool.data_model.models.Input
import java.util.HashMap
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.ControllerInformationActivity
import fr.welmevio.connectedpool.activities.InstallationGuideURL
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.activities.HelpBlActivity
import fr.welmevio.connectedpool.activities.StepByStepControllerSetupActivity
import fr.welmevio.connectedpool.activities.StepByStepPoolGuardSetupActivity
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings
import fr.welmevio.connectedpool.data_model.models.InputsData
import fr.welmevio.connectedpool.data_model.models.BackwashEntry
import fr.welmevio.connectedpool.data_model.models.BackwashState
import fr.welmevio.connectedpool.data_model.models.Sample
import java.util.Date

// Platform synchronisation of the products list, the module lookup and the module addition to a user.
// Members used here but declared in Networking or elsewhere in the object:
// fun WebRequest.addParams(keysValues: Map<String, Any?>)
// fun addUserToBody(body: JSONObject)
// fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject?, fromPush: Boolean)
// fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, remoteDevice: Product, response: JSONObject)
// fun removeProduct(product: Product, fromSrv: Boolean, toDoAfter: Runnable?)
/**
 * Sends the module and input requests through the app queue; the suspend
 * variants wait for the server answer, the others report it through runnables.
 *
 * Every call builds a request from a numeric id passed to WebConstants.createWebRequest and queues
 * it through App; results come back through Runnable callbacks or a suspended Result.
 *
 * Module-related requests: alerts, garden links, replacement, linked inputs,
 * IPX and inputs data, variable speed pump presets, and the handling of the
 * input thresholds reply.
 *
 * Being an object, every caller shares this one instance and the App's single request queue.
 */
object NetworkingModule : Networking() {

    /**
     * Reconciles the local products with the list read from the platform, one thread per product,
     * and resumes once every product has been handled. A product whose serial number is missing
     * from list is removed locally only (fromSrv false), and only when it has an idIJC. A product
     * found in list has its programs fetched through NetworkingProgram, which is handed
     * doneSignal. Unlike the runnable variant, it does not recompute the web-server flags or the
     * parent links afterwards.
     */
    suspend fun handleProductsListPlatformSynchronisation(productsToUpdate: ArrayList<Product>, list: ArrayList<Product>): Result<Unit> = suspendCoroutine { continuation ->
        val startSignal = CountDownLatch(1)
        // One count per product. The not-on-IJC branch counts down here; the other branch hands
        // the latch to getModulePrograms instead. With an empty productsToUpdate, the latch starts
        // at zero.
        val doneSignal = CountDownLatch(productsToUpdate.size)

        for (product in productsToUpdate) {
            // Each product thread is given startSignal along with its job. startSignal is counted
            // down only after every thread, the completion one included, has been created and
            // started.
            Thread(Worker(startSignal, Runnable {
                // Products are matched by serial number. Those no longer in the IJC list are
                // dropped; the others get their programs fetched.
                val isOnIJC = (list.firstOrNull { it.manufacturerData.sn == product.manufacturerData.sn }) != null
                // Example: list holds serial numbers A and B. Product C is not on IJC, so if its
                // idIJC is set it is dropped from the local lists without any server call, and the
                // latch goes down by one either way.
                if (!isOnIJC) {
                    if (product.manufacturerData.idIJC.isNotEmpty())
                        removeProduct(product, false, null)
                    doneSignal.countDown()
                } else
                    NetworkingProgram.getModulePrograms(product, doneSignal)
            })).start()
        }
        // The completion worker is handed doneSignal and resumes the continuation with success. No
        // path in this variant resumes with a failure.
        Thread(Worker(doneSignal, Runnable { continuation.resume(Result.success(Unit)) })).start()
        // Counted down last, after all threads above were started.
        startSignal.countDown()
    }

    /**
     * Runs the same per-product reconciliation as the suspend variant. Afterwards, on the main
     * looper, it recomputes the connection flags and parent links of the local products before
     * successRunnable runs.
     */
    fun handleProductsListPlatformSynchronisation(productsToUpdate: ArrayList<Product>, IJCProducts: ArrayList<Product>, successRunnable: Runnable?, errorRunnable: Runnable?) {

        val startSignal = CountDownLatch(1)
        val doneSignal = CountDownLatch(productsToUpdate.size)

        for (product in productsToUpdate) {
            Thread(Worker(startSignal, Runnable {
                val isOnIJC = (IJCProducts.firstOrNull { it.manufacturerData.sn == product.manufacturerData.sn }) != null
                if (!isOnIJC) {
                    if (product.manufacturerData.idIJC.isNotEmpty())
                        removeProduct(product, false, null)
                    doneSignal.countDown()
                } else
                    NetworkingProgram.getModulePrograms(product, doneSignal)
            })).start()
        }
        Thread(Worker(doneSignal, Runnable {
            Handler(Looper.getMainLooper()).post {
                // The clone is a shallow copy of the list, so both loops change the stored Product
                // objects themselves. The copy only keeps the iteration apart from later changes
                // to devicesList.
                val localProducts: ArrayList<Product> = (DataManager.getInstance().devicesList.clone() as ArrayList<Product>)
                // Set the WebSrv flag from the module IDs known by the server
                for (product in localProducts) {
                    var found = false
                    // A missing server list counts as empty, which sets isByWebSrv to false on
                    // every product. Example: with listeIDsServeur [A], product A is flagged as
                    // reached through the web server and set online, while product B is flagged
                    // off. B's online state is left as it was, not set offline.
                    for (sn in HTTP_BaseLink.getInstance().listeIDsServeur ?: ArrayList<String>()) {
                        if (product.manufacturerData.sn == sn) {
                            found = true
                            break
                        }
                    }
                    if (found)
                    {
                        product.communicationData.isByWebSrv = true
                        product.communicationData.setOnline()
                    }
                    else
                        product.communicationData.isByWebSrv = false
                }
                // Second pass, after every product's flags are set. Radio products copy the web
                // id, network and web-server flags and online state of the parent found by
                // parentSN. IPX products register their serial number in the parent found by
                // platform id. Pool programming products prune their child list.
                for (product in localProducts) {
                    if (product.isRadioProduct) {
                        val parent = DataManager.getInstance().getDevice(product.generalData.parentSN)
                        if (parent != null) {
                            product.manufacturerData.idWeb = parent.manufacturerData.idWeb
                            product.communicationData.isByNet = parent.communicationData.isByNet
                            product.communicationData.isByWebSrv = parent.communicationData.isByWebSrv
                            // Online state spreads one way only: an offline parent leaves the
                            // child's online state unchanged.
                            if (parent.communicationData.isOnline) product.communicationData.setOnline()
                        }
                    } else if (product.isIpxProduct) {
                        val parent = DataManager.getInstance().getDeviceWithPlatformId(product.ipxData.parentIpxIdentifier)
                        if (parent != null) {
                            parent.ipxData.addIpxModule(product.manufacturerData.sn)
                            DataManager.getInstance().saveProduct(parent)
                        }
                    } else if (product.isPoolProgrammingProduct) {
                        // Iterates over a copy so that entries can be removed from ipxModules
                        // inside the loop. A child is kept only if a product with that platform id
                        // exists and names this product's idIJC as its IPX parent.
                        for (child in ArrayList(product.ipxData.ipxModules)) {
                            val childProduct = DataManager.getInstance().getDeviceWithPlatformId(child)
                            if (childProduct == null || childProduct.ipxData.parentIpxIdentifier != product.manufacturerData.idIJC) product.ipxData.ipxModules.remove(child)
                        }
                        DataManager.getInstance().saveProduct(product)
                    }
                }
                // The server id list is cleared only after both passes have read it.
                // successRunnable then runs on the main thread.
                HTTP_BaseLink.getInstance().clearAllLists()
                successRunnable?.run()
            }
        })).start()
        startSignal.countDown()
    }

    /**
     * Platform to update module cache data
     * @param device product to get data from
     */
    suspend fun getModule(device: Product, fromPush: Boolean = false): Result<Unit> = suspendCoroutine { continuation ->
        val webRequest = WebConstants.createWebRequest(WebConstants.typeGetModuleWithHisUsers, Response.Listener { response: JSONObject ->
            if (response.opt("err") != null) continuation.resume(Result.failure(Exception(response.opt("err").toString())))
            else {
                // A reply with an err key resumes with a failure carrying the err text. Otherwise
                // the reply is converted to a Product and merged into device and its cache. The
                // call resumes with success even when no cache exists; in that case nothing is
                // merged. fromPush is only forwarded to the merge.
                val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                val deviceCache = DataManager.getInstance().getDeviceCache(device)
                if (deviceCache != null)
                    handleDevicePlatformSynchronisation(device, deviceCache, responseProduct, response, fromPush)
                continuation.resume(Result.success(Unit))
            }
        }, Response.ErrorListener { error -> continuation.resume(Result.failure(error)) })
        // The module is named by its idIJC, and the user token is the only credential sent.
        webRequest.addHeaders(mapOf(
            "Authorization" to App.getInstance().userToken))
        webRequest.addParams(mapOf(
            "module" to device.manufacturerData.idIJC))
        App.getInstance().addToRequestQueue(webRequest)
    }

    /**
     * Same request and merge as the suspend variant. successRunnable runs only when a cached copy
     * of the device exists and the merge ran. With no cache and no err, neither runnable runs.
     */
    fun getModule(device: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null, fromPush: Boolean = false) {
        val objectRequest = WebConstants.createWebRequest(WebConstants.typeGetModuleWithHisUsers, Response.Listener { response: JSONObject ->
            if (response.opt("err") != null) errorRunnable?.run()
            else {
                val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                val deviceCache = DataManager.getInstance().getDeviceCache(device)
                if (deviceCache != null) {
                    handleDevicePlatformSynchronisation(device, deviceCache, responseProduct, response, fromPush)
                    successRunnable?.run()
                }
            }
        }, Response.ErrorListener { errorRunnable?.run() })

        val heads: MutableMap<String, String> = HashMap()
        heads["Authorization"] = App.getInstance().userToken
        objectRequest.addHeaders(heads)

        val requestBody = JSONObject()
        // If the put throws, the body is sent without the module key; the request is still queued.
        try {
            requestBody.put("module", device.manufacturerData.idIJC)
        } catch (ignored: JSONException) {
        }
        objectRequest.addParams(requestBody)
        App.getInstance().addToRequestQueue(objectRequest)
    }

    /**
     * Add a module to the user's connectedpool account
     * @param product device to add
     */
    suspend fun addModuleToUser(product: Product): Result<Unit> {
        // Without a user token the call fails at once with TokenInvalidException, before any
        // request is built.
        if (App.getInstance().userToken.isEmpty()) {
            return Result.failure(NetworkingException.TokenInvalidException)
        }
        return suspendCoroutine { continuation ->
            val webRequest = WebConstants.createWebRequest(WebConstants.typeAddModuleToUser, Response.Listener { response: JSONObject ->
                if (response.opt("err") != null) {
                    // The error payload is read as an object with a code. If err is a plain
                    // string, optJSONObject gives null and the code is empty. The code
                    // module_already_in_user_modules means the module is already on the account,
                    // so it counts as success.
                    val errorPayloadMsg = response.optJSONObject("err")?.optString("code", "") ?: ""
                    if (errorPayloadMsg == "module_already_in_user_modules")
                        continuation.resume(Result.success(Unit))
                    else
                        continuation.resume(Result.failure(Exception(response.opt("err").toString())))
                } else {
                    // On success the reply is merged into the stored device and its cache. If the
                    // server reports the module online, its serial number is added to
                    // listeIDsServeur, the list handleProductsListPlatformSynchronisation later
                    // reads to set isByWebSrv. Unlike the runnable variant, no programs are
                    // fetched here.
                    val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                    val localProd = DataManager.getInstance().getDevice(product)
                    val localDevice = DataManager.getInstance().getDeviceCache(product)
                    handleDevicePlatformSynchronisation(localProd, localDevice, responseProduct, response)
                    if (response.optBoolean("isOnline")) HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
                    continuation.resume(Result.success(Unit))
                }
            }, Response.ErrorListener { error -> continuation.resume(Result.failure(error)) })
            webRequest.addHeaders(mapOf(
                "Authorization" to App.getInstance().userToken))
            // The body carries the platform-addition JSON of the stored device, not of the
            // argument itself. No user data is added here, unlike the runnable variant's
            // addUserToBody.
            webRequest.addParams(mapOf(
                "module" to DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(DataManager.getInstance().getDevice(product))))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    @JvmOverloads
    fun addModuleToUser(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null, errorResponseListener: Response.Listener<JSONObject>? = null) {
        val token = App.getInstance().userToken
        // An empty token runs errorRunnable directly, and no request is made.
        if (token.isEmpty()) errorRunnable?.run()
        else {
            val objectRequest = WebConstants.createWebRequest(WebConstants.typeAddModuleToUser, Response.Listener { response: JSONObject ->
                if (response.opt("err") != null) {
                    var isAppRecognised = false
                    val errorPayload = response.optJSONObject("err")
                    if (errorPayload != null) {
                        val errorPayloadMsg = errorPayload.optString("code", "")
                        if (errorPayloadMsg == "module_already_in_user_modules")
                            isAppRecognised = true
                    }

                    // For an err reply: an already-linked module counts as success. Otherwise
                    // errorResponseListener, when given, receives the whole reply, and
                    // errorRunnable then does not run.
                    if (isAppRecognised)
                        successRunnable?.run()
                    else if (errorResponseListener != null)
                        errorResponseListener.onResponse(response)
                    else
                        errorRunnable?.run()
                } else {
                    val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                    val localProd = DataManager.getInstance().getDevice(product)
                    val localDevice = DataManager.getInstance().getDeviceCache(product)
                    handleDevicePlatformSynchronisation(localProd, localDevice, responseProduct, response)
                    if (response.optBoolean("isOnline")) HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
                    // Products with outputs get their programs fetched before success is reported.
                    // A failed fetch also leads to successRunnable, so the module addition still
                    // counts as done. Example: nbOut 0 runs successRunnable at once; nbOut 4 runs
                    // it after getModulePrograms answers.
                    if (product.manufacturerData.nbOut > 0) NetworkingProgram.getModulePrograms(product, Runnable { successRunnable?.run() }, Runnable { successRunnable?.run() })
                    else successRunnable?.run()
                }
            }, Response.ErrorListener { errorRunnable?.run() })

            val heads: MutableMap<String, String> = HashMap()
            heads["Authorization"] = App.getInstance().userToken
            objectRequest.addHeaders(heads)

            val requestBody = JSONObject()
            try {
                requestBody.put("module", DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(DataManager.getInstance().getDevice(product)))
                // addUserToBody adds the user's data beside the module. It shares the try block,
                // so a JSONException from the module put skips it too.
                addUserToBody(requestBody)
            } catch (ignored: JSONException) {
            }
            objectRequest.addParams(requestBody)
            App.getInstance().addToRequestQueue(objectRequest)
        }
    }


    suspend fun updateIJCLocation(product: Product): Result<Unit> {
        // A product that is not IJC compatible, has no idIJC or is used without a user token
        // resolves with success and sends nothing. Callers can therefore call this for any
        // product.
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
                WebConstants.typeUpdateModule,
                UpdateIJCLocationResponseListener(continuation),
                UpdateIJCLocationErrorListener(continuation)
            )
            request.addHeaders(
                mapOf(
                    "Authorization" to App.getInstance().userToken
                )
            )

            try {
                // The module object carries the idIJC plus the location label and the coordinates
                // from generalData. A JSONException leaves the request without parameters, and it
                // is still queued.
                val moduleJson = JSONObject().apply {
                    put("id", product.manufacturerData.idIJC)
                    put("address", product.generalData.locationLabel)
                    put("latitude", product.generalData.latitude)
                    put("longitude", product.generalData.longitude)
                }
                val jsonParams = mapOf("module" to moduleJson)
                request.addParams(jsonParams)
            } catch (e: JSONException) {

            }
            App.getInstance().addToRequestQueue(request)
        }
    }
    fun updateIJCLocation(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same guards as the suspend variant, each running successRunnable. After sending, an err
        // reply or a network error runs errorRunnable.
        if (!product.isIJCCompatible) successRunnable?.run()
        else {
            val idIJC = product.manufacturerData.idIJC
            if (idIJC.isEmpty()) successRunnable?.run()
            else {
                val token = App.getInstance().userToken
                if (token.isEmpty()) successRunnable?.run()
                else {
                    val request = WebConstants.createWebRequest(WebConstants.typeUpdateModule, { jsonObject : JSONObject ->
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
        // sentAt is stamped and saved before the guards. A product that is then not sent (not IJC
        // compatible, no idIJC or no token) still keeps the new local time.
        val sentAt = WFBLUtils.getTimeRepresentation()
        product.generalData.sentAt = sentAt
        DataManager.getInstance().saveProduct(product)
        // The cache gets the same stamp only when it holds the same serial number, so a cache
        // holding another product is left alone.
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
                WebConstants.typeReportModuleDatasSent,
                IJCReportSentListener(continuation, product),
                IJCReportSentErrorListener(continuation)
            )
            request.addHeaders(
                mapOf(
                    "Authorization" to App.getInstance().userToken
                )
            )
            // The module is named only by its idIJC. The reply goes to IJCReportSentListener
            // together with the product.
            request.addParams(mapOf("module" to product.manufacturerData.idIJC))
            App.getInstance().addToRequestQueue(request)
        }
    }
    fun IJCReportModuleDatasSent(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same local stamping and guards as the suspend variant. The reply is handled by
        // onIJCReportSent.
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
                        WebConstants.typeReportModuleDatasSent,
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
    private fun onIJCReportSent(errorRunnable: Runnable?, product: Product, successRunnable: Runnable?,  response: JSONObject) {
        // On a reply without err, the server's sentAt replaces the local stamp written before the
        // request, and isJustCreated is cleared, so later IJCSyncAfterRead calls take the
        // known-device path. A missing sentAt key gives an empty string. The cache again takes the
        // value only when its serial number matches.
        if (response.opt("err") != null) {
            errorRunnable?.run()
        } else {
            product.generalData.sentAt = response.optString("sentAt")
            product.generalData.isJustCreated = false
            DataManager.getInstance().saveProduct(product)

            if (DataManager.getInstance().getDeviceCache(product) != null && DataManager.getInstance().getDeviceCache(product).manufacturerData.sn == product.manufacturerData.sn) {
                DataManager.getInstance().getDeviceCache(product).generalData.sentAt = response.optString("sentAt")
            }

            successRunnable?.run()
        }
    }

    /**
     * The IPX data is part of the module's data, so its delivery is reported like the module's.
     */
    fun IJCReportIpxDataSent(product: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
        IJCReportModuleDatasSent(product, successRunnable, errorRunnable)
    }

    /**
     * Tells the server that the manual command it held for the device has been sent by the
     * requester, so it no longer waits to send it.
     */
    fun reportManualCommandSent(product: Product, command: JSONObject?, requester: Requester, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // The server is skipped, and success is reported, when the product is not IJC compatible,
        // has no idIJC or there is no user token. The body holds the module id and the command as
        // given, null included.
        val idIJC = product.manufacturerData.idIJC
        val token = App.getInstance().userToken
        if (!product.isIJCCompatible || idIJC.isEmpty() || token.isEmpty()) {
            successRunnable?.run()
            return
        }
        val request = WebConstants.createWebRequest(WebConstants.typeReportManualCommandSent, { response: JSONObject ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        request.addHeaders(mapOf("Authorization" to token))
        request.addParams(mapOf("id" to idIJC, "command" to command))
        App.getInstance().addToRequestQueue(request)
    }

    fun updateIJCModule( product: Product?, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Builds the standard platform-update body from the product and delegates to the
        // four-argument overload. A JSONException leaves the body empty but the call still goes
        // through.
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
    suspend fun updateIJCModule(product: Product?, jsonParams: JSONObject = JSONObject().put("module", DataManager.getInstance().getDeviceJSONRepresentationForPlatformUpdate(product))): Result<Unit> {

        // A null product fails with WrongParamsException. Otherwise updatedAt is stamped and the
        // current copy saved before the other guards, so the local stamp changes even when those
        // guards resolve with success and nothing is sent.
        if (product == null) return Result.failure(NetworkingException.WrongParamsException)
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
                WebConstants.typeUpdateModule,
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


    fun updateIJCModule(
        product : Product?,
        params: JSONObject?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?,
    ) {
        // A null product returns at once, and neither runnable runs.
        product?: return
        // updatedAt is set to the local time now and replaced by the server's value when the reply
        // arrives.
        product.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(product)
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
            WebConstants.typeUpdateModule, Response.Listener<JSONObject> { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }

                try {
                    // The reply is copied through its text and realyUpdatedAt is read from the
                    // copy. A missing key sets updatedAt to an empty string, which is saved as is.
                    val fromJ = JSONObject(response.toString())
                    val updateAt = fromJ.optString("realyUpdatedAt", "")
                    product.generalData.updatedAt = updateAt
                    DataManager.getInstance().saveCurrent(product)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The reply is then converted and merged. Here the stored device is the local
                // argument and product itself is passed in the cache position.
                val convertedProduct: Product = DataManager.getInstance().convertIJCModuleToProduct(response)
                val device = DataManager.getInstance().getDevice(product)
                handleDevicePlatformSynchronisation(device, product, convertedProduct, response)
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

    /**
     * Sends only the module's metadata, e.g. after its server address was changed. The reply is
     * handled as for any other module update, and nothing runs after it.
     */
    fun updateIJCModuleMetadata(product: Product) {
        val module = JSONObject()
        try {
            val metadata = JSONObject()
            // metadata encodes itself into the empty object. The module body holds only the id and
            // that metadata, no other module field.
            product.metadata.jsonIJCEncode(metadata)
            module.put("id", product.manufacturerData.idIJC)
            module.put("metadata", metadata)
        } catch (e: JSONException) {
        }
        updateIJCModule(product, JSONObject().put("module", module), null, null)
    }

    // Suspending variant: resumes with the outcome of the request.
    suspend fun updateIJCRemoteConfiguration(product : Product): Result<Unit> {
        // A product that is not IJC compatible, has no idIJC or has no user token resolves with
        // success, and no request is made.
        if (!product.isIJCCompatible() || product.manufacturerData.idIJC.isEmpty() || App.getInstance().userToken.isEmpty()) {
            return Result.success(Unit)
        }

        return suspendCoroutine<Result<Unit>> { continuation ->
            val r = WebConstants.createWebRequest(WebConstants.typeUpdateModule,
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

            val p = JSONObject()
            try {
                val moduleO = JSONObject()
                moduleO.put("id", product.manufacturerData.idIJC)
                // jsonIJCRemoteConfigurationEncode adds the configuration fields beside id in the
                // same module object.
                product.jsonIJCRemoteConfigurationEncode(moduleO)
                p.put("module", moduleO)
            } catch (e: JSONException) {}

            r.addParams(p)
            App.getInstance().addToRequestQueue(r)
            // The body is logged at error level with four-space indentation after the request is
            // queued. A formatting JSONException only prints a trace.
            try {
                Log.e("updateRemoteConfiguration", p.toString(4))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun updateIJCRemoteConfiguration(product : Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same guards and body as the suspend variant; each guard runs successRunnable. An err
        // reply or a network error runs errorRunnable.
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
            WebConstants.typeUpdateModule, Response.Listener<JSONObject> { response ->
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
        // Only status fields are sent: signal strength, power state, software version and battery
        // voltage. The last radio contact and the power source type are added only when they
        // apply.
        if (!product.isIJCCompatible() || product.manufacturerData.idIJC.isEmpty() || App.getInstance().userToken.isEmpty()) {
            return Result.success(Unit)
        }

        return suspendCoroutine<Result<Unit>> { continuation ->
            val r = WebConstants.createWebRequest(WebConstants.typeUpdateModule,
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
                // A null voltage is put as JSONObject.NULL because org.json removes a key put with
                // a plain null. This way batteryVoltage is still sent, with a null value.
                p.put(
                    "batteryVoltage",
                    if (product.generalData.batteryVoltage == null) JSONObject.NULL else product.generalData.batteryVoltage
                )
                // lastRadioCommunication is sent only for LoRa children whose date converts to a
                // positive time in milliseconds. A date that converts to zero or less is left out.
                if (product.isLoRaChild() && WFBLUtils.getDateMillis(product.communicationData.lastRadioCommunication) > 0) {
                    p.put("lastRadioCommunication", product.communicationData.lastRadioCommunication)
                }
                if (product.isPowerSourceTypeConfigurable()) {
                    p.put("powerSourceType", product.generalData.powerSourceType.intValue)
                }
                // Here the fields go straight into p, which is sent under the module key. The
                // runnable variant builds the same object as moduleO and wraps it.
                r.addParams(mapOf("module" to p))
            } catch (e: JSONException) {}

            App.getInstance().addToRequestQueue(r)
        }
    }

    fun updateIJCModuleStatus(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        // Same status body as the suspend variant; each guard runs successRunnable.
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
            WebConstants.typeUpdateModule, Response.Listener<JSONObject> { response ->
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
        // The devicesList lock is held while deciding, dropping locally, or building and queueing
        // the request.
        synchronized(DataManager.getInstance().devicesList) {
            val toSuppress = arrayListOf(product)

            // Only non-empty idIJC values are sent. With the single product, this list holds
            // either one id or none.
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
            // Without a user token the products are dropped locally as in the branch above, so
            // they leave the device lists without the server being told.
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
                WebConstants.typeRemoveModulesFromUser, Response.Listener<JSONObject> { response ->
                    handleRemoveProductResponse(toDoAfter, toSuppress, response)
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
            // The body lists the module ids in a JSON array, plus the user's data from
            // addUserToBody.
            val modulesA = JSONArray()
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

    /**
     * Only a reply without "err" drops the products locally; toDoAfter is posted either way.
     */
    private fun handleRemoveProductResponse(toDoAfter: Runnable?, toSuppress: List<Product>, response: JSONObject) {
        if (response.opt("err") == null) {
            toSuppress.forEach {
                DataManager.getInstance().dropProduct(it)
                DataManager.getInstance().dropCurrent(it)
            }
        }
        if (toDoAfter != null) {
            Handler(Looper.getMainLooper()).post(toDoAfter)
        }
    }



	fun updateAndReportDataSent(device: Product) {
		// Forwards to updateAndReportModuleDataSent with the same device.
		updateAndReportModuleDataSent(device)
	}

	fun updateAndReportModuleDataSent(device: Product) {
		// Runs on the IO dispatcher. It waits for the module update to answer, whatever the
		// outcome, then reports the data as sent. The report is queued only after the update has
		// answered.
		CoroutineScope(Dispatchers.IO).launch {
			suspendCoroutine<Unit> { continuation ->
				updateIJCModule(device,
					{
						continuation.resume(Unit)
					},
					{
						continuation.resume(Unit)
					}
				)
			}
			// This two-argument call picks the runnable overload, with no runnables, so nothing
			// waits for the report.
			IJCReportModuleDatasSent(device, null)
		}
	}

	fun addBackupToModule(device: Product, name: String, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
		// nameChanged is computed on the calling thread, before the coroutine starts, by comparing
		// the cached name with the device's. A missing cache counts as unchanged.
		var nameChanged = false;
		if(DataManager.getInstance().getDeviceCache(device)?.let { it.generalData.name != device.generalData.name } == true) {
			nameChanged = true;
		}
		CoroutineScope(Dispatchers.IO).launch {
			// A device that is not just created gets a data-sent report first. That report is not
			// awaited.
			if(!device.generalData.isJustCreated) {
				IJCReportModuleDatasSent(device, null)
			}
			// A renamed device is updated first, and that update is awaited whatever its outcome,
			// before the backup is requested.
			if(nameChanged) {
				suspendCoroutine<Unit> {continuation ->
					updateIJCModule(device,
						{
							continuation.resume(Unit)
						},
						{
							continuation.resume(Unit)
						}
					)
				}
			}
			// This is the suspend addBackup. Its Result picks the runnable, which is posted to the
			// main looper.
			val result = addBackup(device, name)
			Handler(Looper.getMainLooper()).post {
				if (result.isSuccess) successRunnable?.run() else errorRunnable?.run()
			}
		}
	}

	suspend fun addBackup(device: Product?, name: String) : Result<Unit> {
		// A null or non-compatible device fails with WrongParamsException, and an empty token with
		// TokenInvalidException. An err reply becomes ServerResponseException holding the reply; a
		// network error becomes ServerAnswering.
		if (device == null || !device.isIJCCompatible()) {
			return Result.failure(NetworkingException.WrongParamsException)
		}
		if (App.getInstance().userToken.isEmpty()) {
			return Result.failure(NetworkingException.TokenInvalidException)
		}
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(
				WebConstants.typeAddBackupToModule,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					} else {
						continuation.resume(Result.success(Unit))
					}
				},
				{ error ->
					continuation.resume(Result.failure(NetworkingException.ServerAnswering()))
				})
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			// An empty name is left out of the body. Example: name "Summer" sends name and module,
			// while "" sends module only.
			request.addParams(if (name.isNotEmpty()) mapOf("name" to name, "module" to device.manufacturerData.idIJC) else mapOf("module" to device.manufacturerData.idIJC))
			App.getInstance().addToRequestQueue(request)
		}
	}

	fun addBackup(device: Product?, name: String, successRunnable: Runnable?, errorRunnable: Runnable?) {
		// A null device, a non-compatible one or an empty token returns without running either
		// runnable.
		if(device == null){
			return
		}
		if(!device.isIJCCompatible){
			return
		}
		if(App.getInstance().userToken.length == 0){
			return
		}
		val request = WebConstants.createWebRequest(WebConstants.typeAddBackupToModule,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			if(name.isNotEmpty()){
				params.put("name", name)
			}
			params.put("module", device.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}

	fun IJCSyncAfterRead(device: Product, lastIsIdentical: Boolean) {
		// Picks the server call after a device was read. A just-created device is updated when a
		// previous reading exists and added to the user otherwise. A known device is only reported
		// as sent, and only when the reading is unchanged.
		if (device.generalData.isJustCreated) {
			if (DataManager.getInstance().getLastDevice(device) != null) {
				// With a previous reading the cache is sent as an update. Its success callback
				// clears isJustCreated and, for an unchanged reading, reports the data as sent. A
				// failed update leaves the flag set, since no error runnable is given.
				updateIJCModule(
					DataManager.getInstance().getDeviceCache(device),
					{
						device.generalData.isJustCreated = false
						DataManager.getInstance().saveProduct(device)
						if (lastIsIdentical) {
							IJCReportModuleDatasSent(device, null)
						}
					},
					null
				)
			} else {
				// Without a previous reading the device is added to the user, and only success
				// clears isJustCreated. The coroutine waits for the answer, but nothing follows
				// it.
				CoroutineScope(Dispatchers.IO).launch {
					suspendCoroutine<Unit> { continuation ->
						addModuleToUser(device,
							{
								device.generalData.isJustCreated = false
								DataManager.getInstance().saveProduct(device)
								continuation.resume(Unit)
							},
							{
								continuation.resume(Unit)
							}
						)
					}
				}
			}
		}
		else if(lastIsIdentical) {
			// A known device with an unchanged reading only needs the data-sent report. The
			// coroutine waits for it without acting on the result.
			CoroutineScope(Dispatchers.IO).launch {
				suspendCoroutine<Unit> {continuation ->
					IJCReportModuleDatasSent(device,
						{
							continuation.resume(Unit)
						},
						{
							continuation.resume(Unit)
						}
					)
				}
			}
		}
		if(lastIsIdentical) {
			// Runs right after the calls above are queued, not after their answers. It drops the
			// current copy whenever the reading is unchanged.
			DataManager.getInstance().dropCurrent(device)
		}
	}

	suspend fun getModuleBackups(device: Product) : Result<Unit> {
		// On success the whole reply is stored through saveProductBackups. An err reply becomes
		// ServerResponseException, and a network error becomes ServerAnswering. The token is read
		// as is, with no empty check before sending.
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(WebConstants.typeGetModuleBackups,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					} else {
						DataManager.getInstance().saveProductBackups(device, response)
						continuation.resume(Result.success(Unit))
					}
				},
				{ e -> continuation.resume(Result.failure(NetworkingException.ServerAnswering())) })
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			request.addParams(mapOf("module" to device.manufacturerData.idIJC))
			App.getInstance().addToRequestQueue(request)
		}
	}

	fun getModuleBackups(device: Product, successRunnable: Runnable?, errorRunnable: Runnable?) {
		// Same request as the suspend variant; the reply is saved before successRunnable runs.
		val request = WebConstants.createWebRequest(WebConstants.typeGetModuleBackups,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					DataManager.getInstance().saveProductBackups(device, r)
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			params.put("module", device.manufacturerData.idIJC)
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}

	suspend fun removeModuleBackup(device: Product, backupJson: JSONObject) : Result<Unit> {
		// On success the stored backups are edited locally instead of being fetched again. Every
		// entry in values whose id equals the removed backup's id is dropped, and the rest are
		// saved back.
		return suspendCoroutine { continuation ->
			val request = WebConstants.createWebRequest(WebConstants.typeRemoveModuleBackup,
				{ response ->
					if (response.opt("err") != null) {
						continuation.resume(Result.failure(NetworkingException.ServerResponseException(response)))
					}
					else {
						val backups = DataManager.getInstance().loadProductBackups(device)
						val bList = ArrayList<JSONObject>()
						val jsonArray = backups.optJSONArray("values")
						jsonArray?.let {
							// Entries of values that are not objects are not copied into bList, so
							// they are missing from the saved list.
							for (i in 0 until it.length()) {
								val jsonObject = it.optJSONObject(i)
								jsonObject?.let{bList.add(it)}
							}
						}
						try {
							// Walks the indices from the end so that removals do not shift entries
							// still to be checked. Example: values [a, b, a] with id a removes
							// indices 2 then 0, leaving [b].
							for (i in bList.indices.reversed()){
								if (backupJson.optString("id") == bList[i].optString("id")) {
									bList.removeAt(i)
								}
							}
							backups.put("values", JSONArray(bList))
							DataManager.getInstance().saveProductBackups(device, backups)
						} catch (e: JSONException) {
							e.printStackTrace()
						}
						continuation.resume(Result.success(Unit))
					}
				},
				{ e ->
					continuation.resume(Result.failure(NetworkingException.ServerAnswering()))
				})
			val requestHeaders = mapOf("Authorization" to App.getInstance().userToken)
			request.addHeaders(requestHeaders)
			// The backup is named by moduleBackup, read from its id. A backup without an id sends
			// an empty string.
			request.addParams(mapOf("moduleBackup" to backupJson.optString("id")))
			App.getInstance().addToRequestQueue(request)
		}
	}

	fun removeModuleBackup(device: Product?, backupJson: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
		// Same as the suspend variant. device may be null here and is passed as is to the backup
		// load and save.
		val request = WebConstants.createWebRequest(WebConstants.typeRemoveModuleBackup,
			{ r ->
				if(r.opt("err") != null){
					errorRunnable?.run()
				}
				else{
					val backups = DataManager.getInstance().loadProductBackups(device)
					val bList = ArrayList<JSONObject>()
					val jsonArray = backups.optJSONArray("values")
					jsonArray?.let {
						for (i in 0 until it.length()) {
							val jsonObject = it.optJSONObject(i)
							jsonObject?.let{bList.add(it)}
						}
					}
					try {
						for (i in bList.indices.reversed()){
							if (backupJson.optString("id") == bList[i].optString("id")) {
								bList.removeAt(i)
							}
						}
						backups.put("values", JSONArray(bList))
						DataManager.getInstance().saveProductBackups(device, backups)
					} catch (e: JSONException) {
						e.printStackTrace()
					}
					successRunnable?.run()
				}
			},
			{ e ->
				errorRunnable?.run()
			})

		val requestHeaders: MutableMap<String, String> = HashMap()
		requestHeaders["Authorization"] = App.getInstance().userToken
		request.addHeaders(requestHeaders)
		val params = JSONObject()
		try {
			params.put("moduleBackup", backupJson.optString("id"))
		} catch (e: JSONException) {
		}
		request.addParams(params)
		App.getInstance().addToRequestQueue(request)
	}



    //#########################################   Action into model     #########################################

    suspend fun reportInputCalibration(input: Input?): Result<Unit> {
        // A null input fails at once. Otherwise lastCalibratedAt is stamped locally before the id
        // and token checks, so an input with no id still gets the new time although the call
        // fails.
        if (input == null) return Result.failure(NetworkingException.WrongParamsException)
        input.lastCalibratedAt = WFBLUtils.getTimeRepresentation()
        if (input.id.isEmpty()) return Result.failure(NetworkingException.WrongParamsException)
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return Result.failure(NetworkingException.TokenInvalidException)
            }
            return suspendCoroutine { cont ->
                val jsonObjectRequest = WebConstants.createWebRequest(
                    WebConstants.typeReportInputCalibrationDone,
                    { response: JSONObject ->
                        if (response.opt("err") != null) {
                            cont.resume(Result.failure(Exception(response.opt("err").toString())))
                        } else {
                            // The reply is decoded into a scratch Input, and only its
                            // lastCalibratedAt is kept, replacing the local stamp with the
                            // server's value.
                            val inputIJC = Input()
                            inputIJC.jsonIJCDecode(response)
                            input.lastCalibratedAt = inputIJC.lastCalibratedAt
                            cont.resume(Result.success(Unit))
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

    fun reportInputCalibration(input: Input?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // A null input, an empty id or an empty token returns without running either runnable. The
        // local stamp is still written in the last two cases.
        if (input == null) return
        input.lastCalibratedAt = WFBLUtils.getTimeRepresentation()
        if (input.id.isEmpty()) return
        App.getInstance().userToken.let {
            if (it.isEmpty()) {
                return
            } else {
                val jsonObjectRequest = WebConstants.createWebRequest(
                    WebConstants.typeReportInputCalibrationDone,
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

    suspend fun reportInputFaultyProbe(input: Input?): Result<Unit> {
        // Posts to a fixed path under the base URL rather than a numbered request type, with the
        // input named by its id. A null input or an empty id fails with WrongParamsException; an
        // empty token fails with TokenInvalidException.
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
                            cont.resume(Result.success(Unit))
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

    fun reportInputFaultyProbe(input: Input?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // A null input, an empty id or an empty token returns without running either runnable.
        // Otherwise the same request as the suspend variant is sent.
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

    suspend fun updateModuleAutomaticWaterBudget(device: Product, automaticWaterBudgetEnabled: Boolean): Result<Unit> {
        // The local flag is taken from the server's reply, not from the argument. A reply without
        // automaticWaterBudget sets it to false. The device is then saved.
        return suspendCoroutine { cont ->
            val jsonObjectRequest = WebConstants.createWebRequest(
                WebConstants.typeUpdateModule,
                { response: JSONObject ->
                    if (response.opt("err") != null) {
                        cont.resume(Result.failure(Exception(response.opt("err").toString())))
                    } else {
                        device.generalData.setAutomaticWaterBudget(response.optBoolean("automaticWaterBudget", false))
                        DataManager.getInstance().saveProduct(device)
                        cont.resume(Result.success(Unit))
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
        // Same body as the suspend variant; the reply is handled by
        // applyAutomaticWaterBudgetResponse.
        val jsonObjectRequest = WebConstants.createWebRequest(
            WebConstants.typeUpdateModule,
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

    private fun applyAutomaticWaterBudgetResponse(
        errorRunnable: Runnable?,
        response: JSONObject,
        device: Product,
        successRunnable: Runnable?,
    ) {
        // An err reply runs errorRunnable. Otherwise the flag is set from the reply, with false
        // when the key is missing, and saved before successRunnable.
        if (response.opt("err") != null) {
            errorRunnable?.run()
        } else {
            device.generalData.setAutomaticWaterBudget(response.optBoolean("automaticWaterBudget", false))
            DataManager.getInstance().saveProduct(device)
            successRunnable?.run()
        }
    }

    suspend fun setManualCommandToSend(device: Product, command: JSONObject): Result<Unit> {
        // Queues a command on the server for the device. On success the device is marked as
        // waiting for synchronisation. Nothing is saved here.
        return suspendCoroutine { cont ->
            val jsonObjectRequest = WebConstants.createWebRequest(
                WebConstants.typeSetManualCommandToSend,
                { response: JSONObject ->
                    if (response.opt("err") != null) {
                        cont.resume(Result.failure(Exception(response.opt("err").toString())))
                    } else {
                        device.communicationData.setIsWaitingForSynchronisation(true)
                        cont.resume(Result.success(Unit))
                    }
                },
                { error ->
                    cont.resume(Result.failure(error))
                },
            )
            jsonObjectRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            // wakeUp is true when the product type read from the parent's serial number can
            // receive SMS.
            jsonObjectRequest.addParams(mapOf("id" to device.manufacturerData.idIJC, "command" to command, "wakeUp" to Product.typeCanReceiveSMS(
                WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN))))
            App.getInstance().addToRequestQueue(jsonObjectRequest)
        }
    }

    fun setManualCommandToSend(device: Product, command: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Same body as the suspend variant. command may be null here, and the reply goes to
        // applyManualCommandResponse.
        val jsonObjectRequest = WebConstants.createWebRequest(
            WebConstants.typeSetManualCommandToSend,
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
        // An err reply runs errorRunnable. Otherwise the device is marked as waiting for
        // synchronisation before successRunnable runs.
        if (response.opt("err") != null) {
            errorRunnable?.run()
        } else {
            device.communicationData.setIsWaitingForSynchronisation(true)
            successRunnable?.run()
        }
    }



    suspend fun setStatusCommandToSend(device: Product, command: JSONObject): Result<Unit> = suspendCoroutine { continuation ->
        WebConstants.createWebRequest(
            WebConstants.typeSetStatusCommandToSend,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    continuation.resume(Result.failure(Exception(response.optString("err"))))
                    return@Listener
                }

                device.communicationData.setIsWaitingForSynchronisation(true)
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
                    "command" to command,
                    "wakeUp" to Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.parentSN))
                )
            )
            App.getInstance().addToRequestQueue(this)
        }
    }

    fun setStatusCommandToSend(device: Product, command: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Runnable form of setStatusCommandToSend. command may be null and is put as given.
        val request: WebRequest = WebConstants.createWebRequest(
            WebConstants.typeSetStatusCommandToSend,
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
        // A null device or an empty idIJC fails with WrongParamsException, and an empty token with
        // TokenInvalidException. The local wintering state and type are written and saved only
        // after the server accepts them, so a failure leaves the device unchanged.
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
                WebConstants.typeSetModuleWinteringState,
                Response.Listener { response ->
                    if (response.opt("err") != null) {
                        continuation.resume(Result.failure(Exception(response.optString("err"))))
                        return@Listener
                    }

                    device.generalData.isWintered = isWintered
                    // winteringType is written even when null, which clears any earlier type.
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
                // The type goes in through a second addParams call, only when given, as its string
                // value.
                if (winteringType != null) {
                    addParams(mapOf("winteringType" to winteringType.stringValue))
                }
                App.getInstance().addToRequestQueue(this)
            }
        }
    }
    fun setModuleWinteringState(
        device: Product?,
        isWintered: Boolean,
        winteringType: GeneralData.WinteringType? = null,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Every failed precondition runs errorRunnable: an empty token directly, and a null device
        // or an empty idIJC at the end.
        if (device != null) {
            val idIJC = device.manufacturerData.idIJC
            if (!idIJC.isEmpty()) {
                val token = App.getInstance().userToken
                if (token.isEmpty()) {
                    errorRunnable?.run()
                    return
                }

                val request: WebRequest = WebConstants.createWebRequest(
                    WebConstants.typeSetModuleWinteringState,
                    Response.Listener { response ->
                        if (response.opt("err") != null) {
                            errorRunnable?.run()

                            return@Listener
                        }

                        device.generalData.isWintered = isWintered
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
            WebConstants.typeUpdateInput,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    // inputIndex must be valid in both the device and its cache. It picks the id
                    // that is sent and, on success, the two inputs that receive the decoded reply.
                    // A reply without an input object still resolves with success and changes
                    // nothing.
                    continuation.resume(Result.failure(Exception(response.optString("err"))))
                    return@Listener
                }
                val jsonObject = response.optJSONObject("input")
                if (jsonObject != null) {
                    val input = Input().apply { jsonIJCDecode(jsonObject) }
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
                    put("id", device.inputsData.mInputs[inputIndex].id)
                    put("expression", inputCopy.function)
                    // expressionInverse is the expression with every / turned into *. Example:
                    // x/10 becomes x*10.
                    put("expressionInverse", inputCopy.function.replace("/", "*"))
                    put("pushAlert", inputCopy.pushNotificationAlert)

                    // 2.147483647E9 equals Int.MAX_VALUE as a double, the same value
                    // updateIJCInputThresholds sends as JSON null.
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
        // Same body and reply handling as the suspend variant. inputIndex is read while the body
        // is built, before anything is queued.
        val request: WebRequest = WebConstants.createWebRequest(
            WebConstants.typeUpdateInput,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@Listener
                }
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
            json.put("expressionInverse", inputCopy.function.replace("/", "*"))

            // The same sentinel as in the suspend variant turns an unset threshold into JSON null.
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

    suspend fun updateIJCInput(params: JSONObject): Result<Unit> = suspendCoroutine { continuation ->
        WebConstants.createWebRequest(
            WebConstants.typeUpdateInput,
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



    fun updateIJCInput(params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Runnable form of the caller-built input update. params may be null and is passed as is.
        val request = WebConstants.createWebRequest(
            WebConstants.typeUpdateInput,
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
        request.addParams(params)
        val headers = mutableMapOf<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }

    suspend fun updateSensorsConfigurationPresets(
    ): Result<Unit> {
        // These presets can be fetched without a logged-in user. When neither token exists, an app
        // token is fetched first, and a failure of that fetch is returned.
        if (App.getInstance().userToken.isEmpty()) {
            if (App.getInstance().appToken.isEmpty()) {
                val tokenResult = getAppToken()
                tokenResult.exceptionOrNull()?.let {
                    return Result.failure(it)
                }
            }
        }

        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                WebConstants.typeGetSensorsConfigurationPresets,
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
            // The user token wins when set; otherwise the app token, fetched above when it was
            // missing, is used.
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
        // The request is wrapped in a Runnable so it can run at once or after getAppToken
        // succeeds. The header token is read only when it runs, after any fetch.
        Runnable {
            run {
                val request = WebConstants.createWebRequest(
                    WebConstants.typeGetSensorsConfigurationPresets,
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
            // A token fetch is made only when both tokens are empty. A failed fetch runs
            // errorRunnable, and no request is sent.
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

    suspend fun resetSensorData(
        input: Input
    ): Result<Unit> {
        // An empty token fails with TokenInvalidException. The input is named by its id, and a
        // successful reply stores nothing locally.
        if (App.getInstance().userToken.isEmpty())
            return Result.failure(NetworkingException.TokenInvalidException)
        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                WebConstants.typeResetSensorData,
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
            request.addParams(mapOf("id" to input.id))
            App.getInstance().addToRequestQueue(request)
        }
    }

    fun resetSensorData(
        input: Input,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // An empty token runs errorRunnable at once. Otherwise the same request as the suspend
        // variant is sent.
        if (App.getInstance().userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        val request = WebConstants.createWebRequest(
            WebConstants.typeResetSensorData,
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
        // A user token is required here. The url is stored only on the four activity types listed;
        // any other activity still gets success.
        if (App.getInstance().userToken.isEmpty())
            return Result.failure(NetworkingException.TokenInvalidException)
        return suspendCoroutine { cont ->
            val request = WebConstants.createWebRequest(
                WebConstants.typeGetDocument,
                Response.Listener<JSONObject> { json ->
                    if (json.opt("err") != null) {
                        cont.resume(Result.failure(Exception(json.opt("err").toString())))
                        return@Listener
                    }
                    // The server sends the text "null" when no guide exists
                    val url = try {
                        // A missing url key throws, and the catch turns that into null too.
                        json.getString("url").takeIf { it != "null" }
                    } catch (e: JSONException) {
                        null
                    }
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
            request.addParams(mapOf("documentType" to "installation-guide", "product-type" to platformType))
            App.getInstance().addToRequestQueue(request)
        }
    }

    fun getInstallationGuideURL(
        activity: BaseActivity?,
        platformType: String?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Unlike the suspend variant, this works without a user token, using or first fetching an
        // app token in the same way as updateSensorsConfigurationPresets.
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
        // Each of the four activity types gets the same handling: the url text, or null when the
        // server sends the text null. A missing url key only prints a trace, leaves the field
        // unchanged and still reports success.
        val request = WebConstants.createWebRequest(
            WebConstants.typeGetDocument,
            { json ->
                run {
                    if (json.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    if (activity is StepByStepControllerSetupActivity) {
                        try {
                            activity.installationGuideURL = json.getString("url")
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
            // platformType may be null. put with a null value leaves product-type out of the body.
            params.put("product-type", platformType)
        } catch (ignored: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Asks the support page of the device ("url"; the text "null" when there is none) and hands it
     * to the activity as its polyConnectSupportURL.
     */
    @JvmOverloads
    fun getSupportUrl(activity: BaseActivity?, device: Product, params: JSONObject? = null, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Falls back to the app token, but unlike the presets calls it never fetches one. With
        // both tokens empty, the header holds an empty token.
        var token = App.getInstance().userToken
        if (token.isEmpty()) token = App.getInstance().appToken
        val request = WebConstants.createWebRequest(WebConstants.typeGetSupportUrl, { json: JSONObject ->
            if (json.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            // A missing url and the text null both give null. Only activities that implement
            // InstallationGuideURL receive it; others are skipped, and success still runs.
            val url = json.optString("url", "null").takeIf { it != "null" }
            (activity as? InstallationGuideURL)?.setPolyConnectSupportURL(url)
            successRunnable?.run()
        }, { errorRunnable?.run() })
        request.addHeaders(mapOf("Authorization" to token))
        // The caller's params are copied through their text, so adding module does not change the
        // caller's object.
        val body = if (params != null) JSONObject(params.toString()) else JSONObject()
        try {
            body.put("module", device.manufacturerData.idIJC)
        } catch (e: JSONException) {
        }
        request.addParams(body)
        App.getInstance().addToRequestQueue(request)
    }

    fun updateIJCInputThresholds(
        deviceCache: Product,
        inputIndex: Int,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Returns without running either runnable when there is no user token. The input at
        // inputIndex is read from deviceCache, so the cache must hold the thresholds to send.
        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            return
        }
        val request = WebConstants.createWebRequest(
            WebConstants.typeUpdateInput,
            { json ->
                updateIJCInputThresholdsResponse(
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
        val input = deviceCache.inputsData.mInputs[inputIndex]
        try {
            inputRequest.put("id", input.id)
            // Int.MAX_VALUE marks a threshold that is not set
            inputRequest.put(
                "lowThreshold",
                if (input.lowThreshold == Int.MAX_VALUE.toDouble()) JSONObject.NULL else input.lowThreshold
            )
            inputRequest.put(
                "highThreshold",
                if (input.highThreshold == Int.MAX_VALUE.toDouble()) JSONObject.NULL else input.highThreshold
            )
            inputRequest.put("pushAlert", input.pushNotificationAlert)
            mpaParams.put("input", inputRequest)
        } catch (ignored: JSONException) {
        }
        request.addParams(mpaParams)
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = App.getInstance().userToken
        request.addHeaders(headers)
        App.getInstance().addToRequestQueue(request)
    }



    // Applies the thresholds returned by the server to the cached device.
    private fun updateIJCInputThresholdsResponse(
        errorRunnable: Runnable?,
        deviceCache: Product,
        index: Int,
        successRunnable: Runnable?,
        response: JSONObject
    ) {
        // Writes the returned thresholds to the stored device looked up from deviceCache, not to
        // the cache itself, then saves that device. Only the two thresholds are copied from the
        // reply's input.
        if (response.opt("err") != null) {
            errorRunnable?.run()
            return
        }
        val inputJson = response.optJSONObject("input")
        if (inputJson != null) {
            val input = Input()
            input.jsonIJCDecode(inputJson)
            DataManager.getInstance().getDevice(deviceCache).inputsData.mInputs[index].setHighThreshold(input.getHighThreshold())
            DataManager.getInstance().getDevice(deviceCache).inputsData.mInputs[index].setLowThreshold(input.getLowThreshold())
            DataManager.getInstance().saveProduct(DataManager.getInstance().getDevice(deviceCache))
        }
        successRunnable?.run()
    }

    fun getModuleAlerts(device: Product, acknowledged: Boolean, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // GETs the module's alerts, filtered by acknowledged, and rebuilds the device's local
        // alert flags from the reply.
        val request: WebRequest = WebConstants.createWebRequest(
            Request.Method.GET,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/alerts",
            { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                val values = response.optJSONArray("values")
                if (values != null) {
                    val inputsData: InputsData? = device.inputsData
                    if (inputsData != null) {
                        // When values is present, every input's alerts and every station anomaly
                        // are cleared first, so the flags end up matching the reply. Without
                        // values nothing is cleared, and success still runs.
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
                            // An alert needs a valid output index and irrigation status data;
                            // otherwise it is skipped. With an input index, it sets the matching
                            // flag on that input's settings for the output; without one, it marks
                            // the station anomaly. Example with 4 inputs and 6 outputs: input 2,
                            // output 1, low type sets input 2's low flag for output 1; output 3
                            // alone marks station 3.
                            if (outputIndex != -1 && irrigationStatusData != null && outputIndex < device.manufacturerData.getNbOut()) {
                                if (inputIndex != -1) {
                                    if (inputsData != null && inputIndex < device.manufacturerData.getNbIn() && type != -1) {
                                        // Alert types other than these three output types are
                                        // ignored.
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
        // Acknowledges every raised input alert, the flags getModuleAlerts sets. There is one
        // entry per set flag, for every input and every output below nbOut. Example: input 0 with
        // low and high alerts on output 2 adds two entries, both with input 0 and output 2. With
        // no flags, the empty array is still sent.
        val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeAcknowledgeAlerts, { response ->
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
        // Sends the indexes of outputs whose station anomaly is set, for example [1, 4] when
        // outputs 1 and 4 are marked. They go under outputsDefaults with the same request type as
        // the input acknowledgement.
        val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeAcknowledgeAlerts, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        val outputs = JSONArray()
        try {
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
        // An empty token returns without running either runnable. The module is named by idIJC and
        // the garden by its remote identifier.
        val userToken = App.getInstance().getUserToken()
        if (userToken.length == 0)
            return
        val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeAddModuleToGarden, { response ->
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
            params.put("garden", connectedGarden.remoteIdentifier)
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
        // Mirrors addModuleToGarden with the removal request type, including the silent return on
        // an empty token.
        val userToken = App.getInstance().getUserToken()
        if (userToken.length == 0)
            return
        val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeRemoveModuleFromGarden, { response ->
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
            params.put("garden", connectedGarden.remoteIdentifier)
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
        // A missing product or an empty token runs errorRunnable. The update names the old module
        // id together with the new serial number, so the server record moves to the new device.
        if (productToReplace == null || newProduct == null || App.getInstance().getUserToken().length == 0) {
            errorRunnable?.run()
            return
        }
        val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeUpdateModule, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            // The local swap on success, in this order: the new product joins the list and takes
            // the old one's remote identifiers, both stored and cached; the old one is dropped
            // from both lists; and the new one is saved. The data reports then follow, and
            // successRunnable runs whatever they answer.
            DataManager.getInstance().addProductToDevicesList(newProduct)
            productToReplace.copyRemoteIdentifiersTo(newProduct)
            productToReplace.copyRemoteIdentifiersTo(DataManager.getInstance().getDeviceCache(newProduct))
            DataManager.getInstance().dropProduct(productToReplace)
            DataManager.getInstance().dropCurrent(productToReplace)
            DataManager.getInstance().saveProduct(newProduct)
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
            // macAddress comes from the transport: the BLE address for Bluetooth, the Wi-Fi
            // address for Wi-Fi, and none otherwise. The name is sent only when it differs from
            // the old product's.
            if (newProduct.isBluetooth()) {
                module.put("macAddress", newProduct.manufacturerData.getBleAddress())
            } else if (newProduct.isWifi()) {
                module.put("macAddress", newProduct.manufacturerData.getWifiAddress())
            }
            if (newProduct.generalData.getName() != productToReplace.generalData.getName())
                module.put("name", newProduct.generalData.getName())
            params.put("module", module)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun addLinkedModules(input: Input, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Posts the caller's params to the input's link path. removeLinkedModules sends the same
        // way to the unlink path.
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/input/" + input.getId() + "/link"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.POST, url, { response ->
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

    fun removeLinkedModules(input: Input, params: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Posts the caller's params to the input's unlink path; an err reply runs errorRunnable.
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/input/" + input.getId() + "/unlink"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.POST, url, { response ->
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
        // The output is named in the path, and the pending data goes under ipxData, with null left
        // as given.
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/outputs/" + outputId + "/ipxData"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.POST, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        try {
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
     * Stores on the server the ipxData read from the device (PUT), where sendIpxData posts the
     * pending changes asked by the user.
     */
    fun updateIpxData(outputId: String, ipxData: JSONObject?, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/outputs/" + outputId + "/ipxData"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.PUT, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val params = JSONObject()
        try {
            params.put("ipxData", ipxData)
        } catch (e: JSONException) {
        }
        request.addParams(params)
        request.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
        App.getInstance().addToRequestQueue(request)
    }

    fun resetOutputTotalActivationTime(outputId: String, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Sends no body; the output id in the path is all the server receives.
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/outputs/" + outputId + "/resetTotalActivationTime"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.POST, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        request.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
        App.getInstance().addToRequestQueue(request)
    }

    @Throws(JSONException::class)
    fun setInputsData(device: Product, inputs: ArrayList<Input>, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/data"
        val request: WebRequest = WebConstants.createWebRequest(Request.Method.POST, url, { response ->
            if (response.opt("err") != null) {
                errorRunnable?.run()
                return@createWebRequest
            }
            successRunnable?.run()
        }, { errorRunnable?.run() })
        val inputsData = JSONArray()
        // One entry per input, each with a single sample stamped with the current time and holding
        // the current raw value. Example: two inputs give two entries, each holding its input id
        // and one date and value pair.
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
        // The request is wrapped so it can run at once or after an app token is fetched. The
        // header uses the user token, or the app token when no user is logged in.
        val updateVariableSpeedPumpRunnable = Runnable {
            val request: WebRequest = WebConstants.createWebRequest(WebConstants.typeGetVariableSpeedPumpPresets, { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                }
                DataManager.getInstance().saveVariableSpeedPumpPresets(response)
                successRunnable?.run()
            }, { errorRunnable?.run() })
            val headers: MutableMap<String, String> = HashMap()
            // Falls back to the app token when no user is logged in
            var token: String = App.getInstance().getUserToken()
            if (token.length == 0)
                token = App.getInstance().getAppToken()
            headers.put("Authorization", token)
            request.addHeaders(headers)
            App.getInstance().addToRequestQueue(request)
        }
        // A token fetch happens only when both tokens are empty. A failed fetch runs
        // errorRunnable, and no request is sent.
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


    
    suspend fun getComputedChartData(inputId: String,
                                     from: Date, to: Date, sampling: Int, aggregationMethod: String = "sum" ): Result<List<Sample<Double>>> = suspendCoroutine { cont ->
        if (App.getInstance().userToken.isEmpty()) {
            // An empty token resumes with TokenInvalidException and returns from the block before
            // any request is built.
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        // The response and error listeners are handed the continuation. sampling is sent as
        // numberOfBar, and aggregationMethod defaults to sum.
        WebConstants.createWebRequest(WebConstants.typeGetComputedChartData, ComputedChartResponseListener(cont), ComputedChartErrorListener(cont)).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            webRequest.addParams(
                mapOf(
                    "inputId" to inputId,
                    "startDate" to from,
                    "endDate" to to,
                    "numberOfBar" to sampling,
                    "aggregationMethod" to aggregationMethod
                ))

            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun getOutputActivationHistory(device: Product, outputIndex: Int, from: Date, to: Date, sampling: Int): Result<List<Sample<String>>> = suspendCoroutine { cont ->
        if (App.getInstance().userToken.isEmpty()) {
            // An empty token resumes with TokenInvalidException before any request is built. The
            // module is named by idIJC and the output by its index.
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        WebConstants.createWebRequest(WebConstants.typeGetComputedOutputActivationHistory, OutputActivationHistoryResponseListener(cont), OutputActivationHistoryErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            webRequest.addParams(
                mapOf(
                    "moduleId" to device.manufacturerData.idIJC,
                    "outputIndex" to outputIndex,
                    "startDate" to from,
                    "endDate" to to,
                    "numberOfBar" to sampling
                ))

            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun getPoolBackWashes(poolId: String): Result<List<BackwashEntry>> = suspendCoroutine { cont ->
        if (App.getInstance().userToken.isEmpty()) {
            // An empty token resumes with TokenInvalidException. The pool is named in the GET
            // path, with no body.
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        WebConstants.createWebRequest(Request.Method.GET,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/${poolId}/backwashes",
            PoolBackWashesResponseListener(cont),
            PoolBackWashesErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun addToBackwashHistory(poolId: String, state: BackwashState): Result<Unit> = suspendCoroutine { cont ->
        WebConstants.createWebRequest(Request.Method.POST,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/${poolId}/backwashes",
            BackwashHistoryListener(cont),
            BackwashHistoryErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            webRequest.addParams(mapOf("backwashState" to state.key))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun getFilterCloggingPercentage(poolId: String): Result<Int> = suspendCoroutine { cont ->
        WebConstants.createWebRequest(Request.Method.GET,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/$poolId/cloggingPercentage",
            FilterCloggingResponseListener(cont),
            FilterCloggingErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

}
