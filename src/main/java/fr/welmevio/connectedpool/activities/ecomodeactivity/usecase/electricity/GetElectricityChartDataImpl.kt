/*
 * Builds the electricity bar chart data for eco mode. It finds the pool's first energy-meter
 * sensor and fetches computed consumption samples for the chosen span of months or years. Each
 * sample becomes a zero value, the measured kWh and a theoretical maximum. For monthly bars that
 * maximum depends on the season of the sample's dominant month, and for yearly bars it comes from
 * ElectricityConsumptionUtils. All bars are then rescaled to percentages of the largest no-eco or
 * real value and rounded to two decimals, with everything held in local lists per call.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity

import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoModeViewModel
import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoPeriod
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatGroupedEntry
import fr.welmevio.connectedpool.activities.ecomodeactivity.chart.FloatStackedEntry
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.EcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.ElectricityEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.model.GetEcoChartData
import fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water.ChartEntryMetrics
import fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity.ElectricityConsumptionUtils
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.data_model.Log
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Metric
import fr.welmevio.connectedpool.extensions.endOfMonth
import fr.welmevio.connectedpool.extensions.endOfYear
import fr.welmevio.connectedpool.extensions.xMonthsAgo
import fr.welmevio.connectedpool.extensions.xYearsAgo

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import kotlin.math.max

/**
 * The networking module can be swapped through the constructor and defaults to the shared
 * NetworkingModule object.
 */
