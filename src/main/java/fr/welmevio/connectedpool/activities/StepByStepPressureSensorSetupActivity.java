/*
 * Walks the user through calibrating a pressure sensor input on a pool device, optionally runs a
 * pairing test with the pool's gateway, then commits the edited configuration and restarts the
 * task at StartSetupActivity. A PressureSensorSetupStep in currentStep decides the title, image,
 * answer list and bottom button. Button clicks, answer clicks and ProductEvent or BluetoothEvent
 * callbacks replace that step and call updateUI to redraw. A reading is a handshake: start a
 * sensor pre-feed, read the value after the delay the event reports, then end the pre-feed, whose
 * event saves the pressures into the input's alert variables. For the plug-in device found in
 * onCreate, its configuration is rewritten for three pump modes so one maximum pressure can be
 * read in each.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class StepByStepPressureSensorSetupActivity extends WFBLActivity implements InstallationGuideURL {

    /**
     * A raw reading equal to this value is handled like an unplugged probe: the BLE connection is
     * ended and a popup is shown instead of storing a pressure.
     */
    private static int PROBE_UNPLUGGED_VALUE;

    private RecyclerView recyclerView;
    private Button button;
    private PressureSensorSetupRecyclerViewAdapter recyclerViewAdapter;
    private AutofitTextView titleTextView;
    /**
     * Package-private so LottieCompositionListener can set a composition on it and start playback.
     */
    LottieAnimationView imageView;

    /**
     * The step the wizard is on; each transition assigns a new instance, and almost every handler
     * in this class switches on its type to decide what a click or event means.
     */
    private PressureSensorSetupStep currentStep;

    /**
     * Created in onResume and set to null in onPause, so it is non-null only while the activity is
     * in the foreground; anything queued on it is discarded when the activity pauses.
     */
    private Handler readHandler;

    /**
     * True from readInputValue until its delayed task runs. A task dropped by onPause is
     * scheduled again in onResume.
     */
    private boolean readInputValuePending = false;

    private CurvesView curvesView;

    /**
     * Pairing test outcome: empty while no test has finished, then "success" or "timeout".
     * updateUI starts a test on the isTestLora step only while this is empty.
     */
    private String testResult = "";
    /**
     * True when reached from the installation flow. The wizard then opens with the "is it
     * connected" question, the header reads setup instead of calibration, and going back removes
     * the pressure analyzer from the pool.
     */
    private Boolean fromInstallation = false;
    /**
     * Index into device.inputsData.mInputs, range-checked in onCreate; every sensor read and
     * pre-feed call targets this input.
     */
    private int inputIndex;
    private Input input;
    /**
     * Serial used to fetch the device from DataManager; it is saved with the instance state so a
     * recreated activity finds the same device.
     */
    private String deviceSerialNumber;
    public String installationGuideURL;
    public String polyConnectSupportURL;
    /**
     * Last error shown by errorManager. When the same error comes up twice in a row, the popup
     * adds the agency's support number.
     */
    private CalibrationError calibrationError = CalibrationError.none;
    /**
     * Not used by the wizard itself; it is kept across recreation and handed on unchanged to
     * StartSetupActivity.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    public Product device;
    /**
     * Clone of the DataManager cache for the device. The wizard edits this copy, and it is copied
     * back into the shared cache only just before setupWrite or before launching
     * StartSetupActivity.
     */
    private Product localDeviceCacheCopy;
    /**
     * The answer list shows these types in this order, and handleAnswerClick uses the tapped
     * position as the index here. For example, position 6 selects Sand and position 7 selects
     * Other.
     */
    private ConnectedPool.FilteringType[] availableFilteringTypes = {
            ConnectedPool.FilteringType.CartridgeFcs,
            ConnectedPool.FilteringType.CartridgeFcsEcoR,
            ConnectedPool.FilteringType.CartridgeEscawat,
            ConnectedPool.FilteringType.CartridgeEscatop,
            ConnectedPool.FilteringType.CartridgeEscaform,
            ConnectedPool.FilteringType.CartridgeOther,
            ConnectedPool.FilteringType.Sand,
            ConnectedPool.FilteringType.Other
    };
    /**
     * Device used for the three maximum-pressure readings. It is set in onCreate from the pool and
     * given a Bluetooth requester there; it stays null when no pool is available.
     */
    private Product plugInDevice;
    /**
     * DataManager cache entry of the plug-in. Its configuration is written to the plug-in two
     * seconds after the write made in the none calibration stage completes.
     */
    private Product plugInDeviceCache;

    private int numberOfReadings;
    private ArrayList<Integer> consecutiveValues;

    /**
     * Pressures in the input's calculated unit. Integer.MAX_VALUE means "not measured", and both
     * setPressureValues and errorManager skip any value still at that sentinel.
     */
    private double staticPressureValue;
    private double nominalPressureValue;
    private double maximalPressureValue;
    /**
     * Created fresh in onCreate, so the plug-in stage and its three readings are not kept across
     * recreation.
     */
    private PlugInCalibration plugInCalibration;
    /**
     * Read on the putYourFilteringSystemBackIntoOperation step and used only by errorManager's
     * first check, against the static pressure.
     */
    private double temporaryNominalPressureValue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_pressure_sensor_setup);

        // UI
        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // Sentinels set before any restore; only the static and maximal values can be brought back
        // from a saved bundle below.
        staticPressureValue = Integer.MAX_VALUE;
        nominalPressureValue = Integer.MAX_VALUE;
        maximalPressureValue = Integer.MAX_VALUE;
        temporaryNominalPressureValue = Integer.MAX_VALUE;

        // Retrieve data
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");

            // An empty serial is treated like a missing one and falls back to the device field.
            if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            } else {
                // With no serial, the public device field keeps whatever was set on this instance;
                // if that is null the activity finishes just below.
                device = this.device;
            }

            if (device == null) {
                finish();
                return;
            }

            // The -1 default makes a missing key fail the range check, so the activity finishes
            // instead of reading a wrong input.
            int currentInputIndex = savedInstanceState.getInt("inputIndex", -1);
            if (currentInputIndex < 0 || currentInputIndex >= device.inputsData.mInputs.length) {
                finish();
            } else {
                inputIndex = currentInputIndex;
                input = device.inputsData.mInputs[inputIndex];
            }

            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            // Keys match those written in onSaveInstanceState; a missing key restores the "not
            // measured" sentinel.
            staticPressureValue = savedInstanceState.getDouble("lowThresholdValue", Integer.MAX_VALUE);
            maximalPressureValue = savedInstanceState.getDouble("highThresholdValue", Integer.MAX_VALUE);

        } else {
            // Fresh start: the same lookup as the restore path, with values from the intent
            // extras; with no extras none of these fields are set.
            if (getIntent() != null && getIntent().getExtras() != null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");

                if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
                    device = DataManager.getInstance().getDevice(deviceSerialNumber);
                } else {
                    device = this.device;
                }

                if (device == null) {
                    finish();
                    return;
                }

                int currentInputIndex = getIntent().getIntExtra("inputIndex", -1);
                if (currentInputIndex < 0 || currentInputIndex >= device.inputsData.mInputs.length) {
                    finish();
                } else {
                    inputIndex = currentInputIndex;
                    input = device.inputsData.mInputs[inputIndex];
                }

                // Defaults to false, so a caller that omits the extra gets the stand-alone
                // calibration flow starting at the reference-value introduction.
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        // Cloned so that wizard edits stay out of the shared cache until one of the explicit
        // copyFieldsTo calls.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

        // Must follow the clone, because it writes into localDeviceCacheCopy.
        setInputDefault();

        // Get installation guide URL
        NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(), new Runnable() {
            @Override
            public void run() {
                // Redraws only on the power-off step, the one step whose documentation button
                // depends on installationGuideURL; other steps read the URL when they are reached.
                if (currentStep.type == PressureSensorSetupStep.Type.powerOffAndConnectTheEquipment) {
                    updateUI();
                }
            }
        }, null);

        // Define initial step
        if (fromInstallation) {
            // The installation flow first asks whether the sensor is plugged in; otherwise the
            // wizard opens directly on the reference-value introduction.
            currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectThePressureSensorToYourLRPR), R.drawable.did_you_plug_your_pressure_sensor_in);
        }
        else {
            currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValues), R.drawable.determine_the_reference_pressure);
        }

        // PlugInCalibration
        plugInCalibration = new PlugInCalibration();
        // Plug-in lookup needs the pool; without it plugInDevice and plugInDeviceCache stay null.
        if (connectedPool != null) {
            plugInDevice = connectedPool.getA2eVoltageRegulator();

            // Falls back to every known device. The loop does not break, so when several devices
            // match, the last A2E controller in the list is used.
            if (plugInDevice == null) {
                for (Product p : DataManager.getInstance().getDevicesList()) {
                    if (p.isA2EVoltageRegulatorController()) {
                        plugInDevice = p;
                    }
                }
            }

            if (plugInDevice != null) {
                // The requester is set before any writeConfiguration call made by startCommand.
                plugInDevice.setRequester(new BluetoothIPXRequester(plugInDevice));
                plugInDeviceCache = DataManager.getInstance().getDeviceCache(plugInDevice);
            }
        }

        // Recycler view
        recyclerViewAdapter = new PressureSensorSetupRecyclerViewAdapter(((StepByStepPressureSensorSetupActivity) mThisActivity));
        // The adapter holds a single AnswersSection whose item count is recomputed from
        // currentStep on every update.
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each case either moves to the next step and redraws, or starts device I/O whose
                // ProductEvent moves the wizard on later.
                switch (currentStep.type) {
                    case powerOffAndConnectTheEquipment: {
                        // Opens the installation guide in a browser; updateUI hides this button
                        // when no URL is known.
                        if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL));
                            startActivity(browserIntent);
                        }
                    } break;
                    case keepDeviceCloseToThePressureAnalyzer: {
                        // Reads the device setup. The resulting DEVICE_UPDATED event on this step
                        // writes the prepared configuration, and DEVICE_WRITTEN then advances the
                        // wizard.
                        onClickConnect(button);
                    } break;
                    case pressureReferenceValueStart: {
                        // The five cartridge types skip the filter question and go straight to
                        // connecting. Sand and Other are first asked whether the filter is clean.
                        switch (connectedPool.getFilteringType()) {
                            case CartridgeFcs:
                            case CartridgeFcsEcoR:
                            case CartridgeEscawat:
                            case CartridgeEscatop:
                            case CartridgeEscaform: {
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer, getString(R.string.keepYourDeviceCloseToThePressureAnalyzer), R.drawable.device_close_to_lrpr);
                                updateUI();
                            } break;
                            default: {
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isYourFilterClean, getString(R.string.isYourFilterClean), R.drawable.is_your_filter_clean);
                                updateUI();
                            }
                        }
                    } break;
                    case stopFiltering: {
                        // CartridgeEscawat, CartridgeEscatop and CartridgeEscaform go to the low
                        // reading step, titled with an instruction to activate filtering-only
                        // mode. Other types first check the suction valve.
                        switch (connectedPool.getFilteringType()) {
                            case CartridgeEscawat:
                            case CartridgeEscatop:
                            case CartridgeEscaform: {
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.lowValueReading, getString(R.string.activateTheFilteringOnlyMode), R.drawable.turn_filtering_on);
                                updateUI();
                            } break;
                            default: {
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.openSuctionValve, getString(R.string.checkThatTheSuctionValveIsOpened), R.drawable.check_if_your_suction_valve_is_open);
                                updateUI();
                            }
                        }
                    } break;
                    case openSuctionValve: {
                        // Enters lowValueReading under a different title; the reading itself only
                        // starts on the next press of the button.
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.lowValueReading, getString(R.string.openTheDischargeValve), R.drawable.open_discharge_valve);
                        updateUI();
                    } break;
                    case cleanYourFilter: {
                        // After a backwash the wizard rejoins the path taken by clean filters, at
                        // the connect step.
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer, getString(R.string.keepYourDeviceCloseToThePressureAnalyzer), R.drawable.device_close_to_lrpr);
                        updateUI();
                    } break;
                    case lowValueReading:
                    case fluctuationValueReading:
                    case highValueReading: {
                        // The same press starts a read on each reading step. The value arrives as
                        // a DEVICE_UPDATED event, and onProductEvent picks the next step from
                        // currentStep.
                        readInputValue();
                    } break;
                    case putYourFilteringSystemBackIntoOperation: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve), R.drawable.close_the_discharge_valve);
                        updateUI();
                    } break;
                    case threeMaximumPressuresDetermination: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.closeTheDischargeValveBeforeReadings, getString(R.string.closeTheDischargeValve), R.drawable.waterair_close_discharge_valve);
                        updateUI();
                    } break;
                    case closeTheDischargeValveBeforeReadings: {
                        // Puts the calibration state machine at its first stage before the first
                        // maximum-pressure step is shown; startCommand reads this stage to choose
                        // the pump mode.
                        plugInCalibration.currentCalibrationStep = PlugInCalibration.CalibrationStep.maximumPressureWintering;
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.maximumPressureWintering, getString(R.string.winteringPressureCalibrationInProgress), R.drawable.waterair_pmax_wintering);
                        updateUI();
                    } break;
                    case maximumPressureWintering:
                    case maximumPressurePerformance:
                    case maximumPressureBoost:
                    case congratulationsMaximumPressuresAreCalibrated: {
                        // Each press writes the plug-in configuration for the current calibration
                        // stage. The plug-in's DEVICE_WRITTEN event then schedules the read.
                        startCommand();
                    } break;
                    case connectPlugInEcoR: {
                        // Goes back; in the installation flow onBackPressed also removes the
                        // pressure analyzer from the pool.
                        onBackPressed();
                    } break;
                    case isCloseToModule: {
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isTestLora, getString(R.string.testInProgress), R.drawable.lrpr_lora_test);
                        updateUI();
                    } break;
                    case isTestLora: {
                        // Success moves on. A timeout reruns the pairing test with the busy
                        // indicator shown. While a test is running, updateUI hides this button.
                        if (testResult.equals("success")) {
                            currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded), R.drawable.congratulations);
                            updateUI();
                        }
                        else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                    } break;
                    case congratulationsTestSucceeded: {
                        // Commits the wizard's edits to the shared cache, then restarts at
                        // StartSetupActivity. CLEAR_TASK with NEW_TASK removes this activity and
                        // everything below it from the task.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                    } break;
                    case openTheDischargeValve: {
                        // A gateway pairing test is offered only when installing or replacing a
                        // device and the pool has a gateway. Otherwise the wizard commits and
                        // leaves exactly as in congratulationsTestSucceeded.
                        if (fromInstallation || deviceToReplace != null) {
                            if (connectedPool.getGateway() != null) {
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpr);
                                updateUI();
                            } else {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        }
                    } break;
                }
            }
        });

        // Title
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Sets the header to the calibration title; in the installation flow, updateUI later
        // replaces it with the setup title.
        initGUID();

        numberOfReadings = 0;
        consecutiveValues = new ArrayList<>();
    }

    /**
     * Shows progress and schedules a read 12 s later on putYourFilteringSystemBackIntoOperation, 5
     * s later otherwise. When paused (no handler), it only marks the read pending so onResume can
     * schedule it again. When the task runs, a missing BLE connection or the low reading step
     * starts a sensor pre-feed, whose event later triggers the actual read. Otherwise the value is
     * read directly on a second post.
     */
    private void readInputValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        // Set before the handler check, so a call made while paused is still reissued on resume.
        readInputValuePending = true;
        if (readHandler == null) {
            return;
        }
        readHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared as soon as the task runs, so onResume does not schedule a second read.
                readInputValuePending = false;
                // Pre-feed path: the resulting event carries sensorPreFeedStarted, and
                // onProductEvent then posts readSensorValue after the delay the event reports.
                if (!BleManager.getInstance().isConnected() || currentStep.type == PressureSensorSetupStep.Type.lowValueReading) {
                    device.sensorPreFeed(inputIndex, true);
                } else {
                    // Guarded because readHandler is null whenever the activity is paused.
                    if (readHandler != null) {
                        readHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                device.readSensorValue(inputIndex);
                            }
                        });
                    }
                }
            }
        }, (currentStep.type == PressureSensorSetupStep.Type.putYourFilteringSystemBackIntoOperation) ? 12000 : 5000);
    }
    
    /**
     * Sets the plug-in's first output to the pump mode of the current calibration stage and writes
     * its configuration; the plug-in's DEVICE_WRITTEN event drives what happens next. Wintering
     * selects mode 2 and performance mode 1, both with temporaryMode type 0 and duration 0. Boost
     * sets temporaryMode type 1 with duration 60. Stage none sets temporaryMode back to type 0 and
     * duration 0, and stage end changes nothing but still writes.
     */
    private void startCommand() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        // Starts from any pending JSON so keys already set there are kept; each stage overwrites
        // only temporaryMode and, for two stages, mode.
        JSONObject ipx = plugInDevice.outputs.get(0).getPendingIpxDataJson() != null ? plugInDevice.outputs.get(0).getPendingIpxDataJson() : new JSONObject();

        switch (plugInCalibration.currentCalibrationStep) {
            case maximumPressureBoost: {
                try {
                    JSONObject temporaryMode = new JSONObject();
                    temporaryMode.put("type", 1);
                    temporaryMode.put("duration", 60);
                    ipx.put("temporaryMode", temporaryMode);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            } break;
            // Performance and wintering clear the temporary mode and set mode 1 and mode 2
            // respectively.
            case maximumPressurePerformance: {
                try {
                    JSONObject temporaryMode = new JSONObject();
                    temporaryMode.put("type", 0);
                    temporaryMode.put("duration", 0);
                    ipx.put("temporaryMode", temporaryMode);
                    ipx.put("mode", 1);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            } break;
            case maximumPressureWintering: {
                try {
                    JSONObject temporaryMode = new JSONObject();
                    temporaryMode.put("type", 0);
                    temporaryMode.put("duration", 0);
                    ipx.put("temporaryMode", temporaryMode);
                    ipx.put("mode", 2);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            } break;
            case none: {
                // Busy stays on through the final writes; it is hidden when the plug-in's
                // DEVICE_WRITTEN event arrives in the end stage.
                showBusy(true);
                try {
                    JSONObject temporaryMode = new JSONObject();
                    temporaryMode.put("type", 0);
                    temporaryMode.put("duration", 0);
                    ipx.put("temporaryMode", temporaryMode);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            } break;
            // Adds nothing; the configuration below is still stored and written.
            case end: {

            } break;
        }
        // Stored back as pending before writeConfiguration is called with the plug-in itself.
        plugInDevice.outputs.get(0).setPendingIpxDataJson(ipx);
        plugInDevice.writeConfiguration(plugInDevice, null);
    }

    /**
     * Only these values survive recreation. The current step, the nominal value and the plug-in
     * readings are not saved, so a recreated activity starts again at its first step. The two
     * pressure keys must match the ones read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putInt("inputIndex", inputIndex);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        outState.putDouble("lowThresholdValue", staticPressureValue);
        outState.putDouble("highThresholdValue", maximalPressureValue);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The default constructor binds to the calling thread's looper; onResume runs on the main
        // thread, so every task posted here runs there too.
        readHandler = new Handler();

        updateUI();
        ensureBleIsAvailable();

        // Reissues a readInputValue task that onPause dropped, or a call made while the activity
        // was paused.
        if (readInputValuePending) {
            readInputValue();
        }
    }

    @Override
    protected void onPause() {
        // Drops every task queued on readHandler. readInputValuePending is what lets onResume
        // reschedule a dropped readInputValue.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    /**
     * Redraws for currentStep. Title, image and answer list are swapped inside a fade-out/fade-in,
     * while the button's text, visibility and enabled state are set at once. Steps that talk to
     * the device enable the button only when it is reachable over BLE with a known
     * BluetoothDevice; plug-in steps check plugInDevice instead. On isTestLora with no result yet,
     * it also starts the pairing test.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        // Overrides the calibration header set by initGUID on each redraw.
        if (fromInstallation) {
            mEnteteTextView.setText(getString(R.string.setup));
        }

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // On the pairing step, a finished test replaces the step title with the outcome.
                if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("success")) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                }
                else if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("timeout")) {
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(currentStep.title);
                }
            }
        });

        // The image is hidden only while the filter-type list is shown.
        if (currentStep.type == PressureSensorSetupStep.Type.filterTypeSelection) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Stops any running Lottie animation and clears the drawable before setting the
                // step's bitmap, decoded at the view's current width and height.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                // Refreshes the answer list, whose item count depends on currentStep.
                recyclerViewAdapter.update();
            }
        });

        // Button state per step; every case sets visibility explicitly, so no state carries over
        // from the previous step.
        switch (currentStep.type) {
            case powerOffAndConnectTheEquipment: {
                button.setText(getString(R.string.documentation));
                if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                    enableView(button, true);
                    button.setVisibility(View.VISIBLE);
                } else {
                    enableView(button, false);
                    button.setVisibility(View.GONE);
                }
            } break;
            case keepDeviceCloseToThePressureAnalyzer: {
                button.setVisibility(View.VISIBLE);
                // Enabled only once a scan has given the device a BluetoothDevice;
                // onBluetoothEvent re-evaluates this on each scan event.
                if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                    enableView(button, true);
                } else {
                    enableView(button, false);
                }
                button.setText(R.string.connect);
            } break;
            case lowValueReading:
            case highValueReading: {
                button.setVisibility(View.VISIBLE);
                if (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null) {
                    enableView(button, true);
                } else {
                    enableView(button, false);
                }
                button.setText(R.string.calibrate);
            } break;
            case isTestLora: {
                // While a test is running (empty result), the button is hidden.
                if (testResult.equals("success")) {
                    enableView(button, true);
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                }
                else if (testResult.equals("timeout")) {
                    enableView(button, true);
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            } break;
            case threeMaximumPressuresDetermination: {
                showBusy(false);
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(R.string.next);
            } break;
            case closeTheDischargeValveBeforeReadings: {
                button.setVisibility(View.VISIBLE);
                // Plug-in steps check plugInDevice, not device, because the next press writes to
                // the plug-in.
                if (plugInDevice.communicationData.isByBluetooth() && plugInDevice.communicationData.getBluetoothDevice() != null) {
                    enableView(button, true);
                } else {
                    enableView(button, false);
                }
                button.setText(R.string.next);
            } break;
            case maximumPressureWintering:
            case maximumPressurePerformance:
            case maximumPressureBoost: {
                button.setVisibility(View.VISIBLE);
                if (plugInDevice.communicationData.isByBluetooth() && plugInDevice.communicationData.getBluetoothDevice() != null) {
                    enableView(button, true);
                } else {
                    enableView(button, false);
                }
                button.setText(R.string.calibrate);
            } break;
            case congratulationsMaximumPressuresAreCalibrated: {
                showBusy(false);
                button.setVisibility(View.VISIBLE);
                if (plugInDevice.communicationData.isByBluetooth() && plugInDevice.communicationData.getBluetoothDevice() != null) {
                    enableView(button, true);
                } else {
                    enableView(button, false);
                }
                button.setText(R.string.next);
            } break;
            // Question steps have no button; the user answers through the list, which calls
            // handleAnswerClick.
            case isEquipmentConnected:
            case isYourFilterClean:
            case filterTypeSelection: {
                enableView(button, false);
                button.setVisibility(View.GONE);
            } break;
            // Every step not listed above shows an enabled Next button.
            default: {
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(getString(R.string.next));
            } break;
        }

        // Entering isTestLora with no result starts the test. Once testResult is set, later
        // redraws do not start it again; a retry comes only from the button.
        if (currentStep.type == PressureSensorSetupStep.Type.isTestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Same action as the connect button: reads the device setup, and onProductEvent continues on
     * DEVICE_UPDATED.
     */
    public void onClickConnect(View view) {
        showBusy(true);
        device.setupRead();
    }

    /**
     * Starts a pre-feed on the current input under a calibration progress message; the rest
     * follows the usual pre-feed events.
     */
    public void onClickCalibrate(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
        device.sensorPreFeed(inputIndex, true);
    }

    /**
     * Starts a pre-feed on input 3, whatever inputIndex holds.
     */
    public void onClickReadPressure(View view) {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.sensorPreFeed(3, true);
    }

    /**
     * Sends an association command listing the gateway's serial number. The answer comes back as
     * DEVICE_UPDATED with "paired" in its body on isTestLora, or as ERROR_COM, which marks a
     * timeout. A gateway must exist; isCloseToModule, the step before this one, is only entered
     * when the pool has one.
     */
    private void pairingAndLoraTest() {
        CommandeAssociation cmdAssociation = new CommandeAssociation();
        cmdAssociation.mbAssociation = true;
        cmdAssociation.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());

        device.association(cmdAssociation);
    }

    /**
     * index is the tapped list position. On yes/no steps 0 means yes and 1 means no; on
     * filterTypeSelection it indexes availableFilteringTypes.
     */
    public void handleAnswerClick(int index) {
        switch (currentStep.type) {
            case isYourFilterClean: {
                switch (index) {
                    case 0: {
                        // Yes, so keep device close to pressure analyzer
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.keepDeviceCloseToThePressureAnalyzer, getString(R.string.keepYourDeviceCloseToThePressureAnalyzer), R.drawable.device_close_to_lrpr);
                    }
                    break;
                    case 1: {
                        // No, so clean filter
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.cleanYourFilter, getString(R.string.performAFilterBackwashThenPressNext), R.drawable.perform_backwash);
                    }
                    break;
                }
                updateUI();
            }
            break;
            case filterTypeSelection: {
                showBusy(true);
                // The change is made on a clone and copied into connectedPool only in the success
                // callback, so a failed update leaves the shared pool as it was.
                final ConnectedPool localPoolCache = connectedPool.clone();
                localPoolCache.setFilteringType(availableFilteringTypes[index]);
                NetworkingPool.INSTANCE.updateConnectedPool(localPoolCache, new Runnable() {
                    @Override
                    public void run() {
                        localPoolCache.copyFieldsTo(connectedPool);
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "", new Runnable() {
                            @Override
                            public void run() {
                                // CartridgeFcs and CartridgeFcsEcoR go straight to the low
                                // reading; every other type passes through stopFiltering first.
                                switch (connectedPool.getFilteringType()) {
                                    case CartridgeFcs:
                                    case CartridgeFcsEcoR:
                                    {
                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.lowValueReading, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                        updateUI();
                                    }
                                    break;
                                    default: {
                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                        updateUI();
                                    }
                                }
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // On failure the selection step stays current and is simply redrawn.
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    }
                });
            } break;
            case isEquipmentConnected: {
                switch (index) {
                    // Yes leads to the reference-value introduction; no leads to the power-off
                    // step, whose button opens the installation guide.
                    case 0: {
                        // Yes, so determine pressures
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.pressureReferenceValueStart, getString(R.string.weAreGoingToDeterminateYourFiltersPressureReferenceValues), R.drawable.determine_the_reference_pressure);
                    }
                    break;
                    case 1: {
                        // No, so power off installation
                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), R.drawable.lrpr_turn_off_your_setup);
                    }
                    break;
                }
                updateUI();
            } break;
        }
    }

    /**
     * Configures input 0 of the local copy, regardless of inputIndex, as a pressure sensor in bar
     * with interval 1. The two expressions are inverses: x = 1000 gives (1500 - 500) / 1000 = 1.0,
     * and 1.0 maps back to (1000 + 500) / 1.5 = 1000.
     */
    private void setInputDefault() {
        localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.pressureSensor);
        localDeviceCacheCopy.inputsData.mInputs[0].setInterval(1);
        localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.bar);
        localDeviceCacheCopy.inputsData.mInputs[0].setFunction("(1.5*x-500.0)/1000.0");
        localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction("(x*1000.0+500.0)/1.5");
    }

    // Event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent aProductEvent) {
        // Events are ignored while the activity is not resumed. Events for the calibrated device
        // and for the plug-in are handled in separate branches.
        if (isResumed) {
            if (aProductEvent.product != null && aProductEvent.product.equals(device)) {
                switch (aProductEvent.type) {
                    case ProductEvent.DEVICE_UPDATED:
                    {
                        // The meaning of DEVICE_UPDATED depends on the step: the setup read
                        // finished (connect step), the pairing result arrived (isTestLora), or a
                        // pre-feed started, ended or delivered a value (reading steps).
                        switch (currentStep.type) {
                            case keepDeviceCloseToThePressureAnalyzer: {
                                // With an update pending, the write waits for the update-required
                                // popup to run its callback. A RESULT_OK from BleDfuActivity in
                                // onActivityResult also resumes the write.
                                if (!isUpdateAvailable(device)) {
                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                    device.setupWrite();
                                } else {
                                    showBusy(false);
                                    showControllerUpdateRequiredPopup(device, new Runnable() {
                                        @Override
                                        public void run() {
                                            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                            device.setupWrite();
                                        }
                                    });
                                }
                            } break;
                            case isTestLora: {
                                // A false "paired" keeps the step and sets testResult to timeout,
                                // so updateUI shows the retry button.
                                if (aProductEvent.body.getBoolean("paired")) {
                                    SoundPlayer.getInstance().playSound(true);
                                    testResult = "success";
                                    if (!fromInstallation) {
                                        // The last radio communication time is set only outside
                                        // the installation flow.
                                        device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                    }
                                    showBusy(false);
                                    currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.congratulationsTestSucceeded, getString(R.string.testSucceeded) + "\n\n" + getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.lrpr_lora_test);
                                    updateUI();
                                } else {
                                    SoundPlayer.getInstance().playSound(false);
                                    testResult = "timeout";
                                    showBusy(false);
                                    updateUI();
                                }
                            } break;
                            case putYourFilteringSystemBackIntoOperation:
                            case lowValueReading:
                            case highValueReading:
                            case fluctuationValueReading:
                            case maximumPressureWintering:
                            case maximumPressurePerformance:
                            case maximumPressureBoost: {
                                // Three cases: sensorPreFeedStarted true (pre-feed began), false
                                // (pre-feed ended), or absent (a value was read).
                                if (aProductEvent.body != null && aProductEvent.body.containsKey("sensorPreFeedStarted")) {
                                    // Reading procedure
                                    if (aProductEvent.body.getBoolean("sensorPreFeedStarted", false)) {
                                        // Pre feed has started, read the value once its delay has elapsed
                                        if (readHandler != null) {
                                            // The delay is reported in seconds and posted in
                                            // milliseconds: sensorPreFeedDelay 3 gives 3000 ms,
                                            // and an absent key reads at once. The post is skipped
                                            // while paused.
                                            readHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    device.readSensorValue(inputIndex);
                                                }
                                            }, aProductEvent.body.getInt("sensorPreFeedDelay", 0) * 1000);
                                        }
                                    } else {
                                        // Pre feed has ended, save the pressures
                                        SoundPlayer.getInstance().playSound(true);
                                        // Pre-feed ended: pressures are saved into the input's
                                        // alert variables, then every filter type continues as in
                                        // the openTheDischargeValve button case.
                                        showBusy(false);
                                        setPressureValues();
                                        switch (connectedPool.getFilteringType()) {
                                            case CartridgeFcs:
                                            case CartridgeFcsEcoR:
                                            case CartridgeEscawat:
                                            case CartridgeEscatop:
                                            case CartridgeEscaform: {
                                                if (fromInstallation || deviceToReplace != null) {
                                                    if (connectedPool.getGateway() != null) {
                                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpr);
                                                        updateUI();
                                                    } else {
                                                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                        intent.putExtra("fromInstallation", fromInstallation);
                                                        intent.putExtra("featureSteps", featureSteps);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                } else {
                                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    intent.putExtra("fromInstallation", fromInstallation);
                                                    intent.putExtra("featureSteps", featureSteps);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } break;
                                            default: {
                                                if (fromInstallation || deviceToReplace != null) {
                                                    if (connectedPool.getGateway() != null) {
                                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), R.drawable.device_close_to_lrpr);
                                                        updateUI();
                                                    } else {
                                                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                        intent.putExtra("fromInstallation", fromInstallation);
                                                        intent.putExtra("featureSteps", featureSteps);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                } else {
                                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    intent.putExtra("fromInstallation", fromInstallation);
                                                    intent.putExtra("featureSteps", featureSteps);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } break;
                                        }
                                    }
                                } else {
                                    // Value read
                                    int currentRawValue = device.inputsData.mInputs[inputIndex].getCurrentRawValue();
                                    Log.e("Value read (raw)", String.valueOf(currentRawValue));
                                    // Integer.MAX_VALUE means no value was obtained; that case and
                                    // the unplugged value both go to the probe-unplugged branch.
                                    if (currentRawValue != Integer.MAX_VALUE && currentRawValue != PROBE_UNPLUGGED_VALUE) {
                                        // Converted through the input's function; for input 0 that
                                        // is the expression set in setInputDefault.
                                        double calculatedValue = device.inputsData.mInputs[inputIndex].getCalculatedValue(currentRawValue);
                                        Log.e("Value read (calculated)", String.valueOf(calculatedValue));
                                        switch (currentStep.type) {
                                            case lowValueReading: {
                                                // For cartridge types this is the only reading, so
                                                // the pre-feed ends here. The end event then saves
                                                // the static pressure and removes the nominal and
                                                // maximal keys if they were never measured.
                                                staticPressureValue = calculatedValue;
                                                switch (connectedPool.getFilteringType()) {
                                                    case CartridgeFcs:
                                                    case CartridgeFcsEcoR:
                                                    case CartridgeEscawat:
                                                    case CartridgeEscatop:
                                                    case CartridgeEscaform: {
                                                        device.sensorPreFeed(inputIndex, false);
                                                    } break;
                                                    // Other types read high, then fluctuation: put the
                                                    // system back into operation, then highValueReading
                                                    // stores the maximal pressure, then
                                                    // fluctuationValueReading stores the nominal
                                                    // pressure and ends the pre-feed.
                                                    default: {
                                                        showBusy(false);
                                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.putYourFilteringSystemBackIntoOperation, getString(R.string.youCanNowPutYourFilteringSystemBackIntoOperation), R.drawable.turn_filtering_on);
                                                        updateUI();
                                                    } break;
                                                }
                                            } break;
                                            case highValueReading: {
                                                // Moves to fluctuationValueReading without ending
                                                // the pre-feed; the next button press reads again.
                                                maximalPressureValue = calculatedValue;
                                                showBusy(false);
                                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.fluctuationValueReading, getString(R.string.openTheDischargeValve), R.drawable.open_discharge_valve);
                                                updateUI();
                                            } break;
                                            case fluctuationValueReading: {
                                                nominalPressureValue = calculatedValue;
                                                device.sensorPreFeed(inputIndex, false);
                                            } break;
                                            case putYourFilteringSystemBackIntoOperation: {
                                                // Only stored here, with no step change;
                                                // errorManager compares it with the static pressure.
                                                temporaryNominalPressureValue = calculatedValue;
                                            } break;
                                            case maximumPressureBoost:
                                            case maximumPressurePerformance:
                                            case maximumPressureWintering: {
                                                // The stages run wintering, then performance, then
                                                // boost, one reading per button press. Each reading
                                                // advances both the calibration stage and the
                                                // displayed step, until boost is checked by
                                                // errorManager.
                                                switch (plugInCalibration.currentCalibrationStep) {
                                                    case maximumPressureBoost: {
                                                        plugInCalibration.maximumPressureBoost = calculatedValue;
                                                        // On error, errorManager has already reset the step
                                                        // and shown a popup, and the stage stays at boost. A
                                                        // boost error returns to
                                                        // closeTheDischargeValveBeforeReadings, whose button
                                                        // restarts from wintering.
                                                        if (!errorManager()) {
                                                            plugInCalibration.currentCalibrationStep = PlugInCalibration.CalibrationStep.none;
                                                            device.sensorPreFeed(inputIndex, false);
                                                        }
                                                    } break;
                                                    case maximumPressurePerformance: {
                                                        plugInCalibration.maximumPressurePerformance = calculatedValue;
                                                        plugInCalibration.currentCalibrationStep = PlugInCalibration.CalibrationStep.maximumPressureBoost;
                                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.maximumPressureBoost, getString(R.string.boostPressureCalibrationInProgress), R.drawable.waterair_pmax_boost);
                                                        showBusy(false);
                                                        updateUI();
                                                    } break;
                                                    case maximumPressureWintering: {
                                                        plugInCalibration.maximumPressureWintering = calculatedValue;
                                                        plugInCalibration.currentCalibrationStep = PlugInCalibration.CalibrationStep.maximumPressurePerformance;
                                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.maximumPressurePerformance, getString(R.string.performancePressureCalibrationInProgress), R.drawable.waterair_pmax_performance);
                                                        showBusy(false);
                                                        updateUI();
                                                    } break;
                                                }
                                            } break;
                                        }
                                    } else {
                                        // Probe unplugged
                                        BleManager.getInstance().endConnection();
                                        // The current step is left unchanged; the popup only
                                        // offers a Done button.
                                        showBusy(false);
                                        showProbeUnpluggedPopup();
                                        return;
                                    }
                                }
                            } break;
                        }
                    } break;
                    // Identification is handed to onProductIdentification with the calibrated
                    // device.
                    case ProductEvent.DEVICE_IDENTIFIED: {
                        onProductIdentification(device);
                    } break;
                    case ProductEvent.DEVICE_WRITTEN: {
                        switch (currentStep.type) {
                            case keepDeviceCloseToThePressureAnalyzer: {
                                showBusy(false);
                                // After the write, the shared cache, which holds the wizard's
                                // edits since DEVICE_UPDATED copied them in, is copied into the
                                // device object.
                                DataManager.getInstance().getDeviceCache(device).copyFieldsTo(device);
                                switch (connectedPool.getFilteringType()) {
                                    case CartridgeFcs:
                                    case CartridgeFcsEcoR: {
                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.lowValueReading, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                        updateUI();
                                    } break;
                                    default: {
                                        currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                                        updateUI();
                                    }
                                }
                            } break;
                        }
                    } break;
                    case ProductEvent.ERROR_COM: {
                        // No response received
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        // A communication error during the pairing test counts as a timeout, so
                        // the button offers a retry.
                        if (currentStep.type == PressureSensorSetupStep.Type.isTestLora) {
                            testResult = "timeout";
                        }
                        updateUI();
                    } break;
                }
            } else if (aProductEvent.product != null && aProductEvent.product.equals(plugInDevice)) {
                // Plug-in events: a write completing advances the calibration, and a communication
                // error only stops the busy indicator and redraws.
                switch (aProductEvent.type) {
                    case ProductEvent.ERROR_COM: {
                        showBusy(false);
                        SoundPlayer.getInstance().playSound(false);
                        updateUI();
                    } break;
                    case ProductEvent.DEVICE_WRITTEN: {
                        Log.d("PLUG-IN", "WRITTEN");
                        // After each stage's write, a read starts 10 s later. readInputValue adds
                        // its own 5 s delay, so the value is requested about 15 s after the write.
                        // This handler is separate from readHandler, so onPause does not cancel
                        // it. If it fires while paused, the read is only marked pending.
                        switch (plugInCalibration.currentCalibrationStep) {
                            case maximumPressureBoost: {
                                new Handler(Looper.getMainLooper()).postDelayed(()->{readInputValue();},10000);
                            } break;
                            case maximumPressurePerformance: {
                                new Handler(Looper.getMainLooper()).postDelayed(()->{readInputValue();},10000);
                            } break;
                            case maximumPressureWintering: {
                                new Handler(Looper.getMainLooper()).postDelayed(()->{readInputValue();},10000);
                            } break;
                            case end: {
                                showBusy(false);
                                currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.openTheDischargeValve, getString(R.string.openTheDischargeValve), R.drawable.waterair_open_discharge_valve);
                                updateUI();
                            } break;
                            case none: {
                                // Stage none moves to end, then writes the cached plug-in
                                // configuration after 2 s. Its DEVICE_WRITTEN event, now in stage
                                // end, shows the openTheDischargeValve step.
                                plugInCalibration.currentCalibrationStep = PlugInCalibration.CalibrationStep.end;
                                new Handler(Looper.getMainLooper()).postDelayed(()->{
                                    plugInDevice.writeConfiguration(plugInDeviceCache, null);
                                },2000);
                            } break;
                        }
                    } break;
                }
            }
        }
    }

    /**
     * Writes the measured pressures into the input's pool pressure alert JSON and stores the JSON
     * back on the current device's input. Each value still at the Integer.MAX_VALUE sentinel has
     * its key removed instead, so no earlier value survives. The three plug-in readings map to
     * speeds: wintering to speed 1, performance to speed 2, boost to speed 3.
     */
    private void setPressureValues() {
        JSONObject object = device.inputsData.mInputs[inputIndex].getPoolPressureAlertsVariablesJson();

        // When replacing a device, the JSON starts from the old device's input, so its other keys
        // carry over to the new one.
        if (deviceToReplace != null) {
            object = deviceToReplace.inputsData.mInputs[inputIndex].getPoolPressureAlertsVariablesJson();
        }

        try {
            // For example, a static reading of 0.35 is stored as "staticPressure": 0.35, while a
            // static value never read removes that key.
            if (staticPressureValue != Integer.MAX_VALUE) {
                object.put("staticPressure", staticPressureValue);
            } else {
                object.remove("staticPressure");
            }

            if (nominalPressureValue != Integer.MAX_VALUE) {
                object.put("nominalPressure", nominalPressureValue);
            } else {
                object.remove("nominalPressure");
            }

            if (maximalPressureValue != Integer.MAX_VALUE) {
                object.put("maximalPressure", maximalPressureValue);
            } else {
                object.remove("maximalPressure");
            }

            if (plugInCalibration.maximumPressureWintering != Integer.MAX_VALUE) {
                object.put("maximalPressureForSpeed1", plugInCalibration.maximumPressureWintering);
            } else {
                object.remove("maximalPressureForSpeed1");
            }

            if (plugInCalibration.maximumPressurePerformance != Integer.MAX_VALUE) {
                object.put("maximalPressureForSpeed2", plugInCalibration.maximumPressurePerformance);
            } else {
                object.remove("maximalPressureForSpeed2");
            }

            if (plugInCalibration.maximumPressureBoost != Integer.MAX_VALUE) {
                object.put("maximalPressureForSpeed3", plugInCalibration.maximumPressureBoost);
            } else {
                object.remove("maximalPressureForSpeed3");
            }

        } catch (JSONException jsonException) {

        }

        // Reached even if a put threw, so whatever keys were already written are stored.
        device.inputsData.mInputs[inputIndex].setPoolPressureAlertsVariablesJson(object);
    }

    private void showProbeUnpluggedPopup() {
        showPopup(getString(R.string.calibrationErrorProbeUnpluggedTitle), getString(R.string.calibrationErrorProbeUnpluggedDescription), getString(R.string.done), null, null, null);
    }

    /**
     * On yes, opens one video page for CartridgeFcs and CartridgeFcsEcoR and another for every
     * other filter type, in a browser.
     */
    private void showHelpInstallVideoPopup() {
        showPopup(null, getString(R.string.wouldYouLikeToWatchVideoToHelpInstallLRPR), getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String url = connectedPool.getFilteringType() == ConnectedPool.FilteringType.CartridgeFcs || connectedPool.getFilteringType() == ConnectedPool.FilteringType.CartridgeFcsEcoR
                        ? "https://client-area.example/pressure-sensor-cartridge-filters"
                        : "https://client-area.example/pressure-sensor-all-filters";

                Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(videoIntent);
            }
        }, getString(R.string.no), null);
    }

    /**
     * Builds a dialog the user cannot dismiss by tapping outside or pressing back. A null listener
     * still lets a button close the dialog.
     */
    private void showPopup(@Nullable String title, String message, String positiveButtonTitle, @Nullable DialogInterface.OnClickListener onPositive, @Nullable String negativeButtonTitle, @Nullable DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButtonTitle, onPositive);
        // The negative button is added only when it has a title, so passing null yields a
        // single-button dialog.
        if (negativeButtonTitle != null) builder.setNegativeButton(negativeButtonTitle, onNegative);
        AlertDialog alert = builder.show();
        // The button exists only after show(), so the colour is applied here and not on the
        // builder.
        Button buttonPos = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPos.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Checks the calibration readings. If one is inconsistent, it resets currentStep to the step
     * to redo, shows an error popup whose retry redraws that step, and returns true. Otherwise it
     * returns false and changes nothing. The checks run in order and only the first failing one is
     * reported; any pair involving a sentinel value is skipped.
     */
    private boolean errorManager() {
        boolean result = false;
        String description = null;

        CalibrationError error = CalibrationError.none;
        // This local shadows the field: with a plug-in it is the boost reading, otherwise the
        // measured maximal pressure.
        double maximalPressureValue = (plugInDevice != null) ? plugInCalibration.maximumPressureBoost : this.maximalPressureValue;

        // Example: static 0.20 and temporary nominal 0.25 differ by 0.05, below 0.1, so
        // gapStaticNominal is reported.
        if (temporaryNominalPressureValue != Integer.MAX_VALUE && staticPressureValue != Integer.MAX_VALUE && temporaryNominalPressureValue - staticPressureValue < 0.1) {
            error = CalibrationError.gapStaticNominal;
            description = getString(R.string.followStepsCarefully) + "\n" + getString(R.string.turnOffFiltering) + "\n" + getString(R.string.checkThatTheSuctionAndDischargeValvesAreOpened) + "\n" + getString(R.string.turnOnTheFiltration);
        } else if (maximalPressureValue != Integer.MAX_VALUE && staticPressureValue != Integer.MAX_VALUE && maximalPressureValue- staticPressureValue < 0.1) {
            error = CalibrationError.gapStaticMaximal;
            description = getString(R.string.followStepsCarefully) + "\n" + getString(R.string.checkThatTheSuctionValveIsOpened) + "\n" + getString(R.string.turnOnTheFiltration);
        } else if (maximalPressureValue != Integer.MAX_VALUE && staticPressureValue != Integer.MAX_VALUE && (maximalPressureValue - staticPressureValue < 1 && connectedPool.getPumpModel() != ConnectedPool.PumpModel.WaterairP33 || maximalPressureValue - this.staticPressureValue < 0.6)) {
            error = (plugInDevice != null) ? CalibrationError.boostValueRead : CalibrationError.highValueRead;
            description = getString(R.string.followStepsCarefully) + "\n" + getString(R.string.closeTheDischargeValve);
        }

        if (error != CalibrationError.none) {
            showBusy(false);

            String title = getString(R.string.calibrationError);

            // The step number added to the title matches the step reset below: 1 restarts from
            // stopping the filtering, 2 and 3 redo the high reading, and a boost error restarts
            // the plug-in readings.
            switch (error) {
                case gapStaticNominal:
                    title += " " + getString(R.string.stepX, 1);
                    currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                    break;
                case gapStaticMaximal:
                    title += " " + getString(R.string.stepX, 2);
                    currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve), R.drawable.close_the_discharge_valve);
                    break;
                case highValueRead:
                    title += " " + getString(R.string.stepX, 3);
                    currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.highValueReading, getString(R.string.closeTheDischargeValve), R.drawable.close_the_discharge_valve);
                    break;
                case boostValueRead:
                    title += " " + getString(R.string.stepX, 3);
                    currentStep = new PressureSensorSetupStep(PressureSensorSetupStep.Type.closeTheDischargeValveBeforeReadings, getString(R.string.closeTheDischargeValve), R.drawable.waterair_close_discharge_valve);
                    break;
            }

            String contactTitle = null;
            DialogInterface.OnClickListener onCall = null;

            // Same error twice in a row: offer to contact the agency
            if (calibrationError == error) {
                description += "\n\n" + getString(R.string.waterair_start_volt_default_description);
                // The agency id comes from the stored user JSON, and its phone number is looked up
                // by id in DataManager's agency list.
                final User user = new User(App.getInstance().getUserJSON());
                if (user.getAgency() != null) {
                    String agencyId = user.getAgency().getId();
                    // Stays empty when no agency id matches, and then no contact button is added.
                    String phoneNumber = "";
                    for (final Agency agency : DataManager.getInstance().getAgencies()) {
                        if (agency.getId().equals(agencyId)) {
                            phoneNumber = agency.getPhoneNumber();
                            break;
                        }
                    }
                    if (!phoneNumber.isEmpty()) {
                        contactTitle = getString(R.string.contactSupport);
                        description += "\n" + phoneNumber;
                        final String finalPhoneNumber = phoneNumber;
                        onCall = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // ACTION_DIAL opens the dialer with the number filled in; it does
                                // not place the call.
                                Intent Intentdial = new Intent("android.intent.action.DIAL");
                                Intentdial.setData(Uri.parse("tel:" + finalPhoneNumber));
                                startActivity(Intentdial);
                                updateUI();
                            }
                        };
                    }
                }
            }

            // Updated after the comparison above, so the next call compares against this error.
            calibrationError = error;

            showPopup(title, description, getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateUI();
                }
            }, contactTitle, onCall);

            result = true;
        }

        return result;
    }

    // Events
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent aBluetoothEvent) {
        super.onBluetoothEvent(aBluetoothEvent);

        // Scan events are handled only while resumed and only for the device or the plug-in. They
        // re-evaluate the button's enabled state, because a scan may have just found a
        // BluetoothDevice.
        if (isResumed && aBluetoothEvent.product != null) {
            if (aBluetoothEvent.product.equals(device) || aBluetoothEvent.product.equals(plugInDevice)) {
                switch (aBluetoothEvent.type) {
                    case BluetoothEvent.BLUETOOTH_SCAN: {
                        switch (currentStep.type) {
                            case keepDeviceCloseToThePressureAnalyzer:
                            case lowValueReading:
                            case highValueReading: {
                                enableView(button, (device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null));
                            }
                            break;
                            default: {
                                switch (currentStep.type) {
                                    case maximumPressureWintering:
                                    case maximumPressurePerformance:
                                    case maximumPressureBoost: {
                                        enableView(button, (plugInDevice.communicationData.isByBluetooth() && plugInDevice.communicationData.getBluetoothDevice() != null));
                                    }
                                    break;
                                    case congratulationsMaximumPressuresAreCalibrated:
                                    case closeTheDischargeValveBeforeReadings: {
                                        enableView(button, (plugInDevice.communicationData.isByBluetooth() && plugInDevice.communicationData.getBluetoothDevice() != null));
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fades the view out, runs the task when the fade-out ends, then fades the view back in. The
     * change therefore happens while the view is faded out. updateUI uses this for the title, the
     * image and the answer list.
     */
    public static void animatedChange(final Context appContext, final View view, final Runnable task) {
        final Animation animOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out);
        final Animation animIn  = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // The task runs on the main thread inside the animation callback, before the
                // fade-in starts.
                task.run();
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });
                view.startAnimation(animIn);
            }
        });
        view.startAnimation(animOut);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK is ignored.
        if (resultCode != RESULT_OK) return;

        // A successful return from BleDfuActivity on the connect step resumes the setup write that
        // the update-required popup was holding back.
        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            switch (currentStep.type) {
                case keepDeviceCloseToThePressureAnalyzer: {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    device.setupWrite();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Removal runs after super, only when the pool is known and the wizard came from
        // installation.
        super.onBackPressed();

        if (connectedPool != null && fromInstallation) {
            connectedPool.removeDevice(connectedPool.getPressureAnalyzer());
        }
    }

    /**
     * The answer buttons shown under the image. Their number and labels come from the activity's
     * currentStep, read again on every bind.
     */
    static class AnswersSection extends  Section {
        StepByStepPressureSensorSetupActivity activity;
        int index;

        public AnswersSection(StepByStepPressureSensorSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Two items for yes/no steps, one per entry of availableFilteringTypes (eight) for
            // filter selection, and none on every other step, which leaves the list empty.
            switch (activity.currentStep.type) {
                case isYourFilterClean:
                case isEquipmentConnected: {
                    return 2;
                }
                case filterTypeSelection: {
                    return activity.availableFilteringTypes.length;
                }
                default: return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Labels follow currentStep; a tap passes the bound position to handleAnswerClick.
            AnswersViewHolder answerHolder = (AnswersViewHolder) holder;
            switch (activity.currentStep.type) {
                case isYourFilterClean:
                case isEquipmentConnected: {
                    switch (position) {
                        case 0: {
                            answerHolder.tvTitle.setText(R.string.yes);
                        } break;
                        case 1: {
                            answerHolder.tvTitle.setText(R.string.no);
                        } break;
                    }
                } break;
                case filterTypeSelection: {
                    answerHolder.tvTitle.setText(activity.availableFilteringTypes[position].toString());
            } break;
            }

            answerHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class AnswersViewHolder extends  RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Wraps a single AnswersSection; update forces a full rebind so the section recounts its items
     * for the new step.
     */
    private class PressureSensorSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepPressureSensorSetupActivity activity;

        public PressureSensorSetupRecyclerViewAdapter(StepByStepPressureSensorSetupActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new StepByStepPressureSensorSetupActivity.AnswersSection(activity, 0));
        }

        public void update() {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Read by the documentation button and by updateUI on the power-off step.
     */
    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String URL) {
        installationGuideURL = URL;
    }

    @Override
    public String getPolyConnectSupportURL() {
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String URL) {
        polyConnectSupportURL = URL;
    }

    /**
     * One wizard screen: its title string, image resource and step type. lottieAnimationId is 0
     * unless the four-argument constructor sets it.
     */
    static class PressureSensorSetupStep {
        public String title;
        public int image;
        public Type type;
        public int lottieAnimationId;

        PressureSensorSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
            this.lottieAnimationId = 0;
        }

        PressureSensorSetupStep(Type type, String title, int image, int imageAnimation) {
            this.title = title;
            this.image = image;
            this.type = type;
            this.lottieAnimationId = imageAnimation;
        }

        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToThePressureAnalyzer,
            isCloseToModule,
            isTestLora,
            congratulationsTestSucceeded,

            pressureReferenceValueStart,

            isYourFilterClean,
            cleanYourFilter,
            stopFiltering,
            putYourFilteringSystemBackIntoOperation,
            lowValueReading,
            highValueReading,
            filterTypeSelection,
            openSuctionValve,
            openTheDischargeValve,
            fluctuationValueReading,
            connectPlugInEcoR,
            keepDeviceCloseToThePlugInEcoR,
            threeMaximumPressuresDetermination,
            congratulationsMaximumPressuresAreCalibrated,
            maximumPressureWintering,
            maximumPressurePerformance,
            maximumPressureBoost,
            closeTheDischargeValveBeforeReadings,
        }
    }

    /**
     * Which consistency check failed in errorManager; none means no error was shown yet.
     */
    enum CalibrationError {
        none,
        boostValueRead,
        highValueRead,
        gapStaticMaximal,
        gapStaticNominal,
    }

    /**
     * State of the plug-in maximum-pressure calibration. The stage runs wintering, performance,
     * boost, then none and end. Each reading starts at the Integer.MAX_VALUE sentinel, so
     * setPressureValues drops any reading not taken.
     */
    public static class PlugInCalibration {
        public CalibrationStep currentCalibrationStep = CalibrationStep.maximumPressureWintering;
        public double maximumPressureWintering = Integer.MAX_VALUE;
        public double maximumPressurePerformance = Integer.MAX_VALUE;
        public double maximumPressureBoost = Integer.MAX_VALUE;

        public enum CalibrationStep {
            none,
            maximumPressureWintering,
            maximumPressurePerformance,
            maximumPressureBoost,
            end
        }

        PlugInCalibration() {

        }
    }
}
