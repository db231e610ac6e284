/*
 * Holds one notification's data: its text, optional styling and image, an action kind, and an
 * optional handler that receives the Context and the notification.
 */
package fr.welmevio.connectedpool.data_model.models

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import java.util.UUID

/**
 * Equality compares every field, including the random default id, so two separately built
 * notifications with identical content differ, while copy() keeps the id.
 */
data class Notification(
    val id: UUID = UUID.randomUUID(),  // Identifiant unique pour chaque notification
    val key: String? = null,  // Clé optionnelle de la notification
    val title: String,
    val message: String? = null,
    val type: ConnectedPool.NotificationCard.NotificationCardType? = null,
    val actionType: NotificationActionType,
    val actionTitleResId: Int? = null,
    val backgroundColor: Color? = null,
    val imagePainter: Painter? = null,
    val sinceWhen: String? = null,
    val detailBody: String? = null,
    val isTappable: Boolean? = null,
    val selectionHandler: ((Context, Notification) -> Unit)? = null
)
