/*
 * Turns pointer input on a customer item into outcomes. A long press opens the context menu and
 * records where it happened, a tap selects the customer, and each press is mirrored into the
 * interaction source so indications bound to it can react. The menu flag and offset are state
 * shared with whatever code draws the menu.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.DpOffset

import fr.welmevio.connectedpool.data_model.models.PoolCustomerElement

private suspend fun PointerInputScope.detectPoolClientTaps(
    contextMenuState: MutableState<Boolean>,
    pressOffset: MutableState<DpOffset>,
    interactionSource: MutableInteractionSource,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    pendingClient: PoolCustomerElement
) {
    // The Release is emitted whether tryAwaitRelease reports a lift or a cancellation, so the
    // source does not stay pressed. Pixel offsets are converted with this scope's density into the
    // Dp the menu offset expects.
    detectTapGestures(
        // A long press opens the context menu where the finger touched the item
        onLongPress = { offset ->
            contextMenuState.value = true
            pressOffset.value = DpOffset(offset.x.toDp(), offset.y.toDp())
        },
        onPress = { offset ->
            val press = PressInteraction.Press(offset)
            interactionSource.emit(press)
            tryAwaitRelease()
            interactionSource.emit(PressInteraction.Release(press))
        },
        onTap = { onSelectNoPoolClient(pendingClient) }
    )
}

/**
 * This internal wrapper passes every argument through in the same order.
 */
internal suspend fun PointerInputScope.handleNoPoolClientPress(
    contextMenuState: MutableState<Boolean>,
    pressOffset: MutableState<DpOffset>,
    interactionSource: MutableInteractionSource,
    onSelectNoPoolClient: (PoolCustomerElement) -> Unit,
    pendingClient: PoolCustomerElement
) = detectPoolClientTaps(contextMenuState, pressOffset, interactionSource, onSelectNoPoolClient, pendingClient)
