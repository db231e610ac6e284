/*
 * Models one step of a preconization list, built from JSON by parseFromJson, where each step
 * starts expanded exactly when it is the current one.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class Preconization(var indexStep: Int, title: String, message: String, var isCurrent: Boolean, var expanded: Boolean) {
    var title: String = title
    var message: String = message

    companion object {

        fun parseFromJson(jsonObject: JSONObject): Preconization {

            // optInt yields 0 when index is missing or not a number.
            val stepIndex = jsonObject.optInt("index")
            val title = jsonObject.optString("title")
            val isCurrent = jsonObject.optBoolean("isCurrent")
            val message = if (jsonObject.has("message")) jsonObject.optString("message") else ""
            // Expanded starts equal to isCurrent, so a newly parsed current step shows open.
            val defaultExpanded = jsonObject.optBoolean("isCurrent")
            return Preconization(stepIndex, title!!, message, isCurrent, defaultExpanded)
        }
    }
}
