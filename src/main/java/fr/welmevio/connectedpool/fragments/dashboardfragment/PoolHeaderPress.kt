/*
 * Emits a Press at the given offset and suspends until the pointer is released or the gesture is
 * cancelled. It then always emits the matching Release. Unlike the notification variant, it
 * selects nothing.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset

/**
 * Gère l'état pressé du clickable de l'en-tête de piscine.
 */
internal suspend fun poolHeaderPress(
  scope: PressGestureScope,
  offset: Offset,
  interactionSource: MutableInteractionSource,
) {
  val press = PressInteraction.Press(offset)
  interactionSource.emit(press)
  scope.tryAwaitRelease()
  interactionSource.emit(PressInteraction.Release(press))
}
