/*
 * Asks the device for the hotspots around it as soon as the screen opens, then reacts only to
 * product events for that device while the screen is resumed, handled on the main thread. A
 * device-updated event fills the list, a lost connection shows a message, and a write event after
 * a configuration confirms it. configurationSent tells those last two cases apart and also stops a
 * device update from reloading the list during configuration. The serial number, installation flag
 * and feature steps survive recreation through the saved bundle.
 */
package fr.welmevio.connectedpool.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.adapters.SSIDAdapter
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.http.Hotspot
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Wi-Fi set-up of a relay: the device scans the hotspots around it, the user picks one and types
 * its password, and the device is configured with it. In installation the set-up then goes on to
 * StartSetupActivity.
 */
class WifiSetupActivity : WFBLActivity() {
    private var featureSteps: ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null
    private var fromInstallation: Boolean = false
    private var deviceSerialNumber: String? = null

    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val mHotspots: ArrayList<Hotspot> = ArrayList()
    private lateinit var mHotspotsListView: ListView
    private var adapter: SSIDAdapter? = null

    // Set while the device applies a configuration, so that its write event ends the set-up.
    private var configurationSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_setup)

        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation")
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber")
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps")
        } else if (intent != null) {
            fromInstallation = intent.getBooleanExtra("fromInstallation", false)
            deviceSerialNumber = intent.getStringExtra("deviceSerialNumber")
            featureSteps = intent.getParcelableArrayListExtra("featureSteps")
        }

        // Without a serial number the device chosen before this screen is configured.
        val serialNumber = deviceSerialNumber
        if (serialNumber != null && serialNumber.isNotEmpty()) {
            device = DataManager.getInstance().getDevice(serialNumber)
        }
        if (device == null) {
            finish()
            return
        }

        initView()

        // The progress stays up until a DEVICE_UPDATED or ERROR_COM event hides it.
        App.getInstance().infoManager.showProgress(mThisActivity, getString(R.string.searchingWifiNetworks))
        device.getHotspots()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("fromInstallation", fromInstallation)
        outState.putString("deviceSerialNumber", device.manufacturerData.sn)
        outState.putParcelableArrayList("featureSteps", featureSteps)
    }

    private fun initView() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        // The up arrow is hidden during installation, though the navigation click still goes back.
        supportActionBar?.setDisplayHomeAsUpEnabled(!fromInstallation)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val enteteTextView = findViewById<TextView>(R.id.enteteTextView)!!
        enteteTextView.setText(R.string.SelectWiFi)
        // During installation the Wi-Fi can be skipped.
        val optionTextView = findViewById<TextView>(R.id.optionTextView)!!
        optionTextView.setOnClickListener { endSetup() }
        optionTextView.text = getString(R.string.ignore)
        // Only shown in installation, where endSetup leads to StartSetupActivity. Outside
        // installation endSetup would only finish.
        optionTextView.visibility = if (fromInstallation) View.VISIBLE else View.GONE

        mHotspotsListView = findViewById(R.id.hotspotsList)!!
        adapter = SSIDAdapter(this, R.layout.ssid_listitem, mHotspots)
        mHotspotsListView.adapter = adapter
        mHotspotsListView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> onClickHotspot(position) }
    }

    override fun updateUI() {
        super.updateUI()
        adapter?.notifyDataSetChanged()
    }

    private fun onClickHotspot(position: Int) {
        val hotspot = mHotspots[position]
        // An open network needs no password.
        if (hotspot.mSecurite.isEmpty() || hotspot.mSecurite.contains("NONE")) {
            sendConfiguration(hotspot, "")
        } else {
            askPassword(hotspot)
        }
    }

    private fun askPassword(hotspot: Hotspot) {
        val pwdDlg = LayoutInflater.from(this).inflate(R.layout.pwd_dlg, LinearLayout(mThisActivity), false)
        // Shows the network name the password is for.
        pwdDlg.findViewById<TextView>(R.id.pwdTextView)!!.text = hotspot.mSSID
        val pwdEditText = pwdDlg.findViewById<EditText>(R.id.pwdEditText)!!
        val dialog = AlertDialog.Builder(this)
            .setView(pwdDlg)
            .setTitle(R.string.password)
            .setPositiveButton(R.string.validate) { _, _ -> sendConfiguration(hotspot, pwdEditText.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    private fun sendConfiguration(hotspot: Hotspot, password: String) {
        showBusy(true)
        // Set before the request so the matching write event is recognised. Until then, device
        // updates no longer reload the list.
        configurationSent = true
        device.wifiConfig(hotspot.mSSID, hotspot, password)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        // Drops events while the screen is not resumed and events for any other product.
        if (!this.isResumed || event.product == null || event.product != device) {
            return
        }
        when (event.type) {
            ProductEvent.ERROR_COM -> { // connection lost
                showBusy(false)
                App.getInstance().infoManager.hide()
                App.getInstance().infoManager.showMessage(mThisActivity, R.string.connectperdue)
            }
            ProductEvent.DEVICE_UPDATED -> { // hotspots read
                if (!configurationSent) {
                    App.getInstance().infoManager.hide()
                    mHotspots.clear()
                    // If the device has no installation data or no hotspot list, the list stays
                    // empty after the clear.
                    device.installationData?.listeHotSpots?.let { mHotspots.addAll(it) }
                    updateUI()
                }
            }
            ProductEvent.DEVICE_WRITTEN -> { // configuration written
                if (configurationSent) {
                    // Cleared first so a repeated write event does not show a second popup.
                    // endSetup runs only when the user confirms the popup.
                    configurationSent = false
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCheck(mThisActivity, getString(R.string.wifiConfigured)) { endSetup() }
                }
            }
        }
    }

    /**
     * In installation the set-up restarts at StartSetupActivity; otherwise the previous screen
     * comes back.
     */
    private fun endSetup() {
        if (fromInstallation) {
            val intent = Intent(mThisActivity, StartSetupActivity::class.java)
            // Clearing the task makes StartSetupActivity the only activity, so back cannot return
            // to the Wi-Fi screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra("fromInstallation", fromInstallation)
            intent.putExtra("deviceSerialNumber", device.manufacturerData.sn)
            intent.putExtra("featureSteps", featureSteps)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
        // Runs in both cases. Outside installation this is what returns to the previous screen.
        finish()
    }
}
