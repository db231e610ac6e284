/*
 * Concrete float pair for a stacked entry; entries() returns x1 then x2.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

data class FloatStackedEntry(override val x1: Float, override val x2: Float) : ChartStackedEntry
