/*
 * Walks a user through a wizard on a pool analyzer reached over Bluetooth: calibrating a pH probe
 * at one or two buffer points, capturing three reference pressures from the sensor on input 3,
 * choosing what is wired to input 3 during installation, and running a pairing test with the
 * pool's gateway. Each screen is a PoolGuardSetupStep held in currentStep. The bottom button's
 * listener, answer clicks from AnswersSection and ProductEvent callbacks replace currentStep and
 * call updateUI, which repaints the title, image, answer list and button from it. Input settings
 * are staged in localDeviceCacheCopy and copied into the device cache before setupWrite or before
 * handing off to another screen. Device requests such as setupRead, sensorPreFeed, readSensorValue
 * and calibrate report back only through ProductEvent, so the step that is current when an event
 * arrives decides what happens next.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also holds the installation guide and support links through the four accessors at the end; the
 * guide link decides whether the documentation button shows on the powerOffAndConnectTheEquipment
 * step.
 */
public class StepByStepPoolGuardSetupActivity extends WFBLActivity implements InstallationGuideURL{

    /**
     * The int values match the row positions of the chooseCalibrationType answer list (0 pH probe,
     * 1 pressure sensor, 2 both), so a clicked position converts straight into a constant.
     */
    public enum SensorToCalibrate {
        undefined (-1),
        ph(0),
        pressure(1),
        both(2);

        int intValue;

        SensorToCalibrate(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Linear scan over the constants; any int that matches none, such as 5, gives undefined
         * rather than null.
         */
        public static SensorToCalibrate fromIntValue(int intValue) {
            for (SensorToCalibrate type : SensorToCalibrate.values()) {
                if (type.intValue == intValue)
                    return type;
            }
            return undefined;
        }
    }

    /**
     * Allowed distance, in raw units, between a stable reading and the buffer target during
     * multi-point calibration: for the 700 target the reading must lie in 550..850, for 1000 in
     * 850..1150; outside it the wrong-solution warning is shown.
     */
    private static final int PH_MARGIN = 150;
    private static int WATERAIR_PH7_MARGIN = 50;
    /**
     * Set from the chooseCalibrationType answer, or forced to ph when input 3 is not a pressure
     * sensor; stays null on the installation and back-into-operation paths. It decides the branch
     * taken after stopFiltering, putYourFilteringSystemBackIntoOperation and
     * congratulationsCalibrationSucceeded.
     */
    private SensorToCalibrate sensorToCalibrateSelected;
    /**
     * Created in onResume and nulled in onPause; every delayed sensor read is posted through it,
     * and the null checks before posting mean reads requested by events that arrive while paused
     * are dropped.
     */
    private Handler readHandler;
    /**
     * The screen being shown; read by updateUI, the button listener, handleAnwerClick,
     * onProductEvent and AnswersSection to decide labels and transitions.
     */
    private PoolGuardSetupStep currentStep;

    private static int WATERAIR_PH10_MINIMAL_MARGIN = 253;
    private static int WATERAIR_PH10_MAXIMAL_MARGIN = 321;

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    
    /**
     * Saved in onSaveInstanceState under the same key that onCreate reads back.
     */
    private String deviceSerialNumber; // to retrieve the device if the Activity is recreated
    /**
     * Looked up in DataManager by serial number; onCreate finishes the activity when the lookup
     * yields null.
     */
    public Product device;

    private StepByStepPoolGuardSetupRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Pairing test state: empty before a test, "success" or "timeout" afterwards. updateUI starts
     * a test when on isTestLora with the empty value, and uses the other two to pick the title and
     * the Next or Retry button.
     */
    private String testResult = "";
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availableAuxiliaryTypes = new ArrayList<>();
    private ArrayList<Input.SensorType> availableFlowswitchTypes = new ArrayList<>();
    /**
     * Ordered buffer points for multi-point pH calibration; multiPointCalibrationStep indexes into
     * it.
     */
    private ArrayList<MultiPointCalibrationStep> multiPointCalibrationSteps;
    /**
     * True when the wizard runs as part of installation: it starts at isEquipmentConnected,
     * continues to the input 3 sensor questions and the gateway test, and back navigation removes
     * the pool sensor.
     */
    private Boolean fromInstallation = false;
    /**
     * True when the wizard only puts the analyzer back into operation: it starts at
     * openTheFrontHoodOfYourAnalyzer and ends with a back-into-operation message.
     */
    private Boolean backIntoOperation = false;
    /**
     * Position in device.inputsData.mInputs of the input being pH-calibrated; the pressure steps
     * use input 3 directly instead.
     */
    private int inputIndex;
    private Input input;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Calculated value read with the discharge valve closed (highValueReading); stored as
     * maximalPressure by setPressureValues.
     */
    private double maximalPressureValue;
    /**
     * Calculated value read after reopening the discharge valve (fluctuationValueReading); stored
     * as nominalPressure.
     */
    private double nominalPressureValue;
    /**
     * Offset from the last calibration write, taken from the DEVICE_WRITTEN body; null until the
     * first calibration of this activity, which isProbeFaulty treats as not faulty.
     */
    private Integer calibrationOffset;
    /**
     * Reads taken since the window was last reset; when it reaches 120 without a stable window,
     * the pre-feed is stopped and the calibration is reported unstable.
     */
    private int numberOfReadings;
    /**
     * Sliding window of the most recent raw pH readings, capped at 20; its size is also used as a
     * marker, since exactly 20 means a stable window led to a calibrate request.
     */
    private ArrayList<Integer> consecutiveValues;
    /**
     * 0 while calibrating at pH 7.01, raised to 1 after that point succeeds; only meaningful when
     * calibrationType is 2.
     */
    private int multiPointCalibrationStep = 0;
    private CurvesView curvesView;
    private double staticPressureValue;
    /**
     * Set to 2 by the first calibrationChoice answer and to 0 by the ignore answer; it also
     * selects the congratulations title and whether calibration parameters include step fields.
     */
    private int calibrationType = 0; //0 for single point, 2 for multi-point
    /**
     * Staging copy of the device cache: default and chosen input settings are written here and
     * reach the cache only through copyFieldsTo.
     */
    private Product localDeviceCacheCopy;
    private int lastCalibrationValue = Integer.MAX_VALUE;
    public String installationGuideURL;
    public String polyConnectSupportURL;

