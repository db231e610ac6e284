/*
 * Keeps the backwash sheet's current step and typed recharge code in flows owned by a ViewModel.
 * uiState is derived from sheetStep together with the current value of viewModelState.
 * rechargeCode is read-only outside the view model and changes only through updateRechargeCode.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.pagerexample

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Holds the notification sheet's step and the recharge code typed in it, so both survive closing
 * and reopening the sheet.
 */
class NotificationSheetViewModel : ViewModel() {

    private val viewModelState = MutableStateFlow(NotificationSheetViewModelState())

    private val sheetStep = MutableStateFlow(BackwashNotificationStep.Welcome)

    /**
     * viewModelState is read at each step change, so a change to it alone emits nothing. Eager
     * sharing starts in viewModelScope at construction, with an initial value built the same way.
     */
    val uiState: StateFlow<NotificationSheetUiState> = sheetStep
        .map { viewModelState.value.toUiState(it) }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            viewModelState.value.toUiState(sheetStep.value)
        )

    private val _rechargeCode = MutableStateFlow("")
    val rechargeCode: StateFlow<String> = _rechargeCode.asStateFlow()

    fun setSheetStep(step: BackwashNotificationStep) {
        sheetStep.value = step
    }

    fun updateRechargeCode(code: String) {
        _rechargeCode.update { code }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * The factory ignores modelClass and always builds a NotificationSheetViewModel, returned
         * through an unchecked cast.
         */
        fun provideFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return NotificationSheetViewModel() as T
            }
        }
    }
}
