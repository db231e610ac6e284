/*
 * Drives a step-by-step Bluetooth setup and calibration screen for one device, then optionally
 * registers that device to the user, a garden and a pool before returning to the main view. The
 * screen shows one CalibrationStep at a time, indexed by step. The bottom button advances Next,
 * Calibrate and end steps, and an AnswersSection list handles steps that offer choices. Choosing a
 * calibration inserts extra steps into calibrationSteps right after the current one. Device
 * replies arrive as ProductEvent and BluetoothEvent callbacks on the main thread, and they move
 * step forward. updateUI must run after every change to step or to the list so that the title,
 * image, button and answer rows stay in sync.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.products.Product

import kotlin.math.absoluteValue

import me.grantland.widget.AutofitTextView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Every screen change goes through updateUI, which reads calibrationSteps[step]; callers must keep
 * step inside the list's bounds before calling it.
 */
class StepByStepPRCT2121SetupActivity : WFBLActivity() {

    /**
     * One screen of the flow. The action chooses how the button and the answer rows behave.
     * actionParameters holds either a responses array (answer steps) or the payload sent to the
     * device (Calibrate steps).
     */
    data class CalibrationStep(var title: String?, var lottieAnimationId: Int, var image: Int, var action: Action, var actionParameters: JSONObject?) {
        enum class Action {
            Next, isEquipmentConnected, documentation, Calibrate,
            end, choosePhCalibrationType, chooseRedOxCalibrationType, chooseConductivityCalibrationType
        }

        /**
         * Builds a step with no Lottie animation by passing 0 for lottieAnimationId; every step in
         * this class is built this way.
         */
        constructor(title: String?, image: Int, action: Action, actionParameters: JSONObject?) : this(title, 0, image, action, actionParameters)
    }

    data class MultiPointCalibrationStep(var index: Int, var value: Int, var representation: String)

    /**
     * Index into calibrationSteps. It is not saved in the bundle, so a recreated activity starts
     * again at 0 with a freshly built list.
     */
    var step = 0

    /**
     * When true, the end step registers the device (addDevice), and pressing back removes the pool
     * sensor from connectedPool.
     */
    private var fromInstallation = false
    /**
     * Read only by updateUI: a non-empty list shows the calibrate header, and null or empty shows
     * setupComplete.
     */
    private var featureSteps: ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null

    private var titleTextView: AutofitTextView? = null
    private var imageView: LottieAnimationView? = null
    private var button: Button? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Restored from the bundle only when the device uses a bus-connected sensor.
     */
    private var input : Input? = null

    private var curvesView: CurvesView? = null

    /**
     * Created in onResume and cleared in onPause; the no-argument Handler binds to the looper of
     * the thread that creates it, which here is the main thread.
     */
    private var readHandler: Handler? = null

    /**
     * Saved and restored through the bundle under "inputIndex", and checked against the size of
     * mInputs on restore.
     */
    private var inputIndex = 0
    private var numberOfReadings = 0
    private var consecutiveValues: ArrayList<Int>? = null

    /**
     * Built in onCreate and grown by handleAnwerClick, so indices of the steps after an insertion
     * shift forward.
     */
    private var calibrationSteps:  ArrayList<CalibrationStep>? = null

    private var multiPointCalibrationSteps: ArrayList<MultiPointCalibrationStep>? = null

    private var recyclerViewAdapter : StepByStepPRCT2121RecyclerViewAdapter? = null

    /**
     * Changes only the end-step button label: next instead of begin.
     */
    private var backIntoOperation = false

    /**
     * Answer row tapped on the equipment-connected step. Later product events use it to pick that
     * response's nextIndex.
     */
    private var selectedRow = 0

    /**
     * Set to 1 when a calibration is chosen and 0 when one is ignored; persisted across
     * recreation.
     */
    private var calibrationType = 0

