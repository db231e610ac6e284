package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.fragments.clientsfragment.component.RoundedCornerDropdownMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A composable for displaying a top bar menu with options for creating clients
 * and sending client invitations.
 *
 * This component includes a menu trigger that opens a dropdown with actions like
 * creating a client or sending an invitation to a client. Each action closes the menu,
 * updates the related sheet state and shows the matching bottom sheet.
 *
 * @param scope CoroutineScope for launching coroutines
 * @param onSetClientCreationSheetState Callback to set the client creation sheet state
 * @param creationBottomSheetState The state of the client creation bottom sheet
 * @param onSetClientInvitationSheetState Callback to set the client invitation sheet state
 * @param invitationBottomSheetState The state of the client invitation bottom sheet
 */
@OptIn(ExperimentalMaterial3Api::class)
class TopBarActions(
    private val scope: CoroutineScope,
    private val onSetClientCreationSheetState: (Boolean) -> Unit,
    private val creationBottomSheetState: SheetState,
    private val onSetClientInvitationSheetState: (Boolean) -> Unit,
    private val invitationBottomSheetState: SheetState,
) {
    /**
     * Called with a RowScope, such as a top bar's actions slot; run makes that scope the receiver.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) = rowScope.run {
        // The dropdown is laid out inside this Box, so it is placed relative to the icon button.
        Box(
            modifier = Modifier.wrapContentSize(Alignment.TopStart),
        ) {
            // remember keeps the open state across recompositions. It resets to closed when this
            // Box leaves composition.
            var menuVisible by remember { mutableStateOf(false) }
            
            // Menu trigger
            IconButton(
                onClick = { menuVisible = true }
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_three_dots),
                    contentDescription = "Menu"
                )
            }
            
            // Custom dropdown menu
            RoundedCornerDropdownMenu(
                expanded = menuVisible,
                onDismissRequest = { menuVisible = false }
            ) {
                // Add client option
                DropdownMenuItem(
                    text = { Text("Ajouter ou modifier un client") },
                    onClick = {
                        scope.launch {
                            // The menu is closed first, so it is gone before the sheet starts to
                            // animate in.
                            menuVisible = false
                            // The flag is set before show(). In the other order it would only
                            // change after the sheet had finished opening.
                            onSetClientCreationSheetState(true)
                            // show() is a suspend call, which is why this runs in scope.launch. It
                            // resumes only after the sheet's open animation ends. If scope is
                            // cancelled first, the sheet may stay partly open.
                            creationBottomSheetState.show()
                        }
                    }
                )
                
                // Send invitation option
                DropdownMenuItem(
                    text = { Text("Envoyer une invitation à un client") },
                    onClick = {
                        scope.launch {
                            menuVisible = false
                            // Same order as the creation item: close the menu, set the flag, then
                            // show the sheet.
                            onSetClientInvitationSheetState(true)
                            invitationBottomSheetState.show()
                        }
                    }
                )
            }
        }
    }
}

internal typealias ClientLoadedTopBarActions = TopBarActions
