/*
 * Lays out the text part of an action card inside a Row: a bold title, then the date and the
 * message when present, stacked with 4 dp between them. weight(1f) makes the column take the width
 * left in the row after its other children are measured, so the items beside it keep their own
 * size.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

/**
 * Content of a swipeable action card: title, optional date, then the message. An empty message
 * or a null date is not shown.
 */
@Composable
fun RowScope.ActionItem(
    title: String,
    date: String?,
    message: String,
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = ConnectedPoolTheme.colors.onSurface,
        )
        // An empty date string is still shown, unlike an empty message.
        if (date != null) {
            Text(
                text = date,
                style = MaterialTheme.typography.labelSmall,
                color = ConnectedPoolTheme.colors.onSurfaceVariant,
            )
        }
        // Only an empty message is skipped. A message of spaces alone is not empty, so it still
        // takes a line and its spacing.
        if (message.isNotEmpty()) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = ConnectedPoolTheme.colors.onSurfaceVariant,
            )
        }
    }
}
