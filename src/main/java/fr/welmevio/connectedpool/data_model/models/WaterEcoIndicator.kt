/*
 * Water eco indicator that carries a maximum, an actual and a savable amount with an evaluation,
 * labelled by the water string.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R

data class WaterEcoIndicator(
    override val maxValue: Metric,
    override val realValue: Metric,
    override val savableValue: Float,
    override val evaluation: Evaluation
) : EcoIndicator {
    override val type = EcoIndicatorType.WATER
    override val labelResId: Int = R.string.water
}
