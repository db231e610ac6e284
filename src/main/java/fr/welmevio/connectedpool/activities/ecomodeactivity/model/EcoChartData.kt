/*
 * Common shape of eco-mode chart results: the grouped entries to draw, plus one Metric exposed as
 * maxMetricEntry.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.model

import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatGroupedEntry
import fr.welmevio.connectedpool.data_model.models.Metric

sealed interface EcoChartData {

    val entries: List<FloatGroupedEntry>

    val maxMetricEntry: Metric

}