class GetElectricityChartDataImpl(private val networkingModule: NetworkingModule = NetworkingModule) : GetEcoChartData {
    /**
     * With no power monitoring controller, no inputs data or no matching sensor, both lists stay
     * empty and the result is an empty chart with a largest value of 0 kWh.
     */
    override suspend fun invoke(pool: ConnectedPool, period: EcoPeriod, lastXPeriodsAgo: Int): EcoChartData {
        val mValues = mutableListOf<ChartEntryMetrics>()
        val floatEntries = mutableListOf<FloatGroupedEntry>()

        pool.powerMonitoringController?.let { powerMonitoringController ->
            powerMonitoringController.inputsData?.let { inputsData ->
                if (inputsData.mInputs == null) {
                    // Leaves only the inner let, so execution falls through to the scaling below
                    // with no entries.
                    return@let
                }

                // Only the first energy-meter sensor among inputs of a defined type that are not
                // reset is used, and any further meters are ignored.
                inputsData.mInputs!!.filter { it.type != Input.SensorType.undefined && !it.isReset }
                    .flatMap { it.sensors }
                    .firstOrNull { it.type == Input.SensorType.energyMeter }
                    ?.let { electricSensor ->
                        val id = electricSensor.id
                        // The range runs from lastXPeriodsAgo months or years back to the end of
                        // the current month or year, so the current, unfinished period is
                        // included.
                        val startDate = if (period == EcoPeriod.Month)
                            Date().xMonthsAgo(lastXPeriodsAgo, true)
                        else
                            Date().xYearsAgo(lastXPeriodsAgo, true)
                        val endDate =
                            if (period == EcoPeriod.Month) Date().endOfMonth() else Date().endOfYear()
                        // Only the success branch adds entries, so a failed request leaves mValues
                        // empty and gives the empty chart.
                        networkingModule.getComputedChartData(id, startDate, endDate, lastXPeriodsAgo)
                            .onSuccess { metrics ->
                                metrics.forEach { metric ->
                                    Log.e("yoo", "yo sample: $metric")
                                    // A monthly bar takes its theoretical maximum from the month
                                    // covering most days of the sample's range, while yearly bars
                                    // all share one yearly figure.
                                    if (period == EcoPeriod.Month) {
                                        mValues.add(
                                            ChartEntryMetrics(
                                                Metric(0.0, Dimension.Power.kiloWattHour),
                                                Metric(
                                                    metric.value.toDouble(),
                                                    Dimension.Power.kiloWattHour
                                                ),
                                                getTheoreticalMaxConsumptionOfCurrentMonth(
                                                    pool,
                                                    getCurrentMonth(metric.startDate, metric.endDate)
                                                )
                                            )
                                        )
                                    } else {
                                        mValues.add(
                                            ChartEntryMetrics(
                                                Metric(0.0, Dimension.Power.kiloWattHour),
                                                Metric(
                                                    metric.value.toDouble(),
                                                    Dimension.Power.kiloWattHour
                                                ),
                                                Metric(
                                                    ElectricityConsumptionUtils.getTheoreticalMaxConsumptionPerYear(
                                                        pool
                                                    ),
                                                    Dimension.Power.kiloWattHour
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                    }
            }
        }

        // The scale is the maximum over the no-eco and real entries only, and the eco entry never
        // raises it.
        val largestNoEcoValue = mValues.maxByOrNull { it.noEcoEntry.value }?.noEcoEntry
        val largestRealValue = mValues.maxByOrNull { it.realEntry.value }?.realEntry
        val largestValue = Metric(
            max(largestNoEcoValue?.value ?: 0.0, largestRealValue?.value ?: 0.0),
            Dimension.Power.kiloWattHour
        )

        mValues.forEach { entryMetrics ->
            val noEcoValue = entryMetrics.noEcoEntry.value
            val realValue = entryMetrics.realEntry.value
            val ecoValue = entryMetrics.ecoEntry.value
            // Each value becomes a percentage of largestValue. For example, a real value of 150
            // kWh with a largest value of 600 kWh gives 25.0. The zero check covers an empty list
            // or all-zero data and avoids a division by zero.
            val firstValue = if (largestValue.value == 0.0) 0.0 else realValue * 100 / largestValue.value
            val secondValue = if (largestValue.value == 0.0) 0.0 else ecoValue * 100 / largestValue.value
            val thirdValue = if (largestValue.value == 0.0) 0.0 else 100 * noEcoValue / largestValue.value

            // HALF_EVEN to two decimals works on the exact binary value of the double, so 33.333…
            // becomes 33.33 and a double written as 12.345 becomes 12.34.
            val roundedRealValue = BigDecimal(firstValue).setScale(2, RoundingMode.HALF_EVEN).toFloat()
            val roundedEcoValue = BigDecimal(secondValue).setScale(2, RoundingMode.HALF_EVEN).toFloat()
            val roundedTheoreticalMax =
                BigDecimal(thirdValue).setScale(2, RoundingMode.HALF_EVEN).toFloat()
            // Bars are added in the same order the request returned the samples.
            floatEntries.add(
                FloatGroupedEntry(
                    FloatStackedEntry(roundedEcoValue, roundedRealValue),
                    roundedTheoreticalMax,
                    EcoModeViewModel.SAVINGS_POSSIBLE_COLOR,
                    EcoModeViewModel.REAL_CONSUMPTION_COLOR,
                    EcoModeViewModel.MAX_CONSUMPTION_COLOR,
                )
            )
        }

        // The largest value is returned unscaled, in kWh, next to the entries, which are
        // percentages of it.
        return ElectricityEcoChartData(
            largestValue,
            floatEntries
        )
    }

    /**
     * Returns the 1-based month holding the most days between startDate and endDate by stepping
     * one day at a time in the default time zone and counting days per Calendar.MONTH. For
     * example, 25 January to 10 February gives January 7 and February 10, so the result is 2. On a
     * tie the earliest month wins, because the map keeps insertion order and maxByOrNull keeps the
     * first maximum. Months of different years share one counter, and a startDate after endDate
     * leaves the map empty and returns 1.
     */
    private fun getCurrentMonth(startDate: Date, endDate: Date): Int {
        val startCalendar = Calendar.getInstance()
        startCalendar.time = startDate

        val endCalendar = Calendar.getInstance()
        endCalendar.time = endDate

        // Create a map (in insertion order) to store the count of each month
        val monthCountMap: MutableMap<Int, Int> = LinkedHashMap()

        // Iterate through the date range and count the months
        while (!startCalendar.after(endCalendar)) {
            val month = startCalendar[Calendar.MONTH]
            monthCountMap[month] = (monthCountMap[month] ?: 0) + 1
            // Adding to DAY_OF_MONTH rolls over into the next month and year and keeps the time of
            // day, so the last day counts only if that time is not later than endDate's.
            startCalendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // Find the month with the highest count
        val mostPresentMonth =
            monthCountMap.maxByOrNull { it.value }?.key ?: 0

        // Calendar months are 0-based, so add 1 to get the month number
        return mostPresentMonth + 1
    }

    /**
     * Months 5 to 9 use the maximum pump consumption divided by 5, and all other months use the
     * active wintering figure divided by 7. The divisors equal the number of months in each range.
     * For example, 1000 from maxPumpElectricalConsumption gives 200 kWh for a July bar.
     */
    private fun getTheoreticalMaxConsumptionOfCurrentMonth(
        connectedPool: ConnectedPool,
        currentMonth: Int
    ) = when (currentMonth) {
        in 5..9 -> Metric(
            connectedPool.maxPumpElectricalConsumption() / 5.0,
            Dimension.Power.kiloWattHour
        )

        else -> Metric(connectedPool.activeWintering() / 7.0, Dimension.Power.kiloWattHour)
    }
}
