/*
 * Shows a read-only card describing one input or relay of a device, chosen by serial number and
 * index from the saved state or the launching intent. onCreate resolves the device through
 * DataManager, snapshots its cache into localDeviceCacheCopy and builds a single-section adapter;
 * onResume then calls updateUI, which reloads the filtered presets and refreshes the adapter. The
 * section's three rows read from the snapshot, while the footer's visibility checks the live
 * cache. ProductEvent messages on the main thread drive refreshes, and a written device is saved,
 * reported to the server, then either has its sensor data reset or closes the screen.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class InputOutputConfActivity : WFBLActivity() {

    /////////////////////////////////////// Private properties ////////////////////////////////////

    private var recyclerView: RecyclerView? = null
    private var recyclerViewAdapter: InputOutputConfRecyclerViewAdapter? = null
    private var localDeviceCacheCopy: Product? = null
    private var mOptionTextView: TextView? = null
    var testStatus: String? = null
    private var filteredSensorsConfigurationPresets: ArrayList<JSONObject>? = null
    private var curvesView: CurvesView? = null

    /**
     * Key used to look up the device in DataManager; a null or empty value leaves device unset,
     * which closes the activity.
     */
    private var deviceSerialNumber: String? = null

    /**
     * Position of the input in inputsData.mInputs; defaults to 0 when neither the bundle nor the
     * intent holds it.
     */
    private var inputIndex = 0

    /**
     * Saved and restored under the key "programIndex", not "outputIndex".
     */
    private var outputIndex = 0

    /**
     * Compared with "Input" to decide whether the third row shows the interval or relaySatus.
     */
    var confType: String? = null
    /**
     * Text set by setStatus and shown in the third row when confType is not "Input"; it stays null
     * if no product branch matches.
     */
    var relaySatus: String? = null

    ////////////////////////////////////////// Creation ///////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conf_maintenance_activity)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }

        curvesView = findViewById<View>(R.id.blueCurves) as CurvesView
        curvesView!!.type = CurvesView.CurvesType.toolbar_blue_reversed

        // The run block ends with an assignment, so it yields Unit and the elvis branch only runs
        // when savedInstanceState is null; that branch is a lambda invoked at once by the trailing
        // () and reads the same values from the intent.
        savedInstanceState?.run {
            deviceSerialNumber = this.getString("deviceSerialNumber")
            inputIndex = this.getInt("inputIndex", 0)
            this@InputOutputConfActivity.confType = this.getString("confType")
            outputIndex = this.getInt("programIndex", 0)
        } ?: {
            this@InputOutputConfActivity.intent?.run {
                deviceSerialNumber = this.getStringExtra("deviceSerialNumber")
                inputIndex = getIntExtra("inputIndex", 0)
                outputIndex = getIntExtra("programIndex", 0)
                confType = this.getStringExtra("confType")
            }
        }()

        if (deviceSerialNumber != null && deviceSerialNumber!!.isNotEmpty()) {
            device =
                DataManager.getInstance().getDevice(deviceSerialNumber)
        }

        // Without a device nothing below can be built, so the activity closes before setStatus or
        // the adapter touch device.
        if (device == null) {
            finish()
            return
        }
        setStatus()
        // A clone, so the rows keep the state from opening time rather than following the cache
        // DataManager keeps updating; updateUI also reads the manufacturer type from this copy.
        localDeviceCacheCopy = DataManager.getInstance()
            .getDeviceCache(device)
            .clone()

        mEnteteTextView = findViewById<View>(R.id.enteteTextView) as TextView
        mEnteteTextView!!.text = getString(R.string.confMaintenanceTitle)

        val activity = this
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        // Created only after device is known, because the adapter's init block dereferences device
        // and inputIndex.
        recyclerViewAdapter =
            InputOutputConfRecyclerViewAdapter(
                mThisActivity as InputOutputConfActivity
            )
        recyclerView?.run {
            adapter = recyclerViewAdapter
            layoutManager = LinearLayoutManager(
                mThisActivity
            )
        }
        recyclerViewAdapter?.run {
            recyclerViewSectionMode =
                SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview
        }

        mOptionTextView = this@InputOutputConfActivity.findViewById<View>(R.id.optionTextView) as TextView
        mOptionTextView?.let { it.setText(R.string.done) }
        mOptionTextView?.let { it.visibility = View.VISIBLE }
        // The "done" label in the toolbar runs onValidate.
        mOptionTextView?.setOnClickListener { _ -> activity.onValidate() }
    }

    /**
     * Branches are checked in order, so a pool programming product reports the state of its first
     * program even if other status data exist; a lighting product yields lightingStatusData as
     * text.
     */
    fun setStatus() {
        if (device.isPoolProgrammingProduct) {
            relaySatus = (device.poolProgramming.mPrograms[0].state).toString()
        } else if (device.isLightingProduct) {
            relaySatus = (device.lightingStatusData).toString()
        } else if (device.agriculturalData != null) {
            relaySatus = (device.agriculturalStatusData).toString()
        } else if (device.irrigationStatusData != null) {
            relaySatus = (device.irrigationStatusData).toString()
        }
    }


    /**
     * Keys written here must match those read in onCreate for a recreated activity to show the
     * same input.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("inputIndex", inputIndex)
        outState.putString("deviceSerialNumber", deviceSerialNumber)
        outState.putString("confType", confType)
        outState.putInt("programIndex", outputIndex)
    }

    ///////////////////////////////// Visible (Activité active) ///////////////////////////////////
    public override fun onResume() {
        super.onResume()
        updateUI()
    }

    ///////////////////////////////////// Model Update ////////////////////////////////////////////
    override fun updateUI() {
        super.updateUI()
        // Presets are limited to the sensor types allowed for this manufacturer type at
        // inputIndex.
        filteredSensorsConfigurationPresets = DataManager.getInstance()
            .getSensorsConfigurationPresetsFilteredByTypes(
                Input.SensorType.getSupportedSensorTypes(
                    localDeviceCacheCopy!!.manufacturerData.type,
                    inputIndex
                )
            )
        recyclerViewAdapter?.update()
    }


    fun getConfTypeInfo(): String? {
        return confType;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Controller ///////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    private fun onValidate() {
        showBusy(false)
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// Events ////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onProductEvent(event: ProductEvent) {
        // Events are dropped while the activity is not resumed and for any other product, so only
        // updates for the shown device reach the UI.
        if (!this.isResumed || event.product == null || event.product != device) {
            return
        }
        when (event.type) {
            ProductEvent.ERROR_COM, ProductEvent.DEVICE_UPDATED ->
                updateUI()
            ProductEvent.DEVICE_WRITTEN -> {
                DataManager.getInstance().saveProduct(device)

                // On envoie les données au serveur immédiatement
                NetworkingModule.IJCReportModuleDatasSent(device, null, null)
                NetworkingProgram.IJCReportProgramsDatasSent(device)
                // If the input is flagged as reset, the screen stays open and its sensor data is
                // requested again; otherwise the write is complete and the activity closes.
                if (device.inputsData.mInputs[inputIndex].isReset) {
                    // Si le capteur a été reseté, on récupère à nouveau ses données
                    device.resetSensorData(inputIndex)
                } else {
                    finish()
                    return
                }
            }
            else -> {
            }
        }
    }


    private inner class InputOutputConfRecyclerViewAdapter internal constructor(private val activity: InputOutputConfActivity) :
        SectionedRecyclerViewAdapter() {
        init {
            val title = getString(R.string.information)
            // The warning appears only when the input accepts more than one sensor type; with one
            // supported type the footer is empty and onBindFooterViewHolder hides it.
            val footer =
                if (Input.SensorType.getSupportedSensorTypes(
                        device!!.manufacturerData!!.type,
                        inputIndex
                    ).size > 1
                ) this@InputOutputConfActivity.getString(R.string.inputTypeChangeWarning) else ""
            // Key "0" is the one update() looks up, and index 0 is the only case
            // onBindItemViewHolder fills.
            addSection("0", InputsSetupSection(activity, title, footer, 0))
        }

        fun update() {
            // Unlike the rows, this reads the live DataManager cache: the footer is hidden when
            // the input is not reset and shown while it is reset or when device is null.
            if (activity.device != null
                && !DataManager.getInstance().getDeviceCache(device).inputsData
                    .mInputs[inputIndex].isReset
            ) {
                getSection("0").setHasFooter(false)
            } else {
                getSection("0").setHasFooter(true)
            }
            recyclerViewAdapter?.notifyDataSetChanged()
        }
    }

    inner class InputsSetupSection     // Constructor
        (var activity: InputOutputConfActivity, var title: String, var footer: String, var index: Int) : Section(
            R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem
        ) {
        // Three rows: type, name, then interval or state.
        override fun getContentItemsTotal(): Int {
            return if (activity.device != null) {
                3
            } else 0
        }

        override fun getHeaderViewHolder(view: View): ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: ViewHolder) {
            (holder as HeaderViewHolder).tvTitle.setText(title)
            (holder as HeaderViewHolder).tvTitle.isAllCaps = true
        }

        override fun onBindFooterViewHolder(holder: ViewHolder) {
            (holder as FooterViewHolder).tvTitle.setText(footer)
            // An empty footer string collapses the text view instead of leaving blank space.
            if (footer.length == 0) {
                (holder as FooterViewHolder).tvTitle.visibility = View.GONE
            } else {
                (holder as FooterViewHolder).tvTitle.visibility = View.VISIBLE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            // return a custom instance of ViewHolder for the items of this section
            return InputsSetupViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            (holder as InputsSetupViewHolder).apply {
                val localDevice = activity.localDeviceCacheCopy!!
                val input = localDevice.inputsData.mInputs[activity.inputIndex]

                when (index) {
                    0 -> {
                        when (position) {
                            0 -> {
                                tvTitle.text = activity.getString(R.string.type)
                                tvInfo.text =
                                    input.type.toString()
                            }
                            1 -> {
                                // Nom du capteur
                                tvTitle.text = activity.getString(R.string.name)
                                // An empty name falls back to the type, so an unnamed input shows
                                // its type text in both the first and second rows.
                                tvInfo.text =
                                    input.name.let { if (it.isEmpty()) input.type.toString() else input.name }
                            }
                            2 -> {
                                // For confType "Input" an interval of 15 shows "15 min"; any other
                                // value, including null, shows relaySatus.
                                if (this@InputOutputConfActivity.getConfTypeInfo() == "Input") {
                                    tvTitle.text = activity.getString(R.string.intervalle)
                                    tvInfo.text =
                                        "${input.interval} min"
                                } else {
                                    tvTitle.text = activity.getString(R.string.state)
                                    tvInfo.text =
                                        relaySatus
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // A single item layout, so every row uses view type 0.
            return 0
        }

        // Sous classe
        inner class InputsSetupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val ivProduct: ImageView
            private val ivAlert: ImageView
            val tvTitle: TextView
            val tvInfo: TextView
            val container: View

            init {
                tvTitle = view.findViewById<View>(R.id.titleTextView) as TextView
                tvInfo = view.findViewById<View>(R.id.infoTextView) as TextView
                container = view.rootView
                ivProduct = view.findViewById<View>(R.id.productImageView) as ImageView
                // The shared list item layout has product and alert icons that this screen hides.
                ivProduct.visibility = View.GONE
                ivAlert = view.findViewById<View>(R.id.alertImageView) as ImageView
                ivAlert.visibility = View.GONE
            }
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
            }
        }

        inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView

            init {
                tvTitle = view.findViewById<View>(R.id.tvTitle) as TextView
            }
        }
    }
}
