/*
 * Handles the server reply to a calibration report: an "err" key fails the waiting coroutine;
 * otherwise the returned input is decoded and only its last calibration date is copied onto the
 * local input before resuming with success.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.models.Input
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

internal class ReportInputCalibrationListener(
    private val continuation: Continuation<Result<Unit>>,
    private val input: Input,
) : Response.Listener<JSONObject>
{
    override fun onResponse(response: JSONObject)
    {
        val responseError: Any? = response.opt("err")

        if(responseError != null)
        {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }
        else
        {
            //Decode the input returned by the server
            val updatedInput = Input()
            // A scratch Input is decoded so no other field of the local input changes.
            updatedInput.jsonIJCDecode(response)

            //Update the local input last calibration date by the server's one
            input.lastCalibratedAt = updatedInput.lastCalibratedAt

            continuation.resume(Result.success(Unit))
        }
    }
}
