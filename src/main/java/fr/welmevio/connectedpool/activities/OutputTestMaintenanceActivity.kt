/*
 * Runs a timed maintenance test of one output on a connected product: the screen lists the outputs
 * that the product's type offers, switches the chosen one on, and later sends a switch-off request
 * with output index 0. onCreate finds the device from saved state or intent extras, builds the
 * picker list through configurePickerData, and wires the test button. From then on, product events
 * drive the test through onProductEvent. The testStatus field goes from null to "Started" on the
 * button press, then to "Ending" once the delayed switch-off is sent, and back to null on success
 * or on a communication error. The busy indicator stays up for the whole run.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.BLIS
import fr.welmevio.connectedpool.data_model.products.BLOL
import fr.welmevio.connectedpool.data_model.products.BLPC
import fr.welmevio.connectedpool.data_model.products.LRAG_EU
import fr.welmevio.connectedpool.data_model.products.LRAG_US
import fr.welmevio.connectedpool.data_model.products.LRFL_EU
import fr.welmevio.connectedpool.data_model.products.LRFL_US
import fr.welmevio.connectedpool.data_model.products.LRIP_EU
import fr.welmevio.connectedpool.data_model.products.LRIP_FL_EU
import fr.welmevio.connectedpool.data_model.products.LRIP_FL_US
import fr.welmevio.connectedpool.data_model.products.LRIP_US
import fr.welmevio.connectedpool.data_model.products.LRIP_WAN
import fr.welmevio.connectedpool.data_model.products.LRIS_EU
import fr.welmevio.connectedpool.data_model.products.LRIS_US
import fr.welmevio.connectedpool.data_model.products.LRLIGHT_EU
import fr.welmevio.connectedpool.data_model.products.LRLIGHT_US
import fr.welmevio.connectedpool.data_model.products.LRNIV_DIN
import fr.welmevio.connectedpool.data_model.products.LRNIV_DIN_US
import fr.welmevio.connectedpool.data_model.products.LRNIV_EU
import fr.welmevio.connectedpool.data_model.products.LRNIV_US
import fr.welmevio.connectedpool.data_model.products.LROL_EU
import fr.welmevio.connectedpool.data_model.products.LROL_US
import fr.welmevio.connectedpool.data_model.products.LRPB_LT_EU
import fr.welmevio.connectedpool.data_model.products.LRPB_VS_EU
import fr.welmevio.connectedpool.data_model.products.LRPC_EU
import fr.welmevio.connectedpool.data_model.products.LRPC_VS2_EU
import fr.welmevio.connectedpool.data_model.products.LRPC_VS_EU
import fr.welmevio.connectedpool.data_model.products.LRPH
import fr.welmevio.connectedpool.data_model.products.LR_POOL_EXTENDER
import fr.welmevio.connectedpool.data_model.products.LR_POOL_EXTENDER_US
import fr.welmevio.connectedpool.data_model.products.Product

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen that lets the user pick one output of the current device and run a switch-on, wait,
 * switch-off cycle on it, reporting the result in a popup.
 */
class OutputTestMaintenanceActivity : WFBLActivity() {

    /**
     * Test phase marker compared by string: null when idle, "Started" after the button press,
     * "Ending" after the delayed switch-off has been sent.
     */
    var testStatus: String? = null
    var confType: String? = null

    /**
     * Delay in milliseconds between the first device update after switch-on and the switch-off
     * request; passed to postDelayed as a Long.
     */
    private val testDuration = 3000
    private var deviceSerialNumber: String? = null
    private var localDeviceCacheCopy: Product? = null
    private var mNumberPickerRelay: CustomNumberPicker? = null
    private var button: Button? = null
    /**
     * Set while a delayed switch-off is queued, so repeated DEVICE_UPDATED events during "Started"
     * queue only one; the queued task clears it when it runs.
     */
    private var switchOffPending = false

