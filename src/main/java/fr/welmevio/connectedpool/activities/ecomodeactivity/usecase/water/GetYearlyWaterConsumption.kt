/*
 * Contract for a suspending use case that turns a ConnectedPool into its yearly water consumption.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.water

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.data_model.models.ConnectedPool

interface GetYearlyWaterConsumption {
    suspend operator fun invoke(pool: ConnectedPool): YearlyConsumption
}
