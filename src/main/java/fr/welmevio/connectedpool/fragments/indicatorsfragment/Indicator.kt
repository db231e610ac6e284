/*
 * Draws pool status tiles as Compose composables. Two of them pick an image and a caption from an
 * integer state code, and one shows a text value with an optional unit beside it. Each takes a
 * modifier from the caller, so the parent decides its size. The two level indicators fill the
 * height they are given and use weighted spacers to place the image and the caption.
 */
package fr.welmevio.connectedpool.fragments.indicatorsfragment

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.ui.theme.ConnectedPoolTheme
import fr.welmevio.connectedpool.ui.theme.dark_Red

@Composable
fun CanLevelIndicator(
    modifier: Modifier = Modifier,
    level: Int,
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the one after the image are both weighted 1f, so the leftover height is
        // split equally between them. The image sits in the middle of the column and the caption
        // sits at the bottom.
        Spacer(Modifier.weight(1f))
        // Only level 1 means a low can. Any other value, such as 0 or 2, shows the correct state
        // with the theme color instead of dark red.
        when(level){
            1 -> {
                Image(
                    painter = painterResource(R.drawable.bidon_vide),
                    contentDescription = "indicatorImage"
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.lowLevel),
                    color = dark_Red,
                    textAlign = TextAlign.Center
                )
            }
            else -> {
                Image(
                    painter = painterResource(R.drawable.bidon_ok),
                    contentDescription = "indicatorImage"
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.correct),
                    color = ConnectedPoolTheme.colors.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
fun WaterLevelRegulatorIndicator(
    modifier: Modifier = Modifier,
    level: Int?,
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        // A null level falls into the else branch, so an unknown reading is shown as OK. Only 0
        // shows the filling fault.
        when(level){
            0 -> {
                Image(
                    painter = painterResource(R.drawable.water_level_fill),
                    contentDescription = "indicatorImage",
                    contentScale = ContentScale.Inside
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.fillingFault),
                    color = dark_Red,
                    textAlign = TextAlign.Center
                )
            }
            else -> {
                // No caption follows in this branch, so the two equal spacers center the image
                // vertically.
                Image(
                    painter = painterResource(R.drawable.water_level_ok),
                    contentDescription = "indicatorImage"
                )
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun BigTextIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onBackground,
    number: Double?,
    text: String,
    textSize: TextUnit,
    unit: String,
    unitSize: TextUnit
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
            // The Row's own align(Center) overrides the Box's TopStart alignment, and the 16dp top
            // padding then shifts the Row down.
            Row(
                modifier = Modifier.align(Alignment.Center).padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The line height equals the font size, so each text line is as tall as its glyph
                // size, with no extra leading.
                Text( text = text, color = color , fontSize = textSize, lineHeight = textSize)
                // When the unit is empty, only the value text is drawn.
                if (unit.isNotEmpty()) Text( text = unit, color = color , fontSize = unitSize, lineHeight = unitSize)
            }
    }
}
