/*
 * Walks the user through setting up an emec board device one question at a time. onCreate builds
 * an ordered list of CalibrationStep entries, the public step index points into it, and updateUI
 * redraws the title, image, answer rows and main button for that step. Answers come from
 * handleAnswerClick (the answer rows) or the main button. Device replies arrive as ProductEvent
 * callbacks that move step forward, sometimes jumping to a nextIndex stored in the step's JSON
 * responses. Sensor choices go into localDeviceCacheCopy, a reset clone of the device cache that
 * is copied back into the DataManager cache when step passes the last entry and StartSetupActivity
 * takes over.
 */
package fr.welmevio.connectedpool.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.SoundPlayer
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.WFBLUtils

import java.util.ArrayList

import me.grantland.widget.AutofitTextView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Implements InstallationGuideURL so the guide link requested in onCreate has a place to live.
 * onSaveInstanceState keeps only part of the state below across recreation.
 */
class StepByStepEmecBoardSetupActivity : WFBLActivity(), InstallationGuideURL {
    private var titleTextView: AutofitTextView? = null
    private var button: Button? = null
    private var recyclerView: RecyclerView? = null
    private var imageView : LottieAnimationView? = null
    private var recyclerViewAdapter: StepByStepEmecBoardRecyclerViewAdapter? = null
    private var fromInstallation = false
    /**
     * Working clone of the device cache. Every sensor choice edits this copy, and only the first
     * DEVICE_WRITTEN and updateUI's finishing path push it back out.
     */
    private var localDeviceCacheCopy : fr.welmevio.connectedpool.data_model.products.Product? = null
    /**
     * Outcome of the radio pairing test. It is empty until a result arrives, then "success" or
     * "timeout". updateUI starts a test only while it is empty.
     */
    private var testResult = ""
    private var backIntoOperation = false
    /**
     * Set only when saved state is restored for a device that uses a bus-connected sensor, using
     * the saved inputIndex.
     */
    private var input : Input? = null
    private var inputIndex = 0
    /**
     * Taken from the intent or saved state and passed unchanged to StartSetupActivity at the end
     * of the steps.
     */
    private var featureSteps : java.util.ArrayList<ConnectedGardenOnboardingActivity.FeatureStep>? = null
    private var curvesView: CurvesView? = null
    /**
     * Row of the yes/no answer last tapped on the connection step. The device event handlers use
     * it to pick which response's nextIndex to jump to, and the choice steps read their channel
     * from the same entry.
     */
    private var selectedRow: Int = 0
    /**
     * Created in onResume and dropped in onPause, so it exists only while the activity is in the
     * foreground.
     */
    private var readHandler: Handler? = null
    /**
     * Kept across recreation through saved state, and set to 0 when the user ignores an output.
     */
    private var calibrationType = 0

