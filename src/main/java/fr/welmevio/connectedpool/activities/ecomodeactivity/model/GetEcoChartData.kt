package fr.welmevio.connectedpool.activities.ecomodeactivity.model

import fr.welmevio.connectedpool.activities.ecomodeactivity.EcoPeriod
import fr.welmevio.connectedpool.data_model.models.ConnectedPool

/**
 * The invoke operator lets instances be called directly, and suspend means calls need a coroutine.
 */
interface GetEcoChartData {

    /**
     * Builds the chart data of [pool] for the given [period]; [lastXPeriodsAgo] defaults to `6`.
     */
    suspend operator fun invoke(
        pool: ConnectedPool, period: EcoPeriod, lastXPeriodsAgo: Int = 6
    ): EcoChartData

}
