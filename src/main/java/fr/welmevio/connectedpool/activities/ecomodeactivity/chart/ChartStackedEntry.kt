package fr.welmevio.connectedpool.activities.ecomodeactivity.chart

sealed interface ChartStackedEntry {

    val x1: Float
    val x2: Float

    /**
     * Lets any ChartStackedEntry be destructured as (x1, x2) through the interface type.
     */
    operator fun component1(): Float = x1

    operator fun component2(): Float = x2

    /**
     * Returns a list populated with [x1] and [x2].
     */
    fun entries(): List<Float> = listOf(x1, x2)

}
