/*
 * Sets up a relay-based device that holds a relay scan status and a relay inventory tied to this
 * product. Plain JSON encode and decode add only the inventory after the base Product data, while
 * copying transfers both the scan status and the inventory.
 */
package fr.welmevio.connectedpool.data_model.products

import fr.welmevio.connectedpool.data_model.models.CtesWFBL
import fr.welmevio.connectedpool.data_model.models.RelayInventory
import fr.welmevio.connectedpool.data_model.models.RelayScanStatusData
import org.json.JSONObject

class LR_BST_REACT_4G_AU : Product {
    constructor() {
        init()
    }

    constructor(demo: Boolean) : super(demo) {
        init()
    }
    /**
     * Called after the base constructor; it creates a new scan status and an inventory that is
     * given this product, and it sets the battery from level 5.
     */
    fun init() {
        manufacturerData.type = CtesWFBL.MTYPE_LR_BST_REACT_4G_AU
        manufacturerData.nbOut = 0
        manufacturerData.vSoft = "6.0.0"
        generalData.powerSourceType = defaultPowerSourceType()
        generalData.batteryVoltage = batteryLevelToBatteryVoltage(5, false)
        this.relayScanStatusData = RelayScanStatusData()
        this.relayInventory = RelayInventory(this)
    }

    override fun jsonEncode(jo: JSONObject) {
        super.jsonEncode(jo)
        relayInventory.jsonEncode(jo)
    }

    override fun jsonDecode(jo: JSONObject) {
        super.jsonDecode(jo)
        relayInventory.jsonDecode(jo)
    }

    /**
     * Copies into the target's existing scan status and inventory objects, and returns true
     * whatever the base copy returns.
     */
    override fun copyFieldsTo(to: Product): Boolean {
        super.copyFieldsTo(to)

        relayScanStatusData.copyFieldsTo(to.relayScanStatusData)
        relayInventory.copyFieldsTo(to.relayInventory)

        return true
    }
}
