/*
 * Builds the water chart for eco mode: for each month or year in the requested range it makes a
 * possible-savings value stacked with real consumption, next to a theoretical maximum bar. When
 * the pool's water level regulator has a usable flowmeter, real consumption comes from computed
 * sensor data fetched through NetworkingModule. Otherwise the real value is the theoretical
 * evaporation from WaterConsumptionUtils. Both paths fill one list of ChartEntryMetrics, which is
 * then scaled to percentages of the largest real or maximum value. The private helpers map a
 * dataset's dates to a month and split yearly figures between months 5 to 9 and the other seven.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water

import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoModeViewModel
import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoPeriod
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatGroupedEntry
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatStackedEntry
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.GetEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.WaterEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water.WaterConsumptionUtils
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.models.BackwashState
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.extensions.currentMonthValue
import fr.welmevio.connectedpool.extensions.endOfMonth
import fr.welmevio.connectedpool.extensions.endOfYear
import fr.welmevio.connectedpool.extensions.getLastXMonthsValues
import fr.welmevio.connectedpool.extensions.xMonthsAgo
import fr.welmevio.connectedpool.extensions.xYearsAgo

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import kotlin.math.max

/**
 * Stateless use case: every call to invoke builds its entries from scratch, so calls do not affect
 * each other.
 */
