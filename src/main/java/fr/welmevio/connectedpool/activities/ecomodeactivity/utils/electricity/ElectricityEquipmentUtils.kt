/*
 * Holds one data record: whether the equipment includes a variable pump.
 */
package fr.welmevio.connectedpool.activities.ecomodeactivity.utils.electricity

object ElectricityEquipmentUtils {

    data class ElectricityEquipment (
      val hasVariablePump: Boolean
    )
}
