/*
 * Lets the user choose a temporary boost (balneo, cleaning or treatment) and its duration for the
 * first output of one voltage regulator, then send it. onCreate finds the device from the serial
 * number in the saved state or intent, decodes the current parameters from that output's stored
 * and pending IPX JSON, and builds the boost list. A two-section adapter shows that list as a
 * radio row above a number picker. Both sections write straight into the activity's selectedBoost
 * and temporaryMode, and each change calls updateSendButton. onClickTransmit merges temporaryMode
 * into the pending JSON, saves it and sends it, and onProductEvent empties the pending JSON after
 * a DEVICE_WRITTEN event and a successful report call.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class A2EVoltageRegulatorBoostSettingsActivity : WFBLActivity() {

    /**
     * The boost the picker shows. selectedBoost indexes mBoosts, so index 0 is cleaning when
     * balneo is not offered; reading this before onCreate fills mBoosts would throw.
     */
    val selectedBoostItem: A2EVoltageRegulatorBoostSettingsActivity.A2EBoost
        get() = mBoosts[selectedBoost]

    private lateinit var mToolbar: Toolbar
    private lateinit var mBoostRecyclerView: RecyclerView
    private lateinit var mBoostRecyclerViewAdapter: A2EVoltageRegulatorBoostSettingsRecyclerViewAdapter

    /**
     * Filled once in onCreate, in the order balneo (optional), cleaning, treatment. Positions in
     * this list are what selectedBoost and the radio buttons' click handlers use.
     */
    private var mBoosts: ArrayList<A2EBoost> = arrayListOf()
    /**
     * Index into mBoosts, set by the radio row; it is not range-checked, so it must stay below
     * mBoosts.size.
     */
    var selectedBoost: Int = 0

    /**
     * Decoded working copy of the output's parameters; both sections edit its temporaryMode and
     * onClickTransmit serialises it.
     */
    private lateinit var a2EVoltageRegulatorCurrentParameters: A2EVoltageRegulatorData.Output
    /**
     * First output of the device. Its pendingIpxDataJson feeds the decoding and is also the buffer
     * sent to the server.
     */
    private lateinit var a2EVoltageRegulatorDataOutput: Output

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Nullable, so every use goes through a safe call or enableView.
     */
    var mSendButton: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pooltech_output_activity)

        // Récupération de l'instance du produit sur lequel on vient d'appuyer
        var serialNumberString: String? = null
        // The key is read from the saved state first, and from the intent only when there is no
        // saved state.
        if (savedInstanceState != null) {
            serialNumberString = savedInstanceState.getString("voltageRegulatorSerialNumber")
        } else if (intent != null && intent.extras != null) {
            serialNumberString = intent.getStringExtra("voltageRegulatorSerialNumber")
        }

        // Without a serial number or a matching device there is nothing to edit, so the activity
        // closes before any view or lateinit field is set up.
        if (serialNumberString == null) {
            finish()
            return
        } else {
            val product = DataManager.getInstance().getDevice(serialNumberString)
            device = product
            if(product != null) {

                // first() throws if the device has no outputs.
                a2EVoltageRegulatorDataOutput = product.outputs.first()
                val json = a2EVoltageRegulatorDataOutput.ipxDataJSON
                val suiteJson = a2EVoltageRegulatorDataOutput.pendingIpxDataJson

                a2EVoltageRegulatorCurrentParameters = A2EVoltageRegulatorData.Output.decode(json, suiteJson)
            } else {
                finish()
                return
            }

        }

        // En MaterialDesign, la Toolbar remplace l'ActionBar, qui n'est donc plus disponible
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)

        if (supportActionBar != null) { // Allow display back button
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        //gestion de l'ui
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.boost)

        // Balneo is offered only when the pool flag is exactly true; a null flag hides it. Through
        // getSize these limits give 8 balneo steps of 15 min, 4 cleaning steps of 30 min and 12
        // treatment steps of 4 h, each plus the stop entry.
        if (connectedPool.balneo != null && connectedPool.balneo == true){
            mBoosts.add(A2EBoost(A2EBoost.Boost.balneo, getString((R.string.stopBoost)), 15, 0, 120))
        }
        mBoosts.add(A2EBoost(A2EBoost.Boost.cleaning, getString((R.string.stopBoost)), 30, 0, 120))
        mBoosts.add(A2EBoost(A2EBoost.Boost.treatment, getString(R.string.stopBoost), 4, 0, 48))

        mBoostRecyclerView = findViewById(R.id.recyclerView)
        mBoostRecyclerViewAdapter = A2EVoltageRegulatorBoostSettingsRecyclerViewAdapter(this)

        // Set the adapter
        mBoostRecyclerView.layoutManager = LinearLayoutManager(this)
        mBoostRecyclerView.adapter = mBoostRecyclerViewAdapter

        //pull to refresh
        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = false

        //gestion du boutton retour
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        mSendButton = findViewById(R.id.sendButton)

        // temporaryMode is replaced by a fresh instance on every creation, so the decoded mode is
        // not preselected. The Send button's visibility then depends on what this new instance
        // holds.
        a2EVoltageRegulatorCurrentParameters.temporaryMode = A2EVoltageRegulatorData.Output.TemporaryMode()

        updateSendButton()
    }

    /**
     * Called from onResume and after a successful report. Notifying the adapter rebinds both
     * sections, so the radio row and the picker are rebuilt from the current state.
     */
    override fun updateUI() {
        super.updateUI()
        mBoostRecyclerViewAdapter.update()
    }

    //changer l'etat du bouton d'envoi
    fun updateSendButton(){
        // The button is enabled only over a Bluetooth link with a known Bluetooth device. It is
        // shown only once temporaryMode has a type, which the radio row and the picker set.
        enableView(mSendButton, device.communicationData.isByBluetooth && device.communicationData.bluetoothDevice != null)

        val typeIsValid = a2EVoltageRegulatorCurrentParameters.temporaryMode?.type != null
        if (typeIsValid) {
            mSendButton?.visibility = View.VISIBLE
        } else {
            mSendButton?.visibility = View.GONE
        }
    }

    /**
     * Steps run in this order: lock the UI, merge temporaryMode into the pending JSON, stamp and
     * save the device locally, then send to the server. Only a successful send asks the device to
     * write its configuration.
     */
    override fun onClickTransmit(v: View?) {
        enableView(mSendButton, false)

        // Cancels any queued run of the inherited status-detection runnable before the
        // transmission starts.
        mStatusDetectHandler.removeCallbacks(this@A2EVoltageRegulatorBoostSettingsActivity.mStatusDetectRunnable)
        super.showBusy(true)

        // An existing pending object is reused, so other pending keys are kept and only
        // temporaryMode is replaced. If temporaryMode is null, the JSON is saved and sent as it
        // was.
        var json = a2EVoltageRegulatorDataOutput.pendingIpxDataJson
        if (json == null) {
            json = JSONObject()
        }

        if (a2EVoltageRegulatorCurrentParameters.temporaryMode != null) {
            val data = a2EVoltageRegulatorCurrentParameters.temporaryMode!!.toJson() // peut être mettre à null si == 0 et type == "none"
            json.put("temporaryMode", data)
        }

        a2EVoltageRegulatorDataOutput.pendingIpxDataJson = json
        // on ecrit la donnee en local
        device.generalData.updatedAt = WFBLUtils.getTimeRepresentation()
        DataManager.getInstance().saveCurrent(device)

        NetworkingModule.sendIpxData(a2EVoltageRegulatorDataOutput.getmId(), a2EVoltageRegulatorDataOutput.pendingIpxDataJson, {
            device.writeConfiguration(device, null)
        },{
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    //ecouter les changements d'etat
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        // Events arrive on the main thread. Those received while the activity is not resumed, or
        // those for another device, are dropped.
        if (!isResumed) {
            return
        }
        // On vérifie que ce soit log pour le même produit que celui dont l'instance a été
        // passée en extra de l'activité
        if (event.product == null || event.product != device) {
            return
        }
        when (event.type) {
            // connection lost
            ProductEvent.ERROR_COM -> {
                // A lost connection plays the failure sound, clears the busy state set in
                // onClickTransmit and tells the user.
                SoundPlayer.getInstance().playSound(false)
                super.showBusy(false)
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.connectperdue))


            }
            ProductEvent.DEVICE_WRITTEN -> {
                super.showBusy(false)
                // Once the device reports the write, the server is told. The pending JSON is
                // emptied only when that call succeeds, so a failed report leaves the change
                // pending.
                NetworkingModule.IJCReportIpxDataSent(device, {
                    a2EVoltageRegulatorDataOutput.pendingIpxDataJson = JSONObject()
                    updateUI()
                },{
                    Log.d("ERR : ", "Error : Networking.IJCReportIpxDataSent")
                })
            }

            else -> {}
        }
    }

    /**
     * Single-row section holding the three-way radio group. Each button's click stores the
     * position of its boost in mBoosts.
     */
    class BoostSegmentSection(val activity: A2EVoltageRegulatorBoostSettingsActivity, val title: String, val index: Int) : Section(R.layout.switch_layout) {

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return BoostSegmentViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            //evenement clic
            val boostSegmentHolder = holder as BoostSegmentViewHolder
            // Selecting a boost keeps the current duration: type becomes none if the duration is
            // 0, and boost otherwise. Updating the adapter rebinds the picker with the new boost's
            // entries.
            fun onClick(index: Int) {
                activity.selectedBoost = index

                if (activity.a2EVoltageRegulatorCurrentParameters.temporaryMode == null) {
                    activity.a2EVoltageRegulatorCurrentParameters.temporaryMode = A2EVoltageRegulatorData.Output.TemporaryMode()
                }
                activity.a2EVoltageRegulatorCurrentParameters.temporaryMode?.type = if (activity.a2EVoltageRegulatorCurrentParameters.temporaryMode?.duration == 0) A2EVoltageRegulatorData.Output.TemporaryMode.Mode.none else A2EVoltageRegulatorData.Output.TemporaryMode.Mode.boost
                activity.mBoostRecyclerViewAdapter.update()

                activity.updateSendButton()
            }

            //initialisation des segments balneo, nettoyage et traitement
            //remplissage des contrôles avec les valeurs initiales
            val balneoButton: RadioButton? = boostSegmentHolder.switchView.findViewById(R.id.leftButton)
            val cleaningButton: RadioButton? = boostSegmentHolder.switchView.findViewById(R.id.centerButton)
            val treatmentButton: RadioButton? = boostSegmentHolder.switchView.findViewById(R.id.rightButton)

            // All buttons are hidden first and shown again only for boosts in mBoosts. Each button
            // is tied to a type, not a position, so without balneo the left button stays hidden
            // while cleaning is index 0.
            balneoButton?.visibility = View.GONE
            cleaningButton?.visibility = View.GONE
            treatmentButton?.visibility = View.GONE

            for (index in 0 until activity.mBoosts.size) {
                when (activity.mBoosts[index].type) {
                    A2EBoost.Boost.balneo -> {
                        balneoButton?.text = A2EBoost.Boost.balneo.getTitle()
                        balneoButton?.visibility = View.VISIBLE
                        balneoButton?.setOnClickListener { onClick(index) }
                    }
                    A2EBoost.Boost.cleaning -> {
                        cleaningButton?.text = A2EBoost.Boost.cleaning.getTitle()
                        cleaningButton?.visibility = View.VISIBLE
                        cleaningButton?.setOnClickListener { onClick(index) }
                    }
                    A2EBoost.Boost.treatment -> {
                        treatmentButton?.text = A2EBoost.Boost.treatment.getTitle()
                        treatmentButton?.visibility = View.VISIBLE
                        treatmentButton?.setOnClickListener { onClick(index) }
                    }
                }
            }

            //positonne le bouton boost actif en fonction de ses indicateurs
            when (activity.mBoosts[activity.selectedBoost].type) {
                A2EBoost.Boost.balneo -> {
                    balneoButton?.isChecked = true
                    cleaningButton?.isChecked = false
                    treatmentButton?.isChecked = false
                }
                A2EBoost.Boost.cleaning -> {
                    balneoButton?.isChecked = false
                    cleaningButton?.isChecked = true
                    treatmentButton?.isChecked = false
                }
                A2EBoost.Boost.treatment -> {
                    balneoButton?.isChecked = false
                    cleaningButton?.isChecked = false
                    treatmentButton?.isChecked = true
                }
            }
        }

        class BoostSegmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val switchView: RadioGroup = view.findViewById(R.id.radioGroup)
        }
    }


    /**
     * Single-row section holding the duration picker for selectedBoostItem. Moving the picker
     * writes both duration and type into temporaryMode.
     */
    class BoostPickerSection(val activity: A2EVoltageRegulatorBoostSettingsActivity, val title: String, val index: Int) : Section(R.layout.minutes_duration_dialog) {

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return BoostPickerViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val boostPickerHolder = holder as BoostPickerViewHolder
            val selectedItem = activity.selectedBoostItem
            val currentParameters = activity.a2EVoltageRegulatorCurrentParameters
            // A missing temporaryMode counts as a duration of 0.
            val time = if (currentParameters.temporaryMode == null) 0 else currentParameters.temporaryMode!!.duration

            boostPickerHolder.unitText.visibility = View.GONE  // Unused
            boostPickerHolder.picker.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT
            if (selectedItem != null) {
                boostPickerHolder.picker.setLongClickable(false)
                boostPickerHolder.picker.setClickable(false)
                // The range is collapsed to 0..0 and the labels are cleared first. This way the
                // previous boost's labels are never applied together with a range of another size,
                // for example when going from 5 cleaning entries to 13 treatment entries.
                boostPickerHolder.picker.value = 0
                boostPickerHolder.picker.minValue = 0
                boostPickerHolder.picker.maxValue = 0
                boostPickerHolder.picker.displayedValues = null

                // There is one entry per step, plus entry 0, which shows firstElement instead of a
                // number. For cleaning, getSize is (120 - 0) / 30 = 4, which gives 5 labels: the
                // stop text, then 30, 60, 90 and 120 with the minute unit.
                val displayedValues = arrayOfNulls<String>(selectedItem.getSize() + 1)
                var entryIndex = 0
                for (index in 0 until displayedValues.size) {
                    val current = index * selectedItem.span

                    val unit = selectedItem.type.getUnit()
                    displayedValues[index] = if (index == 0) selectedItem.firstElement else "$current $unit"

                    // The starting position is the entry whose index times span equals the stored
                    // duration. With no match it stays at 0, the stop entry.
                    if (time == current) {
                        entryIndex = index
                    }
                }
                // The range 0..getSize matches the label count, since min is 0 for every boost
                // built in onCreate.
                boostPickerHolder.picker.minValue = selectedItem.min
                boostPickerHolder.picker.maxValue = selectedItem.getSize()
                boostPickerHolder.picker.displayedValues = displayedValues
                boostPickerHolder.picker.value = entryIndex

                //gestion d'evenements
                boostPickerHolder.picker.setOnValueChangedListener { picker, oldVal, newVal ->
                    if (activity.a2EVoltageRegulatorCurrentParameters.temporaryMode == null) {
                        activity.a2EVoltageRegulatorCurrentParameters.temporaryMode = A2EVoltageRegulatorData.Output.TemporaryMode()
                    }

                    // Example: for treatment, position 3 gives 3 × 4 = 12 h, stored as 720
                    // minutes; for cleaning, position 2 gives 60 minutes. Position 0 gives 0 and
                    // type none.
                    var time = newVal * selectedItem.span
                    if (selectedItem.type == A2EVoltageRegulatorBoostSettingsActivity.A2EBoost.Boost.treatment) {
                        // treatment is picked in hours, the duration is stored in minutes
                        time *= 60
                    }

                    activity.a2EVoltageRegulatorCurrentParameters.temporaryMode?.duration = time
                    activity.a2EVoltageRegulatorCurrentParameters.temporaryMode?.type =  if (time == 0) A2EVoltageRegulatorData.Output.TemporaryMode.Mode.none else A2EVoltageRegulatorData.Output.TemporaryMode.Mode.boost
                    activity.updateSendButton()
                }
            }

        }

        class BoostPickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val picker: CustomNumberPicker = view.findViewById(R.id.picker)
            val unitText: TextView = view.findViewById(R.id.unitTextView)
        }
    }

    /**
     * Section keys "0" and "1" fix the order, with the radio row on top and the picker below.
     * update rebinds both sections.
     */
    class A2EVoltageRegulatorBoostSettingsRecyclerViewAdapter(voltageRegulatorActivity: A2EVoltageRegulatorBoostSettingsActivity) : SectionedRecyclerViewAdapter() {

        init {
            addSection("0", BoostSegmentSection(voltageRegulatorActivity, "", 0))
            addSection("1", BoostPickerSection(voltageRegulatorActivity, "", 0))
        }

        fun update(){
            notifyDataSetChanged()
        }
    }

    /**
     * Describes one boost's picker. firstElement labels entry 0, span is the step, and min and max
     * bound the range, in minutes or hours as getUnit shows.
     */
    class A2EBoost constructor(var type: Boost, var firstElement: String, var span: Int, var min: Int, var max: Int) {
        /**
         * intValue is the numeric code that jsonDecode maps back through fromInt.
         */
        enum class Boost(var intValue: Int) {
            balneo(0),
            cleaning(1),
            treatment(2);

            fun getTitle(): String {
                return when (this) {
                    balneo -> App.getInstance().getString(R.string.balneo)
                    cleaning -> App.getInstance().getString(R.string.cleaning)
                    treatment -> App.getInstance().getString(R.string.treatment)
                }
            }

            fun getUnit(): String {
                return when (this) {
                    balneo -> App.getInstance().getString(R.string.compactMinute)
                    cleaning -> App.getInstance().getString(R.string.compactMinute)
                    treatment -> App.getInstance().getString(R.string.compactHour)
                }
            }

            companion object {
                /**
                 * Returns null for an unknown code.
                 */
                fun fromInt(value: Int): Boost? = values().firstOrNull { it.intValue == value }
            }
        }

        /**
         * Uses integer division, so a range that span does not divide evenly drops the last
         * partial step; for example (50 - 0) / 15 = 3.
         */
        fun getSize(): Int {
            return (max - min) / span
        }

        /**
         * Writes all five fields. A JSONException is ignored and leaves only the fields written
         * before it.
         */
        fun jsonEncode(json: JSONObject){
            try{
                json.put("firstElement", firstElement)
                json.put("type", type)
                json.put("span", span)
                json.put("min", min)
                json.put("max", max)
            }catch (_: JSONException){}
        }

        /**
         * Missing keys read as "" or 0. A missing type, or a code with no match, falls back to
         * balneo.
         */
        fun jsonDecode(json: JSONObject){
            firstElement = json.optString("firstElement")
            type = Boost.fromInt(json.optInt("type")) ?: Boost.balneo
            span = json.optInt("span")
            min = json.optInt("min")
            max = json.optInt("max")
        }

        /**
         * True if any of the five fields differs. copyFieldsTo copies the same five, so
         * isDifferent returns false right after a copy.
         */
        fun isDifferent(other: A2EBoost): Boolean {
            return other.firstElement != firstElement || other.type != type || other.span != span || other.min != min || other.max != max
        }

        fun copyFieldsTo(other: A2EBoost) {
            other.firstElement = firstElement
            other.type = type
            other.span = span
            other.min = min
            other.max = max
        }
    }

}
