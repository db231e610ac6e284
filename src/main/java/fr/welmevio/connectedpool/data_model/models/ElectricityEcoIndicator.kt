/*
 * Electricity indicator: the caller supplies the measured values and the evaluation, while the
 * label and the type are fixed to electricity.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R

data class ElectricityEcoIndicator (

    override val maxValue : Metric,

    override val realValue: Metric,

    override val savableValue : Float,

    override val evaluation : Evaluation

) : EcoIndicator {

    override val labelResId = R.string.electricity

    override val type = EcoIndicatorType.ELECTRICITY

}
