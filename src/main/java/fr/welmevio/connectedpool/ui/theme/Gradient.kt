package fr.welmevio.connectedpool.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brush of a linear gradient through the given colors, from top to bottom when vertical, from
 * left to right otherwise.
 */
fun createGradientBrush(colors: List<Color>, isVertical: Boolean = true): Brush {
    return if (isVertical) {
        Brush.verticalGradient(colors)
    } else {
        Brush.horizontalGradient(colors)
    }
}
