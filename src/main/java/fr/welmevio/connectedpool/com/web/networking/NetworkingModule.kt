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

// Platform synchronisation of the products list, the module lookup and the module addition to a user.
// Members used here but declared in the rest of the object:
// fun WebRequest.addParams(params: Map<String, Any?>)
// fun JSONObject.addUserToBody()
// fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, product: Product, body: JSONObject, fromPush: Boolean)
// fun handleDevicePlatformSynchronisation(device: Product, deviceCache: Product, product: Product, body: JSONObject)
// fun removeProduct(product: Product, keep: Boolean, callback: Runnable?)
object NetworkingModule : Networking() {
    suspend fun handleProductsListPlatformSynchronisation(productsToUpdate: ArrayList<Product>, list: ArrayList<Product>): Result<Unit> = suspendCoroutine { continuation ->
        val startSignal = CountDownLatch(1)
        // Each product must count this latch down exactly once, or the completion thread never
        // resumes. With an empty list the count starts at zero.
        val doneSignal = CountDownLatch(productsToUpdate.size)

        for (input in productsToUpdate) {
            Thread(Worker(startSignal, Runnable {
                // Products are matched by serial number. Those already in the IJC list are not
                // fetched again.
                val isOnIJC = (list.firstOrNull { it.manufacturerData.sn == input.manufacturerData.sn }) != null
                if (isOnIJC) {
                    // Removal happens only for products with a non-empty IJC id. It is not
                    // awaited, because the callback is null.
                    if (input.manufacturerData.idIJC.isNotEmpty())
                        removeProduct(input, false, null)
                    // In the other branch getModulePrograms receives the latch and must count it
                    // down itself.
                    doneSignal.countDown()
                } else
                    NetworkingProgram.getModulePrograms(input, doneSignal)
            })).start()
        }
        // This thread is handed doneSignal, so the continuation resumes once every product has
        // counted down.
        Thread(Worker(doneSignal, Runnable { continuation.resume(Result.success(Unit)) })).start()
        // Counted down only after every worker thread has been started.
        startSignal.countDown()
    }

