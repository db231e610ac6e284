/*
 * Models a yearly consumption summary as a sealed type with an electricity and a water variant,
 * each carrying consumed, savable and maximum consumable metrics, a saving percentage and an
 * evaluation.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.model

import fr.welmevio.connectedpool.data_model.models.Evaluation
import fr.welmevio.connectedpool.data_model.models.Metric

sealed interface YearlyConsumption {
    val consumedValue: Metric
    val savableValue: Metric
    val maxConsumableValue: Metric
    val savingInPercent: Float

    val evaluation: Evaluation

    /**
     * The two variants have the same fields and differ only by type, so a when over
     * YearlyConsumption is exhaustive with just these two branches.
     */
    data class Electricity(
        override val consumedValue: Metric,
        override val savableValue: Metric,
        override val maxConsumableValue: Metric,
        override val savingInPercent: Float,
        override val evaluation: Evaluation,
    ) : YearlyConsumption

    data class Water(
        override val consumedValue: Metric,
        override val savableValue: Metric,
        override val maxConsumableValue: Metric,
        override val savingInPercent: Float,
        override val evaluation: Evaluation,
    ) : YearlyConsumption
}
