/*
 * Walks the user through sending Wi-Fi credentials to a heat pump using the Espressif provisioning
 * library. onCreate takes the serial number and the installation flag from saved state or the
 * intent, then looks up the device through DataManager. It then starts a network scan, and
 * finishes the activity if no device is found. Scan results fill mHotspots, which the list adapter
 * shows; tapping an open network sends credentials at once, while other networks open a password
 * dialog whose validate button stays disabled until verifyPassword accepts the input. Connection
 * events from the event bus and the provisioning callbacks show popups, trigger rescans, or leave
 * through endSetup or backToMainActivity.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.WiFiScanListener

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.adapters.PolytropicHeatPumpWifiListAdapter
import fr.welmevio.connectedpool.custom_views.NonScrollableListView
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager

import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * device, mThisActivity, showBusy and updateUI come from WFBLActivity; this class reads device and
 * may replace it in onCreate.
 */
class PolytropicHeatPumpWifiSetupActivity : WFBLActivity() {
    /**
     * Upper bound checked in startScanAvailableNetworks: the counter is raised before the
     * comparison, so attempts 1 to 5 go ahead and attempt 6 (6 > 5) gives up and returns to the
     * controller screen.
     */
    private val MAX_ATTEMPT_TO_CONNECT = 5
    /**
     * Counts every scan attempt, including retries after scan failures and rescans after a
     * disconnection; only EVENT_DEVICE_CONNECTED resets it to 0.
     */
    private var nbOfTryToConnectDevice = 0
    private lateinit var provisionManager: ESPProvisionManager
    private var featureSteps: ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null
    /**
     * When true, the skip option is shown, the toolbar up arrow is hidden, and endSetup restarts
     * the main view in a cleared task instead of returning to the controller screen.
     */
    private var fromInstallation: Boolean = false
    private var deviceSerialNumber: String? = null
    /**
     * Set once any scan returns a list and never cleared; after that, connection failures no
     * longer show the lost-connection popup.
     */
    private var wifiListScanDone = false

