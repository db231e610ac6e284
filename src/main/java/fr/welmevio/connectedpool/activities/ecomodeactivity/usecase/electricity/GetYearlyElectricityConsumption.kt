/*
 * Declares a suspending call that takes a connected pool and yields its yearly consumption as the
 * sealed YearlyConsumption type.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.usecase.electricity

import fr.welmevio.connectedpool.activities.ecomodeactivity.model.YearlyConsumption
import fr.welmevio.connectedpool.data_model.models.ConnectedPool

interface GetYearlyElectricityConsumption {
    suspend fun invoke(pool: ConnectedPool): YearlyConsumption
}
