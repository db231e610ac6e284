/*
 * Appends one of two modifier chains to the receiver depending on condition; by default ifFalse
 * adds nothing.
 */
package fr.welmevio.connectedpool.extensions

import androidx.compose.ui.Modifier

fun Modifier.conditional(
    condition: Boolean,
    ifTrue: Modifier.() -> Modifier,
    ifFalse: Modifier.() -> Modifier = { this }
): Modifier {
    return if (condition) {
        // The lambda builds on a fresh Modifier, and then appends that chain, so the receiver's
        // own elements appear only once.
        then(ifTrue(Modifier))
    } else {
        then(ifFalse(Modifier))
    }
}
