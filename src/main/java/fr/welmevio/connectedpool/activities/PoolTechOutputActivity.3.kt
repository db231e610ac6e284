package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject

class PoolTechOutputActivity : WFBLActivity() {

    private lateinit var output: Output
    private lateinit var poolTechDevice: Product

    /**
     * Asks for one setpoint and sends it as {setpointKey: value} through Networking.sendIpxData.
     * The value is sent as an Int when isIntSetpoint is true, otherwise as a Double.
     */
    fun setpointPopup(isIntSetpoint: Boolean, min: Double, max: Double, regularExpression: String, setpointKey: String) {
        val inflater = layoutInflater
        val editTextParent = LinearLayout(mThisActivity)
        val editTextLayout = inflater.inflate(R.layout.simple_edittext_layout, editTextParent, false)
        val text = editTextLayout.findViewById<EditText>(R.id.editText)
        text.isFocusable = true

        val activity = this
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.setpoint)
        if (isIntSetpoint) {
            text.inputType = InputType.TYPE_CLASS_NUMBER
            // toInt() truncates toward zero, so a min of 7.9 appears as "7" in the hint.
            val hint = String.format(getString(R.string.betweenXAndY), Integer.valueOf(min.toInt()).toString(), Integer.valueOf(max.toInt()).toString())
            text.hint = hint
        } else {
            text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            val hint = String.format(getString(R.string.betweenXAndY), java.lang.Double.valueOf(min).toString(), java.lang.Double.valueOf(max).toString())
            text.hint = hint
        }

        var currentPos = text.length()
        text.setSelection(currentPos)
        builder.setView(editTextLayout)

        // Hides the keyboard on cancel, since the dialog forced it to stay visible.
        builder.setNegativeButton(R.string.cancel) { _, _ ->
            val imm = (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(text.windowToken, 0)
        }

        builder.setPositiveButton(R.string.ok) { _, _ ->
            // Send an new ipxData JSON with value edited
            val json = JSONObject()
            try {
                if (isIntSetpoint) {
                    // OK can only be tapped after the watcher has accepted the text, so parsing
                    // here follows the regex and range check.
                    json.put(setpointKey, text.text.toString().toInt())
                } else {
                    json.put(setpointKey, text.text.toString().toDouble())
                }
            } catch (ignored: JSONException) {
            }

            showBusy(true)
            // On success the value is merged into pendingIpxDataJson rather than replacing it.
            // Earlier pending keys are kept and only setpointKey is overwritten, then the device
            // is saved and the UI refreshed.
            Networking.sendIpxData(output.getmId(), json, {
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
                App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity!!.getString(R.string.errorInternetNotAvailable))
            })
        }

        // The dialog's buttons can only be fetched after show(), so the button styling and the
        // watcher's getButton calls below depend on this running first.
        val popup = builder.show()
        if (popup.window != null) {
            val window = popup.window
            // Keeps the soft keyboard open as soon as the dialog appears, so typing can start
            // without tapping the field.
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
                // Both bounds are inclusive, and empty or partial input such as "-" or "." gives a
                // null number and stays invalid. For example, with min 7.0 and max 8.0, "8" passes
                // but "8.1" does not.
                val isValid = value.matches(Regex(regularExpression)) && number != null && number >= min && number <= max
                val button = popup.getButton(DialogInterface.BUTTON_POSITIVE)
                button.isEnabled = isValid
                button.setTextColor(ContextCompat.getColor(activity, if (isValid) R.color.primary_dark else R.color.item_grey))
            }
        })

        popup.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary_dark))
        val okButton = popup.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK starts disabled because the watcher only runs on edits, and an empty field never
        // passes the check.
        okButton.isEnabled = false
        okButton.setTextColor(ContextCompat.getColor(activity, R.color.item_grey))
    }

    private fun boostPopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.boost))
        // UNDEFINED is never offered. The "which" index given to the click handler refers to this
        // filtered list, not to values().
        val boostModeList = PoolTech.BoostCommand.values().filterNot { boostCommand -> boostCommand == PoolTech.BoostCommand.UNDEFINED }
        val boostModelValues = boostModeList.map { it.displayName() }
        val activity = this

        builder.setItems(boostModelValues.toTypedArray()) { _, which ->

            // Send an new ipxData JSON with value edited
            val json = JSONObject()
            try {
                json.put("boostCommand", boostModeList[which].intValue)
            } catch (ignored: JSONException) {
            }

            showBusy(true)
            // Same merge as for setpoints: only "boostCommand" is overwritten in an existing
            // pending JSON, and other pending keys are kept.
            Networking.sendIpxData(output.getmId(), json, {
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
                App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity!!.getString(R.string.errorInternetNotAvailable))
            })
        }
        val popupDialog = builder.create()
        popupDialog.show()

        popupDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary))
    }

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

}