    /**
     * Backing list passed to the adapter; click positions index into it, so it changes only
     * together with updateUI.
     */
    private val mHotspots: ArrayList<WiFiAccessPoint> = ArrayList()
    private lateinit var mHotspotsListView: ListView
    private lateinit var mOptionTextView: TextView
    var adapter: PolytropicHeatPumpWifiListAdapter? = null
    /**
     * Set in handlePassword only when the adapter reports a security label; a null label leaves
     * the value from an earlier dialog.
     */
    private var mPwdIsForWep = false
    /**
     * Holds the form of the password that verifyPassword last accepted, which is what gets sent to
     * the device.
     */
    private var mValidPassword: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_setup)

        // Saved state takes priority over the intent, so a recreated activity keeps the same
        // device and flags.
        if (savedInstanceState != null) {
            fromInstallation =
                savedInstanceState.getBoolean("fromInstallation")
            deviceSerialNumber =
                savedInstanceState.getString("deviceSerialNumber")
            featureSteps =
                savedInstanceState.getParcelableArrayList("featureSteps")
        } else if (intent != null) {
            fromInstallation = intent.getBooleanExtra(
                "fromInstallation",
                false
            )
            deviceSerialNumber =
                intent.getStringExtra("deviceSerialNumber")
            featureSteps =
                intent.getParcelableArrayListExtra("featureSteps")
        }

        provisionManager = ESPProvisionManager.getInstance(applicationContext)

        val serialNumber = deviceSerialNumber
        // Only a non-empty serial replaces device; otherwise the inherited value is kept, and if
        // that is null the check below closes the activity.
        device = if (serialNumber != null && serialNumber.isNotEmpty()) {
            DataManager.getInstance().getDevice(serialNumber)
        } else {
            device
        }

        // Closing here, before any scan or view setup, keeps the later device.communicationData
        // reads from running without a device.
        if (this.device == null) {
            finish()
            return
        }

        // This first scan already counts toward MAX_ATTEMPT_TO_CONNECT.
        handleScanNetworks()

        initView()

    }

    private fun initView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(!fromInstallation)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // The system back path only finishes the activity, while the toolbar navigation below
        // calls onBackPressed, which first reopens the controller screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        toolbar.setNavigationOnClickListener { v -> onBackPressed() }
        val enteteTextView = findViewById<TextView>(R.id.enteteTextView)
        enteteTextView.setText(R.string.SelectWiFi)
        mOptionTextView = findViewById(R.id.optionTextView)
        // Skip leaves through endSetup without sending any credentials.
        mOptionTextView.setOnClickListener { endSetup() }
        mOptionTextView.text = getString(R.string.ignore)
        mOptionTextView.visibility = if (fromInstallation) View.VISIBLE else View.GONE
        mHotspotsListView = findViewById<NonScrollableListView>(R.id.hotspotsList)

        // The adapter is given mHotspots itself, so refilling that list and calling
        // notifyDataSetChanged refreshes the rows.
        adapter = PolytropicHeatPumpWifiListAdapter(this, R.layout.ssid_listitem, mHotspots)
        mHotspotsListView.adapter = adapter
        mHotspotsListView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                itemOnClickWifiClickListener(
                    position
                )
            }
    }

    override fun onBackPressed() {
        backToMainActivity()
        super.onBackPressed()
    }

    /**
     * Reopens ControllerInformationActivity for the same serial; FLAG_ACTIVITY_CLEAR_TOP removes
     * activities stacked above an existing instance of it.
     */
    private fun backToMainActivity() {
        val intent = Intent(mThisActivity, ControllerInformationActivity::class.java)
        intent.putExtra("deviceSerialNumber", deviceSerialNumber)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun handleScanNetworks() {
        startScanAvailableNetworks()
    }

    /**
     * Runs on the main thread. A connection resets the attempt counter and rescans after 2 s, and
     * a disconnection rescans at once, which counts as another attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceConnectionEvent) {

        when (event.eventType) {
            ESPConstants.EVENT_DEVICE_CONNECTED -> {
                nbOfTryToConnectDevice = 0
                handlePopupStatus(
                    PopupStatus.SuccessPopup,
                    getString(R.string.connectedToHeatPump)
                )
                Handler(Looper.getMainLooper()).postDelayed({ startScanAvailableNetworks() }, 2000)
            }

            ESPConstants.EVENT_DEVICE_CONNECTION_FAILED -> {
                // Clearing both fields makes the Bluetooth check in startScanAvailableNetworks
                // fail on the next attempt, which sends the user back after 2 s.
                device.communicationData.bluetoothDevice = null
                device.communicationData.bleUuid = null
                if (!wifiListScanDone) {
                    handlePopupStatus(
                        PopupStatus.FailurePopup,
                        getString(R.string.connexionWithDeviceLostPopup)
                    )
                }
            }

            ESPConstants.EVENT_DEVICE_DISCONNECTED -> {
                startScanAvailableNetworks()
            }
        }
    }

    private fun startScanAvailableNetworks() {
        nbOfTryToConnectDevice++
        if (nbOfTryToConnectDevice > MAX_ATTEMPT_TO_CONNECT) {
            showBusy(false)
            handlePopupStatus(
                PopupStatus.FailurePopup,
                getString(R.string.connectingToHeatPumpFailedPopup)
            )
            // The 3 s delay keeps the failure popup visible before leaving.
            Handler(Looper.getMainLooper()).postDelayed({ backToMainActivity() }, 3000)
            return
        }
        // The scan is requested from provisionManager.espDevice only when a Bluetooth device and
        // UUID are both recorded; otherwise a failure popup is shown and the user is sent back.
        if (device.communicationData.bluetoothDevice != null && device.communicationData.bleUuid != null) {
            handlePopupStatus(
                PopupStatus.ProgressPopup,
                getString(R.string.searchingWifiToConnectPump)
            )
            provisionManager.espDevice.scanNetworks(wifiScanListener)
        } else {
            handlePopupStatus(
                PopupStatus.FailurePopup,
                getString(R.string.connectingToHeatPumpFailedPopup)
            )
            Handler(Looper.getMainLooper()).postDelayed({ backToMainActivity() }, 2000)
        }
    }

    /**
     * Each callback moves to the UI thread before touching views, mHotspots or the attempt
     * counter.
     */
    private val wifiScanListener: WiFiScanListener = object : WiFiScanListener {
        override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>?) {
            runOnUiThread {
                // A null list shows a failure popup but keeps the previous results and does not
                // retry.
                if (wifiList != null) {
                    showBusy(false)
                    wifiListScanDone = true
                    // Results replace those of any earlier scan.
                    mHotspots.clear()
                    mHotspots.addAll(wifiList)
                    updateUI()
                } else {
                    handlePopupStatus(
                        PopupStatus.FailurePopup,
                        getString(R.string.failedToFindNetworksPopup)
                    )
                }
            }
        }

        override fun onWiFiScanFailed(e: Exception) {
            // The scan is retried on the UI thread on each failure, within the attempt limit.
            runOnUiThread { handleScanNetworks() }
        }
    }

    /**
     * The password is empty for open networks, and is otherwise mValidPassword (hex for short WEP
     * keys); the outcome arrives at provisionListener.
     */
    private fun connectDeviceToWifi(hotspot: WiFiAccessPoint, password: String) {
        provisionManager.espDevice.provision(
            hotspot.wifiName,
            password,
            provisionListener
        )
    }

    /**
     * Each failure callback only shows a popup, so the user stays on the list and can pick a
     * network again; only success moves on, through endSetup after 2 s.
     */
    private val provisionListener: ProvisionListener = object : ProvisionListener {
        override fun createSessionFailed(e: Exception) {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.failedHeatPumpToWifiPopup)
                )
            }
        }

        // Intermediate provisioning steps produce no UI; only success or failure is reported.
        override fun wifiConfigSent() {
        }

        override fun wifiConfigFailed(e: Exception) {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.failedHeatPumpToWifiPopup)
                )
            }
        }

        override fun wifiConfigApplied() {}

        override fun wifiConfigApplyFailed(e: Exception) {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.failedHeatPumpToWifiPopup)
                )
            }
        }

        override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason) {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.connectingToHeatPumpFailedPopup)
                )
            }
        }

        override fun deviceProvisioningSuccess() {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.SuccessPopup,
                    "Successfully connected to the wifi !"
                )
            }
            // Posted on the main looper directly, so endSetup runs on the UI thread whichever
            // thread delivered the callback.
            Handler(Looper.getMainLooper()).postDelayed({ endSetup() }, 2000)
        }

        override fun onProvisioningFailed(e: Exception) {
            runOnUiThread {
                handlePopupStatus(
                    PopupStatus.FailurePopup,
                    getString(R.string.failedHeatPumpToWifiPopup)
                )
            }
        }
    }


    /**
     * During installation, the main view becomes the root of a new task with the back stack
     * cleared, and this activity finishes; otherwise the user returns to the controller screen.
     */
    private fun endSetup() {

        if (fromInstallation) {
            val mainIntent = App.getMainViewIntent(mThisActivity)
            mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(mainIntent)
            finish()
        } else {
            backToMainActivity()
        }
    }

    private fun handlePassword(position: Int) {
        var wifiSecurity = adapter!!.getWifiSecurity(mHotspots[position])
        val sSID = mHotspots[position].wifiName
        // Case-insensitive match on the adapter's label selects the WEP length rules in
        // verifyPassword.
        if (wifiSecurity != null) mPwdIsForWep = wifiSecurity.equals("WEP", true)
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        val pwd_dlg = inflater.inflate(
            R.layout.pwd_dlg, LinearLayout(
                mThisActivity
            ), false
        )
        val pwdText = pwd_dlg.findViewById<View>(R.id.pwdTextView) as TextView
        val pwdEditText = pwd_dlg.findViewById<View>(R.id.pwdEditText) as EditText
        pwdText.text = sSID
        val dlgBuilder = AlertDialog.Builder(context)
        dlgBuilder.setView(pwd_dlg)
        dlgBuilder.setTitle(R.string.password)
        dlgBuilder.setPositiveButton(
            R.string.validate,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    showBusy(true)
                    // The non-null assertion relies on the button being enabled only after
                    // verifyPassword returned true, which set mValidPassword.
                    connectDeviceToWifi(mHotspots[position], mValidPassword!!)
                }
            })
        dlgBuilder.setNegativeButton(
            R.string.cancel,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                }
            })
        // show() must come before getButton, because AlertDialog creates its buttons only when it
        // is shown.
        val dialog = dlgBuilder.show()
        if (dialog.window != null) {
            dialog.window!!
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        // The button stays disabled until an edit produces text that verifyPassword accepts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        pwdEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit re-validates, so mValidPassword always matches the current text or is
                // empty.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled =
                    verifyPassword(pwdEditText.text.toString())
            }
        })
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.primary
                )
            )
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.primary
                )
            )
    }

    // WEP keys: 5 or 13 printable characters (sent as hex) or 10 or 26 hex digits;
    // otherwise a passphrase of 8 to 63 printable characters.
    fun verifyPassword(pwd: String): Boolean {
        // Cleared first so that rejected input leaves an empty value rather than an earlier
        // accepted one.
        mValidPassword = ""
        if (mPwdIsForWep) {
            if (pwd.length == 5 || pwd.length == 13) {
                // Kotlin bytes are signed, so any byte of a multi-byte UTF-8 character is negative
                // and fails c < 0x20; "abcde" passes and is sent as "6162636465".
                for (c in pwd.toByteArray(charset("UTF-8"))) if (c < 0x20 || c > 0x7F) return false
                mValidPassword = toHexa(pwd.toByteArray(charset("UTF-8")))
                return true
            } else if (pwd.length == 10 || pwd.length == 26) {
                // After uppercasing, only the bytes 0x30–0x39 and 0x41–0x46 (0–9, A–F) pass;
                // "0a1b2c3d4e" becomes "0A1B2C3D4E", while any "g" is rejected.
                for (c in pwd.uppercase(Locale.getDefault())
                    .toByteArray(charset("UTF-8"))) if (c < 0x30 || c > 0x46 || (c > 0x39 && c < 0x41)) return false
                mValidPassword = pwd.uppercase(Locale.getDefault())
                return true
            }
        } else {
            // Accepts lengths 8 to 63 inclusive, with the same printable-ASCII byte check, and
            // keeps the text unchanged.
            if (7 < pwd.length && pwd.length < 64) {
                for (c in pwd.toByteArray(charset("UTF-8"))) if (c < 0x20 || c > 0x7F) return false
                mValidPassword = pwd
                return true
            }
        }
        return false
    }

    override fun updateUI() {
        super.updateUI()
        // Redraws the list from mHotspots after the base refresh.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Writes two uppercase hex digits per byte, so bytes 0x61 0x62 give "6162" and the result is
     * twice the input length.
     */
    private fun toHexa(bytes: ByteArray): String {
        val result = StringBuilder(2 * bytes.size)
        for (b in bytes) result.append(java.lang.String.format("%02X", b))
        return result.toString()
    }

    private enum class PopupStatus {
        SuccessPopup, FailurePopup, ProgressPopup
    }

    /**
     * Maps each status to one of the three infoManager popups, shown on mThisActivity.
     */
    private fun handlePopupStatus(popupType: PopupStatus, message: String) {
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
     * A label containing "SANS" or "NONE" (case-sensitive) counts as an open network and is sent
     * with an empty password; any other label, or null, opens the password dialog.
     */
    private fun itemOnClickWifiClickListener(position: Int) {
        var wifiSecurity = adapter?.getWifiSecurity(mHotspots[position])
        if ((wifiSecurity?.contains("SANS") == true) ||(wifiSecurity?.contains("NONE") == true)) {
            showBusy(true)
            connectDeviceToWifi(mHotspots[position], "")
        } else {
            handlePassword(position)
        }
    }

}
