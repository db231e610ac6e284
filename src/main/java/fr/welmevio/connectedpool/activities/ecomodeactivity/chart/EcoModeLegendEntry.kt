/*
 * Holds one legend item: its label, swatch colour and label text colour.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

import androidx.compose.ui.graphics.Color

data class EcoModeLegendEntry(
    val text: String,
    val color: Color,
    val textColor: Color
)
