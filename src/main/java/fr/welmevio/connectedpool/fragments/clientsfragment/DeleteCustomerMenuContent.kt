/*
 * Builds the single delete entry of a customer's dropdown menu, which is reached through the
 * internal wrapper below. Clicking it dismisses the menu through the shared Boolean state and then
 * hands the customer to the caller's delete callback.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement

@Composable
private fun ColumnScope.DeleteCustomerMenuContent(
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
    pendingClient: PoolCustomerElement,
    contextMenuState: MutableState<Boolean>
) {
    // The menu flag is cleared before the callback runs, so the menu closes even when the callback
    // opens other UI. The icon has no content description, and the text label names the action.
    DropdownMenuItem(
        text = { Text(text = stringResource(R.string.delete_client)) },
        onClick = {
            contextMenuState.value = false
            onDeleteCustomer(pendingClient)
        },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Delete, contentDescription = null) }
    )
}

/**
 * This is the only entry point from outside this file, and it forwards its arguments unchanged.
 */
@Composable
internal fun ColumnScope.NoPoolClientMenu(
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
    pendingClient: PoolCustomerElement,
    contextMenuState: MutableState<Boolean>
) = DeleteCustomerMenuContent(onDeleteCustomer, pendingClient, contextMenuState)
