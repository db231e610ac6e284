/*
 * Keeps the clients screen's state as one immutable value whose defaults describe the first,
 * loading screen, and turns it into the UI state. toUiState picks the variant from isLoading
 * alone: when not loading it builds a Loaded value carrying every field, and while loading it
 * builds a Loading value with only the flag, so the lists, dialogs and search state stay hidden
 * until loading ends.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolClient
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.data_model.models.User
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.SnackbarMessage

/**
 * Being a data class, it gets equality and copy over all these properties. With no arguments it
 * gives the initial state: loading, empty lists, no current pool or selected customer, no
 * snackbar, searchBarState 0 and an empty filter. A new field must also be passed in toUiState's
 * Loaded branch, or it is not forwarded.
 */
data class ClientsViewModelState(
    /* LOADING CONTROL STATE */
    val isLoading: Boolean = true,

    /* POOL TO MEMBER ASSOCIATION STATE */
    val clientsPools: List<ConnectedPool> = listOf(),
    val refreshing: Boolean = false, // Pool swipe to refresh
    val currentPool: ConnectedPool? = null,
    val clientCreationSheetState: Boolean = false,
    val clientInvitationSheetState: Boolean = false,
    val serverClients: List<PoolCustomerElement> = listOf(),
    val filteredClients: List<PoolClient> = listOf(),
    val noPoolClients: List<PoolCustomerElement> = listOf(),
    val pendingInviteClients: List<PoolCustomerElement> = listOf(),

    /* DIALOG STATE */
    val inviteResultDialogState: Boolean = false,

    val inviteCustomerResponse: String = "",
    val selectedPendingCustomer: PoolCustomerElement? = null,

    val snackbarMessage: SnackbarMessage? = null,
    val searchBarState: Int = 0,
    val searchFilter: String = "",

    // Debug
    val debugCustomers: List<User> = listOf(),
){
    /**
     * Example: the default state yields Loading(true); after copy(isLoading = false) it yields
     * Loaded with the same lists and flags.
     */
    fun toUiState():ClientsUiState =
        if (!isLoading){
            // Fields pass through one to one, and isLoading is always false on this path.
            ClientsUiState.Loaded(
                isLoading = false,
                clientsPools = clientsPools,
                refreshing = refreshing,
                currentPool = currentPool,
                clientCreationSheetState = clientCreationSheetState,
                clientInvitationSheetState = clientInvitationSheetState,
                serverClients = serverClients,
                filteredClients = filteredClients,
                /* POOL TO MEMBER ASSOCIATION STATE */
                noPoolClients = noPoolClients,
                pendingInviteClients = pendingInviteClients,

                /* DIALOG STATE */
                inviteResultDialogState = inviteResultDialogState,
                inviteCustomerResponse = inviteCustomerResponse,
                selectedPendingCustomer= selectedPendingCustomer,

                snackbarMessage = snackbarMessage,
                searchBarState = searchBarState,
                searchFilter = searchFilter,

                // Debug
                debugCustomers = debugCustomers,
                )
        } else ClientsUiState.Loading(isLoading)
}
