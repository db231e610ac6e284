/*
 * Wraps the app's customer calls to the backend, built on Volley requests from WebConstants and
 * queued through App. Two styles sit side by side. Callback methods report through Runnables,
 * activity setters and popups. Suspend methods move to Dispatchers.IO, turn the Volley listeners
 * into a single resume with suspendCoroutine, and return a Result. In those suspend paths an "err"
 * object becomes a failure carrying its code string, a body that does not decode becomes
 * ServerError, and a Volley error is passed through as the failure itself.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.PoolSettingsActivity
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.CreateCustomer
import fr.welmevio.connectedpool.data_model.models.DeleteCustomer
import fr.welmevio.connectedpool.data_model.models.InviteCustomer
import fr.welmevio.connectedpool.data_model.models.InviteCustomerResponse
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

object NetworkingCustomer : Networking() {

    /**
     * Log tag used when the suspend calls log their response or error bodies.
     */
    private val TAG = NetworkingCustomer::class.java.simpleName

    /**
     * Sends the Waterair customer request with the user token as Authorization and the caller's
     * params. The answer is stored through activity.setWaterairCustomerData before successRunnable
     * runs, so the success callback can already read the data. Any value under "err" counts as
     * failure, and so does a Volley error; both only run errorRunnable.
     */
    fun getWaterairCustomer(
        activity: PoolSettingsActivity,
        params: JSONObject?,
        successRunnable: Runnable?,
        errorRunnable: Runnable?
    ) {
        val webReq = WebConstants.createWebRequest(
            WebConstants.typeGetWaterairCustomer,
            { jsonObject ->
                if (jsonObject.opt("err") != null) {
                    errorRunnable?.run()
                    return@createWebRequest
                } else {
                    activity.setWaterairCustomerData(jsonObject)
                    successRunnable?.run()
                }
            },
            { volleyError ->
                errorRunnable?.run()
            }
        )
        // The header comes from App's current user token at the moment of the call.
        val headers = HashMap<String, String>()
        headers["Authorization"] = App.getInstance().userToken
        webReq.addHeaders(headers)
        webReq.addParams(params)
        App.getInstance().addToRequestQueue(webReq)
    }

    /**
     * Unlike the suspend overload, this request is authorised with the app token, not the user
     * token. An "err" answer never runs errorRunnable: it shows a popup chosen by the error code.
     * errorRunnable runs only on a Volley failure or when fetching the app token fails.
     */
    fun createCustomer(activity: BaseActivity?, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // The request is wrapped in a Runnable so it can run either at once or later, after
        // getAppToken has answered. It reads appToken only when it actually runs.
        val runnable = Runnable {
            val webReq = WebConstants.createWebRequest(
                WebConstants.typeCreateCustomer,
                { jsonObject ->
                    if (jsonObject.opt("err") != null) {
                        // A missing code defaults to "", which falls through to the generic
                        // connection popup. For example, "waterair_invalid_email" gives the
                        // invalid-email popup, and "foo" gives the errorInternetNotAvailable one.
                        when (jsonObject.optJSONObject("err").optString("code", "")) {
                            "model_validation_error",
                            "waterair_email_or_customer_id_already_exists" -> try {
                                // The message is filled with the email the caller sent under
                                // params.customer.email. If that path is absent, the JSONException
                                // is only printed and no popup appears.
                                App.getInstance().infoManager.showPopupCross(
                                    activity,
                                    String.format(
                                        App.getInstance()
                                            .getString(R.string.errorEmailAlreadyInUse),
                                        params.getJSONObject("customer").getString("email")
                                    )
                                )

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            "waterair_invalid_email" -> App.getInstance().infoManager.showPopupCross(
                                activity,
                                App.getInstance().getString(R.string.invalidEmail)
                            )
                            "waterair_email_customer_id_pair_does_not_exist" -> App.getInstance().infoManager.showPopupCross(
                                activity,
                                App.getInstance().getString(R.string.yourEmailAndCustomerNumberDontMatch)
                            )
                            else -> App.getInstance().infoManager.showPopupCross(
                                activity,
                                App.getInstance().getString(R.string.errorInternetNotAvailable)
                            )
                        }
                    } else {
                        successRunnable?.run()
                    }
                },
                { volleyError -> errorRunnable?.run() }
            )
            val headers = HashMap<String, String>()
            headers["Authorization"] = App.getInstance().appToken
            webReq.addHeaders(headers)
            webReq.addParams(params)
            App.getInstance().addToRequestQueue(webReq)
        }
        // Without an app token the request is deferred until getAppToken succeeds. If that fetch
        // fails, only errorRunnable runs.
        val tokenAPI = App.getInstance().appToken
        if (tokenAPI.isEmpty()) {
            getAppToken(
                { runnable.run() },
                { errorRunnable?.run() }
            )
        } else {
            runnable.run()
        }
    }

    /**
     * Runs the customer list fetch on the IO dispatcher; all parsing and error mapping happen in
     * fetchCustomers.
     */
    suspend fun getCustomers(): Result<List<PoolCustomerElement>> {
        return withContext(Dispatchers.IO) {
            fetchCustomers()
        }
    }

    /**
     * Posts firstName, lastName and email to /api/addCustomer with the user token. When there is
     * no user token, it returns an AuthFailureError failure without sending anything.
     */
    suspend fun createCustomer(customer: CreateCustomer): Result<InviteCustomerResponse> {
        return withContext(Dispatchers.IO) {
            val token =
                App.getInstance().userToken
                    ?: return@withContext Result.failure(AuthFailureError())
            // Exactly one listener resumes the continuation, so the coroutine stays suspended
            // until Volley answers one way or the other.
            suspendCoroutine { continuation ->
                val webReq =
                    WebConstants.createWebRequest(
                        Request.Method.POST,
                        "${WebConstants.getBaseUrl(App.getInstance())}/api/addCustomer",
                        { jsonObject ->
                            Log.e(TAG, "/addCustomer response=$jsonObject")
                            // optString with a default yields a string, so the inner let always
                            // runs when "err" is an object. For example, {"err":{}} resumes with
                            // Throwable(""). The labelled return stops the decode branch from
                            // resuming a second time.
                            jsonObject.optJSONObject("err")?.let { error ->
                                error.optString("code", "")?.let { code ->
                                    continuation.resume(Result.failure(Throwable(code)))
                                    return@createWebRequest
                                }
                            }

                            try {
                                // Json here has the default configuration, so a field that
                                // InviteCustomerResponse does not declare makes decoding throw,
                                // and the result is ServerError.
                                val result = Json.decodeFromString(
                                    InviteCustomerResponse.serializer(),
                                    jsonObject.toString()
                                )
                                continuation.resume(Result.success(result))
                            } catch (e: Exception) {
                                continuation.resume(Result.failure(ServerError()))
                            }
                        },
                        { volleyError ->
                            val errorString = volleyError.networkResponse?.data?.toString(Charsets.UTF_8)
                            // The error body is decoded as UTF-8 for the log; it is null when
                            // Volley got no network response.
                            Log.e(TAG, "/addCustomer error=$errorString")
                            continuation.resume(Result.failure(volleyError))
                        }
                    )
                webReq.addHeaders(mapOf("Authorization" to token))
                webReq.addParams(
                    mapOf(
                        "firstName" to customer.firstName,
                        "lastName" to customer.lastName,
                        "email" to customer.email,

                        )
                )
                App.getInstance().addToRequestQueue(webReq)
            }
        }
    }

    /**
     * Only moves to Dispatchers.IO; the request, token check and decoding live in
     * inviteCustomerRequest.
     */
    suspend fun inviteCustomer(customer: InviteCustomer): Result<InviteCustomerResponse> {
        return withContext(Dispatchers.IO) {
            inviteCustomerRequest(customer)
        }
    }

    /**
     * Only moves to Dispatchers.IO; token check, request and decoding live in
     * deleteCustomerRequest.
     */
    suspend fun deleteCustomer(customer: DeleteCustomer): Result<InviteCustomerResponse> {
        return withContext(Dispatchers.IO) {
            deleteCustomerRequest(customer)
        }
    }

    /**
     * The customers are read from the "customers" array of the user's answer. An "err" object, a
     * missing array or a body that doesn't decode fails the Result; nothing is thrown.
     */
    private suspend fun fetchCustomers(): Result<List<PoolCustomerElement>> {
        // A null user token ends the call before any request is built.
        val token =
            App.getInstance().userToken
                ?: return Result.failure(AuthFailureError())
        return suspendCoroutine { continuation ->
            val webReq =
                WebConstants.createWebRequest(
                    WebConstants.typeGetUserWithHisCustomers,
                    { jsonObject ->
                        jsonObject.optJSONObject("err")?.let { error ->
                            continuation.resume(Result.failure(Throwable(error.optString("code", ""))))
                            return@createWebRequest
                        }
                        try {
                            // ignoreUnknownKeys lets each customer object carry fields that
                            // PoolCustomerElement does not declare. Only the "customers" array is
                            // decoded; the rest of the answer is ignored.
                            val customers = Json { ignoreUnknownKeys = true }.decodeFromString(
                                ListSerializer(PoolCustomerElement.serializer()),
                                jsonObject.getJSONArray("customers").toString()
                            )
                            continuation.resume(Result.success(customers))
                        } catch (e: Exception) {
                            continuation.resume(Result.failure(ServerError()))
                        }
                    },
                    { volleyError ->
                        Log.e(TAG, "/getUserWithHisCustomers error=${volleyError.networkResponse?.data?.toString(Charsets.UTF_8)}")
                        continuation.resume(Result.failure(volleyError))
                    }
                )
            webReq.addHeaders(mapOf("Authorization" to token))
            App.getInstance().addToRequestQueue(webReq)
        }
    }

    /**
     * Posts to the same /api/addCustomer endpoint as createCustomer, but sends only emailCustomer.
     * The answer goes through decodeCustomerResponse, so "err" and decode failures map as they do
     * for deletion.
     */
    private suspend fun inviteCustomerRequest(inviteCustomer: InviteCustomer): Result<InviteCustomerResponse> = withContext(Dispatchers.IO) {
        val token = App.getInstance().getUserToken() ?: return@withContext Result.failure(AuthFailureError())

        // Suspends until the queued Volley request answers through one of its listeners
        suspendCoroutine { cont ->
            val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/addCustomer"
            val request = WebConstants.createWebRequest(
                Request.Method.POST,
                url,
                Response.Listener<JSONObject> { response -> cont.resume(decodeCustomerResponse(response)) },
                Response.ErrorListener { error -> cont.resume(Result.failure(error)) }
            )

            request.addHeaders(mapOf("Authorization" to token))

            // Only the invitee's email is sent; the remaining fields of InviteCustomer are not
            // read here.
            request.addParams(mapOf("emailCustomer" to inviteCustomer.emailCustomer))

            App.getInstance().addToRequestQueue(request)
        }
    }

    /**
     * Same answer as the invitation: {"code": "..."}, "ok" when the customer was removed.
     */
    private suspend fun deleteCustomerRequest(customer: DeleteCustomer): Result<InviteCustomerResponse> {
        // This function does not switch dispatcher itself; deleteCustomer is the caller that moves
        // it to IO.
        val token =
            App.getInstance().userToken
                ?: return Result.failure(AuthFailureError())
        return suspendCoroutine { continuation ->
            val webReq =
                WebConstants.createWebRequest(
                    Request.Method.POST,
                    "${WebConstants.getBaseUrl(App.getInstance())}/api/deleteCustomer",
                    { jsonObject -> continuation.resume(decodeCustomerResponse(jsonObject)) },
                    { volleyError ->
                        Log.e(TAG, "/deleteCustomer error=${volleyError.networkResponse?.data?.toString(Charsets.UTF_8)}")
                        continuation.resume(Result.failure(volleyError))
                    }
                )
            webReq.addHeaders(mapOf("Authorization" to token))
            // Both ids are sent as given by DeleteCustomer; nothing here checks them before the
            // request is queued.
            webReq.addParams(
                mapOf(
                    "requesterId" to customer.requesterId,
                    "customerId" to customer.customerId
                )
            )
            App.getInstance().addToRequestQueue(webReq)
        }
    }

    /**
     * An "err" object gives a failure carrying its code; a body that is not an
     * InviteCustomerResponse gives ServerError.
     */
    private fun decodeCustomerResponse(jsonObject: JSONObject): Result<InviteCustomerResponse> {
        // "err" is checked before any decoding, so {"err":{"code":"x"}} yields a failure with
        // message "x" even when the rest of the body would decode.
        jsonObject.optJSONObject("err")?.let { error ->
            return Result.failure(Throwable(error.optString("code", "")))
        }
        return try {
            // Uses the default Json, so unknown keys in the body also end in ServerError.
            Result.success(Json.decodeFromString(InviteCustomerResponse.serializer(), jsonObject.toString()))
        } catch (e: Exception) {
            Result.failure(ServerError())
        }
    }
}