    /**
     * Builds the views, restores flags from the bundle or the launching intent, then builds the
     * fixed step list and wires the button, list and toolbar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sensor_calibration)

        titleTextView = findViewById<View>(R.id.titleTextView) as AutofitTextView?

        imageView = findViewById<View>(R.id.imageView) as LottieAnimationView?
        if (imageView != null)
            imageView!!.repeatCount = LottieDrawable.INFINITE

        button = findViewById(R.id.button)

        recyclerView = findViewById(R.id.recyclerView)

        // Nothing on this screen works without a device, so the activity closes before any steps
        // are built.
        if (device == null) {
            finish()
            return
        }

        // A restored bundle takes precedence over the intent extras. The intent is read only on a
        // fresh start, and only when it carries extras.
        if (savedInstanceState != null) {
            // With an out-of-range index the activity finishes, but the rest of onCreate still
            // runs.
            if (device!!.usesBusConnectedSensor()) {
                val index = savedInstanceState.getInt("inputIndex", -1)
                if (index < 0 || index >= device!!.inputsData.mInputs.size) {
                    finish()
                } else {
                    inputIndex = index
                    input = device!!.inputsData.mInputs[inputIndex]
                }
            }
            fromInstallation = savedInstanceState.getBoolean("fromInstallation")
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps")
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation")
            calibrationType = savedInstanceState.getInt("calibrationType")
        } else if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                fromInstallation = intent.getBooleanExtra("fromInstallation", false)
                featureSteps = intent.getParcelableArrayListExtra("featureSteps")
                backIntoOperation = intent.getBooleanExtra("backIntoOperation", false)
            }
        }

        // Two fixed entries; nothing else in this class reads this list.
        multiPointCalibrationSteps = ArrayList()
        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(0, 700, "7.01"))
        multiPointCalibrationSteps?.add(MultiPointCalibrationStep(1, 1000, "10.01"))

        // Base flow, by index: 0 asks if the sensor is connected, 1 asks to plug the equipment, 2
        // picks the pH calibration, 3 asks about redox, 4 asks about conductivity, 5 ends. A "yes"
        // answer at 0 jumps to nextIndex 2, and "no" jumps to 1.
        calibrationSteps = ArrayList()
        calibrationSteps?.add(CalibrationStep(getString(R.string.didYouConnectTheSensorToYourModule), R.drawable.did_you_plug_your_pressure_sensor_in, CalibrationStep.Action.isEquipmentConnected, JSONObject("{\"responses\":[{\"title\": yes, \"nextIndex\": 2}, {\"title\": no, \"nextIndex\": 1}]}")))
        calibrationSteps?.add(CalibrationStep(getString(R.string.plugYourEquipmentBeforeResumingSetup), R.drawable.onoff, CalibrationStep.Action.documentation, null))
        calibrationSteps?.add(CalibrationStep(getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0, CalibrationStep.Action.choosePhCalibrationType, JSONObject("{\"responses\":[{\"title\": ph, \"chosenType\": \"USA_7_00\"},{\"title\": ph, \"chosenType\": \"USA_10_01\"}]}{\"title\": ignore, \"chosenType\": \"none\"}]}")))
        calibrationSteps?.add(CalibrationStep(getString(R.string.wouldYouLikeToPerformTheRedOxCalibration), 0, CalibrationStep.Action.chooseRedOxCalibrationType, JSONObject("{\"responses\":[{\"title\": yes, \"chosenType\": \"redox\"},{\"title\": ignore, \"chosenType\": \"none\"}]}")))
        calibrationSteps?.add(CalibrationStep(getString(R.string.wouldYouLikeToPerformTheConductivityCalibration), 0, CalibrationStep.Action.chooseConductivityCalibrationType, JSONObject("{\"responses\":[{\"title\": yes, \"chosenType\": \"conductivity\"},{\"title\": ignore, \"chosenType\": \"none\"}]}")))
        // Final step. Its button either registers the device or returns to the main view,
        // depending on fromInstallation.
        calibrationSteps?.add(CalibrationStep(getString(R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations, CalibrationStep.Action.end, null))

        // The flow always starts at the first step here; onResume calls updateUI to show it.
        step = 0

        // The button only acts on Next, Calibrate and end steps. Other actions hide it in updateUI
        // and rely on the answer rows instead.
        button?.setOnClickListener(View.OnClickListener { v ->
            val action = calibrationSteps?.get(step)?.action
            when (action) {
                CalibrationStep.Action.Next -> {
                    step++
                    updateUI()
                }

                // Starts a calibration; the step advances later, when a ProductEvent reports the
                // result.
                CalibrationStep.Action.Calibrate -> onClickCalibrate(button)

                CalibrationStep.Action.end -> {
                    if (fromInstallation)
                        addDevice()
                    else
                        presentMainView()
                }

                else -> {
                }
            }
        })

        // The adapter holds a single AnswersSection that reads the current step from this activity
        // on every bind.
        recyclerViewAdapter = StepByStepPRCT2121RecyclerViewAdapter(mThisActivity!! as StepByStepPRCT2121SetupActivity)
        recyclerView?.adapter = recyclerViewAdapter
        recyclerView?.layoutManager = LinearLayoutManager(mThisActivity!!)

        // Reset so that the lost-connection message in onProductEvent can show once for this
        // activity instance.
        mWarningTold = false

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)

        curvesView = findViewById(R.id.blueCurves)
        curvesView?.setType(CurvesView.CurvesType.toolbar_blue_reversed)

        mEnteteTextView = findViewById(R.id.enteteTextView)

        toolbar.setNavigationOnClickListener { v -> onBackPressed() }

        // Sets the header text to calibrate; updateUI overwrites it on resume based on
        // featureSteps.
        initGUID()

        numberOfReadings = 0
        consecutiveValues = ArrayList()
    }

    /**
     * Saves flags and indices, not step or the list, so after recreation onCreate rebuilds the
     * base list from index 0.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("fromInstallation", fromInstallation)
        savedInstanceState.putBoolean("backIntoOperation", backIntoOperation)
        savedInstanceState.putInt("inputIndex", inputIndex)
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps)
        savedInstanceState.putInt("calibrationType", calibrationType)
    }

    /**
     * Replaces the header view reference with a non-null lookup and sets its text to calibrate.
     */
    override fun initGUID() {
        mEnteteTextView = (findViewById<View>(R.id.enteteTextView) as TextView?)!!
        mEnteteTextView!!.text = getString(R.string.calibrate)
    }

