/*
 * Estimates a pool's yearly water use in cubic meters and grades how far it stays under a
 * theoretical ceiling. invoke takes a measured figure from the first usable flowmeter over the
 * past year, or falls back to a surface-based theoretical figure. It then builds the ceiling from
 * that theoretical yearly figure plus a backwash share. getPercentageOfWaterSaving turns measured
 * use and the ceiling into a percentage, evaluate grades it, and all values go into a
 * YearlyConsumption.Water.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water.WaterConsumptionUtils
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Evaluation
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.extensions.lastYear
import java.util.Date

class GetYearlyWaterConsumptionImpl(
    private val networkingModule: NetworkingModule = NetworkingModule
    ): GetYearlyWaterConsumption {

    override suspend fun invoke(pool: ConnectedPool): YearlyConsumption {
        // Starts in liters to match the raw flowmeter value; every path below ends in cubic
        // meters.
        var metricFlowometerConsumption = Metric(0.0, Dimension.Volume.liter)
        // A null surface is treated as 0.0 for the theoretical yearly figure.
        val graphYearlyWaterConsumption = WaterConsumptionUtils.getWaterConsumptionOfYear(pool.surface ?: 0.0)
        val theoreticalBackWashConsumption = WaterConsumptionUtils.getTheoreticalBackWashConsumption(pool)
        // Backwash history is only logged here and feeds no returned value. Below, only the first
        // non-reset flowmeter or turbine flowmeter is queried, and a failed or empty chart request
        // leaves 0 L, which the division by 1000 turns into 0 m³.
        networkingModule.getPoolBackWashes(poolId = pool.remoteIdentifier).takeIf { it.isSuccess }?.getOrNull()?.forEach { entry ->
            Log.e("e", "backwashEntry: $entry")
        }
        /**
         * Get actual consumption of water from flowometer.
         */
        pool.waterLevelRegulator?.inputsData?.mInputs?.firstOrNull { (it.type == Input.SensorType.turbine_flowmeter || it.type == Input.SensorType.flowmeter) && !it.isReset()
        }?.also { turbineInput ->
            networkingModule.getComputedChartData(
                inputId = turbineInput.id,
                from = Date().lastYear(),
                to = Date(),
                sampling = 1
            ).takeIf { it.isSuccess }?.getOrNull()?.let { entries ->
                metricFlowometerConsumption = metricFlowometerConsumption.copy(value = entries.firstOrNull()?.value?.toDouble() ?: 0.0)
            }
            /**
             * For now flowometer captures value in liters. We need to convert it in cubic meters for data consistency.
             * Theoretically 1L = 0.001m3.
             */
            metricFlowometerConsumption = Metric(
                metricFlowometerConsumption.value / 1000,
                Dimension.Volume.cubicMeter
            )
        } ?: run {
            // Runs only when no non-reset flowmeter or turbine flowmeter input is found, because
            // also returns the input otherwise. A failed request keeps 0 L and never reaches this
            // branch. The theoretical figure is already in m³.
            metricFlowometerConsumption = Metric(
                WaterConsumptionUtils.getWaterConsumptionOfYear(pool.surface ?: 0.0),
                Dimension.Volume.cubicMeter
            )
        }
        val theoreticalMinWaterConsumption = Metric(WaterConsumptionUtils.getMinWaterConsumption(pool), Dimension.Volume.cubicMeter)
        val maxAdditionalThreshold = Metric(graphYearlyWaterConsumption, Dimension.Volume.cubicMeter)
        // The ceiling is the theoretical yearly figure plus theoreticalBackWashConsumption divided
        // by 2.0.
        val maxBackwashConsumption = maxAdditionalThreshold.plus(theoreticalBackWashConsumption.div(2.0))
        val percentageOfWaterSaving = getPercentageOfWaterSaving(metricFlowometerConsumption, maxBackwashConsumption, theoreticalMinWaterConsumption)

        val yearlyWaterConsumptionEvaluation = evaluate(percentageOfWaterSaving)

        // savingInPercent is passed unclamped, so it can be negative when use exceeds the ceiling;
        // only the grade uses the 0 to 100 clamp.
        return YearlyConsumption.Water(
            consumedValue = metricFlowometerConsumption,
            savableValue = metricFlowometerConsumption.minus(theoreticalMinWaterConsumption),
            maxConsumableValue = maxBackwashConsumption,
            savingInPercent = percentageOfWaterSaving,
            evaluation = yearlyWaterConsumptionEvaluation
        )
    }

    private fun evaluate(savingPercent: Float): Evaluation {
        // Clamping sends any negative saving to 0, which makes it Bad; 90 or more is Good and 70
        // to under 90 is Average.
        val clampedSaving = savingPercent.coerceIn(0f, 100f)
        return when {
            clampedSaving >= 90 -> Evaluation.Good
            clampedSaving >= 70 -> Evaluation.Average
            else -> Evaluation.Bad
        }
    }

    private fun getPercentageOfWaterSaving(
        consumedWater: Metric,
        maxConsumableWater: Metric,
        theoreticalMinWater: Metric,
    ): Float {
        // Zero use, or use below the theoretical minimum, reports 0%. For example, 40 m³ against a
        // 100 m³ ceiling gives (1 - 0.4) * 100 = 60%, graded Bad, while 5 m³ gives 95%, graded
        // Good, provided the minimum is at most 5 m³.
        return if (consumedWater.value != 0.0 && consumedWater.value >= theoreticalMinWater.value)
            ((1 - (consumedWater.value / maxConsumableWater.value)) * 100).toFloat()
        else
            0.0f
    }

}
