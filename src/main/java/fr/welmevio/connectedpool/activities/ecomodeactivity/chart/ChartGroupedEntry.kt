/*
 * Describes one chart group: a stacked pair of values, a separate simple value, and a colour for
 * each.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

import androidx.compose.ui.graphics.Color

sealed interface ChartGroupedEntry {

    val stackedEntry: ChartStackedEntry

    val simpleEntry: Float

    val firstStackedColor: Color

    val secondStackedColor: Color

    val simpleEntryColor: Color

}