class GetWaterChartDataImpl(
    val networkingModule: NetworkingModule = NetworkingModule,
) : GetEcoChartData {

    /**
     * Returns the y-axis maximum as a Metric and one grouped bar per period. With lastXPeriodsAgo
     * of zero or less, the fallback year loop adds nothing. If the sensor fetch fails, no entries
     * are added and the result is an empty list with a maximum of 0 liters.
     */
    override suspend fun invoke(
        pool: ConnectedPool,
        period: EcoPeriod,
        lastXPeriodsAgo: Int,
    ): WaterEcoChartData {
        // One entry per period. The arguments are, in order: possible savings, real consumption
        // and theoretical maximum.
        val entries = mutableListOf<ChartEntryMetrics>()
        var sharedMax = Metric(0.0, Dimension.Volume.cubicMeter)
        val doneCounts = mutableMapOf<Int, Int>()
        val skippedCounts = mutableMapOf<Int, Int>()

        // Takes the first flowmeter or turbine flowmeter input that is not reset. A null
        // regulator, inputs list or no match sends the code to the theoretical fallback.
        val sensor = pool.waterLevelRegulator?.inputsData?.mInputs?.find {
            (it.type == Input.SensorType.turbine_flowmeter || it.type == Input.SensorType.flowmeter) && !it.isReset()
        }

        if (sensor != null) {
            val sensorId = sensor.id
            // The range runs from lastXPeriodsAgo months or years before now up to the end of the
            // current month or year.
            val startDate = if (period == EcoPeriod.Month) {
                Date().xMonthsAgo(lastXPeriodsAgo, true)
            } else {
                Date().xYearsAgo(lastXPeriodsAgo, true)
            }
            val endDate = if (period == EcoPeriod.Month) {
                Date().endOfMonth()
            } else {
                Date().endOfYear()
            }
            val sensorData = networkingModule.getComputedChartData(sensorId, startDate, endDate, lastXPeriodsAgo)
            if (sensorData.isSuccess) {
                sensorData.getOrThrow().forEach { dataset ->
                    if (period == EcoPeriod.Month) {
                        // The raw dataset value is divided by 1000 to get cubic meters, for
                        // example 12500 becomes 12.5.
                        val monthConsumption = Metric(dataset.value.toDouble() / 1000, Dimension.Volume.cubicMeter)
                        val month = getCurrentMonth(dataset.startDate, dataset.endDate)
                        // The pool's minimum yearly consumption is split over 5 months in months 5
                        // to 9 and over 7 months otherwise. For example, 35 m³ gives 7 m³ in July
                        // and 5 m³ in December.
                        val optimalMonthlyConsumption = Metric(
                            (WaterConsumptionUtils.getMinWaterConsumption(pool) / getMonthDivider(month)),
                            Dimension.Volume.cubicMeter
                        )
                        val theoricalMonthlyConsumption = getTheoreticalMaxConsumptionOfCurrentMonth(pool, month)
                        // Savings are real minus optimal, floored at zero. For example, a real
                        // value of 3 against an optimal value of 5 gives 0, not -2.
                        val potentialSavings = (monthConsumption - optimalMonthlyConsumption).let {
                            if (it.value < 0) it.copy(0.0) else it
                        }

                        if (monthConsumption.value > sharedMax.value) sharedMax = monthConsumption
                        entries.add(
                            ChartEntryMetrics(
                                potentialSavings,
                                monthConsumption,
                                theoricalMonthlyConsumption,
                            )
                        )
                    } else {
                        val yearConsumption = Metric((dataset.value.toDouble() / 1000), Dimension.Volume.cubicMeter)
                        val optimalYearlyConsumption = Metric(
                            WaterConsumptionUtils.getMinWaterConsumption(pool),
                            Dimension.Volume.cubicMeter
                        )
                        // Yearly maximum is the surface-based yearly consumption plus half the
                        // theoretical backwash consumption. A null surface counts as 0.0.
                        val theoricalYearlyConsumption = Metric(
                            WaterConsumptionUtils.getWaterConsumptionOfYear(pool.surface ?: 0.0),
                            Dimension.Volume.cubicMeter
                        ).plus(
                            WaterConsumptionUtils.getTheoreticalBackWashConsumption(pool).div(2.0)
                        )
                        val potentialSavings = (yearConsumption - optimalYearlyConsumption).let {
                            if (it.value < 0) it.copy(0.0) else it
                        }

                        if (yearConsumption.value > sharedMax.value) sharedMax = yearConsumption
                        entries.add(
                            ChartEntryMetrics(
                                potentialSavings,
                                yearConsumption,
                                theoricalYearlyConsumption,
                            )
                        )
                    }
                }
            }
        } else {
            // No usable flowmeter: fall back to theoretical values
            val backwash = networkingModule.getPoolBackWashes(pool.remoteIdentifier)
            if (backwash.isSuccess) {
                backwash.getOrThrow().apply {
                    filter { it.poolAlertType == BackwashState.Done.key }.forEach {
                        val month = it.createdAt.currentMonthValue()
                        doneCounts[month] = doneCounts.getOrDefault(month, 0) + 1
                    }
                    filter { it.poolAlertType == BackwashState.Skipped.key }.forEach {
                        val month = it.createdAt.currentMonthValue()
                        skippedCounts[month] = skippedCounts.getOrDefault(month, 0) + 1
                    }
                }
            }

            if (period == EcoPeriod.Month) {
                // The month values are reversed from the order getLastXMonthsValues returns.
                // Without a meter, the real consumption is the theoretical evaporation for that
                // month.
                Date().getLastXMonthsValues(lastXPeriodsAgo).reversed().forEach { month ->
                    val potentialMonthEvaporation = WaterConsumptionUtils.theoreticalMonthlyEvaporation(pool, month)
                    val monthConsumption = Metric(
                        potentialMonthEvaporation,
                        Dimension.Volume.cubicMeter
                    )
                    val potentialsProportions = WaterConsumptionUtils.getMinWaterConsumption(pool) / getMonthDivider(month)
                    val optimalMonthlyConsumption = Metric(
                        potentialsProportions,
                        Dimension.Volume.cubicMeter
                    )
                    val theoricalMonthlyConsumption = getTheoreticalMaxConsumptionOfCurrentMonth(pool, month)
                    val potentialSavings = (monthConsumption - optimalMonthlyConsumption).let {
                        if (it.value < 0) it.copy(0.0) else it
                    }

                    if (monthConsumption.value > sharedMax.value) sharedMax = monthConsumption
                    entries.add(
                        ChartEntryMetrics(
                            potentialSavings,
                            monthConsumption,
                            theoricalMonthlyConsumption,
                        )
                    )
                }
            } else {
                // Runs exactly lastXPeriodsAgo times. Every year gets identical values, because
                // annual evaporation does not depend on the year.
                for (i in 0..<lastXPeriodsAgo) {
                    val potentialYearEvaporation = WaterConsumptionUtils.theoreticalAnnualEvaporation(pool)
                    val yearConsumption = Metric(
                        potentialYearEvaporation,
                        Dimension.Volume.cubicMeter
                    )
                    val optimalYearlyConsumption = Metric(
                        WaterConsumptionUtils.getMinWaterConsumption(pool),
                        Dimension.Volume.cubicMeter
                    )
                    val theoricalYearlyConsumption = Metric(
                        WaterConsumptionUtils.getWaterConsumptionOfYear(pool.surface ?: 0.0),
                        Dimension.Volume.cubicMeter
                    ).plus(
                        WaterConsumptionUtils.getTheoreticalBackWashConsumption(pool).div(2.0)
                    )
                    val potentialSavings = (yearConsumption - optimalYearlyConsumption).let {
                        if (it.value < 0) it.copy(0.0) else it
                    }

                    if (yearConsumption.value > sharedMax.value) sharedMax = yearConsumption
                    entries.add(
                        ChartEntryMetrics(
                            potentialSavings,
                            yearConsumption,
                            theoricalYearlyConsumption,
                        )
                    )
                }
            }
        }

        // True as soon as any real or maximum value exceeds 1 m³. The returned maximum then stays
        // in cubic meters; otherwise it is converted to liters.
        val litersAreNotNeeded = entries.any { (it.realEntry.value * 1000) > 1000 } || entries.any { (it.noEcoEntry.value * 1000) > 1000 }

        val maxLevelNoEcoEntry = entries.maxByOrNull { it.noEcoEntry.value }?.noEcoEntry
        val maxLevelRealEntry = entries.maxByOrNull { it.realEntry.value }?.realEntry
        val yAxisValues = mutableListOf<FloatGroupedEntry>()

        // The scale reference is the larger of the highest maximum and the highest real value.
        // Savings values are not considered when picking it.
        sharedMax = Metric(max(maxLevelNoEcoEntry?.value ?: 0.0, maxLevelRealEntry?.value ?: 0.0), Dimension.Volume.cubicMeter)

        entries.forEach { entryMetrics ->
            val noEco = entryMetrics.noEcoEntry.value
            val real = entryMetrics.realEntry.value
            val eco = entryMetrics.ecoEntry.value
            // Each value becomes a percentage of sharedMax. For example, with sharedMax 15, real
            // 12 gives 80.0 and maximum 15 gives 100.0. Only the maximum bar is clamped to 0 to
            // 100. When sharedMax is 0, the divisions give NaN, which replaceNaN turns into 0.
            val noEcoProportion = (((noEco * 100) / sharedMax.value).coerceIn(0.0, 100.0)).replaceNaN()
            val realProportion = ((real * 100) / sharedMax.value).replaceNaN()
            val ecoProportion = ((eco * 100) / sharedMax.value).replaceNaN()

            // Values are rounded to two decimals with HALF_EVEN before becoming floats, so 33.3333
            // becomes 33.33. Savings and real consumption are stacked, and the maximum bar sits
            // beside them.
            yAxisValues.add(
                FloatGroupedEntry(
                    FloatStackedEntry(
                        BigDecimal(ecoProportion).setScale(2, RoundingMode.HALF_EVEN).toFloat(),
                        BigDecimal(realProportion).setScale(2, RoundingMode.HALF_EVEN).toFloat(),
                    ),
                    BigDecimal(noEcoProportion).setScale(2, RoundingMode.HALF_EVEN).toFloat(),
                    EcoModeViewModel.SAVINGS_POSSIBLE_COLOR,
                    EcoModeViewModel.REAL_CONSUMPTION_COLOR,
                    EcoModeViewModel.MAX_CONSUMPTION_COLOR
                )
            )
        }

        // For example, a sharedMax of 0.8 m³ with nothing above 1 m³ is returned as 800 liters.
        return WaterEcoChartData(
            if (litersAreNotNeeded) sharedMax else Metric(sharedMax.value * 1000, Dimension.Volume.liter),
            yAxisValues,
        )
    }

    private fun Date.getPeriodYear(end: Date): Int {
        val startCalendar = Calendar.getInstance().apply { time = this@getPeriodYear }
        val endCalendar = Calendar.getInstance().apply { time = end }
        val possibleYears = mutableMapOf<Int, Int>()
        while (!startCalendar.after(endCalendar)) {
            startCalendar.get(Calendar.YEAR).let {
                possibleYears[it] = possibleYears.getOrDefault(it, 0) + 1
            }
            startCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return possibleYears.maxByOrNull { it.value }?.key ?: 0
    }

    /**
     * Walks day by day from start to end and counts the days falling in each Calendar month. It
     * returns the month with the most days, converted from 0-based to 1-based. For example, Jan 31
     * to Feb 28 gives 2. On a tie, the earliest month wins because the map keeps insertion order.
     * If start is after end, it returns 1.
     */
    private fun getCurrentMonth(start: Date, end: Date): Int {
        val startCalendar = Calendar.getInstance().apply { time = start }
        val endCalendar = Calendar.getInstance().apply { time = end }
        val possibleMonths = mutableMapOf<Int, Int>()
        while (!startCalendar.after(endCalendar)) {
            startCalendar.get(Calendar.MONTH).let {
                possibleMonths[it] = possibleMonths.getOrDefault(it, 0) + 1
            }
            startCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return (possibleMonths.maxByOrNull { it.value }?.key ?: 0) + 1
    }

    /**
     * The surface value is divided by 5 in active months or by 7 otherwise before being passed to
     * WaterConsumptionUtils. Only active months add a share of backwash: half the theoretical
     * backwash divided over 5 months.
     */
    private fun getTheoreticalMaxConsumptionOfCurrentMonth(pool: ConnectedPool, month: Int): Metric {
        val consumption = pool.surface ?: 0.0
        // Uses the same 5 to 9 range as getMonthDivider; both must change together so the optimal
        // and maximum splits stay aligned.
        return if (month in 5..9) {
            val potentialMaxConsumptionPerActivityPeriod = WaterConsumptionUtils.getWaterConsumptionOfActivityPeriod(consumption / 5)
            Metric(
                potentialMaxConsumptionPerActivityPeriod,
                Dimension.Volume.cubicMeter
            ).plus(
                WaterConsumptionUtils.getTheoreticalBackWashConsumption(pool).div(2.0).div(5.0)
            )
        } else {
            val potentialMaxConsumptionPerActivityPeriod = WaterConsumptionUtils.getWaterConsumptionOfNonActivityPeriod(consumption / 7)
            Metric(
                potentialMaxConsumptionPerActivityPeriod,
                Dimension.Volume.cubicMeter
            )
        }
    }

    /**
     * Needed because BigDecimal's Double constructor throws on NaN, which 0/0 produces when every
     * value is zero.
     */
    private fun Double.replaceNaN(): Double = if (this.isNaN()) 0.0 else this

    /**
     * Returns 5 for months 5 to 9 and 7 for the others, matching the month counts of each season.
     */
    private fun getMonthDivider(month: Int): Int = if (month in 5..<10) 5 else 7
}
