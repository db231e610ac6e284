/*
 * Supplies the two entries of a photo context menu, edit and delete, as a ColumnScope extension so
 * they can be emitted inside a dropdown's column. Each entry first sets the shared flag to false,
 * closing the menu, then calls its own callback. The delete entry is tinted with the theme's error
 * color.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

/**
 * The caller owns the MutableState; writing false here is the only way a click reports that the
 * menu should close.
 */
class PoolHeaderDropdownContent(
    private val onPhotoEdit: () -> Unit,
    private val onPhotoDelete: () -> Unit,
    private val photoSelectionContextMenuState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Icons have a null content description, so accessibility services read only the text
        // label.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.edit_photo)) },
            onClick = {
                photoSelectionContextMenuState.value = false
                onPhotoEdit()
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Edit,
                    contentDescription = null,
                )
            }
        )
        // These colors go only to the delete item, recoloring both its text and icon; the edit
        // item keeps the default menu colors.
        val colors = MenuDefaults.itemColors(
            textColor = ConnectedPoolTheme.colors.error,
            leadingIconColor = ConnectedPoolTheme.colors.error,
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.delete_photo)) },
            onClick = {
                photoSelectionContextMenuState.value = false
                onPhotoDelete()
            },
            colors = colors,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = null,
                )
            }
        )
    }
}
