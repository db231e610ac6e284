/*
 * Lists the modules whose network configuration needs updating and handles what happens after new
 * internet parameters are written to one of them. onCreate sets up the toolbar and attaches the
 * adapter in card view mode, and onResume then calls updateUI to rebuild the list. Tapping a row
 * in the adapter sets device and starts the write. The result comes back as a ProductEvent on the
 * main thread. An error closes the Bluetooth link. A successful write stores a new server address,
 * saves the product, pushes its metadata and refreshes the list.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.ble.BleManager
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NetworkConfigurationUpdatesActivity : WFBLActivity() {
    /**
     * Assigned in onCreate. updateUI dereferences it, so updateUI must not run before onCreate has
     * set it.
     */
    lateinit var networkConfigurationUpdateAdapter: NetworkConfigurationUpdatesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_configuration_updates)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mEnteteTextView = findViewById<TextView>(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.networkConfigurationUpdates)
        toolbar.setNavigationOnClickListener { onBackPressed() }


        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The adapter needs the concrete activity type so that its click handler can set device
        // and call showBusy.
        networkConfigurationUpdateAdapter =
            NetworkConfigurationUpdatesAdapter(mThisActivity as NetworkConfigurationUpdatesActivity)
        networkConfigurationUpdateAdapter.recyclerViewSectionMode =
            SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview
        recyclerView.adapter = networkConfigurationUpdateAdapter
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume keeps the list in step with products whose update has
        // finished.
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        networkConfigurationUpdateAdapter.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        // Events that arrive while the screen is not resumed are dropped and are not replayed
        // later.
        if (!isResumed) return

        // Only events for the product chosen by the last row tap are handled; events for other
        // products are ignored.
        if (event.product != null && event.product == device) {
            when (event.type) {
                // Plays the failure sound, ends the Bluetooth connection and clears the busy
                // indicator the click handler turned on. It asks for Bluetooth activation when BLE
                // is not started.
                ProductEvent.ERROR_COM -> {
                    SoundPlayer.getInstance().playSound(false)
                    BleManager.getInstance().endConnection()
                    showBusy(false)
                    if (!App.getInstance().isBluetoothLEStarted)
                        askBTActivation()
                }
                ProductEvent.DEVICE_WRITTEN, ProductEvent.DEVICE_INTERNET_PARAMS_WRITTEN -> {
                    // The server address is overwritten, saved locally and sent through
                    // NetworkingModule only while the device still reports that its configuration
                    // needs updating. The confirmation popup is shown in both cases.
                    if (device.networkConfigurationShouldBeUpdated()) {
                        device.metadata.serverIPAddress = "203.0.113.10"
                        DataManager.getInstance().saveProduct(device)
                        NetworkingModule.updateIJCModuleMetadata(device)
                    }
                    App.getInstance().infoManager.showPopupCheck(mThisActivity, getString(R.string.networkSetupComplete))
                    // Rebuilding the list lets the adapter re-check every product against
                    // networkConfigurationShouldBeUpdated.
                    updateUI()
                }
            }
        }
    }
}
