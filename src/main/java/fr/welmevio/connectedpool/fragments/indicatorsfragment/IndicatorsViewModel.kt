package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity.GetYearlyElectricityConsumptionImpl
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water.GetYearlyWaterConsumptionImpl
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.ElectricityEcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.data_model.models.WaterEcoIndicator
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel of the indicators screen: the sensor rows of the pool, the date of the latest measure
 * and whether any measure has been uploaded yet.
 */
class IndicatorsViewModel(pool: ConnectedPool?) : ViewModel() {

    private val viewModelState = MutableStateFlow(IndicatorsViewModelState())

    val uiState: StateFlow<IndicatorsUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())

    init {
        updatePool(pool)
    }

    fun setRefreshing(refreshing: Boolean) {
        viewModelState.update { it.copy(refreshing = refreshing) }
    }

    /**
     * A null pool puts the screen back to loading.
     */
    fun updatePool(pool: ConnectedPool?) {
        val sensorRows = if (pool != null) configureSensors(pool) else ArrayList()
        // The latest measure date of all rows; 0 means no measure has been uploaded yet.
        val lastMeasureMillis = sensorRows.maxOfOrNull { WFBLUtils.getDateMillis(it.sensor.lastMeasureDate) } ?: 0L
        viewModelState.update {
            it.copy(
                pool = pool,
                sensorRows = sensorRows,
                lastComOn = if (lastMeasureMillis != 0L) WFBLUtils.getRepresentation(lastMeasureMillis) else null,
                isDataReady = sensorRows.isEmpty() || lastMeasureMillis != 0L
            )
        }
        if (pool != null) viewModelScope.launch { updateEcoIndicators(pool) }
    }

    /**
     * The water and electricity gauges: the year's figures of the pool, as the eco mode screen
     * reads them.
     */
    private suspend fun updateEcoIndicators(pool: ConnectedPool) {
        val water = GetYearlyWaterConsumptionImpl()(pool)
        val electricity = GetYearlyElectricityConsumptionImpl().invoke(pool)
        viewModelState.update {
            it.copy(ecoIndicators = arrayListOf(
                WaterEcoIndicator(water.maxConsumableValue, water.consumedValue, water.savingInPercent, water.evaluation),
                ElectricityEcoIndicator(electricity.maxConsumableValue, electricity.consumedValue, electricity.savingInPercent, electricity.evaluation)
            ))
        }
    }

    /**
     * One row per non-reset input of the pool sensor (or the pump management board), the sensors
     * of bus-connected inputs counted one by one. Without them, the pool controller's first input
     * and the inputs of its connected satellites.
     */
    private fun configureSensors(pool: ConnectedPool): MutableList<SensorRow> {
        val sensors = ArrayList<SensorRow>()
        val device = pool.poolSensor ?: pool.emecBoard

        if (device != null) {
            for (input in device.inputsData?.mInputs ?: emptyArray()) {
                if (input.isReset) continue
                if (device.usesBusConnectedSensor()) {
                    input.sensors.filter { !it.isReset }.forEach { sensors.add(SensorRow(device, it)) }
                } else {
                    sensors.add(SensorRow(device, input))
                }
            }
        } else {
            pool.poolController?.let { poolController ->
                poolController.inputsData?.mInputs?.firstOrNull()?.let {
                    if (!it.isReset) sensors.add(SensorRow(poolController, it))
                }
                for (id in poolController.ipxData?.ipxModules ?: emptyList()) {
                    // Satellites not connected (every input reset) are not shown.
                    val ipxModule = DataManager.getInstance().getDevice(id) ?: continue
                    if (ipxModule.inputsData == null || ipxModule.inputsData.isReset) continue
                    ipxModule.inputsData.mInputs.filter { !it.isReset }.forEach { sensors.add(SensorRow(ipxModule, it)) }
                }
            }
        }
        return sensors
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        fun provideFactory(
            pool: ConnectedPool?,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return IndicatorsViewModel(pool) as T
            }
        }
    }
}
