/*
 * Turns a UserMessage into display text; it must run in composition because resource messages are
 * resolved by stringResource with their arguments spread.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun UserMessage.asString() = when (this) {
    is UserMessage.Text -> value
    is UserMessage.StringResource -> stringResource(resId, *formatArgs)
}
