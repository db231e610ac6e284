/*
 * Shows and edits the settings of one voltage-regulator device, found by the serial number from
 * the saved state or intent, and keeps the device, the local store and the server in step. Edits
 * made in the list sections are merged into the output's pending JSON by updateRemote, saved
 * locally and sent to the server. The send button then writes them to the device over Bluetooth.
 * deviceState links each Bluetooth read or write request to the ProductEvent that completes it,
 * and the send button appears only while that state is ready and pending changes exist. The nested
 * adapter holds three single-row sections: mode switch, boost entry and instant consumption.
 */
package fr.welmevio.connectedpool.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.text.NumberFormat
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Needs device, output and currentParameters set in onCreate before any list binding or event
 * handling. onCreate finishes early, without building views, when the serial number or the device
 * is missing.
 */
class A2EVoltageRegulatorActivity : WFBLActivity()
{

////////////////////////////////////////////////////////////////////////////////////////////////////
///////////
//////// Variables
///////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var mRecyclerView: androidx.recyclerview.widget.RecyclerView
    private lateinit var mRecyclerViewAdapter: A2EVoltageRegulatorRecyclerViewAdapter
    private lateinit var swipeRefreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private var settingsMenuItem: MenuItem? = null
    /**
     * The deviceState values mean ready, reading configuration, writing the user's pending
     * changes, and writing the defaults acknowledgement. Only the ready value lets the send button
     * become visible.
     */
    private var DEVICE_IS_READY: Int = 0
    private val DEVICE_INITIALISATION: Int = 1
    private val DEVICE_DATA_SENT: Int = 2
    private val DEVICE_DEFAULTS_ACQUITMENT: Int = 3
    /**
     * Starts ready, but onCreate moves it to DEVICE_INITIALISATION as soon as a device is found.
     */
    private var deviceState: Int = DEVICE_IS_READY
    var mSendButton: FloatingActionButton? = null
    /**
     * First output of the device. Its IPX JSON holds the values reported by the device, and its
     * pending JSON holds edits not yet written to the device.
     */
    private lateinit var output: Output
    /**
     * Working copy decoded from both the stored and the pending JSON. The sections read and modify
     * it. It is rebuilt in onResume and after read or write events.
     */
    private lateinit var currentParameters: A2EVoltageRegulatorData.Output


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////    INTERFACE Implementation
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pooltech_output_activity)

        // The saved state is checked before the intent extra, so a recreated activity uses the
        // serial number kept in its bundle. If neither source has one, sn is null and the activity
        // closes.
        val sn = if (savedInstanceState != null)
        {
            savedInstanceState.getString("voltageRegulatorSerialNumber")
        }
        else if (this.intent != null && this.intent.extras != null)
        {
            this.intent.getStringExtra("voltageRegulatorSerialNumber")
        }
        else
        {
            null
        }

        if (sn == null)
        {
            // finish() does not return from onCreate, so return explicitly.
            finish()
            return
        }
        else
        {
            device = DataManager.getInstance().getDevice(sn)
            if (device != null)
            {
                // The state leaves ready here even without Bluetooth. Only a DEVICE_UPDATED,
                // DEVICE_WRITTEN or ERROR_COM event brings it back, and until then the send button
                // stays hidden.
                deviceState = DEVICE_INITIALISATION
                if (device.communicationData.isByBluetooth && device.communicationData.getBluetoothDevice() != null)
                {
                    showBusy(true)
                    // The reply arrives as a DEVICE_UPDATED event. onProductEvent handles it as
                    // the initial read because deviceState is DEVICE_INITIALISATION.
                    device.readConfiguration()
                }

                // Requires at least one output: first() throws on an empty list.
                output = device.outputs.first()
                currentParameters = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON(), output.getPendingIpxDataJson())
            }
            else
            {
                finish()
                return
            }
        }

        // Toolbar
        toolbar = findViewById(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        this.setSupportActionBar(toolbar)
        if (this.supportActionBar != null)
        {
            this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            this.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }


        // Header
        mEnteteTextView = findViewById(R.id.enteteTextView) as TextView
        mEnteteTextView.text = Product.ProductCategory.a2eVoltageRegulator.displayName

        // Initialisation RecyclerView
        mRecyclerView = findViewById(R.id.recyclerView) as androidx.recyclerview.widget.RecyclerView
        // The adapter reads device in its init block, so it must be built after device is assigned
        // above.
        mRecyclerViewAdapter = A2EVoltageRegulatorRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        // Initialisation SwipeRefresh
        swipeRefreshLayout = findViewById<View>(R.id.swipe_container) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener { onClickRefresh() }
        swipeRefreshLayout.setColorSchemeResources(
                R.color.primary,
                R.color.primary_dark)
        // Pull-to-refresh starts disabled and not refreshing, so the gesture does not trigger
        // onClickRefresh.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.isActivated = false

        // Initialisation Bouton Send
        mSendButton = findViewById<View>(R.id.sendButton) as FloatingActionButton
        // The send button's enabled state and visibility are set once at creation and again on
        // every updateUI.
        updateSendButton()
    }

    override fun onResume()
    {
        super.onResume()
        // Decoding again here picks up changes saved by the settings or boost activities while
        // this one was paused.
        currentParameters = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON(), output.getPendingIpxDataJson())
        updateUI()
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////    Menu Bar
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.menu_settings, menu)

        settingsMenuItem = menu.findItem(R.id.item_settings)
        val iconRight = settingsMenuItem?.icon
        // mutate() gives this icon its own drawable state, so the tint below does not change other
        // users of the same drawable.
        iconRight?.mutate()

        iconRight?.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        var handled = false
        if (item.getItemId() == R.id.item_settings)
        {
            // The settings menu item opens the settings screen for this device rather than a
            // generic menu action.
            onClickInstallationGuide()
            handled = true
        }
        else
        {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }


    // ------------------------------------------------------------------
    // onClickInstallationGuide
    private fun onClickInstallationGuide()
    {
        // Navigates only once the options menu has been created and the item found.
        if (settingsMenuItem != null)
        {
            val intent = Intent(mThisActivity, A2EVoltageRegulatorSettingsActivity::class.java)
            intent.putExtra("voltageRegulatorSerialNumber", device.manufacturerData.getSN())
            startActivity(intent)
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////    Rafraichissement
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////


    // ------------------------------------------------------------------
    // onClickRefresh
    fun onClickRefresh()
    {
        // On success the spinner stops and the list rebinds. On failure the spinner stops and a
        // no-internet popup is shown.
        NetworkingModule.getModule(device, {
            swipeRefreshLayout.isRefreshing = false
            updateUI()
        }, {
            swipeRefreshLayout.isRefreshing = false
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    private fun updateRemote(newPendingvalues: JSONObject?)
    {
        // Merges the new keys into the existing pending JSON, and a key already present is
        // overwritten. For example, pending {"mode":1} plus {"defaults":0} gives
        // {"mode":1,"defaults":0}. A null argument just saves and resends what is already pending.
        var pendingIpxDataJson = output.getPendingIpxDataJson() ?: JSONObject()

        if (newPendingvalues != null)
        {
            val iterator = newPendingvalues.keys()
            while (iterator.hasNext())
            {
                val key = iterator.next()
                pendingIpxDataJson.put(key, newPendingvalues.get(key))
            }
        }

        // The merged JSON is stored on the output before the timestamp update and local save, so
        // the saved device carries the new pending values.
        output.setPendingIpxDataJson(pendingIpxDataJson)
        device.generalData.setUpdatedAt(WFBLUtils.getTimeRepresentation())

        DataManager.getInstance().saveCurrent(device)
        val outputId = output.getmId()

        // Both the success and failure callbacks only rebind the UI. The pending JSON is left as
        // is either way, so the send button stays available.
        NetworkingModule.sendIpxData(outputId,
                output.getPendingIpxDataJson(),
                {
                    updateUI()
                },
                {
                    updateUI()
                })

    }


    // Clic sur le bouton "Transmettre". /////////////////////////////////////////////////////////
    override fun onClickTransmit(v: View)
    {
        // The button is disabled first so it cannot be tapped again during the write. Status
        // polling is stopped, the busy indicator shown, and the state set to DEVICE_DATA_SENT so
        // the button hides. The result arrives as DEVICE_WRITTEN or ERROR_COM in onProductEvent.
        enableView(mSendButton, false)
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable)
        showBusy(true)
        deviceState = DEVICE_DATA_SENT
        device.writeConfiguration(device, null)
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   updateUI
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun updateUI()
    {
        super.updateUI()
        // Rebinds every section, so mode, boost and consumption rows all reflect the current
        // currentParameters and device inputs.
        mRecyclerViewAdapter.update()
        updateSendButton()
    }

    fun updateSendButton()
    {
        // Enabled only when a Bluetooth device is attached. Visibility is decided separately
        // below, so the button can be shown but disabled.
        enableView(mSendButton, (this.device.communicationData.isByBluetooth && this.device.communicationData.getBluetoothDevice() != null))

        // Hidden when nothing is pending or a read or write is in progress. For example, pending
        // {"mode":1} with the state ready gives VISIBLE, while pending {} gives GONE.
        val isVisible =
            if (this.output.getPendingIpxDataJson() == null || this.output.getPendingIpxDataJson()?.length() == 0 || deviceState != DEVICE_IS_READY) false
            else true
        mSendButton?.visibility = (if (isVisible) View.VISIBLE else View.GONE)
    }

    private fun showWinteringModePopup()
    {
        val dialogBuilder = AlertDialog.Builder(mThisActivity)

        dialogBuilder.setTitle(getString(R.string.winteringMode))
        val message = getString(R.string.plugInEcoRWinteringModeDescription)
        dialogBuilder.setMessage(message)

        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }

        // The tips button is added only for the sand and cartridge filtration types. For any other
        // type the dialog has just the OK button.
        val urlLink = when(connectedPool.filteringType)
        {
            ConnectedPool.FilteringType.Sand -> "https://support.example/hivernage-du-plug-avec-une-filtration-sable"
            ConnectedPool.FilteringType.CartridgeOther -> "https://support.example/hivernage-du-plug-avec-une-filtration-cartouche"
            else -> null
        }

        if (urlLink != null)
        {
            dialogBuilder.setNegativeButton(R.string.tips)
            { dialog, _ ->
                dialog.dismiss()
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))
                startActivity(i)
            }
        }

        // The button colours are set after show(), because the dialog's buttons are only available
        // once it is shown.
        val dialog = dialogBuilder.show()
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))
        // The negative button is absent when there is no tips link, which ?. handles.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   onProductEvent
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent)
    {
        // Events arriving while the activity is not resumed are dropped. onResume decodes the
        // parameters again to catch up.
        if (this.isResumed && event.product != null)
        {
            // Events for other products are ignored.
            if (event.product == device)
            {
                when (event.type)
                {
                    // Connection lost
                    ProductEvent.ERROR_COM ->
                    {
                        // A lost connection clears the busy indicator and returns to ready from
                        // any state, including a read or write that never completed.
                        SoundPlayer.getInstance().playSound(false)
                        showBusy(false)
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.connectperdue))
                        deviceState = DEVICE_IS_READY
                    }

                    // Configuration read
                    ProductEvent.DEVICE_UPDATED ->
                    {
                        // Only the read started in onCreate is handled here. Later DEVICE_UPDATED
                        // events while the state is ready are ignored.
                        if (deviceState == DEVICE_INITIALISATION)
                        {
                            showBusy(false)
                            deviceState = DEVICE_IS_READY
                            currentParameters = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON(), output.getPendingIpxDataJson())
                            updateUI()

                            // Pushes the values just read from the device to the server, with no
                            // callbacks for success or failure.
                            NetworkingModule.updateIpxData(output.getmId(), output.getIpxDataJSON(), null, null)

                            // Decoded from the device data alone, without pending edits, so the
                            // defaults reflect what the device reported.
                            val ipxData = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON())
                            var defaults = ipxData.defaultsArrayList
                            // The defaults popup appears only when the device reported at least
                            // one default.
                            if (defaults.isNotEmpty()) showDefaultsPopup()
                        }
                    }

                    // Configuration written
                    ProductEvent.DEVICE_WRITTEN ->
                    {
                        // Every completed write returns to ready, whether it came from the send
                        // button or the defaults acknowledgement.
                        showBusy(false)
                        deviceState = DEVICE_IS_READY

                        // On success the pending JSON is emptied and the parameters decoded again,
                        // which hides the send button. On failure the pending values stay, so the
                        // user can retry.
                        NetworkingModule.IJCReportIpxDataSent(device,
                                {
                                    output.setPendingIpxDataJson(JSONObject())
                                    currentParameters = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON(), output.getPendingIpxDataJson())
                                    updateUI()
                                },
                                {
                                    Log.d("ERR : ", "Error : Networking.IJCReportIpxDataSent")
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                                    updateUI()
                                })
                    }

                    else ->
                    {
                    }
                }
            }
        }
    }


    private fun showDefaultsPopup()
    {
        // Builds one non-cancelable alert listing the defaults the device reported.
        val dialogBuilder = android.app.AlertDialog.Builder(mThisActivity)

        dialogBuilder.setTitle(getString(R.string.alerts))

        val defaults = A2EVoltageRegulatorData.Output.decode(output.getIpxDataJSON()).defaultsArrayList
        var message = ""
        // Entries are separated by blank lines. For defaults A and B the message is
        // "A\n\nDescA\n\nB\n\nDescB".
        defaults.forEach {
            if (message.isNotEmpty()) message += "\n\n"
            message += it.getTitle() + "\n\n" + it.getStringDescription()
        }
        dialogBuilder.setMessage(message)

        // OK acknowledges the defaults. It clears them in the working copy and the pending JSON,
        // sends that to the server, and writes the configuration to the device. Completion is
        // handled by DEVICE_WRITTEN.
        dialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
            // The state is set before the write, so the send button hides while the
            // acknowledgement is written.
            deviceState = DEVICE_DEFAULTS_ACQUITMENT
            showBusy(true)
            currentParameters.defaults = 0

            val jsonValues = JSONObject()
            jsonValues.put("defaults", 0)
            updateRemote(jsonValues)

            device.writeConfiguration(device, null)
        }

        // Not cancelable, so the only way out is the OK button and its acknowledgement write.
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.show()
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   RecyclerView Adapter
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    class A2EVoltageRegulatorRecyclerViewAdapter // ------------------------------------------------------------
    // Constructeur. ///////////////////////////////////
    (parent: A2EVoltageRegulatorActivity) : SectionedRecyclerViewAdapter()
    {
        // Sections are registered under the keys "0", "1" and "2", and this order fixes the row
        // order on screen. For a device that is not a controller, no section is added and the list
        // stays empty.
        init
        {
            if (parent.device.isA2EVoltageRegulatorController)
            {
                addSection("0", ModeSection(parent, "", 0))
                addSection("1", BoostSection(parent, "", 0))
                addSection("2", ConsumptionSection(parent, "", 0))
            }
        }


        // Rebinds all rows without working out which ones changed.
        fun update()
        {
            notifyDataSetChanged()
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   ModeSection
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    class ModeSection(val activity: A2EVoltageRegulatorActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.switch_layout)
    {
        /**
         * The section always shows exactly one row: the two-button mode switch.
         */
        override fun getContentItemsTotal(): Int
        {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder
        {
            return ModeViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            val itemHolder = holder as ModeViewHolder

            // The buttons are bound only for controller devices, matching the adapter's check
            // before adding this section.
            if (activity.device.isA2EVoltageRegulatorController)
            {
                val leftBtnWorkMode = itemHolder.switchView.findViewById<View>(R.id.leftButton) as? RadioButton
                // The click listeners are set again on every bind, so a recycled row always calls
                // back into this section.
                leftBtnWorkMode?.setOnClickListener { onClick(A2EVoltageRegulatorData.Output.Mode.work) }
                
                val rightBtnLowMode = itemHolder.switchView.findViewById<View>(R.id.rightButton) as? RadioButton
                rightBtnLowMode?.setOnClickListener { onClick(A2EVoltageRegulatorData.Output.Mode.low) }

                leftBtnWorkMode?.text = A2EVoltageRegulatorData.Output.Mode.work.getTitle()
                rightBtnLowMode    ?.text = A2EVoltageRegulatorData.Output.Mode.low.getTitle()

                // The checked button follows currentParameters, so a refused or reverted change
                // shows correctly on the next bind.
                when (getCurrentMode())
                {
                    A2EVoltageRegulatorData.Output.Mode.work ->
                    {
                        leftBtnWorkMode   ?.isChecked = true
                        rightBtnLowMode   ?.isChecked = false
                    }
                    
                    A2EVoltageRegulatorData.Output.Mode.low  ->
                    {
                        leftBtnWorkMode   ?.isChecked = false
                        rightBtnLowMode   ?.isChecked = true
                    }
                }
            }
        }

        /**
         * Does nothing when the chosen mode is already current. Otherwise it updates the working
         * copy and merges {"mode": intValue} into the pending data via updateRemote. It rebinds
         * the UI, which also updates the footer text and send button. Switching to low also shows
         * the wintering-mode popup.
         */
        private fun onClick(mode: A2EVoltageRegulatorData.Output.Mode)
        {
            if (getCurrentMode() != mode)
            {
                val params = activity.currentParameters
                params.mode = mode
                
                val jsonValues = JSONObject()
                jsonValues.put("mode", mode.intValue)
                activity.updateRemote(jsonValues)
                activity.updateUI()
                
                if (mode == A2EVoltageRegulatorData.Output.Mode.low)
                {
                    activity.showWinteringModePopup()
                }
            }
        }
        
        /**
         * A missing mode is treated as work, so the buttons and footer always have a mode to show.
         */
        fun getCurrentMode(): A2EVoltageRegulatorData.Output.Mode
        {
            return activity.currentParameters.mode ?: A2EVoltageRegulatorData.Output.Mode.work
        }

        // ------------------------------------------------------------------
        // HeaderViewHolder //////////////////////////////////
        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
        {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)
        {
            // The header title is shown only for the section registered under "0". Any other
            // instance of this class hides it.
            val headerHolder = holder as HeaderViewHolder

            headerHolder.tvTitle.isAllCaps = true

            val adapter: A2EVoltageRegulatorRecyclerViewAdapter = activity.mRecyclerViewAdapter

            if (adapter.getSection("0") == this)
            {
                headerHolder.tvTitle.text = activity.getString(R.string.filtrationModes)
                headerHolder.tvTitle.visibility = View.VISIBLE
            }
            else
            {
                headerHolder.tvTitle.visibility = View.GONE
            }
        }

        // ------------------------------------------------------------------
        // ModeViewHolder //////////////////////////////////

        class ModeViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val switchView: RadioGroup = view.findViewById(R.id.radioGroup)
        }


        // ------------------------------------------------------------------
        // FooterViewHolder //////////////////////////////////
        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder
        {
            return FooterViewHolder(view)
        }

        /**
         * The footer text explains the mode currently selected. It changes after a mode click
         * because updateUI rebinds every row.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder)
        {
            val footerHolder = holder as FooterViewHolder

            when (getCurrentMode())
            {
                A2EVoltageRegulatorData.Output.Mode.work -> {
                    footerHolder.tvTitle.text = activity.getText(R.string.voltageRegulatorPerformanceModeDescription)
                }
                A2EVoltageRegulatorData.Output.Mode.low -> {
                    footerHolder.tvTitle.text = activity.getText(R.string.voltageRegulatorWinteringModeDescription)
                }
            }

            footerHolder.tvTitle.visibility = View.VISIBLE
        }

        /**
         * Each section has one item view type, as it has a single row.
         */
        override fun getItemViewTypeForPosition(position: Int): Int
        {
            return 0
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   BoostSection
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    class BoostSection(val activity: A2EVoltageRegulatorActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.pool_programming_listitem)
    {

        override fun getContentItemsTotal(): Int
        {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder
        {
            return BoostViewHolder(view)
        }

        /**
         * Binds the boost row. The status text shows the remaining boost time only when a boost is
         * active.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            val itemHolder = holder as BoostViewHolder

            itemHolder.tvTitle.text = activity.getText(R.string.boost)

            val params = activity.currentParameters
            // A missing temporary mode falls back to a default instance, so the checks below
            // always have values to read.
            val temporaryMode = params.temporaryMode ?: A2EVoltageRegulatorData.Output.TemporaryMode()

            // The status is shown only when both the duration is non-zero and the type is not
            // none. A duration of 95 is shown as "01:35", the value divided by 60 and its
            // remainder.
            if (temporaryMode.duration != 0 && temporaryMode.type != A2EVoltageRegulatorData.Output.TemporaryMode.Mode.none)
            {
                itemHolder.tvStatus.text = String.format("%02d:%02d", temporaryMode.duration / 60, temporaryMode.duration % 60)
                itemHolder.tvStatus.visibility = View.VISIBLE
            }
            else
            {
                itemHolder.tvStatus.visibility = View.GONE
            }

            // Tapping the row opens the boost settings for this device. Changes made there appear
            // when onResume decodes the parameters again.
            itemHolder.itemView.setOnClickListener {
                val intent = Intent(activity, A2EVoltageRegulatorBoostSettingsActivity::class.java)
                intent.putExtra("voltageRegulatorSerialNumber", activity.device.manufacturerData.getSN())
                activity.startActivity(intent)
            }
        }

        // ------------------------------------------------------------------
        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
        {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)
        {
            val headerHolder = holder as HeaderViewHolder

            // The boost section never shows a header title.
            headerHolder.tvTitle.visibility = View.GONE
        }

        // ------------------------------------------------------------------
        class BoostViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            /**
             * This layout is shared with other lists, so the switch and product image it contains
             * are hidden for the boost row.
             */
            init
            {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int
        {
            return 0
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////
////////////////   ConsumptionSection
/////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

    class ConsumptionSection(val activity: A2EVoltageRegulatorActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.pool_programming_listitem)
    {

        override fun getContentItemsTotal(): Int
        {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder
        {
            return ConsumptionViewHolder(view)
        }

        /**
         * Shows the current reading of the device's first input, with Integer.MAX_VALUE used as
         * the "no value" marker.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            val itemHolder = holder as ConsumptionViewHolder

            // Requires the device to have at least one input: first() throws otherwise.
            val input    = activity.device.inputsData.mInputs.first()

            // A reading equal to the marker keeps the marker value, and any other reading is used
            // as is.
            val value  = if (input.calculatedCurrentValue == Integer.MAX_VALUE.toDouble()) Integer.MAX_VALUE.toDouble() else input.calculatedCurrentValue

            itemHolder.tvTitle.text = activity.getString(R.string.instantConsumption)

            // Formatted in the default locale, with the number of decimals set by the input's
            // unit. For example, 1234.56 with one decimal in a US locale gives "1,234.6", followed
            // by a space and the unit.
            val formatter = NumberFormat.getInstance(Locale.getDefault())
            formatter.maximumFractionDigits = input.unitType.getNumberOfDecimals()
            val strVal = (if (value == Integer.MAX_VALUE.toDouble()) "--" else formatter.format(value)) + " " + input.unitType
            itemHolder.tvStatus.text = strVal

            // The consumption row has no action. Passing null clears any click listener set on
            // this view.
            itemHolder.itemView.setOnClickListener(null)
        }

        // ------------------------------------------------------------------
        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder
        {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)
        {
            // The consumption section never shows a header title.
            val headerHolder = holder as HeaderViewHolder?

            headerHolder!!.tvTitle.visibility = View.GONE
        }

        // ------------------------------------------------------------------
        class ConsumptionViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var container: LinearLayout = view.findViewById(R.id.container)

            init //////////////////////////////////
            {
                // Only the product image is hidden here. The other views of the shared layout stay
                // as the layout defines them.
                ivProduct.setVisibility(View.GONE)
            }
        }

        override fun getItemViewTypeForPosition(position: Int): Int
        {
            return 0
        }
    }
}
