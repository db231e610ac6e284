/*
 * Wraps the user-related web API calls: fetching the user, the user's modules and module access
 * requests, attaching a module, updating or removing the user, and loading agencies. Each method
 * builds a request with WebConstants.createWebRequest, sets an Authorization header, adds a JSON
 * body where needed and puts it on the App request queue. A response is a failure when it carries
 * an "err" field or when the error listener fires; otherwise the results are written into
 * DataManager, App.userJSON or HTTP_BaseLink's server ID list, and then the caller's success
 * runnable runs. Both runnables are optional.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Request
import com.android.volley.Response

import fr.welmevio.connectedpool.com.http.HTTP_BaseLink
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

object NetworkingUser : Networking() {
    fun getUsersModuleRequests(
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        val userToken = App.getInstance().userToken
        // With no user token, no request is sent. The stored access requests are reset to null
        // before the error runnable runs, so callers never read an older result.
        if (userToken.isEmpty()) {
            DataManager.getInstance().setUsersModuleRequests(null)
            errorRunnable?.run()
            return
        }

        val module = WebConstants.createWebRequest(
            Request.Method.GET,
            "${WebConstants.getBaseUrl(App.getInstance())}/api/users/${App.getInstance().userJSON.optString("id")}/module-access-requests",
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    // Every failure path stores null, so after a failed call DataManager holds no
                    // access requests at all, never a stale list.
                    DataManager.getInstance().setUsersModuleRequests(null)
                    errorRunnable?.run()
                } else {
                    DataManager.getInstance().setUsersModuleRequests(response)
                    successRunnable?.run()
                }
            },
            Response.ErrorListener { error ->
                DataManager.getInstance().setUsersModuleRequests(null)
                errorRunnable?.run()
            })

        val header = HashMap<String, String>()
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)

        val json = JSONObject()
        // A JSONException from addUserToBody is swallowed, and the request is still sent with
        // whatever the body held at that point.
        try {
            addUserToBody(json)
        } catch (e: JSONException) {
        }

        module.addParams(json)

        App.getInstance().addToRequestQueue(module)
    }

    fun getUserWithHisModules(
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        // On success, the server's modules are merged with the local devices list. Known serial
        // numbers are synchronised, and unknown modules are saved and appended. The merged and
        // fresh lists then go to NetworkingModule, which alone decides when the success runnable
        // runs.
        val module = WebConstants.createWebRequest(
            WebConstants.typeGetUserWithHisModules,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                } else {
                    // devices starts as a copy of the current local list and becomes the merged
                    // result. newDeviceList collects only the modules converted from this
                    // response.
                    val devices = ArrayList<Product>()
                    val newDeviceList = ArrayList<Product>()
                    devices.clear()
                    val oldDevicesList = DataManager.getInstance().getDevicesList().clone() as ArrayList<Product>
                    devices.addAll(oldDevicesList)
                    newDeviceList.clear()
                    // The server ID list is rebuilt from scratch on every successful response, so
                    // a module that went offline drops out of it.
                    HTTP_BaseLink.getInstance().listeIDsServeur.clear()
                    try {
                        val nbRes = response.getJSONArray("modules").length()
                        modules@ for (i in 0 until nbRes) {
                            val jsonModule: JSONObject =
                                response.getJSONArray("modules")[i] as JSONObject
                            // A module that cannot be converted is skipped entirely. It is not
                            // added to newDeviceList, the server ID list or devices.
                            val newDevice = DataManager.getInstance().convertIJCModuleToProduct(jsonModule) ?: continue
                            newDeviceList.add(newDevice)

                            // A serial number is listed when the module reports isOnline and is
                            // IJC compatible, or, whatever isOnline says, when it is LoRaWAN,
                            // cellular or of the Taggy type. For example, a cellular module with
                            // isOnline false is still listed.
                            if (jsonModule.optBoolean("isOnline") && newDevice.isIJCCompatible) {
                                Log.e(jsonModule.optString("name"), "is online")
                                HTTP_BaseLink.getInstance().listeIDsServeur.add(newDevice.manufacturerData.sn)
                            } else if (newDevice.isLoRaWANProduct || newDevice.isCellular || newDevice.manufacturerData.type == CtesWFBL.MTYPE_TAGGY) {
                                HTTP_BaseLink.getInstance().listeIDsServeur.add(newDevice.manufacturerData.sn)
                                Log.e(jsonModule.optString("name"), "is always online")
                            } else {
                                Log.e(jsonModule.optString("name"), "is offline")
                            }

                            // a module already known locally is synchronised instead of being added again
                            for (device in oldDevicesList) {
                                if (newDevice.manufacturerData.sn == device.manufacturerData.sn) {
                                    handleDevicePlatformSynchronisation(
                                        DataManager.getInstance().getDevice(device),
                                        DataManager.getInstance().getDeviceCache(device),
                                        newDevice,
                                        jsonModule
                                    );
                                    // The old entry is removed from devices only when both
                                    // programming timestamps match and at least one programming
                                    // structure is non-null with a non-empty first ID. Otherwise
                                    // it stays. Index 0 is read directly, so a non-null structure
                                    // is expected to hold at least one entry.
                                    if (device.programmingLastSentAt == newDevice.programmingLastSentAt
                                        && device.programmingLastUpdatedAt == newDevice.programmingLastUpdatedAt
                                        && (
                                            (
                                                device.irrigationData != null &&
                                                device.irrigationData.mPrograms[0].getId().isNotEmpty()
                                            ) ||
                                            (
                                                device.lightingData != null &&
                                                device.lightingData.mLines[0].getId().isNotEmpty()
                                            ) ||
                                            (
                                                device.agriculturalData != null &&
                                                device.agriculturalData.mPrograms[0].getId().isNotEmpty()
                                            ) ||
                                            (
                                                device.poolProgramming != null &&
                                                device.poolProgramming.mPrograms[0].mId.isNotEmpty()
                                            )
                                        )
                                    ) {
                                        devices.remove(device)
                                    }
                                    // Whether or not the old entry was removed, a matched module
                                    // is never re-added as new.
                                    continue@modules
                                }
                            }

                            // A module unknown locally has its programming timestamps cleared
                            // before it is saved.
                            newDevice.generalData.programmingUpdatedAt = ""
                            newDevice.generalData.programmingSentAt = ""
                            DataManager.getInstance().saveProduct(newDevice)
                            // The current state is saved only for a device whose data has not been
                            // sent yet.
                            if (!newDevice.dataHasBeenSent()) {
                                DataManager.getInstance().saveCurrent(newDevice)
                            }
                            devices.add(newDevice)
                            DataManager.getInstance().addProductToDevicesList(newDevice)
                        }

                        // The modules array is stripped so that the stored user JSON holds only
                        // user fields. The response replaces userJSON only when no current user ID
                        // is set.
                        response.remove("modules")
                        if (App.getInstance().getCurrentUserId() == null) {
                            App.getInstance().userJSON = response
                        }
                        NetworkingModule.handleProductsListPlatformSynchronisation(devices, newDeviceList, successRunnable, errorRunnable)
                    } catch (e: JSONException) {
                        // Raised, for example, when the response lacks a "modules" array. In that
                        // case the list synchronisation is skipped and only the error runnable
                        // runs.
                        errorRunnable?.run()
                    }
                }
            },
            Response.ErrorListener { error -> errorRunnable?.run() })

        val header = HashMap<String, String>()
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)

        val json = JSONObject()
        try {
            addUserToBody(json)
        } catch (e: JSONException) {
        }

        module.addParams(json)

        App.getInstance().addToRequestQueue(module)
    }

    fun addModuleToUser(
        product: Product,
        successRunnable: Runnable? = null,
        errorRunnable: Runnable? = null
    ) {
        val userToken = App.getInstance().userToken
        if (userToken.isEmpty()) {
            errorRunnable?.run()
            return
        }
        // Attaches a local product to the user on the platform. If the module is already attached,
        // that counts as success.
        val module = WebConstants.createWebRequest(
            WebConstants.typeAddModuleToUser,
            Response.Listener { response ->
                if (null != response.opt("err")) {
                    // The err code "module_already_in_user_modules" leads to success, while any
                    // other err, including one without a code, leads to the error runnable.
                    if (response.optJSONObject("err")?.optString("code", "") == "module_already_in_user_modules") {
                        successRunnable?.run()
                    } else {
                        errorRunnable?.run()
                    }
                } else {
                    val newDevice = DataManager.getInstance().convertIJCModuleToProduct(response)
                    if (newDevice == null) {
                        errorRunnable?.run()
                        return@Listener
                    }
                    // Synchronisation uses the locally stored device and cache looked up from the
                    // passed product, together with the module converted from the response.
                    handleDevicePlatformSynchronisation(
                        DataManager.getInstance().getDevice(product),
                        DataManager.getInstance().getDeviceCache(product),
                        newDevice!!,
                        response
                    )
                    if (response.optBoolean("isOnline")) {
                        // This uses the serial number of the passed product, not of the converted
                        // module. Nothing is removed from the list when isOnline is false.
                        HTTP_BaseLink.getInstance().listeIDsServeur.add(product.manufacturerData.sn)
                    }
                    // Programs are fetched only for products with outputs. Success is reported
                    // whether the fetch succeeds or fails.
                    if (product.manufacturerData.nbOut > 0) {
                        NetworkingProgram.getModulePrograms(product, {
                            successRunnable?.run()
                        }, {
                            // the module has been added successfully so we don't need to run the error callback
                            successRunnable?.run()
                        })
                    } else {
                        successRunnable?.run()
                    }
                }
            },
            Response.ErrorListener { error ->
                errorRunnable?.run()
            })

        val header = HashMap<String, String>()
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)

        val json = JSONObject()
        try {
            // The body's "module" field is built from the DataManager copy of the product, not
            // from the passed object. If this put throws, addUserToBody is skipped too, because
            // both share the same try block.
            json.put(
                "module",
                DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(
                    DataManager.getInstance().getDevice(
                        product
                    )
                )
            )
            addUserToBody(json)
        } catch (e: JSONException) {
        }

        module.addParams(json)

        App.getInstance().addToRequestQueue(module)
    }

    fun getUser(
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // Uses the same request type as getUserWithHisModules but sends no body and does no token
        // check. Unlike that method, it stores the whole response, including any modules field.
        val module = WebConstants.createWebRequest(
            WebConstants.typeGetUserWithHisModules,
            Response.Listener { response ->
                Log.d("Networking", "getUser() {response=$response}")
                // The whole response becomes the user JSON unless it carries an err field.
                if (null != response.opt("err")) {
                    errorRunnable?.run()
                } else {
                    App.getInstance().userJSON = response
                    successRunnable?.run()
                }
            },
            Response.ErrorListener { error -> errorRunnable?.run() })

        val header = HashMap<String, String>()
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)
        App.getInstance().addToRequestQueue(module)
    }

    fun updateUser(
        params: JSONObject,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // params is sent unchanged as the body, and on success the returned JSON replaces
        // userJSON.
        val module = WebConstants.createWebRequest(
            WebConstants.typeUpdateUser,
            Response.Listener { response ->
                if (null != response.opt("err")) {
                    errorRunnable?.run()
                } else {
                    App.getInstance().userJSON = response
                    successRunnable?.run()
                }
            },
            Response.ErrorListener { error -> errorRunnable?.run() })

        val header = HashMap<String, String>()
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)
        module.addParams(params)

        App.getInstance().addToRequestQueue(module)
    }

    fun updateAgencies(
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        // The request is wrapped in a Runnable so it can run right away or only after an app token
        // has been fetched.
        val run = Runnable {
            val module = WebConstants.createWebRequest(
                Request.Method.GET,
                "${WebConstants.getBaseUrl(App.getInstance())}/api/agencies",
                Response.Listener { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                    } else {
                        DataManager.getInstance().saveAgencies(response)
                        successRunnable?.run()
                    }
                },
                Response.ErrorListener { error -> errorRunnable?.run() })

            val header = HashMap<String, String>()
            val userToken = App.getInstance().userToken
            // without a user token the app token is used
            header["Authorization"] = if (userToken.isEmpty()) App.getInstance().appToken else App.getInstance().userToken
            module.addHeaders(header)

            App.getInstance().addToRequestQueue(module)
        }

        val userToken = App.getInstance().userToken
        // An app token is fetched only when both tokens are empty. If getAppToken fails, the
        // agencies request is never sent.
        if (userToken.isEmpty() && App.getInstance().appToken.isEmpty()) {
            getAppToken({
                run.run()
            }, {
                errorRunnable?.run()
            })
        } else {
            run.run();
        }
    }

    fun removeUser(
        userId: String,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        val url = "${WebConstants.getBaseUrl(App.getInstance())}/api/removeUser"
        // A successful removal changes no local state. Only the callbacks report the result.
        val module = WebConstants.createWebRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                if (response.opt("err") != null) {
                    errorRunnable?.run()
                } else {
                    successRunnable?.run()
                }
            },
            Response.ErrorListener { error -> errorRunnable?.run() })

        val json = JSONObject()
        try {
            // On a JSONException the body is sent without an id.
            json.put("id", userId)
        } catch (e: JSONException) {
        }

        module.addParams(json)

        val header = HashMap<String, String>()
        // No empty-token check is made here, so the request goes out even with an empty user
        // token.
        header["Authorization"] = App.getInstance().userToken
        module.addHeaders(header)

        App.getInstance().addToRequestQueue(module)
    }
}
