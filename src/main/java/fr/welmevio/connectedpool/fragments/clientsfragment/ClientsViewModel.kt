/*
 * Keeps the state of a customers screen in step with the server. Customers fetched through
 * NetworkingCustomer are stored in DataManager, matched to connected pools by owner id, and
 * narrowed by the search filter into several lists. All state sits in one MutableStateFlow of
 * ClientsViewModelState; each change goes through update with copy, and uiState maps it to
 * ClientsUiState. Create, invite and delete requests run in viewModelScope, report their outcome
 * through the result dialog or a snackbar, and start refreshes through the updateData callback
 * given to the factory. The search lists are built from serverClients, so they stay empty until
 * getCustomers has stored a response.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.volley.VolleyError
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingCustomer
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.CreateCustomer
import fr.welmevio.connectedpool.data_model.models.DeleteCustomer
import fr.welmevio.connectedpool.data_model.models.InviteCustomer
import fr.welmevio.connectedpool.data_model.models.PoolClient
import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement
import fr.welmevio.connectedpool.data_model.models.Responder
import fr.welmevio.connectedpool.data_model.models.User
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.SnackbarMessage
import fr.welmevio.connectedpool.fragments.clientsfragment.component.snackbar.UserMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.Locale

/**
 * updateData receives two callbacks. onRefresh passes one that reloads customers and pools and
 * then clears the refreshing flag, followed by one that only clears the flag; the request handlers
 * below pass onRefresh as both.
 */
