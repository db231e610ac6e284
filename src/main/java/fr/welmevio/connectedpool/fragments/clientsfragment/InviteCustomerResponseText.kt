/*
 * Shows the invite-customer response string from the loaded clients UI state as plain text.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun InviteCustomerResponseText(uiState: ClientsUiState.Loaded) {
    Text(text = uiState.inviteCustomerResponse)
}
