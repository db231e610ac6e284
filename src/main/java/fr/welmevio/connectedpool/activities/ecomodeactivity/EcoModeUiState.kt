/*
 * Models the eco-mode screen state as a sealed set of two variants, so a `when` over it can be
 * exhaustive. Every variant carries an optional error and a loading flag, so the UI can show a
 * spinner or error without first checking which variant it has. Only `Loaded` carries data: the
 * indicator, yearly consumption, selected period, chart data, notifications and equipment
 * descriptions.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.EcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity.ElectricityEquipmentUtils
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water.WaterEquipmentUtils
import fr.welmevio.connectedpool.data_model.models.EcoIndicatorType
import fr.welmevio.connectedpool.data_model.models.Notification

sealed interface EcoModeUiState {
    val errorMessage: Throwable?
    val loading: Boolean

    data class Loading(
        override val errorMessage: Throwable?,
        override val loading: Boolean
    ) : EcoModeUiState

    /**
     * `loading` can be true here, so data and a progress state can coexist. `ecoChartData` is
     * nullable, so a loaded state may have no chart.
     */
    data class Loaded(
        override val errorMessage: Throwable?,
        override val loading: Boolean,
        val indicatorType: EcoIndicatorType,
        val yearlyConsumption: YearlyConsumption,
        val selectedEcoPeriod: EcoPeriod,
        val ecoChartData: EcoChartData?,
        val notifications: List<Notification>,
        val waterEquipment: WaterEquipmentUtils.WaterEquipment,
        val electricityEquipment: ElectricityEquipmentUtils.ElectricityEquipment
    ) : EcoModeUiState
}
