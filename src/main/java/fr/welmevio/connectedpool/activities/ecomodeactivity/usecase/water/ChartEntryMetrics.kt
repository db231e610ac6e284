/*
 * Groups three metrics for one chart point: the eco, real and non-eco values.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water

import fr.welmevio.connectedpool.data_model.models.Metric

data class ChartEntryMetrics(val ecoEntry: Metric, val realEntry: Metric, val noEcoEntry: Metric)
