/*
 * Stores an enum in an Intent as its ordinal, keyed by the enum class name, and reads it back; -1
 * marks an absent extra and yields null.
 */
package fr.welmevio.connectedpool.extensions

import android.content.Intent

inline fun <reified T : Enum<T>> Intent.putExtra(victim: T): Intent =
    putExtra(T::class.java.name, victim.ordinal)

inline fun <reified T : Enum<T>> Intent.getEnumExtra(): T? {
    val ordinal = getIntExtra(T::class.java.name, -1)
    return if (ordinal == -1) null else T::class.java.enumConstants?.get(ordinal)
}
