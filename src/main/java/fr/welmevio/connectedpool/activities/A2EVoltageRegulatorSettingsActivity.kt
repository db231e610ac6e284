/*
 * Shows and edits two settings of a device's first output: pump power and running time at full
 * power, each either left at its default or set to a value. onCreate reads a serial number from
 * saved state or the intent, looks the device up through DataManager and decodes currentParameters
 * from the output's stored and pending JSON. The adapter holds up to two sections, which read and
 * change currentParameters through the activity. Turning a "default" switch on resets that value
 * and calls updateRemote, which merges programming into the pending JSON, saves the device and
 * sends it. Each switch change ends in updateUI, which re-binds every row.
 */
package fr.welmevio.connectedpool.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.WFBLUtils

import org.json.JSONObject

import java.util.Locale

class A2EVoltageRegulatorSettingsActivity : WFBLActivity() {

    /**
     * Working copy of the output's parameters, built by decode from stored and pending JSON; the
     * sections change it, and only updateRemote writes it back to the output.
     */
    private lateinit var currentParameters: A2EVoltageRegulatorData.Output

    private var curvesView: CurvesView? = null

    private lateinit var toolbar: Toolbar

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: A2EVoltageRegulatorSettingsRecyclerViewAdapter

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * The device's first output; this screen edits only this output, and updateRemote writes
     * changes into its pendingIpxDataJson.
     */
    private lateinit var output: Output

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pooltech_output_activity)

        // Saved state is checked before the intent, so a recreated activity keeps the same device;
        // both use the key "voltageRegulatorSerialNumber", and with neither the value is null.
        val VRSN = when {
            savedInstanceState != null -> savedInstanceState.getString("voltageRegulatorSerialNumber")
            intent != null && intent!!.extras != null -> intent.getStringExtra("voltageRegulatorSerialNumber")
            else -> null
        }

        // With no serial number or no matching device the activity finishes before the toolbar and
        // list are set up, so later code can rely on device, output and currentParameters being
        // set.
        if (VRSN == null) {
            finish()
            return
        } else {
            device = DataManager.getInstance().getDevice(VRSN)
            if (device != null) {
                // first() throws NoSuchElementException when outputs is empty, so a device found
                // here must have at least one output.
                output = device!!.outputs.first()
                currentParameters = A2EVoltageRegulatorData.Output.decode(output.ipxDataJSON, output.pendingIpxDataJson)
            } else {
                finish()
                return
            }
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.settings)

        mRecyclerView = findViewById(R.id.recyclerView)
        // Built only after device is set, because the adapter's init reads device to choose which
        // sections to add.
        mRecyclerViewAdapter = A2EVoltageRegulatorSettingsRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary,
                R.color.primary_dark)
        // Pull-to-refresh is turned off and no spinner is shown.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * notifyDataSetChanged re-binds all rows, so each section reads currentParameters again and
     * works out its row count again.
     */
    override fun updateUI() {
        super.updateUI()
        mRecyclerViewAdapter.update()
    }

    override fun onResume() {
        super.onResume()
        // Decoded again on every resume, not only in onCreate, so changes made to the output's
        // data while another screen such as PickerActivity was in front are shown here.
        currentParameters = A2EVoltageRegulatorData.Output.decode(output.ipxDataJSON, output.pendingIpxDataJson)
        updateUI()
    }

    /**
     * Only the programming key is put into the existing pending JSON, or into a new one when there
     * is none, so other pending keys stay. If programming is null nothing is added, but updatedAt
     * is still stamped, the device saved and the data sent. updateUI is passed as both callbacks,
     * so the list redraws whichever one runs.
     */
    fun updateRemote() {
        val pendingChanges = output.pendingIpxDataJson ?: JSONObject()
        currentParameters.programming?.let {
            pendingChanges.put("programming", it.toJson())
        }
        output.pendingIpxDataJson = pendingChanges
        device.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(device)
        NetworkingModule.sendIpxData(output.getmId(), output.pendingIpxDataJson, { updateUI() }, { updateUI() })
    }

    class A2EVoltageRegulatorSettingsRecyclerViewAdapter(voltageRegulatorActivity: A2EVoltageRegulatorSettingsActivity) : SectionedRecyclerViewAdapter() {

        init {
            // Sections are added only when the device is flagged isA2EVoltageRegulatorController;
            // for any other device the list stays empty.
            if (voltageRegulatorActivity.device.isA2EVoltageRegulatorController) {
                addSection("0", PumpSpeedSection(voltageRegulatorActivity, "", 0))
                addSection("1", OptimumPumpSpeedSection(voltageRegulatorActivity, "", 0))
            }
        }

        fun update() {
            notifyDataSetChanged()
        }
    }

    class PumpSpeedSection(
            val activity: A2EVoltageRegulatorSettingsActivity,
            val title: String,
            val index: Int
    ) : Section(
            R.layout.custom_header,
            R.layout.custom_footer,
            R.layout.switch_listitem
    ) {

        /**
         * Local switch state, first taken from isDefaultPumpSpeed. It lives as long as the
         * section, so it survives re-binds and resumes, while currentParameters is replaced on
         * each resume.
         */
        var switchIsChecked = activity.currentParameters.isDefaultPumpSpeed

        /**
         * One row, the switch only, when the parameters and the switch both say default; otherwise
         * there are two. For example, isDefaultPumpSpeed true with the switch turned off gives
         * false, so 2 rows and the value row appears before anything is sent.
         */
        override fun getContentItemsTotal() = if (activity.currentParameters.isDefaultPumpSpeed && switchIsChecked) 1 else 2

        override fun getHeaderViewHolder(view: View) = HeaderViewHolder(view)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder

            headerViewHolder.tvTitle.text = activity.getString(R.string.pumpPower).uppercase(Locale.getDefault())

            headerViewHolder.tvTitle.visibility = View.VISIBLE
        }

        override fun getFooterViewHolder(view: View) = FooterViewHolder(view)

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {

            val footerViewHolder = holder as FooterViewHolder

            // The footer puts defaultPumpSpeedPercent into the description string, so it shows the
            // value that the switch would restore.
            val informationDescription = String.format(activity.getString(R.string.pumpPowerXDescription), activity.currentParameters.defaultPumpSpeedPercent)

            footerViewHolder.tvTitle.text = informationDescription

            footerViewHolder.tvTitle.visibility = View.VISIBLE
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

            // The holder starts with the switch state from the parameters; binding row 0 then sets
            // the state it actually shows.
            return PumpSpeedViewHolder(view, activity.currentParameters.isDefaultPumpSpeed)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val itemViewHolder = holder as PumpSpeedViewHolder

            val rowIndex = position

            // Both listeners are cleared before the row is set up, so a reused holder keeps no
            // click from its old row, and setting isChecked below cannot fire an old listener that
            // would call updateRemote.
            itemViewHolder.itemView.setOnClickListener(null)

            itemViewHolder.onOffSwitch.setOnCheckedChangeListener(null)

            if (rowIndex == 0) {
                itemViewHolder.tvTitle.text = activity.getText(R.string.defaultValue)
                itemViewHolder.onOffSwitch.visibility = View.VISIBLE
                itemViewHolder.tvStatus.visibility = View.GONE
                // On only when both the parameters and the local state say default.
                itemViewHolder.onOffSwitch.isChecked = activity.currentParameters.isDefaultPumpSpeed && switchIsChecked

                // Turning the switch on resets the pump speed and sends it. Turning it off only
                // changes the local state, so nothing is sent and updateUI brings up the value
                // row.
                itemViewHolder.onOffSwitch.setOnCheckedChangeListener { _, isChecked ->
                    switchIsChecked = isChecked
                    if (isChecked) {
                        activity.currentParameters.resetPumpSpeed()
                        activity.updateRemote()
                    }
                    activity.updateUI()
                }

            } else if (rowIndex == 1) {
                // Row 1 shows the pump speed string from programming followed by a percent sign.
                val value = activity.currentParameters.programming?.pumpSpeedStringRepresentation
                itemViewHolder.tvTitle.text = activity.getText(R.string.value)
                itemViewHolder.tvStatus.text = "$value %"
                itemViewHolder.onOffSwitch.visibility = View.GONE
                itemViewHolder.tvStatus.visibility = View.VISIBLE

                // Tapping anywhere on the value row opens PickerActivity in pump-speed mode; when
                // this screen resumes, currentParameters is decoded again.
                itemViewHolder.itemView.setOnClickListener {
                    val intent = Intent(activity, PickerActivity::class.java)
                    intent.putExtra("isPumpSpeedView", true)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            }
        }

        /**
         * Every row uses the single switch_listitem layout, so all positions share view type 0.
         */
        override fun getItemViewTypeForPosition(position: Int) = 0

        /**
         * Holder for switch_listitem. init hides the image, alert and status views; binding then
         * shows either the switch (row 0) or the status text (row 1).
         */
        class PumpSpeedViewHolder(view: View, switchChecked: Boolean) : RecyclerView.ViewHolder(view) {

            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)

            init {
                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvStatus.visibility = View.GONE
                // The checked state is first set when the holder is created, from whether the
                // parameters use the default; binding row 0 updates it.
                onOffSwitch.isChecked = switchChecked
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    class OptimumPumpSpeedSection(
            val activity: A2EVoltageRegulatorSettingsActivity,
            val title: String,
            val index: Int
    ) : Section(
            R.layout.custom_header,
            R.layout.custom_footer,
            R.layout.switch_listitem
    ) {

        /**
         * Same role as in the pump section, but first taken from isDefaultOptimumDuration.
         */
        var switchIsChecked = activity.currentParameters.isDefaultOptimumDuration

        /**
         * Same row rule as the pump section: one row only when both the parameters and the switch
         * say default.
         */
        override fun getContentItemsTotal() = if (activity.currentParameters.isDefaultOptimumDuration && switchIsChecked) 1 else 2

        override fun getHeaderViewHolder(view: View) = HeaderViewHolder(view)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder

            headerViewHolder.tvTitle.text = activity.getString(R.string.runningTimeAtFullPower).uppercase(Locale.getDefault())

            headerViewHolder.tvTitle.visibility = View.VISIBLE
        }

        override fun getFooterViewHolder(view: View) = FooterViewHolder(view)

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {

            val footerViewHolder = holder as FooterViewHolder

            // The footer shows defaultOptimumDuration, the value that the switch would restore.
            val informationDescription = String.format(activity.getString(R.string.runningTimeAtFullPowerXDescription), activity.currentParameters.defaultOptimumDuration)

            footerViewHolder.tvTitle.text = informationDescription

            footerViewHolder.tvTitle.visibility = View.VISIBLE
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

            return OptimumPumpSpeedViewHolder(view, activity.currentParameters.isDefaultOptimumDuration)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val itemViewHolder = holder as OptimumPumpSpeedViewHolder

            val rowIndex = position

            // Cleared before isChecked is set below, so binding cannot fire an earlier listener
            // and send a reset.
            itemViewHolder.onOffSwitch.setOnCheckedChangeListener(null)

            if (rowIndex == 0) {

                itemViewHolder.tvTitle.text = activity.getText(R.string.defaultValue)
                itemViewHolder.onOffSwitch.visibility = View.VISIBLE
                itemViewHolder.tvStatus.visibility = View.GONE
                itemViewHolder.onOffSwitch.isChecked = activity.currentParameters.isDefaultOptimumDuration && switchIsChecked

            } else if (rowIndex == 1) {

                // Shown as the duration number formatted with %d, then the compact minute unit;
                // for example 30 gives "30" followed by that unit.
                val value = activity.currentParameters.programming?.optimumDuration

                itemViewHolder.tvTitle.text = activity.getText(R.string.value)
                itemViewHolder.tvStatus.text = String.format(
                        "%d %s",
                        value,
                        activity.getString(R.string.compactMinute)
                )
                itemViewHolder.onOffSwitch.visibility = View.GONE
                itemViewHolder.tvStatus.visibility = View.VISIBLE
            }

            // Attached on both rows, but only row 0 shows the switch. On, it resets the duration
            // and sends; off, it only changes the local state and brings up the value row.
            itemViewHolder.onOffSwitch.setOnCheckedChangeListener { _, isChecked ->
                switchIsChecked = isChecked
                if (isChecked) {
                    activity.currentParameters.resetOptimumDuration()
                    activity.updateRemote()
                }
                activity.updateUI()
            }

            // Here only the status text opens the picker, with isPumpSpeedView false, and that
            // text is visible only on row 1.
            itemViewHolder.tvStatus.setOnClickListener {
                val intent = Intent(activity, PickerActivity::class.java)
                intent.putExtra("isPumpSpeedView", false)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }

        override fun getItemViewTypeForPosition(position: Int) = 0

        /**
         * Same layout and init as the pump holder: image, alert and status start hidden and the
         * switch starts from the given state.
         */
        class OptimumPumpSpeedViewHolder(view: View, switchChecked: Boolean) : RecyclerView.ViewHolder(view) {

            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)

            init {
                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvStatus.visibility = View.GONE
                onOffSwitch.isChecked = switchChecked
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }
}
