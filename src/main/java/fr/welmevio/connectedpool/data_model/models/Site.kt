/*
 * Models a site with an owner, a type and three lists of user ids by role, convertible to and from
 * a JSONObject. The JSON constructor reads the same keys that toJson writes, so passing toJson
 * output back into it rebuilds equal field values. save hands the instance to the DataManager
 * singleton.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager
import org.json.JSONArray
import org.json.JSONObject

class Site {

    enum class SiteType(val value: String) {
        RESORT("resort"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Scans the constants in order and compares strings exactly and case-sensitively, so
             * "Resort" or any unlisted text returns UNKNOWN instead of throwing.
             */
            fun fromString(string: String): SiteType {
                for (type in values()) {
                    if (type.value == string) {
                        return type
                    }
                }
                return UNKNOWN
            }
        }
    }

    val id: String
    val name: String
    val type: SiteType
    val ownerId: String
    val adminUsersId: List<String>
    val contractorUsersId: List<String>
    val staffUsersId: List<String>
    val createdAt: String
    val updatedAt: String

    constructor(
        id: String, name: String, type: SiteType, ownerId: String,
        adminUsersId: List<String>, contractorUsersId: List<String>, staffUsersId: List<String>,
        createdAt: String, updatedAt: String
    ) {
        this.id = id
        this.name = name
        this.type = type
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        this.ownerId = ownerId
        this.adminUsersId = adminUsersId
        this.contractorUsersId = contractorUsersId
        this.staffUsersId = staffUsersId
    }

    /**
     * Parses leniently: a missing string key becomes optString's empty-string default, and the
     * site's owner is read from the "owner" key.
     */
    constructor(jsonRepresentation: JSONObject) {
        this.id = jsonRepresentation.optString("id")
        this.name = jsonRepresentation.optString("name")
        this.type = SiteType.fromString(jsonRepresentation.optString("type"))
        this.ownerId = jsonRepresentation.optString("owner")
        // Missing arrays yield empty lists
        val adminList = arrayListOf<String>()
        // optJSONArray also returns null when the value is not an array, so the block is skipped,
        // and optString(i) turns non-string elements into their string form.
        jsonRepresentation.optJSONArray("adminUsers")?.apply {
            for (i in 0 until length()) {
                adminList.add(optString(i))
            }
        }
        this.adminUsersId = adminList
        val contractorList = arrayListOf<String>()
        jsonRepresentation.optJSONArray("contractorUsers")?.apply {
            for (i in 0 until length()) {
                contractorList.add(optString(i))
            }
        }
        this.contractorUsersId = contractorList
        val staffList = arrayListOf<String>()
        jsonRepresentation.optJSONArray("staffUsers")?.apply {
            for (i in 0 until length()) {
                staffList.add(optString(i))
            }
        }
        this.staffUsersId = staffList
        this.createdAt = jsonRepresentation.optString("createdAt")
        this.updatedAt = jsonRepresentation.optString("updatedAt")
    }

    fun toJson(): JSONObject {
        // Copies each id list into a fresh JSONArray, keeping element order.
        val adminArray = JSONArray().apply { adminUsersId.forEach { put(it) } }
        val contractorArray = JSONArray().apply { contractorUsersId.forEach { put(it) } }
        val staffArray = JSONArray().apply { staffUsersId.forEach { put(it) } }

        // Writes the type as its lowercase string value, so UNKNOWN serializes as "unknown" and
        // parses back to UNKNOWN.
        val map = mapOf(
            "id" to id,
            "name" to name,
            "type" to type.value,
            "owner" to ownerId,
            "adminUsers" to adminArray,
            "contractorUsers" to contractorArray,
            "staffUsers" to staffArray,
            "createdAt" to createdAt,
            "updatedAt" to updatedAt
        )
        return JSONObject(map)
    }

    /**
     * Persistence is delegated entirely to DataManager through addOrUpdateSite.
     */
    fun save() {
        DataManager.getInstance().addOrUpdateSite(this)
    }
}
