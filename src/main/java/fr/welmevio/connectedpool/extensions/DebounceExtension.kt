package fr.welmevio.connectedpool.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.delay

/**
 * Calls onDebouncingStop with value once it has stayed unchanged for delayMillis; a new value
 * within that time restarts the wait, so only the last one is delivered.
 */
@Composable
fun <T> useDebounce(
    value: T,
    delayMillis: Long = 300L,
    onDebouncingStop: (T) -> Unit
) {
    val currentOnDebouncingStop by rememberUpdatedState(onDebouncingStop)
    LaunchedEffect(value, delayMillis) {
        delay(delayMillis)
        currentOnDebouncingStop(value)
    }
}
