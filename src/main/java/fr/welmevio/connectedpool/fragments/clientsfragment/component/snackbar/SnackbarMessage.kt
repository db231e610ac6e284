/*
 * Describes a snackbar before it is shown, as one of two cases that match the two
 * SnackbarController.showMessage overloads. Text holds UserMessage values that still have to be
 * turned into strings, and Visuals holds SnackbarVisuals ready for the host. The companion's from
 * overloads build either case with the same defaults as the constructors.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals

/**
 * A snackbar to show: either a message with its optional action, or ready-made visuals.
 * onSnackbarResult receives how the snackbar ended (dismissed or action performed).
 */
sealed class SnackbarMessage {

    /**
     * The callback is part of the data class's equals, so two Text values with the same fields but
     * different lambda instances are not equal.
     */
    data class Text(
        val userMessage: UserMessage,
        val actionLabelMessage: UserMessage? = null,
        val withDismissAction: Boolean = false,
        val duration: SnackbarDuration = SnackbarDuration.Short,
        val onSnackbarResult: (SnackbarResult) -> Unit = {},
    ) : SnackbarMessage()

    data class Visuals(
        val snackbarVisuals: SnackbarVisuals,
        val onSnackbarResult: (SnackbarResult) -> Unit = {},
    ) : SnackbarMessage()

    companion object {
        fun from(
            userMessage: UserMessage,
            actionLabelMessage: UserMessage? = null,
            withDismissAction: Boolean = false,
            duration: SnackbarDuration = SnackbarDuration.Short,
            onSnackbarResult: (SnackbarResult) -> Unit = {},
        ) = Text(
            userMessage = userMessage,
            actionLabelMessage = actionLabelMessage,
            withDismissAction = withDismissAction,
            duration = duration,
            onSnackbarResult = onSnackbarResult,
        )

        fun from(
            snackbarVisuals: SnackbarVisuals,
            onSnackbarResult: (SnackbarResult) -> Unit = {},
        ) = Visuals(
            snackbarVisuals = snackbarVisuals,
            onSnackbarResult = onSnackbarResult,
        )
    }
}
