/*
 * Models the clients screen as a sealed interface with two variants, so a `when` over it must
 * handle both: a bare loading state and a fully populated one.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.PoolClient
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.data_model.models.User
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.SnackbarMessage

sealed interface ClientsUiState {
    /**
     * Declared on the interface so code can read the loading flag without first checking which
     * variant it holds.
     */
    val isLoading: Boolean

    data class Loading(
        override val isLoading: Boolean
    ) : ClientsUiState

    /**
     * Holds every value the populated screen needs in one object; as a data class, one field can
     * change through copy while the rest keep their values.
     */
    data class Loaded(
        override val isLoading: Boolean,
        val clientsPools: List<ConnectedPool>,
        val refreshing: Boolean,
        val currentPool: ConnectedPool?,
        val clientCreationSheetState: Boolean,
        val clientInvitationSheetState: Boolean,
        val serverClients: List<PoolCustomerElement>,
        val filteredClients: List<PoolClient>,
        val noPoolClients: List<PoolCustomerElement>,
        val pendingInviteClients: List<PoolCustomerElement>,
        val inviteResultDialogState: Boolean,
        val inviteCustomerResponse: String,
        val selectedPendingCustomer: PoolCustomerElement?,
        val snackbarMessage: SnackbarMessage?,
        val searchBarState: Int,
        val searchFilter: String,
        val debugCustomers: List<User>,
    ) : ClientsUiState

}
