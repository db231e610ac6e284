/*
 * Shows a long-press context menu for one client pool. It always has an edit entry, and it adds a
 * red delete entry for pools not owned by the signed-in user. The public ClientPoolMenu wraps the
 * plain item width in remembered state and passes everything on to the private menu. The shared
 * editClientMenuState flag controls expansion: the caller sets it true to open the menu, and a
 * dismissal or any item click sets it false.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

@Composable
private fun ClientPoolDropdownMenu(
    editClientMenuState: MutableState<Boolean>,
    pressOffset: MutableState<DpOffset>,
    itemWidth: MutableState<Dp>,
    pool: ConnectedPool,
    onClickEditPool: (ConnectedPool) -> Unit,
    onClickDeleteCustomer: (ConnectedPool) -> Unit,
) {
    // copy replaces both x and y, so the values in pressOffset are discarded. The menu always sits
    // half the item width minus 70 dp across and 150 dp up from its anchor. For example, a 300 dp
    // wide item gives x = 80 dp.
    DropdownMenu(
        expanded = editClientMenuState.value,
        onDismissRequest = remember { { editClientMenuState.value = false } },
        offset = pressOffset.value
            .copy(
                x = ((itemWidth.value / 2) - 70.dp),
                y = (-150).dp,
            )
    ) {

        // Each item clears editClientMenuState before calling its callback, so the menu is already
        // marked closed when the callback runs.
        DropdownMenuItem(
            text = {
                Text(text = "Editer client")
            },
            onClick = {
                editClientMenuState.value = false
                onClickEditPool(pool)
            },
            leadingIcon = {
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null
                )
            },
        )

        // The owner check reads the current user's id from the app singleton's JSON on every
        // recomposition, so the delete entry follows whatever user data is loaded at that moment.
        if (pool.ownerIdentifier != App.getInstance().userJSON.optString("id")) {
            // deletion is offered only when the pool owner is not the current user
            DropdownMenuItem(
                text = {
                    Text(text = "Supprimer")
                },
                onClick = {
                    editClientMenuState.value = false
                    onClickDeleteCustomer(pool)
                },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = null
                    )
                },
                colors = MenuDefaults.itemColors(
                    textColor = ConnectedPoolTheme.colors.error,
                    leadingIconColor = ConnectedPoolTheme.colors.error,
                ),
            )
        }

    }
}

/**
 * itemWidth is the remember key, so a changed width creates a new state holding it, while an
 * unchanged width reuses the existing state.
 */
@Composable
fun ClientPoolMenu(
    editClientMenuState: MutableState<Boolean>,
    pressOffset: MutableState<DpOffset>,
    itemWidth: Dp,
    pool: ConnectedPool,
    onClickEditPool: (ConnectedPool) -> Unit,
    onClickDeleteCustomer: (ConnectedPool) -> Unit,
) = ClientPoolDropdownMenu(
    editClientMenuState,
    pressOffset,
    remember(itemWidth) { mutableStateOf(itemWidth) },
    pool,
    onClickEditPool,
    onClickDeleteCustomer,
)
