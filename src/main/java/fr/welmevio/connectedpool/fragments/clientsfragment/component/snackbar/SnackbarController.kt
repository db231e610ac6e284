/*
 * Lets screen code show snackbars without handling coroutines itself. SnackbarControllerImpl takes
 * a SnackbarHostState and a CoroutineScope from its owner, launches each request in that scope and
 * passes the host's SnackbarResult to the caller's callback. One overload builds the snackbar from
 * plain fields, and the other passes ready-made visuals.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows snackbars in the screen's snackbar host.
 */
interface SnackbarController {
    fun showMessage(
        userMessage: String,
        actionLabel: String? = null,
        withDismissAction: Boolean = false,
        duration: SnackbarDuration = SnackbarDuration.Short,
        onSnackbarResult: (SnackbarResult) -> Unit = {},
    )

    fun showMessage(
        snackbarVisuals: SnackbarVisuals,
        onSnackbarResult: (SnackbarResult) -> Unit = {},
    )
}

/**
 * Each message is shown from the given scope, so showMessage returns at once; the host queues the
 * messages and the result reaches onSnackbarResult when the snackbar ends.
 */
class SnackbarControllerImpl(
    private val snackbarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
) : SnackbarController {

    /**
     * Default values are declared only on the interface. Kotlin does not allow repeating them in
     * an override, but calls made through this class still get them.
     */
    override fun showMessage(
        userMessage: String,
        actionLabel: String?,
        withDismissAction: Boolean,
        duration: SnackbarDuration,
        onSnackbarResult: (SnackbarResult) -> Unit,
    ) {
        // If the scope is cancelled before the snackbar ends, showSnackbar is cancelled too and
        // onSnackbarResult is never called.
        coroutineScope.launch {
            snackbarHostState.showSnackbar(
                message = userMessage,
                actionLabel = actionLabel,
                withDismissAction = withDismissAction,
                duration = duration,
            ).let(onSnackbarResult)
        }
    }

    override fun showMessage(
        snackbarVisuals: SnackbarVisuals,
        onSnackbarResult: (SnackbarResult) -> Unit,
    ) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar(snackbarVisuals).let(onSnackbarResult)
        }
    }
}
