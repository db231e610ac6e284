/*
 * Lays out the loaded clients screen as a box that handles pull-to-refresh and nested scrolling.
 * The box holds a column with the snackbar handler and a lazy list, with the refresh indicator
 * drawn over them. The list shows the search header, one card per pool, the no-pool and pending
 * invite sections when they are non-empty, and a trailing spacer. Values come from uiState and
 * actions are caller callbacks passed straight to the children, so no state is held here.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.SnackbarMessageHandler

/** Contenido principal si el estado es Loaded. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun ClientLoadedScreenContent(
        innerPadding: PaddingValues,
        pullRefreshState: PullRefreshState,
        scrollBehavior: TopAppBarScrollBehavior,
        uiState: ClientsUiState.Loaded,
        dismissSnackbar: () -> Unit,
        lazyListState: LazyListState,
        getCustomerName: (PoolCustomerElement) -> String,
        onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
        onDeleteCustomer: (PoolCustomerElement) -> Unit,
        setSearchState: (Int) -> Unit,
        updateSearchFilter: (String) -> Unit,
        onSelectClientPool: (ConnectedPool) -> Unit,
        getPoolOwnerName: (ConnectedPool) -> String,
        onClickEditPool: (ConnectedPool) -> Unit,
        onDeleteCustomerFromPool: (ConnectedPool) -> Unit,
) {
        // pullRefresh comes before nestedScroll in the chain, so the list's scroll deltas reach
        // the top bar's nested scroll connection first and the pull-to-refresh handler after it.
        Box(Modifier.pullRefresh(pullRefreshState).nestedScroll(scrollBehavior.nestedScrollConnection)) {
            // innerPadding is applied to this Column and not to the Box, so the refresh indicator
            // aligned to the Box's top is not inset by it.
            Column(
                    modifier = Modifier.padding(innerPadding).fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
            ) {
                // Sits above the list in the column and is given the current message from uiState
                // and the callback that dismisses it.
                SnackbarMessageHandler(
                        uiState.snackbarMessage,
                        dismissSnackbar,
                )
                // weight(1f) gives the list whatever column height is left after the snackbar
                // handler. The 16 dp padding applies on all sides inside the scrolling area.
                LazyColumn(
                        modifier = Modifier.fillMaxSize().weight(1f),
                        state = lazyListState,
                        contentPadding = PaddingValues(16.dp),
                ) {
                    // The search header is an ordinary first item, so it scrolls away with the
                    // list instead of staying pinned.
                    item {
                        // Its filter decides the pool list below. With an empty searchFilter,
                        // every entry of clientsPools gets a card. With any text, a filter
                        // matching two clients shows exactly two cards, one per filteredClients
                        // entry, in that order.
                        SearchHeader(
                                uiState = uiState,
                                onSetSearchState = setSearchState,
                                onSearchFilterChange = updateSearchFilter,
                        )
                    }

                    // Items carry no key, so they are identified by position, and the index is
                    // ignored. A search shows the pools of the clients it matches.
                    itemsIndexed(if (uiState.searchFilter.isEmpty()) uiState.clientsPools else uiState.filteredClients.map { it.connectedPool }) { _, pool ->
                        ClientsPoolCard(
                                clientPool = pool,
                                uiState = uiState,
                                getPoolOwnerName = getPoolOwnerName,
                                onSelectClientPool = onSelectClientPool,
                                onClickEditPool = onClickEditPool,
                                onDeleteCustomerFromPool = onDeleteCustomerFromPool,
                        )
                    }

                    // These sections are called inside the LazyColumn builder, so they add their
                    // rows to this list. Each is skipped when its list is empty, and neither list
                    // is narrowed by searchFilter.
                    if (uiState.noPoolClients.isNotEmpty()) {
                        noPoolClients(
                                uiState.noPoolClients,
                                getCustomerName,
                                onSelectNoPoolClient,
                                onDeleteCustomer,
                        )
                    }

                    // Only getCustomerName is passed here, so these rows get no select or delete
                    // callbacks.
                    if (uiState.pendingInviteClients.isNotEmpty()) {
                        pendingInviteClients(
                                uiState.pendingInviteClients,
                                getCustomerName,
                        )
                    }
                    // Añadimos un Spacer al final de la lista
                    item { Spacer(Modifier.height(150.dp)) }
                }
            }

            // Declared after the Column inside the Box, so it draws over the list, shown while
            // uiState.refreshing is true.
            PullRefreshIndicator(
                    uiState.refreshing,
                    pullRefreshState,
                    Modifier.align(Alignment.TopCenter),
                    contentColor = MaterialTheme.colorScheme.primary,
            )
        }
}