    /**
     * Restores or reads the launch parameters, prepares the staging copy, picks the entry step and
     * wires the button, toolbar and answer list; updateUI itself runs in onResume.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_step_by_step_pool_guard_setup);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        imageView = (ImageView) findViewById(R.id.imageView);
        button = (Button) findViewById(R.id.button);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        //Retrieve device and featureStep if it exists
        if (bundle != null) { // means the activity is recreated
            // Recreation path: reads the keys that onSaveInstanceState wrote.
            deviceSerialNumber = bundle.getString("deviceSerialNumber");
            // A null or empty serial leaves device at its field value, which is null on a fresh
            // instance, so the activity then finishes.
            device = (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) ? DataManager.getInstance().getDevice(deviceSerialNumber) : device;
            if (device == null) {
                finish();
                return;
            }
            int inputIndex = bundle.getInt("inputIndex", -1);
            // The default of -1 fails this check, so a missing index also ends the activity.
            if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                this.inputIndex = inputIndex;
                this.input = device.inputsData.mInputs[this.inputIndex];
            }
            else {
                finish();
            }
            fromInstallation = bundle.getBoolean("fromInstallation");
            featureSteps = bundle.getParcelableArrayList("featureSteps");
            // calibrationType is only restored here; a first launch keeps its initial 0.
            calibrationType = bundle.getInt("calibrationType");
            backIntoOperation = bundle.getBoolean("backIntoOperation");
        } else {// 1st time the activity is created
            // First launch: the same parameters come from the intent extras instead of the bundle.
            if (getIntent()!=null && getIntent().getExtras() != null ) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

                device = (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) ? DataManager.getInstance().getDevice(deviceSerialNumber) : device;
                if (device == null) {
                    finish();
                    return;
                }
                int inputIndex = getIntent().getIntExtra("inputIndex", -1);
                if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {
                    this.inputIndex = inputIndex;
                    this.input = device.inputsData.mInputs[this.inputIndex];
                }
                else {
                    finish();
                }
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
                backIntoOperation = getIntent().getBooleanExtra("backIntoOperation", false);
            }
        }

        availableFlowswitchTypes = new ArrayList<>();
        availableFlowswitchTypes.add(Input.SensorType.flowswitch_NO);
        availableFlowswitchTypes.add(Input.SensorType.flowswitch_NC);

        // Each point is index, raw target and label; with the x/100.0 function that
        // setInputDefault gives the pH input, raw 700 displays as 7.00 and 1000 as 10.00.
        multiPointCalibrationSteps = new ArrayList<>();
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(0, 700, "7.01"));
        multiPointCalibrationSteps.add(new MultiPointCalibrationStep(1, 1000, "10.01"));

        // Staged input settings go into this clone; they reach the device cache only when
        // copyFieldsTo is called before a write or hand-off.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        // Inputs 0 to 2 get their fixed settings in the staging copy each time onCreate runs.
        setInputDefault();

        // When the guide link request completes, the screen is repainted only on the documentation
        // step, the only step whose button depends on installationGuideURL.
        NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(), new Runnable() {
            @Override
            public void run() {
                if (currentStep.type == PoolGuardSetupStep.Type.powerOffAndConnectTheEquipment) {
                    updateUI();
                }
            }
        }, null);

        // Entry step: installation asks whether everything is connected; back into operation
        // starts at the hood; otherwise, when input 3 is a pressure sensor the user picks which
        // sensor to calibrate, else pH is selected and the phone must be near the analyzer.
        if (fromInstallation) {
            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheProbesAndSensorsToYourPoolGuard), R.drawable.lrpg_did_you_plug_all_sensors);
        }
        else {
            if (backIntoOperation) {
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openTheFrontHoodOfYourAnalyzer, getString(R.string.openTheFrontHoodOfYourAnalyzer), R.drawable.open_the_front_hood);
            }
            else {
                if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.chooseCalibrationType, getString(R.string.whichSensorDoYouWantToCalibrate), 0);
                } else {
                    sensorToCalibrateSelected = SensorToCalibrate.ph;
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                }
            }
        }

        recyclerViewAdapter = new StepByStepPoolGuardSetupRecyclerViewAdapter((StepByStepPoolGuardSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Maps each step to the next one. Steps that need the device (connect, pressure readings,
        // dipping the probe) only issue a request here; the transition happens later in
        // onProductEvent.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentStep.type) {
                    case keepDeviceCloseToThePoolGuard:
                        onClickConnect(button);
                        break;
                    case powerOffAndConnectTheEquipment:
                        // Opens the guide in a browser and stays on the same step.
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Uri uri = Uri.parse(installationGuideURL);
                            // Créer une intention d'action VIEW et la lancer
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);

                            startActivity(launchBrowser);
                        }
                        break;
                    case extractPhProbe:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.calibrationChoice, getString(R.string.whatTypeOfCalibrationDoYouWantToPerform), 0);
                        updateUI();
                        break;
                    case putThePhProbeBackIntoItsHolder:
                        // During installation, after the pH probe is back in place the wizard
                        // moves on to choosing what is connected to input 1.
                        if (fromInstallation) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isAddSensor, getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"), R.drawable.lrpg_in1_flow_sensor);
                        }
                        else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperation, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                        }
                        updateUI();
                        break;
                    case stopFiltering:
                        // A pressure-only calibration outside installation skips the pH probe
                        // steps and goes straight to the pressure reference sequence.
                        if (!fromInstallation && sensorToCalibrateSelected == SensorToCalibrate.pressure) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValues), R.drawable.determine_the_reference_pressure);
                        }
                        else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.extractPhProbe, getString(R.string.extractThePhProbeFromItsHolder), R.drawable.extract_ph_probe);
                        }
                        updateUI();
                        break;
                    case pressureReferenceValueStart:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isYourFilterClean, getString(R.string.isYourFilterClean), R.drawable.is_your_filter_clean);
                        updateUI();
                        break;
                    // Starts a read of input 3; the captured value is handled in the
                    // DEVICE_UPDATED branch for these three steps.
                    case lowValueReading:
                    case highValueReading:
                    case fluctuationValueReading:
                        readInputValue();
                        break;
                    case putBackIntoOperation:
                        // Same branching as a fresh calibration start in onCreate, now that the
                        // analyzer is back in operation.
                        if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.chooseCalibrationType, getString(R.string.whichSensorDoYouWantToCalibrate), 0);
                        }
                        else {
                            sensorToCalibrateSelected = SensorToCalibrate.ph;
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                        }
                        updateUI();
                        break;
                    case openThePhSolutionSachet:
                        // Label and image follow the current buffer point; the image is picked by
                        // comparing its label with "7.01".
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.dipTheProbeInThePhSolutionSachet, getString(R.string.dipTheProbeInThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.put_probe_into_ph7_sachet : R.drawable.put_probe_into_ph10_sachet);
                        updateUI();
                        break;
                    case dipTheProbeInThePhSolutionSachet:
                        onClickCalibrate(button);
                        break;
                    case congratulationsCalibrationSucceeded:
                        // Installation continues with the input 1 question; back into operation
                        // delegates to handlePoolSensorBackIntoOperation; otherwise a pressure or
                        // both calibration pushes the derived thresholds, and a pH-only one just
                        // closes the screen.
                        if (fromInstallation) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isAddSensor, getString(R.string.whichSensorDoYouWantToConnectToInputX, "1 (IN1)"), R.drawable.lrpg_in1_flow_sensor);
                            updateUI();
                        }
                        else if (backIntoOperation) {
                            handlePoolSensorBackIntoOperation();
                        }
                        else {
                            if (sensorToCalibrateSelected == SensorToCalibrate.pressure || sensorToCalibrateSelected == SensorToCalibrate.both) {
                                // The setupWrite issued after the server update produces a
                                // DEVICE_WRITTEN event, handled while this step is current by
                                // reporting the data sent and opening the main view.
                                updateAfterCalibrate();
                            }
                            else {
                                finish();
                            }

                        }
                        break;
                    case isAddSensor:
                        break;
                    case isCloseToModule:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrpg_lora_test);
                        updateUI();
                        break;
                    // On success the button reads Next; on timeout it reads Retry and pairing is
                    // re-sent; before any result the button is hidden.
                    case isTestLora:
                        if (testResult.equals("success")) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.device_close_to_lrpg);
                            updateUI();
                        }
                        else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    case congratulationsTestSucceeded:
                        // Commits the staged settings, then restarts StartSetupActivity in a
                        // cleared task with the same serial, installation flag and feature steps.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                        break;
                    case putYourFilteringSystemBackIntoOperation:
                        // During installation the staged settings are committed and written to the
                        // device here.
                        if (fromInstallation) {
                            showBusy(true);
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            device.setupWrite();
                        }
                        else if (sensorToCalibrateSelected == SensorToCalibrate.both) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValues), R.drawable.determine_the_reference_pressure);
                            updateUI();
                        }
                        else if (backIntoOperation) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.congratulations);
                            updateUI();
                        }
                        else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(calibrationType == 0 ? R.string.congratulations : R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations);
                            updateUI();
                        }
                        break;
                    // Pressure references are captured in the order static (discharge valve open,
                    // filtering stopped), maximal (filtering on, discharge valve closed), then
                    // nominal (discharge valve reopened).
                    case putYourFilteringSystemBackIntoOperationForPressure:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve), R.drawable.close_the_discharge_valve);
                        updateUI();
                        break;
                    case cleanYourFilter:
                    case stopFilteringForPressure:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open);
                        updateUI();
                        break;
                    case openSuctionValve:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.lowValueReading, getString(R.string.openTheDischargeValve), R.drawable.open_discharge_valve);
                        updateUI();
                        break;
                    case putYourFilteringSystemBackIntoOperationEnd:
                        // Without a gateway there is nothing to pair with, so the radio test is
                        // skipped and setup resumes at StartSetupActivity.
                        if (connectedPool.getGateway() == null) {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                            Intent intent2 = new Intent(mThisActivity, StartSetupActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent2.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent2.putExtra("fromInstallation", fromInstallation);
                            intent2.putExtra("featureSteps", featureSteps);
                            startActivity(intent2);
                            finish();
                        }
                        else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpg);
                            updateUI();
                        }
                        break;
                    case openTheFrontHoodOfYourAnalyzer:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.connectTheConnectorsOfThePHAndRedoxProbes, getString(R.string.connectTheConnectorsOfThePHAndORPProbes), R.drawable.connect_the_probes_connectors);
                        updateUI();
                        break;
                    case connectTheConnectorsOfThePHAndRedoxProbes:
                        // A full wintering adds an extra step asking to reconnect the power supply
                        // before putting the analyzer back into operation.
                        if (device.generalData.getWinteringType() == GeneralData.WinteringType.full) {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.plugYourAnalyzerBeforeBackIntoOperation, getString(R.string.closeTheFrontHoodOfYourAnalyzer), R.drawable.close_the_front_hood);
                        }
                        else {
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putBackIntoOperation, getString(R.string.closeTheFrontHoodOfYourAnalyzer), R.drawable.close_the_front_hood);

                        }
                        updateUI();
                        break;
                    case plugYourAnalyzerBeforeBackIntoOperation:
                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putBackIntoOperation, getString(R.string.connectThePowerSupplyFromYourAnalyzer), R.drawable.unplug);
                        updateUI();
                        break;
                    default:
                        break;
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = (CurvesView)findViewById(R.id.blueCurves);

        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initGUID();

        /*
        Values tracking
         */
        numberOfReadings = 0;
        consecutiveValues = new ArrayList<>();
    }


