/*
 * Guides the user through finding a heat pump over BLE with the ESP provisioning library,
 * connecting to it, and then moving on to the next setup screen. onCreate reads the device from
 * saved state or intent extras and starts a scan filtered by the device's gateway Bluetooth name.
 * The scan listener connects to the first peripheral that advertises a service UUID and then stops
 * the scan. Connection results arrive in onEvent as DeviceConnectionEvent; it updates the status
 * text and popups and, on success, picks the next activity from the device capabilities. The
 * isScanning and deviceFound flags are shared by the listener, the reconnect button and onEvent,
 * and updateProgressAndScanBtn draws the button and progress bar from isScanning.
 */
package fr.welmevio.connectedpool.activities

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.listeners.BleScanListener

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StepByStepPolytropicHeatPumpSetupActivity :
    WFBLActivity() {

    /**
     * Key used to look up the product in DataManager; it is also passed on as an extra to the next
     * activity.
     */
    private var deviceSerialNumber: String? = null
    private var deviceSecurityType: Int = 0
    var device: Product? = null
    private lateinit var provisionManager: ESPProvisionManager
    private lateinit var toolbar: Toolbar
    private lateinit var btnReconnect: Button
    private lateinit var progressBar: ProgressBar
    private var mtTextView: TextView? = null
    /**
     * True from the start of a scan until a connection result arrives or a scan ends without a
     * match; onEvent reports a disconnection only while this is true.
     */
    private var isScanning = false
    private var fromInstallation: Boolean = false
    /**
     * Set when a peripheral with a service UUID is found and read by scanCompleted to choose
     * between the failure and the "trying to connect" messages; the reconnect button resets it.
     */
    private var deviceFound = false
    private var featureSteps: ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_step_by_step_polytropic_heat_pump_setup)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener{ onBackPressed() }

        // savedInstanceState is non-null only when the activity is recreated, so it takes
        // priority; otherwise the intent extras are used, and fromInstallation defaults to false.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation")
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber")
        } else if (intent != null) {
            fromInstallation = intent.getBooleanExtra("fromInstallation", false)
            deviceSerialNumber = intent.getStringExtra("deviceSerialNumber")
        }

        // A null or empty serial leaves device null, so the later device?. calls do nothing and
        // the title is formatted with a null name.
        if (deviceSerialNumber != null && deviceSerialNumber!!.isNotEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber)
        }

        initViews()
        // provisionManager is lateinit and is first used in scanBleHeatPump, so it must be
        // assigned before that call.
        provisionManager = ESPProvisionManager.getInstance(applicationContext)

        scanBleHeatPump()
    }

    override fun onBackPressed() {
        // Clearing isScanning before leaving means a later disconnection event is not shown as a
        // lost connection.
        isScanning = false
        provisionManager.stopBleScan()
        super.onBackPressed()
    }

    /**
     * Initialize UI components and set their initial states and listeners.
     */
    private fun initViews() {
        btnReconnect = findViewById(R.id.btn_reconnect)
        progressBar = findViewById(R.id.ble_searching_progress_indicator)
        progressBar.visibility = View.GONE

        btnReconnect.setOnClickListener(btnReconnectClickListener)
        progressBar = findViewById(R.id.ble_searching_progress_indicator)
        mtTextView = findViewById(R.id.connexion_title_message)

        (findViewById<View>(R.id.enteteTextView) as TextView).text =
            getString(R.string.titleConnectHeatPump, device?.ipxData?.gatewayBluetoothName)
    }

    /**
     * Update the state of the reconnect button and the visibility of the progress bar
     * based on the current scanning state.
     */
    private fun updateProgressAndScanBtn() {
        // While a scan is running the button is disabled and dimmed to 0.4 alpha, so a second scan
        // cannot be started; otherwise it is re-enabled and the progress bar is hidden.
        if (isScanning) {
            btnReconnect.isEnabled = false
            btnReconnect.setAlpha(0.4f)
            btnReconnect.setTextColor(Color.WHITE)
            progressBar.visibility = View.VISIBLE
        } else {
            btnReconnect.isEnabled = true
            btnReconnect.setAlpha(1f)
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Establish a connection with the provided BLE device using the specified UUID.
     */
    fun connectHeatPump(bleDevice: BluetoothDevice, uuid: String) {
        // Stored on the product so scanBleHeatPump can tell that an ESP device already exists;
        // disconnection and connection-failure events clear both fields.
        device?.communicationData?.bluetoothDevice = bleDevice
        device?.communicationData?.bleUuid = uuid
        provisionManager.espDevice.connectBLEDevice(bleDevice, uuid)
    }

    /**
     * Scan for nearby BLE devices.
     */
    private fun scanBleHeatPump() {
        isScanning = true
        mtTextView?.text = getString(R.string.tryingToFindHeatPump)
        // If an earlier attempt left a BLE device or UUID on the product, the existing
        // provisionManager.espDevice is reused. Otherwise a new BLE ESP device with SECURITY_0 is
        // created, and connectHeatPump later connects through it.
        val alreadyFoundBle = device?.communicationData?.bluetoothDevice != null
                || device?.communicationData?.bleUuid != null
        if (!alreadyFoundBle) {
            provisionManager.createESPDevice(
                ESPConstants.TransportType.TRANSPORT_BLE,
                ESPConstants.SecurityType.SECURITY_0
            )
        }

        // Results go to bleScanListener; the name filter is null when device is null.
        provisionManager.searchBleEspDevices(device?.ipxData?.gatewayBluetoothName, bleScanListener)
        updateProgressAndScanBtn()
    }

    /**
     * Listens to the BLE scan. If a device advertising a service UUID is found,
     * connect to it and stop the scan.
     */
    private val bleScanListener: BleScanListener = object : BleScanListener {
        override fun scanStartFailed() {
            handlePopupStatus(
                PopupStatus.FailurePopup,
                getString(R.string.startScanFailedPopup)
            )
        }

        override fun onPeripheralFound(device: BluetoothDevice, scanResult: ScanResult) {
            showBusy(false)

            deviceFound = true

            val scanRecord = scanResult.scanRecord
            // A peripheral is connected only if its scan record lists at least one service UUID.
            // If not, deviceFound is cleared again, so scanCompleted reports failure unless a
            // later result matches.
            if (scanRecord!!.serviceUuids != null && scanRecord.serviceUuids.size > 0) {
                // Store the first instance of 128-bit UUID of the device.
                // UUID will help to connect the BLE device
                val deviceUUID = scanRecord.serviceUuids[0].toString()
                // The connection finishes asynchronously; its result reaches onEvent, not this
                // listener.
                connectHeatPump(device, deviceUUID)
                provisionManager.stopBleScan()
            } else {
                deviceFound = false
            }
        }

        override fun scanCompleted() {
            // With no match, isScanning is cleared so the reconnect button becomes usable again.
            // After a match it stays true until onEvent receives a connection result.
            if (!deviceFound) {
                mtTextView?.text = getString(
                    R.string.failedToFindHeatPump,
                    DataManager.getInstance().getDevice(deviceSerialNumber).ipxData.gatewayBluetoothName
                )
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.failedToFindHeatPumpPopup)
                )
                isScanning = false
            } else {
                mtTextView?.text = getString(R.string.tryingToConnectToHeatPump)
            }
            updateProgressAndScanBtn()
        }

        override fun onFailure(e: Exception) {
            // Shows the not-found message with the gateway name from DataManager, a failure popup
            // and a log entry; isScanning is left unchanged here.
            mtTextView?.text = getString(
                R.string.failedToFindHeatPump,
                DataManager.getInstance().getDevice(deviceSerialNumber).ipxData.gatewayBluetoothName
            )
            handlePopupStatus(
                PopupStatus.FailurePopup,
                getString(R.string.errorInternetNotAvailable)
            )
            Log.e("Scan Failed !", e.message!!)
            e.printStackTrace()
        }
    }

    // Define this listener at the class level
    private val btnReconnectClickListener: View.OnClickListener = View.OnClickListener {
        // Clears the result of the previous scan so scanCompleted judges only the new one.
        deviceFound = false
        scanBleHeatPump()
    }

    /**
     * According to the device capabilities, this method determines the next activity to launch
     * and prepares an Intent, which it then sends after a 2-second delay.
     */
    private fun startActivityAndProcessDeviceCapabilities() {
        var intentNextActivity: Intent
        val deviceCapabilities = provisionManager.espDevice.deviceCapabilities
        // For example, a capability list that contains "wifi_scan" leads to
        // PolytropicHeatPumpWifiSetupActivity, and any other list leads to the main view intent.
        val wifiListRequired = deviceCapabilities.contains("wifi_scan")
        if (wifiListRequired) {
            // The device supports Wi-Fi scanning, so go directly to the Wi-Fi setup screen
            intentNextActivity = Intent(
                mThisActivity,
                PolytropicHeatPumpWifiSetupActivity::class.java
            )
        } else {
            intentNextActivity = App.getMainViewIntent(mThisActivity)
        }
        // Both possible targets get the same two extras that this activity reads in onCreate.
        intentNextActivity.putExtra("fromInstallation", fromInstallation)
        intentNextActivity.putExtra("deviceSerialNumber", deviceSerialNumber)

        // The launch is posted to the main looper 2000 ms later; this activity is not finished
        // here.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(intentNextActivity)
        }, 2000)
    }

    /**
     * Enumeration for various popup statuses.
     */
    private enum class PopupStatus {
        SuccessPopup,
        FailurePopup,
        ProgressPopup
    }

    private fun handlePopupStatus(popupType: PopupStatus, message: String) {
        // Each status maps to one infoManager call: a check popup, a cross popup or a progress
        // display.
        when (popupType) {
            PopupStatus.SuccessPopup -> App.getInstance().infoManager.showPopupCheck(
                mThisActivity,
                message
            )

            PopupStatus.FailurePopup -> App.getInstance().infoManager.showPopupCross(
                mThisActivity,
                message
            )

            PopupStatus.ProgressPopup -> App.getInstance().infoManager.showProgress(
                mThisActivity,
                message
            )
        }
    }

    /**
     * EventBus delivers each DeviceConnectionEvent on the main thread, so the runOnUiThread blocks
     * below run at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceConnectionEvent) {
        /* Handles BLE connection events of the provisioning library. */
        when (event.eventType) {
            // isScanning is cleared before updateProgressAndScanBtn, which re-enables the
            // reconnect button even though it has just been hidden.
            ESPConstants.EVENT_DEVICE_CONNECTED -> {
                isScanning = false
                btnReconnect.visibility = View.GONE
                handlePopupStatus(
                    PopupStatus.SuccessPopup,
                    getString(R.string.connectedToHeatPump)
                )
                runOnUiThread {
                    mtTextView?.text = getString(R.string.connectedToHeatPump)
                }
                startActivityAndProcessDeviceCapabilities()
                updateProgressAndScanBtn()
            }
            ESPConstants.EVENT_DEVICE_DISCONNECTED -> {
                // Forgetting the BLE device and UUID makes the next scan create a fresh ESP
                // device.
                device?.communicationData?.bluetoothDevice = null
                device?.communicationData?.bleUuid = null
                // After a successful connection isScanning is already false, so a later
                // disconnection is handled silently.
                if (isScanning) {
                    isScanning = false
                    runOnUiThread {
                        mtTextView?.text = getString(R.string.connexionToHeatPumpLost)
                    }
                    updateProgressAndScanBtn()
                    handlePopupStatus(
                        PopupStatus.FailurePopup,
                        getString(R.string.connexionWithDeviceLostPopup)
                    )
                }
            }
            ESPConstants.EVENT_DEVICE_CONNECTION_FAILED -> {
                // A failed connection is always reported and isScanning is cleared, so the user
                // can retry with the reconnect button.
                device?.communicationData?.bluetoothDevice = null
                device?.communicationData?.bleUuid = null
                isScanning = false
                runOnUiThread {
                    mtTextView?.text = getString(
                        R.string.failedToConnectToHeatPump,
                        DataManager.getInstance().getDevice(deviceSerialNumber).ipxData.gatewayBluetoothName
                    )
                }
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.connectingToHeatPumpFailedPopup)
                )
                updateProgressAndScanBtn()
            }
        }
    }

}