class ClientsViewModel(
    val updateData: ((() -> Unit), (() -> Unit)) -> Unit
) : ViewModel() {

    internal val TAG = this.javaClass.simpleName

    // UI state exposed to the UI
    private val viewModelState = MutableStateFlow(ClientsViewModelState())
    /**
     * SharingStarted.Eagerly starts collecting at once, and the initial value is derived from the
     * current state, so uiState holds a value before any collector subscribes.
     */
    val uiState: StateFlow<ClientsUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(viewModelScope, started = SharingStarted.Eagerly, viewModelState.value.toUiState())

    /**
     * getCustomers only launches its request, so initClientsPools does not wait for the response
     * and sorts whatever pools and customers DataManager already holds; the refreshing flag set
     * here is cleared when that request ends.
     */
    init {
        setRefreshingState(true)
        getCustomers()
        initClientsPools()
    }

    fun onRefresh(){
        Log.i("VM", "onRefresh")
        setRefreshingState(true)

        // getCustomers returns once its request is launched, so the flag is set false here without
        // waiting for the response; the response handler sets it false again.
        updateData({
            getCustomers()
            initClientsPools()
            setRefreshingState(false)
        }, {
            setRefreshingState(false)
        })
    }

    private fun setRefreshingState(showRefreshAnim: Boolean) {
        viewModelState.update { it.copy(refreshing = showRefreshAnim) }
    }

    /**
     * Sorts DataManager's pools by owner name as "firstName lastName". The user's own pool is
     * named from userJSON and other pools by a customerList lookup on ownerIdentifier. A pool with
     * no matching owner gets a null key, and sortedBy puts nulls first: owners "Bob Lee", unknown
     * and "Anne Roy" come out as unknown, Anne Roy, Bob Lee. The comparison is case-sensitive.
     */
    private fun initClientsPools(){
        val filteredList: MutableList<ConnectedPool> = ArrayList()

        val apiPools = DataManager.getInstance().connectedPoolsList
        val sortedList = apiPools.sortedBy { pool ->
            val poolClient = if (pool.ownerIdentifier == App.getInstance().userJSON.optString("id")) {
                // This pool is mine, get the data
                User(App.getInstance().userJSON)
            } else {
                // Not mine
                DataManager.getInstance().customerList.firstOrNull { it.id == pool.ownerIdentifier }
            }
            poolClient?.let { "${it.firstName} ${it.lastName}" }
        }

        sortedList.forEach {
            filteredList.add(it)
        }
        // When the pool count changes, an empty list is published first and the next update
        // replaces it; with an equal count, only the replacement is published.
        if (filteredList.size != viewModelState.value.clientsPools.size) {
            viewModelState.update { it.copy(clientsPools = emptyList()) }
        }

        viewModelState.update { it.copy(isLoading = false, clientsPools = filteredList.toList(), currentPool = App.getInstance().currentConnectedPool) }
    }

    private fun getPoolCustomerForPool(pool: ConnectedPool) : PoolCustomerElement? {
        Log.i(TAG, "OwnerIdentifier=${pool.ownerIdentifier}")
        // Returns null when no server customer's responder id equals the owner, for example for
        // the user's own pool or before getCustomers has stored a response.
        return viewModelState.value.serverClients.firstOrNull { it.responder.id == pool.ownerIdentifier }
    }

    private fun getCustomers() {
        viewModelScope.launch {
            val result = NetworkingCustomer.getCustomers()

            result.onSuccess { customers ->
                Log.i(TAG, "Got clients from api: $customers")
                // Kept as the customer list, where the owners of the pools are looked up by id
                customers.forEach { DataManager.getInstance().addOrUpdateCustomer(User(JSONObject(Json.encodeToString(Responder.serializer(), it.responder)))) }
                Log.i(TAG, "Base customer list: ${DataManager.getInstance().customerList}")

                // Pairs customers with their pools, then keeps those matching the current search
                // filter.
                val clientsPoolsMatchingPredicate = parseClientsPoolsMatchingSearchPredicate(asPoolClients(customers))

                viewModelState.update {
                    it.copy(
                        serverClients = customers,
                        debugCustomers = DataManager.getInstance().customerList,
                        filteredClients = clientsPoolsMatchingPredicate
                    )
                }
                // These two read viewModelState.value.serverClients, so they must run after the
                // update above has stored the new customers.
                parseNoPoolClients()
                parsePendingInviteClients()
                setRefreshingState(false)
            }
            // Failure keeps the previous lists and shows the error.
            result.onFailure { error ->
                Log.i(TAG, "Could not get clients from api: $error")
                // The previous lists stay in place, so the screen keeps showing the last
                // successful load.
                showSnackbarSimpleMessage(failureMessage(error))
                setRefreshingState(false)
            }
        }
    }

    /**
     * Pairs each customer with the first pool whose ownerIdentifier equals the responder id.
     * Customers that own no pool are dropped, and a customer owning several pools still yields one
     * PoolClient. For example, customers A and B with only A owning a pool give a single
     * PoolClient for A.
     */
    private fun asPoolClients(customers: List<PoolCustomerElement>): List<PoolClient> {
        val list: MutableList<PoolClient> = ArrayList()
        customers.forEach { customer ->
            val pool: ConnectedPool? = DataManager.getInstance().connectedPoolsList.firstOrNull { it.ownerIdentifier == customer.responder.id }
            pool?.let { PoolClient(customer, it) }?.let { list.add(it) }
        }
        return list
    }

    private fun parseNoPoolClients() {
        val pendingClients: MutableList<PoolCustomerElement> = ArrayList()
        val serverClients: List<PoolCustomerElement> = viewModelState.value.serverClients
        // A null or empty pools list both count as having no pool; the result is then narrowed by
        // the search filter.
        serverClients.filter { it.pools == null || it.pools.isEmpty() }.forEach {
            pendingClients.add(it)
        }
        Log.i(TAG, "pending clients: $pendingClients")

        viewModelState.update { it.copy(noPoolClients = parseClientsMatchingSearchPredicate(pendingClients)) }
    }

    private fun parsePendingInviteClients() {
        val pendingInvites: MutableList<PoolCustomerElement> = ArrayList()
        val serverClients: List<PoolCustomerElement> = viewModelState.value.serverClients
        // Any status other than the exact, case-sensitive string "approved" counts as a pending
        // invite.
        serverClients.filter { it.status != "approved" }.forEach {
            pendingInvites.add(it)
        }
        viewModelState.update { it.copy(pendingInviteClients = pendingInvites) } // No filtering
    }

    fun getPoolOwnerName(pool: ConnectedPool): String {
        var result = ""

        // Your own pool shows the "my pool" string. Other pools give an empty name when no
        // customer id matches the owner.
        if (pool.ownerIdentifier == App.getInstance().userJSON.optString("id")) {
            result = App.getInstance().getString(R.string.myPool)
        } else {
            // The elvis return leaves the empty string as the name when no customer owns the pool.
            val poolClient = DataManager.getInstance().customerList.firstOrNull { it.id == pool.ownerIdentifier } ?: return result
            var first: String? = poolClient.firstName
            if (first != null && first.isNotEmpty()) {
                // Only the first character is uppercased, with Locale.ROOT so the result does not
                // depend on the device language; "anne" and "roy" give "Anne Roy".
                first = first.substring(0, 1).uppercase(Locale.ROOT) + first.substring(1)
            }
            var last = poolClient.lastName
            if (last != null && last.isNotEmpty()) {
                last = last.substring(0, 1).uppercase(Locale.ROOT) + last.substring(1)
            }
            result = first+ " " +last
        }
        
        return result
    }

    /**
     * Unlike getPoolOwnerName, this joins the responder's names as stored, with no capitalisation.
     */
    fun getCustomerName(client: PoolCustomerElement): String {
        var firstname: String? = client.responder.firstName
        var lastname: String? = client.responder.lastName


        return "$firstname $lastname"
    }

    fun setClientCreationSheetState(show: Boolean) {
        viewModelState.update { it.copy(clientCreationSheetState = show) }
    }

    fun setClientInvitationSheetState(show: Boolean) {
        viewModelState.update { it.copy(clientInvitationSheetState = show) }
    }

    fun onCreateCustomer(createCustomer: CreateCustomer) {
        viewModelScope.launch {
            val result = NetworkingCustomer.createCustomer(createCustomer)

            result.onSuccess { response ->
                updateData(this@ClientsViewModel::onRefresh, this@ClientsViewModel::onRefresh)
                setClientCreationSheetState(false)
                // "ok" shows the localized success text; any other code is shown as raw text in
                // the same dialog. Both branches refresh afterwards, in addition to the updateData
                // call above.
                if (response.code == "ok") {
                    setInviteCustomerResponse("${App.getInstance().getString(R.string.userHasBeenCreatedYouMayProceedToHisPoolCreation)}")
                    showInviteResultDialog()
                    onRefresh()
                } else {
                    setInviteCustomerResponse("${response.code}")
                    showInviteResultDialog()
                    onRefresh()
                }
            }
            // Failure keeps the sheet open and shows the error in the result dialog, which opens
            // above the sheet.
            result.onFailure { error ->
                Log.i(TAG, "Create customer failed: $error")
                setInviteCustomerResponse(failureMessage(error))
                showInviteResultDialog()
            }
        }
    }

    fun onInviteCustomer(inviteCustomer: InviteCustomer) {
        viewModelScope.launch {
            val result = NetworkingCustomer.inviteCustomer(inviteCustomer)

            result.onSuccess { response ->
                setClientInvitationSheetState(false)

                // "ok" opens the result dialog, "user_already_in_list" shows a fixed snackbar
                // text, and any other code is shown as raw text in a snackbar.
                if (response.code == "ok") {
                    setInviteCustomerResponse(App.getInstance().getString(R.string.userHasBeenInvited))
                    showInviteResultDialog()
                    onRefresh()
                } else if (response.code == "user_already_in_list"){
                    showSnackbarSimpleMessage("L'utilisateur a déjà été invité")
                    onRefresh()
                } else {
                    showSnackbarSimpleMessage("${response.code}")
                    onRefresh()
                }
                // delay suspends only this coroutine. If the ViewModel is cleared during the two
                // seconds, viewModelScope cancels it and the later updateData call never runs.
                delay(2000)
                updateData(this@ClientsViewModel::onRefresh, this@ClientsViewModel::onRefresh)
            }
            // Failure keeps the sheet open, shows the error in the result dialog and refreshes.
            result.onFailure { error ->
                Log.i(TAG, "Invite customer failed: $error")
                setInviteCustomerResponse(failureMessage(error))
                showInviteResultDialog()
                updateData(this@ClientsViewModel::onRefresh, this@ClientsViewModel::onRefresh)
            }
        }
    }

    /**
     * Does nothing when no loaded server customer owns the pool, as getPoolCustomerForPool then
     * returns null.
     */
    fun onDeleteCustomerFromPool(connectedPool: ConnectedPool) {
        val customer = getPoolCustomerForPool(connectedPool)
        customer?.let { onDeleteCustomer(it) }
    }

    fun onDeleteCustomer(customerToDelete: PoolCustomerElement) {
        viewModelScope.launch {
            // The request names the customer by the stored requester and the responder id.
            val result = NetworkingCustomer.deleteCustomer(DeleteCustomer(customerToDelete.requester, customerToDelete.responder.id))

            result.onSuccess { response ->
                updateData(this@ClientsViewModel::onRefresh, this@ClientsViewModel::onRefresh)
                if (response.code == "ok") {
                    setInviteCustomerResponse(App.getInstance().getString(R.string.userHasBeenSuccessfullyDeleted))
                    showInviteResultDialog()
                    onRefresh()
                } else {
                    showSnackbarSimpleMessage("${response.code}")
                    onRefresh()
                }
            }
            // Failure shows the error and refreshes.
            result.onFailure { error ->
                showSnackbarSimpleMessage(failureMessage(error))
                onRefresh()
            }
        }
    }

    /**
     * Callers set the message with setInviteCustomerResponse first, so the dialog opens with the
     * text for this result.
     */
    internal fun showInviteResultDialog() {
        viewModelState.update { it.copy(inviteResultDialogState = true) }
    }

    private fun dismissInviteResultDialog() {
        viewModelState.update { it.copy(inviteResultDialogState = false) }
    }

    internal fun setInviteCustomerResponse(message: String) {
        viewModelState.update { it.copy(inviteCustomerResponse = message) }
    }

    /**
     * The public entry point for the UI; the state change itself stays private.
     */
    fun onDismissInviteResultDialog() {
        dismissInviteResultDialog()
    }

    /**
     * Only records the selection in state; no request is sent.
     */
    fun onClickPendingCustomer(poolCustomer: PoolCustomerElement) {
        viewModelState.update { it.copy(selectedPendingCustomer = poolCustomer) }
    }

    fun dismissSnackbar() {
        // Clearing to null lets the same message be shown again later.
        viewModelState.update { it.copy(snackbarMessage = null) }
    }

    private fun showSnackbarSimpleMessage(message: String) {
        // Wraps free text. The overload below takes a string resource id instead.
        viewModelState.update { it.copy(snackbarMessage = SnackbarMessage.from(UserMessage.from(message))) }
    }

    // A failed request (Volley) reads as no connection; an error code the server sent is shown as is.
    private fun failureMessage(error: Throwable): String =
        if (error is VolleyError) App.getInstance().getString(R.string.errorInternetNotAvailable) else error.message.orEmpty()

    private fun showSnackbarSimpleMessage(messageResId: Int) {
        viewModelState.update { it.copy(snackbarMessage = SnackbarMessage.from(UserMessage.from(messageResId))) }
    }

    /**
     * The integer is stored as given, without a range check.
     */
    fun setSearchState(searchState: Int) {
        viewModelState.update { it.copy(searchBarState = searchState) }
    }

    fun updateSearchFilter(s: String) {
        // The filter must be stored first, because the parse functions read searchFilter from the
        // state rather than from this argument.
        viewModelState.update { it.copy(searchFilter = s) }
        filterClientsLocally()
    }

    /**
     * Rebuilds the lists from the cached serverClients without a network call. Pending invites are
     * recomputed, but the search filter does not narrow them.
     */
    private fun filterClientsLocally() {
        Log.i(TAG, "Filtering for predicate: ${viewModelState.value.searchFilter}")
        viewModelState.update { it.copy(filteredClients = parseClientsPoolsMatchingSearchPredicate(asPoolClients(viewModelState.value.serverClients))) }
        parseNoPoolClients()
        parsePendingInviteClients()
        Log.i(TAG, "Result: ${viewModelState.value.filteredClients}")
    }

    private fun parseClientsMatchingSearchPredicate(clients: List<PoolCustomerElement>): List<PoolCustomerElement> {
        // Matches on first name, last name, both address lines and postal code.
        return filterList(clients, viewModelState.value.searchFilter, listOf<(PoolCustomerElement) -> String>(
            { client -> client.responder.firstName },
            { client -> client.responder.lastName },
            { client -> client.responder.addressLine1.toString() },
            { client -> client.responder.addressLine2.toString() },
            { client -> client.responder.postalCode.toString() }
        ))
    }

    private fun parseClientsPoolsMatchingSearchPredicate(pools: List<PoolClient>): List<PoolClient> {
        // Uses the same fields as for customers, plus the pool's locationLabel, so a search can
        // also find a client by pool location.
        return filterList(pools, viewModelState.value.searchFilter, listOf<(PoolClient) -> String>(
            { poolClient -> poolClient.poolCustomer.responder.firstName },
            { poolClient -> poolClient.poolCustomer.responder.lastName },
            { poolClient -> poolClient.poolCustomer.responder.addressLine1.toString() },
            { poolClient -> poolClient.poolCustomer.responder.addressLine2.toString() },
            { poolClient -> poolClient.poolCustomer.responder.postalCode.toString() },
            { poolClient -> poolClient.connectedPool.locationLabel }
        ))
    }

    // Keeps the items for which at least one field contains the search predicate, ignoring case
    private fun <T> filterList (list: List<T>, searchPredicate: String, predicates: List<(T) -> String>): List<T> {
        // An empty filter keeps every item, because every string contains "". return@forEach moves
        // on after the first matching field, so an item is added only once and input order is
        // kept. With filter "ro", the client "Anne Roy" is kept through lastName.
        val filteredList: ArrayList<T> = ArrayList()

        list.forEach {
            val fieldsCount = predicates.size
            for (i in 0 until fieldsCount) {
                val currentValue = predicates[i].invoke(it)
                if (currentValue.contains(searchPredicate, true)) {
                    filteredList.add(it)
                    return@forEach
                }
            }
        }

        return filteredList
    }

    /**
     * The factory lets the updateData callback be passed to the ViewModel's constructor.
     */
    companion object {
        /**
         * Factory used to bind the information necessary to instantiate the ViewModel.
         */
        fun provideFactory(
            updateData: ((() -> Unit), (() -> Unit)) -> Unit
        ) = object : ViewModelProvider.Factory {
            // Type erasure means the cast to T cannot be checked at run time. The factory builds a
            // ClientsViewModel whatever modelClass is requested.
            @Suppress("unchecked_cast")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ClientsViewModel(updateData) as T
            }
        }
    }
}
