/*
 * Composable pieces of the clients list: the search header, the client pool cards, the section
 * headers and the rows of the two client sections. Each takes the Loaded UI state or a list of
 * customers, together with callbacks. User actions go straight back through those callbacks, so
 * none of these composables keeps state of its own. The two section headers share one private
 * title layout, which keeps their spacing and style the same.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.fragments.clientsfragment.component.ClientsSearchBar

/**
 * Search bar at the top of the clients list; the search state and filter belong to the view model.
 */
@Composable
fun SearchHeader(
    uiState: ClientsUiState.Loaded,
    onSetSearchState: (Int) -> Unit,
    onSearchFilterChange: (String) -> Unit,
) {
    // The bar shows uiState.searchBarState. A state change goes to onSetSearchState and typed text
    // goes to onSearchFilterChange; neither is stored here.
    ClientsSearchBar(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        searchState = uiState.searchBarState,
        setSearchState = onSetSearchState,
        setSearchValue = onSearchFilterChange,
    )
}

/**
 * One client pool card; every card but the last keeps 12 dp below it.
 */
@Composable
fun ClientsPoolCard(
    clientPool: ConnectedPool,
    uiState: ClientsUiState.Loaded,
    getPoolOwnerName: (ConnectedPool) -> String,
    onSelectClientPool: (ConnectedPool) -> Unit,
    onClickEditPool: (ConnectedPool) -> Unit,
    onDeleteCustomerFromPool: (ConnectedPool) -> Unit,
) {
    // The last card is found with ==, which uses ConnectedPool's equals, so any card equal to the
    // last entry also gets 0 dp. If clientsPools is empty, lastOrNull() is null and every card
    // keeps 12 dp.
    ClientPool(
        pool = clientPool,
        uiState = uiState,
        onSelectClientPool = onSelectClientPool,
        getPoolOwnerName = getPoolOwnerName,
        onClickEditPool = onClickEditPool,
        onClickDeleteCustomer = onDeleteCustomerFromPool,
        bottomPadding = if (clientPool == uiState.clientsPools.lastOrNull()) 0.dp else 12.dp,
    )
}

/**
 * Only forwards the Loaded state to InviteCustomerResponseText and adds no layout of its own.
 */
@Composable
fun ClientLoadedScreenDialogText(
    uiState: ClientsUiState.Loaded,
) = InviteCustomerResponseText(uiState = uiState)

/**
 * Title of the section for clients without a pool; it shares ClientsSectionHeader with the pending
 * invitations title.
 */
@Composable
fun NoPoolClientsHeader() {
    ClientsSectionHeader(stringResource(R.string.clientsWithoutPool))
}

@Composable
fun PendingInviteClientsHeader() {
    ClientsSectionHeader(stringResource(R.string.pendingInvitations))
}

/**
 * 24 dp above the title sets it apart from the section before it, and 8 dp below keeps it close to
 * its own rows.
 */
@Composable
private fun ClientsSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Passes every argument unchanged to NoPoolClientsContent. As a ColumnScope extension it can only
 * be called inside a Column.
 */
@Composable
internal fun ColumnScope.NoPoolClientsCardContent(
    clients: List<PoolCustomerElement>,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    getCustomerName: (PoolCustomerElement) -> String,
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
) = NoPoolClientsContent(
    clients = clients,
    onSelectNoPoolClient = onSelectNoPoolClient,
    getCustomerName = getCustomerName,
    onDeleteCustomer = onDeleteCustomer,
)

/**
 * Clients invited but who have not answered yet: name and email, no action.
 */
@Composable
fun ColumnScope.PendingInviteClientsCardContent(
    clients: List<PoolCustomerElement>,
    getCustomerName: (PoolCustomerElement) -> String,
) {
    // Each client becomes one padded column with the name and the email; index is used only to
    // find the last row.
    clients.forEachIndexed { index, client ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = getCustomerName(client),
                style = MaterialTheme.typography.titleMedium,
            )
            // The responder's email is shown as it is, with no fallback when it is empty.
            Text(
                text = client.responder.email,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Dividers go only between rows.
        if (index != clients.lastIndex) {
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}
