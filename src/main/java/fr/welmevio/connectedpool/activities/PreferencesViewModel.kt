package fr.welmevio.connectedpool.activities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel of the preferences screen. The preferences themselves are read and written by the
 * screen through App; this holds the screen state.
 */
class PreferencesViewModel : ViewModel() {

    private val viewModelState = MutableStateFlow(PreferencesViewModelState())

    val uiState: StateFlow<PreferencesUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())

    @Suppress("UNCHECKED_CAST")
    companion object {
        fun provideFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return PreferencesViewModel() as T
            }
        }
    }
}
