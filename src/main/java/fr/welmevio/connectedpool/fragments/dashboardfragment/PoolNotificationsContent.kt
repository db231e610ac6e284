/*
 * Renders a top-aligned column of dashboard notification cards, one per notification in list
 * order, inside an animated-visibility scope. A card click is routed by the notification's action
 * type. Dismissible cards do nothing. Dialog-type backwash reminders open the backwash bottom
 * sheet. Every non-dismissible card then runs its own selection handler if one is set. The caller
 * owns the sheet, its visibility flag and the coroutine scope used to expand it.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Notification
import fr.welmevio.connectedpool.data_model.models.NotificationActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
class PoolNotificationsContent(
    val notifications: List<Notification>,
    val context: Context,
    private val onSelectNotification: (Notification) -> Unit,
    private val setBackwashBottomSheetState: (Boolean) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val backwashNotificationSheetState: SheetState,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list yields an empty column.
            notifications.forEach { notification ->
                DashboardNotificationCard(
                    context = context,
                    notification = notification,
                    onClick = {
                        // Dismissible cards trigger no action on click
                        if (notification.actionType != NotificationActionType.Dismissible) {
                            if (notification.actionType == NotificationActionType.DisplaysDialog) {
                                // Only backwash reminders open a sheet here; other dialog-type
                                // notifications rely on their selection handler alone.
                                if (notification.type == ConnectedPool.NotificationCard.NotificationCardType.BackwashReminder) {
                                    setBackwashBottomSheetState(true)
                                    // The flag is raised first so the sheet is shown, then expand,
                                    // which suspends, runs in the supplied scope because onClick
                                    // is not a coroutine.
                                    coroutineScope.launch {
                                        backwashNotificationSheetState.expand()
                                    }
                                }
                            }
                            // This runs for both action and dialog types after any sheet handling,
                            // and does nothing when the handler is null.
                            notification.selectionHandler?.invoke(context, notification)
                        }
                    },
                    onSelectNotification = onSelectNotification
                )
            }
        }
    }
}
