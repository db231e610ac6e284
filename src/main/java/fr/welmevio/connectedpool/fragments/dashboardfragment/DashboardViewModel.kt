/*
 * Holds the dashboard state for one connected pool and turns each pool snapshot into notification
 * cards, sensor rows, a backwash helper, a swim-status text and flags for the manual Bluetooth
 * read button. A caller pushes a pool through refreshPool, and updatePool rebuilds the
 * pool-derived values in one update of a private MutableStateFlow. It then writes swim status, the
 * read-button flags and an asynchronously fetched filter-clogging percentage as separate follow-up
 * updates. The UI reads only uiState, a mapped StateFlow of that private state. Work that belongs
 * to the host screen, such as deleting a pool notification, checking Bluetooth, and showing busy,
 * success or failure messages, is injected as constructor callbacks and invoked from notification
 * handlers and backwash actions.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.StepByStepBackIntoOperationActivity
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.BackwashState
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.ConnectedPool.NotificationCard.NotificationCardType
import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.InputMetaData
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.NotificationActionType
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.data_model.models.User
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash.BackwashHelper
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The five function parameters are the only link back to the host. removePoolNotification deletes
 * a card by key, ensureBleAvailable runs when a manual Bluetooth read is possible, and the three
 * infoManager callbacks show a busy indicator, a success text or a failure text. The class keeps
 * no Context field: strings come from App.getInstance(), and callers pass a Context into
 * onClickAction when a handler needs one.
 */
