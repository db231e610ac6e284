/*
 * Lets composables show snackbars through a controller held in a composition local.
 * ProvideSnackbarController builds a controller from a host state and coroutine scope and provides
 * it to its content. SnackbarMessageHandler reads that controller by default, turns a pending
 * message into a single showMessage call inside an effect, and then calls onDismissSnackbar, so
 * the provider must wrap any handler that uses the default.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope

/**
 * Reading this without an enclosing provider throws instead of falling back to a default
 * controller.
 */
val LocalSnackbarController = staticCompositionLocalOf<SnackbarController> {
    error("No SnackbarController provided.")
}

fun SnackbarController(
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
): SnackbarController = SnackbarControllerImpl(
    snackbarHostState = snackbarHostState,
    coroutineScope = coroutineScope,
)


@Composable
fun ProvideSnackbarController(
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalSnackbarController provides SnackbarController(snackbarHostState, coroutineScope),
        content = content,
    )
}


@Composable
fun SnackbarMessageHandler(
    message: SnackbarMessage?,
    onDismissSnackbar: () -> Unit,
    controller: SnackbarController = LocalSnackbarController.current,
) {
    when (message) {
        is SnackbarMessage.Text -> {
            // Text is resolved during composition, outside the effect, so the effect only receives
            // plain strings.
            val userMessage = message.userMessage.asString()
            val actionLabel = message.actionLabelMessage?.asString()

            // Keyed on the message and the callback, so a change to either cancels the running
            // effect and starts it again.
            LaunchedEffect(message, onDismissSnackbar) {
                controller.showMessage(
                    userMessage = userMessage,
                    actionLabel = actionLabel,
                    withDismissAction = message.withDismissAction,
                    duration = message.duration,
                    onSnackbarResult = message.onSnackbarResult,
                )
                // Reached only after showMessage returns without the effect being cancelled.
                onDismissSnackbar()
            }
        }

        is SnackbarMessage.Visuals -> {
            LaunchedEffect(message, onDismissSnackbar) {
                controller.showMessage(
                    snackbarVisuals = message.snackbarVisuals,
                    onSnackbarResult = message.onSnackbarResult,
                )
                onDismissSnackbar()
            }
        }

        null -> {
            // no-op
        }
    }
}
