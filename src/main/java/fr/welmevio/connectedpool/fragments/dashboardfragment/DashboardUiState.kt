/*
 * Models the dashboard screen state as one of two cases: Loading, with only a refresh flag and an
 * optional error, or Loaded, which adds the pool, notifications, sensors and backwash and
 * temperature data. Both cases expose refreshing and errorMessage, so callers can read them
 * without checking which case they hold.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash.BackwashHelper

sealed interface DashboardUiState {
    val refreshing: Boolean
    /**
     * Holds a Throwable rather than text; null means no error, and both cases default it to null.
     */
    val errorMessage: Throwable?

    data class Loading(
        override val refreshing: Boolean,
        override val errorMessage: Throwable? = null
    ) : DashboardUiState

    data class Loaded(
        override val refreshing: Boolean,
        override val errorMessage: Throwable? = null,
        val pool: ConnectedPool,
        val notifications: List<Notification>,
        val selectedNotification: Notification?,
        val sensors: List<SensorRow>,
        val swimStatus: String,
        val manualTemperatureReadState: Boolean,
        val canReadTemperatureManually: Boolean,
        val backwashHelper: BackwashHelper,
        val backwashBottomSheetState: Boolean,
        val cloggingPercentage: Int,
        val isUserProfessional: Boolean
    ) : DashboardUiState
}
