/*
 * Shows a clients screen in Compose, driven by a ClientsViewModel's UI state. ClientsScreen
 * collects that state and either shows a spinner or passes the loaded state, plus view model
 * method references, down to ClientLoadedScreen. ClientLoadedScreen remembers the UI state
 * objects: pull-to-refresh, app bar scrolling, list position, two bottom sheet states and a
 * snackbar host. It wraps the scaffold content in a snackbar controller, then layers a creation
 * sheet, an invitation sheet and a result dialog on top, each shown while a boolean in the state
 * is true. ClientPool draws one pool card, the LazyListScope extensions add customer sections to a
 * list, and menuXOffset places the long-press menu.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.WebConstants
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.CreateCustomer
import fr.welmevio.connectedpool.data_model.models.InviteCustomer
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.fragments.clientsfragment.component.ClientCreationBottomSheet
import fr.welmevio.connectedpool.fragments.clientsfragment.component.ClientInvitationBottomSheet
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.ProvideSnackbarController
import fr.welmevio.connectedpool.ui.theme.block_cornerRadius
import fr.welmevio.connectedpool.ui.theme.clientList_cornerRadius
import fr.welmevio.connectedpool.ui.theme.dashboardCardsRadius
import kotlinx.coroutines.launch

/**
 * Half of this width, 56.dp, is the amount getMenuXOffset subtracts from the press point when
 * centring the menu.
 */
private val DropdownMenuItemDefaultMinWidth = 112.dp

/**
 * Only the two navigation-style callbacks come from the caller. Every data action is wired
 * straight to the view model, so this composable holds no business state of its own.
 */
