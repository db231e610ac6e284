/*
 * Common shape of one eco indicator; measureToString formats only realValue, using realValue's own
 * dimension, and ignores maxValue.
 */
package fr.welmevio.connectedpool.data_model.models

interface EcoIndicator {

    val labelResId: Int

    val type: EcoIndicatorType

    val maxValue: Metric

    val realValue: Metric

    val savableValue: Float

    val evaluation : Evaluation

    fun measureToString() : String {

        return realValue.dimension.format(realValue.value)

    }

}
