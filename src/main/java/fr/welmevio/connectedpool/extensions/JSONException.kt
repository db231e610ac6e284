/*
 * Sealed exception family whose single object, CastException, is thrown by the JSONArray
 * iterators.
 */
package fr.welmevio.connectedpool.extensions

sealed class JSONException: Exception() {
    object CastException: JSONException()
}
