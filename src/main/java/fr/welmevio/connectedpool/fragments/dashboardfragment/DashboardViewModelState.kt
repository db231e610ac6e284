/*
 * Holds the dashboard screen's view-model state as an immutable data class and converts it into
 * one of two DashboardUiState variants. The defaults describe a starting state: refreshing is
 * true, the lists are empty, and the backwash helper's callbacks do nothing. Because of these
 * defaults, toUiState yields Loading until refreshing is cleared and a pool is set.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.SensorRow
import fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash.BackwashHelper

// UI state for the dashboard screen
data class DashboardViewModelState(
        val errorMessage: Throwable? = null,
        val refreshing: Boolean = true,
        val pool: ConnectedPool? = null,
        val notifications: List<Notification> = ArrayList(),
        val selectedNotification: Notification? = null,
        val sensors: List<SensorRow> = ArrayList(),
        val swimStatus: String = "",
        val manualTemperatureReadState: Boolean = false,
        val canReadTemperatureManually: Boolean = false,
        // Placeholder helper whose callbacks do nothing
        val backwashHelper: BackwashHelper = BackwashHelper(false, false, {}, {}, {}, { _, _, _ -> }),
        val backwashBottomSheetState: Boolean = false,
        val cloggingPercentage: Int = 0,
        val isUserProfessional: Boolean = false)
{
        // Chooses Loading whenever refreshing is true or pool is null. For example,
        // refreshing=false with pool=null still gives Loading, and any error is still carried
        // along.
        fun toUiState(): DashboardUiState =
                if (refreshing || pool == null) {
                        // Only refreshing and errorMessage pass through in this branch; every
                        // other field is dropped.
                        DashboardUiState.Loading(
                                refreshing,
                                errorMessage
                        )
                } else {
                        // This branch runs only when refreshing is false, so the first argument is
                        // fixed to false, and pool is known to be non-null here.
                        DashboardUiState.Loaded(
                                false,
                                errorMessage,
                                swimStatus = swimStatus,
                                manualTemperatureReadState = manualTemperatureReadState,
                                pool = pool,
                                canReadTemperatureManually = canReadTemperatureManually,
                                sensors = sensors,
                                notifications = notifications,
                                selectedNotification = selectedNotification,
                                backwashHelper = backwashHelper,
                                backwashBottomSheetState = backwashBottomSheetState,
                                cloggingPercentage = cloggingPercentage,
                                isUserProfessional = isUserProfessional
                        )
                }
}
