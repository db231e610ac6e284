/*
 * Holds the eco mode screen's state as one immutable value, with defaults that describe an empty
 * water view: zero cubic-meter metrics, a Bad evaluation, the month period, no chart data, no
 * notifications and no equipment. toUiState turns that value into one of two UI variants, chosen
 * only by the loading flag.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.EcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity.ElectricityEquipmentUtils
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water.WaterEquipmentUtils
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.EcoIndicatorType
import fr.welmevio.connectedpool.data_model.models.Evaluation
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.data_model.models.Notification

/**
 * Every field has a default, so a bare EcoModeViewModelState() is the starting state, and updates
 * can change single fields through the data class copy.
 */
data class EcoModeViewModelState(
    val errorMessage: Throwable? = null,
    val loading: Boolean = false,
    val indicatorType: EcoIndicatorType = EcoIndicatorType.WATER,
    val yearlyConsumption: YearlyConsumption = YearlyConsumption.Water(
        consumedValue = Metric(0.00, Dimension.Volume.cubicMeter),
        savableValue = Metric(0.00, Dimension.Volume.cubicMeter),
        maxConsumableValue = Metric(0.00, Dimension.Volume.cubicMeter),
        savingInPercent = 0f,
        evaluation = Evaluation.Bad
    ),
    val selectedEcoPeriod: EcoPeriod = EcoPeriod.Month,
    val ecoChartData: EcoChartData? = null,
    val notifications: List<Notification> = ArrayList(),
    val waterEquipment: WaterEquipmentUtils.WaterEquipment = WaterEquipmentUtils.WaterEquipment(hasCover = false, hasWaterLevelRegulator = false, hasPressureAnalyser = false),
    val electricityEquipment: ElectricityEquipmentUtils.ElectricityEquipment = ElectricityEquipmentUtils.ElectricityEquipment(hasVariablePump = false),
) {
    /**
     * A finished state yields Loaded with every field. A loading state yields Loading, which
     * carries only the error and the flag, so the consumption, chart, notification and equipment
     * values are not passed on.
     */
    fun toUiState(): EcoModeUiState = if (!loading) {
        // Passing false is the same as passing loading, since this branch runs only when loading
        // is false.
        EcoModeUiState.Loaded(
            errorMessage = errorMessage,
            loading = false,
            indicatorType = indicatorType,
            yearlyConsumption = yearlyConsumption,
            selectedEcoPeriod = selectedEcoPeriod,
            ecoChartData = ecoChartData,
            notifications = notifications,
            waterEquipment = waterEquipment,
            electricityEquipment = electricityEquipment
        )
    } else {
        // errorMessage is passed in both branches, so an error reaches the UI even while loading
        // is true.
        EcoModeUiState.Loading(errorMessage = errorMessage, loading = loading)
    }
}
