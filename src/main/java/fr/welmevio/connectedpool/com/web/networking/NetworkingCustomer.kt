package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response

import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.InviteCustomer
import fr.welmevio.connectedpool.data_model.models.InviteCustomerResponse

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkingCustomer {
    /**
     * Network and auth errors come back as a failed Result rather than being thrown.
     */
    suspend fun inviteCustomer(inviteCustomer: InviteCustomer): Result<InviteCustomerResponse> = withContext(Dispatchers.IO) {
        // Without a stored user token no request is sent, and the caller gets a failed Result
        // carrying AuthFailureError.
        val token = App.getInstance().getUserToken() ?: return@withContext Result.failure(AuthFailureError())

        // Suspends until the queued Volley request answers through one of its listeners
        suspendCoroutine { cont ->
            val url = WebConstants.getBaseUrl(App.getInstance()) + "/api/addCustomer"
            val request = WebConstants.createWebRequest<InviteCustomerResponse>(
                Request.Method.POST,
                url,
                Response.Listener<InviteCustomerResponse> { response -> cont.resume(Result.success(response)) },
                Response.ErrorListener { error -> cont.resume(Result.failure(error)) }
            )

            request.addHeaders(mapOf("Authorization" to token))

            addParams(request!!, mapOf("emailCustomer" to inviteCustomer.emailCustomer))

            // Queued only after the headers and params are set, so the request goes out with both.
            App.getInstance().addToRequestQueue(request)
        }
    }
}
