/*
 * Sends authentication and push-registration requests through WebConstants.createWebRequest and
 * App's request queue. Its results are kept as shared state on the App instance: userToken,
 * appToken and fcmToken. The login calls build userToken from the response and then call the
 * caller's success or error Runnable. Requests that need a user token read App.userToken when they
 * are built. requestNewPassword first makes sure an app token exists. logout clears local user
 * state at once rather than waiting for the server's reply.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.ServerError
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.com.events.UserEvent
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

object NetworkingAuthentification : Networking() {

    /**
     * Requests an access token for a user and stores it in the app.
     *
     * @param params the parameters to send to the server.
     */
    fun getUserToken(activity: BaseActivity, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        val request = WebConstants.createWebRequest(
                WebConstants.typeGetToken,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    try {
                        // The stored value is token_type and access_token joined by a space. For
                        // example, token_type "Bearer" and access_token "abc" give "Bearer abc".
                        App.getInstance().userToken = "${response.getString("token_type")} ${response.getString("access_token")}"
                    } catch (e: JSONException) {
                        // A response missing either field clears any previous token, so the error
                        // path never leaves a stale token behind.
                        App.getInstance().userToken = ""
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                }
        ) { error ->
            errorRunnable?.run()
            if (error is ServerError) {
                error.networkResponse?.let {
                    // A server error with status 500 shows the wrong login/password message, and
                    // any other status shows the no-internet message. A ServerError with no
                    // networkResponse shows no popup.
                    if (error.networkResponse.statusCode == 500) {
                        App.getInstance().infoManager.showPopupCross(
                                activity,
                                App.getInstance().getString(R.string.errorWrongLoginPasswordCombo)
                        )
                    } else {
                        App.getInstance().infoManager.showPopupCross(
                                activity,
                                App.getInstance().getString(R.string.errorInternetNotAvailable)
                        )
                    }
                }
            } else {
                App.getInstance().infoManager.showPopupCross(
                        activity,
                        App.getInstance().getString(R.string.errorInternetNotAvailable)
                )
            }
        }
        // The token request is sent with an empty header map, so no Authorization header is set.
        request.addHeaders(HashMap())
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Exchanges the Azure AD B2C token (params: {"idToken": ...}) for a user access token and
     * stores it in the app, as getUserToken does.
     */
    fun sendtokenFromAzureADB2CIdToken(activity: BaseActivity, params: JSONObject, successRunnable: Runnable?, errorRunnable: Runnable?) {
        // Uses the same response handling as getUserToken, except that a parse failure leaves
        // userToken unchanged. Network errors only run errorRunnable, with no popup.
        val request = WebConstants.createWebRequest(
                WebConstants.typeSendAzureADToken,
                { response ->
                    if (response.opt("err") != null) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    try {
                        App.getInstance().userToken = "${response.getString("token_type")} ${response.getString("access_token")}"
                    } catch (e: JSONException) {
                        errorRunnable?.run()
                        return@createWebRequest
                    }
                    successRunnable?.run()
                }
        ) { errorRunnable?.run() }
        request.addHeaders(HashMap())
        request.addParams(params)
        App.getInstance().addToRequestQueue(request)
    }

    fun logout() {
        // On success only fcmToken is cleared. Failures are ignored.
        val request = WebConstants.createWebRequest(
            WebConstants.typeRemoveRegistrationID, { App.getInstance().fcmToken = "" }, {}
        )
        // The header and the params read userToken and fcmToken here, before they are cleared
        // below, so the queued request still carries the old credentials.
        request.addHeaders(mutableMapOf("Authorization" to App.getInstance().userToken))

        request.addParams(JSONObject().apply {
            try {
                put("token", App.getInstance().fcmToken)
                put("topic", "fr.melconnect.pool")
            } catch (e: JSONException) {
            }
        })
        // Local session state is reset and the logout event is posted before the request is even
        // queued, so the app logs out whether or not the server call succeeds.
        App.getInstance().userToken = ""
        App.getInstance().userJSON = JSONObject()
        App.getInstance().clearCurrents()
        EventBus.getDefault().post(UserEvent("logout"))
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Allow to request a new password for the given in-param email.
     *
     * @param emailValue     the email of the user
     * @param successRunnable Optional runnable to call on success
     * @param errorRunnable   Optional runnable to call on error
     */
    fun requestNewPassword(emailValue: String,
                           successRunnable: Runnable?,
                           errorRunnable: Runnable?) {
        // The request is built inside a Runnable, so the Authorization header reads appToken only
        // when the Runnable runs, which may be after getAppToken has filled it.
        val runnable = Runnable {
            val request = WebConstants.createWebRequest(
                    WebConstants.typeRequestNewPassword,
                    { successRunnable?.run() }
            ) { errorRunnable?.run() }
            request.addHeaders(mutableMapOf("Authorization" to App.getInstance().appToken))
            request.addParams(JSONObject().apply {
                try {
                    put("email", emailValue)
                } catch (ignore: JSONException) {
                }
            })
            App.getInstance().addToRequestQueue(request)
        }
        // With no app token yet, getAppToken is called first. The reset request runs only from its
        // success callback, and its failure goes to errorRunnable.
        if (App.getInstance().appToken.isEmpty()) {
            getAppToken({ runnable.run() }) { errorRunnable?.run() }
        } else {
            runnable.run()
        }
    }

    fun removeFCMToken() {
        val request = WebConstants.createWebRequest(
            WebConstants.typeRemoveRegistrationID,
            {
                // The stored registration id is cleared only after the server confirms the
                // removal.
                storeRegistrationId("")
            },
            { }
        )
        request.addHeaders(mutableMapOf("Authorization" to App.getInstance().userToken))
        request.addParams(JSONObject().apply {
            try {
                put("token", App.getInstance().fcmToken)
                put("topic", "fr.melconnect.pool")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        App.getInstance().addToRequestQueue(request)
    }

    fun registerFCMToken(token: String) {
        val request = WebConstants.createWebRequest(
            WebConstants.typeSendRegistrationID,
            { storeRegistrationId(token) },
            { }
        )
        request.addHeaders(mutableMapOf("Authorization" to App.getInstance().userToken))
        request.addParams(JSONObject().apply {
            try {
                put("token", token)
                put("topic", "fr.melconnect.pool")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        App.getInstance().addToRequestQueue(request)
    }

    /**
     * Stores the registration ID in the app.
     *
     * @param regId registration ID
     */
    fun storeRegistrationId(regId: String) {
        App.getInstance().fcmToken = regId
    }

    /**
     * Reads the current fcmToken from App each time it is accessed, with no cached copy.
     */
    val internalRegistrationId: String
        get() = App.getInstance().fcmToken
}
