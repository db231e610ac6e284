/*
 * Sends a manual backwash command to a pool controller and reports the device's reply through
 * callbacks. performBackwash builds a manualOn JSON command for the backwash program's output,
 * shows the busy indicator and calls sendManualCommand. The outcome arrives later as an EventBus
 * ProductEvent for the same product. onProductEvent turns ERROR_COM into onBackwashError and
 * DEVICE_UPDATED into the success popup and onBackwashSuccess, each with a sound.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components.notificationsheet.backwash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.products.Product

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.json.JSONException
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BackwashSheetViewModel(
    poolController: Product?,
    val infoManagerShowBusy: (Boolean) -> Unit,
    val showPopupCheck: (String) -> Unit,
    val onBackwashSuccess: () -> Unit,
    val onBackwashError: () -> Unit
) : ViewModel() {
    private val TAG = javaClass.simpleName

    private val viewModelState = MutableStateFlow(
        BackwashSheetViewModelState(poolController = poolController)
    )

    /**
     * Started eagerly in viewModelScope, so the mapping runs before any collector exists; the
     * initial value is computed from the state at construction.
     */
    val uiState: StateFlow<BackwashSheetUiState> = viewModelState
        .map { it.toUiState() }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            viewModelState.value.toUiState()
        )

    init {
        Log.e(TAG, "Init")
        // Stays subscribed after a failure, so a retry still gets its result; unsubscribes on
        // success or when cleared.
        EventBus.getDefault().register(this)
    }

    override fun onCleared() {
        // The check is needed because a DEVICE_UPDATED event may already have unregistered this
        // instance.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onCleared()
    }

    fun performBackwash() {
        val poolController = viewModelState.value.poolController ?: return
        // The position of the first backwash program in mPrograms becomes the outputIndex; with no
        // such program, or no controller, the call does nothing.
        val index = poolController.poolProgramming.mPrograms.indexOfFirst {
            it.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash
        }
        if (index == -1) return
        var backwashDuration = poolController.generalData.backwashDuration
        // A stored duration of 0 falls back to 180, e.g. 0 sends 180 while 240 is sent as is.
        if (backwashDuration == 0) backwashDuration = 180

        viewModelScope.launch {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("command", "manualOn")
                jsonObject.put("duration", backwashDuration)
                jsonObject.put("outputIndex", index)
            } catch (e: JSONException) {
                // A JSONException is only printed; the command is still sent with whatever fields
                // were added.
                e.printStackTrace()
            }
            // Busy is switched on before sending; in this class only ERROR_COM switches it off.
            infoManagerShowBusy(true)
            poolController.sendManualCommand(jsonObject)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProductEvent(event: ProductEvent) {
        // Compared by equality with the held controller, so events from other products are
        // ignored; ThreadMode.MAIN delivers on the main thread.
        if (event.product != null && event.product == viewModelState.value.poolController) {
            when (event.type) {
                // Backwash command failed
                ProductEvent.ERROR_COM -> {
                    infoManagerShowBusy(false)
                    SoundPlayer.getInstance().playSound(false)
                    onBackwashError()
                }

                // Backwash command succeeded
                ProductEvent.DEVICE_UPDATED -> {
                    showPopupCheck("")
                    SoundPlayer.getInstance().playSound(true)
                    onBackwashSuccess()
                    EventBus.getDefault().unregister(this)
                }

                else -> {}
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        fun provideFactory(
            poolController: Product?,
            infoManagerShowBusy: (Boolean) -> Unit,
            showPopupCheck: (String) -> Unit,
            onBackwashSuccess: () -> Unit,
            onBackwashError: () -> Unit
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored and the result is cast unchecked to T, which the suppression
            // above allows.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BackwashSheetViewModel(
                    poolController,
                    infoManagerShowBusy,
                    showPopupCheck,
                    onBackwashSuccess,
                    onBackwashError
                ) as T
            }
        }
    }
}
