/*
 * Lets the user pick one setting of the device's first output: pump speed as a percentage, or
 * running time at full power in minutes. The picker's positions each stand for a multiple of five.
 * onCreate decodes the output's stored and pending data and sets up the picker. Going back writes
 * the chosen value into the programming, and updateRemote then stores it as pending data, saves
 * the device and sends it.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import org.json.JSONObject

class PickerActivity : WFBLActivity() {

    /**
     * Set from the "isPumpSpeedView" extra in onCreate; when extras exist but that key is absent
     * it becomes false.
     */
    var isPumpSpeedView = true // otherwise it is "running time at full power"


    private lateinit var picker: CustomNumberPicker
    /**
     * Labels for picker positions 0 to 20, position i standing for i * 5; both modes fill all 21
     * and then show only a slice.
     */
    private val pickerValues = arrayOfNulls<String>(21)

    /**
     * Decoded from both the stored and the pending JSON of the output, and edited in place when
     * going back.
     */
    private lateinit var currentParameters: A2EVoltageRegulatorData.Output
    private lateinit var curvesView: CurvesView
    private lateinit var output: Output

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manual_commands_activity)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        curvesView = findViewById(R.id.blueCurves)
        curvesView.type = CurvesView.CurvesType.toolbar_blue

        // Instance of extras
        if (intent != null && intent.extras != null) {
            isPumpSpeedView = intent.getBooleanExtra("isPumpSpeedView",false)
        }

        // Finishing here leaves output, currentParameters and picker unset, so nothing below may
        // run without a device.
        if (device == null) {
            finish()
            return
        }
        output = device.outputs.first()
        currentParameters = A2EVoltageRegulatorData.Output.decode(output.ipxDataJSON, output.pendingIpxDataJson)
        mEnteteTextView = findViewById(R.id.enteteTextView)
        if(isPumpSpeedView){
            mEnteteTextView.text = getString(R.string.pumpPower);
        } else {
            mEnteteTextView.text = getString(R.string.runningTimeAtFullPower)
        }

        picker = findViewById(R.id.picker)

        picker.isLongClickable = false
        picker.isClickable = false

        if(isPumpSpeedView) {
            //Filtration Pump Power
            val speed: Int = currentParameters.programming?.pumpSpeedStringRepresentation?.toInt()
                    ?: A2EVoltageRegulatorData.Output().defaultPumpSpeedPercent
            for (i in pickerValues.indices) {
                pickerValues[i] = (i * 5).toString() + " %"
            }
            // Positions 8 to 20 show 40 % to 100 %; the displayed slice must hold maxValue -
            // minValue + 1 labels, the label for position p sitting at index p - minValue.
            picker.minValue = 8
            picker.maxValue = 20
            picker.displayedValues = pickerValues.copyOfRange(picker.minValue, picker.maxValue + 1)
            // Integer division snaps down to a multiple of five, e.g. a speed of 73 gives position
            // 14, shown as 70 %; a speed under 40 gives a position below minValue.
            picker.value = (speed / 5)
        } else {
            // Running time at full power
            val manualModeDuration = currentParameters.programming?.optimumDuration
                    ?: 10
            for (i in pickerValues.indices) {
                pickerValues[i] = "${(i * 5)} ${getString(R.string.compactMinute)}"
            }
            // Positions 0 to 12 cover 0 to 60 minutes; the fallback of 10 gives position 2, shown
            // as 10 with the compact minute unit.
            picker.minValue = 0
            picker.maxValue = 12
            picker.displayedValues = pickerValues.copyOfRange(picker.minValue, picker.maxValue + 1)
            picker.value = (manualModeDuration / 5)

        }
        // ToolBar Back
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Turns the position back into the stored unit, e.g. position 14 gives a speed of 70,
        // position 3 gives 15 minutes; nothing is written when programming is null.
        val chosen = picker.value * 5
        if(isPumpSpeedView) {
            currentParameters.programming?.pumpSpeedStringRepresentation = chosen.toString()
        } else {
            currentParameters.programming?.optimumDuration = chosen
        }
        updateRemote()
    }


    /**
     * Merges the programming into the output's pending JSON, starting from an empty object when
     * none is pending and keeping its other keys. It then stamps the device update time, saves the
     * device locally and sends the pending data, refreshing the UI whether the send succeeds or
     * fails.
     */
    fun updateRemote() {
        // Get pending JSON
        val pendingIpxDataJson = output.pendingIpxDataJson ?: JSONObject()
        // Set new programming in pending JSON
        val programming = currentParameters.programming
        // Without programming, the pending JSON is still saved and sent unchanged.
        if (programming != null) {
            pendingIpxDataJson.put("programming", programming.toJson())
        }
        // Save new pending JSON on device
        output.pendingIpxDataJson = pendingIpxDataJson
        device.generalData.updatedAt = WFBLUtils.getTimeRepresentation()

        // Save to database
        DataManager.getInstance().saveCurrent(device)

        // Send to remote device
        NetworkingModule.sendIpxData(output.getmId(), output.pendingIpxDataJson, {
            // Success
            this.updateUI()
        }, {
            // Failure
            this.updateUI()
        })
    }
}
