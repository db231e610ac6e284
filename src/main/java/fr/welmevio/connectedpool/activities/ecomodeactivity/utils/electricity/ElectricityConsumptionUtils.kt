/*
 * Gives a theoretical yearly maximum electricity consumption by adding the pool's
 * maxPumpElectricalConsumption() result, counted as the activity period, to its activeWintering()
 * result, counted as the non-activity period.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity

import fr.welmevio.connectedpool.data_model.models.ConnectedPool

object ElectricityConsumptionUtils {

    fun getTheoreticalMaxConsumptionPerYear(pool: ConnectedPool): Double {
        return getTheoreticalMaxConsumptionActivityPeriod(pool) +
                getTheoreticalMaxConsumptionNonActivityPeriod(pool)
    }

    private fun getTheoreticalMaxConsumptionActivityPeriod(pool: ConnectedPool): Double {
        return pool.maxPumpElectricalConsumption()
    }

    private fun getTheoreticalMaxConsumptionNonActivityPeriod(pool: ConnectedPool): Double {
        return pool.activeWintering()
    }


}