    fun handleProductsListPlatformSynchronisation(productsToUpdate: ArrayList<Product>, IJCProducts: ArrayList<Product>, successRunnable: Runnable?, errorRunnable: Runnable?) {

        val startSignal = CountDownLatch(1)
        // Each product must count this latch down exactly once, or the main-thread pass and
        // successRunnable never run.
        val doneSignal = CountDownLatch(productsToUpdate.size)

        for (input in productsToUpdate) {
            Thread(Worker(startSignal, Runnable {
                val isOnIJC = (IJCProducts.firstOrNull { it.manufacturerData.sn == input.manufacturerData.sn }) != null
                if (isOnIJC) {
                    if (input.manufacturerData.idIJC.isNotEmpty())
                        removeProduct(input, false, null)
                    doneSignal.countDown()
                } else
                    NetworkingProgram.getModulePrograms(input, doneSignal)
            })).start()
        }
        Thread(Worker(doneSignal, Runnable {
            // Posted to the main looper, so the DataManager updates and successRunnable run on the
            // main thread.
            Handler(Looper.getMainLooper()).post {
                // ArrayList.clone is shallow. The loop is over a copy of the list, but flag
                // changes land on the stored product objects.
                val localProducts: ArrayList<Product> = (DataManager.getInstance().devicesList.clone() as ArrayList<Product>)
                // Set the WebSrv flag from the module IDs known by the server
                for (product in localProducts) {
                    var found = false
                    // A null server list counts as empty, so every product gets byWebSrv set to
                    // false.
                    for (sn in HTTP_BaseLink.getInstance().listeIDsServeur ?: ArrayList<String>()) {
                        if (product.manufacturerData.sn == sn) {
                            found = true
                            break
                        }
                    }
                    if (found)
                    {
                        product.communicationData.byWebSrv = true
                        product.communicationData.setOnline()
                    }
                    else
                        product.communicationData.byWebSrv = false
                }
                // Runs after the WebSrv pass, so the flags set above are in place before radio
                // products copy from their parents.
                for (product in localProducts) {
                    if (product.isRadioProduct) {
                        val parent = DataManager.getInstance().getDevice(product.generalData.parentSN)
                        if (parent != null) {
                            product.manufacturerData.idWeb = parent.manufacturerData.idWeb
                            product.communicationData.byNet = parent.communicationData.isByNet
                            product.communicationData.byWebSrv = parent.communicationData.isByWebSrv
                            // A parent can only switch its child online here, never offline.
                            if (parent.communicationData.isOnline) product.communicationData.setOnline()
                        }
                    } else if (product.isIpxProduct) {
                        val parent = DataManager.getInstance().getDeviceWithPlatformId(product.ipxData.parentIpxIdentifier)
                        if (parent != null) {
                            parent.ipxData.addIpxModule(product.manufacturerData.sn)
                            DataManager.getInstance().saveProduct(parent)
                        }
                    } else if (product.isPoolProgrammingProduct) {
                        // Iterates over a copy because entries are removed from ipxModules inside
                        // the loop.
                        for (child in ArrayList(product.ipxData.ipxModules)) {
                            val childId = DataManager.getInstance().getDeviceWithPlatformId(child)
                            // Drops children that are unknown locally or that now name a different
                            // parent.
                            if (childId == null || childId.ipxData.parentIpxIdentifier != product.manufacturerData.idIJC) product.ipxData.ipxModules.remove(child)
                        }
                        DataManager.getInstance().saveProduct(product)
                    }
                }
                // The server lists are cleared after use, so the next synchronisation needs them
                // filled again.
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
        val webRequest = WebConstants.createWebRequest(28, Response.Listener { response: JSONObject ->
            if (response.opt("err") != null) continuation.resume(Result.failure(Exception(response.opt("err").toString())))
            else {
                val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                val deviceCache = DataManager.getInstance().getDeviceCache(device)
                // Without a cache entry the response is dropped, but the call still reports
                // success.
                if (deviceCache != null)
                    handleDevicePlatformSynchronisation(device, deviceCache, responseProduct, response, fromPush)
                continuation.resume(Result.success(Unit))
            }
        }, Response.ErrorListener { error -> continuation.resume(Result.failure(error)) })
        webRequest.addHeaders(mapOf(
            "Authorization" to App.getInstance().userToken))
        webRequest.addParams(mapOf(
            "module" to device.manufacturerData.idIJC))
        App.getInstance().addToRequestQueue(webRequest)
    }

    fun getModule(device: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null, fromPush: Boolean = false) {
        val objectRequest = WebConstants.createWebRequest(28, Response.Listener { response: JSONObject ->
            if (response.opt("err") != null) errorRunnable?.run()
            else {
                val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                val deviceCache = DataManager.getInstance().getDeviceCache(device)
                // successRunnable runs only when a cache entry exists.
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
        // If put throws, the request is still sent with the body as far as it got.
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
        // An empty token fails at once and sends no request.
        if (App.getInstance().userToken.isEmpty()) {
            return Result.failure(NetworkingException.TokenInvalidException)
        }
        return suspendCoroutine { continuation ->
            val webRequest = WebConstants.createWebRequest(10, Response.Listener { response: JSONObject ->
                if (response.opt("err") != null) {
                    val errorPayloadMsg = response.optJSONObject("err")?.optString("code", "") ?: ""
                    // A module already linked to the user counts as success, but nothing is
                    // synchronised locally.
                    if (errorPayloadMsg == "module_already_in_user_modules")
                        continuation.resume(Result.success(Unit))
                    else
                        continuation.resume(Result.failure(Exception(response.opt("err").toString())))
                } else {
                    val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                    val localProd = DataManager.getInstance().getDevice(product)
                    val localDevice = DataManager.getInstance().getDeviceCache(product)
                    handleDevicePlatformSynchronisation(localProd, localDevice, responseProduct, response)
                    // Recording the serial lets the next products-list synchronisation mark this
                    // module byWebSrv.
                    if (response.optBoolean("isOnline")) HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
                    continuation.resume(Result.success(Unit))
                }
            }, Response.ErrorListener { error -> continuation.resume(Result.failure(error)) })
            webRequest.addHeaders(mapOf(
                "Authorization" to App.getInstance().userToken))
            webRequest.addParams(mapOf(
                "module" to DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(DataManager.getInstance().getDevice(product))))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    fun addModuleToUser(product: Product, successRunnable: Runnable? = null, errorRunnable: Runnable? = null) {
        val token = App.getInstance().userToken
        // An empty token reports an error at once, and no request is sent.
        if (token.isEmpty()) errorRunnable?.run()
        else {
            val objectRequest = WebConstants.createWebRequest(10, Response.Listener { response: JSONObject ->
                if (response.opt("err") != null) {
                    var isAppRecognised = false
                    val errorPayload = response.optJSONObject("err")
                    if (errorPayload != null) {
                        val errorPayloadMsg = errorPayload.optString("code", "")
                        // A module already in the user's modules counts as success.
                        if (errorPayloadMsg == "module_already_in_user_modules")
                            isAppRecognised = true
                    }

                    if (isAppRecognised)
                        successRunnable?.run()
                    else
                        errorRunnable?.run()
                } else {
                    val responseProduct = DataManager.getInstance().convertIJCModuleToProduct(response)
                    val localProd = DataManager.getInstance().getDevice(product)
                    val localDevice = DataManager.getInstance().getDeviceCache(product)
                    handleDevicePlatformSynchronisation(localProd, localDevice, responseProduct, response)
                    if (response.optBoolean("isOnline")) HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
                    // Programs are fetched only for products with outputs. successRunnable runs
                    // whether that fetch succeeds or fails.
                    if (product.manufacturerData.nbOut > 0) NetworkingProgram.getModulePrograms(product, Runnable { successRunnable?.run() }, Runnable { successRunnable?.run() })
                    else successRunnable?.run()
                }
            }, Response.ErrorListener { errorRunnable?.run() })

            val heads: MutableMap<String, String> = HashMap()
            heads["Authorization"] = App.getInstance().userToken
            objectRequest.addHeaders(heads)

            val requestBody = JSONObject()
            // If put or addUserToBody throws, the request is sent with the body as far as it got.
            try {
                requestBody.put("module", DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(DataManager.getInstance().getDevice(product)))
                requestBody.addUserToBody()
            } catch (ignored: JSONException) {
            }
            objectRequest.addParams(requestBody)
            App.getInstance().addToRequestQueue(objectRequest)
        }
    }
}
