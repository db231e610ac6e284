/*
 * Shows text that shrinks its font until it fits its width, and hides it until then. Each layout
 * pass reports back through the layout callback, which updates remembered style state. That update
 * triggers another composition and layout with the smaller size. A draw modifier suppresses
 * painting until a pass reports no width overflow. When texts and colors are given with equal
 * sizes, each entry becomes its own Text sharing the same style state, so any one overflowing item
 * shrinks them all.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.isUnspecified

@Composable
fun AutoResizedText(
    modifier: Modifier = Modifier,
    text: String,
    textAlign: TextAlign = TextAlign.Center,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.typography.bodyMedium.color,
    texts: List<String>? = null,
    colors: List<Color>? = null
) {

    // Starts from the caller's style. Being state, each shrink recomposes with the new size.
    var resizedTextStyle by remember {
        mutableStateOf(style)
    }
    // Once set to true it is never reset here, so a later overflow shrinks the text while it stays
    // visible.
    var shouldDraw by remember {
        mutableStateOf(false)
    }

    val bodyFontSize = MaterialTheme.typography.bodyMedium.fontSize

    val mod = modifier.drawWithContent {
        if (shouldDraw) {
            drawContent()
        }
    }
    // Shrinks the font by 5% on each layout pass until the text fits its width, then lets it draw.
    val onTextLayout = { result: TextLayoutResult ->
        if (result.didOverflowWidth) {
            // An unspecified size has nothing to scale, so it is first seeded with bodyMedium's
            // size.
            if (resizedTextStyle.fontSize.isUnspecified) {
                resizedTextStyle = resizedTextStyle.copy(
                    fontSize = bodyFontSize
                )
            }
            // For example, 16sp becomes 15.2sp, then 14.44sp on successive overflowing passes.
            resizedTextStyle = resizedTextStyle.copy(
                fontSize = resizedTextStyle.fontSize * 0.95
            )
        } else {
            shouldDraw = true
        }
    }


    // Falls back to the single text when either list is missing or their lengths differ.
    if (texts == null || colors == null || texts.size != colors.size) {
        Text(
            text = text,
            modifier = mod,
            color = color,
            textAlign = textAlign,
            onTextLayout = onTextLayout,
            style = resizedTextStyle
        )
    } else {
        // colors[index] stays in range because the sizes were checked equal above.
        texts.forEachIndexed { index, itemText ->
            Text(
                text = itemText,
                modifier = mod,
                color = colors[index],
                textAlign = textAlign,
                onTextLayout = onTextLayout,
                style = resizedTextStyle
            )
        }
    }
}