    /**
     * The handler must exist before any read scheduling, so it is created ahead of updateUI.
     */
    override fun onResume() {
        super.onResume()

        readHandler = Handler()

        updateUI()

        // Called after updateUI so the current step is already on screen.
        ensureBleIsAvailable()
    }

    /**
     * Pending callbacks are dropped before the handler reference is released, so none can run
     * while paused.
     */
    override fun onPause() {
        if (readHandler != null)
            readHandler!!.removeCallbacksAndMessages(null)
        readHandler = null
        super.onPause()
    }

    /**
     * Redraws the screen from calibrationSteps[step]. Title, image and answer list fade out,
     * update, then fade in; the button updates at once.
     */
    override fun updateUI() {
        super.updateUI()

        mEnteteTextView.text = getString(if (featureSteps != null && !featureSteps!!.isEmpty()) R.string.calibrate else R.string.setupComplete)

        // The lambda runs only after the fade-out ends, and only if titleTextView is non-null
        // (animatedChange never runs it for a null view).
        animatedChange(mThisActivity, titleTextView) {
            if (titleTextView != null)
                titleTextView!!.text = calibrationSteps?.get(step)?.title
        }

        // Any running Lottie animation and the previous drawable are cleared first, so the bitmap
        // set below is what shows.
        animatedChange(mThisActivity, imageView) {
            if (imageView != null)
                imageView!!.cancelAnimation()

            if (imageView != null) {
                imageView!!.setImageDrawable(null)
            }

            // An image id of 0 hides the view entirely, as on the three choice steps.
            if (calibrationSteps?.get(step)?.image == 0) {
                imageView?.setImageBitmap(null)
                imageView?.visibility = View.GONE
            } else {
                if (imageView != null)
                    // Decodes at the view's current size. The view must already be laid out, or
                    // width and height are 0.
                    imageView!!.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(resources, calibrationSteps!![step].image, imageView!!.width, imageView!!.height))

                imageView?.visibility = View.VISIBLE
            }
        }

        // notifyDataSetChanged makes AnswersSection recount rows for the new step: 2, 3 or 0
        // depending on its action.
        animatedChange(mThisActivity, recyclerView) {
            recyclerViewAdapter?.update()
        }

        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.Next -> {
                button?.text = getString(R.string.next)
                enableView(button, true)
                button?.visibility = View.VISIBLE
            }

            CalibrationStep.Action.end -> {
                // For example, backIntoOperation=true shows next, and false shows begin.
                button?.text = getString(if (!backIntoOperation) R.string.begin else R.string.next)
                enableView(button, true)
                button?.visibility = View.VISIBLE
            }

