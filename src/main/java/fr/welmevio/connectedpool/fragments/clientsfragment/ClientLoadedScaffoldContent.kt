/*
 * Composes the loaded clients screen as a Material 3 Scaffold and only passes values through. The
 * top bar slot gets the scroll behavior, the coroutine scope, and both sheet toggles and sheet
 * states. The snackbar slot gets the host state. The body gets the inner padding plus the UI state
 * and every list callback, unchanged. The same scrollBehavior object goes to the top bar and to
 * the body, where ClientLoadedScreenContent attaches its nested scroll connection, so scrolling
 * the list drives that behavior. No state is held here; all of it comes from the caller.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import kotlinx.coroutines.CoroutineScope

/** Top bar + snackbar host + scaffold con contenido ya cargado. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
internal fun ClientLoadedScaffoldContent(
    scrollBehavior: TopAppBarScrollBehavior,
    scope: CoroutineScope,
    onSetClientCreationSheetState: (Boolean) -> Unit,
    creationBottomSheetState: SheetState,
    onSetClientInvitationSheetState: (Boolean) -> Unit,
    invitationBottomSheetState: SheetState,
    sbHostState: SnackbarHostState,
    pullRefreshState: PullRefreshState,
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
        // ClientLoadedTopBar and ClientLoadedSnackbarHost are called and then their results are
        // invoked with a trailing (), so each returns a composable lambda that runs inside its
        // slot. Zero contentWindowInsets mean the Scaffold adds no status or navigation bar
        // padding of its own, so innerPadding only makes room for the top bar and snackbar that
        // the Scaffold lays out.
        Scaffold(
                topBar = {
                    ClientLoadedTopBar(
                        scrollBehavior = scrollBehavior,
                        scope = scope,
                        onSetClientCreationSheetState = onSetClientCreationSheetState,
                        creationBottomSheetState = creationBottomSheetState,
                        onSetClientInvitationSheetState = onSetClientInvitationSheetState,
                        invitationBottomSheetState = invitationBottomSheetState,
                    )()
                },
                snackbarHost = { ClientLoadedSnackbarHost(sbHostState)() },
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { innerPadding ->
            ClientLoadedScreenContent(
                    innerPadding = innerPadding,
                    pullRefreshState = pullRefreshState,
                    scrollBehavior = scrollBehavior,
                    uiState = uiState,
                    dismissSnackbar = dismissSnackbar,
                    lazyListState = lazyListState,
                    getCustomerName = getCustomerName,
                    onSelectNoPoolClient = onSelectNoPoolClient,
                    onDeleteCustomer = onDeleteCustomer,
                    setSearchState = setSearchState,
                    updateSearchFilter = updateSearchFilter,
                    onSelectClientPool = onSelectClientPool,
                    getPoolOwnerName = getPoolOwnerName,
                    onClickEditPool = onClickEditPool,
                    onDeleteCustomerFromPool = onDeleteCustomerFromPool,
            )
        }
}
