/*
 * Handles one press on a notification. It reports the selection, then emits a Press and its
 * matching Release into the interaction source so that indications can show the pressed state.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import fr.welmevio.connectedpool.data_model.models.Notification

/**
 * Gère l'état pressé de la notification.
 */
internal suspend fun notificationPress(
  scope: PressGestureScope,
  offset: Offset,
  notification: Notification,
  onSelectNotification: (Notification) -> Unit,
  interactionSource: MutableInteractionSource,
) {
  // Selection is reported when the press begins, before it is known whether the press ends in
  // release or cancellation.
  onSelectNotification(notification)
  val press = PressInteraction.Press(offset)
  interactionSource.emit(press)
  // Release is emitted whatever tryAwaitRelease returns, so the Press is always closed.
  scope.tryAwaitRelease()
  interactionSource.emit(PressInteraction.Release(press))
}
