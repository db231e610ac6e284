package fr.welmevio.connectedpool.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment

/**
 * Maintenance: lists all the nearby Bluetooth devices; touching one connects to it and opens its
 * maintenance screen.
 */
class MaintenanceActivity : WFBLActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping_relay_maintenance)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)!!
        mEnteteTextView.text = getString(R.string.maintenance)

        val bluetoothNearbyDevicesFragment = BluetoothNearbyDevicesFragment.getInstance()
        // The fragment is shared with the relay ping screen, so its relay filter is cleared.
        bluetoothNearbyDevicesFragment.setFilterDeviceIsRelay(false, null)

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_ping, bluetoothNearbyDevicesFragment)
                .commit()
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }
}