    /**
     * Shows progress and requests an input 3 reading. When the Bluetooth link is already up and
     * this is not the low reading, the value is read directly; otherwise a pre-feed is started
     * first, whose start event schedules the read after the reported delay. With no handler,
     * nothing is posted.
     */
    private void readInputValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, mThisActivity.getString(R.string.readingInProgress));
        if (BleManager.getInstance().isConnected() && currentStep.type != PoolGuardSetupStep.Type.lowValueReading) {
            if (readHandler != null) {
                readHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        device.readSensorValue(3);
                    }
                });
            }
        }
        else {
            device.sensorPreFeed(3, true);
        }
    }

    /**
     * Keys match those read in onCreate; currentStep, multiPointCalibrationStep and the captured
     * pressures are not saved, so a recreated activity restarts at its entry step.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        outState.putInt("calibrationType", calibrationType);
        outState.putBoolean("backIntoOperation", backIntoOperation);
    }

    /**
     * Sets the header to the calibration title; updateUI replaces it with the setup title when
     * fromInstallation is true.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    /**
     * The handler is recreated before updateUI so events after resuming can schedule reads;
     * updateUI may also start the pairing test or a pressure read for the current step.
     */
    @Override
    public void onResume() {
        super.onResume();
        readHandler = new Handler();
        showBusy(false);
        updateUI();
        ensureBleIsAvailable();
    }

    /**
     * Drops every pending delayed read, then nulls the handler so events arriving while paused
     * schedule nothing.
     */
    @Override
    protected void onPause() {
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    /**
     * Repaints the screen from currentStep, then starts any work that entering the step requires.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        if (fromInstallation) {
            mEnteteTextView.setText(getString(R.string.setup));
        }

        // Each view fades out, is updated when the fade-out ends, and fades back in, so the title,
        // image and list read currentStep as it is at that later moment.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // Test outcomes override the step title: success or failure text instead of the
                // in-progress title.
                if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("success")) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                }
                else if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("timeout"))
                    titleTextView.setText(getString(R.string.testFailed));
                else
                    titleTextView.setText(currentStep.title);
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // An image of 0 means the step has none, and the view is hidden to give the space
                // to the text and answers; otherwise the bitmap is decoded at the view's current
                // size.
                if (currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // Button label, visibility and enabled state per step; question steps hide it because
        // their answers are shown as list rows instead.
        switch (currentStep.type) {
            case dipTheProbeInThePhSolutionSachet:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.calibrate);
                break;
            case powerOffAndConnectTheEquipment:
                button.setText(getString(R.string.documentation));
                if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                } else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                }
                break;
            case keepDeviceCloseToThePoolGuard:
                button.setVisibility(View.VISIBLE);
                // Connect is enabled only once the device is known to be reachable by Bluetooth
                // with a discovered device; onBluetoothEvent re-evaluates this on each scan.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.connect);
                break;
            case isTestLora:
                if (testResult.equals("success")) {
                    enableView(button,true);
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                }
                else if (testResult.equals("timeout")) {
                    enableView(button,true);
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                }
                else {
                    button.setVisibility(View.GONE);
                }
                break;
            case isAddSensor:
            case isProvidedSensor:
            case isSenseFlowswitch:
            case isEquipmentConnected:
            case isYourFilterClean:
            case pressureReferenceValueReading:
            case calibrationChoice:
            case chooseCalibrationType:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            default:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(getString(R.string.next));
                break;
        }

        // Side effects of entering a step: isTestLora with no result starts pairing, and
        // pressureReferenceValueReading starts an input 3 read. Because onResume calls updateUI,
        // returning to the screen on these steps triggers them again.
        if (currentStep.type == PoolGuardSetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
        else if (currentStep.type == PoolGuardSetupStep.Type.pressureReferenceValueReading) {
            onClickReadPressure(null);
        }
    }
    /**
     * The configuration read completes as DEVICE_UPDATED while on keepDeviceCloseToThePoolGuard,
     * which leads to stopFiltering.
     */
    public void onClickConnect(View view) {
        showBusy(true);
        device.setupRead();
    }

    /**
     * Starts calibration of the current point. The reading window is emptied first, which the
     * DEVICE_RESET handler relies on to tell this erase from the faulty-probe erase.
     */
    public void onClickCalibrate(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, mThisActivity.getString(R.string.calibrationInProgress));
        numberOfReadings = 0;
        consecutiveValues.clear();

        // Single point, or the first multi-point step, erases the stored calibration; its
        // DEVICE_RESET event then starts the pre-feed. A later point, for example the 10.01 step
        // with index 1, keeps the earlier point and goes straight to the pre-feed.
        if (calibrationType != 2 || multiPointCalibrationSteps.get(multiPointCalibrationStep).index == 0) {
            JSONObject calibrationParameters = new JSONObject();
            try {
                calibrationParameters.put("inputIndex", inputIndex);
                if (calibrationType == 2) {
                    calibrationParameters.put("numberOfSteps", multiPointCalibrationSteps.size());
                    calibrationParameters.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Erase input calibration and start calibration process
            device.eraseSensorCalibration(calibrationParameters);
        }
        else {
            device.sensorPreFeed(inputIndex, true);
        }
    }

    /**
     * Shows progress and starts a pre-feed on input 3; the reading follows the same start/read
     * events as readInputValue.
     */
    public void onClickReadPressure(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, mThisActivity.getString(R.string.readingInProgress));
        device.sensorPreFeed(3, true);
    }

    /**
     * Sends an association request naming the gateway's serial; the result comes back as
     * DEVICE_UPDATED with a "paired" flag, or as ERROR_COM, which marks the test as timed out.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation association = new CommandeAssociation();
        association.mbAssociation = true;
        association.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        device.association(association);
    }

    /**
     * Called by AnswersSection with the clicked row position; the meaning of each position per
     * step matches the labels in onBindItemViewHolder.
     */
    public void handleAnwerClick(int answer) {
        switch (currentStep.type) {
            case isSenseFlowswitch:
                if (answer == 0) {
                    // 0 is normally open, 1 normally closed; the settings are then committed and
                    // written, and DEVICE_WRITTEN on this step moves to
                    // putYourFilteringSystemBackIntoOperationEnd.
                    setInputType(3, Input.SensorType.flowswitch_NO);
                }
                else if (answer == 1) {
                    setInputType(3, Input.SensorType.flowswitch_NC);
                }
                showBusy(true);
                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                device.setupWrite();

                break;
            case isProvidedSensor:
                // Yes, the provided sensor, is configured as a normally open flow switch and
                // written at once; No asks for the flow switch type.
                if (answer == 0) {
                    setInputType(3, Input.SensorType.flowswitch_NO);
                    showBusy(true);
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.setupWrite();
                }
                else if (answer == 1) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isSenseFlowswitch, getString(R.string.whatIsTheTypeOfYourFlowSwitch), R.drawable.lrpg_in1_flow_sensor);
                    updateUI();
                }
                break;
            case isAddSensor:
                // 0 flow switch; 1 means none on MTYPE_LRPG_EU and pressure sensor on other types;
                // 2 none. The resulting DEVICE_WRITTEN sends a pressure sensor through the
                // reference steps and other choices to the end.
                if (answer == 0) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isProvidedSensor, getString(R.string.haveYouInstalledTheProvidedSensor), R.drawable.lrpg_in1_flow_sensor);
                    updateUI();
                } else if (answer == 1) {
                        showBusy(true);
                        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU) {
                            setInputType(3, Input.SensorType.undefined);
                        }
                        else {
                            setInputType(3, Input.SensorType.pressureSensor);
                        }
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        device.setupWrite();
                } else if (answer == 2) {
                    showBusy(true);
                    setInputType(3, Input.SensorType.undefined);
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.setupWrite();
                }
                break;
            case isEquipmentConnected:
                if (answer == 0) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                    updateUI();
                } else if (answer == 1) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), R.drawable.lrpg_did_you_plug_all_sensors);
                    updateUI();
                }
                break;
            case isYourFilterClean:
                if (answer == 0) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open);
                    updateUI();
                } else if (answer == 1) {
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.cleanYourFilter, getString(R.string.performAFilterBackwashThenPressNext), R.drawable.perform_backwash);
                    updateUI();
                }
                break;
            case calibrationChoice:
                if (answer == 0) {
                    // 0 is the two-point calibration (7.01 then 10.01); 1 skips calibration and
                    // asks to put the probe back.
                    calibrationType = 2;
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                    updateUI();
                } else if (answer == 1) {
                    calibrationType = 0;
                    currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                    updateUI();
                }
                break;
            case chooseCalibrationType:
                // The row position is the SensorToCalibrate int value: 0 pH, 1 pressure, 2 both.
                sensorToCalibrateSelected = SensorToCalibrate.fromIntValue(answer);
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.keepDeviceCloseToThePoolGuard, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);
                updateUI();
                break;
            default:
                break;
        }
    }

    /**
     * Fixes inputs 0 to 2 in the staging copy as temperature, pH and redox sensors with interval
     * 15. The function turns a raw value into the shown value and the reverse function undoes it:
     * raw 2150 gives 21.50 degrees, and 21.5 gives back 2150.
     */
    private void setInputDefault() {
        localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.thermometer_PT100);
        localDeviceCacheCopy.inputsData.mInputs[0].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.degreeCelsius);
        localDeviceCacheCopy.inputsData.mInputs[0].setFunction("x/100.0");
        localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction("x*100.0");

        localDeviceCacheCopy.inputsData.mInputs[1].setType(Input.SensorType.pHSensor);
        localDeviceCacheCopy.inputsData.mInputs[1].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[1].setUnitType(Input.SensorUnit.pH);
        localDeviceCacheCopy.inputsData.mInputs[1].setFunction("x/100.0");
        localDeviceCacheCopy.inputsData.mInputs[1].setReverseFunction("x*100.0");

        localDeviceCacheCopy.inputsData.mInputs[2].setType(Input.SensorType.redoxSensor);
        localDeviceCacheCopy.inputsData.mInputs[2].setInterval(15);
        localDeviceCacheCopy.inputsData.mInputs[2].setUnitType(Input.SensorUnit.redox);
        localDeviceCacheCopy.inputsData.mInputs[2].setFunction("x");
        localDeviceCacheCopy.inputsData.mInputs[2].setReverseFunction("x");
    }

    /**
     * Configures one input of the staging copy for the chosen type; types other than the two flow
     * switches, the pressure sensor and undefined leave it untouched.
     */
    private void setInputType(int index, Input.SensorType type) {
        // Flow switches pass their raw value through unchanged and are sampled at interval 1;
        // their unit is left as it was.
        if (type == Input.SensorType.flowswitch_NC || type == Input.SensorType.flowswitch_NO) {
            localDeviceCacheCopy.inputsData.mInputs[index].setType(type);
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x");
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x");
        }
        else if (type == Input.SensorType.pressureSensor) {
            localDeviceCacheCopy.inputsData.mInputs[index].setType(Input.SensorType.pressureSensor);
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(1);
            localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(Input.SensorUnit.bar);
            // Raw to bar: raw 1000 gives (1500 - 500) / 1000 = 1.0 bar; the reverse gives (1000 +
            // 500) / 1.5 = 1000.
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("(1.5*x-500.0)/1000.0");
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("(x*1000.0+500.0)/1.5");
        }
        else if (type == Input.SensorType.undefined) {
            localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
        }
    }

    /**
     * Writes the three captured pressures into input 3's pressure alert JSON on the device itself,
     * starting from deviceToReplace's JSON when that is set; nothing is written when any of the
     * three equals Integer.MAX_VALUE, and a JSONException leaves the values already put.
     */
    private void setPressureValues() {
        JSONObject pressureAlertsVariables = device.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        if (deviceToReplace != null) {
            pressureAlertsVariables = deviceToReplace.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
        }
        if (staticPressureValue != Integer.MAX_VALUE && maximalPressureValue != Integer.MAX_VALUE && nominalPressureValue != Integer.MAX_VALUE) {
            try {
                pressureAlertsVariables.put("staticPressure", staticPressureValue);
                pressureAlertsVariables.put("maximalPressure", maximalPressureValue);
                pressureAlertsVariables.put("nominalPressure", nominalPressureValue);
            } catch (JSONException e) {
            }
            device.inputsData.mInputs[3].setPoolPressureAlertsVariablesJson(pressureAlertsVariables);
        }
    }

    /**
     * Derives the pressure thresholds, commits the staging copy, and sends the cache to the
     * server; only after the server accepts does setupWrite run, whose DEVICE_WRITTEN is handled
     * on the congratulations step. Without network the busy state ends with an error popup.
     */
    private void updateAfterCalibrate() {
        showBusy(true);
        if (device != null) {
            setValuesAfterCreate();
            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
        }
        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            @Override
            public void run() {
                device.setupWrite();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Only for MTYPE_LRPG2_EU with a pressure sensor on input 3. The device is first copied over
     * the staging copy so the pressures saved by setPressureValues are used; tolerances default to
     * 5 and 95 percent, pressures to 0.0, and the alert count to 2.
     */
    private void setValuesAfterCreate() {
        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU && device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
            device.copyFieldsTo(localDeviceCacheCopy);
            JSONObject pressureAlertsVariables = localDeviceCacheCopy.inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
            double staticPressureTolerance = pressureAlertsVariables.optDouble("staticPressurePercentageTolerance", 5.0);
            double maximalPressureTolerance = pressureAlertsVariables.optDouble("maximalPressurePercentageTolerance", 95.0);
            double staticPressure = pressureAlertsVariables.optDouble("staticPressure", 0.0);
            double maximalPressure = pressureAlertsVariables.optDouble("maximalPressure", 0.0);
            double nominalPressure = pressureAlertsVariables.optDouble("nominalPressure", 0.0);
            int numberOfValuesBeforeStaticPressureAlert = pressureAlertsVariables.optInt("numberOfValuesBeforeStaticPressureAlert", 2);

            Input pressureInput = localDeviceCacheCopy.inputsData.mInputs[3];
            InputOutputSettings outputSettings = pressureInput.getInputOutputsSettings(0);
            // low threshold placed between static and nominal pressure
            double lowPressureThreshold = staticPressureTolerance / 100.0 * (nominalPressure - staticPressure) + staticPressure;
            outputSettings.setOutputLowRawValue(pressureInput.calculateRawValue(lowPressureThreshold));
            // The high threshold of output setting 0 is maximalPressurePercentageTolerance percent
            // of maximalPressure, with a default of 95. Output setting 3 reuses the low threshold
            // as its high value.
            localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(maximalPressureTolerance / 100.0 * maximalPressure));
            localDeviceCacheCopy.inputsData.mInputs[3].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[3].calculateRawValue(lowPressureThreshold));
            // The static pressure alert count is stored as the input's settling time off.
            localDeviceCacheCopy.inputsData.mInputs[3].setSettlingTimeOff(numberOfValuesBeforeStaticPressureAlert);
        }
    }

    /**
     * Drives the wizard from device results. Events for other products, or arriving while not
     * resumed, are ignored; the reaction to each event type depends on currentStep.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                // A lost link is announced once per mWarningTold; during the pairing test it
                // counts as a timeout so the Retry button appears.
                case ProductEvent.ERROR_COM: { // connection lost
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }
                    if (currentStep.type == PoolGuardSetupStep.Type.isTestLora) {
                        testResult = "timeout";
                    }
                    updateUI();
                    break;
                }
                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
                    break;
                case ProductEvent.DEVICE_WRITTEN: { // data written to the device
                    switch (currentStep.type) {
                        // A calibration write returns its offset; stopping the pre-feed then
                        // yields the final DEVICE_UPDATED in which the outcome is decided.
                        case dipTheProbeInThePhSolutionSachet:
                            calibrationOffset = event.body.getInt("calibrationResultOffset");
                            device.sensorPreFeed(inputIndex, false);
                            break;
                        case congratulationsCalibrationSucceeded:
                            NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    Intent intent = App.getMainViewIntent(mThisActivity);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                            break;
                        // Input 3 has been written during installation: a pressure sensor leads to
                        // the reference pressure sequence, anything else to the final step.
                        case isAddSensor:
                            showBusy(false);
                            if (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor) {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValues), R.drawable.determine_the_reference_pressure);
                            }
                            else {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                            }
                            updateUI();
                            break;
                        case isProvidedSensor:
                        case isSenseFlowswitch:
                            showBusy(false);
                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationEnd, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                            updateUI();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // An erase completed. With a full window of 20 this is the erase that follows a
                // faulty offset, so the faulty probe popup is shown; after onClickCalibrate the
                // window is empty and the pre-feed starts.
                case ProductEvent.DEVICE_RESET: { // sensor calibration erased
                    if (currentStep.type == PoolGuardSetupStep.Type.dipTheProbeInThePhSolutionSachet) {
                        if (consecutiveValues.size() == 20) {
                            showBusy(false);
                            SoundPlayer.getInstance().playSound(false);
                            showFaultyProbePopup();
                        }
                        else {
                            device.sensorPreFeed(inputIndex, true);
                        }
                    }
                    break;
                }
                case ProductEvent.DEVICE_UPDATED: { // device data read
                    switch (currentStep.type) {
                        case dipTheProbeInThePhSolutionSachet:
                            // A body carrying sensorPreFeedStarted is a pre-feed notice: true
                            // means wait the reported delay in seconds (30 becomes 30000 ms)
                            // before the first read; false means the pre-feed has stopped and the
                            // outcome is decided. Other bodies carry a reading.
                            if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                                if (event.body.getBoolean("sensorPreFeedStarted", false) == true) {
                                    if (readHandler != null) readHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            device.readSensorValue(inputIndex);
                                        }
                                    }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                }
                                else {
                                    // A window of 20 means a stable reading led to a calibration
                                    // write; otherwise the 120-read limit ran out and the value is
                                    // reported unstable.
                                    if (consecutiveValues.size() == 20) {
                                        BleManager.getInstance().endConnection();
                                        // An offset beyond 100 in size erases the calibration
                                        // again; the DEVICE_RESET that follows shows the faulty
                                        // probe popup.
                                        if (isProbeFaulty(calibrationOffset)) {

                                            JSONObject calibrationParameters = new JSONObject();
                                            try {
                                                calibrationParameters.put("inputIndex", inputIndex);
                                                if (calibrationType == 2) {
                                                    calibrationParameters.put("numberOfSteps", multiPointCalibrationSteps.size());
                                                    calibrationParameters.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            device.eraseSensorCalibration(calibrationParameters);
                                        }
                                        else {
                                            // Single point, or the last multi-point step,
                                            // completes calibration; otherwise the step index
                                            // advances and the user is asked to open the next
                                            // buffer sachet.
                                            if (calibrationType != 2 || multiPointCalibrationStep == multiPointCalibrationSteps.size() - 1) {
                                                SoundPlayer.getInstance().playSound(true);

                                                if (!fromInstallation) {
                                                    NetworkingModule.INSTANCE.reportInputCalibration(input, null, null);
                                                }
                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                                                        updateUI();
                                                    }
                                                });
                                            }
                                            else {
                                                multiPointCalibrationStep++;
                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                                                        updateUI();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    else {
                                        BleManager.getInstance().endConnection();
                                        showBusy(false);
                                        showUnstableValuePopup();
                                    }
                                }
                            } else {
                                // Integer.MAX_VALUE is treated as no value from the probe: the
                                // window is reset, the link closed and the unplugged popup shown.
                                int readValue = input.getCurrentRawValue();

                                Log.e("Value read", String.valueOf(readValue));

                                if (readValue == Integer.MAX_VALUE) {
                                    numberOfReadings = 0;
                                    consecutiveValues.clear();
                                    BleManager.getInstance().endConnection();
                                    showBusy(false);
                                    showProbeUnpluggedPopup();
                                }
                                else {
                                    // The new reading joins the window and the oldest is dropped
                                    // beyond 20.
                                    consecutiveValues.add(readValue);
                                    numberOfReadings++;
                                    if (consecutiveValues.size() > 20) {
                                        consecutiveValues.remove(0);
                                    }

                                    // Integer.MAX_VALUE marks the extremes as unset until the
                                    // first value of the window is seen.
                                    int smallestValue = Integer.MAX_VALUE;
                                    int highestValue = Integer.MAX_VALUE;
                                    for (int value : consecutiveValues) {
                                        if (smallestValue == Integer.MAX_VALUE || value < smallestValue) smallestValue = value;
                                        if (highestValue == Integer.MAX_VALUE || value > highestValue) highestValue = value;
                                    }
                                    // the last 20 readings must be stable before calibrating
                                    if (consecutiveValues.size() == 20 && Math.abs(highestValue - smallestValue) <= 5) {

                                        JSONObject calibrationParameters = new JSONObject();
                                        try {
                                            calibrationParameters.put("inputIndex", inputIndex);
                                            // A single point targets raw 700; multi-point sends
                                            // the step count, step index and that step's target.
                                            if (calibrationType != 2) {
                                                calibrationParameters.put("value", 700);
                                            }
                                            else {
                                                calibrationParameters.put("numberOfSteps", multiPointCalibrationSteps.size());
                                                calibrationParameters.put("calibrationStep", multiPointCalibrationSteps.get(multiPointCalibrationStep).index);
                                                calibrationParameters.put("value", multiPointCalibrationSteps.get(multiPointCalibrationStep).value);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Example: on the 10.01 step the target is 1000, so a
                                        // stable 820 is below 850 and triggers the wrong-solution
                                        // warning; a single point warns outside 550..850.
                                        if (calibrationType == 2 && (readValue > multiPointCalibrationSteps.get(multiPointCalibrationStep).value + PH_MARGIN || readValue < multiPointCalibrationSteps.get(multiPointCalibrationStep).value - PH_MARGIN)) {
                                            showBusy(false);
                                            showWarningCalibrationValue(calibrationParameters);
                                        } else if (calibrationType != 2 && (readValue > 850 || readValue < 550)) {
                                            showBusy(false);
                                            showWarningCalibrationValue(calibrationParameters);
                                        }
                                        else {
                                            device.calibrate(calibrationParameters);
                                        }
                                    } else if (numberOfReadings < 120) {
                                        if (readHandler != null) readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(inputIndex);
                                            }
                                        }, 500);
                                    }
                                    else {
                                        // Giving up empties the window and stops the pre-feed; the
                                        // false notice that follows then finds fewer than 20
                                        // values and shows the unstable popup.
                                        numberOfReadings = 0;
                                        consecutiveValues.clear();
                                        device.sensorPreFeed(inputIndex, false);
                                    }

                                }
                            }
                            break;
                        // The configuration read completed; when a controller update is available
                        // the user is shown the update popup first, and both paths continue to
                        // stopFiltering.
                        case keepDeviceCloseToThePoolGuard:
                            showBusy(false);
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                        updateUI();
                                    }
                                });
                            } else {
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                updateUI();
                            }
                            break;
                        case isTestLora:
                            // The pairing result: success records the radio contact time outside
                            // installation and moves on; failure sets timeout so the Retry button
                            // appears.
                            if (event.body.getBoolean("paired")) {
                                testResult = "success";
                                showBusy(false);

                                SoundPlayer.getInstance().playSound(true);

                                if (!fromInstallation) {
                                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                }
                                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.lrpg_lora_test);
                                updateUI();
                            }
                            else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                                showBusy(false);
                                updateUI();
                            }
                            break;
                        case lowValueReading:
                        case highValueReading:
                        case fluctuationValueReading:
                            // Pressure readings use the same pre-feed protocol on input 3; a false
                            // notice arrives after the nominal reading has stopped the pre-feed,
                            // so the three values are saved and the wizard moves to its end step.
                            if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                                if (event.body.getBoolean("sensorPreFeedStarted", false) == true) {
                                    if (readHandler != null) {
                                        readHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                device.readSensorValue(3);
                                            }
                                        }, event.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                    }
                                }
                                else {
                                    SoundPlayer.getInstance().playSound(true);
                                    showBusy(false);
                                    setPressureValues();
                                    if (fromInstallation) {
                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpg);
                                    }
                                    else if (backIntoOperation) {
                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.yourXIsBackIntoOperation, Product.getDisplayName(device.manufacturerData.getType())), R.drawable.congratulations);
                                    }
                                    else {
                                        currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.congratulationsCalibrationSucceeded, getString(R.string.congratulationsCalibrationSucceeded), R.drawable.congratulations);
                                    }
                                    updateUI();
                                }
                            }
                            else {
                                // The raw value is converted with input 3's function before being
                                // kept as a reference.
                                int readValue = device.inputsData.mInputs[3].getCurrentRawValue();

                                Log.e("Value read (raw)", String.valueOf(readValue));

                                if (readValue == Integer.MAX_VALUE) {
                                    BleManager.getInstance().endConnection();
                                    showBusy(false);
                                    showProbeUnpluggedPopup();
                                }
                                else {
                                    double calculatedValue = device.inputsData.mInputs[3].getCalculatedValue(readValue);
                                    Log.e("Value read (calculated)", String.valueOf(calculatedValue));
                                    // The current step decides which reference the reading fills
                                    // and which step follows.
                                    switch (currentStep.type) {
                                        case lowValueReading:
                                            staticPressureValue = calculatedValue;
                                            showBusy(false);
                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.putYourFilteringSystemBackIntoOperationForPressure, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                            updateUI();
                                            break;
                                        case highValueReading:
                                            maximalPressureValue = calculatedValue;
                                            showBusy(false);
                                            currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.fluctuationValueReading, getString(R.string.openTheDischargeValve),R.drawable.open_discharge_valve);
                                            updateUI();
                                            break;
                                        case fluctuationValueReading:
                                            nominalPressureValue = calculatedValue;
                                            // Stopping the pre-feed produces the false notice that
                                            // finishes the sequence.
                                            device.sensorPreFeed(3, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Null, meaning no calibration result yet, is not faulty; -120 is faulty, while exactly 100 is
     * not.
     */
    private boolean isProbeFaulty(Integer pointCalibrationOffset) {
        return pointCalibrationOffset != null && Math.abs(pointCalibrationOffset) > 100;
    }

    /**
     * Retry restarts the current buffer point from opening the sachet without changing the step
     * index; Continue sends the prepared calibration parameters anyway.
     */
    private void showWarningCalibrationValue(final JSONObject calibrationParameters) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.itLooksLikeYouAreUsingTheWrongPHSolution));
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBusy(false);
                currentStep = new PoolGuardSetupStep(PoolGuardSetupStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, multiPointCalibrationSteps.get(multiPointCalibrationStep).representation), multiPointCalibrationSteps.get(multiPointCalibrationStep).representation.equals("7.01") ? R.drawable.open_ph7_sachet : R.drawable.open_ph10_sachet);
                updateUI();
            }
        });
        builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                device.calibrate(calibrationParameters);
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Informational only: the dialog just closes and the wizard stays on the dip step, so the
     * calibrate button can start again.
     */
    private void showUnstableValuePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorUnstableValueTitle));
        builder.setMessage(getString(R.string.calibrationErrorUnstableValueDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Shown when a pH or pressure reading comes back as Integer.MAX_VALUE; dismissing it leaves
     * the current step unchanged.
     */
    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }
    
    /**
     * Shown after the erase that follows an offset beyond 100; the wizard stays on the dip step.
     */
    private void showFaultyProbePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorFaultyProbeTitle));
        builder.setMessage(getString(R.string.calibrationErrorFaultyProbeDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Same texts as the probe unplugged dialog, but closing it starts a new input 3 pressure read.
     */
    private void showPressureSensorUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickReadPressure(null);
            }
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * A scan may find the analyzer after the connect step is already shown, so the connect
     * button's enabled state is recomputed for this device.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        if (isResumed && event.product.equals(device)) {

            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                switch (currentStep.type) {
                    case keepDeviceCloseToThePoolGuard:
                        enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fades a view out, applies the change when the fade-out ends, then fades it back in; the
     * change is therefore deferred and sees state as of the end of the fade-out.
     */
    public static void animatedChange(final Context context, final View v, final Runnable runnable) {
        final Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context,
                R.anim.fade_in);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                v.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is RESULT_OK; cancelled or failed results are ignored.
        if (resultCode != -1) {// resultCode : activité non exécutée correctement
            return;
        }
        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            currentStep.type.ordinal();
        }
    }

    /**
     * During installation, leaving the wizard also removes the pool sensor from connectedPool.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (connectedPool != null) {
            if (fromInstallation) {
                connectedPool.removeDevice(connectedPool.getPoolSensor());
            }
        }
    }

    /**
     * The answer rows for question steps; the row count and labels follow activity.currentStep,
     * and a click reports its position to handleAnwerClick.
     */
    static class AnswersSection extends Section {

        int index;
        StepByStepPoolGuardSetupActivity activity;

        public AnswersSection(StepByStepPoolGuardSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        /**
         * Zero rows outside question steps hides the list. The input 3 question shows 2 rows on
         * MTYPE_LRPG_EU, which offers no pressure sensor, and 3 on other types.
         */
        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isProvidedSensor:
                case isSenseFlowswitch:
                case isYourFilterClean:
                case calibrationChoice:
                    return 2;
                case chooseCalibrationType:
                    return 3;
                case isAddSensor:
                    if (activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU) {
                        return 2;
                    }
                    else {
                        return 3;
                    }
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        /**
         * Labels per step and position; the positions must stay aligned with the cases in
         * handleAnwerClick.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AnswersViewHolder answerHolder = (AnswersViewHolder) holder;
            switch (activity.currentStep.type) {
                case isEquipmentConnected:
                case isProvidedSensor:
                case isYourFilterClean:
                    switch (position) {
                        case 0:
                            answerHolder.tvTitle.setText(R.string.yes);
                            break;
                        case 1:
                            answerHolder.tvTitle.setText(R.string.no);
                            break;
                    }
                    break;
                case isSenseFlowswitch:
                    switch (position) {
                        case 0:
                            answerHolder.tvTitle.setText(R.string.normallyOpened);
                            break;
                        case 1:
                            answerHolder.tvTitle.setText(R.string.normallyClosed);
                            break;
                    }
                    break;
                case calibrationChoice:
                    switch (position) {
                        case 0:
                            // Formats the multi-point option as the pH label before each of the
                            // two buffer values, separated by a dash.
                            answerHolder.tvTitle.setText(String.format("%s %s - %s %s", (activity.getString(R.string.pH)), "7.01", (activity.getString(R.string.pH)), "10.01"));
                            break;
                        case 1:
                            answerHolder.tvTitle.setText(activity.getString(R.string.ignore));
                            break;
                    }
                    break;
                case chooseCalibrationType:
                    switch (position) {
                        case 0:
                            answerHolder.tvTitle.setText(R.string.pHProbe);
                            break;
                        case 1:
                            answerHolder.tvTitle.setText(R.string.pressureSensor);
                            break;
                        case 2:
                            answerHolder.tvTitle.setText(R.string.both);
                            break;
                    }
                    break;
                case isAddSensor:
                    switch (position) {
                        case 0:
                            answerHolder.tvTitle.setText(R.string.flowSwitch);
                            break;
                        case 1:
                            if (activity.device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG_EU) {
                                answerHolder.tvTitle.setText(R.string.none);
                            }
                            else {
                                answerHolder.tvTitle.setText(R.string.pressureSensor);
                            }
                            break;
                        case 2:
                            answerHolder.tvTitle.setText(R.string.none);
                            break;
                    }
                    break;
                default:
                    break;
            }

            answerHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {

            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Holds the single AnswersSection; update forces a full rebind so counts and labels are
     * recomputed from the current step.
     */
    private class StepByStepPoolGuardSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepPoolGuardSetupActivity activity;

        public StepByStepPoolGuardSetupRecyclerViewAdapter(StepByStepPoolGuardSetupActivity activity) {
            super();
            this.activity = activity;
            addSection(String.valueOf(1), new StepByStepPoolGuardSetupActivity.AnswersSection(this.activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * One screen of the wizard: its kind, its localized title, and a drawable resource where 0
     * means no image.
     */
    static class PoolGuardSetupStep {
        /**
         * Each constant is one screen; the button listener, handleAnwerClick, onProductEvent,
         * updateUI and AnswersSection all switch on it.
         */
        public enum Type {
            isEquipmentConnected,  //Did you connect all the probes and sensors to your Poolguard?
            powerOffAndConnectTheEquipment,
            stopFiltering,
            extractPhProbe,
            openThePhSolutionSachet,
            dipTheProbeInThePhSolutionSachet,
            putThePhProbeBackIntoItsHolder,
            keepDeviceCloseToThePoolGuard,
            congratulationsCalibrationSucceeded,
            isAddSensor,
            isProvidedSensor,
            isSenseFlowswitch,
            isCloseToModule,
            isTestLora,
            congratulationsTestSucceeded,
            pressureReferenceValueStart,
            isYourFilterClean,
            cleanYourFilter,
            putYourFilteringSystemBackIntoOperation,
            pressureReferenceValueReading,
            calibrationChoice,
            putYourFilteringSystemBackIntoOperationEnd,
            lowValueReading,
            highValueReading,
            openSuctionValve,
            stopFilteringForPressure,
            putYourFilteringSystemBackIntoOperationForPressure,
            fluctuationValueReading,
            chooseCalibrationType,
            putBackIntoOperation,
            openTheFrontHoodOfYourAnalyzer,
            connectTheConnectorsOfThePHAndRedoxProbes,
            plugYourAnalyzerBeforeBackIntoOperation
        }

        public String title;
        public int image;
        public Type type;

        PoolGuardSetupStep(Type type, String title, int image)
        {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }



    /**
     * One buffer point: index is sent as calibrationStep, value is the raw target used for the
     * range check and calibration, and representation labels the screens and selects the pH 7 or
     * pH 10 images.
     */
    static class MultiPointCalibrationStep {
        public int index;
        public String representation;
        public int value;

        MultiPointCalibrationStep(int index, int value, String representation)
        {
            this.index = index;
            this.value = value;
            this.representation = representation;
        }
    }

    /**
     * Returns the guide link; onCreate's callback and updateUI use it to show or hide the
     * documentation button.
     */
    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    /**
     * Stores the guide link; updateUI reads it when painting the documentation step.
     */
    @Override
    public void setInstallationGuideURL(String url) {
        installationGuideURL = url;
    }

    /**
     * Returns the stored support link.
     */
    @Override
    public String getPolyConnectSupportURL() {
        return polyConnectSupportURL;
    }

    /**
     * Stores the support link.
     */
    @Override
    public void setPolyConnectSupportURL(String url) {
        polyConnectSupportURL = url;
    }
}
