/*
 * Walks the user through wiring a sensor to one input of the current device, one screen per step,
 * and writes the chosen sensor preset to that input. The preset arrives as a JSON string, from the
 * intent or from saved state, and decides which input index is used. onCreate builds the ordered
 * list of SetupStep entries, and the single button moves through them. updateUI redraws the title,
 * image and wire colours for the current step. The Connect step clones the cached product and
 * applies the preset to the chosen input, then uploads it and writes the device. A DEVICE_WRITTEN
 * product event then moves the flow on to the final step.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSetUpActivity extends WFBLActivity {

    public static final int SENSOR_SET_UP_ACTIVITY = 3232;

    /**
     * Position in the device's input array that the preset is applied to; it also picks the LRMS
     * wiring image and the input number shown to the user.
     */
    private int inputIndex;
    /**
     * Parsed preset; onClickTransmit reads the keys "type", "unit", "interval", "expression" and
     * "expressionInverse" from it, and updateWiringViews reads the optional "wiring" array.
     */
    private JSONObject selectedSensorPreset;

    /**
     * Built once in onCreate: an optional Next step, then always one Connect step and one End
     * step, so it holds two or three entries.
     */
    private ArrayList<SetupStep> setupSteps;
    /**
     * Index into setupSteps of the step on screen; it moves forward on a Next click or on a
     * DEVICE_WRITTEN event, and never moves back.
     */
    int step;

    /**
     * Created in onResume and emptied and cleared in onPause, so it exists only while the activity
     * is resumed.
     */
    private Handler readHandler;

    private TextView titleTextView;
    private ImageView imageView;
    private ConstraintLayout wiringLayout;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        wiringLayout = findViewById(R.id.wiringLayout);
        wire1ImageView = findViewById(R.id.wire1ImageView);
        wire2ImageView = findViewById(R.id.wire2ImageView);
        wire3ImageView = findViewById(R.id.wire3ImageView);
        button = findViewById(R.id.button);

        // Always restarts at the first step, even when state is restored, because step is not
        // saved in onSaveInstanceState.
        step = 0;

        // The two branches parse the preset the same way; only its source differs (the saved
        // bundle or the launching intent). A missing or unparseable preset finishes the activity.
        if (savedInstanceState != null) {
            String selectedSensorPresetStr = savedInstanceState.getString("selectedSensorPreset", "");

            if (selectedSensorPresetStr.isEmpty()) {
                finish();
            } else {
                try {
                    selectedSensorPreset = new JSONObject(selectedSensorPresetStr);
                    // A PT100 thermometer always goes on the last input: with getNbIn() returning
                    // 4, inputIndex is 3. Every other type takes the first unused input.
                    // inputIndex is worked out again here rather than read back from the bundle.
                    if (selectedSensorPreset.optInt("type", -1) == Input.SensorType.thermometer_PT100.getIntValue()) {
                        inputIndex = DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbIn() - 1;
                    } else {
                        inputIndex = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
                    }
                } catch (JSONException e) {
                    finish();
                }
            }
        } else {
            if (getIntent() == null || getIntent().getExtras() == null) {
                finish();
            } else {
                String selectedSensorPresetStr = getIntent().getStringExtra("selectedSensorPreset");
                if (selectedSensorPresetStr == null) {
                    finish();
                } else {
                    try {
                        selectedSensorPreset = new JSONObject(selectedSensorPresetStr);
                        if (selectedSensorPreset.optInt("type", -1) == Input.SensorType.thermometer_PT100.getIntValue()) {
                            inputIndex = DataManager.getInstance().getDeviceCache(device).manufacturerData.getNbIn() - 1;
                        } else {
                            inputIndex = DataManager.getInstance().getDeviceCache(device).inputsData.getFirstUnusedSensor();
                        }
                    } catch (JSONException e) {
                        finish();
                    }
                }
            }
        }

        setupSteps = new ArrayList<>();

        // Only battery watering products of the listed types get a leading "cut and stripped wire"
        // step, with a yellow or blue image by type; every other device starts directly at the
        // Connect step.
        if (device.isWateringProduct() && device.isBattery()) {
            if (device.manufacturerData.getType() == CtesWFBL.MTYPE_JORO) {
                setupSteps.add(new SetupStep(getString(R.string.makeSureTheWireIsCutAndStripped), R.drawable.cut_and_stripped_wire_yellow, SetupStep.Action.Next));
            } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_FL_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRIP_WAN) {
                setupSteps.add(new SetupStep(getString(R.string.makeSureTheWireIsCutAndStripped), R.drawable.cut_and_stripped_wire_blue, SetupStep.Action.Next));
            }
        }

        // Watering products get a generic title. Other devices name the input 1-based, so
        // inputIndex 2 is shown as input 3.
        setupSteps.add(new SetupStep(device.isWateringProduct() ? getString(R.string.connectTheSensor) : getString(R.string.connectTheSensorToTheInputX, inputIndex + 1), getSetupImage(), SetupStep.Action.Connect));
        setupSteps.add(new SetupStep(getString(R.string.congratulations), R.drawable.congratulations, SetupStep.Action.End));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next only advances locally. Connect disables the button until the write ends in
                // success or failure, so it can't be sent twice. End leaves the flow.
                switch (setupSteps.get(step).action) {
                    case Next:
                        step += 1;
                        updateUI();
                        break;

                    case Connect:
                        enableView(button, false);
                        onClickTransmit(null);
                        break;

                    case End:
                        Intent intent;
                        // In the connected-garden setup, watering products go on to controller
                        // setup; all others open the controller view. FLAG_ACTIVITY_CLEAR_TOP
                        // removes activities stacked above the target.
                        if (App.getInstance().isConnectedGardenBased() && Product.getWateringTypes().contains(device.manufacturerData.getType())) {
                            intent = new Intent(mThisActivity, ControllerSetupActivity.class);
                        } else {
                            intent = App.getControllerViewIntent(mThisActivity, device);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        });

        // Reset per instance, so the lost-connection message in onProductEvent is shown at most
        // once for each pass through this screen.
        mWarningTold = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.installation);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        initGUID();
    }

    /**
     * Maps the device type to the wiring drawable for the Connect step. It returns 0 when nothing
     * matches, which updateUI treats as "no image". For LRMS types inputs 0–2 have a separate
     * powered variant chosen by Input.isAlimentedType on the preset type. Input 3 has a single
     * image, and any other index falls through to 0.
     */
    private int getSetupImage() {
        switch (device.manufacturerData.getType()) {
            case CtesWFBL.MTYPE_LRIP_WAN:
            case CtesWFBL.MTYPE_LRAG_EU:
            case CtesWFBL.MTYPE_LRAG_US:
            case CtesWFBL.MTYPE_LRIP_FL_EU:
            case CtesWFBL.MTYPE_LRIP_FL_US:
                return R.drawable.lrip_fl_setup_input;

            case CtesWFBL.MTYPE_LRIS_EU:
            case CtesWFBL.MTYPE_LRIS_US:
            case CtesWFBL.MTYPE_SMART_IS:
                return R.drawable.lris_setup_input;

            case CtesWFBL.MTYPE_LRMS_EU:
            case CtesWFBL.MTYPE_LRMS_US:
                switch (inputIndex) {
                    case 0:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input0_powered;
                        } else {
                            return R.drawable.lrms_setup_input0;
                        }

                    case 1:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input1_powered;
                        } else {
                            return R.drawable.lrms_setup_input1;
                        }

                    case 2:
                        if (Input.isAlimentedType(Input.SensorType.fromIntValue(selectedSensorPreset.optInt("type", -1)))) {
                            return R.drawable.lrms_setup_input2_powered;
                        } else {
                            return R.drawable.lrms_setup_input2;
                        }

                    case 3:
                        return R.drawable.lrms_setup_input3;

                    default:
                        break;
                }
                break;

            case CtesWFBL.MTYPE_JORO:
                return R.drawable.joro_setup_input;

            default:
                break;
        }
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the preset string is read back in onCreate; a missing preset there finishes the
        // activity.
        savedInstanceState.putInt("inputIndex", inputIndex);
        if (selectedSensorPreset != null) {
            savedInstanceState.putString("selectedSensorPreset", selectedSensorPreset.toString());
        }
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.installation));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created before updateUI so that the handler exists for the whole resumed period.
        readHandler = new Handler();

        updateUI();
    }

    @Override
    protected void onPause() {
        // Drops every pending callback and message before the handler is released.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    //region UI update

    @Override
    protected void updateUI() {
        super.updateUI();

        // Shows progress as 1-based position over the step count, e.g. step 1 of 3 steps gives
        // "(2/3)".
        mEnteteTextView.setText(String.format("%s (%d/%d)", getString(R.string.installation), step + 1, setupSteps.size()));

        // Each runnable runs only after its view has faded out, so it reads step at that moment
        // and shows the current step even if step changed during the fade.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(setupSteps.get(step).title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                if (setupSteps.get(step).image != 0) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, setupSteps.get(step).image));
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });

        animatedChange(mThisActivity, wiringLayout, new Runnable() {
            @Override
            public void run() {
                updateWiringViews();
            }
        });

        // Re-enabling the button here is what makes it usable again after a failed Connect
        // attempt, because the failure paths in onClickTransmit call updateUI.
        switch (setupSteps.get(step).action) {
            case Next:
            case Connect:
                button.setText(getString(R.string.suivant));
                enableView(button, true);
                break;

            case End:
                button.setText(getString(R.string.great));
                enableView(button, true);
                break;

            default:
                break;
        }
    }

    private ImageView wire1ImageView;
    private ImageView wire2ImageView;
    private ImageView wire3ImageView;
    private void updateWiringViews() {
        // Wire swatches are shown only on the Connect step and only when the preset has a "wiring"
        // array. Otherwise the whole layout goes transparent but keeps its space.
        if (setupSteps.get(step).action == SetupStep.Action.Connect && selectedSensorPreset.optJSONArray("wiring") != null) {
            wiringLayout.setAlpha(1);
            JSONArray wiring = selectedSensorPreset.optJSONArray("wiring");
            // Handles at most three wires. A wire entry that is missing or has no "rgba" array
            // hides its ImageView, so a preset with two wires hides the third.
            for (int i = 0; i < 3; i++) {
                JSONObject wire = wiring.optJSONObject(i);

                if (wire != null) {
                    JSONArray rgbaArray = wire.optJSONArray("rgba");
                    if (rgbaArray != null) {
                        switch (i) {
                            case 0:
                                try {
                                    // rgba holds red, green and blue as 0–255 values and alpha as
                                    // a 0–1 fraction. For example, [255, 128, 0, 0.5] gives
                                    // argb(127, 255, 128, 0), since 0.5*255 = 127.5 is cut to 127.
                                    // If reading fails, the view is still made visible with its
                                    // previous colour.
                                    wire1ImageView.setBackgroundColor(Color.argb((int) (rgbaArray.getDouble(3) * 255), (int) rgbaArray.getDouble(0), (int) rgbaArray.getDouble(1), (int) rgbaArray.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire1ImageView.setVisibility(View.VISIBLE);
                                break;

                            case 1:
                                try {
                                    wire2ImageView.setBackgroundColor(Color.argb((int) (rgbaArray.getDouble(3) * 255), (int) rgbaArray.getDouble(0), (int) rgbaArray.getDouble(1), (int) rgbaArray.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire2ImageView.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                try {
                                    wire3ImageView.setBackgroundColor(Color.argb((int) (rgbaArray.getDouble(3) * 255), (int) rgbaArray.getDouble(0), (int) rgbaArray.getDouble(1), (int) rgbaArray.getDouble(2)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                wire3ImageView.setVisibility(View.VISIBLE);
                                break;

                            default:
                                break;
                        }
                    } else {
                        switch (i) {
                            case 0:
                                wire1ImageView.setVisibility(View.GONE);
                                break;

                            case 1:
                                wire2ImageView.setVisibility(View.GONE);
                                break;

                            case 2:
                                wire3ImageView.setVisibility(View.GONE);
                                break;

                            default:
                                break;
                        }
                    }
                } else {
                    switch (i) {
                        case 0:
                            wire1ImageView.setVisibility(View.GONE);
                            break;

                        case 1:
                            wire2ImageView.setVisibility(View.GONE);
                            break;

                        case 2:
                            wire3ImageView.setVisibility(View.GONE);
                            break;

                        default:
                            break;
                    }
                }
            }
        } else {
            wiringLayout.setAlpha(0);
        }
    }

    /** Run a runnable within an animated change (fade out/fade in)
     * @param context a context
     * @param v the view to be changed
     * @param runnable the runnable to be run once the view has faded out
     **/
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        // The fade-in starts only from the fade-out's end callback, so the view swaps its content
        // while it is invisible.
        final Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {
                // The content change runs before the fade-in starts; a caller's runnable must
                // therefore be quick, since it runs on the animation callback.
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(animation1);
    }

    //endregion

    //region Transmission

    //region Send

    @Override
    public void onClickTransmit(View v) {
        try {
            // Works on a clone so the shared cache is left unchanged unless the upload succeeds.
            // Only the success callback copies the clone back.
            final Product localCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

            // getInt and getString throw JSONException when a key is missing or has the wrong
            // type. The catch below then plays the false sound and calls updateUI, which
            // re-enables the button.
            localCacheCopy.inputsData.mInputs[inputIndex].setType(Input.SensorType.fromIntValue(selectedSensorPreset.getInt("type")));
            localCacheCopy.inputsData.mInputs[inputIndex].setUnitType(Input.SensorUnit.fromIntValue(selectedSensorPreset.getInt("unit")));
            localCacheCopy.inputsData.mInputs[inputIndex].setInterval(selectedSensorPreset.getInt("interval"));

            localCacheCopy.inputsData.mInputs[inputIndex].setFunction(selectedSensorPreset.getString("expression"));
            localCacheCopy.inputsData.mInputs[inputIndex].setReverseFunction(selectedSensorPreset.getString("expressionInverse"));

            showBusy(true);

            NetworkingModule.INSTANCE.updateIJCModule(localCacheCopy, new Runnable() {
                @Override
                public void run() {
                    // updatedAt is copied first, then the rest of the clone's fields, and the
                    // cache is saved before any device write. This means the write requests below
                    // read the updated cache.
                    DataManager.getInstance().getDeviceCache(device).generalData.setUpdatedAt(localCacheCopy.generalData.getUpdatedAt());
                    localCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

                    // When the cached name differs from the device's, devices that are not
                    // WiFi/HTTP v2, or that talk over Bluetooth, get a name write instead of the
                    // configuration write, and the method stops there.
                    if (!device.generalData.getName().equals(DataManager.getInstance().getDeviceCache(device).generalData.getName())) {
                        if (!device.isWifiAndHttpV2() || device.communicationData.isByBluetooth()) {
                            nameRequest();
                            return;
                        }
                    }

                    configRequest();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Upload failure: plays the false sound, shows a cross popup, and redraws the
                    // step, which makes the button usable again for a retry.
                    SoundPlayer.getInstance().playSound(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    updateUI();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            SoundPlayer.getInstance().playSound(false);
            updateUI();
        }
    }

    protected void configRequest() {
        // Does nothing while the device is being accessed asynchronously; otherwise it shows the
        // busy state and sends the whole cached configuration.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
        }
    }

    protected void nameRequest() {
        // Same guard as configRequest; only the cached name is written.
        if (!device.isAsynchronouslyAccessed()) {
            showBusy(true);
            device.writeName(DataManager.getInstance().getDeviceCache(device).generalData.getName());
        }
    }

    //endregion

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent evt) {
        super.onProductEvent(evt);

        // Ignores events that arrive while paused or that belong to another product.
        if (isResumed && evt.product != null && evt.product.equals(device)) {
            switch (evt.type) {
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);

                    if (!mWarningTold) {
                        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                        mWarningTold = true;
                    }

                    // After a lost connection, device data is refreshed only once a push has been
                    // received.
                    if (App.getInstance().pushHasBeenReceived) {
                        handleDeviceUpdate(device);
                    }
                    updateUI();
                    break;

                case ProductEvent.DEVICE_WRITTEN:
                    // Reports the written module and program data, then advances one step. In this
                    // flow that moves from Connect to the End step.
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                    showBusy(false);
                    step += 1;
                    updateUI();
                    break;

                default:
                    break;
            }
        }
    }

    //endregion

    //region Helper classes

    static class SetupStep {
        /**
         * Next just advances, Connect sends the preset to the device, and End leaves for the
         * controller screens.
         */
        public enum Action {
            Next,
            Connect,
            End
        }

        public String title;
        public int image;
        public Action action;

        SetupStep(String title, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
        }
    }

    //endregion
}
