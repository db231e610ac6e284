/*
 * Provides the OK confirm button for the invite-result dialog; the public wrapper only forwards
 * its dismiss callback to a private TextButton whose sole action is that callback.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun DismissInviteResultButton(
    onDismiss: () -> Unit,
) =
    TextButton(onClick = onDismiss) {
        Text(
            text = "OK",
        )
    }

@Composable
fun ClientLoadedScreenDialogConfirm(
    onDismissInviteResultDialog: () -> Unit,
) = DismissInviteResultButton(onDismiss = onDismissInviteResultDialog)
