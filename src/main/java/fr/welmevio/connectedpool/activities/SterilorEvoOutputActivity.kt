/*
 * Shows one SterilorEvo output of type electrolyzer, chlorine dispenser or pH regulator as a
 * sectioned list, and sends the user's changes to the device. onCreate resolves both devices, the
 * input, the output and the pool-pump program. parseSterilorEvoOutput then builds two snapshots
 * from the output's reported and pending JSON, and displays prefer the pending value where one
 * exists. The adapter chooses its sections once, from the output type. Mode, setpoint and ratio
 * clicks check filtration and state alarms first, then open a pop-up that merges the choice into
 * the pending JSON, sends it, saves the device and calls updateUI.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.SterilorEvo
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity keeps the raw output model, with its ipxDataJSON and pendingIpxDataJson, next to
 * two parsed snapshots. The nested sections read the snapshots and the other fields through the
 * activity reference they are built with. Any change must therefore be written into the pending
 * JSON and followed by updateUI before a section can show it.
 */
class SterilorEvoOutputActivity : WFBLActivity() {

    /**
     * Both serial numbers come from the saved state on recreation, or from the launching intent.
     * Each one is looked up in DataManager, and if either is null onCreate calls finish instead of
     * resolving the devices.
     */
    private var sterilorEvoDeviceSerialNumber: String? = null
    private var pumpControllerSerialNumber: String? = null
    /**
     * These are nullable so that "no value at all" can be told apart from a real index. onCreate
     * reads a null inputIndex or outputIndex as position 0, and an inputIndex of -1 as "no input".
     */
    private var inputIndex: Int? = null
    private var outputIndex: Int? = null

    /**
     * This is the pool-pump program of the pump controller. The row clicks and the state row read
     * its state field, so it has to be assigned before any section is bound or clicked.
     */
    private lateinit var pumpProgram: PoolProgramming.PoolProgram
    private lateinit var sterilorEvoDevice: Product
    private lateinit var pumpController: Product
    private lateinit var output: Output
    /**
     * Stays null when inputIndex is -1. The mode names, setpoint bounds and status texts then take
     * their variants without a sensor input.
     */
    private var input: Input? = null

    /**
     * Parsed from output.ipxDataJSON, so it holds the values last reported by the device.
     * pendingSterilorEvoOutput is parsed from the pending JSON, and its non-null fields win over
     * these in the displays. Both are rebuilt only by parseSterilorEvoOutput, so a change to the
     * JSON stays invisible until that method runs again.
     */
    private lateinit var sterilorEvoOutput: SterilorEvo.Output
    private lateinit var pendingSterilorEvoOutput: SterilorEvo.Output

    private lateinit var mRecyclerView: RecyclerView
    /**
     * Built in onCreate only after parseSterilorEvoOutput, because its init block reads
     * sterilorEvoOutput.type and the device's ipx data.
     */
    private lateinit var mRecyclerViewAdapter: SterilorEvoOutputRecyclerViewAdapter
    /**
     * updateUI installs this listener only under limited access. Returning true from
     * onInterceptTouchEvent hands every touch to the empty onTouchEvent instead of to the rows, so
     * no row gets a click and the redox switch cannot be toggled.
     */
    private val limitedAccessTouchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // Limited access: block any interaction with the list.
            return true
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var toolbar: Toolbar

    private var curvesView: CurvesView? = null


    /*
     * Methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or those lookups find no views.
        setContentView(R.layout.sterilor_evo_output_activity)

        // A restored state takes priority over the intent. Bundle.getInt returns 0 when a key is
        // absent, so on this path both indices are always non-null, and a missing index becomes 0
        // rather than null.
        if (savedInstanceState != null) {
            // SterilorEvo device serial number
            sterilorEvoDeviceSerialNumber = savedInstanceState.getString("sterilorEvoDeviceSerialNumber")

            // Pump controller serial number
            pumpControllerSerialNumber = savedInstanceState.getString("pumpControllerSerialNumber")


            // Input index
            inputIndex = savedInstanceState.getInt("inputIndex")

            // Output index
            outputIndex = savedInstanceState.getInt("outputIndex")
        } else if (intent != null && intent.extras != null) {
            // SterilorEvo device serial number
            sterilorEvoDeviceSerialNumber =
                    intent.getStringExtra("sterilorEvoDeviceSerialNumber")

            // Pump controller serial number
            pumpControllerSerialNumber =
                    intent.getStringExtra("pumpControllerSerialNumber")

            // Input index
            inputIndex =
                    intent.getIntExtra("inputIndex", 0)

            // Output index
            outputIndex =
                    intent.getIntExtra("outputIndex", 0)
        }

        // A missing serial number ends the screen. Otherwise both devices are fetched from
        // DataManager by serial number, and the indices are resolved against them.
        if ((sterilorEvoDeviceSerialNumber == null) || (pumpControllerSerialNumber == null)) {
            finish()
        } else {
            // Device
            sterilorEvoDevice =
                    DataManager.getInstance().getDevice(sterilorEvoDeviceSerialNumber)

            // Device
            pumpController =
                    DataManager.getInstance().getDevice(pumpControllerSerialNumber)

            // Input
            if ((inputIndex == null) || (inputIndex != -1)) {
                // An inputIndex of -1 leaves input null; a null index is read as 0. For example,
                // inputIndex 2 picks mInputs[2] of the SterilorEvo device's inputs data, not an
                // input of the pump controller.
                input = sterilorEvoDevice.inputsData.mInputs[inputIndex ?: 0]
            }

            // Output
            val outputs = sterilorEvoDevice.outputsWithIpxDataSetted()
            // outputIndex is read as a position in the list returned by outputsWithIpxDataSetted,
            // with null read as 0. The launching screen has to count positions in that same list.
            output = outputs[outputIndex ?: 0]

            // Pool programming
            if (pumpController.poolProgramming != null) {
                // first throws NoSuchElementException when the controller's programs contain no
                // program of type poolPump. Among several such programs, the first in mPrograms is
                // used.
                pumpProgram =
                        pumpController.poolProgramming.mPrograms.first { it.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump }
            }
        }

        // Must run before the header text and the adapter below, since both read
        // sterilorEvoOutput.type, which is lateinit and unset until this call.
        parseSterilorEvoOutput()


        // Toolbar
        toolbar = findViewById(R.id.toolbar)
        // Once the toolbar is the action bar, the up arrow can be enabled on it. The navigation
        // listener then maps that arrow to the normal back navigation.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }


        mEnteteTextView = findViewById(R.id.enteteTextView)
        // The header shows the display name of the reported output type. If the type could not be
        // parsed, the safe call yields null and the header stays empty.
        mEnteteTextView.text = sterilorEvoOutput.type?.displayName()


        // RecyclerView
        mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter chooses its sections in its constructor, from the output type and
        // configuration code C. Later calls to update only redraw those sections; they never
        // rebuild the set.
        mRecyclerViewAdapter = SterilorEvoOutputRecyclerViewAdapter(this)


        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter


        // Swipe to refresh
        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // Pull-to-refresh re-fetches the device module. onClickRefresh stops the spinner on both
        // success and failure, so the indicator does not stay on.
        swipeRefreshLayout.setOnRefreshListener {
            onClickRefresh()
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    }

    /**
     * Runs after onCreate and on each return to the screen, so the list is re-parsed from the
     * output's JSON and redrawn every time the activity comes back to the front.
     */
    override fun onResume() {
        super.onResume()


        // Update UI.
        updateUI()
    }

