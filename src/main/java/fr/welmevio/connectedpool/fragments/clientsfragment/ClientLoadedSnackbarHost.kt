/*
 * Shows snackbars from the caller-owned SnackbarHostState, so messages posted through that state
 * appear here with the theme's primary container colour and onPrimary content colour.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ClientLoadedSnackbarHost(private val sbHostState: SnackbarHostState) {
    @Composable
    operator fun invoke() {
        SnackbarHost(
            hostState = sbHostState,
            snackbar = { data ->
                Snackbar(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    snackbarData = data,
                )
            }
        )
    }
}
