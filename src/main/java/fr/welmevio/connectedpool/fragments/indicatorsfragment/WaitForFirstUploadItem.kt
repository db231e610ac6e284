/*
 * Shows a clock icon above a localized message about waiting for the first data upload, as the
 * content of a lazy list item. The item keeps a BoxScope taken from its caller so that, inside the
 * lazy item, it can still call align on the column. The icon and text are stacked and centered
 * horizontally, with 32 dp between them.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R

class WaitForFirstUploadItem(private val boxScope: BoxScope) {
    @Composable
    fun LazyItemScope.Content() {
        // with(boxScope) brings Modifier.align into reach, since align is only defined on BoxScope
        // and would not compile from LazyItemScope alone.
        with(boxScope) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(
                        horizontal = 16.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(
                    32.dp
                ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // contentDescription is null, so accessibility services treat the icon as
                // decorative and the text below carries the message.
                Icon(
                    painter = painterResource(id = R.drawable.passing_time_clock),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color.White
                )
                // maxLines is 2, so a translation that runs longer than two lines will not be
                // shown in full.
                Text(
                    text = stringResource(R.string.wait1HourForTheFirstDataUpload),
                    color = Color(0xFFF5F6F6),
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
            }
        }
    }
}