    /**
     * Re-parses both snapshots, redraws every row, then re-applies the touch block. The listener
     * is removed before the limited-access check, so it is registered at most once, and the list
     * unblocks as soon as limited access is no longer true.
     */
    override fun updateUI() {
        parseSterilorEvoOutput()

        // Update UI.
        mRecyclerViewAdapter.update()

        mRecyclerView.removeOnItemTouchListener(limitedAccessTouchListener)
        // The comparison with true makes a null limitedAccess count as full access.
        if (connectedPool.limitedAccess == true) {
            mRecyclerView.addOnItemTouchListener(limitedAccessTouchListener)
        }
    }

    /**
     * A null pending JSON means nothing is waiting. An empty object is parsed instead, so
     * pendingSterilorEvoOutput is always assigned. The displays then rely on its fields being
     * null, so each ?: falls back to the reported value.
     */
    fun parseSterilorEvoOutput() {
        sterilorEvoOutput = SterilorEvo.Output.parseFromJson(output.ipxDataJSON)
        pendingSterilorEvoOutput = SterilorEvo.Output.parseFromJson(output.pendingIpxDataJson ?: JSONObject())
    }

    /**
     * On success the spinner stops and updateUI redraws from the output's JSON. On failure the
     * spinner stops and the no-internet pop-up appears, while the list keeps its previous content.
     */
    fun onClickRefresh() {
        NetworkingModule.getModule(
                sterilorEvoDevice,
                {
                    swipeRefreshLayout.isRefreshing = false

                    updateUI()
                },
                {
                    swipeRefreshLayout.isRefreshing = false

                    App.getInstance().infoManager
                            .showPopupCross(
                                    mThisActivity,
                                    mThisActivity.getString(R.string.errorInternetNotAvailable)
                            )
                })
    }