    private var calibrationSteps = ArrayList<CalibrationStep>()
    /**
     * Current position in calibrationSteps. It is public because AnswersSection reads it to decide
     * which rows to show. A value at or past the list size means the flow is finished.
     */
    var step = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sensor_calibration)

        titleTextView = findViewById(R.id.titleTextView)
        imageView = findViewById(R.id.imageView)

        if(imageView!=null) {
            imageView!!.repeatCount = LottieDrawable.INFINITE
        }
        button = findViewById(R.id.button)
        recyclerView = findViewById(R.id.recyclerView)

        // device comes from the base activity. Without it nothing can be configured, so the
        // activity closes before any listener is registered.
        if (device == null) {
            finish()
            return
        }

        if (savedInstanceState != null) {
            // A saved index outside the device's inputs cannot be restored, so the activity
            // closes. For example, with 2 inputs both -1 (the missing-key default) and 2 finish
            // it.
            if (device.usesBusConnectedSensor()) {
                val savedInputIndex = savedInstanceState.getInt("inputIndex", -1)
                if (savedInputIndex >= 0 && savedInputIndex < device.inputsData.mInputs.size) {
                    inputIndex = savedInputIndex
                    input = device.inputsData.mInputs[inputIndex]
                } else {
                    finish()
                }
            }
            fromInstallation =
                savedInstanceState.getBoolean("fromInstallation")
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps")
            backIntoOperation = savedInstanceState.getBoolean("backIntoOperation")
            calibrationType = savedInstanceState.getInt("calibrationType")
        } else if (intent != null && intent.extras != null) {
            fromInstallation = intent.getBooleanExtra("fromInstallation", false)
            featureSteps = intent.getParcelableArrayListExtra("featureSteps")
            backIntoOperation = intent.getBooleanExtra("backIntoOperation", false)
        }

        // Two reference points, each pairing an integer value with the text shown for it.
        multiPointCalibrationSteps = ArrayList<MultiPointCalibrationStep>()

        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(0, 700, "7.01"))

        multiPointCalibrationSteps!!.add(MultiPointCalibrationStep(1, 1000, "10.01"))

        // Steps are addressed by position. Index 0 asks whether the sensor is connected, 1 points
        // to documentation, 2 and 3 ask what is wired to outputs 1 and 2, and 4 and 5 exist only
        // in the installation case below. The nextIndex values in step 0 point at these positions,
        // so inserting a step before index 2 shifts the jump targets.
        val calibrationSteps = ArrayList<CalibrationStep>()

        // Through nextIndex, yes (row 0) ends up at index 2 and no (row 1) at index 1.
        calibrationSteps.add(
            CalibrationStep(
                getString(R.string.didYouConnectTheSensorToYourModule),
                0,
                CalibrationStep.Action.isEquipmentConnected,
                JSONObject("{\"responses\":[" +
                        "{\"title\": yes, \"nextIndex\": 2}," +
                        " {\"title\": no, \"nextIndex\": 1}]}")
            )
        )
        // Reached only by answering no. Its button opens the installation guide and does not
        // advance step.
        calibrationSteps.add(
            CalibrationStep(
                getString(R.string.plugYourEquipmentBeforeResumingSetup),
                0,
                CalibrationStep.Action.documentation,
                null
            )
        )

        // Row 0 adds a pH sensor and row 1 a chlorine sensor to input 0, using a channel read from
        // these responses. Row 2 adds nothing.
        calibrationSteps.add(
            CalibrationStep(
                getString(
                    R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX,
                    "1"
                ),
                0,
                CalibrationStep.Action.choice,
                JSONObject("{\"responses\":["+
                        "{\"title\": \"ph\", \"channel\": \"0\"},"+
                        "{\"title\": \"chlorine\", \"channel\": \"0\"}]}"+
                        "{\"title\": \"none\", \"channel\": \"none\"}]}"
                )
            )
        )

        calibrationSteps.add(
            CalibrationStep(
                getString(
                    R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputX,
                    "2"
                ),
                0,
                CalibrationStep.Action.choice,
                JSONObject("{\"responses\":["+
                        "{\"title\": \"ph\", \"channel\": 1},"+
                        "{\"title\": \"chlorine\", \"channel\": 1}]}"+
                        "{\"title\": \"none\", \"channel\": \"none\"}]}"
                )
            )
        )

        // The pairing test needs the gateway's serial number, so these two steps are added only
        // during installation when both the pool and its gateway exist.
        if(fromInstallation && connectedPool != null && connectedPool.gateway != null) {
            calibrationSteps.add(
                CalibrationStep(
                    getString(
                        R.string.keepYourDeviceCloseToTheFloatingAnalyzer
                    ),
                    0,
                    CalibrationStep.Action.Next,
                    null
                )
            )
            // When updateUI reaches this step with no result yet, it starts pairingAndLoraTest by
            // itself.
            calibrationSteps.add(
                CalibrationStep(
                    getString(
                        R.string.testInProgress
                    ),
                    0,
                    CalibrationStep.Action.testLora,
                    null
                )
            )
        }

        // The field and the local variable now refer to the same list, so the click listener below
        // and the rest of the class see the same steps.
        this.calibrationSteps = calibrationSteps

        step = 0

        if (button != null) {
            // Acts on the current step. Next advances, testLora advances after success or reruns
            // the pairing test after a timeout, and documentation opens the guide. Other actions
            // do nothing here because those steps are answered through the list rows.
            button!!.setOnClickListener {
                val stepAction =calibrationSteps[step].action

                when (stepAction) {
                    CalibrationStep.Action.Next -> {
                        step++
                        updateUI()
                    }
                    CalibrationStep.Action.testLora -> {
                        if(testResult == "success"){
                            step++
                            updateUI()
                        }
                        else if (testResult == "timeout"){
                            showBusy(true)
                            pairingAndLoraTest()
                        }
                    }
                    CalibrationStep.Action.documentation -> {
                        if(installationGuideURL != null && installationGuideURL!!.isNotEmpty()) {
                            startActivity(
                                Intent("android.intent.action.VIEW", Uri.parse(installationGuideURL))
                            )
                        }
                    }
                    else -> {}
                }
            }
        }

        // The guide URL arrives asynchronously. The callback redraws only while the documentation
        // step is showing, because that step hides its button while the URL is missing or empty.
        NetworkingModule.getInstallationGuideURL(
            mThisActivity, device.platformType,
            Runnable {
                if (calibrationSteps[step].action == CalibrationStep.Action.documentation) {
                    updateUI()
                }
            }, null);

        // The adapter keeps this activity and reads step and calibrationSteps each time it counts
        // or binds rows.
        recyclerViewAdapter = StepByStepEmecBoardRecyclerViewAdapter(mThisActivity as StepByStepEmecBoardSetupActivity)
        recyclerView?.adapter = recyclerViewAdapter
        recyclerView?.layoutManager = LinearLayoutManager(mThisActivity)

        // Allows one connection-lost message for this activity instance.
        mWarningTold = false

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        this.setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        val actionB = supportActionBar
        if (actionB != null) {
            actionB.setDisplayShowHomeEnabled(true)
        }

        curvesView = findViewById<View>(R.id.blueCurves) as CurvesView
        curvesView?.setType(CurvesView.CurvesType.toolbar_blue_reversed)

        mEnteteTextView = findViewById<View>(R.id.enteteTextView) as TextView
        toolbar.setNavigationOnClickListener { onBackPressed() }

        initGUID()

        numberOfReadings = 0
        consecutiveValues = ArrayList<Int>()

        // The clone must exist before setDefaultConfig, which edits only this copy and leaves the
        // shared cache untouched.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone()

        setDefaultConfig()
    }



    /**
     * calibrationSteps and step are not saved, so on recreation onCreate rebuilds the list and
     * starts again at step 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("fromInstallation", fromInstallation)
        outState.putBoolean("backIntoOperation", backIntoOperation)
        outState.putInt("inputIndex", inputIndex)
        outState.putParcelableArrayList("featureSteps", featureSteps)
        outState.putInt("calibrationType", calibrationType)
    }

    public override fun initGUID() {
        mEnteteTextView = findViewById<View>(R.id.enteteTextView) as TextView
        mEnteteTextView!!.text = getString(R.string.calibrate)
    }

    override fun onResume() {
        super.onResume()
        // A fresh Handler is made on each resume, and onPause removes everything queued on it so
        // nothing runs while paused.
        readHandler = Handler()
        updateUI()
        ensureBleIsAvailable()
    }

    override fun onPause() {
        if(readHandler != null) {
            readHandler!!.removeCallbacksAndMessages(null)
        }
        readHandler = null
        super.onPause()
    }

    /**
     * Redraws everything for the current step. Once step passes the last entry, it commits the
     * configuration and hands off to StartSetupActivity. It is called after every step change:
     * from event handlers, answer clicks, the main button and onResume.
     */
    override fun updateUI() {
        super.updateUI()

        // Finishing path. The temperature sensor is added last, then the working copy's fields are
        // copied into the shared cache so StartSetupActivity sees the chosen sensors. CLEAR_TASK
        // with NEW_TASK replaces the whole back stack. Example: without installation steps the
        // list has 4 entries, so answering on step 3 makes step 4 and ends here.
        if(step >= calibrationSteps.size) {

            setDefaultTemperatureConfig()

            localDeviceCacheCopy!!.copyFieldsTo(DataManager.getInstance().getDeviceCache(device))

            val intent = Intent(mThisActivity, StartSetupActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("deviceSerialNumber", device.manufacturerData.sn)
            intent.putExtra("fromInstallation", fromInstallation)
            intent.putExtra("featureSteps", featureSteps)
            startActivity(intent)
            finish()

            return
        }

        // Replaces the calibrate header set by initGUID once the steps are shown.
        mEnteteTextView!!.text = getString(R.string.setup)

        // Each animatedChange block reads step when its fade-out ends, not at this call, so a step
        // change during the fade shows the newer step.
        animatedChange(
            mThisActivity,
            titleTextView
        ) {
            // On the test step, the title reflects the test result instead of the step's own
            // title.
            if(
                calibrationSteps!![step].action == CalibrationStep.Action.testLora && testResult == "success") {
                titleTextView!!.text = getString(R.string.testSucceeded)
            } else if(calibrationSteps!![step].action == CalibrationStep.Action.testLora && testResult == "timeout"){
                titleTextView!!.text = getString(R.string.testFailed)
            } else {
                titleTextView!!.text =
                    calibrationSteps!![step].title
            }
        }

        animatedChange(
            mThisActivity,
            imageView
        ) {
            if(imageView != null) {
                imageView!!.cancelAnimation()
            }

            if(imageView != null) {
                imageView!!.setImageDrawable(null)
            }

            // A non-zero image is a drawable resource decoded at the view's current size. Every
            // step built in onCreate passes 0, so with this list the view is hidden.
            if(calibrationSteps!![step].image != 0) {
                if(imageView != null) {
                    imageView!!.setImageBitmap(
                        Utilitaires.decodeSampledBitmapFromResource(
                            resources,
                            calibrationSteps!![step].image,
                            imageView!!.width,
                            imageView!!.height
                        )
                    )
                }

                if(imageView != null) {
                    imageView!!.visibility = View.VISIBLE
                }
            } else {
                if(imageView != null) {
                    imageView!!.setImageBitmap(null)
                }

                if(imageView != null) {
                    imageView!!.visibility = View.GONE
                }
            }
        }

        animatedChange(
            mThisActivity,
            recyclerView
        ) {
            // Rebinding makes AnswersSection recount and relabel its rows for the new step.
            if(recyclerViewAdapter != null) {
                recyclerViewAdapter!!.update()
            }
        }


        when (calibrationSteps!![step].action) {
            CalibrationStep.Action.Next -> {
                if(button != null) {
                    button!!.text = getString(R.string.next)
                }
                enableView(button, true)
                if(button != null) {
                    button!!.visibility = View.VISIBLE
                }
            }
            CalibrationStep.Action.documentation -> {
                button!!.text = getString(R.string.documentation)

                // Without a guide URL the button has nothing to open, so it is disabled and
                // hidden.
                if (installationGuideURL != null && installationGuideURL!!.isNotEmpty()) {
                    enableView(button, true)
                    button!!.visibility = View.VISIBLE
                } else {
                    enableView(button, false)
                    button!!.visibility = View.GONE
                }
            }
            // The label depends on backIntoOperation: Next when returning into operation, Begin
            // otherwise.
            CalibrationStep.Action.end -> {
                if(button != null) {
                    button!!.text =
                        getString(if (backIntoOperation) R.string.next else R.string.begin)
                }
                enableView(button, true)
                if(button != null) {
                    button!!.visibility = View.VISIBLE
                }
            }
            // The button is shown only once a result exists: Next after success, Retry after a
            // timeout. While the test runs, the title switches to the in-progress text.
            CalibrationStep.Action.testLora -> {
                if(testResult == "success"){
                    button!!.text = "${getString(R.string.next)}"
                    button!!.visibility = View.VISIBLE
                } else if(testResult == "timeout"){
                    button!!.text = "${getString(R.string.retry)}"
                    button!!.visibility = View.VISIBLE
                } else {
                    titleTextView!!.text = "${getString(R.string.testInProgress)}"
                    button!!.visibility = View.GONE
                }
                if (testResult != "") {
                    button!!.visibility = View.VISIBLE
                }
            }

            else -> {
                enableView(button, false)
                if(button != null) {
                    button!!.visibility = View.GONE
                }
            }
        }

        // Starts the test on the first display of the testLora step. The result comes back as a
        // DEVICE_UPDATED or ERROR_COM event, which sets testResult before calling updateUI again,
        // so this branch is not entered twice for one result.
        if (calibrationSteps!![step].action == CalibrationStep.Action.testLora && testResult == "" ) {
            showBusy(true)

            pairingAndLoraTest()
        }
    }

    // Associates the device with the pool gateway to test the radio link
    private fun pairingAndLoraTest() {
        // Builds an association command that lists the gateway's serial number.
        // connectedPool.gateway is dereferenced with !!, and onCreate checks it only when the test
        // steps are added.
        val commandeAssociation = CommandeAssociation()
        commandeAssociation.mbAssociation = true
        commandeAssociation.mTblAssocieDissocie.add(
            connectedPool.gateway!!.manufacturerData.sn
        )

        // The device's answer is handled in onProductEvent under the testLora action, or as
        // ERROR_COM if the link drops.
        device.association(commandeAssociation)
    }



    /**
     * Adds a PT100 thermometer on channel 2 as a sensor of input 0. The raw value is divided by
     * 10, so a raw 253 reads 25.3, and 25.3 is written back as 253. It is called only from
     * updateUI's finishing path, so it comes after any pH or chlorine sensor.
     */
    private fun setDefaultTemperatureConfig() {
        val input = localDeviceCacheCopy?.inputsData?.mInputs?.get(0)
        if(input != null) {
            val analogSensor = Input()
            analogSensor.type = Input.SensorType.thermometer_PT100
            analogSensor.channel = 2 //emecboard channel analog 2
            analogSensor.interval = 30
            analogSensor.function = "x/10.0"
            analogSensor.reverseFunction = "x*10.0"
            analogSensor.unitType = Input.SensorUnit.degreeCelsius
            analogSensor.name = getString(R.string.temperature)
            input.sensors.add(analogSensor)
        }
    }


    /**
     * Chlorine sensor on the given channel of input 0. The function is the identity, so raw and
     * displayed values are equal.
     */
    private fun setDefaultChlorineConfig(channel : Int) {
        val input = localDeviceCacheCopy?.inputsData?.mInputs?.get(0)
        if(input != null) {
            val analogSensor = Input()
            analogSensor.type = Input.SensorType.chlorine
            analogSensor.channel = channel
            analogSensor.interval = 30

            analogSensor.function = "x"
            analogSensor.reverseFunction = "x"

            analogSensor.unitType = Input.SensorUnit.milligramPerLiter
            analogSensor.name = getString(R.string.chlorine)
            input.sensors.add(analogSensor)
        }
    }

    /**
     * pH sensor on the given channel. The function divides by 100, so a raw 712 shows as 7.12, and
     * reverseFunction multiplies back to 712.
     */
    private fun setDefaultPHConfig(channel : Int) {
        val input = localDeviceCacheCopy?.inputsData?.mInputs?.get(0)
        if(input != null) {
            val analogSensor = Input()
            analogSensor.type = Input.SensorType.pHSensor
            analogSensor.channel = channel
            analogSensor.interval = 30

            analogSensor.function = "x/100.0"
            analogSensor.reverseFunction = "x*100.0"

            analogSensor.unitType = Input.SensorUnit.pH

            analogSensor.name = getString(R.string.pH)
            input.sensors.add(analogSensor)
        }
    }

    /**
     * Resets every input of the working copy, then makes input 0 the emec board input with an
     * identity function and a sensors list for the default*Config methods to append to. It runs
     * once at the end of onCreate, so the copy starts from reset inputs before any answer adds
     * sensors.
     */
    fun setDefaultConfig() {
        //clean config
        localDeviceCacheCopy?.inputsData?.mInputs?.forEach{ input ->
            with(input) {
                resetAll()
            }
        }

        //emec board input
        val input = localDeviceCacheCopy?.inputsData?.mInputs?.get(0)
        if (input != null) {
            with(input) {
                type = Input.SensorType.emec
                name = getString(R.string.emecBoard)
                interval = 30
                function = "x"
                reverseFunction = "x"
                // The sensor-adding methods call sensors.add, so the list is created here if the
                // reset left none.
                if(sensors == null) {
                    sensors = ArrayList()
                }
            }
        }
    }

    /**
     * Pairs an integer reference value with the text shown for it.
     */
    data class MultiPointCalibrationStep (
        var index: Int,
        var value: Int,
        var representation: String,
    )

    /**
     * One screen of the flow: title text, optional animation and image resources, the action that
     * drives the button and answer rows, and optional JSON whose responses array holds per-answer
     * nextIndex or channel values.
     */
    data class CalibrationStep(
        var title : String?,
        var lottieAnimationId : Int,
        var image : Int,
        var action : Action,
        var actionParameters : JSONObject?
        )
    {
        /**
         * Shorter form used by onCreate, which sets lottieAnimationId to 0.
         */
        constructor(title: String?, image: Int, action: Action, actionParameters: JSONObject?):
                this(title, 0, image, action, actionParameters)

        /**
         * The action is read in updateUI's button setup, in the button listener, in both event
         * handlers and in AnswersSection's row count, so a new value needs handling in each of
         * these.
         */
        enum class Action {
            Next,
            isEquipmentConnected,
            documentation,
            Calibrate,
            end,
            choice,
            testLora
        }
    }


    private var multiPointCalibrationSteps: ArrayList<MultiPointCalibrationStep>? = null
    private var numberOfReadings = 0
    private var consecutiveValues: java.util.ArrayList<Int>? = null

    /**
     * Backing fields for the InstallationGuideURL interface. installationGuideURL stays null until
     * its setter is called, and until then the documentation step hides its button.
     */
    private var installationGuideURL : String? = null
    private var polyConnectSupportURL : String? = null
    override fun getInstallationGuideURL() = installationGuideURL
    override fun setInstallationGuideURL(value: String?) { installationGuideURL = value }
    override fun getPolyConnectSupportURL() = polyConnectSupportURL
    override fun setPolyConnectSupportURL(value: String?) { polyConnectSupportURL = value }

    /**
     * Runs on the main thread. Events are ignored while the activity is not resumed and for other
     * products, so replies that arrive after onPause do not advance step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onProductEvent(event: ProductEvent)
    {
        if(!isResumed) {
            return
        }

        if(event.product == null || event.product != device) {
            return
        }

        when(event.type) {
            // connection lost
            ProductEvent.ERROR_COM -> {
                // Connection lost: the spinner stops, and mWarningTold limits the message to once
                // per activity instance. On the test step the loss counts as a timeout, so Retry
                // appears after the redraw.
                SoundPlayer.getInstance().playSound(false)
                showBusy(false)
                if (!mWarningTold) {
                    App.getInstance().infoManager.showMessage(
                        mThisActivity,
                        R.string.connectperdue
                    )
                    mWarningTold = true
                }

                when (calibrationSteps!![step].action) {
                    CalibrationStep.Action.Calibrate -> {
                    }
                    CalibrationStep.Action.testLora -> {
                        testResult = "timeout"
                    }
                    else -> {}
                }

                updateUI()
            }

            ProductEvent.DEVICE_IDENTIFIED -> {
                onProductIdentification(device);
            }

            // A configuration write finished. The first write follows the connection check: the
            // working copy is copied onto the device object, and step jumps to the chosen answer's
            // nextIndex. For example, yes (selectedRow 0) goes to index 2.
            ProductEvent.DEVICE_WRITTEN -> {
                showBusy(false)


                if (isFirstStatus) {
                    isFirstStatus = false

                    localDeviceCacheCopy?.copyFieldsTo(device)

                    with(calibrationSteps?.get(step)?.actionParameters) {
                        with(this?.getJSONArray("responses")) {
                            if (this != null) {
                                step = (this.get(selectedRow) as JSONObject).getInt("nextIndex")
                            }
                        }
                    }
                    updateUI()
                } else {
                    // Later writes check the offset the device reports. Beyond 100 either way (for
                    // example -150) the faulty-probe dialog opens. Otherwise the flow leaves on an
                    // end step or moves one step on.
                    if(Math.abs(event.body.getInt("calibrationResultOffset")) > 100) {
                        showFaultyProbePopup()
                    } else if (calibrationSteps!![step]?.action == CalibrationStep.Action.end) {
                        showBusy(false)
                        presentMainView()
                    } else {
                        step++
                        updateUI()
                    }
                }
            }

            // Device data refreshed, such as the reply to setupRead after answering yes.
            ProductEvent.DEVICE_UPDATED -> {

                when(calibrationSteps?.get(step)?.action) {
                    CalibrationStep.Action.isEquipmentConnected -> {
                        // On the first status, a controller with an available update must be
                        // updated first, and the popup's callback performs the same nextIndex
                        // jump. Without an update, the working copy is written and the reply
                        // returns as DEVICE_WRITTEN.
                        if (isFirstStatus) {
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(
                                    device,
                                    Runnable {

                                        with(calibrationSteps?.get(step)?.actionParameters) {
                                            with(this?.getJSONArray("responses")) {
                                                if (this != null) {
                                                    step = (this.get(selectedRow) as JSONObject).getInt("nextIndex")
                                                }
                                            }
                                        }

                                        updateUI()
                                    })
                            } else {
                                device.writeConfiguration(localDeviceCacheCopy, null)
                            }
                        } else {
                            // Later statuses jump straight to the answer's nextIndex without
                            // writing the configuration.
                            showBusy(false)

                            with(calibrationSteps?.get(step)?.actionParameters) {
                                with(this?.getJSONArray("responses")) {
                                    if (this != null) {
                                        step = (this.get(selectedRow) as JSONObject).getInt("nextIndex")
                                    }
                                }
                            }
                            updateUI()
                        }
                    }
                    CalibrationStep.Action.testLora -> {
                        // The paired flag in the event body decides the result. Both outcomes stop
                        // the spinner and redraw, so the button shows Next or Retry.
                        val paired = event.body.getBoolean("paired")

                        if(paired) {
                            SoundPlayer.getInstance().playSound(true)

                            testResult = "success"

                            // The last radio communication time is stamped only outside the
                            // installation flow.
                            if (!fromInstallation) {
                                device.communicationData.lastRadioCommunication =
                                    WFBLUtils.getTimeRepresentation()
                            }
                            showBusy(false)
                            updateUI()
                        } else {
                            SoundPlayer.getInstance().playSound(false)

                            testResult = "timeout"

                            showBusy(false)
                            updateUI()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must acknowledge it. Done moves one step on, as
     * an accepted calibration would.
     */
    private fun showFaultyProbePopup() {
        val builder = AlertDialog.Builder(mThisActivity)
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle))
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription))
        builder.setCancelable(false)
        builder
            .setPositiveButton(R.string.done) { dialog, which ->
                step++
                updateUI()
            }

        val dialog = builder.show()
        // The dialog's button exists only after show, so its color is set afterwards.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(
            ContextCompat.getColor(
                mThisActivity,
                R.color.primary
            )
        )
    }

    /**
     * Replaces the whole task with the main view, so back does not return into this flow.
     */
    private fun presentMainView() {
        val mainViewHome =
            App.getMainViewIntent(mThisActivity)
        mainViewHome.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainViewHome)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        finish()
    }

    /**
     * During a BLUETOOTH_SCAN on the connection or Calibrate step, the main button is enabled only
     * while the device is reachable over Bluetooth with a known device object. Scans on other
     * steps leave the button as updateUI set it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public override fun onBluetoothEvent(event: BluetoothEvent)
    {
        super.onBluetoothEvent(event)
        if(!isResumed) {
            return
        }
        if(event.product != device) {
            return
        }

        var visible = false
        if(event.type == BluetoothEvent.BLUETOOTH_SCAN)
        {
            when (calibrationSteps!![step]?.action) {
                CalibrationStep.Action.isEquipmentConnected -> { }
                CalibrationStep.Action.Calibrate -> { }
                else -> { return }
            }


            visible = device.communicationData.isByBluetooth &&
                        device.communicationData.bluetoothDevice != null
            enableView(button, visible)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful firmware update sets isFirstStatus again, so the next device status goes
        // through the first-status path, and step moves on by one.
        if(requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                isFirstStatus = true
                step++
                updateUI()
            }
        } else if(requestCode == RETURN_FROM_CMD) {
            // nothing to do
            handleFaultyProbeEnd()
        }
    }

    /**
     * In the installation flow, leaving this screen also removes the pool sensor from the pool,
     * after the base class has handled the back press.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        if(connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.poolSensor)
        }
    }

    /**
     * Called by the answer rows with their position. On the connection step, yes (0) reads the
     * device and waits for DEVICE_UPDATED, while no (1) jumps straight to its nextIndex, 1, the
     * documentation step. On a choice step, 0 adds pH, 1 adds chlorine and 2 skips, and each then
     * advances one step.
     */
    fun handleAnswerClick(position:Int) {
        when (calibrationSteps!![step]?.action) {
            CalibrationStep.Action.isEquipmentConnected -> {
                // Stored before the read so the later event handlers can pick the matching
                // response.
                selectedRow = position

                when (position) {
                    0 -> {
                        showBusy(true)
                        device.setupRead()
                    }
                    1 -> {
                        with(calibrationSteps!![step]?.actionParameters) {
                            with(this?.getJSONArray("responses")) {
                                val indexItem = this?.get(position)

                                if(indexItem is JSONObject) {
                                    step = indexItem.getInt("nextIndex")
                                    updateUI()
                                }
                            }
                        }
                        return
                    }


                }
            }
            CalibrationStep.Action.choice -> {
                when (position) {
                    0 -> {
                        // The channel comes from the response entry at selectedRow. After
                        // answering yes (selectedRow 0), output 1's step gives channel 0 and
                        // output 2's step gives 1.
                        with(calibrationSteps!![step]?.actionParameters) {
                            with(this?.getJSONArray("responses")) {
                                if (this != null) {
                                    val indexItem = this.get(selectedRow)
                                    setDefaultPHConfig((indexItem as JSONObject).getInt("channel"))
                                }
                            }
                        }
                        step++
                        updateUI()
                    }

                    1 -> {
                        with(calibrationSteps!![step]?.actionParameters) {
                            with(this?.getJSONArray("responses")) {
                                if (this != null) {
                                    val indexItem = this.get(selectedRow)
                                    setDefaultChlorineConfig((indexItem as JSONObject).getInt("channel"))
                                }
                            }
                        }
                        step++
                        updateUI()
                    }

                    // Ignoring adds no sensor and only resets calibrationType.
                    2 -> {
                        calibrationType = 0
                        step++
                        updateUI()
                    }
                }

            }
            else -> {}
        }
    }

    private fun handleFaultyProbeEnd() {

    }

    /**
     * Holds a single answer section. update forces a full rebind because the row count and labels
     * depend on the current step.
     */
    private inner class StepByStepEmecBoardRecyclerViewAdapter(var activity: StepByStepEmecBoardSetupActivity) :
        SectionedRecyclerViewAdapter() {

        init {
            addSection(
                "1",
                AnswersSection(activity, 0)
            )
        }

        fun update() {
            notifyDataSetChanged()
        }

    }


    /**
     * Reads the activity's step on every count and bind, so the rows match whichever step updateUI
     * last drew.
     */
    data class AnswersSection (var activity: StepByStepEmecBoardSetupActivity, var index:Int) : Section(R.layout.step_by_step_button_listitem) {

        /**
         * Two rows for yes/no, three for pH/chlorine/ignore, and none for any other action, which
         * leaves the list empty.
         */
        override fun getContentItemsTotal(): Int {
            when (activity.calibrationSteps!![activity.step]?.action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                    return 2
                }
                CalibrationStep.Action.choice -> {
                    return 3
                }
                else -> {
                    return 0
                }
            }
        }

        inner class AnswersViewHolder (view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: Button = view.findViewById<Button>(R.id.button)
        }

        /**
         * Labels follow the row position, and each click sends that same position to
         * handleAnswerClick, which maps it to the response entries in the same order.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val buttonHolder = holder as AnswersViewHolder
            when (activity.calibrationSteps!![activity.step]?.action) {
                CalibrationStep.Action.isEquipmentConnected -> {
                    if(position == 0) {
                        buttonHolder.tvTitle.text = activity.getString(R.string.yes)
                    } else if(position == 1) {
                        buttonHolder.tvTitle.text = activity.getString(R.string.no)
                    }
                }
                CalibrationStep.Action.choice -> {
                    if(position == 0) {
                        buttonHolder.tvTitle.text = activity.getString(R.string.pH)
                    } else if(position == 1) {
                        buttonHolder.tvTitle.text = activity.getString(R.string.chlorine)
                    } else if(position == 2) {
                        buttonHolder.tvTitle.text = activity.getString(R.string.ignore)
                    }
                }
                else -> {}
            }

            val section = this
            buttonHolder.tvTitle.setOnClickListener {
                section.activity.handleAnswerClick(position)
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return AnswersViewHolder(view)
        }

        /**
         * Every row uses the same button layout, so there is one view type.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }
    }

    companion object {
        /**
         * Request code compared in onActivityResult.
         */
        private val RETURN_FROM_CMD = 1
        /**
         * Fades v out, runs runnable when the fade-out ends, then fades v in, so content changes
         * happen while the view is faded. With a null view no animation starts and runnable never
         * runs.
         */
        fun animatedChange(
            c: Context?,
            v: View?,
            runnable: Runnable
        ) {
            val animOut =
                AnimationUtils.loadAnimation(c, R.anim.fade_out)
            val animIn =
                AnimationUtils.loadAnimation(c, R.anim.fade_in)
            animOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    runnable.run()
                    animIn.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(animation: Animation) {}
                        override fun onAnimationRepeat(animation: Animation) {}
                        override fun onAnimationStart(animation: Animation) {}
                    })
                    v?.startAnimation(animIn)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            v?.startAnimation(animOut)
        }
    }
}
