/*
 * Shows and edits one output of a pool treatment device as a list of single-row sections: mode,
 * setpoint, state, boost, salt and, for some electrolyzers, UV and electrolysis ratios. onCreate
 * resolves the device, the pump controller, the optional input, the output and the pool pump
 * program from saved state or intent extras. parsePoolTechOutput then turns the output's reported
 * and pending JSON into poolTechOutput and pendingPoolTechOutput before the adapter is built,
 * because the adapter picks its sections from the output type. Each section reads these activity
 * fields at bind time and prefers pending values over reported ones, and its row taps open the
 * activity's popups. Every popup sends a partial JSON through NetworkingModule.sendIpxData and, on
 * success, merges it into the output's pending JSON, saves the device and calls updateUI, which
 * re-parses both objects and redraws the whole list.
 */
package fr.welmevio.connectedpool.activities

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product

import org.json.JSONArray
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.json.JSONException
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import fr.welmevio.connectedpool.custom_views.Section
import java.util.Locale
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram
import fr.welmevio.connectedpool.data_model.models.PoolTech.ControllerMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.DispenserMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.ElectrolyzerMode
import fr.welmevio.connectedpool.data_model.models.PoolTech.PHMode

class PoolTechOutputActivity : WFBLActivity() {
    /**
     * Serial numbers come from saved state or from the intent; onCreate needs both to be non-null,
     * otherwise it finishes the activity before any lateinit field is set.
     */
    private var poolTechDeviceSerialNumber: String? = null
    private var pumpControllerSerialNumber: String? = null
    /**
     * Positions in the device's input list and in its list of outputs that have IPX data; an input
     * index of -1 means the output has no input, which leaves input null.
     */
    private var inputIndex: Int? = null
    private var outputIndex: Int? = null
    /**
     * Device whose ipxData carries the configuration codes and the last communication date; it is
     * passed to saveCurrent after every successful send and to getModule on refresh.
     */
    private lateinit var poolTechDevice: Product
    /**
     * Device whose pool programming supplies pumpProgram; it is not otherwise read by the
     * sections.
     */
    private lateinit var pumpController: Product
    /**
     * Reported state of the output, rebuilt from output.ipxDataJSON on each parsePoolTechOutput
     * call; sections fall back to it whenever the matching pending field is null.
     */
    private lateinit var poolTechOutput: PoolTech.Output
    /**
     * Holds modes the user has chosen but the device has not yet confirmed. A null mode means
     * nothing is pending for that kind.
     *
     * Non-null fields here are values sent but not yet confirmed by the device. The sections read
     * them before the reported state, and they all need these lateinit properties set before
     * binding, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private lateinit var toolbar: Toolbar
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter
    /**
     * Returning true from onInterceptTouchEvent sends every touch to this listener instead of the
     * list, so item click listeners never fire and no popup can be opened while it is attached.
     */
    private val limitedAccessTouchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var curvesView: CurvesView? = null
    /**
     * Sensor input tied to this output, or null when the input index is -1; mode bounds and
     * display names are computed from it, and the electrolyzer and dispenser mode popups only
     * offer AUTO when it is set.
     */
    private var input: Input? = null
    /**
     * Raw output record: its ipxDataJSON and pendingIpxDataJson are the sources parsed into the
     * two PoolTech.Output objects, and its id addresses every sendIpxData call made from this
     * screen.
     */
    private lateinit var output: Output
    /**
     * The pool pump program of the pump controller; every editable row checks that its state is
     * not inactive before opening an editor, so it must be set before any section binds.
     */
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pooltech_output_activity)

        // Saved state takes precedence over the intent; getInt returns 0 for a missing key, so a
        // restored index is never null.
        if (savedInstanceState != null) {
            poolTechDeviceSerialNumber = savedInstanceState.getString("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = savedInstanceState.getString("pumpControllerSerialNumber")
            inputIndex = savedInstanceState.getInt("inputIndex")
            outputIndex = savedInstanceState.getInt("outputIndex")
        } else if (intent != null) {
            // Missing index extras default to 0, which selects the first input and the first
            // output with IPX data.
            if (intent.extras != null) {
                poolTechDeviceSerialNumber = intent.getStringExtra("poolTechDeviceSerialNumber")
                pumpControllerSerialNumber = intent.getStringExtra("pumpControllerSerialNumber")
                inputIndex = intent.getIntExtra("inputIndex", 0)
                outputIndex = intent.getIntExtra("outputIndex", 0)
            }
        }

        // Both devices are looked up through the DataManager singleton by serial number before any
        // other field is derived from them.
        if (poolTechDeviceSerialNumber != null && pumpControllerSerialNumber != null) {
            this.poolTechDevice = DataManager.getInstance().getDevice(poolTechDeviceSerialNumber)
            this.pumpController = DataManager.getInstance().getDevice(pumpControllerSerialNumber)
            val i = inputIndex
            // Any index other than -1 selects from mInputs, with 0 as the fallback for a null
            // index; -1 leaves input null.
            if (i == null || i != -1) {
                input = poolTechDevice.inputsData.mInputs[inputIndex ?: 0]
            }
            // The output index counts only the outputs returned by outputsWithIpxDataSetted, not
            // every output of the device.
            output = poolTechDevice.outputsWithIpxDataSetted()[outputIndex ?: 0]
            if (pumpController.poolProgramming != null) {
                // first throws NoSuchElementException when no program has the poolPump type, so a
                // pump controller with programming must contain one.
                pumpProgram = pumpController.poolProgramming.mPrograms.first {
                    it.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump
                }
            }
        } else {
            // Without both serial numbers nothing can be shown; return stops the rest of onCreate,
            // so no toolbar, adapter or refresh listener is set up.
            finish()
            return
        }

        // Must run before the adapter is created, because the adapter's init reads
        // poolTechOutput.type to choose its sections and would otherwise hit an uninitialized
        // lateinit property.
        parsePoolTechOutput()

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            // Show the Up button in the action bar.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // The toolbar's navigation icon behaves like the system back button.
        this.toolbar.setNavigationOnClickListener { onBackPressed() }

        mEnteteTextView = findViewById(R.id.enteteTextView)
        // The heading shows the display name of the output type, or nothing when the type is null.
        mEnteteTextView.text = poolTechOutput.type?.displayName()

        // For this configuration-code pair an electrolyzer output is titled with the UV treatment
        // string instead of its type name; the adapter's init uses the same pair of checks to add
        // the UV and electrolysis ratio sections.
        if (PoolTech.parseConfigurationCodeBCValue(poolTechDevice.ipxData.ipxDataJson) == "42") {
            if (PoolTech.parseConfigurationCodeGHValue(poolTechDevice.ipxData.ipxDataJson) == "34" && poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                mEnteteTextView.text = getString(R.string.uvTreatment)
            }
        }

        mRecyclerView = findViewById(R.id.recyclerView)
        // The adapter's sections are chosen once here and never change, so a change of output type
        // or configuration code is only reflected when the activity is created again.
        mRecyclerViewAdapter = PoolTechOutputRecyclerViewAdapter(this@PoolTechOutputActivity)

        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // A pull on the list triggers onClickRefresh; the spinner is stopped by its callbacks, not
        // here.
        swipeRefreshLayout.setOnRefreshListener { onClickRefresh() }
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    }

    /**
     * updateUI runs on each resume, so data changed while another screen was in front is re-parsed
     * and redrawn without a new network call.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Re-parses the output JSON into both PoolTech.Output objects and redraws every section; it is
     * called on resume, after a refresh and after each successful send, so a value just sent shows
     * its waiting-for-synchronization footer right away.
     */
    override fun updateUI() {
        parsePoolTechOutput()
        mRecyclerViewAdapter.update()
        // The listener is removed first so it is never added twice across repeated calls, and so
        // the list becomes touchable again if limited access has been lifted since the last call.
        mRecyclerView.removeOnItemTouchListener(limitedAccessTouchListener)
        // limitedAccess is compared with true, so a null value is treated like full access.
        if (connectedPool.limitedAccess == true) {
            // Limited access: the list does not react to touches
            mRecyclerView.addOnItemTouchListener(limitedAccessTouchListener)
        }
    }

    /**
     * Replaces both parsed objects; a null pending JSON is parsed as an empty JSONObject, so
     * pendingPoolTechOutput is always set before the sections read it.
     */
    fun parsePoolTechOutput() {
        poolTechOutput = PoolTech.Output.parseFromJson(output.ipxDataJSON)
        pendingPoolTechOutput = PoolTech.Output.parseFromJson(output.pendingIpxDataJson ?: JSONObject())
    }

    /**
     * Asks NetworkingModule for fresh data about the device; both callbacks stop the swipe
     * spinner, success redraws from the updated output and failure shows the no-internet popup and
     * leaves the list as it was.
     */
    fun onClickRefresh() {

        NetworkingModule.getModule(poolTechDevice, {
            swipeRefreshLayout.isRefreshing = false
            updateUI()
        }, {
            swipeRefreshLayout.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

    /**
     * Passes the alarm list to ElectrolyzerAlarmsActivity as its JSON text under the "alarms"
     * extra, then replaces the default transition with the slide animations.
     */
    fun showAlarms(alarms: JSONArray) {

        val alarmsIntent = Intent(this, ElectrolyzerAlarmsActivity::class.java)
        alarmsIntent.putExtra("alarms", alarms.toString())
        startActivity(alarmsIntent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }


    // The mode selection popup lists the modes of the connected pool device that differ from the
    // current one, sends the chosen mode to the network and refreshes the screen.
    private fun modePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.mode))

        when (poolTechOutput.type) {
            PoolTech.IpxOutputType.CONTROLLER -> {
                // The current mode is the pending one when present, else the reported one, so a
                // mode already sent is not offered again; with a reported AUTO and nothing pending
                // the list holds only OFF.
                val currentMode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode

                val availableModeArray = arrayListOf<PoolTech.ControllerMode>()
                availableModeArray.addAll(arrayOf(PoolTech.ControllerMode.OFF, PoolTech.ControllerMode.AUTO))
                availableModeArray.removeAll { it == currentMode }

                // The tapped row index maps straight back into availableModeArray, so the labels
                // must be built from the same list in the same order.
                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("controllerMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    NetworkingModule.sendIpxData(output.getmId(), ipxDataJson, {
                        // On success the sent key is merged into the output's pending JSON: when
                        // nothing was pending the sent object itself becomes the pending JSON,
                        // otherwise only this key is set in the existing one, so other pending
                        // keys such as a setpoint sent earlier are kept.
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("controllerMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        // Saving comes before updateUI, which re-parses the pending JSON so
                        // ModeSection's footer shows the waiting-for-synchronization text.
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.ELECTROLYZER -> {
                val currentMode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode

                // AUTO is only offered when the output has an input; for example, with an input
                // and a pending PERCENTAGE the list holds OFF then AUTO, and tapping the second
                // row sends AUTO's mode.
                val availableModeArray = arrayListOf(PoolTech.ElectrolyzerMode.OFF, PoolTech.ElectrolyzerMode.PERCENTAGE)
                if (input != null) {
                    availableModeArray.add(PoolTech.ElectrolyzerMode.AUTO)
                }
                availableModeArray.removeAll { it == currentMode }

                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("electrolyzerMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    NetworkingModule.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("electrolyzerMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.CHLORINEDISPENSER -> {
                val currentMode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode

                // MANUAL is offered whatever the input, AUTO only with an input; without an input
                // and with a reported OFF, MANUAL is the only choice.
                val availableModeArray = arrayListOf(PoolTech.DispenserMode.OFF, PoolTech.DispenserMode.MANUAL)
                if (input != null) {
                    availableModeArray.add(PoolTech.DispenserMode.AUTO)
                }
                availableModeArray.removeAll { it == currentMode }

                builder.setItems(availableModeArray.map { it.displayName(input) }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("dispenserMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    NetworkingModule.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("dispenserMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            PoolTech.IpxOutputType.PHREGULATOR -> {
                val currentMode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode

                // Every PHMode value except the current one is offered; unlike the other output
                // types, the pH labels and bounds take no input.
                val availableModeArray = PoolTech.PHMode.values().filter { it != currentMode }

                builder.setItems(availableModeArray.map { it.displayName() }.toTypedArray()) { _, index ->
                    val ipxDataJson = JSONObject()
                    try {
                        ipxDataJson.put("pHMode", availableModeArray[index].mode)
                    } catch (ignored: JSONException) {
                    }

                    showBusy(true)
                    NetworkingModule.sendIpxData(output.getmId(), ipxDataJson, {
                        if (output.pendingIpxDataJson == null) {
                            output.pendingIpxDataJson = ipxDataJson
                        } else {
                            try {
                                output.pendingIpxDataJson?.put("pHMode", availableModeArray[index].mode)
                            } catch (ignored: JSONException) {
                            }
                        }

                        showBusy(false)
                        DataManager.getInstance().saveCurrent(poolTechDevice)
                        updateUI()
                    }, {
                        App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                    })
                }
            }
            else -> {
            }
        }

        // An output type not handled above still gets a dialog with its title but without items.
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }


    /**
     * Opens a numeric entry dialog for one setpoint key: the caller supplies the bounds, the
     * regular expression and whether the value is an integer, and the entered value is sent under
     * setpointKey and merged into the pending JSON the same way as the mode popups.
     */
    fun setpointPopup(isIntSetpoint: Boolean, min: Double, max: Double, regularExpression: String, setpointKey: String) {
        val inflater = layoutInflater
        val editTextParent = LinearLayout(mThisActivity)
        val editTextLayout = inflater.inflate(R.layout.simple_edittext_layout, editTextParent, false)
        val text = editTextLayout.findViewById<EditText>(R.id.editText)!!
        text.isFocusable = true

        val activity = this
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.setpoint)
        // Integer setpoints show whole-number bounds in the hint, e.g. 650.0 and 800.0 become
        // "650" and "800"; decimal ones keep the Double text, e.g. "7.0" and "7.8".
        if (isIntSetpoint) {
            text.inputType = InputType.TYPE_CLASS_NUMBER
            val hint = String.format(getString(R.string.betweenXAndY), Integer.valueOf(min.toInt()).toString(), Integer.valueOf(max.toInt()).toString())
            text.hint = hint
        } else {
            // The decimal flag lets the keyboard offer a decimal separator for non-integer
            // setpoints.
            text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            val hint = String.format(getString(R.string.betweenXAndY), java.lang.Double.valueOf(min).toString(), java.lang.Double.valueOf(max).toString())
            text.hint = hint
        }

        var currentPos = text.length()
        text.setSelection(currentPos)
        builder.setView(editTextLayout)

        // Cancel hides the keyboard explicitly, because the dialog forces it visible when shown.
        builder.setNegativeButton(R.string.cancel) { _, _ ->
            val imm = (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(text.windowToken, 0)
        }

        builder.setPositiveButton(R.string.ok) { _, _ ->
            // Send an new ipxData JSON with value edited
            val json = JSONObject()
            try {
                if (isIntSetpoint) {
                    // Integer setpoints are sent as Int and all others as Double, so "7.4" is sent
                    // as 7.4 and "700" for a redox setpoint as 700.
                    json.put(setpointKey, text.text.toString().toInt())
                } else {
                    json.put(setpointKey, text.text.toString().toDouble())
                }
            } catch (ignored: JSONException) {
            }

            showBusy(true)
            // The success callback reads the text field again and puts the same converted value
            // under setpointKey, whether it becomes the whole pending JSON or joins keys already
            // pending.
            NetworkingModule.sendIpxData(output.getmId(), json, {
                if (output.pendingIpxDataJson == null) {
                    output.pendingIpxDataJson = json
                } else {
                    try {
                        if (isIntSetpoint) {
                            output.pendingIpxDataJson.put(setpointKey, text.text.toString().toInt())
                        } else {
                            output.pendingIpxDataJson.put(setpointKey, text.text.toString().toDouble())
                        }
                    } catch (ignored: JSONException) {
                    }
                }
                showBusy(false)

                val dataManager = DataManager.getInstance()
                dataManager.saveCurrent(poolTechDevice)
                updateUI()
            }, {
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity!!.getString(R.string.errorInternetNotAvailable))
            })
        }

        // builder.show() both creates and shows the dialog, which is needed before getButton can
        // return the buttons changed below.
        val popup = builder.show()
        if (popup.window != null) {
            val window = popup.window
            // Forcing the keyboard visible lets the user type straight away, since the field is
            // the dialog's only content.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // OK is only enabled for a value matching the expected format and within [min, max]
                val value = text.text.toString()
                val number = value.toDoubleOrNull()
                val isValid = value.matches(Regex(regularExpression)) && number != null && number >= min && number <= max
                val button = popup.getButton(DialogInterface.BUTTON_POSITIVE)
                button.isEnabled = isValid
                // The OK button is greyed out while disabled so its state is visible as well as
                // enforced.
                button.setTextColor(ContextCompat.getColor(activity, if (isValid) R.color.primary_dark else R.color.item_grey))
            }
        })

        popup.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary_dark))
        val okButton = popup.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK starts disabled because the field starts empty, which never passes the check; the
        // watcher enables it after the first valid edit.
        okButton.isEnabled = false
        okButton.setTextColor(ContextCompat.getColor(activity, R.color.item_grey))
    }

    /**
     * Lists every BoostCommand except UNDEFINED and sends the chosen command's intValue under
     * "boostCommand"; on success the key joins the pending JSON, which makes BoostSection show the
     * command name and its waiting footer.
     */
    private fun boostPopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.boost))
        val boostModeList = PoolTech.BoostCommand.values().filterNot { boostCommand -> boostCommand == PoolTech.BoostCommand.UNDEFINED }
        val boostModelValues = boostModeList.map { it.displayName() }
        val activity = this

        // which is a position in boostModeList, whose order matches the labels built from it.
        builder.setItems(boostModelValues.toTypedArray()) { _, which ->

            // Send an new ipxData JSON with value edited
            val json = JSONObject()
            try {
                json.put("boostCommand", boostModeList[which].intValue)
            } catch (ignored: JSONException) {
            }

            showBusy(true)
            NetworkingModule.sendIpxData(output.getmId(), json, {
                if (output.pendingIpxDataJson == null) {
                    output.pendingIpxDataJson = json
                } else {
                    try {
                        output.pendingIpxDataJson.put("boostCommand", boostModeList[which].intValue)
                    } catch (ignored: JSONException) {
                    }
                }
                showBusy(false)

                val dataManager = DataManager.getInstance()
                dataManager.saveCurrent(poolTechDevice)
                updateUI()
            }, {
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity!!.getString(R.string.errorInternetNotAvailable))
            })
        }
        val popupDialog = builder.create()
        popupDialog.show()

        popupDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

    /**
     * Information-only dialog opened by StateSection when the pump program is inactive; OK only
     * closes it.
     */
    fun inactiveFiltrationAlertPopup() {

        val activity = this
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.filtrationInactive))
        builder.setMessage(getString(R.string.filtrationInactiveAlertText))

        builder.setPositiveButton(R.string.ok) { _, _ ->
            //nothing
        }

        builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary))
    }

    /**
     * Information-only dialog that every editable row opens instead of its editor while
     * stateAlarms is non-empty.
     */
    fun deviceAlertPopup() {

        val activity = this
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.alertsTriggered))
        builder.setMessage(getString(R.string.alertsTriggeredText))

        builder.setPositiveButton(R.string.ok) { _, _ ->
            //nothing
        }

        builder.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary))
    }

    // Boost and electrolysis ratio sections with their view holders, which render
    // the rows and handle their clicks.
    // region BoostSection
    class BoostSection(val activity: PoolTechOutputActivity, val title:String, val index:Int)
        :Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // Title
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = FooterViewHolder(view)
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
            // The footer only tracks a pending boost command; pending modes and setpoints are
            // reported by the footers of their own sections.
            val poolTechOutputRequesting = activity.pendingPoolTechOutput
            // Waiting for synchronization
            if (poolTechOutputRequesting.boostCommand != null) {
                footerViewHolder.tvTitle.text =
                    activity.getString(R.string.waitingForSynchronization)
                footerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                footerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        /**
         * Each section has exactly one row, with view type 0.
         */
        override fun getContentItemsTotal() = 1
        override fun getItemViewTypeForPosition(position: Int) = 0
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = BoostViewHolder(view)
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as BoostViewHolder
            itemViewHolder.tvTitle.text = activity.getText(R.string.boost)
            val pendingPoolTechOutput = activity.pendingPoolTechOutput
            val poolTechBoostCommand = pendingPoolTechOutput.boostCommand
            val boostRemainingTime = activity.poolTechOutput.boostRemainingTime
            val boostEnabled = activity.poolTechOutput.boostEnabled
            // Status priority: a pending command, then a running boost with time left, then off
            // when the output has reported data, else waiting for data.
            if (poolTechBoostCommand != null) {

                // Pending command synchronization
                itemViewHolder.tvStatus.text = poolTechBoostCommand.displayName()
            } else if (boostEnabled != null && boostRemainingTime != null) {
                if (boostEnabled && boostRemainingTime > 0) {
                    // The remaining time is split as minutes into hours and minutes, e.g. 135
                    // gives 2 and 15, shown as "02:15"; an enabled boost at 0 minutes shows off.
                    val hours = (boostRemainingTime / 60)
                    val minutes = boostRemainingTime % 60
                    itemViewHolder.tvStatus.text = String.format("%02d:%02d", hours, minutes)
                } else {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.off)
                }
            } else if (activity.output.ipxDataJSON != null) {
                itemViewHolder.tvStatus.text = activity.getString(R.string.off)
            } else {
                itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
            }
            // Alarms take precedence and open the alert dialog; otherwise boost is only offered
            // while the pump program is not inactive and isWintered is explicitly false, so an
            // unknown winter state also blocks it.
            itemViewHolder.itemView.setOnClickListener {
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    val poolTechIsWintered = activity.poolTechOutput.isWintered
                    // Winter program voluntary blocking
                    if (poolTechIsWintered != null && !poolTechIsWintered) {
                        activity.boostPopup()
                    }
                }

            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        /**
         * Reuses the pool programming list item; init hides the switch and the product image,
         * leaving the title, the status text and the alert icon.
         */
        class BoostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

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

    // endregion

    // region ElectrolysisRatioSection
    class ElectrolysisRatioSection(
        val activity: PoolTechOutputActivity, val title: String, val index: Int
    ) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // Title
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = FooterViewHolder(view)
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
            // Only a pending electrolysis ratio shows the footer; other pending values do not
            // affect it.
            val pendingPoolTechOutput = activity.pendingPoolTechOutput

            // Waiting for synchronization
            if (pendingPoolTechOutput.electrolysisRatioPercentageSetpoint != null) {
                footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerViewHolder.tvTitle.visibility = View.VISIBLE
            } else {
                footerViewHolder.tvTitle.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal() = 1
        override fun getItemViewTypeForPosition(position: Int) = 0
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = RatioViewHolder(view)
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemViewHolder = holder as RatioViewHolder
            itemViewHolder.tvTitle.text = activity.getString(R.string.electrolysisRatio)
            // Pending value first, then reported: 60 shows "60 %", 0 or less shows off, and null
            // leaves the status text as it was.
            val ecl =
                activity.pendingPoolTechOutput.electrolysisRatioPercentageSetpoint ?: activity.poolTechOutput.electrolysisRatioPercentageSetpoint
            if (ecl != null) {
                if (ecl > 0) {
                    itemViewHolder.tvStatus.text =
                        String.format(Locale.getDefault(), "%d", ecl) + " %"
                } else {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.off)
                }
            }
            // Uses the PERCENTAGE electrolyzer mode for bounds and expression whatever the current
            // mode is, and sends an integer under "electrolysisRatioPercentageSetpoint"; a null
            // min, max or expression opens no dialog.
            itemViewHolder.itemView.setOnClickListener {
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    // Pool Tech electrolysis ratio percentage mode is used
                    var mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regex = mode.getRegularExpression(activity.input)
                    if (min != null && max != null && regex != null) {
                        activity.setpointPopup(true, min, max, regex,
                            "electrolysisRatioPercentageSetpoint")
                    }
                }
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        /**
         * Same list item as the other sections, with the switch and product image hidden in init.
         */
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

    // endregion


    class ModeSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return ModeViewHolder(view)
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val _holder = holder as HeaderViewHolder
            _holder.tvTitle.isAllCaps = true

            // Only the first section of the list shows the last communication date
            if (activity.mRecyclerViewAdapter.getSection("0").equals(this)) {
                val product = activity.poolTechDevice

                if (product.ipxData.lastIPXCommunication != null) {
                    _holder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(product.ipxData.lastIPXCommunication!!)))
                } else {
                    _holder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
                }

                _holder.tvTitle.visibility = View.VISIBLE
            } else {
                // This branch is taken for ModeSection in the UV layout, where key "0" holds
                // UVRatioSection, which shows the date in its own header.
                _holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val _holder = holder as FooterViewHolder

            val controllerMode = activity.pendingPoolTechOutput.controllerMode
            val electrolyzerMode = activity.pendingPoolTechOutput.electrolyzerMode
            val phMode = activity.pendingPoolTechOutput.pHMode
            val dispenserMode = activity.pendingPoolTechOutput.dispenserMode

            // Any of the four pending modes shows the footer; only the field matching the output
            // type is set by modePopup.
            if (controllerMode != null || electrolyzerMode != null || phMode != null || dispenserMode != null) {
                _holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                _holder.tvTitle.visibility = View.VISIBLE
            } else {
                _holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val _holder = holder as ModeViewHolder

            _holder.tvTitle.text = activity.getString(R.string.mode)

            // Each type shows its pending mode, else its reported mode, else waiting for data; a
            // type outside these four leaves the status text unset.
            if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                var controllerMode = activity.pendingPoolTechOutput.controllerMode

                if (controllerMode == null) {
                    controllerMode = activity.poolTechOutput.controllerMode
                }

                if (controllerMode != null) {
                    _holder.tvStatus.text = controllerMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                var electrolyzerMode = activity.pendingPoolTechOutput.electrolyzerMode

                if (electrolyzerMode == null) {
                    electrolyzerMode = activity.poolTechOutput.electrolyzerMode
                }

                if (electrolyzerMode != null) {
                    _holder.tvStatus.text = electrolyzerMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                var dispenserMode = activity.pendingPoolTechOutput.dispenserMode

                if (dispenserMode == null) {
                    dispenserMode = activity.poolTechOutput.dispenserMode
                }

                if (dispenserMode != null) {
                    _holder.tvStatus.text = dispenserMode.displayName(activity.input)
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                var phMode = activity.pendingPoolTechOutput.pHMode

                if (phMode == null) {
                    phMode = activity.poolTechOutput.pHMode
                }

                if (phMode != null) {
                    _holder.tvStatus.text = phMode.displayName()
                } else {
                    _holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }

            // Alarms open the alert dialog first; the mode popup only opens while the pump program
            // is not inactive, so taps on an inactive program do nothing.
            _holder.itemView.setOnClickListener{
                val activeAlarms = activity.poolTechOutput.stateAlarms

                if (activeAlarms != null && activeAlarms.isNotEmpty()) {
                    activity.deviceAlertPopup()
                } else if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    activity.modePopup()
                }
            }
        }

        /**
         * Same list item as the other sections, with the switch and product image hidden in init.
         */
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

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }
    }

    /**
     * Fixes the sections at construction from the output type and the device's configuration
     * codes, keyed "0" upward in display order; update only calls notifyDataSetChanged, so every
     * section rebinds from the activity's current fields.
     */
    class PoolTechOutputRecyclerViewAdapter(poolTechOutputActivity: PoolTechOutputActivity) : SectionedRecyclerViewAdapter() {

        init {
            val electrolysisData = poolTechOutputActivity.poolTechDevice

            // Electrolyzers with configuration codes BC 42 and GH 34 also get the UV and electrolysis ratio sections
            val hasRatioUV = PoolTech.parseConfigurationCodeBCValue(electrolysisData.ipxData.ipxDataJson) == "42" && PoolTech.parseConfigurationCodeGHValue(electrolysisData.ipxData.ipxDataJson) == "34"
            val poolTechOutputType = poolTechOutputActivity.poolTechOutput.type

            // UV layout: the UV and electrolysis ratio rows come first, followed by mode,
            // setpoint, state and boost, without a salt row.
            if (hasRatioUV && poolTechOutputType == PoolTech.IpxOutputType.ELECTROLYZER) {
                addSection("0", UVRatioSection(poolTechOutputActivity, "", 0))
                addSection("1", ElectrolysisRatioSection(poolTechOutputActivity, "", 0))
                addSection("2", ModeSection(poolTechOutputActivity, "", 0))
                addSection("3", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("4", StateSection(poolTechOutputActivity, "", 0))
                addSection("5", BoostSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.ELECTROLYZER || poolTechOutputType == PoolTech.IpxOutputType.CONTROLLER) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
                addSection("3", BoostSection(poolTechOutputActivity, "", 0))
                addSection("4", SaltSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
            } else if (poolTechOutputType == PoolTech.IpxOutputType.PHREGULATOR) {
                addSection("0", ModeSection(poolTechOutputActivity, "", 0))
                addSection("1", SetpointSection(poolTechOutputActivity, "", 0))
                addSection("2", StateSection(poolTechOutputActivity, "", 0))
            }
        }

        /**
         * Redraws all sections at once; no per-item change is tracked.
         */
        fun update() {
            notifyDataSetChanged()
        }
    }


    /**
     * Read-only row with the reported salt value, one decimal in the default locale, e.g. 3.46
     * shows "3.5 g/L" or "3,5 g/L" depending on the locale; null shows waiting for data. Header
     * and footer are always hidden.
     */
    class SaltSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(
        R.layout.custom_header,
        R.layout.custom_footer,
        R.layout.pool_programming_listitem
    ) {

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return SaltViewHolder(view)
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as SaltViewHolder).apply {
                tvTitle.text = activity.getString(R.string.salt)
                ivAlert.visibility = View.GONE

                // Salt is read from the reported state only; there is no pending value for it.
                val saltValue = activity.poolTechOutput.saltValue
                if (saltValue != null) {
                    val salt = String.format(Locale.getDefault(), "%.1f", saltValue)
                    tvStatus.text = "$salt g/L"
                } else {
                    tvStatus.text = activity.getString(R.string.waitingForData)
                }

                itemView.setOnClickListener {
                    println("click section 4")
                }
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * No salt value is ever sent from this screen, so the footer is always hidden.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as FooterViewHolder
            h.tvTitle.visibility = View.GONE
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as HeaderViewHolder
            h.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class SaltViewHolder(view: View) : RecyclerView.ViewHolder(view) {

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

    /**
     * Section with one content row whose footer tells the user that setpoint changes are still
     * pending on the device.
     */
    // Shows the current setpoint of the output and opens the setpoint editor when tapped
    class SetpointSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(
        R.layout.custom_header,
        R.layout.custom_footer,
        R.layout.pool_programming_listitem
    ) {

        public override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        public override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return SetpointViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        /**
         * Any of five pending setpoint keys shows the footer; the UV and electrolysis ratio keys
         * are covered by their own sections' footers.
         */
        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as FooterViewHolder

            val orpSetpoint = activity.pendingPoolTechOutput.orpSetpoint
            val percentageSetpoint = activity.pendingPoolTechOutput.percentageSetpoint
            val phSetpoint = activity.pendingPoolTechOutput.pHSetpoint
            val chlorineSetpoint = activity.pendingPoolTechOutput.chlorineSetpoint
            val dosageSetpoint = activity.pendingPoolTechOutput.dosageSetpoint

            if (orpSetpoint != null || percentageSetpoint != null || phSetpoint != null || chlorineSetpoint != null || dosageSetpoint != null) {
                h.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                h.tvTitle.visibility = View.VISIBLE
            } else {
                h.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as SetpointViewHolder
            holder.tvTitle.text = activity.getString(R.string.setpoint)
            // The shown setpoint follows the effective mode: AUTO shows the ORP setpoint in mV for
            // a redox input or the chlorine setpoint in ppm for a chlorine input, OFF shows off,
            // and a null mode shows waiting for data.
            if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                when (activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode) {
                    ControllerMode.AUTO -> {
                        // With AUTO but no input or another sensor type, neither branch runs and
                        // the status text is not set.
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    ControllerMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                when (activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode) {
                    ElectrolyzerMode.AUTO -> {
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    ElectrolyzerMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    // A percentage of 40 shows "40 %", 0 or less shows off, and null leaves the
                    // status text as it was.
                    ElectrolyzerMode.PERCENTAGE -> {
                        val percentageSetpoint: Int? = activity.pendingPoolTechOutput.percentageSetpoint ?: activity.poolTechOutput.percentageSetpoint
                        percentageSetpoint?.let {
                            if (it > 0) {
                                holder.tvStatus.text = "%d".format(Locale.getDefault(), percentageSetpoint) + " %"
                            } else {
                                holder.tvStatus.text = activity.getString(R.string.off)
                            }
                        }
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                when (activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode) {
                    DispenserMode.AUTO -> {
                        if (activity.input?.type == Input.SensorType.redoxSensor) {
                            holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) + " mV"
                        } else if (activity.input?.type == Input.SensorType.chlorine) {
                            holder.tvStatus.text = "%.1f".format(Locale.getDefault(), activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) + " ppm"
                        }
                    }

                    DispenserMode.OFF -> {
                        holder.tvStatus.text = activity.getString(R.string.off)
                    }

                    // Manual dosing shows the pending or reported dosage as a whole number
                    // followed by mL/h.
                    DispenserMode.MANUAL -> {
                        holder.tvStatus.text = "%d".format(Locale.getDefault(), activity.pendingPoolTechOutput.dosageSetpoint ?: activity.poolTechOutput.dosageSetpoint) + " " + "mL/h"
                    }

                    else -> {
                        holder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
            } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                // pH setpoints keep one decimal, e.g. 7.2; pH regulators show the setpoint
                // whatever their mode.
                val phSetpoint = activity.pendingPoolTechOutput.pHSetpoint ?: activity.poolTechOutput.pHSetpoint
                if (phSetpoint != null) {
                    holder.tvStatus.text = "%.1f".format(Locale.getDefault(), phSetpoint)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }
            // Alarms first open the alert dialog; otherwise an editor opens only while the pump
            // program is not inactive, using the effective mode of the output type.
            holder.itemView.setOnClickListener {
                if (activity.poolTechOutput.stateAlarms?.isNotEmpty() == true) {
                    activity.deviceAlertPopup()
                } else if (activity.pumpProgram.state != PoolProgram.PoolProgramState.inactive) {
                    if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CONTROLLER) {
                        val newControllerMode = activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode
                        newControllerMode?.let { controllerMode ->
                            if (controllerMode != ControllerMode.OFF) {
                                val min = controllerMode.getMin(activity.input)
                                val max = controllerMode.getMax(activity.input)
                                val regularExpression = controllerMode.getRegularExpression(activity.input)
                                val setpointKey = controllerMode.getSetpointKey(activity.input)
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // Only AUTO with a redox input is an integer setpoint in mV;
                                    // chlorine setpoints are decimals.
                                    val isIntSetpoint = controllerMode == ControllerMode.AUTO && activity.input?.type == Input.SensorType.redoxSensor
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.ELECTROLYZER) {
                        val newElectrolyzerMode = activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode
                        newElectrolyzerMode?.let { electrolyzerMode ->
                            if (electrolyzerMode != ElectrolyzerMode.OFF) {
                                val min = electrolyzerMode.getMin(activity.input)
                                val max = electrolyzerMode.getMax(activity.input)
                                var regularExpression = electrolyzerMode.getRegularExpression(activity.input)
                                val setpointKey = electrolyzerMode.getSetpointKey(activity.input)
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // PERCENTAGE is always an integer, AUTO only with a redox
                                    // input, any other mode a decimal.
                                    val isIntSetpoint = when (electrolyzerMode) {
                                        ElectrolyzerMode.PERCENTAGE -> {
                                            true
                                        }

                                        ElectrolyzerMode.AUTO -> {
                                            activity.input?.type == Input.SensorType.redoxSensor
                                        }

                                        else -> {
                                            false
                                        }
                                    }
                                    // An AUTO electrolyzer without an input, with configuration
                                    // code B equal to "3", gets an expression accepting only
                                    // digits ending in 0 or 5, so 655 passes and 652 fails;
                                    // isIntSetpoint stays false, so the value is still sent as a
                                    // Double.
                                    if (electrolyzerMode == ElectrolyzerMode.AUTO && activity.input == null) {
                                        if (PoolTech.parseConfigurationCodeBValue(activity.poolTechDevice.ipxData.ipxDataJson) == "3") {
                                            regularExpression = "^[0-9]*[05]$"
                                        }
                                    }
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.CHLORINEDISPENSER) {
                        val newDispenserMode = activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode
                        newDispenserMode?.let { dispenserMode ->
                            if (dispenserMode != DispenserMode.OFF) {
                                val min = dispenserMode.getMin(activity.input)
                                val max = dispenserMode.getMax(activity.input)
                                val regularExpression = dispenserMode.getRegularExpression(activity.input)
                                val setpointKey = dispenserMode.getSetpointKey(activity.input)
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // MANUAL dosage is always an integer, AUTO only with a redox
                                    // input, any other mode a decimal.
                                    val isIntSetpoint = when (dispenserMode) {
                                        DispenserMode.MANUAL -> {
                                            true
                                        }

                                        DispenserMode.AUTO -> {
                                            activity.input?.type == Input.SensorType.redoxSensor
                                        }

                                        else -> {
                                            false
                                        }
                                    }
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    } else if (activity.poolTechOutput.type == PoolTech.IpxOutputType.PHREGULATOR) {
                        val newPHMode = activity.pendingPoolTechOutput.pHMode ?: activity.poolTechOutput.pHMode
                        newPHMode?.let { phMode ->
                            if (phMode != PHMode.OFF) {
                                val min = phMode.getMin()
                                val max = phMode.getMax()
                                val regularExpression = phMode.getRegularExpression()
                                val setpointKey = phMode.getSetpointKey()
                                if (min != null && max != null && regularExpression != null && setpointKey != null) {
                                    // pH setpoints are always decimals, so the dialog allows a
                                    // decimal separator.
                                    val isIntSetpoint = false
                                    activity.setpointPopup(
                                        isIntSetpoint,
                                        min.toDouble(),
                                        max.toDouble(),
                                        regularExpression,
                                        setpointKey
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as HeaderViewHolder
            h.tvTitle.visibility = View.GONE
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        /**
         * Same list item as the other sections, with the switch and product image hidden in init.
         */
        class SetpointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView
            val tvTitle: TextView
            val tvStatus: TextView
            val ivAlert: ImageView
            val onOffSwitch: Switch
            val container: LinearLayout

            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }

    /**
     * Status row whose tap leads to the alarm list or, when the pump program is inactive, to the
     * inactive filtration explanation; it sends nothing and has no pending state.
     */
    class StateSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        public override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        public override fun getContentItemsTotal(): Int {
            return 1
        }

        public override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        public override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        public override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder { // init the item view's
            return StateViewHolder(view)
        }

        public override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) { // bind your header view here
            val headerHolder: HeaderViewHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.visibility = View.GONE
        }

        public override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) { // bind your footer view here
            val footerHolder: FooterViewHolder = holder as FooterViewHolder
        }

        public override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val stateViewHolder: StateViewHolder = holder as StateViewHolder
            stateViewHolder.tvTitle.setText(activity.getString(R.string.state))
            // The alert icon is hidden on every bind because RecyclerView reuses holders, and a
            // reused row could still show it from an earlier alarm state.
            stateViewHolder.ivAlert.setVisibility(View.GONE)
            // Checked in this order: an inactive pump program shows turned off, then a wintered
            // output shows wintered, then the alarm list decides.
            if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                stateViewHolder.tvStatus.setText(activity.getString(R.string.turnedOff))
            } else if (activity.poolTechOutput.isWintered != null && activity.poolTechOutput.isWintered == true) {
                stateViewHolder.tvStatus.setText(activity.getString(R.string.wintered))
            } else {
                // A null alarm list means no data yet; an empty list shows OK and a non-empty one
                // shows alarm with the icon.
                if (activity.poolTechOutput.stateAlarms != null) {
                    val stateAlarms: ArrayList<String>? = activity.poolTechOutput.stateAlarms
                    if (stateAlarms != null) {
                        if (stateAlarms.size > 0) {
                            stateViewHolder.ivAlert.setVisibility(View.VISIBLE)
                            stateViewHolder.tvStatus.setText(activity.getString(R.string.alarm))
                        } else stateViewHolder.tvStatus.setText(activity.getString(R.string.ok))
                    }
                } else stateViewHolder.tvStatus.setText(activity.getString(R.string.waitingForData))
            }
            // The alarm list opens only when the pump program is active, at least one alarm exists
            // and isWintered is explicitly false; an inactive program shows the inactive
            // filtration popup instead.
            stateViewHolder.itemView.setOnClickListener { view: View? ->
                try {
                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        val stateAlarms: ArrayList<String>? = activity.poolTechOutput.stateAlarms
                        val winterMode: Boolean? = activity.poolTechOutput.isWintered
                        if (stateAlarms != null && winterMode != null && stateAlarms.size > 0 && !winterMode) {
                            // The string list becomes a JSONArray with one element per alarm,
                            // which showAlarms passes on as text.
                            activity.showAlarms(JSONArray(stateAlarms))
                        }
                    } else {
                        activity.inactiveFiltrationAlertPopup()
                    }
                } catch (e: JSONException) {

                }
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView

            init {
                tvTitle = view.findViewById(R.id.tvTitle)
            }
        }

        /**
         * Same list item as the other sections, with the switch and product image hidden in init.
         */
        class StateViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var ivProduct: ImageView
            var tvTitle: TextView
            var tvStatus: TextView
            var ivAlert: ImageView
            var onOffSwitch: Switch
            var container: LinearLayout

            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }
    }


    /**
     * Only added in the UV layout, as section "0": its header always shows the last communication
     * date or the never-communicated text, and its row shows and edits the UV ratio percentage.
     */
    class UVRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
            Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {


        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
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

        override fun getContentItemsTotal() = 1

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.tvTitle.isAllCaps = true
            // A non-null date is converted to milliseconds and formatted through WFBLUtils; a null
            // date shows that the device never reached its relay.
            activity.poolTechDevice.ipxData.lastIPXCommunication?.let { lastCommunication ->
                headerHolder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastCommunication)))
            } ?: run {
                headerHolder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
            }
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            val footerHolder = holder as FooterViewHolder
            // Only a pending UV ratio shows the footer.
            activity.pendingPoolTechOutput.uvRatioPercentageSetpoint?.let {
                footerHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                footerHolder.tvTitle.visibility = View.VISIBLE
            } ?: run {
                footerHolder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ratioHolder = (holder as RatioViewHolder)
            ratioHolder.tvTitle.text = activity.getString(R.string.uvRatio)
            // Pending value first, then reported: 30 shows "30 %", 0 or less shows off, and null
            // leaves the status text as it was.
            val ratioPercentage = activity.pendingPoolTechOutput.uvRatioPercentageSetpoint ?: activity.poolTechOutput.uvRatioPercentageSetpoint
            ratioPercentage?.let {
                if (it > 0) {
                    ratioHolder.tvStatus.text = "${String.format(Locale.getDefault(), "%d", it)} %"
                } else {
                    ratioHolder.tvStatus.text = activity.getString(R.string.off)
                }
            }
            ratioHolder.itemView.setOnClickListener {
                // Any alarm opens the alert dialog and ends the click before the pump program is
                // checked.
                activity.poolTechOutput.stateAlarms?.let { stateAlarms ->
                    if (stateAlarms.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }
                if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    // Uses the PERCENTAGE electrolyzer mode for bounds and expression; a null min,
                    // max or expression ends the click without a dialog, and the value is sent as
                    // an integer under "uvRatioPercentageSetpoint".
                    val min = mode.getMin(activity.input) ?: return@setOnClickListener
                    val max = mode.getMax(activity.input) ?: return@setOnClickListener
                    val regEx = mode.getRegularExpression(activity.input) ?: return@setOnClickListener
                    activity.setpointPopup(true, min, max, regEx, "uvRatioPercentageSetpoint")
                }
            }
        }

        override fun getItemViewTypeForPosition(position: Int) = 0
    }
}
