/*
 * Handles the server reply to a backup-removal request: an "err" key fails the waiting coroutine,
 * otherwise the backup whose "id" matches backupJson is removed from the device's stored backups,
 * which are saved again before success is reported.
 */
package fr.welmevio.connectedpool.com.web.networking

import com.android.volley.Response
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RemoveModuleBackupListener(
    private val continuation: Continuation<Result<Unit>>,
    private val device: Product,
    private val backupJson: JSONObject
) : Response.Listener<JSONObject>
{
    override fun onResponse(response: JSONObject)
    {
        // Any value stored under "err", whatever its type, counts as a server-side failure.
        val responseError: Any? = response.opt("err")

        if(responseError != null)
        {
            continuation.resume(Result.failure(NetworkingException.ResponseException))
            return
        }

        val jsonBackup = DataManager.getInstance().loadProductBackups(device)
        val modified = ArrayList<JSONObject>()

        // Entries that are not JSON objects are skipped, and a missing "values" array leaves the
        // list empty.
        jsonBackup.optJSONArray("values")?.let { backupJSON ->
            for(index in 0 until backupJSON.length())
            {
                val backupToStore: JSONObject? = backupJSON.optJSONObject(index)

                if(backupToStore != null)
                {
                    modified.add(backupToStore)
                }
            }
        }

        try
        {
            //Find backup to remove
            val backupToRemove = modified.filter {
                // Every entry with a matching id is removed, so duplicates go together.
                it.optString("id") == backupJson.optString("id")
            }

            //Remove the backup
            backupToRemove.forEach { modified.remove(it) }

            //Update product local backup
            jsonBackup.put("values", JSONArray(modified))

            //<== DEVICE LOCAL BACKUP SAVE ==>>
            DataManager.getInstance().saveProductBackups(device, jsonBackup)

        }
        catch (e: JSONException)
        {
            // A JSON failure here skips the save but still reports success below.
            e.printStackTrace()
        }

        continuation.resume(Result.success(Unit))
    }
}
