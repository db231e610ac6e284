/*
 * Holds the eco-mode screen state for the pool returned by App.getInstance().currentConnectedPool,
 * keeping everything in one EcoModeViewModelState flow that is mapped to EcoModeUiState and shared
 * eagerly in viewModelScope. On creation it records which water and electricity equipment the pool
 * has, then loads yearly consumption and chart data for the current indicator type, then builds
 * dismissible notifications from those equipment flags. The notification step reads the equipment
 * flags, so it must run after the equipment updates. selectEcoPeriod stores a new period and
 * reloads chart and yearly data in a fresh coroutine, while initIndicatorType only stores the type
 * without fetching anything.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.EcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.ElectricityEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.GetEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity.GetElectricityChartDataImpl
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity.GetYearlyElectricityConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity.GetYearlyElectricityConsumptionImpl
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water.GetWaterChartDataImpl
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water.GetYearlyWaterConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water.GetYearlyWaterConsumptionImpl
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity.ElectricityEquipmentUtils
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water.WaterEquipmentUtils
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.EcoIndicatorType
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.NotificationActionType
import fr.welmevio.connectedpool.data_model.products.LRPC_VS2_EU
import fr.welmevio.connectedpool.data_model.products.LRPC_VS_EU
import fr.welmevio.connectedpool.ui.theme.dark_Blue
import fr.welmevio.connectedpool.ui.theme.dark_Green
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EcoModeViewModel(
    private val getYearlyWaterConsumption : GetYearlyWaterConsumption = GetYearlyWaterConsumptionImpl(),
    private val getWaterChartData: GetEcoChartData = GetWaterChartDataImpl(),
    private val getElectricityChartData: GetEcoChartData = GetElectricityChartDataImpl(),
    private val getElectricityYearlyConsumption : GetYearlyElectricityConsumption = GetYearlyElectricityConsumptionImpl(),
) : ViewModel() {

    private val TAG = this.javaClass.simpleName

    /**
     * The single source of truth: every change goes through update with a copy, and uiState
     * derives from it.
     */
    private val viewModelState = MutableStateFlow(EcoModeViewModelState())

    // UI state exposed to the UI
    val uiState: StateFlow<EcoModeUiState> = viewModelState
        .map(EcoModeViewModelState::toUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())


    /**
     * The order is fixed: equipment flags first, then data, then notifications, because
     * updateNotifications reads waterEquipment and electricityEquipment from the state.
     */
    init {
        viewModelScope.launch {
           updateWaterEquipment()
           updateElectricityEquipment()
           // update is inline, so the suspend fetches can run inside its lambda; if another update
           // lands in between, the compare-and-set loop retries and both fetches run again.
           viewModelState.update { currentUiState ->
                currentUiState.copy(
                    yearlyConsumption = getYearlyConsumption(),
                    ecoChartData = getEcoChartData()
                )
            }
            updateNotifications()
        }
    }

    /**
     * Chooses the yearly use case from the stored indicator type. TREATMENT falls back to the
     * water use case, so it shows water consumption figures.
     */
    private suspend fun getYearlyConsumption(): YearlyConsumption {
        return when (viewModelState.value.indicatorType) {
            EcoIndicatorType.WATER -> {
                getYearlyWaterConsumption(App.getInstance().currentConnectedPool)
            }
            EcoIndicatorType.ELECTRICITY -> {
                getElectricityYearlyConsumption.invoke(App.getInstance().currentConnectedPool)
            }

            EcoIndicatorType.TREATMENT -> {
                getYearlyWaterConsumption(App.getInstance().currentConnectedPool)
            }
        }

    }

    /**
     * Reads both the indicator type and selectedEcoPeriod from the current state, so callers must
     * store a new period before calling it.
     */
    private suspend fun getEcoChartData(): EcoChartData {
        return when (viewModelState.value.indicatorType) {
            EcoIndicatorType.WATER -> {
                getWaterChartData(App.getInstance().currentConnectedPool, viewModelState.value.selectedEcoPeriod)
            }

            EcoIndicatorType.ELECTRICITY -> {
                getElectricityChartData(App.getInstance().currentConnectedPool, viewModelState.value.selectedEcoPeriod)
            }

            // TREATMENT fetches nothing and returns an empty electricity chart whose maximum is
            // 0.0 kWh.
            EcoIndicatorType.TREATMENT -> {
                ElectricityEcoChartData(
                    maxMetricEntry = Metric(
                        0.0, Dimension.Power.kiloWattHour
                    ),
                    entries = emptyList()
                )
            }

        }
    }

    /**
     * Derives the three water-equipment flags synchronously from the pool object, with no
     * suspension.
     */
    private fun updateWaterEquipment() {
        val connectedPool = App.getInstance().currentConnectedPool
        // Both None and Undefined count as having no cover, so an unknown cover type still
        // triggers the cover notification.
        val hasCover =
            connectedPool.coverType != ConnectedPool.CoverType.None && connectedPool.coverType != ConnectedPool.CoverType.Undefined
        // A water level regulator or pressure analyzer counts as present whenever its reference is
        // non-null.
        val hasWaterLevelRegulator = connectedPool.waterLevelRegulator != null
        val hasPressureAnalyser = connectedPool.pressureAnalyzer != null
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                waterEquipment = WaterEquipmentUtils.WaterEquipment(
                    hasCover,
                    hasWaterLevelRegulator,
                    hasPressureAnalyser
                )
            )
        }
    }

    /**
     * A pool counts as having a variable-speed pump if any of its products is an LRPC_VS_EU or
     * LRPC_VS2_EU. With an empty product list, any returns false, so the pump notification
     * appears.
     */
    private fun updateElectricityEquipment() {
        val connectedPool = App.getInstance().currentConnectedPool
        val hasVariableSpeedPump = connectedPool.products.any {
            it is LRPC_VS_EU || it is LRPC_VS2_EU
        }
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                electricityEquipment = ElectricityEquipmentUtils.ElectricityEquipment(
                    hasVariablePump = hasVariableSpeedPump
                )
            )
        }
    }

    /**
     * The period is written first so that the reload launched by updateEcoChartDataPeriod reads
     * the new value through getEcoChartData.
     */
    fun selectEcoPeriod(ecoPeriod: EcoPeriod) {
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                selectedEcoPeriod = ecoPeriod
            )
        }
        updateEcoChartDataPeriod()
    }

    /**
     * Each call launches its own coroutine, so quick successive period changes can overlap, and
     * the state holds whichever update finishes last. Yearly consumption is refreshed along with
     * the chart, even though the method is named for the period.
     */
    private fun updateEcoChartDataPeriod() {
        viewModelScope.launch {
            // The chart fetch is done inside the update lambda, so a retry of the compare-and-set
            // loop repeats it.
            viewModelState.update { currentUiState ->
                val ecoChartData = getEcoChartData()
                currentUiState.copy(
                    ecoChartData = ecoChartData,
                    yearlyConsumption = getYearlyConsumption()
                )
            }
        }
    }

    /**
     * Builds a fresh list from the current equipment flags and replaces the stored list. Calling
     * it again brings back notifications that were dismissed earlier.
     */
    private fun updateNotifications() {
        val notifications = mutableListOf<Notification>()
        when(viewModelState.value.indicatorType){
        EcoIndicatorType.WATER ->{
            // Each missing water device adds one notification, so a pool with none of the three
            // gets three, in the order regulator, cover, pressure analyzer. All of them have an
            // empty title and dismiss themselves through removeNotification.
            if (!viewModelState.value.waterEquipment.hasWaterLevelRegulator) {
                notifications.add(
                    Notification(
                        title = "",
                        message = App.getInstance().getString(R.string.noWaterLevelRegulator),
                        detailBody = App.getInstance().getString(R.string.installWaterLevelRegulatorForAccurateWaterConsumptionData),
                        actionType = NotificationActionType.Dismissible,
                        actionTitleResId = R.string.dismiss,
                        selectionHandler = { _, notification ->
                            removeNotification(notification)
                        }
                    )
                )
            }
            if (!viewModelState.value.waterEquipment.hasCover) {
                notifications.add(
                    Notification(
                        title = "",
                        message = App.getInstance().getString(R.string.noCoverDetected),
                        detailBody = App.getInstance().getString(R.string.installingACoverWillReduceWaterConsumptionBy90Percent),
                        actionType = NotificationActionType.Dismissible,
                        actionTitleResId = R.string.dismiss,
                        selectionHandler = { _, notification ->
                            removeNotification(notification)
                        }
                    )
                )
            }
            if (!viewModelState.value.waterEquipment.hasPressureAnalyser) {
                notifications.add(
                    Notification(
                        title = "",
                        message = App.getInstance().getString(R.string.noPressureAnalyzer),
                        detailBody = App.getInstance().getString(R.string.noPressureAnalyzerFoundInstallOneToManageBackwash),
                        actionType = NotificationActionType.Dismissible,
                        actionTitleResId = R.string.dismiss,
                        selectionHandler = { _, notification ->
                            removeNotification(notification)
                        }
                    )
                )
            }
        }
            // TREATMENT adds nothing, so its stored notification list ends up empty.
            EcoIndicatorType.TREATMENT -> {
            }
            EcoIndicatorType.ELECTRICITY -> {
                // The electricity notification depends only on the pump flag; the other
                // electricity data plays no part.
                if (!viewModelState.value.electricityEquipment.hasVariablePump) {
                    notifications.add(
                        Notification(
                            title = "",
                            message = App.getInstance().getString(R.string.changeYourPump),
                            detailBody = App.getInstance().getString(R.string.toSaveUpTo80PercentElectricityReplaceYourPumpWithVariableSpeedPump),
                            actionType = NotificationActionType.Dismissible,
                            actionTitleResId = R.string.dismiss,
                            selectionHandler = { _, notification ->
                                removeNotification(notification)
                            }
                        )
                    )
                }
            }
        }

        // Replaces the whole list rather than merging it with the existing notifications.
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                notifications = notifications
            )
        }
    }

    /**
     * Works on a copy of the current list. remove drops only the first element equal to the
     * argument and leaves the list unchanged if there is no match. The new list is built from a
     * value read before update, so it is not recomputed on retry.
     */
    private fun removeNotification(value: Notification) {
        val notifications = viewModelState.value.notifications.toMutableList()
        notifications.remove(value)
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                notifications = notifications
            )
        }
    }

    /**
     * Only stores the type; nothing is reloaded here. Later calls to getYearlyConsumption,
     * getEcoChartData or updateNotifications pick it up, for example through selectEcoPeriod.
     */
    fun initIndicatorType(type: EcoIndicatorType) {
        viewModelState.update { currentUiState ->
            currentUiState.copy(
                indicatorType = type
            )
        }
    }

    /**
     * Colour constants exposed as static values on the class, with the maximum-consumption colour
     * set to Compose's gray.
     */
    companion object {
        val REAL_CONSUMPTION_COLOR = dark_Green
        val SAVINGS_POSSIBLE_COLOR = dark_Blue
        val MAX_CONSUMPTION_COLOR = Color.Gray
        /**
         * The factory ignores modelClass and always builds an EcoModeViewModel with the default
         * use-case implementations. The cast to T is unchecked, so requesting any other ViewModel
         * class would fail with a ClassCastException at the call site.
         */
        fun provideFactory(
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return EcoModeViewModel() as T
            }
        }
    }

}
