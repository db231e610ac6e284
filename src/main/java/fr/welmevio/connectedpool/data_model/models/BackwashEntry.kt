/*
 * Models one backwash alert record and builds it from a JSON object through parse. Every field
 * except user and notification is read with getString, so a missing key makes parse throw a
 * JSONException instead of returning a partial entry.
 */
package fr.welmevio.connectedpool.data_model.models

import java.util.Date
import org.json.JSONObject

data class BackwashEntry (
        val notification: List<String>?,
        val pool: String,
        val user: String?,
        val priority: String,
        val category: String,
        val label: String,
        val poolAlertType: String,
        val state: String,
        val timestamp: Date,
        val createdAt: Date,
        val updatedAt: Date,
        val id: String,
        val type: String
) {

    companion object {
        fun parse(jsonObject: JSONObject): BackwashEntry {
            // Here notification is always null and user is null when its key is absent; the three
            // date strings become Date values through WFBLUtils.getDateMillis.
            return BackwashEntry(null,
                    jsonObject.getString("pool"),
                    if (jsonObject.has("user")) jsonObject.getString("user") else null,
                    jsonObject.getString("priority"),
                    jsonObject.getString("category"),
                    jsonObject.getString("label"),
                    jsonObject.getString("poolAlertType"),
                    jsonObject.getString("state"),
                    Date(WFBLUtils.getDateMillis(jsonObject.getString("timestamp"))),
                    Date(WFBLUtils.getDateMillis(jsonObject.getString("createdAt"))),
                    Date(WFBLUtils.getDateMillis(jsonObject.getString("updatedAt"))),
                    jsonObject.getString("id"),
                    jsonObject.getString("type")
            )
        }
    }

}