    fun showAlarms(alarms: JSONArray) {
        // The alarms travel as their JSON text, because an Intent extra cannot hold a JSONArray.
        // The state row of every output type opens this same electrolyzer alarms screen.
        val alarmsActivity = Intent(this, ElectrolyzerAlarmsActivity::class.java)
        alarmsActivity.putExtra("alarms", alarms.toString())
        startActivity(alarmsActivity)

        // Must come right after startActivity, so that the slide animations replace the default
        // transition.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * Offers each mode allowed for the output type, except the one in effect (the pending mode if
     * any, else the reported one). Choosing an item merges the mode into the pending JSON and
     * sends it at once. There is no confirm step, and the busy indicator shows while the order is
     * in flight.
     */
    private fun modePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.mode))

        // Each type branch fills the builder's item list only. The dialog is created and shown
        // once, after the whole if/else chain.
        if (sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
            val mode = pendingSterilorEvoOutput.electrolyzerMode ?: sterilorEvoOutput.electrolyzerMode
            val modes = arrayListOf(SterilorEvo.ElectrolyzerMode.OFF, SterilorEvo.ElectrolyzerMode.AUTO, SterilorEvo.ElectrolyzerMode.BOOST)
            val redoxServoing = pendingSterilorEvoOutput.redoxServoing ?: sterilorEvoOutput.redoxServoing
            // An electrolyzer always offers OFF, AUTO and BOOST. TIMER and MODE24_24 are added
            // only when redox servoing is not true, that is false or null. For example, with
            // servoing on and AUTO in effect, the list offered is OFF then BOOST.
            if (redoxServoing != true) {
                modes.add(SterilorEvo.ElectrolyzerMode.TIMER)
                modes.add(SterilorEvo.ElectrolyzerMode.MODE24_24)
            }

            // The mode in effect is filtered out, so the click index which points into
            // filteredModes, not into modes. modeNames is mapped from filteredModes and keeps the
            // same order, so the two indices match.
            val filteredModes = modes.filter { it != mode }
            // The input is passed to displayName only while servoing is on, so these labels match
            // the way ModeSection labels the mode in effect.
            val modeNames =
                    filteredModes
                            .map { it.displayName(if (redoxServoing == true) input else null) }.toTypedArray()

            builder.setItems(modeNames) { _, which ->
                val ipxDataJSON = output.pendingIpxDataJson ?: JSONObject()

                // ipxDataJSON is the output's existing pending object when there is one. The puts
                // below then change it in place, and fields already pending, such as a setpoint,
                // are sent again with this order.
                try {
                    ipxDataJSON.put("electrolyzerMode", filteredModes[which].intValue)

                    // A mode change also carries modeSetpoints with both keys. A missing time is
                    // copied from the reported setpoints, else 1; a missing percentage is copied
                    // likewise, else 15. Example: with reported modeSetpoints {time: 4} and
                    // nothing pending, the order holds {time: 4, percentage: 15}.
                    val ipxDataSetpointsJSON = ipxDataJSON.optJSONObject("modeSetpoints") ?: JSONObject()

                    if (!ipxDataSetpointsJSON.has("time")) {
                        val previousTime = output.ipxDataJSON.optJSONObject("modeSetpoints")?.optInt("time", 1) ?: 1
                        ipxDataSetpointsJSON.put("time", previousTime)
                    }

                    if (!ipxDataSetpointsJSON.has("percentage")) {
                        val previousPercentage = output.ipxDataJSON.optJSONObject("modeSetpoints")?.optInt("percentage", 15) ?: 15
                        ipxDataSetpointsJSON.put("percentage", previousPercentage)
                    }

                    ipxDataJSON.put("modeSetpoints", ipxDataSetpointsJSON)
                } catch (e: JSONException) {
                }

                // Busy.
                showBusy(true)

                // Send the order.
                NetworkingModule.sendIpxData(
                        output.getmId(),
                        ipxDataJSON,
                        {
                            // If a pending object already existed, the puts above already changed
                            // it, so only a fresh object needs attaching. After the device is
                            // saved, updateUI re-parses; the chosen mode then replaces the
                            // reported one on screen and the footer shows waiting for
                            // synchronization.
                            if (output.pendingIpxDataJson == null) {
                                output.pendingIpxDataJson = ipxDataJSON
                            }

                            showBusy(false)
                            DataManager.getInstance().saveCurrent(sterilorEvoDevice)

                            updateUI()
                        },
                        {
                            App.getInstance().infoManager
                                    .showPopupCross(
                                            mThisActivity,
                                            mThisActivity.getString(R.string.errorInternetNotAvailable)
                                    )
                        }
                )
            }
        } else if (sterilorEvoOutput.type == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
            // A chlorine dispenser offers OFF and MANUAL, plus AUTO only when an input exists.
            // AUTO's setpoint is shown and entered in that input's unit, mV for a redox sensor or
            // ppm for chlorine.
            val mode = pendingSterilorEvoOutput.dispenserMode ?: sterilorEvoOutput.dispenserMode
            val modes = arrayListOf(SterilorEvo.DispenserMode.OFF, SterilorEvo.DispenserMode.MANUAL)
            if (input != null) {
                modes.add(SterilorEvo.DispenserMode.AUTO)
            }

            // As for the electrolyzer, the mode in effect is left out, so the click index points
            // into filteredModes.
            val filteredModes = modes.filter { it != mode }
            val modeNames =
                    filteredModes.map {
                        it.displayName(input)
                    }.toTypedArray()

            builder.setItems(modeNames) { _, which ->
                val ipxDataJSON = output.pendingIpxDataJson ?: JSONObject()

                try {
                    // The dispenser mode is sent through its mode property. Unlike the
                    // electrolyzer branch, no modeSetpoints are added to the order.
                    ipxDataJSON.put("dispenserMode", filteredModes[which].mode)
                } catch (e: JSONException) {
                }

                // Busy.
                showBusy(true)

                // Send the order.
                NetworkingModule.sendIpxData(
                        output.getmId(),
                        ipxDataJSON,
                        {
                            if (output.pendingIpxDataJson == null) {
                                output.pendingIpxDataJson = ipxDataJSON
                            }

                            showBusy(false)
                            DataManager.getInstance().saveCurrent(sterilorEvoDevice)

                            updateUI()
                        },
                        {
                            App.getInstance().infoManager
                                    .showPopupCross(
                                            mThisActivity,
                                            mThisActivity.getString(R.string.errorInternetNotAvailable)
                                    )
                        }
                )
            }


        } else if (sterilorEvoOutput.type == SterilorEvo.IpxOutputType.PHREGULATOR) {
            val mode = pendingSterilorEvoOutput.pHMode ?: sterilorEvoOutput.pHMode

            // Every PHMode value except the one in effect is offered. No sensor or servoing
            // condition narrows this list.
            val filteredModes = SterilorEvo.PHMode.values().filter { it != mode }
            val modeNames =
                    filteredModes.map {
                        it.displayName()
                    }.toTypedArray()

            builder.setItems(modeNames) { _, which ->
                val ipxDataJSON = output.pendingIpxDataJson ?: JSONObject()

                // Fill & send values.
                try {
                    // Like the other branches, this writes into the shared pending object. The
                    // order therefore also resends any setpoint still pending for this output.
                    ipxDataJSON.put("pHMode", filteredModes[which].mode)
                } catch (e: JSONException) {
                }

                // Busy.
                showBusy(true)

                // Send the order.
                NetworkingModule.sendIpxData(
                        output.getmId(),
                        ipxDataJSON,
                        {
                            if (output.pendingIpxDataJson == null) {
                                output.pendingIpxDataJson = ipxDataJSON
                            }

                            showBusy(false)
                            DataManager.getInstance().saveCurrent(sterilorEvoDevice)

                            updateUI()
                        },
                        {
                            App.getInstance().infoManager
                                    .showPopupCross(
                                            mThisActivity,
                                            mThisActivity.getString(R.string.errorInternetNotAvailable)
                                    )
                        }
                )
            }
        }

        // The dialog holds only the item list and no buttons of its own. Tapping an item dismisses
        // it and runs that branch's handler.
        val dialog = builder.create()
        dialog.show()

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Asks for one numeric value between min and max, writes it under setpointKey into the pending
     * JSON and sends it. isIntSetpoint picks an integer keyboard and integer bounds in the hint;
     * otherwise decimals are allowed. Ok starts disabled and is enabled only while the text
     * matches regularExpression and parses into the range min to max.
     */
    fun setpointPopup(isIntSetpoint: Boolean,
                      min: Double,
                      max: Double,
                      regularExpression: String,
                      setpointKey: String) {
        // Panel.
        val inflater = layoutInflater
        // Inflated against a throwaway LinearLayout, with attach set to false, so the layout
        // params are resolved without adding the view to any parent. setView hands the panel to
        // the dialog afterwards.
        val panel = inflater.inflate(
                R.layout.simple_edittext_layout,
                LinearLayout(mThisActivity), false
        )
        val editText = panel.findViewById<EditText>(R.id.editText)
        editText.isFocusable = true

        // Pop-up.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.setpoint)

        // Integer setpoints print their bounds without decimals. For example, min 0.0 and max
        // 100.0 fill the hint with 0 and 100; the decimal branch would show 0.0 and 100.0.
        if (isIntSetpoint) {
            editText.inputType =
                    InputType.TYPE_CLASS_NUMBER

            editText.hint =
                    String.format(
                            getString(R.string.betweenXAndY),
                            min.toInt().toString(),
                            max.toInt().toString()
                    )
        } else {
            editText.inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

            editText.hint =
                    String.format(
                            getString(R.string.betweenXAndY),
                            min.toString(),
                            max.toString()
                    )
        }

        editText.setSelection(editText.length())
        builder.setView(panel)

        // Cancel button.
        builder.setNegativeButton(
                R.string.cancel
        ) { _, _ ->
            // Hide the keyboard.
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
        }

        // Ok button.
        builder.setPositiveButton(
                R.string.ok
        ) { _, _ ->
            val ipxDataJSON = output.pendingIpxDataJson ?: JSONObject()

            // Percentage values live inside modeSetpoints and are rounded down to a multiple of 5
            // by integer division. For example, 37 / 5 * 5 gives 35, and 4 gives 0. The decimal
            // branch rounds the same way and stores 35.0.
            if (setpointKey == "percentage") {
                val ipxDataSetpointsJSON = ipxDataJSON.optJSONObject("modeSetpoints") ?: JSONObject()

                // Fill & send values.
                if (isIntSetpoint) {
                    ipxDataSetpointsJSON.put(setpointKey, Integer.parseInt(editText.text.toString()) / 5 * 5)
                } else {
                    ipxDataSetpointsJSON.put(setpointKey, ((Integer.parseInt(editText.text.toString()) / 5) * 5).toDouble())
                }

                // A missing time is copied from the reported setpoints, else 0, so the
                // modeSetpoints object sent carries both keys. durationSetpointPopup does the same
                // for a missing percentage.
                if (!ipxDataSetpointsJSON.has("time")) {
                    val previousTime = output.ipxDataJSON.optJSONObject("modeSetpoints")?.optInt("time", 0) ?: 0
                    ipxDataSetpointsJSON.put("time", previousTime)
                }

                ipxDataJSON.put("modeSetpoints", ipxDataSetpointsJSON)
            } else {
                // Fill & send values.
                if (isIntSetpoint) {
                    // Every other key is written at the top level of the pending JSON. This
                    // includes the keys from the mode getters and
                    // electrolysisRatioPercentageSetpoint from the ratio row.
                    ipxDataJSON.put(setpointKey, Integer.parseInt(editText.text.toString()))
                } else {
                    ipxDataJSON.put(setpointKey, editText.text.toString().toDouble())
                }
            }

            // Busy.
            showBusy(true)

            // Send the order.
            NetworkingModule.sendIpxData(
                    output.getmId(),
                    ipxDataJSON,
                    {
                        // This follows the same pending-merge rule as modePopup: an existing
                        // pending object was changed in place, and a fresh one is attached here.
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJSON
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(sterilorEvoDevice)

                        updateUI()
                    },
                    {
                        App.getInstance().infoManager
                                .showPopupCross(
                                        mThisActivity,
                                        mThisActivity.getString(R.string.errorInternetNotAvailable)
                                )
                    }
            )
        }

        // Display the dialog.
        val dialog = builder.show()
        // Shows the keyboard as soon as the dialog opens. The Cancel handler hides it again
        // through InputMethodManager.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // The watcher and the button styling come after show(), because an AlertDialog creates its
        // buttons only when it is shown, so getButton would have nothing to return before then.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Enable the Ok button only for a matching value within bounds.
                val text = editText.text.toString()
                val value = text.toDoubleOrNull()
                val isValid = Regex(regularExpression).matches(text) && value != null && value >= min && value <= max

                // -1 is DialogInterface.BUTTON_POSITIVE, the Ok button, and -2 below is
                // BUTTON_NEGATIVE, the Cancel button.
                val buttonOk = dialog.getButton(-1)
                buttonOk.isEnabled = isValid
                buttonOk.setTextColor(
                        ContextCompat.getColor(
                                this@SterilorEvoOutputActivity,
                                if (isValid) R.color.primary_dark else R.color.item_grey
                        )
                )
            }
        })

        // Update buttons behavior.
        val buttonCancel = dialog.getButton(-2)
        buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.primary_dark))

        val buttonOk = dialog.getButton(-1)
        // The field starts empty, so Ok starts disabled and greyed. Only the watcher can enable
        // it.
        buttonOk.isEnabled = false
        buttonOk.setTextColor(ContextCompat.getColor(this, R.color.item_grey))
    }

    /**
     * Integer-only variant used by the duration row. The bounds are labelled with the compact hour
     * unit, and the value is always stored inside modeSetpoints under setpointKey. Unlike
     * setpointPopup, no rounding applies.
     */
    fun durationSetpointPopup(min: Int,
                              max: Int,
                              regularExpression: String,
                              setpointKey: String) {
        // Panel.
        val inflater = layoutInflater
        val panel = inflater.inflate(
                R.layout.simple_edittext_layout,
                LinearLayout(mThisActivity), false
        )
        val editText = panel.findViewById<EditText>(R.id.editText)
        editText.isFocusable = true

        // Pop-up.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.duration)

        editText.inputType = InputType.TYPE_CLASS_NUMBER

        editText.hint =
                String.format(
                        getString(R.string.betweenXAndY),
                        min.toString() + " " + mThisActivity.getString(R.string.compactHour),
                        max.toString() + " " + mThisActivity.getString(R.string.compactHour)
                )

        editText.setSelection(editText.length())
        builder.setView(panel)

        // Cancel button.
        builder.setNegativeButton(
                R.string.cancel
        ) { _, _ ->
            // Hide the keyboard.
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
        }

        // Ok button.
        builder.setPositiveButton(
                R.string.ok
        ) { _, _ ->
            val ipxDataJSON = output.pendingIpxDataJson ?: JSONObject()
            // Reuses a pending modeSetpoints if there is one, else starts a new object. It is put
            // back into the pending JSON below, before sending.
            val ipxDataSetpointsJSON = ipxDataJSON.optJSONObject("modeSetpoints") ?: JSONObject()

            // Fill & send values.
            ipxDataSetpointsJSON.put(setpointKey, Integer.parseInt(editText.text.toString()))

            // A missing percentage is copied from the reported setpoints, else 0. This mirrors the
            // way setpointPopup fills a missing time.
            if (!ipxDataSetpointsJSON.has("percentage")) {
                val previousTime = output.ipxDataJSON.optJSONObject("modeSetpoints")?.optInt("percentage", 0) ?: 0
                ipxDataSetpointsJSON.put("percentage", previousTime)
            }

            ipxDataJSON.put("modeSetpoints", ipxDataSetpointsJSON)

            // Busy.
            showBusy(true)

            // Send the order.
            NetworkingModule.sendIpxData(
                    output.getmId(),
                    ipxDataJSON,
                    {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJSON
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(sterilorEvoDevice)

                        updateUI()
                    },
                    {
                        App.getInstance().infoManager
                                .showPopupCross(
                                        mThisActivity,
                                        mThisActivity.getString(R.string.errorInternetNotAvailable)
                                )
                    }
            )
        }

        // Display the dialog.
        val dialog = builder.show()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Enable the Ok button only for a matching value within bounds.
                val text = editText.text.toString()
                val value = text.toIntOrNull()
                // toIntOrNull rejects decimals. Example: with min 1 and max 10, the text 2.5 fails
                // parsing and 12 fails the bound, so Ok stays disabled for both.
                val isValid = Regex(regularExpression).matches(text) && value != null && value >= min && value <= max

                val buttonOk = dialog.getButton(-1)
                buttonOk.isEnabled = isValid
                buttonOk.setTextColor(
                        ContextCompat.getColor(
                                this@SterilorEvoOutputActivity,
                                if (isValid) R.color.primary_dark else R.color.item_grey
                        )
                )
            }
        })

        // Update buttons behavior.
        val buttonCancel = dialog.getButton(-2)
        buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.primary_dark))

        val buttonOk = dialog.getButton(-1)
        buttonOk.isEnabled = false
        buttonOk.setTextColor(ContextCompat.getColor(this, R.color.item_grey))
    }

    /**
     * An informational pop-up whose Ok only dismisses it. The mode, setpoint, ratio and state rows
     * show it instead of any edit when the pool-pump program is inactive.
     */
    fun inactiveFiltrationAlertPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.filtrationInactive))
        builder.setMessage(getString(R.string.filtrationInactiveAlertText))
        builder.setPositiveButton(R.string.ok) { _, _ -> }

        // Display the dialog.
        val dialog = builder.show()
        val buttonOk: Button = dialog.getButton(-1)
        buttonOk.setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Shown instead of an edit pop-up when the reported output has state alarms. Editing stays
     * blocked for as long as stateAlarms is non-empty.
     */
    fun deviceAlertPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.alertsTriggered))
        builder.setMessage(getString(R.string.alertsTriggeredText))
        builder.setPositiveButton(R.string.ok) { _, _ -> }

        // Display the dialog.
        val dialog = builder.show()
        val buttonOk: Button = dialog.getButton(-1)
        buttonOk.setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /*
     * Sections
     */

    class SetpointSection(val activity: SterilorEvoOutputActivity,
                          val title: String,
                          val index: Int) :
            Section(
                    R.layout.custom_header,
                    R.layout.custom_footer,
                    R.layout.pool_programming_listitem
            ) {

        /**
         * Row count per output: an electrolyzer in TIMER or MODE24_24 gets a setpoint row and a
         * duration row, at positions 0 and 1. BOOST gets no rows, and any other electrolyzer mode
         * gets only the setpoint row. Every other output type gets one row. The pending mode wins
         * over the reported one here too.
         */
        override fun getContentItemsTotal(): Int {
            return if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode ?: activity.sterilorEvoOutput.electrolyzerMode
                if (electrolyzerMode == SterilorEvo.ElectrolyzerMode.TIMER ||
                        electrolyzerMode == SterilorEvo.ElectrolyzerMode.MODE24_24) {
                    2
                } else if (electrolyzerMode == SterilorEvo.ElectrolyzerMode.BOOST) {
                    0
                } else {
                    1
                }
            } else {
                1
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // This section's header is always hidden. Only ModeSection at the top, or
            // RedoxServoingSection, shows the last-communication line.
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder

            // The footer shows waiting for synchronization while any of these five setpoints is
            // pending. It reads only pending values, so reported values alone never show it.
            val orpSetpoint = activity.pendingSterilorEvoOutput.orpSetpoint
            val percentageSetpoint = activity.pendingSterilorEvoOutput.percentageSetpoint

            val pHSetpoint = activity.pendingSterilorEvoOutput.pHSetpoint

            val chlorineSetpoint = activity.pendingSterilorEvoOutput.chlorineSetpoint
            val dosageSetpoint = activity.pendingSterilorEvoOutput.dosageSetpoint

            if (orpSetpoint != null || percentageSetpoint != null ||
                    pHSetpoint != null ||
                    chlorineSetpoint != null || dosageSetpoint != null) {
                // Title
                footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                footerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return SetpointViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val contentViewHolder = holder as SetpointViewHolder

            // Position 0 is the setpoint row, and position 1 is the duration row that exists only
            // for TIMER and MODE24_24.
            if (position == 0) {
                // Title
                contentViewHolder.tvTitle.text = activity.getString(R.string.setpoint)

                // Status.
                if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                    val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode
                            ?: activity.sterilorEvoOutput.electrolyzerMode

                    // In AUTO, TIMER and MODE24_24, the setpoint shows as ORP in mV when servoing
                    // is on and the input is a redox sensor. Otherwise it shows the percentage
                    // from modeSetpoints.
                    if (arrayListOf(SterilorEvo.ElectrolyzerMode.AUTO,
                                    SterilorEvo.ElectrolyzerMode.TIMER,
                                    SterilorEvo.ElectrolyzerMode.MODE24_24)
                                    .contains(electrolyzerMode)) {

                        val redoxServoing = activity.pendingSterilorEvoOutput.redoxServoing
                                ?: activity.sterilorEvoOutput.redoxServoing
                        val sensorType = if (redoxServoing == true) activity.input else null
                        if (sensorType?.type == Input.SensorType.redoxSensor) {
                            // ORP.
                            val orpSetpoint = activity.pendingSterilorEvoOutput.orpSetpoint
                                    ?: activity.sterilorEvoOutput.orpSetpoint

                            // %d takes the boxed value as it is. A null orpSetpoint is formatted
                            // as the text null, not as a number.
                            contentViewHolder.tvStatus.text =
                                    String.format(
                                            Locale.getDefault(),
                                            "%d",
                                            orpSetpoint
                                    ) + " mV"
                        } else {
                            // A pending modeSetpoints replaces the reported one as a whole, not
                            // key by key. Orders from this screen fill both keys, so the pending
                            // percentage shown is the one just sent.
                            val ipxDataSetpointsJSON = activity.pendingSterilorEvoOutput.modeSetpoints
                                    ?: activity.sterilorEvoOutput.modeSetpoints

                            // optInt gives 0 when percentage is missing, and 0 shows as off; for
                            // example, 35 shows as 35 %. The status text is left as it was only
                            // when there is no modeSetpoints object at all.
                            val percentage = ipxDataSetpointsJSON?.optInt("percentage", 0)

                            if (percentage != null) {
                                if (percentage > 0) {
                                    contentViewHolder.tvStatus.text =
                                            String.format(Locale.getDefault(), "%d", percentage) + " %"
                                } else {
                                    contentViewHolder.tvStatus.text = activity.getString(R.string.off)
                                }
                            }

                        }
                    } else if (electrolyzerMode == SterilorEvo.ElectrolyzerMode.OFF) {
                        // OFF shows off. Any other mode outside the three setpoint modes,
                        // including null, shows waiting for data.
                        contentViewHolder.tvStatus.text = activity.getString(R.string.off)
                    } else {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
                    // Status.
                    val dispenserMode = activity.pendingSterilorEvoOutput.dispenserMode
                            ?: activity.sterilorEvoOutput.dispenserMode

                    // AUTO shows ORP in mV for a redox input, or chlorine in ppm with one decimal
                    // for a chlorine input. With no input or another sensor type, the status text
                    // is not set.
                    if (dispenserMode == SterilorEvo.DispenserMode.AUTO) {
                        val sensorType = activity.input
                        if (sensorType?.type == Input.SensorType.redoxSensor) {
                            // ORP.
                            val orpSetpoint = activity.pendingSterilorEvoOutput.orpSetpoint
                                    ?: activity.sterilorEvoOutput.orpSetpoint

                            contentViewHolder.tvStatus.text =
                                    String.format(
                                            Locale.getDefault(),
                                            "%d",
                                            orpSetpoint
                                    ) + " mV"
                        } else if (sensorType?.type == Input.SensorType.chlorine) {
                            // Chlorine.
                            val chlorineSetpoint = activity.pendingSterilorEvoOutput.chlorineSetpoint
                                    ?: activity.sterilorEvoOutput.chlorineSetpoint

                            contentViewHolder.tvStatus.text =
                                    String.format(
                                            Locale.getDefault(),
                                            "%.1f",
                                            chlorineSetpoint
                                    ) + " ppm"
                        }
                    } else if (dispenserMode == SterilorEvo.DispenserMode.OFF) {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.off)
                    } else if (dispenserMode == SterilorEvo.DispenserMode.MANUAL) {
                        // Dosage.
                        val dosageSetpoint = activity.pendingSterilorEvoOutput.dosageSetpoint
                                ?: activity.sterilorEvoOutput.dosageSetpoint

                        // MANUAL shows the dosage as a whole number of mL/h. A null dosage is
                        // printed as null.
                        contentViewHolder.tvStatus.text =
                                String.format(
                                        Locale.getDefault(),
                                        "%d",
                                        dosageSetpoint
                                ) + " mL/h"

                    } else {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.PHREGULATOR) {
                    // pH.
                    val pHSetpoint = activity.pendingSterilorEvoOutput.pHSetpoint
                            ?: activity.sterilorEvoOutput.pHSetpoint
                    if (pHSetpoint != null) {
                        // Shows one decimal in the default locale, so the same value reads 7.2 or
                        // 7,2 depending on the device language.
                        contentViewHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", pHSetpoint)
                    } else {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }

                // Click handler.
                contentViewHolder
                        .itemView
                        .setOnClickListener {
                            // These gates are shared by the mode, setpoint and ratio rows. An
                            // inactive pool-pump program opens the filtration pop-up, and reported
                            // state alarms open the alert pop-up. A value pop-up opens only when
                            // neither applies.
                            if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                activity.inactiveFiltrationAlertPopup()
                            } else {
                                val outputAlarms = activity.sterilorEvoOutput.stateAlarms

                                if (outputAlarms != null &&
                                        !outputAlarms.isEmpty()) {

                                    activity.deviceAlertPopup()
                                } else {
                                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                        if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                                            val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode
                                                    ?: activity.sterilorEvoOutput.electrolyzerMode

                                            // OFF has no value to edit, so clicking the row does
                                            // nothing.
                                            if (electrolyzerMode != null &&
                                                    electrolyzerMode != SterilorEvo.ElectrolyzerMode.OFF) {
                                                val redoxServoing = activity.pendingSterilorEvoOutput.redoxServoing
                                                        ?: activity.sterilorEvoOutput.redoxServoing
                                                val sensorInput = if (redoxServoing == true) activity.input else null

                                                // Bounds, pattern and key come from the mode, given
                                                // the input only while servoing is on. If any of the
                                                // four is null, no pop-up opens.
                                                val min = electrolyzerMode.getMin(sensorInput)
                                                val max = electrolyzerMode.getMax(sensorInput)
                                                var regularExpression = electrolyzerMode.getRegularExpression(sensorInput)
                                                val setpointKey = electrolyzerMode.getSetpointKey(sensorInput)

                                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                                    val isSetpointMode = listOf(SterilorEvo.ElectrolyzerMode.AUTO,
                                                            SterilorEvo.ElectrolyzerMode.TIMER,
                                                            SterilorEvo.ElectrolyzerMode.MODE24_24)
                                                            .contains(electrolyzerMode)
                                                    // Entry is integer when there is no servoing input,
                                                    // or when the input is a redox sensor. Any other
                                                    // sensor type gets decimal entry.
                                                    val isIntSetpoint = isSetpointMode &&
                                                            (sensorInput == null || sensorInput.type == Input.SensorType.redoxSensor)

                                                    // Without a servoing input, configuration code B
                                                    // value 3 narrows the pattern to digits ending in 0
                                                    // or 5. For example, 15 and 20 pass and 17 does not.
                                                    // For the percentage key, setpointPopup also rounds
                                                    // the value down to a multiple of 5.
                                                    if (isSetpointMode && sensorInput == null) {
                                                        // Configuration code B "3" only accepts multiples of 5.
                                                        if (SterilorEvo.parseConfigurationCodeBValue(activity.sterilorEvoDevice.ipxData.ipxDataJson) == "3") {
                                                            regularExpression = "^[0-9]*[05]$"
                                                        }
                                                    }

                                                    activity.setpointPopup(isIntSetpoint, min, max, regularExpression, setpointKey)
                                                }
                                            }
                                        } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
                                            val dispenserMode = activity.pendingSterilorEvoOutput.dispenserMode
                                                    ?: activity.sterilorEvoOutput.dispenserMode

                                            // As for the electrolyzer, OFF opens nothing. The
                                            // mode's getters receive the input whatever its type.
                                            if (dispenserMode != null &&
                                                    dispenserMode != SterilorEvo.DispenserMode.OFF) {
                                                val min = dispenserMode.getMin(activity.input)
                                                val max = dispenserMode.getMax(activity.input)
                                                val regularExpression = dispenserMode.getRegularExpression(activity.input)
                                                val setpointKey = dispenserMode.getSetpointKey(activity.input)

                                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                                    // MANUAL dosage is entered as a whole number. AUTO
                                                    // is whole for a redox input (mV) and decimal
                                                    // otherwise, for example chlorine in ppm.
                                                    val isIntSetpoint = if (dispenserMode == SterilorEvo.DispenserMode.MANUAL) {
                                                        true
                                                    } else if (dispenserMode == SterilorEvo.DispenserMode.AUTO && activity.input != null) {
                                                        activity.input?.type == Input.SensorType.redoxSensor
                                                    } else {
                                                        false
                                                    }

                                                    activity.setpointPopup(isIntSetpoint, min, max, regularExpression, setpointKey)
                                                }
                                            }
                                        } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.PHREGULATOR) {
                                            val pHMode = activity.pendingSterilorEvoOutput.pHMode
                                                    ?: activity.sterilorEvoOutput.pHMode

                                            if (pHMode != null &&
                                                    pHMode != SterilorEvo.PHMode.OFF) {
                                                val min = pHMode.getMin()
                                                val max = pHMode.getMax()
                                                val regularExpression = pHMode.getRegularExpression()
                                                val setpointKey = pHMode.getSetpointKey()

                                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                                    // pH setpoints always use decimal entry. Their
                                                    // bounds, pattern and key come only from the PHMode,
                                                    // with no input involved.
                                                    activity.setpointPopup(false, min, max, regularExpression, setpointKey)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
            } else if (position == 1) {
                // Title
                contentViewHolder.tvTitle.text = activity.getString(R.string.duration)

                // Status.
                val ipxDataSetpointsJSON = activity.pendingSterilorEvoOutput.modeSetpoints
                        ?: activity.sterilorEvoOutput.modeSetpoints

                val time = ipxDataSetpointsJSON?.optInt("time", 0)

                // A missing time reads as 0 and shows off. For example, 6 shows as 6 followed by
                // the compact hour unit. Without any modeSetpoints object, the text is not set.
                if (time != null) {
                    if (time > 0) {
                        contentViewHolder.tvStatus.text =
                                String.format(Locale.getDefault(), "%d", time) + " " + activity.getString(R.string.compactHour)
                    } else {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.off)
                    }
                }

                // Click handler.
                contentViewHolder
                        .itemView
                        .setOnClickListener {
                            if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                activity.inactiveFiltrationAlertPopup()
                            } else {
                                val outputAlarms = activity.sterilorEvoOutput.stateAlarms

                                if (outputAlarms != null &&
                                        !outputAlarms.isEmpty()) {

                                    activity.deviceAlertPopup()
                                } else {
                                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                        if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                                            val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode
                                                    ?: activity.sterilorEvoOutput.electrolyzerMode

                                            if (electrolyzerMode != null &&
                                                    electrolyzerMode != SterilorEvo.ElectrolyzerMode.OFF) {
                                                // Duration bounds take activity.input as it is, not
                                                // the servoing-dependent input the setpoint row
                                                // uses. The value always goes under the time key
                                                // inside modeSetpoints.
                                                val min = electrolyzerMode.getMinDuration(activity.input)
                                                val max = electrolyzerMode.getMaxDuration(activity.input)
                                                val regularExpression = electrolyzerMode.getDurationRegularExpression(activity.input)

                                                if (min != null && max != null && regularExpression != null) {
                                                    activity.durationSetpointPopup(
                                                            min,
                                                            max,
                                                            regularExpression,
                                                            "time"
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
            }
        }

        /**
         * There is one item layout, so every row uses view type 0.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class SetpointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                // Setpoint rows show only a title and a status, so the switch and the product
                // image are hidden once, when the holder is created.
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    class StateSection(val activity: SterilorEvoOutputActivity,
                       val title: String,
                       val index: Int) :
            Section(
                    R.layout.custom_header,
                    R.layout.custom_footer,
                    R.layout.pool_programming_listitem
            ) {

        /**
         * The state section always shows exactly one row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder

            // Nothing
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return StateViewHolder(view)
        }

        /**
         * The row summarises the output in priority order: turned off while the pool-pump program
         * is inactive, else wintered, else alarm with the alert icon when state alarms exist, else
         * ok. It reads reported values only, never pending ones.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder,
                                          position: Int) {
            val contentViewHolder = holder as StateViewHolder

            // Title
            contentViewHolder.tvTitle.text = activity.getString(R.string.state)

            // Status.
            contentViewHolder.ivAlert.visibility = View.GONE
            // The alert icon is hidden just above on every bind. A recycled holder therefore
            // cannot keep an icon from an earlier alarm state.
            if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                contentViewHolder.tvStatus.text = activity.getString(R.string.turnedOff)
            } else {
                if (activity.sterilorEvoOutput.isWintered == true) {
                    contentViewHolder.tvStatus.text = activity.getString(R.string.wintered)
                } else {
                    val outputAlarms = activity.sterilorEvoOutput.stateAlarms

                    if (outputAlarms != null &&
                            outputAlarms.size > 0) {

                        contentViewHolder.ivAlert.visibility = View.VISIBLE
                        contentViewHolder.tvStatus.text = activity.getString(R.string.alarm)
                    } else {
                        contentViewHolder.tvStatus.text = activity.getString(R.string.ok)
                    }
                }
            }

            // Click handler.
            contentViewHolder
                    .itemView
                    .setOnClickListener {
                        // The alarm list opens only when alarms exist and isWintered is exactly
                        // false. A null flag or a wintered output makes the click do nothing.
                        // Unlike the other rows, no alert pop-up is shown here.
                        if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                            activity.inactiveFiltrationAlertPopup()
                        } else {
                            try {
                                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    val outputAlarms = activity.sterilorEvoOutput.stateAlarms
                                    val winter = activity.sterilorEvoOutput.isWintered

                                    if (outputAlarms != null &&
                                            winter != null &&
                                            outputAlarms.size > 0 &&
                                            winter == false) {

                                        // JSONArray is built from the alarm collection for the
                                        // intent extra. A JSONException is caught below, and the
                                        // click is then ignored.
                                        activity.showAlarms(JSONArray(outputAlarms))
                                    }
                                } else {
                                    activity.inactiveFiltrationAlertPopup()
                                }
                            } catch (e: JSONException) {
                            }
                        }
                    }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class StateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    class ElectrolysisRatioSection(val activity: SterilorEvoOutputActivity,
                                   val title: String,
                                   val index: Int) :
            Section(
                    R.layout.custom_header,
                    R.layout.custom_footer,
                    R.layout.pool_programming_listitem
            ) {

        /**
         * The ratio section always shows exactly one row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder

            // The footer shows waiting for synchronization only while a ratio is pending.
            if (activity.pendingSterilorEvoOutput.electrolysisRatioPercentageSetpoint != null) {
                // Title
                footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                footerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder,
                                          position: Int) {
            val contentViewHolder = holder as RatioViewHolder

            // Title
            contentViewHolder.tvTitle.text = activity.getString(R.string.electrolysisRatio)

            // Status.
            val ratio = activity.pendingSterilorEvoOutput.electrolysisRatioPercentageSetpoint
                    ?: activity.sterilorEvoOutput.electrolysisRatioPercentageSetpoint

            // A ratio of 0 shows off, and for example 40 shows as 40 %. A null ratio leaves the
            // status text unset.
            if (ratio != null) {
                if (ratio > 0) {
                    contentViewHolder.tvStatus.text =
                            String.format(Locale.getDefault(), "%d", ratio) + " %"
                } else {
                    contentViewHolder.tvStatus.text = activity.getString(R.string.off)
                }
            }

            // Click handler.
            contentViewHolder
                    .itemView
                    .setOnClickListener {
                        if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                            activity.inactiveFiltrationAlertPopup()
                        } else {
                            val outputAlarms = activity.sterilorEvoOutput.stateAlarms

                            if (outputAlarms != null &&
                                    !outputAlarms.isEmpty()) {

                                activity.deviceAlertPopup()
                            } else {
                                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    // Reuses the AUTO electrolyzer bounds and pattern for the
                                    // input as attached, whatever the servoing state. It always
                                    // asks for a whole number, stored at the top level of the
                                    // pending JSON.
                                    val min = SterilorEvo.ElectrolyzerMode.AUTO.getMin(activity.input)
                                    val max = SterilorEvo.ElectrolyzerMode.AUTO.getMax(activity.input)
                                    val regularExpression = SterilorEvo.ElectrolyzerMode.AUTO.getRegularExpression(activity.input)

                                    if (min != null && max != null && regularExpression != null) {
                                        activity.setpointPopup(true, min, max, regularExpression, "electrolysisRatioPercentageSetpoint")
                                    }
                                }
                            }
                        }
                    }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    class ModeSection(val activity: SterilorEvoOutputActivity,
                      val title: String,
                      val index: Int) :
            Section(
                    R.layout.custom_header,
                    R.layout.custom_footer,
                    R.layout.pool_programming_listitem
            ) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.setAllCaps(true)

            // Only the section at adapter position 0 shows the last-communication header. For an
            // electrolyzer whose configuration code C is 3 or 4, RedoxServoingSection comes first
            // and shows it, so this header hides.
            if (activity.mRecyclerViewAdapter.getSectionForPosition(0) == this) {

                // Section header.
                val lastIPXCommunication = activity.sterilorEvoDevice.ipxData.lastIPXCommunication
                // The timestamp goes through WFBLUtils, first to milliseconds and then to a
                // readable form. If the device has never communicated, a fixed message replaces
                // it.
                if (lastIPXCommunication != null) {
                    headerViewHolder.tvTitle.text =
                            App.getInstance()
                                    .resources
                                    .getString(
                                            R.string.lastCommunicationOn,
                                            WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastIPXCommunication))
                                    )
                } else {
                    headerViewHolder.tvTitle.text =
                            activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
                }

                headerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                headerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder

            val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode
            val pHMode = activity.pendingSterilorEvoOutput.pHMode
            val dispenserMode = activity.pendingSterilorEvoOutput.dispenserMode

            // The footer shows waiting for synchronization while any mode is pending, whatever the
            // output type.
            if (electrolyzerMode != null || pHMode != null || dispenserMode != null) {
                // Title
                footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                footerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ModeViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder,
                                          position: Int) {
            val contentViewHolder = holder as ModeViewHolder

            // Title
            contentViewHolder.tvTitle.text = activity.getString(R.string.mode)

            // Status.
            if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                val electrolyzerMode = activity.pendingSterilorEvoOutput.electrolyzerMode
                        ?: activity.sterilorEvoOutput.electrolyzerMode

                val redoxServoing = activity.pendingSterilorEvoOutput.redoxServoing
                        ?: activity.sterilorEvoOutput.redoxServoing

                // The servoing flag decides whether the input is passed to displayName, so the
                // same electrolyzer mode can read differently with servoing on or off.
                val sensorType = if (redoxServoing == true) activity.input else null

                if (electrolyzerMode != null) {
                    contentViewHolder.tvStatus.text = electrolyzerMode.displayName(sensorType)
                } else {
                    contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
                val dispenserMode = activity.pendingSterilorEvoOutput.dispenserMode
                        ?: activity.sterilorEvoOutput.dispenserMode

                if (dispenserMode != null) {
                    contentViewHolder.tvStatus.text = dispenserMode.displayName(activity.input)
                } else {
                    contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.PHREGULATOR) {
                val pHMode = activity.pendingSterilorEvoOutput.pHMode
                        ?: activity.sterilorEvoOutput.pHMode

                if (pHMode != null) {
                    contentViewHolder.tvStatus.text = pHMode.displayName()
                } else {
                    contentViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }

            // Click handler.
            contentViewHolder
                    .itemView
                    .setOnClickListener {
                        if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                            activity.inactiveFiltrationAlertPopup()
                        } else {
                            val outputAlarms = activity.sterilorEvoOutput.stateAlarms

                            if (outputAlarms != null &&
                                    !outputAlarms.isEmpty()) {

                                activity.deviceAlertPopup()
                            } else {
                                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    // modePopup chooses its own branch from the output type, so
                                    // one click handler serves all three types.
                                    activity.modePopup()
                                }
                            }
                        }
                    }
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class ModeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            val container: LinearLayout = view.findViewById(R.id.container)

            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    class RedoxServoingSection(val activity: SterilorEvoOutputActivity,
                               val title: String,
                               val index: Int) :
            Section(
                    R.layout.custom_header,
                    R.layout.switch_listitem
            ) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * Unlike ModeSection, this header always shows the last-communication line. The adapter
         * adds this section before all others, so the header sits at the top of the list.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.setAllCaps(true)

            // Section header.
            val lastIPXCommunication = activity.sterilorEvoDevice.ipxData.lastIPXCommunication
            if (lastIPXCommunication != null) {
                headerViewHolder.tvTitle.text =
                        App.getInstance()
                                .resources
                                .getString(
                                        R.string.lastCommunicationOn,
                                        WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastIPXCommunication))
                                )
            } else {
                headerViewHolder.tvTitle.text =
                        activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RedoxServoingViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder,
                                          position: Int) {
            val contentViewHolder = holder as RedoxServoingViewHolder

            // Title
            contentViewHolder.tvTitle.text = activity.getString(R.string.redoxServoing)

            val redoxServoing = activity.pendingSterilorEvoOutput.redoxServoing
                    ?: activity.sterilorEvoOutput.redoxServoing


            // The listener is cleared before isChecked is set, so binding the row does not fire it
            // and send an order. It is then attached again for real user toggles.
            contentViewHolder.onOffSwitch.setOnCheckedChangeListener(null)
            contentViewHolder.onOffSwitch.isChecked = (redoxServoing == true)
            // Each toggle sends the flag at once, merged into the pending JSON as in the pop-ups.
            // The switch has no filtration or alarm gate.
            contentViewHolder.onOffSwitch.setOnCheckedChangeListener { _, isChecked ->
                val ipxDataJSON = activity.output.pendingIpxDataJson ?: JSONObject()

                try {
                    ipxDataJSON.put("redoxServoing", isChecked)
                } catch (e: JSONException) {
                }

                // Busy.
                activity.showBusy(true)

                // Send the order.
                NetworkingModule.sendIpxData(
                        activity.output.getmId(),
                        ipxDataJSON,
                        {
                            // An existing pending object was changed in place by the put. Only a
                            // fresh object needs to be attached before saving and redrawing.
                            if (activity.output.pendingIpxDataJson == null) {
                                activity.output.pendingIpxDataJson = ipxDataJSON
                            }

                            activity.showBusy(false)
                            DataManager.getInstance().saveCurrent(activity.sterilorEvoDevice)

                            activity.updateUI()
                        },
                        {
                            App.getInstance().infoManager
                                    .showPopupCross(
                                            activity,
                                            activity.getString(R.string.errorInternetNotAvailable)
                                    )
                        }
                )
            }
        }

        /**
         * The redox servoing section always shows exactly one row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RedoxServoingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)

            /**
             * Only the title and the switch stay visible on this row.
             */
            init {
                ivProduct.visibility = View.GONE
                ivAlert.visibility = View.GONE
                tvStatus.visibility = View.GONE
            }
        }
    }


    /*
     * Adapters
     */

    class SterilorEvoOutputRecyclerViewAdapter(sterilorEvoOutputActivity: SterilorEvoOutputActivity) :
            SectionedRecyclerViewAdapter() {

        /**
         * Section order is fixed at construction: redox servoing first, for an electrolyzer with
         * configuration code C 3 or 4, then mode, setpoint and state. The activity is used only
         * here; each section keeps its own reference for later reads.
         */
        init {
            if (sterilorEvoOutputActivity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                // Get data.
                val configurationCode = SterilorEvo.parseConfigurationCodeCValue(sterilorEvoOutputActivity.sterilorEvoDevice.ipxData.ipxDataJson)

                if (configurationCode == "3" || configurationCode == "4") {
                    // Section "RedoxServoing".
                    val redoxServoingSection = RedoxServoingSection(
                            sterilorEvoOutputActivity,
                            "",
                            0)
                    addSection("redoxServoing", redoxServoingSection)
                }
            }

            // Each of the three known types gets the same three sections. A type outside them, or
            // null, gets no section, and the list stays empty.
            if (sterilorEvoOutputActivity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.ELECTROLYZER) {
                // Section "ModeSection".
                val modeSection = ModeSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("modeSection", modeSection)

                // Section "SetpointSection".
                val setpointSection = SetpointSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("setpointSection", setpointSection)

                // Section "StateSection".
                val stateSection = StateSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("stateSection", stateSection)
            } else if (sterilorEvoOutputActivity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.CHLORINEDISPENSER) {
                // Section "ModeSection".
                val modeSection = ModeSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("modeSection", modeSection)

                // Section "SetpointSection".
                val setpointSection = SetpointSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("setpointSection", setpointSection)

                // Section "StateSection".
                val stateSection = StateSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("stateSection", stateSection)
            } else if (sterilorEvoOutputActivity.sterilorEvoOutput.type == SterilorEvo.IpxOutputType.PHREGULATOR) {
                // Section "ModeSection".
                val modeSection = ModeSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("modeSection", modeSection)

                // Section "SetpointSection".
                val setpointSection = SetpointSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("setpointSection", setpointSection)

                // Section "StateSection".
                val stateSection = StateSection(
                        sterilorEvoOutputActivity,
                        "",
                        0)
                addSection("stateSection", stateSection)
            }
        }

        /**
         * Redraws all rows with fresh bindings from the snapshots. The set of sections chosen in
         * init stays as it was.
         */
        fun update() {
            notifyDataSetChanged()
        }
    }
}
