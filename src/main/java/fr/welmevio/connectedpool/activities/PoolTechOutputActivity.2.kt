package fr.welmevio.connectedpool.activities

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject

// The mode selection popup lists the modes of the connected pool device that differ from the
// current one, sends the chosen mode to the network and refreshes the screen.
class PoolTechOutputActivity : WFBLActivity() {
    private lateinit var poolTechDevice: Product
    private lateinit var output: Output

    private var input: Input? = null
    private lateinit var poolTechOutput: PoolTech.Output

    private lateinit var pendingPoolTechOutput: PoolTech.Output


    /**
     * Builds a list of the modes this output can switch to, excluding the current one. The output
     * type picks the JSON key: controllerMode, electrolyzerMode, dispenserMode or pHMode. Any
     * other type gets no items, and the dialog shows only its title.
     */
    private fun modePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.mode))

        when (poolTechOutput.type) {
            PoolTech.IpxOutputType.CONTROLLER -> {
                // A mode that was sent but not yet confirmed wins over the reported mode, so a
                // choice still pending is not offered again.
                val currentMode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode

                val availableModeArray = arrayListOf<PoolTech.ControllerMode>()
                availableModeArray.addAll(arrayOf(PoolTech.ControllerMode.OFF, PoolTech.ControllerMode.AUTO))
                // With no current mode nothing is removed and both modes are listed; otherwise one
                // choice is left.
                availableModeArray.removeAll { it == currentMode }

                // The click index maps back into availableModeArray because the labels are built
                // from it in the same order.
                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("controllerMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    // On success the choice is kept in pendingIpxDataJson. If nothing is pending,
                    // the sent object becomes the pending one. Otherwise only this key is merged
                    // in, so pending values for other keys survive and an older value for this key
                    // is overwritten.
                    Networking.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("controllerMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        // The device is saved after the pending data is updated, so the stored
                        // copy includes the unconfirmed choice before the screen is redrawn.
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        // On failure pendingIpxDataJson and the saved device are left unchanged.
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.ELECTROLYZER -> {
                val currentMode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode

                val availableModeArray = arrayListOf(PoolTech.ElectrolyzerMode.OFF, PoolTech.ElectrolyzerMode.PERCENTAGE)
                // AUTO is offered only when an input is attached.
                if (input != null) {
                    availableModeArray.add(PoolTech.ElectrolyzerMode.AUTO)
                }
                availableModeArray.removeAll { it == currentMode }

                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("electrolyzerMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    Networking.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("electrolyzerMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.CHLORINEDISPENSER -> {
                val currentMode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode

                val availableModeArray = arrayListOf(PoolTech.DispenserMode.OFF, PoolTech.DispenserMode.MANUAL)
                if (input != null) {
                    availableModeArray.add(PoolTech.DispenserMode.AUTO)
                }
                availableModeArray.removeAll { it == currentMode }

                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("dispenserMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    Networking.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("dispenserMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.PHREGULATOR -> {
                val currentMode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode

                // Every pH mode except the current one is offered; none depends on the input.
                val availableModeArray = PoolTech.PHMode.values().filter { it != currentMode }

                builder.setItems(availableModeArray.map { it.displayName() }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("pHMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    Networking.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("pHMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            else -> {
            }
        }

        val dialog = builder.create()
        dialog.show()
        // getButton is called after show() because the dialog's buttons are not created until it
        // is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

}
