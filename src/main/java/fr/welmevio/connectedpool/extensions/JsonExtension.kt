/*
 * Walks a JSONArray and checks each element against the reified type T, passing matches to the
 * callback, with their position in the indexed form.
 */
package fr.welmevio.connectedpool.extensions

import org.json.JSONArray

inline fun <reified T> JSONArray.foreach(foreach: (value: T) -> Unit) {
    for (i in 0 until length())
        // The first element that is not a T throws CastException, after earlier elements have
        // already reached the callback.
        when (val value = get(i)) {
            is T -> foreach(value)
            else -> throw JSONException.CastException
        }
}

inline fun <reified T> JSONArray.foreachIndexed(foreach: (index: Int, value: T) -> Unit) {
    for (i in 0 until length())
        when (val value = get(i)) {
            is T -> foreach(i, value)
            else -> throw JSONException.CastException
        }
}
