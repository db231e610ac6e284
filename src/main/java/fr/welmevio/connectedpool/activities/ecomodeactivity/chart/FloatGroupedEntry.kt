/*
 * Float-backed chart group whose stacked part is narrowed to FloatStackedEntry, with data-class
 * equality and copy.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

import androidx.compose.ui.graphics.Color

data class FloatGroupedEntry(
    override val stackedEntry: FloatStackedEntry,
    override val simpleEntry: Float,
    override val firstStackedColor: Color,
    override val secondStackedColor: Color,
    override val simpleEntryColor: Color
) : ChartGroupedEntry
