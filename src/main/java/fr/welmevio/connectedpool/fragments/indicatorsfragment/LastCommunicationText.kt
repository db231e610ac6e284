/*
 * Shows a small caption in a lazy list item by inserting the given last-communication text into a
 * localized format string.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme

class LastCommunicationText(private val lastCommunication: String) {
    @Composable
    fun LazyItemScope.Content() {
        // The text is passed as-is as the format argument, so any formatting of the time must be
        // done before this class is built.
        Text(
            text = stringResource(R.string.lastCommunicationOn, lastCommunication),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = ConnectedPoolTheme.colors.onGradient,
            fontSize = 10.sp
        )
    }
}
