/*
 * Guides the user through a fixed series of on-screen steps for calibrating one input of a device,
 * then runs the calibration as a chain of Bluetooth requests driven by onProductEvent. Pressing
 * Calibrate erases the input's calibration. The reset event starts the probe prefeed, and the
 * prefeed-started event schedules the first read. Each read result goes to onReading, which keeps
 * a sliding window and then reads again, sends the calibration, or stops the prefeed. The written
 * event stores the returned offset and stops the prefeed, and the prefeed-stopped event decides
 * the result in onPreFeedEvent.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;

/**
 * Single-point (pH 7.01) calibration of a pool sensor input, over Bluetooth.
 * The probe is read until 20 consecutive readings lie within 5 raw units, then calibrated at 700;
 * an offset above 100 after calibration means a faulty probe. In installation the outcome goes on
 * to StartSetupActivity as "calibrationResult"; otherwise it is reported to the server.
 */
public class SensorCalibrationActivity extends WFBLActivity {

    /**
     * Outcome of the calibration, passed on as its int value.
     */
    public enum CalibrationResult {
        none(-1),
        success(0),
        faultyProbe(1);

        public final int intValue;

        CalibrationResult(int intValue) {
            this.intValue = intValue;
        }

        // Any unknown value, such as a missing extra, gives none.
        public static CalibrationResult fromIntValue(int intValue) {
            // For example, 1 gives faultyProbe, while 7 or -1 give none.
            for (CalibrationResult result : CalibrationResult.values()) {
                if (result.intValue == intValue) {
                    return result;
                }
            }
            return none;
        }
    }

    /**
     * One screen of the guide: its step type, its instruction text and a drawable, where 0 hides
     * the image.
     */
    static class CalibrationStep {
        enum Type {
            keepDeviceCloseToTheSensor,
            stopFiltering,
            extractPhProbe,
            openThePhSolutionSachet,
            dipTheProbeInThePhSolutionSachet,
            putThePhProbeBackIntoItsHolder
        }

        final Type type;
        final String title;
        final int image;

        CalibrationStep(Type type, String title, int image) {
            this.type = type;
            this.title = title;
            this.image = image;
        }
    }

    /**
     * Width of the stability window: the last 20 readings are compared.
     */
    private static final int STABLE_READINGS = 20;
    /**
     * Reading budget per attempt. With reads spaced 500 ms apart, 120 readings take at least a
     * minute.
     */
    private static final int MAX_READINGS = 120;

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;

    /**
     * These extras are reread from the saved state when the screen is recreated.
     */
    private String deviceSerialNumber;
    private int inputIndex;
    private Input input;
    private boolean fromInstallation;
    private boolean backIntoOperation;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private CalibrationStep currentStep;
    /**
     * Stays none until onPreFeedEvent decides on success or faultyProbe.
     */
    private CalibrationResult calibrationResult = CalibrationResult.none;

    private Handler readHandler;
    /**
     * Counts every reading of the attempt, while consecutiveValues keeps only the latest
     * STABLE_READINGS.
     */
    private int numberOfReadings;
    private final ArrayList<Integer> consecutiveValues = new ArrayList<>();
    /**
     * Null until the device reports the calibration as written. onPreFeedEvent uses this to tell
     * an unstable run from a finished one.
     */
    private Integer calibrationOffset;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_step_by_step_pool_guard_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // No question is asked here, so the answers list stays hidden.
        recyclerView.setVisibility(View.GONE);

        // A saved state takes priority over the intent, since onSaveInstanceState writes the same
        // keys.
        Bundle extras = bundle != null ? bundle : (getIntent() != null ? getIntent().getExtras() : null);
        if (extras != null) {
            deviceSerialNumber = extras.getString("deviceSerialNumber");
            inputIndex = extras.getInt("inputIndex", -1);
            fromInstallation = extras.getBoolean("fromInstallation", false);
            backIntoOperation = extras.getBoolean("backIntoOperation", false);
            featureSteps = extras.getParcelableArrayList("featureSteps");
        }
        // Without a serial number the current device is calibrated.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }
        // Finishes when there is no device, or when inputIndex (which defaults to -1 when missing)
        // falls outside the device's inputs.
        if (device == null || inputIndex < 0 || inputIndex >= device.inputsData.mInputs.length) {
            finish();
            return;
        }
        input = device.inputsData.mInputs[inputIndex];

