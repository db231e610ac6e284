/*
 * Stores the url from an installation guide reply on the given activity when that activity
 * implements InstallationGuideURL, then resumes the coroutine with success. If the activity is
 * null or of another type, nothing is stored.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.activities.InstallationGuideURL
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

/**
 * Listener de la requête du Guide d'installation.
 */
internal class InstallationGuideResponseListener(
    private val continuation: Continuation<Result<Unit>>,
    private val activity: BaseActivity?
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        if (response.opt("err") != null) {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        try {
            (activity as? InstallationGuideURL)?.setInstallationGuideURL(response.getString("url"))
            // A url that reads back as the text "null" is stored as a real null instead.
            if ((activity as? InstallationGuideURL)?.getInstallationGuideURL() == "null") {
                (activity as? InstallationGuideURL)?.setInstallationGuideURL(null)
            }
        } catch (e: JSONException) {
            // A missing url key only prints the stack trace, and the request still counts as a
            // success.
            e.printStackTrace()
        }
        continuation.resume(Result.success(Unit))
    }
}
