/*
 * Shows the nearby Bluetooth devices list, restricted to relays, for the device whose serial
 * number arrives in the "deviceSerialNumber" extra, hosting that list as a fragment under a ping
 * title.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment

class PingRelayMaintenanceActivity : WFBLActivity() {

    private lateinit var  toolbar: Toolbar
    private lateinit var curvesView: CurvesView
    private var deviceSerialNumber: String? = null
    private var device: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping_relay_maintenance)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // ToolBar Back
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Instance of extras
        if (intent != null) {
            // Stays null when the extra is missing, and the device lookup below then receives
            // null.
            deviceSerialNumber = intent.getStringExtra("deviceSerialNumber")
        }
        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.pingTitle) + ""

        val bluetoothNearbyDevicesFragment = BluetoothNearbyDevicesFragment.getInstance()
        // The filter is set on the instance before the transaction below places it, so the
        // fragment is configured before it is attached.
        bluetoothNearbyDevicesFragment.setFilterDeviceIsRelay(true, DataManager.getInstance().getDevice(deviceSerialNumber))

        // Replace fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_ping, bluetoothNearbyDevicesFragment)
                .commit()
    }

    /**
     * updateUI runs on every return to the foreground, not only after creation.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }
}
