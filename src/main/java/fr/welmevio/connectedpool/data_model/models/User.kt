/*
 * Wraps a parsed user JSON object and computes each property from it again on every read, without
 * caching. Lookups that fail on a missing or mistyped key are caught and turned into null or
 * false, so callers never see a JSONException. The rights and professional flags scan the
 * "userGroups" array for one group code, while the role flags only test whether a key exists.
 * Consent compares the user's stored condition version with the current one held by DataManager.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager
import org.json.JSONException
import org.json.JSONObject

class User(val jsonRepresentation: JSONObject) {

    val id: String?
        get() {
            var id: String? = null
            try {
                // A missing key makes getString throw, and the empty catch leaves the result null.
                id = jsonRepresentation.getString("id")
            } catch (ignored: JSONException) {
            }

            return id
        }

    val firstName: String?
        get() {
            var id: String? = null
            try {
                id = jsonRepresentation.getString("firstName")
            } catch (ignored: JSONException) {
            }

            return id
        }

    val lastName: String?
        get() {
            var id: String? = null
            try {
                id = jsonRepresentation.getString("lastName")
            } catch (ignored: JSONException) {
            }

            return id
        }

    // Returns name and email
    val userNameWithEmail: String?
        get() {
            var name: String? = null
            try {
                // Reads the key literally named "getUserNameWithEmail"; if it is absent the result
                // is null.
                name = jsonRepresentation.getString("getUserNameWithEmail")
            } catch (ignored: JSONException) {
            }

            return name
        }

    val hasMaintenanceRights: Boolean
        get() {
            try {
                // If "userGroups" is absent or not an array, getJSONArray throws and the broad
                // catch yields false.
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                var i = 0
                val len = userGroups.length()
                while (i < len) {
                    // Non-object entries come back null and are skipped, and a group without
                    // "code" gives "", which never matches. For example,
                    // [{"code":"professional"},{"code":"bluetooth-module-maintenance"}] returns
                    // true at index 1.
                    val uj = userGroups.optJSONObject(i)
                    if (uj != null) {
                        if (uj.optString("code") == "bluetooth-module-maintenance")
                            return true
                    }
                    i++
                }
            } catch (ignored: Exception) {

            }

            return false
        }

    val hasCellularRights: Boolean
        get() {

            try {
                // Same scan as hasMaintenanceRights, matching the cellular group code.
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                var i = 0
                val len = userGroups.length()
                while (i < len) {
                    val uj = userGroups.optJSONObject(i)
                    if (uj != null) {
                        if (uj.optString("code") == "cellular-bst-maintenance")
                            return true
                    }
                    i++
                }
            } catch (ignored: Exception) {

            }

            return false
        }

    val isProfessional: Boolean
        get() {
            try {
                // Same scan again, matching the "professional" group code.
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                var i = 0
                val len = userGroups.length()
                while (i < len) {
                    val uj = userGroups.optJSONObject(i)
                    if (uj != null) {
                        if (uj.optString("code") == "professional")
                            return true
                    }
                    i++
                }
            } catch (ignored: Exception) {

            }

            return false
        }

    val agency: Agency?
        get() {
            try {
                // Builds a new Agency on each read, and any exception while reading or building it
                // yields null.
                return Agency(jsonRepresentation.getJSONObject("agency"))
            } catch (ignored: Exception) {

            }

            return null
        }

    val isResident: Boolean
        get() {
            // Only key presence counts, so "resident": false still makes this true.
            return  jsonRepresentation.has("resident")
        }

    val isStaller: Boolean
        get() {
            return  jsonRepresentation.has("staller")
        }

    val isManager: Boolean
        get() {
            return  jsonRepresentation.has("manager")
        }

    fun needsToConsentDataUsage() : Boolean {
        try {
            // This lookup runs before the current version is read, so a user without
            // "personalDataUsage" gets true even when no current version exists.
            val dataUse = jsonRepresentation.getJSONObject("personalDataUsage")
            val currentVersion = DataManager.getInstance().dataUsageCondition.optString("version", "")
            // An absent or empty current version means no consent is needed once the user's record
            // exists. Otherwise current "3" against stored "2" gives true, and "3" against "3"
            // gives false.
            if (currentVersion.isEmpty())
                return false
            return currentVersion != dataUse.getString("conditionVersion")
        } catch (ignored: Exception) {

        }
        // Reached when any lookup throws, so missing usage data or a missing "conditionVersion"
        // counts as needing consent.
        return true
    }
}