            CalibrationStep.Action.Calibrate -> {
                button?.text = getString(R.string.calibrate)
                // Enabled only when communication is by Bluetooth and a Bluetooth device is known;
                // onBluetoothEvent recomputes this on scans.
                enableView(button, !(!device!!.communicationData.isByBluetooth || device!!.communicationData.bluetoothDevice == null))
                button?.visibility = View.VISIBLE
            }
            else -> {
                // Choice and documentation steps have no button; answers come from the recycler
                // rows.
                enableView(button, false)
                button?.visibility = View.GONE
            }
        }
    }

    /**
     * Shows progress and sends this step's actionParameters to the device. Success or failure
     * arrives later through onProductEvent.
     */
    fun onClickCalibrate(v: View?) {
        App.getInstance().infoManager.showProgress(mThisActivity!!, getString(R.string.calibrationInProgress))

        // Reading counters start from zero for each calibration attempt.
        numberOfReadings = 0
        consecutiveValues?.clear()

        // For example, after choosing pH 7.00 this is {"referenceValue": 260, "inputIndex": 1}. A
        // step with null parameters sends nothing but still shows the progress.
        val action = calibrationSteps?.get(step)?.actionParameters
        if (action != null)
            device!!.writeExternalSensorCalibration(action)
    }

    /**
     * Writes fixed temperature settings into mInputs[0] of the device passed in. The list must
     * have at least one entry, or indexing throws.
     */
    private fun setDefaultTemperatureConfig(device: Product) {
        val input = device.inputsData.mInputs[0]

        // A sensor is created only when none exists; otherwise the first existing one is
        // overwritten.
        if (input.sensors.isEmpty())
            input.sensors.add(Input())

        val sensor = input.sensors.first()
        sensor.name = Input.SensorType.thermometer_PT100.toString()
        sensor.type = Input.SensorType.thermometer_PT100
        sensor.interval = 30
        sensor.function = "x"
        sensor.reverseFunction = "x"
        sensor.unitType = Input.SensorUnit.degreeCelsius
        sensor.subType = 7

        // subType is set to the same value on the input and on its sensor (7 here).
        input.type = Input.SensorType.modbusRTU1
        input.subType = 7
        input.name = "PRCT2121D_TEMPERATURE"
        input.interval = 30
        input.channel = 1
    }

    /**
     * Same pattern as the temperature default, on mInputs[1] with subType 4 and channel 1.
     */
    private fun setDefaultPhConfig(device: Product) {
        val input = device.inputsData.mInputs[1]

        if (input.sensors.isEmpty())
            input.sensors.add(Input())

        val sensor = input.sensors.first()
        sensor.name = Input.SensorType.pHSensor.toString()
        sensor.type = Input.SensorType.pHSensor
        sensor.interval = 30
        sensor.function = "x"
        sensor.reverseFunction = "x"
        sensor.unitType = Input.SensorUnit.pH
        sensor.subType = 4

        input.type = Input.SensorType.modbusRTU1
        input.subType = 4
        input.name = "PRCT2121D_PH"
        input.interval = 30
        input.channel = 1
    }

    /**
     * Same pattern on mInputs[2] with subType 5 and channel 2.
     */
    private fun setDefaultRedOxConfig(device: Product) {
        val input = device.inputsData.mInputs[2]

        if (input.sensors.isEmpty())
            input.sensors.add(Input())

        val sensor = input.sensors.first()
        sensor.name = Input.SensorType.redoxSensor.toString()
        sensor.type = Input.SensorType.redoxSensor
        sensor.interval = 30
        sensor.function = "x"
        sensor.reverseFunction = "x"
        sensor.unitType = Input.SensorUnit.redox
        sensor.subType = 5

        input.type = Input.SensorType.modbusRTU1
        input.subType = 5
        input.name = "PRCT2121D_REDOX"
        input.interval = 30
        input.channel = 2
    }

    /**
     * Same pattern on mInputs[3] with subType 6 and channel 4. The device needs at least four
     * inputs for setDefaultConfig to finish.
     */
    private fun setDefaultConductivityConfig(device: Product) {
        val input = device.inputsData.mInputs[3]

        if (input.sensors.isEmpty())
            input.sensors.add(Input())

        val sensor = input.sensors.first()
        sensor.name = Input.SensorType.conductivitySensor.toString()
        sensor.type = Input.SensorType.conductivitySensor
        sensor.interval = 30
        sensor.function = "x"
        sensor.reverseFunction = "x"
        sensor.unitType = Input.SensorUnit.watt
        sensor.subType = 6

        input.type = Input.SensorType.modbusRTU1
        input.subType = 6
        input.name = "PRCT2121D_CONDUCTIVITY"
        input.interval = 30
        input.channel = 4
    }

    /**
     * Applies all four defaults to the cached copy of the device, not to device itself;
     * handleDeviceAdded then uploads that cache.
     */
    fun setDefaultConfig() {
        val device = DataManager.getInstance().getDeviceCache(device!!) as Product

        setDefaultTemperatureConfig(device)
        setDefaultPhConfig(device)
        setDefaultRedOxConfig(device)
        setDefaultConductivityConfig(device)
    }

    /**
     * Runs on the main thread and advances the flow based on the type of event and the action of
     * the current step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onProductEvent(event: ProductEvent) {
        // Events arriving while paused are dropped, and they are not replayed on resume.
        if (!isResumed || event.product == null)
            return
        // Compared with ==, so the event's product must equal this screen's device.
        if (event.product == device) {
            when (event.type) {
                // Plays the failure sound and clears the busy state. The lost-connection message
                // appears at most once, because mWarningTold stays true afterwards.
                ProductEvent.ERROR_COM -> {
                    SoundPlayer.getInstance().playSound(false)
                    showBusy(false)
                    if (!mWarningTold) {
                        App.getInstance().infoManager.showMessage(mThisActivity!!, R.string.connectperdue)
                        mWarningTold = true
                    }
                    updateUI()
                }

                // Device identification is handled by onProductIdentification.
                ProductEvent.DEVICE_IDENTIFIED -> onProductIdentification(device!!)

                // Handled only on the equipment-connected and Calibrate steps; other steps ignore
                // it.
                ProductEvent.DEVICE_UPDATED -> {
                    when(calibrationSteps?.get(step)?.action) {
                        // Reached after a "yes" tap called setupRead, with selectedRow 0.
                        CalibrationStep.Action.isEquipmentConnected -> {
                            // On the first status, the device either needs an update (popup, then
                            // jump) or gets the cached configuration written. That write's
                            // DEVICE_WRITTEN then performs the jump.
                            if (isFirstStatus) {
                                if (isUpdateAvailable(device!!)) {
                                    // The callback jumps to nextIndex of the chosen response: with
                                    // selectedRow 0 that is step 2.
                                    showControllerUpdateRequiredPopup(device!!) {
                                        calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                                            step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                                        }
                                        updateUI()
                                    }
                                } else {
                                    // The cached copy is written to the device; DEVICE_WRITTEN
                                    // with isFirstStatus still true completes this path.
                                    val cachedDevice = DataManager.getInstance().getDeviceCache(device!!)

                                    device!!.writeConfiguration(cachedDevice, null)
                                }
                            } else {
                                // Later statuses jump straight to the chosen response's nextIndex.
                                showBusy(false)
                                calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                                    step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                                }
                                updateUI()
                            }
                        }

                        // A status on a Calibrate step counts as finished and moves on by one.
                        CalibrationStep.Action.Calibrate -> {
                            showBusy(false)
                            step += 1
                            updateUI()
                        }

                        else -> {
                        }
                    }
                }

                // Completes either the first-status configuration write or a calibration write.
                ProductEvent.DEVICE_WRITTEN -> {
                    showBusy(false)

                    // The flag is cleared first, so the next DEVICE_WRITTEN is treated as a
                    // calibration result.
                    if (isFirstStatus) {
                        isFirstStatus = false
                        // The cache's fields are copied back onto the live device object after the
                        // write.
                        DataManager.getInstance().getDeviceCache(device!!).copyFieldsTo(device!!)
                        // Same nextIndex lookup as in DEVICE_UPDATED; selectedRow 0 leads to step
                        // 2.
                        calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.let {
                            step = (it.get(selectedRow) as JSONObject).getInt("nextIndex")
                        }
                        updateUI()
                    } else {
                        // An offset beyond 100 means the probe could not be calibrated
                        if (event.body.getInt("calibrationResultOffset").absoluteValue > 100) {
                            // For example, an offset of -150 shows the popup and an offset of 80
                            // advances the step. The popup's button also advances, so the flow
                            // goes on either way.
                            showFaultyProbePopup()
                        } else {
                            step += 1
                            updateUI()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the registration chain addDevice → addDeviceToGarden → addDeviceToPool →
     * handleDeviceAdded → presentMainView. A network failure at any link clears busy and shows a
     * no-internet popup, which stops the chain.
     */
    private fun addDevice() {
        showBusy(true)

        // An empty idIJC makes the chain wait for addModuleToUser to succeed. Otherwise the call
        // is made without callbacks and the chain continues at once.
        if (device!!.manufacturerData.idIJC.length == 0) {
            NetworkingModule.addModuleToUser(device!!, {
                addDeviceToGarden()
            }, {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
            })
        } else {
            NetworkingModule.addModuleToUser(device!!, null, null)
            addDeviceToGarden()
        }
    }

    /**
     * With a garden present, devices that can't join it skip to the pool step. Without one, a
     * garden-based app with an eligible device stops with an error.
     */
    private fun addDeviceToGarden() {
        if (connectedGarden != null) {
            if (!device!!.canBeAddedToGarden()) {
                addDeviceToPool()
            } else {
                // The serial number is added to the local garden list before the network call and
                // stays there even if the call fails.
                connectedGarden.productsSerialNumbers.add(device!!.manufacturerData.getSN())

                NetworkingModule.addModuleToGarden(device!!, connectedGarden, {
                    addDeviceToPool()
                }, {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
            }
        } else if (App.getInstance().isConnectedGardenBased && device!!.canBeAddedToGarden()) {
            // No garden is available while the app needs one for this device, so registration
            // stops here.
            showBusy(false)
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            addDeviceToPool()
        }
    }

    /**
     * Same decision shape as addDeviceToGarden, using connectedPool, canBeAddedToPool and
     * isConnectedPoolBased.
     */
    private fun addDeviceToPool() {
        if (connectedPool != null) {
            if (device!!.canBeAddedToPool()) {
                NetworkingPool.addModuleToPool(device!!, connectedPool, {
                    handleDeviceAdded()
                }, {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
                })
            } else {
                handleDeviceAdded()
            }
        } else if (App.getInstance().isConnectedPoolBased && device!!.canBeAddedToPool()) {
            // No pool is available while the app needs one for this device, so registration stops
            // here.
            showBusy(false)
            App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        } else {
            handleDeviceAdded()
        }
    }

    /**
     * Does nothing when device is null, which leaves the busy state on.
     */
    private fun handleDeviceAdded() {
        if (device != null) {
            // Defaults must be set on the cache before it is uploaded on the next line.
            setDefaultConfig()

            // On success the task is replaced with the main view; on failure busy is cleared and
            // the error popup shows.
            NetworkingModule.updateIJCModule(DataManager.getInstance().getDeviceCache(device!!), {
                presentMainView()
            }, {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
            })
        }
    }

    /**
     * Reports a calibration offset beyond 100. The dialog can't be dismissed without its button,
     * which moves to the next step.
     */
    private fun showFaultyProbePopup() {
        val alertDialog = AlertDialog.Builder(mThisActivity)
        alertDialog.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle))
        alertDialog.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription))
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.done) { dialog, which ->
            step += 1
            updateUI()
        }

        // The button is recolored after show(), since getButton returns the button only once the
        // dialog exists.
        val dialog = alertDialog.show()
        val posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        posButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))
    }

    /**
     * Opens the main view as the root of a new task, clearing the back stack, then closes this
     * activity.
     */
    private fun presentMainView() {
        val returnIntent = App.getMainViewIntent(mThisActivity)
        returnIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(returnIntent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        finish()
    }

    /**
     * Bluetooth scans only refresh the button's enabled state, and only on equipment-connected or
     * Calibrate steps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onBluetoothEvent(event: BluetoothEvent) {
        super.onBluetoothEvent(event)

        // The base class handles the event first; the step-specific logic runs only while resumed.
        if (!isResumed)
            return

        if (event.product == device)
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                if (calibrationSteps?.get(step)?.action != CalibrationStep.Action.isEquipmentConnected && calibrationSteps?.get(step)?.action != CalibrationStep.Action.Calibrate)
                    return

                // Same enable rule as updateUI: the button needs Bluetooth communication and a
                // known Bluetooth device.
                enableView(button, !(!device!!.communicationData.isByBluetooth || device!!.communicationData.bluetoothDevice == null))
            }
    }

    /**
     * A successful BleDfuActivity result re-arms first-status handling and moves one step forward.
     * A cancelled or failed result leaves the step unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            if (resultCode != RESULT_OK)
                return

            isFirstStatus = true

            step += 1
            updateUI()
        } else if (requestCode == RETURN_FROM_CMD)
            // Runs handleFaultyProbeEnd for results with request code RETURN_FROM_CMD.
            handleFaultyProbeEnd()
    }

    /**
     * The default back handling runs first. During installation, the pool sensor is then removed
     * from connectedPool.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if (connectedPool != null && fromInstallation)
            connectedPool.removeDevice(connectedPool.poolSensor)
    }

    /**
     * The answer rows of the current step. Row count, labels and click handling all depend on
     * activity.step, so the adapter must be refreshed after step changes.
     */
    data class AnswersSection(var activity: StepByStepPRCT2121SetupActivity, var index: Int) : Section(R.layout.step_by_step_button_listitem) {

        inner class AnswersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal val tvTitle = itemView.findViewById<Button>(R.id.button)

        }

        /**
         * Row counts per action: 2 for connected, 3 for pH, 2 for redox, 2 for conductivity, and 0
         * for every other step, which hides the list.
         */
        override fun getContentItemsTotal(): Int {
            val action = activity.calibrationSteps?.get(activity.step)?.action
            return when (action) {
                CalibrationStep.Action.isEquipmentConnected -> 2

                CalibrationStep.Action.choosePhCalibrationType -> 3

                CalibrationStep.Action.chooseRedOxCalibrationType -> 2

                CalibrationStep.Action.chooseConductivityCalibrationType -> 2

                else -> 0
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return AnswersViewHolder(view)
        }

        /**
         * Row labels follow the counts above. Position 0 is "yes" or the first value, and the last
         * position is "no" or ignore.
         */
        override fun onBindItemViewHolder(inholder: RecyclerView.ViewHolder, position: Int) {
            val holder = inholder as AnswersViewHolder
            val action = activity.calibrationSteps?.get(activity.step)?.action
            when (action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                    if (position == 0)
                        holder.tvTitle.text = activity.getString(R.string.yes)
                    else if (position == 1)
                        holder.tvTitle.text = activity.getString(R.string.no)
                }

                CalibrationStep.Action.choosePhCalibrationType -> {
                    if (position == 0)
                        holder.tvTitle.text = String.format("%s %s", activity.getString(R.string.pH), "7.00")
                    else if (position == 1)
                        holder.tvTitle.text = String.format("%s %s", activity.getString(R.string.pH), "10.01")
                    else if (position == 2)
                        holder.tvTitle.text = activity.getString(R.string.ignore)
                }

                CalibrationStep.Action.chooseRedOxCalibrationType -> {
                    if (position == 0)
                        holder.tvTitle.text = String.format("%s %s", "redox", "240")
                    else if (position == 1)
                        holder.tvTitle.text = activity.getString(R.string.ignore)
                }

                CalibrationStep.Action.chooseConductivityCalibrationType -> {
                    if (position == 0)
                        holder.tvTitle.text = String.format("%s %s", activity.getString(R.string.conductivity), "1413")
                    else if (position == 1)
                        holder.tvTitle.text = activity.getString(R.string.ignore)
                }

                else -> {
                }
            }

            // The position bound here is the one handleAnwerClick receives.
            holder.tvTitle.setOnClickListener {
                activity.handleAnwerClick(position)
            }
        }

        override fun getItemViewTypeForPosition(infoSectionPosition: Int): Int {
            return 0
        }

    }

    /**
     * Acts on the tapped row for the current step. Choosing a calibration inserts its steps right
     * after the current one, and then step moves onto the first of them.
     */
    fun handleAnwerClick(position: Int) {
        when (calibrationSteps?.get(step)?.action) {
            CalibrationStep.Action.isEquipmentConnected -> {
                // Stored for both answers; the product events use it for the "yes" path.
                selectedRow = position
                // "Yes" starts a device read and waits for DEVICE_UPDATED or DEVICE_WRITTEN to
                // advance.
                if (position == 0) {
                    showBusy(true)

                    device!!.setupRead()
                } else if (position == 1) {
                    // "No" uses response 1, whose nextIndex is 1 (the plug-your-equipment step).
                    val response = calibrationSteps?.get(step)?.actionParameters?.getJSONArray("responses")?.get(position) as? JSONObject
                    if (response != null) {
                        step = response.getInt("nextIndex")
                        updateUI()
                    }
                }
            }

            // For example, at step 2, choosing pH 7.00 inserts "open sachet" (Next) at 3 and "dip
            // probe" (Calibrate) at 4. Redox and conductivity then move to 5 and 6, and the end
            // step to 7.
            CalibrationStep.Action.choosePhCalibrationType -> {
                if (position == 0) {
                    calibrationType = 1
                    calibrationSteps?.addAll(step+1, listOf(
                        CalibrationStep(String.format(getString(R.string.openThePhXSolutionSachet), "7.00"), R.drawable.open_ph7_sachet, CalibrationStep.Action.Next, null),
                        CalibrationStep(String.format(getString(R.string.dipTheProbeInThePhXSolutionSachet), "7.00"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 260, \"inputIndex\": 1},")),
                    ))
                    step += 1
                    updateUI()
                } else if (position == 1) {
                    calibrationType = 1
                    calibrationSteps?.addAll(step+1, listOf(
                        CalibrationStep(String.format(getString(R.string.openThePhXSolutionSachet), "10.01"), R.drawable.open_ph10_sachet, CalibrationStep.Action.Next, null),
                        CalibrationStep(String.format(getString(R.string.dipTheProbeInThePhXSolutionSachet), "10.01"), R.drawable.put_probe_into_ph10_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 264, \"inputIndex\": 1},")),
                    ))
                    step += 1
                    updateUI()
                } else if (position == 2) {
                    // Ignore adds no steps and moves straight to the redox question.
                    calibrationType = 0
                    step += 1
                    updateUI()
                }
            }

            // Choosing redox inserts a single Calibrate step; ignore moves on to the conductivity
            // question.
            CalibrationStep.Action.chooseRedOxCalibrationType -> {
                if (position == 0) {
                    calibrationType = 1
                    calibrationSteps?.addAll(step+1, listOf(
                        CalibrationStep(String.format(getString(R.string.dipTheProbeInTheRedOxXSolutionSachet), "240"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 240, \"inputIndex\": 2},")),
                    ))
                    step += 1
                    updateUI()
                } else if (position == 1) {
                    calibrationType = 0
                    step += 1
                    updateUI()
                }
            }

            // Choosing conductivity inserts a single Calibrate step; ignore moves on to the next
            // step, the end step in the base flow.
            CalibrationStep.Action.chooseConductivityCalibrationType -> {
                if (position == 0) {
                    calibrationType = 1
                    calibrationSteps?.addAll(step+1, listOf(
                        CalibrationStep(String.format(getString(R.string.dipTheProbeInTheConductiveXSolutionSachet), "1413"), R.drawable.put_probe_into_ph7_sachet, CalibrationStep.Action.Calibrate, JSONObject("{\"referenceValue\": 1413, \"inputIndex\": 3},")),
                    ))
                    step += 1
                    updateUI()
                } else if (position == 1) {
                    calibrationType = 0
                    step += 1
                    updateUI()
                }
            }

            else -> {
            }
        }
    }

    private fun handleFaultyProbeEnd() {
    }


    /**
     * Holds one section under key "1". update only calls notifyDataSetChanged, so row counts and
     * labels are recomputed from the current step.
     */
    private inner class StepByStepPRCT2121RecyclerViewAdapter internal constructor(var activity: StepByStepPRCT2121SetupActivity) : SectionedRecyclerViewAdapter() {
        init {
            addSection("1", AnswersSection(activity, 0))
        }

        fun update() {
            notifyDataSetChanged()
        }
    }

    companion object {
        private const val RETURN_FROM_CMD = 1

        /**
         * Fades v out, runs runnable once the fade-out ends, then fades v back in. If v is null,
         * no animation starts and runnable never runs.
         */
        fun animatedChange(c: Context?, v: View?, runnable: Runnable) {
            val out = AnimationUtils.loadAnimation(c, R.anim.fade_out)
            val `in` = AnimationUtils.loadAnimation(c, R.anim.fade_in)

            out.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                // The content swap happens while the view is fully faded out, so the change isn't
                // visible mid-animation.
                override fun onAnimationEnd(animation: Animation) {
                    runnable.run()

                    `in`.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {}
                        override fun onAnimationRepeat(animation: Animation) {}
                    })

                    v?.startAnimation(`in`)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })

            v?.startAnimation(out)
        }
    }
}
