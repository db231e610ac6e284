package fr.welmevio.connectedpool.fragments.indicatorsfragment

import fr.welmevio.connectedpool.data_model.models.EcoIndicator
import fr.welmevio.connectedpool.data_model.models.SensorRow

/**
 * Ui State for the indicators screen
 */
sealed interface IndicatorsUiState {
    /**
     * Both states carry this and refreshing, so an error or refresh indicator can show before any
     * pool loads. Null means no error; the value is the Throwable itself.
     */
    val errorMessage: Throwable?
    val refreshing: Boolean

    /**
     * There is a loaded pool
     */
    data class Loaded(
        override val errorMessage: Throwable? = null,
        override val refreshing: Boolean,
        val sensorRows: List<SensorRow>,
        val ecoIndicators: List<EcoIndicator>,
        val lastComOn: String?,
        val isDataReady: Boolean
    ) : IndicatorsUiState

    /**
     * There is no loaded pool. (Still loading)
     */
    data class Loading(
        override val errorMessage: Throwable? = null,
        override val refreshing: Boolean
    ) : IndicatorsUiState
}
