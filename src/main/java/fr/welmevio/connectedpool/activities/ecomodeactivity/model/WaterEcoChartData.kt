/*
 * Water variant of the chart data; because the interface is sealed, a when check can tell it apart
 * from the electricity variant.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.model

import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatGroupedEntry
import fr.welmevio.connectedpool.data_model.models.Metric

data class WaterEcoChartData(
    override val maxMetricEntry: Metric,
    override val entries: List<FloatGroupedEntry>
) : EcoChartData
