/*
 * Shows the list of products that have a firmware update available. onCreate sets up the toolbar
 * with back navigation, the header text and a vertical RecyclerView backed by
 * AvailableDeviceFirmwareUpdatesAdapter. Each onResume calls updateUI, which has the adapter
 * rebuild its lists, so the screen refreshes whenever it comes back to the front.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R

class AvailableDeviceFirmwareUpdatesActivity : WFBLActivity() {

    /**
     * Assigned in onCreate and read by updateUI, so updateUI must not run before onCreate.
     */
    lateinit var firmwareUpdateAdapter: AvailableDeviceFirmwareUpdatesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_available_device_firmware_updates)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.updatesAvailable)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter keeps this activity so that each update can read its connectedPool and
        // connectedGarden.
        firmwareUpdateAdapter = AvailableDeviceFirmwareUpdatesAdapter(mThisActivity as AvailableDeviceFirmwareUpdatesActivity)
        recyclerView.adapter = firmwareUpdateAdapter
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    override fun updateUI() {
        super.updateUI()
        firmwareUpdateAdapter.update()
    }

}