        // The guide always starts at the first step. currentStep is not saved, so a recreated
        // screen starts over.
        currentStep = new CalibrationStep(CalibrationStep.Type.keepDeviceCloseToTheSensor, getString(R.string.keepYourDeviceCloseToThePoolGuard), R.drawable.device_close_to_lrpg);

        button.setOnClickListener(view -> onClickButton());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
        outState.putInt("inputIndex", inputIndex);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putBoolean("backIntoOperation", backIntoOperation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibration));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads are only scheduled between onResume and onPause.
        readHandler = new Handler();
        showBusy(false);
        updateUI();
    }

    @Override
    protected void onPause() {
        // onResume creates a new handler each time. Here every pending read is removed, and the
        // null handler makes later scheduling in onPreFeedEvent and onReading skip while paused.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        titleTextView.setText(currentStep.title);
        if (currentStep.image != 0) {
            // The image is decoded at the view's current size.
            imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }

        button.setVisibility(View.VISIBLE);
        switch (currentStep.type) {
            case keepDeviceCloseToTheSensor:
                // Connect is only enabled when the device communicates over Bluetooth and has a
                // Bluetooth device object.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.connect);
                break;
            case dipTheProbeInThePhSolutionSachet:
                enableView(button, true);
                button.setText(R.string.calibrate);
                break;
            default:
                enableView(button, true);
                button.setText(R.string.next);
                break;
        }
    }

    private void onClickButton() {
        switch (currentStep.type) {
            case keepDeviceCloseToTheSensor:
                showBusy(true);
                // The step does not change here. The guide moves on when the DEVICE_UPDATED event
                // for this read arrives.
                device.setupRead();
                break;
            case stopFiltering:
                // Each Next press moves one step, in this order: stop filtering, extract the
                // probe, open the sachet, dip the probe. The last of these steps asks for
                // Calibrate.
                currentStep = new CalibrationStep(CalibrationStep.Type.extractPhProbe, getString(R.string.extractThePhProbeFromItsHolder), R.drawable.extract_ph_probe);
                updateUI();
                break;
            case extractPhProbe:
                currentStep = new CalibrationStep(CalibrationStep.Type.openThePhSolutionSachet, getString(R.string.openThePhXSolutionSachet, "7.01"), R.drawable.open_ph7_sachet);
                updateUI();
                break;
            case openThePhSolutionSachet:
                currentStep = new CalibrationStep(CalibrationStep.Type.dipTheProbeInThePhSolutionSachet, getString(R.string.dipTheProbeInThePhXSolutionSachet, "7.01"), R.drawable.put_probe_into_ph7_sachet);
                updateUI();
                break;
            case dipTheProbeInThePhSolutionSachet:
                onClickCalibrate();
                break;
            case putThePhProbeBackIntoItsHolder:
                finishWithResult();
                break;
        }
    }

    /**
     * Every press restarts the stability window and the reading budget from zero.
     */
    private void onClickCalibrate() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.calibrationInProgress));
        // Reset so that a new attempt after an unstable or unplugged result starts from an empty
        // window.
        numberOfReadings = 0;
        consecutiveValues.clear();
        calibrationOffset = null;
        // The calibration is erased first, and the DEVICE_RESET event that follows starts the
        // prefeed.
        device.eraseSensorCalibration(calibrationParameters(null));
    }

    /**
     * A null value leaves out the "value" key, as for the erase. The calibrate call passes 700.
     */
    private JSONObject calibrationParameters(Integer value) {
        JSONObject calibrationParameters = new JSONObject();
        try {
            calibrationParameters.put("inputIndex", inputIndex);
            if (value != null) {
                calibrationParameters.put("value", value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return calibrationParameters;
    }

    static boolean isProbeFaulty(Integer calibrationOffset) {
        // Null is never faulty. For example, -101 and 101 are faulty, while 100 and -100 are not.
        return calibrationOffset != null && Math.abs(calibrationOffset) > 100;
    }

    /**
     * Whether the last STABLE_READINGS values lie within 5 raw units of each other.
     */
    static boolean isStable(ArrayList<Integer> values) {
        // Fewer than 20 readings never count as stable, and onReading caps the list at 20. For
        // example, 20 readings from 512 to 517 span 5 and pass, while a single 518 among them
        // makes the span 6 and fails.
        if (values.size() < STABLE_READINGS) return false;
        int smallestValue = Integer.MAX_VALUE;
        int highestValue = Integer.MIN_VALUE;
        for (int value : values) {
            smallestValue = Math.min(smallestValue, value);
            highestValue = Math.max(highestValue, value);
        }
        return highestValue - smallestValue <= 5;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Ignores events while the screen is not resumed, and events from any other product.
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }
        switch (event.type) {
            case ProductEvent.ERROR_COM: // connection lost
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                updateUI();
                break;
            case ProductEvent.DEVICE_IDENTIFIED:
                onProductIdentification(device);
                break;
            case ProductEvent.DEVICE_WRITTEN: // data written: the calibration, with its offset
                // The step checks ignore events of this type that arrive while the guide is on
                // another step.
                if (currentStep.type == CalibrationStep.Type.dipTheProbeInThePhSolutionSachet) {
                    // The returned offset is kept. Stopping the prefeed then leads to
                    // onPreFeedEvent, where the offset decides the result.
                    calibrationOffset = event.body.getInt("calibrationResultOffset");
                    device.sensorPreFeed(inputIndex, false);
                }
                break;
            case ProductEvent.DEVICE_RESET: // calibration erased: the readings can start
                if (currentStep.type == CalibrationStep.Type.dipTheProbeInThePhSolutionSachet) {
                    device.sensorPreFeed(inputIndex, true);
                }
                break;
            case ProductEvent.DEVICE_UPDATED: // data read
                if (currentStep.type == CalibrationStep.Type.keepDeviceCloseToTheSensor) {
                    showBusy(false);
                    currentStep = new CalibrationStep(CalibrationStep.Type.stopFiltering, getString(R.string.pleaseStopFilteringBeforeStartingTheCalibrationProcess), R.drawable.turn_filtering_off);
                    updateUI();
                } else if (currentStep.type == CalibrationStep.Type.dipTheProbeInThePhSolutionSachet) {
                    if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                        // A prefeed notice carries a start or stop flag and a delay. Every other
                        // update during this step is taken as a reading of the input's raw value.
                        onPreFeedEvent(event.body.getBoolean("sensorPreFeedStarted", false), event.body.getInt("sensorPreFeedDelay", 0));
                    } else {
                        onReading(input.getCurrentRawValue());
                    }
                }
                break;
        }
    }

    private void onPreFeedEvent(boolean started, int delaySeconds) {
        if (started) {
            // The first read waits for the prefeed delay. For example, a delay of 30 gives 30000
            // ms, computed as a long.
            if (readHandler != null) readHandler.postDelayed(() -> device.readSensorValue(inputIndex), delaySeconds * 1000L);
            return;
        }
        // A stopped prefeed always ends the attempt, so the connection is closed and the progress
        // indicator hidden before the outcome is chosen.
        BleManager.getInstance().endConnection();
        App.getInstance().getInfoManager().hide();
        // Prefeed stops after the calibration was written, or when the readings never settled.
        if (calibrationOffset == null) {
            // Unstable: the popup only closes, leaving the dip step in place so Calibrate can be
            // pressed again.
            showBusy(false);
            showPopup(R.string.calibrationErrorUnstableValueTitle, R.string.calibrationErrorUnstableValueDescription, null);
        } else if (isProbeFaulty(calibrationOffset)) {
            SoundPlayer.getInstance().playSound(false);
            calibrationResult = CalibrationResult.faultyProbe;
            // Faulty: closing the popup leaves through finishWithResult with faultyProbe.
            showPopup(R.string.calibrationErrorFaultyProbeTitle, R.string.calibrationErrorFaultyProbeDescription, this::finishWithResult);
        } else {
            SoundPlayer.getInstance().playSound(true);
            calibrationResult = CalibrationResult.success;
            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.inputCalibratedSuccessfully), () -> {
                // Success: once the check popup closes, the last guide step asks the user to put
                // the probe back, and its button leaves with success.
                currentStep = new CalibrationStep(CalibrationStep.Type.putThePhProbeBackIntoItsHolder, getString(R.string.putThePhProbeBackIntoItsHolder), R.drawable.put_the_probe_back_in_place);
                updateUI();
            });
        }
    }

    private void onReading(int readValue) {
        // No usable reading: the probe is unplugged.
        if (readValue == Integer.MAX_VALUE) {
            // The window and the count are cleared and the connection is ended. The dip step
            // stays, so Calibrate can start a new attempt.
            numberOfReadings = 0;
            consecutiveValues.clear();
            BleManager.getInstance().endConnection();
            App.getInstance().getInfoManager().hide();
            showBusy(false);
            showPopup(R.string.calibrationErrorProbeUnpluggedTitle, R.string.calibrationErrorProbeUnpluggedDescription, null);
            return;
        }
        consecutiveValues.add(readValue);
        numberOfReadings++;
        // Sliding window: the 21st reading pushes out the oldest, keeping exactly STABLE_READINGS
        // values.
        if (consecutiveValues.size() > STABLE_READINGS) {
            consecutiveValues.remove(0);
        }
        if (isStable(consecutiveValues)) {
            // A stable window sends the calibration write. No further read is scheduled, and the
            // DEVICE_WRITTEN event continues the chain.
            device.calibrate(calibrationParameters(700));
        } else if (numberOfReadings < MAX_READINGS) {
            // Otherwise the next read is scheduled 500 ms later, or skipped while paused.
            if (readHandler != null) readHandler.postDelayed(() -> device.readSensorValue(inputIndex), 500);
        } else {
            // Given up: the prefeed stop then reports unstable values.
            numberOfReadings = 0;
            consecutiveValues.clear();
            // calibrationOffset is still null here, so the stop event leads to the unstable-values
            // popup.
            device.sensorPreFeed(inputIndex, false);
        }
    }

    private void showPopup(int title, int message, Runnable onDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(title));
        builder.setMessage(getString(message));
        // The dialog cannot be cancelled, so only the Done button closes it and runs onDone.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, (dialog, which) -> {
            if (onDone != null) onDone.run();
        });
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * In installation the set-up goes on with the result; otherwise the result is reported to the
     * server before leaving.
     */
    private void finishWithResult() {
        if (fromInstallation) {
            // The result travels as its int value under "calibrationResult", which
            // CalibrationResult.fromIntValue can turn back into the enum.
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", true);
            intent.putExtra("featureSteps", featureSteps);
            intent.putExtra("calibrationResult", calibrationResult.intValue);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
            return;
        }
        // leave reopens the main screen with a cleared task only when backIntoOperation is set.
        // Otherwise the screen simply closes.
        Runnable leave = () -> {
            showBusy(false);
            if (backIntoOperation) {
                Intent intent = App.getMainViewIntent(mThisActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        };
        // After a failed report the screen stays open, showing a connection-error popup.
        Runnable error = () -> {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
        };
        showBusy(true);
        // faultyProbe is reported as a faulty probe, and any other result is reported as a
        // calibration.
        if (calibrationResult == CalibrationResult.faultyProbe) {
            NetworkingModule.INSTANCE.reportInputFaultyProbe(input, leave, error);
        } else {
            NetworkingModule.INSTANCE.reportInputCalibration(input, leave, error);
        }
    }
}
