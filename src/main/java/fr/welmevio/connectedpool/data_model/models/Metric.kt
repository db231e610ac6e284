/*
 * Pairs a numeric value with a Dimension and overloads arithmetic on it; each result keeps the
 * left operand's dimension.
 */
package fr.welmevio.connectedpool.data_model.models

data class Metric(
    val value: Double,
    val dimension: Dimension,
) {

    operator fun minus(other: Metric): Metric = Metric(this.value - other.value, this.dimension)

    operator fun plus(other: Metric): Metric = Metric(this.value + other.value, this.dimension)

    operator fun div(other: Double): Metric = Metric(this.value / other, this.dimension)

    /**
     * Only values multiply: 2 times 3 gives 6, keeping this dimension and ignoring the other's.
     */
    operator fun times(other: Metric): Metric = Metric(this.value * other.value, this.dimension)

    fun interface Convertible<T> {
        fun Metric.convert(to: T): Metric
    }
}
