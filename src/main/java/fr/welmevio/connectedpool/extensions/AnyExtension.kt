/*
 * Debounces a changing value in Compose: each new value starts a delayed callback, and a newer
 * value cancels the pending one first. onChange only sees a value that stayed unchanged for
 * delayMillis.
 */
package fr.welmevio.connectedpool.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun <T> T.useDebounce(delayMillis: Long = 300L, scope: CoroutineScope = rememberCoroutineScope(), onChange: (T) -> Unit): T {
    val state = rememberUpdatedState(this)
    // Keying on the value disposes the previous effect, cancelling its job, whenever the receiver
    // changes. With the default 300 ms, values replaced within 300 ms never reach onChange.
    DisposableEffect(key1 = state.value) {
        val job = scope.launch {
            delay(delayMillis)
            onChange(state.value)
        }
        onDispose {
            job.cancel()
        }
    }
    return state.value
}
