package fr.welmevio.connectedpool.fragments.indicatorsfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow

/**
 * An internal representation of the indicators screen state, in a raw form
 */
data class IndicatorsViewModelState(
    val errorMessage: Throwable? = null,
    val refreshing: Boolean = false,
    val pool: ConnectedPool? = null,
    val sensorRows: MutableList<SensorRow> = ArrayList(),
    val ecoIndicators: ArrayList<EcoIndicator> = ArrayList(),
    val lastComOn: String? = null,
    val isDataReady: Boolean = true
) {

    /**
     * Converts this [IndicatorsViewModelState] into a more strongly typed [IndicatorsUiState] for driving
     * the ui.
     */
    fun toUiState(): IndicatorsUiState =
        if (pool == null) {
            // If there is no pool yet, the UI is loading
            IndicatorsUiState.Loading(
                errorMessage = errorMessage,
                refreshing = refreshing
            )
        } else {
            // A pool is loaded, the UI can be shown
            IndicatorsUiState.Loaded(
                errorMessage = errorMessage,
                refreshing = refreshing,
                sensorRows = sensorRows,
                ecoIndicators = ecoIndicators,
                lastComOn = lastComOn,
                isDataReady = isDataReady
            )
        }
}
