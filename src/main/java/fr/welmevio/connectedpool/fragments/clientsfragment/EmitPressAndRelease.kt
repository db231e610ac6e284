/*
 * Reports a press gesture to an interaction source: it emits a Press at the offset, suspends until
 * the pointer lifts or the gesture is cancelled, then emits a Release tied to that same Press.
 */
package fr.welmevio.connectedpool.fragments.clientsfragment

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset

private suspend fun PressGestureScope.emitPressAndRelease(
    interactionSource: MutableInteractionSource,
    offset: Offset
) {
    val press = PressInteraction.Press(offset)
    interactionSource.emit(press)
    tryAwaitRelease()
    interactionSource.emit(PressInteraction.Release(press))
}