    /**
     * Read from the "programIndex" key, both from saved state and from the intent.
     */
    private var outputIndex: Int = 0
    /**
     * Index into the device's inputsData.mInputs, used when a DEVICE_WRITTEN event arrives;
     * defaults to 0.
     */
    private var inputIndex: Int = 0
    /**
     * Picker rows in display order; a row's position in this list is the picker value, not the
     * hardware output index.
     */
    private var pickerData: MutableList<OutputTest> = ArrayList()


    /**
     * One picker row: outputIndex is the number sent to maintenanceSwitchOutputState and
     * outputTitle is the label shown for it.
     */
    data class OutputTest(val outputIndex: Int, val outputTitle: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.test_output_maintenance_activity)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        // A saved state takes priority over the intent, so the values read here win after the
        // activity is recreated; missing ints fall back to 0.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber")
            inputIndex = savedInstanceState.getInt("inputIndex", 0)
            confType = savedInstanceState.getString("confType")
            outputIndex = savedInstanceState.getInt("programIndex", 0)
        } else if (intent != null) {
            deviceSerialNumber = intent.getStringExtra("deviceSerialNumber")
            inputIndex = intent.getIntExtra("inputIndex", 0)
            outputIndex = intent.getIntExtra("programIndex", 0)
            confType = intent.getStringExtra("confType")
        }

        // With no serial number, the inherited device value is left as it is; otherwise the device
        // is looked up by serial in DataManager.
        if (deviceSerialNumber == null || deviceSerialNumber!!.isEmpty()) {
            device = device
        } else {
            device = DataManager.getInstance().getDevice(deviceSerialNumber)
        }

        // Without a device there is nothing to test, and code below dereferences device with !!,
        // so the activity closes here.
        if (device == null) {
            finish()
            return
        }

        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone()

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.setText(getString(R.string.testOutputTitle))

        toolbar?.setNavigationOnClickListener { onBackPressed() }

        mNumberPickerRelay = findViewById(R.id.relayPicker)

        // Must run after device is resolved, because the row list depends on the device's runtime
        // type.
        configurePickerData()

        val dataToDisplay = pickerData.map { it.outputTitle }.toTypedArray()
        // A device type with no row list leaves pickerData empty, and an empty picker cannot be
        // set up (maxValue would be -1), so the screen closes.
        if (dataToDisplay.isEmpty()) {
            finish()
            return
        }
        
        // Picker positions run from 0 to size-1 and map one to one onto pickerData. For example,
        // an LRPC_EU device has 4 rows, so maxValue is 3, and position 1 shows the pump label and
        // sends output index 2.
        with(mNumberPickerRelay!!){
            maxValue = dataToDisplay.size - 1
            minValue = 0
            isLongClickable = false
            isClickable = false
            value = 0
            displayedValues = dataToDisplay
        }

        button = findViewById(R.id.buttonTestMaintenance)
        // Each press marks the test as started, shows the busy indicator, and asks the device to
        // switch the selected row's output on; the rest of the cycle runs from onProductEvent.
        button!!.setOnClickListener {
            testStatus = "Started"

            showBusy(true)

            device!!.maintenanceSwitchOutputState(true, pickerData[mNumberPickerRelay!!.value].outputIndex)
        }
    }

    /**
     * Builds pickerData from the device's runtime type: the first matching `is` branch wins, and
     * each list pairs non-contiguous hardware output indexes with labels. Every list starts with
     * index 0 under the Arret label. A device of an unlisted type keeps the current pickerData,
     * which is the empty initial list on first call.
     */
    fun configurePickerData() {
        // Output indexes differ per family, for example relay 1 is index 2 on level controllers
        // but index 4 on LRIS and LRIP types, so the labels cannot be derived from the index.
        pickerData = when (device) {
            is LRPC_VS2_EU, is LRPC_VS_EU -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.pump) + " MR"),
                OutputTest(3, App.getInstance().getString(R.string.pump) + " V1"),
                OutputTest(4, App.getInstance().getString(R.string.pump) + " V2"),
                OutputTest(5, App.getInstance().getString(R.string.auxiliary) + " 1"),
                OutputTest(6, App.getInstance().getString(R.string.auxiliary) + " 2"),
                OutputTest(7, App.getInstance().getString(R.string.pump) + " V3"),
                OutputTest(8, App.getInstance().getString(R.string.normallyOpened))
            )
            is LRPC_EU, is BLPC -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.pump)),
                OutputTest(5, App.getInstance().getString(R.string.auxiliary) + " 1"),
                OutputTest(6, App.getInstance().getString(R.string.auxiliary) + " 2"),
            )
            is LRPH -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.pump)),
                OutputTest(5, App.getInstance().getString(R.string.auxiliary) + " 1"),
                OutputTest(6, App.getInstance().getString(R.string.auxiliary) + " 2"),
                OutputTest(9, App.getInstance().getString(R.string.auxiliary) + " 3")
            )
            is LR_POOL_EXTENDER, is LR_POOL_EXTENDER_US -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.relay) + " 1"),
                OutputTest(3, App.getInstance().getString(R.string.relay) + " 2"),
                OutputTest(4, App.getInstance().getString(R.string.relay) + " 3"),
                OutputTest(5, App.getInstance().getString(R.string.relay) + " 4")
            )
            is LRLIGHT_EU, is LRLIGHT_US, is LROL_EU, is LROL_US, is BLOL -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.outputLighting) + " 1"),
                OutputTest(3, App.getInstance().getString(R.string.outputLighting) + " 2"),
                OutputTest(4, App.getInstance().getString(R.string.outputLighting) + " 3"),
                OutputTest(5, App.getInstance().getString(R.string.outputLighting) + " 4"),
            )
            is LRNIV_EU, is LRNIV_US, is LRNIV_DIN, is LRNIV_DIN_US, is LRAG_EU, is LRAG_US -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.relay) + " 1"),
                OutputTest(3, App.getInstance().getString(R.string.relay) + " 2"),
                OutputTest(4, App.getInstance().getString(R.string.relay) + " 3"),
                OutputTest(5, App.getInstance().getString(R.string.relay) + " 4"),
                OutputTest(6, App.getInstance().getString(R.string.relay) + " 5"),
                OutputTest(7, App.getInstance().getString(R.string.relay) + " 6"),
                OutputTest(8, App.getInstance().getString(R.string.relay) + " 7"),
                OutputTest(9, App.getInstance().getString(R.string.relay) + " 8"),
                OutputTest(10, App.getInstance().getString(R.string.relay) + " 9"),
                OutputTest(11, App.getInstance().getString(R.string.relay) + " 10"),
                OutputTest(12, App.getInstance().getString(R.string.relay) + " 11"),
                OutputTest(13, App.getInstance().getString(R.string.relay) + " 12")
            )
            is LRIS_EU, is LRIS_US, is BLIS, is LRFL_EU, is LRFL_US -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(4, App.getInstance().getString(R.string.relay) + " 1"),
                OutputTest(5, App.getInstance().getString(R.string.relay) + " 2"),
                OutputTest(6, App.getInstance().getString(R.string.relay) + " 3"),
                OutputTest(7, App.getInstance().getString(R.string.relay) + " 4"),
                OutputTest(8, App.getInstance().getString(R.string.relay) + " 5"),
                OutputTest(9, App.getInstance().getString(R.string.relay) + " 6"),
                OutputTest(10, App.getInstance().getString(R.string.relay) + " 7"),
                OutputTest(11, App.getInstance().getString(R.string.relay) + " 8"),
                OutputTest(12, App.getInstance().getString(R.string.relay) + " 9"),
                OutputTest(13, App.getInstance().getString(R.string.relay) + " 10"),
                OutputTest(14, App.getInstance().getString(R.string.relay) + " 11"),
                OutputTest(15, App.getInstance().getString(R.string.relay) + " 12")
            )
            is LRIP_EU, is LRIP_US, is LRIP_FL_EU, is LRIP_FL_US, is LRIP_WAN -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(1, "MV"),
                OutputTest(4, App.getInstance().getString(R.string.relay) + " 1"),
                OutputTest(5, App.getInstance().getString(R.string.relay) + " 2"),
                OutputTest(6, App.getInstance().getString(R.string.relay) + " 3"),
                OutputTest(7, App.getInstance().getString(R.string.relay) + " 4"),
                OutputTest(8, App.getInstance().getString(R.string.relay) + " 5"),
                OutputTest(9, App.getInstance().getString(R.string.relay) + " 6")
            )
            is LRPB_LT_EU -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.pump) + " MR")
            )
            is LRPB_VS_EU -> mutableListOf(
                OutputTest(0, App.getInstance().getString(R.string.Arret)),
                OutputTest(2, App.getInstance().getString(R.string.pump) + " MR"),
                OutputTest(3, App.getInstance().getString(R.string.pump) + " V1"),
                OutputTest(4, App.getInstance().getString(R.string.pump) + " V2")
            )
            else -> pickerData
        }
    }

    /**
     * Stores the serial number and input index under the same keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("inputIndex", inputIndex)
        outState.putString("deviceSerialNumber", deviceSerialNumber)
    }

    /**
     * Refreshes the screen each time it returns to the foreground, since events are ignored while
     * it is not resumed.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Delivered on the main thread, so it shares a thread with the button handler and the delayed
     * switch-off; only events for this activity's device are handled, and only while it is
     * resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        if (isResumed && event.product != null && event.product == device) {
            when (event.type) {
                // A communication error during either phase ends the test: the busy indicator is
                // hidden, a failure popup is shown and the status is reset; when no test is
                // running, only the UI is refreshed.
                ProductEvent.ERROR_COM -> {
                    if (testStatus == "Started") {
                        showBusy(false)

                        App.getInstance().infoManager.showPopupCross(mThisActivity, getString(R.string.testFailed))
                        testStatus = null
                    } else if (testStatus == "Ending") {
                        showBusy(false)
                        App.getInstance().infoManager.showPopupCross(mThisActivity, getString(R.string.testFailed))
                        testStatus = null
                    }
                    updateUI()
                }
                // Each device update moves the test one step forward. The first update in
                // "Started" schedules the switch-off; the update that follows in "Ending" reports
                // success. With the 3000 ms delay, a press leads to an update, then about 3 s
                // later a switch-off request and "Ending", then a further update and the success
                // popup.
                ProductEvent.DEVICE_UPDATED -> {
                    if (testDuration == 0) {
                        testStatus = null
                        App.getInstance().infoManager.showPopupCheck(mThisActivity, getString(R.string.testSucceeded))
                    } else if (testStatus == "Started" && !switchOffPending) {
                        // Switch the tested output off again once the test duration has elapsed
                        switchOffPending = true
                        // Posting to the main looper runs the switch-off on the UI thread, in the
                        // same place as the event handlers that read testStatus.
                        Handler(Looper.getMainLooper()).postDelayed({
                            device!!.maintenanceSwitchOutputState(false, 0)
                            testStatus = "Ending"
                            switchOffPending = false
                        }, testDuration.toLong())
                    } else if (testStatus == "Ending") {
                        testStatus = null
                        showBusy(false)
                        App.getInstance().infoManager.showPopupCheck(mThisActivity, getString(R.string.testSucceeded))
                    }
                    updateUI()
                }
                // After a write, the product is saved locally and the module and program data are
                // reported as sent. Then the input at inputIndex decides the outcome: if it is
                // flagged for reset, its sensor data is reset and the screen stays open; otherwise
                // the screen closes.
                ProductEvent.DEVICE_WRITTEN -> {
                    DataManager.getInstance().saveProduct(device)
                    NetworkingModule.IJCReportModuleDatasSent(device, null, null)
                    NetworkingProgram.IJCReportProgramsDatasSent(device)

                    if (device!!.inputsData.mInputs[inputIndex].isReset()) {
                        device!!.resetSensorData(inputIndex)
                    } else {
                        finish()
                    }
                }
            }
        }
    }

}
