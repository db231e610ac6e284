package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

/**
 * Absent string keys read as empty strings and absent flags as false, because optString and
 * optBoolean fall back instead of throwing.
 */
class Agency(jsonObject: JSONObject) {
    /**
     * The name of the agency.
     */
    val name = jsonObject.optString("name")

    /**
     * The type of the agency.
     */
    val type = jsonObject.optString("type")

    /**
     * The country of the agency.
     */
    val country = jsonObject.optString("country")

    /**
     * The email address of the agency.
     */
    val email = jsonObject.optString("email")

    /**
     * The phone number of the agency.
     */
    val phoneNumber = jsonObject.optString("phoneNumber")

    /**
     * Whether the agency is enabled or not.
     */
    val isEnabled = jsonObject.optBoolean("enable")

    /**
     * Whether the agency supports single sign-on (SSO) or not.
     */
    val useSSO = jsonObject.optBoolean("useSSO")

    /**
     * Whether the agency is public or not.
     */
    val isPublic = jsonObject.optBoolean("isPublic")

    /**
     * The date and time the agency was created.
     */
    val createdAt = jsonObject.optString("createdAt")

    /**
     * The date and time the agency was last updated.
     */
    val updatedAt = jsonObject.optString("updatedAt")

    /**
     * The ID of the agency.
     */
    val id = jsonObject.optString("id")

    /**
     * The list of products offered by the agency.
     */
    lateinit var products: List<WaterairProduct>

    /**
     * Constructs an [Agency] object from a JSONObject.
     *
     * @param jsonObject The JSONObject containing agency data.
     */
   init {
        // Both branches assign products, so reading it after construction never raises the
        // lateinit error.
        if (jsonObject.has("products")) {
            // Products keep the order of the JSON array, one per index.
            products = (jsonObject.optJSONArray("products")
                .let { array ->
                    (0 until array.length()).map {
                        array.optJSONObject(it)
                    }
                })
                .map { WaterairProduct(it) }
        }
        else products = ArrayList()
    }
}
