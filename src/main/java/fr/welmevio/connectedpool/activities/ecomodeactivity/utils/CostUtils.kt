/*
 * Turns a kWh, liter or cubic-meter Metric into a euro Metric by multiplying its value by a fixed
 * unit price.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.utils

import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Metric

object CostUtils {

    private const val PRICE_PER_KWH = 0.25
    private const val PRICE_PER_LITER = 0.00414
    private const val PRICE_PER_CUBIC_METER = 4.14

    fun getCostInEuro (metric: Metric): Metric {
        val dimension = metric.dimension
        // Other dimensions are priced at 0.0. Example: 10 kWh gives 2.5 euros, and 1000 liters
        // gives 4.14, the same as 1 m³.
        val price = when (dimension) {
            Dimension.Power.kiloWattHour -> PRICE_PER_KWH
            Dimension.Volume.cubicMeter -> PRICE_PER_CUBIC_METER
            Dimension.Volume.liter -> PRICE_PER_LITER
            else -> 0.0
        }
        return Metric(metric.value * price, Dimension.Currency.euro)
    }
}
