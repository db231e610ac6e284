/*
 * Pairs a value with the start and end of its period, parsed from one JSON object. parse converts
 * both period dates to milliseconds through WFBLUtils.getDateMillis and takes the supplied default
 * when no value is present.
 */
package fr.welmevio.connectedpool.data_model.models

import java.util.Date
import org.json.JSONObject

data class Sample<T>(
    val startDate: Date,
    val endDate: Date,
    val value: T
) {
    companion object {
        /**
         * getString throws JSONException when either period date is missing, so both dates are
         * required while value is optional.
         */
        fun <T> parse(jsonObject: JSONObject, defaultValue: T): Sample<T> {
            return Sample(
                startDate = Date(
                    WFBLUtils.getDateMillis(
                        jsonObject.getString(
                            "currentPeriodStartDate"
                        )
                    )
                ),
                endDate = Date(
                    WFBLUtils.getDateMillis(
                        jsonObject.getString(
                            "currentPeriodEndDate"
                        )
                    )
                ),
                value = if (!jsonObject.isNull("value")) {
                    jsonObject.get("value") as T
                } else {
                    defaultValue
                }
            )
        }
    }
}
