package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Request
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.BackwashEntry
import fr.welmevio.connectedpool.data_model.models.BackwashState
import fr.welmevio.connectedpool.data_model.models.Sample
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Date
import kotlin.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Being an object, every caller shares this one instance and the App's single request queue.
 */
object NetworkingModule: Networking() {
    
    /**
     * The sampling count is sent as "numberOfBar"; aggregationMethod falls back to "sum" when the
     * caller omits it.
     */
    suspend fun getComputedChartData(inputId: String,
                                     from: Date, to: Date, sampling: Int, aggregationMethod: String = "sum" ): Result<List<Sample<Double>>> = suspendCoroutine { cont ->
        if (App.getInstance().userToken.isEmpty()) {
            // Resuming with a failure here ends the call before any request is built, so an empty
            // token never reaches the server, and the continuation is resumed just once.
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        // The coroutine stays suspended until one of these two listeners resumes cont, so each
        // must end in exactly one resume.
        WebConstants.createWebRequest(33, ComputedChartDataListener(cont), ComputedChartDataErrorListener(cont)).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            addParams(webRequest,
                mapOf(
                    "inputId" to inputId,
                    "startDate" to from,
                    "endDate" to to,
                    "numberOfBar" to sampling,
                    "aggregationMethod" to aggregationMethod
                ))

            // Queuing returns at once; the result arrives later through the listener passed above.
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun getOutputActivationHistory(device: Product, outputIndex: Int, from: Date, to: Date, sampling: Int): Result<List<Sample<String>>> = suspendCoroutine { cont ->
        if (App.getInstance().userToken.isEmpty()) {
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        // The module is identified by the device's idIJC rather than by a pool id.
        WebConstants.createWebRequest(73, OutputActivationHistoryListener(cont), OutputActivationHistoryErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            addParams(webRequest,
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
            return@suspendCoroutine cont.resume(
                Result.failure(NetworkingException.TokenInvalidException))
        }

        WebConstants.createWebRequest(Request.Method.GET,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/${poolId}/backwashes",
            PoolBackWashesListener(cont),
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
            // The state's key is what the server receives, not the enum itself.
            addParams(webRequest, mapOf("backwashState" to state.key))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

    suspend fun getFilterCloggingPercentage(poolId: String): Result<Int> = suspendCoroutine { cont ->
        WebConstants.createWebRequest(Request.Method.GET,
            WebConstants.getBaseUrl(App.getInstance()) + "/api/pools/$poolId/cloggingPercentage",
            FilterCloggingListener(cont),
            FilterCloggingErrorListener(cont)
        ).let { webRequest ->
            webRequest.addHeaders(mapOf("Authorization" to App.getInstance().userToken))
            App.getInstance().addToRequestQueue(webRequest)
        }
    }

}