@ExperimentalMaterial3Api
@Composable
fun ClientsScreen(
    viewModel: ClientsViewModel,
    onSelectClientPool: (ConnectedPool) -> Unit,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    onClickEditPool: (ConnectedPool) -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. The
    // delegated value is copied into `state` below because Kotlin cannot smart-cast a delegated
    // property to Loaded.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // While loading, only a centred progress indicator is shown
    when (val state = uiState) {
        is ClientsUiState.Loading -> {
            // The box fills the screen, and the indicator's own Center alignment overrides the
            // box's TopStart default.
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
        is ClientsUiState.Loaded -> {
            // Each method reference is bound to this view model instance, so ClientLoadedScreen
            // stays free of any view model type.
            ClientLoadedScreen(
                uiState = state,
                getPoolOwnerName = viewModel::getPoolOwnerName,
                getCustomerName = viewModel::getCustomerName,
                onRefresh = viewModel::onRefresh,
                onSelectClientPool = onSelectClientPool,
                onSetClientCreationSheetState = viewModel::setClientCreationSheetState,
                onSetClientInvitationSheetState = viewModel::setClientInvitationSheetState,
                onCreateCustomer = viewModel::onCreateCustomer,
                onInviteCustomer = viewModel::onInviteCustomer,
                onDismissInviteResultDialog = viewModel::onDismissInviteResultDialog,
                onSelectNoPoolClient = onSelectNoPoolClient,
                onDeleteCustomer = viewModel::onDeleteCustomer,
                onClickEditPool = onClickEditPool,
                onDeleteCustomerFromPool = viewModel::onDeleteCustomerFromPool,
                dismissSnackbar = viewModel::dismissSnackbar,
                setSearchState = viewModel::setSearchState,
                updateSearchFilter = viewModel::updateSearchFilter,
            )
        }
    }
}

/**
 * Every remembered state here survives recomposition. The two sheets and the dialog are siblings
 * of the scaffold rather than children, so they draw above it.
 */
@OptIn(ExperimentalMaterialApi::class)
@ExperimentalMaterial3Api
@Composable
fun ClientLoadedScreen(
    uiState: ClientsUiState.Loaded,
    getPoolOwnerName: (ConnectedPool) -> String,
    getCustomerName: (PoolCustomerElement) -> String,
    onRefresh: () -> Unit,
    onSelectClientPool: (ConnectedPool) -> Unit,
    onSetClientCreationSheetState: (Boolean) -> Unit,
    onSetClientInvitationSheetState: (Boolean) -> Unit,
    onCreateCustomer: (CreateCustomer) -> Unit,
    onInviteCustomer: (InviteCustomer) -> Unit,
    onDismissInviteResultDialog: () -> Unit,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
    onClickEditPool: (ConnectedPool) -> Unit,
    onDeleteCustomerFromPool: (ConnectedPool) -> Unit,
    dismissSnackbar: () -> Unit,
    setSearchState: (Int) -> Unit,
    updateSearchFilter: (String) -> Unit,
) {
    // The indicator follows uiState.refreshing rather than the gesture, so it keeps spinning until
    // the view model sets refreshing back to false.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = uiState.refreshing,
        onRefresh = onRefresh,
    )

    // With exitUntilCollapsed, the app bar collapses as the content scrolls up and only expands
    // again once the content is scrolled back to its start.
    val topAppBarScrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(
        rememberTopAppBarState()
    )
    val listState = rememberLazyListState()
    // This scope is tied to the composition and is cancelled when the screen leaves it. Both
    // sheet-closing lambdas and the snackbar controller launch into it.
    val coroutineScope = rememberCoroutineScope()

    // skipPartiallyExpanded = true makes the sheet go straight between hidden and fully expanded,
    // with no half-height stop.
    val clientCreationSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )

    val clientInvitationSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )

    // remember keeps the same host across recompositions; a new host on each pass would lose any
    // snackbar already queued or showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // The snackbar host state and scope are handed to the controller, and the same host state is
    // also passed to the scaffold content as sbHostState.
    ProvideSnackbarController(
        snackbarHostState = snackbarHostState,
        coroutineScope = coroutineScope,
        content = {
            ClientLoadedScaffoldContent(
                scrollBehavior = topAppBarScrollBehavior,
                scope = coroutineScope,
                onSetClientCreationSheetState = onSetClientCreationSheetState,
                creationBottomSheetState = clientCreationSheetState,
                onSetClientInvitationSheetState = onSetClientInvitationSheetState,
                invitationBottomSheetState = clientInvitationSheetState,
                sbHostState = snackbarHostState,
                pullRefreshState = pullRefreshState,
                uiState = uiState,
                dismissSnackbar = dismissSnackbar,
                lazyListState = listState,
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
    )

    // Creation sheet
    AnimatedVisibility(
        visible = uiState.clientCreationSheetState,
    ) {
        // The sheet is composed only while uiState.clientCreationSheetState is true. Dismissing it
        // launches hideCreationBottomSheet with both the sheet state and the flag setter, so the
        // flag can be cleared through the view model.
        ClientCreationBottomSheet(
            sheetState = clientCreationSheetState,
            onCreateCustomer = onCreateCustomer,
            onDismissRequest = {
                coroutineScope.launch {
                    hideCreationBottomSheet(
                        state = clientCreationSheetState,
                        onSetClientCreationSheetState = onSetClientCreationSheetState,
                    )
                }
            },
        )
    }

    // Invitation sheet
    AnimatedVisibility(
        visible = uiState.clientInvitationSheetState,
    ) {
        // This follows the same pattern as the creation sheet, except that closing is triggered by
        // onClickClose rather than onDismissRequest.
        ClientInvitationBottomSheet(
            clientInvitationSheetState = clientInvitationSheetState,
            onInviteCustomer = onInviteCustomer,
            onClickClose = {
                coroutineScope.launch {
                    // The helper gets the sheet state and the setter, so hiding the sheet and
                    // clearing uiState.clientInvitationSheetState go together.
                    hideInvitationBottomSheet(
                        state = clientInvitationSheetState,
                        onSetClientInvitationSheetState = onSetClientInvitationSheetState,
                    )
                }
            },
        )
    }

    // Invite Result Dialog
    AnimatedVisibility(
        visible = uiState.inviteResultDialogState,
    ) {
        // A tap outside, back, and the confirm button all call onDismissInviteResultDialog. The
        // view model must clear inviteResultDialogState, or the dialog stays.
        AlertDialog(
            onDismissRequest = onDismissInviteResultDialog,
            confirmButton = {
                ClientLoadedScreenDialogConfirm(
                    onDismissInviteResultDialog = onDismissInviteResultDialog
                )
            },
            text = {
                ClientLoadedScreenDialogText(
                    uiState = uiState,
                )
            },
        )
    }
}

/**
 * Tapping a card selects its pool unless it is already the current one. A long press on any card
 * opens the edit menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClientPool(
    pool: ConnectedPool,
    uiState: ClientsUiState.Loaded,
    onSelectClientPool: (ConnectedPool) -> Unit,
    getPoolOwnerName: (ConnectedPool) -> String,
    onClickEditPool: (ConnectedPool) -> Unit,
    onClickDeleteCustomer: (ConnectedPool) -> Unit,
    bottomPadding: Dp = 0.dp,
) {
    // itemWidth stays 0.dp until the first layout pass. After that it holds the card's measured
    // pixel width converted to dp with the current density.
    var itemWidth by remember { mutableStateOf(0.dp) }
    val editClientMenuState = remember { mutableStateOf(false) }
    // pressOffset starts at DpOffset.Zero and is only handed on to ClientPoolMenu.
    val pressOffset = remember { mutableStateOf(DpOffset.Zero) }
    val density = LocalDensity.current

    // onSizeChanged sits outside the bottom padding, so the reported size includes that padding.
    // The width is the same either way, since the padding is only vertical.
    Card(
        modifier = Modifier
            .onSizeChanged { itemWidth = with(density) { it.width.toDp() } }
            .padding(bottom = bottomPadding),
        shape = RoundedCornerShape(clientList_cornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        // IntrinsicSize.Min sizes the row to its children's minimum intrinsic height. The current
        // pool gets an empty onClick rather than no clickable at all, so a long press still opens
        // its menu.
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .then(
                if (uiState.currentPool != pool) {
                    // This pool is not selected, so a tap passes it to onSelectClientPool.
                    Modifier
                        .combinedClickable(
                            onClick = { onSelectClientPool(pool) },
                            onLongClick = {
                                editClientMenuState.value = true
                            }
                        )
                } else {
                    Modifier
                        .combinedClickable(
                            onClick = { },
                            onLongClick = {
                                editClientMenuState.value = true
                            }
                        )
                }
            )

        Row(
            modifier = rowModifier
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ImageRequest.Builder needs an Android Context, which is read here from the
            // composition.
            val context = LocalContext.current

            // A null photo URL or one of the two listed default image paths sends an empty string
            // as the request data. Any other path is appended to WebConstants.getBaseUrl, so for
            // example "/x.jpg" becomes base URL + "/x.jpg". The placeholder and the error image
            // use the same drawable.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(
                        if (pool.customPhotoUrl == null
                            || pool.customPhotoUrl == "/images/pools/indoor-pool.jpg"
                            || pool.customPhotoUrl == "/images/pools/outdoor-pool.jpg"
                        ) ""
                        else WebConstants.getBaseUrl(App.getInstance()) + pool.customPhotoUrl
                    )
                    .build(),
                contentDescription = "poolImagePreview",
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp)),
                placeholder = painterResource(R.drawable.background_login),
                error = painterResource(R.drawable.background_login),
                contentScale = ContentScale.Crop,
            )

            // weight(1f) gives the text column all the width left after the 48.dp image, so the
            // check icon is pushed to the row's end.
            Column(
                modifier = Modifier
                    .weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The owner name comes from a callback rather than a field on the pool, so the
                // naming rule lives with the caller.
                Text(
                    text = getPoolOwnerName(pool),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = pool.locationLabel,
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // This uses the same == comparison with currentPool as the click modifier above, so
            // the checked card is exactly the one whose tap does nothing.
            if (uiState.currentPool == pool) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = "checkedPool",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // This scoped copy of the theme replaces only shapes.extraSmall with dashboardCardsRadius.
        // It applies to ClientPoolMenu alone, and the rest of the app keeps its shapes.
        MaterialTheme(
            shapes = MaterialTheme.shapes.copy(
                extraSmall = RoundedCornerShape(dashboardCardsRadius)
            )
        ) {
            ClientPoolMenu(
                editClientMenuState = editClientMenuState,
                pressOffset = pressOffset,
                itemWidth = itemWidth,
                pool = pool,
                onClickEditPool = onClickEditPool,
                onClickDeleteCustomer = onClickDeleteCustomer,
            )
        }
    }
}

/**
 * Exactly two lazy items are added, a header and one card holding every client. The list is
 * therefore not lazy per client, and an empty list still produces the header and an empty card.
 */
@ExperimentalFoundationApi
@ExperimentalLayoutApi
fun LazyListScope.noPoolClients(
    clients: List<PoolCustomerElement>,
    getCustomerName: (PoolCustomerElement) -> String,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    onDeleteCustomer: (PoolCustomerElement) -> Unit,
) {
    item { NoPoolClientsHeader() }

    item {
        Card(
            shape = RoundedCornerShape(block_cornerRadius),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            // Selecting and deleting are both forwarded per client, so the card content decides
            // which client each action applies to.
            NoPoolClientsCardContent(
                clients = clients,
                onSelectNoPoolClient = onSelectNoPoolClient,
                getCustomerName = getCustomerName,
                onDeleteCustomer = onDeleteCustomer,
            )
        }
    }
}

/**
 * This uses the same two-item header-and-card layout as noPoolClients, but the clients are
 * display-only, since no select or delete callback is passed.
 */
fun LazyListScope.pendingInviteClients(
    clients: List<PoolCustomerElement>,
    getCustomerName: (PoolCustomerElement) -> String,
) {
    item { PendingInviteClientsHeader() }

    item {
        Card(
            shape = RoundedCornerShape(block_cornerRadius),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            PendingInviteClientsCardContent(
                clients = clients,
                getCustomerName = getCustomerName,
            )
        }
    }
}

/**
 * This internal wrapper lets other files in the module use the private offset calculation.
 */
internal fun menuXOffset(offset: DpOffset): Dp = getMenuXOffset(offset)

// Centres the menu on the press point unless that would push it past the left edge
private fun getMenuXOffset(offset: DpOffset): Dp {
    // For a press at x = 80.dp, 80 − 56 = 24 is above zero, so the menu starts at 24.dp. At 40.dp
    // the result is negative, so the raw 40.dp is kept. At exactly 56.dp the difference is 0,
    // which is not above zero, so 56.dp is returned.
    return if (offset.x - DropdownMenuItemDefaultMinWidth / 2 > 0.dp) {
        offset.x - DropdownMenuItemDefaultMinWidth / 2
    } else {
        offset.x
    }
}
