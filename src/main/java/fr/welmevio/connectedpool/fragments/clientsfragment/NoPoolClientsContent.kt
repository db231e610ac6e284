/*
 * Renders each given customer as a pressable row with a name and an email, plus a dropdown menu
 * placed from the stored press offset, and puts dividers between rows. Each row keeps its own
 * remembered state: whether the menu is open, the press offset and the row's measured height. The
 * press handler is given the open flag and the offset, and the menu reads both back when it places
 * itself. Deletion goes to the menu content, which gets the customer and the open flag.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.fragments.clientsfragment.component.RoundedCornerDropdownMenu

/**
 * Composable function to display a list of non-pool clients.
 *
 * @param clients The list of non-pool clients.
 * @param onSelectNoPoolClient Callback when a non-pool client is selected.
 * @param getCustomerName Function to get the name of the customer.
 * @param onDeleteCustomer callback to delete the customer
 */
@Composable
internal fun ColumnScope.NoPoolClientsContent(
    clients: List<PoolCustomerElement>,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    getCustomerName: (PoolCustomerElement) -> String,
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
) {

    // Remember calls in this loop carry no key, so each row's state is tied to its position in the
    // list and not to the customer. An empty list draws nothing.
    clients.forEachIndexed { index, client ->
        val interactionSource = remember { MutableInteractionSource() }
        // Starts closed; the dismiss callback below sets it back to false.
        val isMenuExpanded = remember { mutableStateOf(false) }
        val menuOffset = remember { mutableStateOf(DpOffset.Zero) }
        // Stays 0.dp until the first size change, so until then the menu's vertical offset is not
        // reduced.
        val itemHeight = remember { mutableStateOf(0.dp) }
        val density = LocalDensity.current

        Box(
            modifier = Modifier.onSizeChanged {
                // Converts the measured pixel height to dp with the density read during
                // composition, for example 168 px at density 2 gives 84.dp.
                itemHeight.value = with(density) { it.height.toDp() }
            },
            contentAlignment = Alignment.TopStart
        ) {
            // The indication draws press feedback from the interaction source that the press
            // handler is given. Padding comes after pointerInput, so the padded area also takes
            // touches.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .indication(interactionSource, LocalIndication.current)
                    .pointerInput(client, onSelectNoPoolClient) {
                        // The pointerInput keys restart this gesture block whenever the customer
                        // or the callback changes, so a reused row never acts on a previous
                        // customer.
                        handleNoPoolClientPress(
                            isMenuExpanded,
                            menuOffset,
                            interactionSource,
                            onSelectNoPoolClient,
                            client
                        )
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Weight 1f gives the text column all the width that is left, which keeps the
                // arrow icon at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = getCustomerName(client),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = client.responder.email,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "goToPendingUser",
                    tint = MaterialTheme.colorScheme.outline
                )
            }
            // The row height is subtracted from the stored y. For example, a stored y of 40.dp on
            // an 84.dp row gives -44.dp. The x value comes from menuXOffset applied to the same
            // stored offset.
            RoundedCornerDropdownMenu(
                modifier = Modifier,
                offset = menuOffset.value.copy(
                    x = menuXOffset(menuOffset.value),
                    y = menuOffset.value.y - itemHeight.value
                ),
                expanded = isMenuExpanded.value,
                onDismissRequest = { isMenuExpanded.value = false }
            ) {
                NoPoolClientMenu(onDeleteCustomer, client, isMenuExpanded)

            }
        }
        // The divider is skipped after the last row, so dividers appear only between rows.
        if (index != clients.lastIndex) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}
