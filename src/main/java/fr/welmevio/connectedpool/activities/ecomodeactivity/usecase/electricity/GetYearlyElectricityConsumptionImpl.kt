/*
 * Works out a pool's yearly electricity figures by reading the past year's energy-meter total from
 * the network, comparing it with a theoretical yearly maximum, and grading the result. invoke
 * drives the flow: it feeds the measured and maximum kWh into getPercentageOfElectricitySaving,
 * passes that percentage to evaluate, then packs everything into a YearlyConsumption.Electricity.
 * When no usable sensor exists or the request fails, consumption stays at 0 kWh.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity.ElectricityConsumptionUtils
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Evaluation
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.extensions.lastYear
import java.util.Date

class GetYearlyElectricityConsumptionImpl(
    private val networkingModule: NetworkingModule = NetworkingModule
    ) : GetYearlyElectricityConsumption{

    override suspend fun invoke(pool: ConnectedPool): YearlyConsumption {
        // Stays at 0 kWh unless a sensor read succeeds, and a zero reading later forces a 0%
        // saving and a Bad grade.
        var electricityConsumption = Metric(0.0, Dimension.Power.kiloWattHour)
        val theoreticalMaxConsumptionPerYear = Metric(ElectricityConsumptionUtils.getTheoreticalMaxConsumptionPerYear(pool), Dimension.Power.kiloWattHour)
        // Skips undefined and reset inputs, then queries only the first energyMeter sensor among
        // the remaining inputs' sensors for one year back to now at sampling 1, keeping the first
        // returned entry's value or 0.0 when the list is empty.
        pool.powerMonitoringController?.inputsData?.mInputs?.filter { it.type != Input.SensorType.undefined && !it.isReset() }
            ?.flatMap { it.sensors }?.firstOrNull { it.type == Input.SensorType.energyMeter }
            ?.let { energyMeterSensor ->
                networkingModule.getComputedChartData(
                    inputId = energyMeterSensor.id,
                    from = Date().lastYear(),
                    to = Date(),
                    sampling = 1
                ).takeIf { it.isSuccess }?.getOrNull()?.let { entries ->
                    electricityConsumption = Metric(value = entries.firstOrNull()?.value?.toDouble() ?: 0.0, dimension = Dimension.Power.kiloWattHour)
                }
            }

        val percentageOfElectricitySaving = getPercentageOfElectricitySaving(electricityConsumption, theoreticalMaxConsumptionPerYear)
        val yearlyElectricityConsumptionEvaluation = evaluate(percentageOfElectricitySaving)

        return YearlyConsumption.Electricity(
            consumedValue = electricityConsumption,
            savableValue = electricityConsumption,
            maxConsumableValue = theoreticalMaxConsumptionPerYear,
            savingInPercent = percentageOfElectricitySaving,
            evaluation = yearlyElectricityConsumptionEvaluation
        )

    }

    /**
     * Grades on fixed bands: 80 or more is Good, 50 to under 80 is Average, and anything lower is
     * Bad, including negatives when use exceeds the maximum.
     */
    private fun evaluate(savingsPercent: Float): Evaluation {
        return when {
            savingsPercent >= 80 -> Evaluation.Good
            savingsPercent >= 50 -> Evaluation.Average
            else -> Evaluation.Bad
        }
    }

    private fun getPercentageOfElectricitySaving(consumedValue: Metric, maxConsumableValue: Metric): Float {
        // A zero reading returns 0% rather than 100%. For example, 2000 kWh against a 5000 kWh
        // maximum gives (1 - 0.4) * 100 = 60%, which is graded Average.
        return if (consumedValue.value != 0.0)
            ((1 - (consumedValue.value / maxConsumableValue.value)) * 100).toFloat()
        else
            0.0f
    }

}
