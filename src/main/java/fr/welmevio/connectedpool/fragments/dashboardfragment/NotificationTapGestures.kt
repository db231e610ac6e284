/*
 * Sets up the gestures of a notification row. Every press goes through notificationPress, which
 * selects the notification and drives the pressed indication. A long press opens the context menu
 * only for Dismissible notifications. A tap calls onTapNotification unless the action type is
 * None. The two private extensions write the menu's shown flag and its position.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.DpOffset
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.NotificationActionType

internal suspend fun PointerInputScope.notificationTapGestures(
  notification: Notification,
  notificationContextMenuState: MutableState<Boolean>,
  notificationContextMenuOffset: MutableState<DpOffset>,
  onSelectNotification: (Notification) -> Unit,
  interactionSource: MutableInteractionSource,
  onTapNotification: () -> Unit,
) = detectTapGestures(
    onLongPress = { offset ->
      if (notification.actionType == NotificationActionType.Dismissible) {
        // Other action types ignore long presses, so no menu opens for them.
        notificationContextMenuState.setNotificationContextMenuState(true)
        // The pixel offset is converted to Dp with this scope's density. At density 2, a press at
        // x = 100 px places the menu at 50.dp.
        notificationContextMenuOffset.setNotificationContextMenuOffset(
            DpOffset(offset.x.toDp(), offset.y.toDp()))
      }
    }, onPress = { offset ->
  // Gère l'état pressé du clickable.
  notificationPress(
      scope = this,
      offset = offset,
      notification = notification,
      onSelectNotification = onSelectNotification,
      interactionSource = interactionSource)
}, onTap = {
  if (notification.actionType != NotificationActionType.None) onTapNotification()
})

private fun MutableState<Boolean>.setNotificationContextMenuState(expanded: Boolean) {
  value = expanded
}

private fun MutableState<DpOffset>.setNotificationContextMenuOffset(offset: DpOffset) {
  value = offset
}