class DashboardViewModel(

    private val removePoolNotification: (key: String) -> Unit,
    private val ensureBleAvailable: () ->  Unit,
    private val infoManagerShowBusy: (Boolean) -> Unit,
    private val infoManagerShowSuccess: (String) -> Unit,
    private val infoManagerShowFailure: (String) -> Unit
): ViewModel() {

    private  val TAG = javaClass.simpleName

    companion object {
        /**
         * Builds a ViewModelProvider.Factory that captures the five callbacks, so an instance
         * created through the provider still receives them even though the framework, not the
         * caller, invokes the constructor.
         */
        fun provideFactory(
            removePoolNotification: (key: String) -> Unit,
            ensureBleAvailable: () ->  Unit,
            infoManagerShowBusy: (Boolean) -> Unit,
            infoManagerShowSuccess: (String) -> Unit,
            infoManagerShowFailure: (String) -> Unit
        ): ViewModelProvider.Factory =  object : ViewModelProvider.Factory {
            // The requested modelClass is never inspected: whatever class is asked for, a
            // DashboardViewModel is built and cast to T. This factory must therefore only be used
            // to obtain DashboardViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T: ViewModel> create(modelClass: Class<T>): T {
                return DashboardViewModel(
                    removePoolNotification,
                    ensureBleAvailable,
                    infoManagerShowBusy,
                    infoManagerShowSuccess,
                    infoManagerShowFailure
                ) as T
            }
        }
    }

    /**
     * Single source of truth for the screen. Every method below writes through update, so each
     * change replaces the whole state with a modified copy rather than mutating fields.
     */
    private val viewModelState = MutableStateFlow(
        DashboardViewModelState()
    )
    /**
     * Each internal state is mapped with toUiState. SharingStarted.Eagerly starts collecting in
     * viewModelScope at once, and the initial value is computed from the current internal state,
     * so a collector gets a ready UiState before any pool has arrived.
     */
    val uiState: StateFlow<DashboardUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())


    /**
     * refreshing is raised before the recomputation, and updatePool clears it again in the same
     * call.
     */
    fun refreshPool(newPool: ConnectedPool) {
        viewModelState.update { it.copy(refreshing = true) }
        // updatePool clears the flag in its own first update, so collectors see refreshing set to
        // true only in the short gap between these two updates.
        updatePool(newPool)
    }

    /**
     * Recomputes every pool-derived value. The first update replaces notifications, sensors,
     * backwash helper and the professional flag together. The follow-up steps come afterwards
     * because updateSwimStatus reads the sensor rows that this update has just written.
     */
    private fun updatePool(newPool: ConnectedPool) {
        // MutableStateFlow.update may run its block more than once if another update lands
        // concurrently. The helpers called inside it can therefore repeat for a single refresh;
        // none of them writes to viewModelState while computing.
        viewModelState.update { currentState ->
            // Use inner methods to calculate values
            val updatedNotifications = updateNotifications(newPool)
            // configureSensors also overwrites the thresholds on the first pH row it produces, so
            // calling it changes that sensor's low and high thresholds.
            val updatedSensors = configureSensors(newPool)
            val updatedBackwashHelper = updateBackwashEquipment(newPool)
            // Parsed again from App's stored user JSON on each refresh, so a change to that JSON
            // shows up on the next pool update.
            val updatedIsUserProfessional = isUserProfessional()

            // Create a new state by copying the current state
            currentState.copy(
                refreshing = false,
                pool = newPool,
                notifications = updatedNotifications,
                sensors = updatedSensors,
                backwashHelper = updatedBackwashHelper,
                isUserProfessional = updatedIsUserProfessional
            )
        }

        // Has to follow the state update above: it selects pH and redox from
        // viewModelState.value.sensors, which now holds the rows built by configureSensors for
        // newPool.
        updateSwimStatus()
        // Runs after the main update, so the button flags always match the pool that was just
        // stored.
        updateManualReadButton(newPool)
        // The clogging percentage is fetched in a coroutine and reaches the state later than
        // everything else. If the request fails, the previously stored percentage is kept.
        viewModelScope.launch { refreshFilterClogging(newPool.remoteIdentifier) }
    }

    /**
     * Decides whether the manual temperature read is offered. It is possible only when the pool
     * has no gateway and has a pool controller with at least one set sensor; in that case
     * ensureBleAvailable also runs as a side effect. Both flags start false, so any other setup
     * hides the option and clears the read state.
     */
    private fun updateManualReadButton(pool: ConnectedPool) {
        var isManualReadByBluetoothPossible = false
        var isReadByBluetooth = false
        if(pool.gateway == null) {
            if(pool.poolController != null) {
                val poolController = pool.poolController!!
                // A count of zero keeps both flags false, even when a controller is present and
                // reachable over Bluetooth.
                if (poolController.inputsData.settedSensorsCount > 0) {
                    isManualReadByBluetoothPossible = true
                    this.ensureBleAvailable()
                    // manualTemperatureReadState mirrors whether the controller currently
                    // communicates over Bluetooth. It stays false whenever the button is not
                    // offered.
                    isReadByBluetooth = poolController.communicationData.isByBluetooth
                }
            }
        }
        // Both flags are written in one update, so the UI never sees a read state that belongs to
        // a different button state.
        viewModelState.update {
            it.copy(canReadTemperatureManually = isManualReadByBluetoothPossible, manualTemperatureReadState = isReadByBluetooth)
        }
    }

    /**
     * Produces the swim advice from the current sensor rows. A missing pH or redox row falls back
     * to 7.0 and 600.0, which both lie inside the accepted ranges, so a pool without those sensors
     * is reported as swimmable. Example: pH 7.8 with redox 650 fails the 6.8..7.6 check and gives
     * the not-recommended text, while pH 7.2 with redox 650 passes both checks.
     */
    private fun updateSwimStatus() {
        // find takes the first row of each type. configureSensors adds pool-sensor rows before
        // controller rows, so the pool sensor's value is used when both devices report the same
        // type.
        val pH = viewModelState.value.sensors.find { it.sensor.type == Input.SensorType.pHSensor }?.sensor?.calculatedCurrentValue ?: 7.0
        val redox = viewModelState.value.sensors.find { it.sensor.type == Input.SensorType.redoxSensor }?.sensor?.calculatedCurrentValue ?: 600.0

        // Both ranges are closed, so exactly 6.8, 7.6, 400 or 800 still count as acceptable.
        val updatedSwimStatus =
            if (pH in 6.8..7.6 && redox in 400.0..800.0) {
                App.getInstance().getString(R.string.swimmingIsPossible)
            } else {
                App.getInstance().getString(R.string.swimmingIsNotRecommended)
            }

        viewModelState.update { it.copy(swimStatus = updatedSwimStatus) }
    }

    /**
     * Runs the handler attached when the notification was built. Cards created without a handler
     * do nothing when tapped.
     */
    fun onClickAction(context: Context, notification: Notification) {
        notification.selectionHandler?.invoke(context, notification)
    }

    /**
     * Builds the helper for the backwash sheet. The first flag is true when the pool has a
     * pressure analyzer, and the second when its controller has a backwash program; with a null
     * pool both stay false. The last argument lets the helper record a backwash: it calls
     * addBackwashToHistory, shows the shared success or error text, then hands control back to the
     * helper's own callback.
     */
    private fun updateBackwashEquipment(pool: ConnectedPool?): BackwashHelper {
        var waterLevelRegulator = false
        var backwashRoutine = false

        pool?.let {
            waterLevelRegulator = it.pressureAnalyzer != null
            backwashRoutine = hasBackwashProgram(it)
        }

        return BackwashHelper(waterLevelRegulator, backwashRoutine,infoManagerShowBusy,
            infoManagerShowSuccess,
            infoManagerShowFailure,
            { update, onSuccess, onFailure ->
                this.addBackwashToHistory(update,{
                    // The shared success text is shown first, then the helper's own success step
                    // runs.
                    infoManagerShowSuccess(App.getInstance().getString(R.string.success))
                    onSuccess()
                },{
                    // On failure the generic error string is shown before the helper's failure
                    // step, whether the cause was a network error or no pool being loaded.
                    infoManagerShowFailure(App.getInstance().getString(R.string.error))
                    onFailure()
                })
            })
    }

    /**
     * Suspends on the network call, and only a successful result changes the state. coerceIn
     * clamps the value to 0..100, so 120 is stored as 100 and -5 as 0.
     */
    private suspend fun refreshFilterClogging(poolId: String) {
        val result = NetworkingModule.getFilterCloggingPercentage(poolId)

        if (result.isSuccess) {
            val value = result.getOrThrow()
            viewModelState.update {
                it.copy(cloggingPercentage = value.coerceIn(0, 100))
            }
        }
    }

    /**
     * Scans the controller's program list and stops at the first backwash program. A pool without
     * a controller, or with an empty program list, yields false.
     */
    private fun hasBackwashProgram(pool: ConnectedPool): Boolean {
        var backwashRoutine = false
        pool.poolController?.apply {
            for (poolProgram in this.poolProgramming.mPrograms) {
                if (poolProgram.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                    backwashRoutine = true
                    break
                }
            }
        }
        return backwashRoutine
    }

    /**
     * Sends a backwash state to the remote history of the pool currently held in state, not of a
     * pool passed in. With no pool loaded yet, onFailure runs at once and no request is made.
     * Otherwise exactly one of the two callbacks runs once the request completes.
     */
    private fun addBackwashToHistory(update: BackwashState, onSuccess: () -> Unit, onFailure: () -> Unit) {
        viewModelScope.launch {
            val pool = viewModelState.value.pool ?: return@launch onFailure()
            val result = NetworkingModule.addToBackwashHistory(pool.remoteIdentifier, update)
            if(result.isSuccess) {
                onSuccess()
            }
            result.onFailure {
                onFailure()
            }
        }
    }

    /// STATUS
    /// Compute the notification messages
    private fun updateNotifications(currentPool: ConnectedPool?): List<Notification> {
        // Turns the pool's raw notification cards into displayable Notification objects. Each card
        // is matched to a device by its module identifier, and every type except the backwash
        // reminder is kept only when that device is one of the pool's products. Types not listed
        // fall into the empty else branch and are dropped. The list is sorted newest first at the
        // end, and a null pool gives an empty list.
        val notifications = mutableListOf<Notification>()

        currentPool?.let { pool ->
            pool.notificationCards.forEach { item ->
                val device = DataManager.getInstance().getDeviceWithPlatformId(item.moduleIdentifier)
                // device comes from DataManager by platform id and may be null. Every branch that
                // uses it skips the card silently when it is null or not among pool.products.
                when (item.type) {
                    // These six alert types share one template: the title is the device's display
                    // name, and the message comes from a string resource named after the card
                    // type. The try/catch drops a single card whose data cannot be read instead of
                    // failing the whole list.
                    NotificationCardType.FilterAlmostCloggedAlert, NotificationCardType.SuctionValveClosedAlert, NotificationCardType.DischargeValveClosedAlert, NotificationCardType.FilterCloggedAlert, NotificationCardType.PreFilterBasketCloggedAlert, NotificationCardType.WaterLevelLowAlert -> {
                        try {
                            if (device != null) {
                                if (pool.products.contains(device)) {
                                    val localItem = item
                                    val title =
                                        Product.getDisplayName(device.manufacturerData.type)
                                    val message = when (item.type) {
                                        // Only this type injects a value: the
                                        // filterCloggingPercentage variable from the card JSON,
                                        // formatted without decimals, so 87.6 is shown as 88. A
                                        // missing variables object throws, and through the catch
                                        // the card is dropped.
                                        NotificationCardType.FilterAlmostCloggedAlert ->
                                            Utilitaires.getStringResourceByName(
                                                item.type.stringValue,
                                                String.format("%.0f",
                                                    item.jsonRepresentation.getJSONObject("variables").getDouble(
                                                    "filterCloggingPercentage"))
                                            )
                                        else -> Utilitaires.getStringResourceByName(item.type.stringValue)
                                    }
                                    val cardType = item.type
                                    val date = item.date
                                    val actionType = NotificationActionType.Dismissible

                                    // Dismissible cards call removePoolNotification with the
                                    // captured card key when tapped. The local list keeps the card
                                    // until the next pool refresh.
                                    notifications.add(
                                        Notification(
                                            key = localItem.key,
                                            title = title,
                                            message = message,
                                            sinceWhen = date,
                                            type = cardType,
                                            actionType = actionType,
                                            selectionHandler = { _, _ ->
                                                removePoolNotification(localItem.key)
                                            })
                                    )
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    // The gateway-loss card is built outside any try block. Its title names the
                    // disconnected device, and its message is the fixed check-your-setup hint.
                    NotificationCardType.GatewayConnectivityLost -> {
                        if (device != null) {
                            if (pool.products.contains(device)) {
                                val localItem = item
                                val title = App.getInstance().getString(
                                    R.string.XDisconnected,
                                    Product.getDisplayName(device.manufacturerData.type)
                                )
                                val message = App.getInstance()
                                    .getString(R.string.checkYourSetup)
                                val cardType = item.type
                                val date = item.date
                                val actionType = NotificationActionType.Dismissible

                                notifications.add(
                                    Notification(
                                        key = localItem.key,
                                        title = title, message = message,
                                        sinceWhen = date, type = cardType, actionType = actionType,
                                        selectionHandler = { _, _ ->
                                            removePoolNotification(localItem.key)
                                        }
                                    )
                                )
                            }
                        }
                    }

                    // The LoRa-loss card names both the device and the gateway. When the pool has
                    // no gateway, the display name for CtesWFBL.MTYPE_LRMB_10_EU is used instead.
                    // The card opens a dialog rather than being dismissed.
                    NotificationCardType.LoraConnectivityLost -> {
                        if (device != null) {
                            if (pool.products.contains(device)) {
                                val localItem = item
                                val title = App.getInstance().getString(
                                    R.string.XDisconnected,
                                    Product.getDisplayName(device.manufacturerData.type)
                                )
                                val message = App.getInstance().getString(
                                    R.string.yourXNoLongerCommunicatesWithTheY,
                                    Product.getDisplayName(device.manufacturerData.type),
                                    Product.getDisplayName(pool.gateway?.manufacturerData?.type
                                        ?: CtesWFBL.MTYPE_LRMB_10_EU)
                                )
                                val cardType = item.type
                                val date = item.date
                                val actionType = NotificationActionType.DisplaysDialog

                                // The handler builds the dialog text at tap time from the given
                                // context. It starts with a power-cycle hint for the gateway, adds
                                // a battery check when device.isBattery() is true or a reboot hint
                                // otherwise, and ends with a note that the card clears itself 24
                                // hours after the intervention. The OK button color is set after
                                // show(), because getButton returns the button only once the
                                // dialog has been shown.
                                notifications.add(
                                    Notification(
                                        key = localItem.key,
                                        title = title, message = message,
                                        sinceWhen = date, type = cardType,
                                        actionType = actionType,
                                        isTappable = true,
                                        selectionHandler = { context, notification ->
                                            // Handle the click action using the context and notification.
                                            // This will display the alert dialog.
                                            val builder =
                                                AlertDialog.Builder(context)

                                            var notificationMessage =
                                                context.getString(
                                                    R.string.unplugReconnectPowerCableFromYourX,
                                                    Product.getDisplayName(
                                                        pool.gateway?.manufacturerData?.type
                                                            ?: CtesWFBL.MTYPE_LRMB_10_EU
                                                    )
                                                )
                                            notificationMessage += if (device.isBattery()) {
                                                "\n" + context.getString(
                                                    R.string.checkTheConditionOfYourXsBatteries,
                                                    Product.getDisplayName(device.manufacturerData.type)
                                                )
                                            } else {
                                                "\n" + context.getString(
                                                    R.string.rebootYourXByCuttingOffThePower,
                                                    Product.getDisplayName(device.manufacturerData.type)
                                                )
                                            }

                                            notificationMessage += "\n\n" + context.getString(
                                                R.string.thisNotificationWillDisappearOnItsOwn24hAfterYourIntervention
                                            )

                                            builder.setTitle(context.getString(R.string.checkYourSetup))
                                            builder.setMessage(notificationMessage)
                                            builder.setPositiveButton(R.string.ok) { _, _ ->
                                                // Nothing to do, the dialog closes itself
                                            }
                                            val alertDialog = builder.show()
                                            // Set the soft input mode to "STATE_ALWAYS_VISIBLE"
                                            alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                                            // Set the initial color for the OK button
                                            val buttonOK =
                                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                            buttonOK.setTextColor(
                                                ContextCompat.getColor(
                                                    context,
                                                    R.color.primary
                                                )
                                            ) // Initial color
                                        })
                                )
                            }
                        }
                    }

                    // The battery warning joins two strings on separate lines. isTappable is
                    // false, yet a handler is still attached.
                    NotificationCardType.BatteryLow -> {
                        if (device != null) {
                            if (pool.products.contains(device)) {
                                val localItem = item
                                val title =
                                    Product.getDisplayName(device.manufacturerData.type)
                                val message = App.getInstance()
                                    .getString(R.string.theBatteriesAreAlmostEmpty) + "\n" + App.getInstance()
                                    .getString(R.string.changeTheBatteries)
                                val cardType = item.type
                                val date = item.date
                                val actionType = NotificationActionType.Dismissible

                                // The handler clears batteryVoltage locally before asking the
                                // server to update the module status. On success the card is
                                // removed through the host. On failure the saved voltage is
                                // restored and the notification list is rebuilt from the same
                                // pool, so the card reappears.
                                notifications.add(
                                    Notification(
                                        key = localItem.key,
                                        title = title,
                                        message = message,
                                        sinceWhen = date,
                                        actionType = actionType,
                                        isTappable = false,
                                        selectionHandler = { _, _ ->
                                            val battery = device.generalData.batteryVoltage
                                            device.generalData.batteryVoltage = null
                                            NetworkingModule.updateIJCModuleStatus(
                                                device,
                                                {
                                                    removePoolNotification(localItem.key)
                                                },
                                                {
                                                    device.generalData.batteryVoltage = battery
                                                    viewModelState.update { state -> state.copy(notifications = updateNotifications(pool)) }
                                                }
                                            )
                                        },
                                        type = cardType
                                    )
                                )
                            }
                        }
                    }

                    // Opens the step-by-step wintering flow for this device and passes its serial
                    // number under the deviceSerialNumber extra. The slide animation is applied
                    // only when findActivity returns an activity; otherwise the activity still
                    // starts without the transition.
                    NotificationCardType.ShouldBeWintered -> {
                        if (device != null) {
                            if (pool.products.contains(device)) {
                                val localItem = item
                                val title =
                                    Product.getDisplayName(device.manufacturerData.type)
                                val message = App.getInstance().getString(
                                    R.string.yourXShouldBeWintered,
                                    Product.getDisplayName(device.manufacturerData.type)
                                )
                                val cardType = item.type
                                val date = item.date
                                val actionType = NotificationActionType.StartNewActivity

                                notifications.add(
                                    Notification(
                                        key= localItem.key,
                                        title = title,
                                        message = message,
                                        sinceWhen = date,
                                        actionType = actionType,
                                        isTappable = true,
                                        selectionHandler = { context, notification ->
                                            val intent = Intent(
                                                context,
                                                StepByStepWinteringActivity::class.java
                                            )
                                            intent.putExtra(
                                                "deviceSerialNumber",
                                                device.manufacturerData.sn
                                            )
                                            context.startActivity(intent)
                                            // Get the activity from the context
                                            val activity =
                                                context.findActivity()
                                            activity?.overridePendingTransition(
                                                R.anim.slide_in,
                                                R.anim.slide_out
                                            )
                                        },
                                        type = cardType
                                    )
                                )
                            }
                        }
                    }

                    // Same flow as the wintering card, but it launches the back-into-operation
                    // activity with the same extra key.
                    NotificationCardType.ShouldBePutBackIntoOperation -> {
                        if (device != null) {
                            if (pool.products.contains(device)) {
                                val localItem = item
                                val title =
                                    Product.getDisplayName(device.manufacturerData.type)
                                val message = App.getInstance().getString(
                                    R.string.yourXCanBePutBackIntoOperation,
                                    Product.getDisplayName(device.manufacturerData.type)
                                )
                                val cardType = item.type
                                val date = item.date
                                val actionType = NotificationActionType.StartNewActivity

                                notifications.add(
                                    Notification(
                                        key = localItem.key,
                                        title = title,
                                        message = message,
                                        sinceWhen = date,
                                        actionType = actionType,
                                        isTappable = true,
                                        selectionHandler = { context, notification ->
                                            val intent = Intent(
                                                context,
                                                StepByStepBackIntoOperationActivity::class.java
                                            )
                                            intent.putExtra(
                                                "deviceSerialNumber",
                                                device.manufacturerData.sn
                                            )
                                            context.startActivity(intent)
                                            // Get the activity from the context
                                            val activity =
                                                context.findActivity()
                                            activity?.overridePendingTransition(
                                                R.anim.slide_in,
                                                R.anim.slide_out
                                            )
                                        },
                                        type = cardType
                                    )
                                )
                            }
                        }
                    }

                    // The message names the pool controller, falling back to the display name for
                    // CtesWFBL.MTYPE_LRPC_EU when the pool has none. The title still names the
                    // device that raised the card.
                    NotificationCardType.PumpHasStartedAlert -> {
                        try {
                            if (device != null) {
                                if (pool.products.contains(device)) {
                                    val localItem = item
                                    val title =
                                        Product.getDisplayName(device.manufacturerData.type)
                                    val message = App.getInstance().getString(
                                        R.string.pumpHasStartedWhenYourXDidNotOrderIt,
                                        Product.getDisplayName(
                                            pool.poolController?.manufacturerData?.type
                                                ?: CtesWFBL.MTYPE_LRPC_EU
                                        )
                                    )
                                    val cardType = item.type
                                    val date = item.date
                                    val actionType = NotificationActionType.Dismissible

                                    notifications.add(
                                        Notification(
                                            key = localItem.key,
                                            title = title,
                                            message = message,
                                            sinceWhen = date,
                                            actionType = actionType,
                                            selectionHandler = { _, _ ->
                                                removePoolNotification(localItem.key)
                                            },
                                            type = cardType
                                        )
                                    )
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    // The device name is lowercased with Locale.ROOT before being placed
                    // mid-sentence, so the casing does not depend on the phone's locale.
                    NotificationCardType.ProbeUnplugged -> {
                        try {
                            if (device != null) {
                                if (pool.products.contains(device)) {
                                    val localItem = item
                                    val title =
                                        Product.getDisplayName(device.manufacturerData.type)
                                    val message = App.getInstance().getString(
                                        R.string.yourXProbeIsNoLongerDetected,
                                        Product.getDisplayName(device.manufacturerData.type)
                                            .lowercase(Locale.ROOT)
                                    )
                                    val cardType = item.type
                                    val date = item.date
                                    val actionType = NotificationActionType.Dismissible

                                    notifications.add(
                                        Notification(
                                            key = localItem.key,
                                            title = title,
                                            message = message,
                                            sinceWhen = date,
                                            actionType = actionType,
                                            selectionHandler = { _, _ ->
                                                removePoolNotification(localItem.key)
                                            },
                                            type = cardType
                                        )
                                    )
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    // Looks up the input the card refers to. lastOrNull keeps the last input with
                    // that id if several match, and a card whose input is not found is skipped.
                    NotificationCardType.CanShouldBeReplaced -> {
                        try {
                            if (device != null) {
                                if (pool.products.contains(device)) {
                                    val canInput =
                                        device.inputsData.mInputs.lastOrNull { it.id == item.inputIdentifier }
                                    canInput?.let {
                                        val localItem = item
                                        val title = App.getInstance()
                                            .getString(R.string.canShouldBeReplaced)
                                        val message = App.getInstance().getString(
                                            R.string.theLowThresholdOfXCanIsReachedPleaseReplaceItToMaintainTheTreatment,
                                            if (canInput.metadata.equipmentType != InputMetaData.EquipmentType.undefined) {
                                                // An undefined equipment type puts an empty string
                                                // into the sentence instead of its string
                                                // representation.
                                                canInput.metadata.equipmentType.stringRepresentation
                                            } else {
                                                ""
                                            }
                                        )
                                        val cardType = item.type
                                        val date = item.date
                                        // ActionType None with an empty handler: the card only
                                        // informs and does nothing when tapped.
                                        val actionType = NotificationActionType.None

                                        notifications.add(
                                            Notification(
                                                key = localItem.key,
                                                title = title,
                                                message = message,
                                                sinceWhen = date,
                                                actionType = actionType,
                                                selectionHandler = { _, _ ->
                                                    // No action for this notification
                                                },
                                                type = cardType
                                            )
                                        )
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    // The handler raises the busy indicator and asks the device to acknowledge its
                    // input alerts. Busy is not cleared here.
                    NotificationCardType.LeakDetected -> {
                        try {
                            if (device != null) {
                                if (pool.products.contains(device)) {
                                    val title =
                                        Product.getDisplayName(device.manufacturerData.type)
                                    val message = App.getInstance()
                                        .getString(R.string.aLeakHasBeenDetected)
                                    val date = item.date
                                    val actionType = NotificationActionType.Action

                                    notifications.add(
                                        Notification(
                                            title = title,
                                            message = message,
                                            sinceWhen = date,
                                            selectionHandler = { _, _ ->
                                                infoManagerShowBusy(true)
                                                device.ackInputsAlerts()
                                            },
                                            actionType = actionType
                                        )
                                    )
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    // The reminder needs no device: it is added whenever the card is present,
                    // regardless of the pool's products. Its message inserts the lowercased
                    // backwash label into the reminder template.
                    NotificationCardType.BackwashReminder -> {
                        try {
                            val localItem = item
                            val title = App.getInstance()
                                .getString(R.string.backwashReminder)
                            val message = String.format(
                                App.getInstance().getString(R.string.backwashXReminder),
                                App.getInstance().getString(R.string.backwash)
                                    .lowercase(Locale.ROOT)
                            )
                            val cardType = item.type
                            val date = item.date
                            // DisplaysDialog is set but no selectionHandler is given, so
                            // onClickAction does nothing for this card.
                            val actionType = NotificationActionType.DisplaysDialog

                            notifications.add(
                                Notification(
                                    key = localItem.key,
                                    title = title,
                                    message = message,
                                    actionType = actionType,
                                    sinceWhen = date,
                                    type = cardType
                                )
                            )
                        } catch (_: Exception) {}
                    }
                    else -> {  }
                }
            }
        }

        // Sorts in place by sinceWhen converted to milliseconds, in descending order: a card at
        // 2000 ms comes before one at 1000 ms. Equal times compare as 0, and the stable sort
        // behind sortWith keeps such cards in insertion order.
        notifications.sortWith { o1, o2 ->
            // Most recent first
            val date1 = WFBLUtils.getDateMillis(o1.sinceWhen)
            val date2 = WFBLUtils.getDateMillis(o2?.sinceWhen)

            when {
                date1 > date2 -> -1
                date1 == date2 -> 0
                else -> 1
            }
        }

        return notifications
    }

    // CONFIGURE SENSORS

    private fun configureSensors(pool: ConnectedPool): ArrayList<SensorRow> {
        // Builds the sensor rows in a fixed order: pool sensor, pool controller and its two
        // treatment controllers, then pressure analyzer, water level regulator, two-wire power,
        // CAN level indicator and power module. An input counts as valid when its type is not
        // undefined and it is not reset. Row order matters because later lookups such as the swim
        // status take the first row of a type.
        val updatedSensors = ArrayList<SensorRow>()

        pool.poolSensor?.let {
            // Bus-connected devices report readings as nested sensors inside each input. Valid
            // inputs are therefore flattened to their sensors, which are filtered again by the
            // same rule; other devices show their inputs directly.
            if (it.usesBusConnectedSensor()) {
                it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                }?.flatMap { input ->
                    input.sensors
                }?.filter { sensor ->
                    sensor.type != Input.SensorType.undefined && !sensor.isReset
                }?.forEach { validSensor ->
                    updatedSensors.add(SensorRow(it, validSensor))
                }
            } else {
                // A missing inputsData or input list gives an empty loop, so the pool sensor then
                // adds no rows.
                for (sensor in it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                } ?: emptyList()) {
                    updatedSensors.add(SensorRow(it, sensor))
                }
            }
        }

        // Controller rows are deduplicated by type against rows already added only in the non-bus
        // path; the bus path adds every valid nested sensor. Example: if the pool sensor already
        // gave a pHSensor row, a non-bus controller with pH and redox inputs adds only the redox
        // row.
        pool.poolController?.let {
            if (it.usesBusConnectedSensor()) {
                it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                }?.flatMap { input ->
                    input.sensors
                }?.filter { sensor ->
                    sensor.type != Input.SensorType.undefined && !sensor.isReset
                }?.forEach { validSensor ->
                    updatedSensors.add(SensorRow(it, validSensor))
                }
            } else {
                // Only add the controller inputs whose type is not listed yet
                it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                }?.filter { input ->
                    updatedSensors.none { it.sensor.type == input.type }
                }?.forEach { sensor ->
                    updatedSensors.add(SensorRow(it, sensor))
                }
            }

            // The treatment controllers are read only inside the poolController block, so without
            // a pool controller they never produce rows. Each one adds only types not yet present.
            pool.poolTechnologiesTreatmentController?.let {
                it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                }?.filter { input ->
                    updatedSensors.none { it.sensor.type == input.type }
                }?.forEach { sensor ->
                    updatedSensors.add(SensorRow(it, sensor))
                }
            }


            // Runs after the technologies controller, so when both report the same type, the row
            // from the technologies controller is the one kept.
            pool.sterilorEvoTreatmentController?.let {
                it.inputsData?.mInputs?.filter { input ->
                    input.type != Input.SensorType.undefined && !input.isReset
                }?.filter { input ->
                    updatedSensors.none { it.sensor.type == input.type }
                }?.forEach { sensor ->
                    updatedSensors.add(SensorRow(it, sensor))
                }
            }
        }

        // POOL PRESSURE ANALYZER
        pool.pressureAnalyzer?.let {
            // Only the first valid input of the pressure analyzer becomes a row, even if it has
            // more.
            it.inputsData?.mInputs?.find { input ->
                input.type != Input.SensorType.undefined && !input.isReset
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
        }

        // WATER LEVEL REGULATOR
        pool.waterLevelRegulator?.let {
            // The regulator contributes only its turbine flowmeter input, if that input exists and
            // is not reset.
            it.inputsData?.mInputs?.find { input ->
                input.type == Input.SensorType.turbine_flowmeter && !input.isReset
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
        }

        // POWER MONITORING CONTROLLER
        pool.twoWirePowerMonitoringController?.let {
            // Adds one row each for export and import, in that order, for whichever of the two
            // exist and are not reset.
            it.inputsData?.mInputs?.find { input ->
                input.type == Input.SensorType.powerExport && !input.isReset
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
            it.inputsData?.mInputs?.find { input ->
                input.type == Input.SensorType.powerImport && !input.isReset
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
        }

        // CAN Level Indicator
        pool.canLevelIndicator?.let {
            it.inputsData?.mInputs?.find { input ->
                input.type != Input.SensorType.undefined && !input.isReset
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
        }

        // Power module
        pool.powerMonitoringController?.let {
            // The power module is read through nested sensors like bus devices: first the
            // energyMeter sensor among valid inputs, then the energyMeterExport one. Nested
            // sensors are not checked for reset here.
            it.inputsData?.mInputs?.filter { input ->
                input.type != Input.SensorType.undefined && !input.isReset
            }?.flatMap { input ->
                input.sensors
            }?.find { sensor ->
                sensor.type == Input.SensorType.energyMeter
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }

            it.inputsData?.mInputs?.filter { input ->
                input.type != Input.SensorType.undefined && !input.isReset
            }?.flatMap { input ->
                input.sensors
            }?.find { sensor ->
                sensor.type == Input.SensorType.energyMeterExport
            }?.let { sensor ->
                updatedSensors.add(SensorRow(it, sensor))
            }
        }

        // Fixed display thresholds for the pH sensor
        val phSensor = updatedSensors.find { it.sensor.type == Input.SensorType.pHSensor }
        // Whatever thresholds the first pH row carried are overwritten with 6.5 and 8.5. Only that
        // first row is changed; a second pH row keeps its own thresholds.
        phSensor?.let {
            phSensor.sensor.lowThreshold = 6.5
            phSensor.sensor.highThreshold = 8.5
        }

        // With no devices at all the list is empty, and updateSwimStatus then falls back to its
        // default pH and redox values.
        return updatedSensors
    }

    /**
     * Starts a manual Bluetooth read on one device, chosen by priority: pool controller, then pool
     * sensor, then pressure analyzer, each only if it communicates over Bluetooth. The busy
     * indicator is raised before the read. If no device qualifies, nothing happens and no busy
     * indicator appears.
     */
    fun onClickReadButton() {
        val hasPool = viewModelState.value.pool != null
        val hasPoolController = viewModelState.value.pool?.poolController != null
        val hasPoolSensor = viewModelState.value.pool?.poolSensor != null
        val hasPressureAnalyzer = viewModelState.value.pool?.pressureAnalyzer != null

        val isPoolControllerReadByBluetooth =
            viewModelState.value.pool?.poolController?.communicationData?.isByBluetooth ?: false
        val isPoolSensorReadByBluetooth =
            viewModelState.value.pool?.poolSensor?.communicationData?.isByBluetooth ?: false
        val isPressureAnalyzerReadByBluetooth =
            viewModelState.value.pool?.pressureAnalyzer?.communicationData?.isByBluetooth ?: false

        if (hasPool && hasPoolController && isPoolControllerReadByBluetooth) {
            infoManagerShowBusy(true)
            viewModelState.value.pool?.poolController?.readSensorsValue()
        } else if (hasPool && hasPoolSensor && isPoolSensorReadByBluetooth) {
            infoManagerShowBusy(true)
            viewModelState.value.pool?.poolSensor?.readSensorsValue()
        } else if (hasPool && hasPressureAnalyzer && isPressureAnalyzerReadByBluetooth) {
            infoManagerShowBusy(true)
            viewModelState.value.pool?.pressureAnalyzer?.readSensorsValue()
        }
    }

    /**
     * Only toggles the flag; the sheet's content comes from the backwashHelper built during the
     * last refresh.
     */
    fun setBackwashBottomSheetState(value: Boolean){
        viewModelState.update {
            it.copy(backwashBottomSheetState = value)
        }
    }

    /**
     * Stores the tapped card so the UI can show its detail. It is kept across pool refreshes
     * because updatePool copies the current state.
     */
    fun setSelectedNotification(notification: Notification){
        viewModelState.update {
            it.copy(selectedNotification = notification)
        }
    }

    /**
     * Delegates straight to the host. The local list is left unchanged and only reflects the
     * removal when a new pool arrives.
     */
    fun removeNotification(key: String){
        removePoolNotification(key)
    }

    /**
     * Builds a User from App's stored JSON on every call.
     */
    private fun isUserProfessional() = User(App.getInstance().userJSON).isProfessional

    /**
     * Returns the my-pool label when the owner id equals the id in App's user JSON. Otherwise it
     * looks the owner up in DataManager's customer list, falls back to the current user, and
     * upper-cases the first letter of each name with Locale.ROOT, so ab becomes Ab.
     */
    fun getPoolOwnerName(pool: ConnectedPool): String =
        if(pool.ownerIdentifier == App.getInstance().userJSON.optString("id")) App.getInstance().getString(R.string.myPool) else {
            val owner = DataManager.getInstance().customerList.find { it.id ==  pool.ownerIdentifier } ?: User(App.getInstance().userJSON)
            val firstName = owner.firstName?.run {
                replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
            val lastName = owner.lastName?.run {
                replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
            "$firstName $lastName"
        }
}
