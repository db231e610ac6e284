/*
 * Estimates a pool's water use from its surface, cover type and filter type. Evaporation is 0.9
 * per m² of surface, cut to 1% when a cover is fitted. The activity period, months 5 to 9, adds a
 * fixed 3.0 of loss, and the non-activity period counts 0.0. Filter types are first collapsed into
 * four WaterFilterType groups, and each group gets a per-backwash and a per-season volume in cubic
 * meters from the nested constant objects. getMinWaterConsumption combines evaporation, the
 * activity loss and half the season's backwash volume, and nothing is stored between calls.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.utils.water

import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Dimension
import fr.welmevio.connectedpool.data_model.models.Metric

object WaterConsumptionUtils {

    fun theoreticalAnnualEvaporation(pool: ConnectedPool): Double {
        // A missing surface counts as 0.0, so the result is 0.0 whatever the cover.
        val surface: Double = pool.surface ?: 0.0
        // Any cover type except None and Undefined counts as covered, and the cover takes RCI % off
        // the evaporation. Example: a 50 m² pool gives 45 uncovered, 0.45 covered.
        return if (pool.coverType != ConnectedPool.CoverType.None && pool.coverType != ConnectedPool.CoverType.Undefined) {
            surface * 0.9 * (1 - RCI / 100.0)
        } else {
            surface * 0.9
        }
    }

    /**
     * The share of evaporation, in percent, that a cover cuts. An integer, so it is divided by
     * 100.0 to get 0.99; dividing by integer 100 would give 0.
     */
    private const val RCI = 99

    /**
     * Spreads the annual figure over its season: months 5 to 9 share it five ways and any other
     * month value seven ways. Example: 50 m² uncovered gives 45, so month 6 gets 9.0 and month 1
     * about 6.43.
     */
    fun theoreticalMonthlyEvaporation(pool: ConnectedPool, month : Int) : Double {
        val surface: Double = pool.surface ?: 0.0
        // Uses the same formula as theoreticalAnnualEvaporation, so change the two together.
        val annualEvaporation = if (pool.coverType != ConnectedPool.CoverType.None && pool.coverType != ConnectedPool.CoverType.Undefined) {
            surface * 0.9 * (1 - RCI / 100.0)
        } else {
            surface * 0.9
        }
        val numberOfSeasonMonth = if (month in 5..9) 5 else 7
        return annualEvaporation / numberOfSeasonMonth
    }

    /**
     * Example: 50 m² gives 50 × 0.9 + 3.0 = 48.0.
     */
    fun getWaterConsumptionOfActivityPeriod(waterSurface: Double): Double {
        return waterEvaporationOfActivityPeriod(waterSurface) + waterLossDueToActivity()
    }

    /**
     * Returns 0.0 for every surface.
     */
    fun getWaterConsumptionOfNonActivityPeriod(waterSurface: Double): Double {
        return waterEvaporationOfNonActivityPeriod(waterSurface)
    }

    /**
     * Adds the non-activity evaporation, which is 0.0, so 50 m² gives 48.0 for the year.
     */
    fun getWaterConsumptionOfYear(waterSurface: Double): Double {
        return getWaterConsumptionOfActivityPeriod(waterSurface) + waterEvaporationOfNonActivityPeriod(
            waterSurface
        )
    }

    /**
     * Months 5 to 9 return the whole activity-period figure, not a monthly share, and every other
     * value returns 0.0. Example: 50 m² in month 7 gives 48.0.
     */
    fun getWaterConsumptionOfGivenMonth(waterSurface: Double, month: Int): Double {
        return if (month in (5..9)) {
            getWaterConsumptionOfActivityPeriod(waterSurface)
        } else {
            getWaterConsumptionOfNonActivityPeriod(waterSurface)
        }
    }

    /**
     * Example: 50 m² covered with a bag filter gives 0.45 + 3.0 + 0.216 = 3.666, and 50 m²
     * uncovered with a cartridge filter gives 45 + 3.0 + 0.305 = 48.305.
     */
    fun getMinWaterConsumption(pool: ConnectedPool): Double {
        val evaporation = if (pool.coverType != ConnectedPool.CoverType.None && pool.coverType != ConnectedPool.CoverType.Undefined) {
            getWaterEvaporationWithCoverOverSeason(pool.surface ?: 0.0)
        } else {
            getWaterEvaporationUncoveredPool(pool.surface ?: 0.0)
        }
        val filterBackwashing = getTheoreticalBackWashConsumption(pool).value / 2
        return evaporation + waterLossDueToActivity() + filterBackwashing
    }

    private fun waterEvaporationOfActivityPeriod(waterSurface: Double): Double {
        return waterSurface * 0.9
    }

    private fun waterEvaporationOfNonActivityPeriod(waterSurface: Double):Double {
        return 0.0
    }

    /**
     * The 0.01 keeps 1% of the uncovered 0.9 per m², which matches the RCI branch of
     * theoreticalAnnualEvaporation. getWaterEvaporationCoveredPool repeats this formula.
     */
    fun getWaterEvaporationWithCoverOverSeason(waterSurface: Double): Double {
        return waterSurface * 0.9 * 0.01
    }

    fun getWaterEvaporationUncoveredPool(waterSurface: Double): Double {
        return waterSurface * 0.9
    }

    fun getWaterEvaporationCoveredPool(waterSurface: Double): Double {
        return waterSurface * 0.9 * 0.01
    }

    /**
     * This fixed 3.0 is added once to the activity-period total and once to the minimum total,
     * whatever the surface.
     */
    private fun waterLossDueToActivity(): Double {
        return 3.0
    }

    /**
     * Multiplies the group's per-backwash volume by backwashAmount. Example with the default of 1:
     * cartridge 0.07, sand 0.5, bag 0.036, undefined 0.0.
     */
    fun getWaterConsumptionPerXBackwashes(pool: ConnectedPool, backwashAmount: Int = 1) : Metric {
        return when (getWaterFilterType(pool.filteringType)) {
            WaterFilterType.CARTRIDGE -> Metric(getWaterConsumptionCartridgeFilterPerXBackwash(backwashAmount), Dimension.Volume.cubicMeter)
            WaterFilterType.SAND -> Metric(getWaterConsumptionSandFilterPerXBackwash(backwashAmount), Dimension.Volume.cubicMeter)
            WaterFilterType.BAG -> Metric(getWaterConsumptionBagFilterPerXBackwash(backwashAmount), Dimension.Volume.cubicMeter)
            WaterFilterType.UNDEFINED -> Metric(0.0, Dimension.Volume.cubicMeter)
        }
    }

    /**
     * Season totals are cartridge 0.61, sand 0.0, bag 12 × 3 × 12 / 1000 = 0.432, and undefined
     * 0.0.
     */
    fun getTheoreticalBackWashConsumption(pool: ConnectedPool) : Metric {
        return when (getWaterFilterType(pool.filteringType)) {
            WaterFilterType.CARTRIDGE -> Metric(getWaterConsumptionCartridgeFilterOverSeason(), Dimension.Volume.cubicMeter)
            WaterFilterType.SAND -> Metric(getWaterConsumptionSandFilterOverSeason(), Dimension.Volume.cubicMeter)
            WaterFilterType.BAG -> Metric(getWaterConsumptionBagFilterOverSeason(), Dimension.Volume.cubicMeter)
            WaterFilterType.UNDEFINED -> Metric(0.0, Dimension.Volume.cubicMeter)
        }
    }

    /**
     * This when has no else branch, so any new FilteringType value will not compile until it gets
     * a branch here. Likewise, a new WaterFilterType group needs a branch in both whens above.
     */
    fun getWaterFilterType(filteringType: ConnectedPool.FilteringType) : WaterFilterType {
        return when (filteringType) {
            ConnectedPool.FilteringType.Cartridge -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeEscawat -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeEscaform -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeEscatop -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeFcs -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeFcsEcoR -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.CartridgeOther -> WaterFilterType.CARTRIDGE
            ConnectedPool.FilteringType.FilterGlass -> WaterFilterType.SAND
            ConnectedPool.FilteringType.Sand -> WaterFilterType.SAND
            ConnectedPool.FilteringType.Zeolite -> WaterFilterType.BAG
            ConnectedPool.FilteringType.Diatom -> WaterFilterType.BAG
            ConnectedPool.FilteringType.Other -> WaterFilterType.BAG
            ConnectedPool.FilteringType.Undefined -> WaterFilterType.UNDEFINED
        }
    }

    enum class WaterFilterType {SAND, BAG, CARTRIDGE, UNDEFINED}

    /**
     * x * 60 is integer arithmetic before the division by 1000.0. The 0.01 is added once, not per
     * backwash, so x = 0 still gives 0.01 and x = 2 gives 0.13.
     */
    fun getWaterConsumptionCartridgeFilterPerXBackwash (x : Int): Double {
        return x * 60 / 1000.0 + 0.01
    }

    fun getWaterConsumptionCartridgeFilterOverSeason () : Double {
        return 0.61
    }

    /**
     * 10 × 3 / 60.0 gives 0.5 per backwash, so x = 2 gives 1.0.
     */
    fun getWaterConsumptionSandFilterPerXBackwash (x : Int) : Double {
        return x * (SandFilter.debitInCubicMeterPerHour * SandFilter.durationInMinute / 60.0)
    }

    fun getWaterConsumptionSandFilterOverSeason () : Double {
        return 0.0
    }

    /**
     * 12 × 3 / 1000.0 gives 0.036 per backwash, the same per-use volume that the season total
     * multiplies by 12.
     */
    fun getWaterConsumptionBagFilterPerXBackwash (x : Int) : Double {
        return x * (BagFilter.debitInLiterPerMinute * BagFilter.durationInMinute) / 1000.0
    }

    fun getWaterConsumptionBagFilterOverSeason () : Double {
        return BagFilter.debitInLiterPerMinute * BagFilter.durationInMinute * BagFilter.frequencyPerSeason / 1000.0
    }

    /**
     * The debit is per hour while the duration is in minutes, hence the division by 60.0 in the
     * sand per-backwash formula.
     */
    object SandFilter {
        const val debitInCubicMeterPerHour  = 10
        const val durationInMinute = 3
        const val frequencyPerSeason = 10
    }


    /**
     * The debit is in liters, hence the division by 1000.0 to reach cubic meters.
     */
    object BagFilter {
        const val debitInLiterPerMinute  = 12
        const val durationInMinute = 3
        const val frequencyPerSeason = 12
    }

    object CartridgeFilter {
        const val cleaningBathAmount = 1
        const val descalingTankInLiter = 10
        const val debitInLiterPerMinute = 12
        const val durationInMinute = 5
        const val frequencyPerSeason = 10
        const val numberOfCartridge = 1
    }

    private const val averageAmountOfDayPerMonth = 30

    const val rainPerNonActivityMonthInMM = 90.0
    private const val averageLostWaterRatePerDayInMM = 6.0

}
