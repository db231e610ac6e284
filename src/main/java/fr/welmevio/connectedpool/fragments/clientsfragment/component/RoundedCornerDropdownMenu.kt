/*
 * Wraps the Material 3 DropdownMenu so that the menus of the clients screens get the corner radius
 * of the dashboard cards. All other arguments, including the content and the default zero offset,
 * are passed through unchanged. The caller owns the expanded flag and has to clear it in
 * onDismissRequest for the menu to close.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius

/**
 * Dropdown menu with the dashboard cards' rounded corners.
 */
@Composable
fun RoundedCornerDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(dashboardCardsRadius),
        content = content,
    )
}
