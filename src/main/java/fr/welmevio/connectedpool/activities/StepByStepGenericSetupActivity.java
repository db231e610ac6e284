/*
 * Runs a step-by-step setup wizard for one device: a Bluetooth connection step, an optional live
 * sensor check, and an optional radio pairing test against the garden relay or the pool gateway.
 * onCreate builds the ordered setupSteps list, the integer step indexes into it, and updateUI
 * shows the current entry's title, animation or image, and button. Button clicks, bus events
 * (ProductEvent, BluetoothEvent) and the firmware-update result either move step forward or leave
 * the activity. Leaving means finishing, or restarting StartSetupActivity in a fresh task with the
 * serial number, fromInstallation and featureSteps. testResult holds the pairing outcome, and both
 * the title and the button read it.
 */
package fr.welmevio.connectedpool.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses device, connectedGarden, connectedPool, mThisActivity, mEnteteTextView and isResumed from
 * WFBLActivity. device is read in onCreate just after super.onCreate, so it must already be set by
 * then.
 */
public class StepByStepGenericSetupActivity extends WFBLActivity {

    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;
    private Button button;
    private LinearLayout liveControlLayout;
    /**
     * Main-thread handler that runs liveControlRunnable; onPause clears its queue, which stops
     * live polling.
     */
    private Handler liveControlHandler;
    private Runnable liveControlRunnable;
    private boolean fromInstallation;
    /**
     * Not read here, only carried: restored from saved state or the intent and passed on unchanged
     * to StartSetupActivity.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Built once in onCreate in a fixed order: Connect at index 0, then LiveControl if
     * hasLiveControl, then TestLora if a relay or gateway exists.
     */
    private ArrayList<SetupStep> setupSteps;
    /**
     * Index into setupSteps. This class only resets it to 0 in onCreate and increments it, and it
     * is not saved, so recreating the activity restarts the wizard at Connect.
     */
    int step;

    /**
     * "" means the pairing test has not run yet, "success" means the device paired, and "timeout"
     * means it failed or hit a communication error. updateUI starts the test on a TestLora step
     * only while the value is "".
     */
    private String testResult;

    /**
     * One wizard page: a title, either a Lottie raw resource or a drawable, and the action the
     * main button performs.
     */
    static class SetupStep {
        public enum Action {
            Next, End, Connect, TestLora, LiveControl
        }

        public String title;
        /**
         * Raw resource id of a Lottie animation; 0 tells updateUI to show image as a bitmap
         * instead.
         */
        public int lottieAnimationId;
        public int image;
        public Action action;

        /**
         * Shortcut for steps with no Lottie animation: passes 0 as lottieAnimationId.
         */
        SetupStep(String title, int image, Action action) {
            this(title, 0, image, action);
        }

        SetupStep(String title, int lottieAnimationId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so the first visit to a TestLora step launches the pairing test.
        testResult = "";
        // Created in onCreate on the UI thread, so posted runnables run on the main looper.
        liveControlHandler = new Handler();

        setContentView(R.layout.activity_generic_setup);
        this.titleTextView = (AutofitTextView) findViewById(R.id.titleTextView);
        this.imageView = (LottieAnimationView) findViewById(R.id.imageView);
        // -1 loops each Lottie animation until cancelAnimation is called in updateUI.
        this.imageView.setRepeatCount(-1);
        this.liveControlLayout = (LinearLayout) findViewById(R.id.liveControlLayout);
        this.liveControlLayout.setVisibility(View.GONE);
        this.button = (Button) findViewById(R.id.button);

        // Saved state takes priority over the launching intent, so a recreated activity keeps the
        // flags it had.
        if (savedInstanceState != null) {
            this.fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            this.featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if(getIntent() != null){
            this.fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            this.featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        setupSteps = new ArrayList<>();

        //Connect bluetooth
        String stringRes = getString(R.string.keepPhoneCloseToModule);
        // Connect always comes first; clicking it starts a setup read, and its reply drives the
        // rest of the flow.
        setupSteps.add(new SetupStep(stringRes, 0, SetupStep.Action.Connect));
        // hasLiveControl returns false in this class, so the LiveControl step is added only when
        // an override returns true.
        if (this.hasLiveControl()) {
            //Live control
            String previouslyPressed = getString(R.string.attachKookie);
            this.liveControlRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each read of input 0 produces a DEVICE_UPDATED event, whose LiveControl
                    // branch posts this runnable again, forming a polling loop.
                    device.readSensorValue(0);
                }
            };
            setupSteps.add(new SetupStep(previouslyPressed, R.raw.lottie_door, 0, SetupStep.Action.LiveControl));
        }
        //Lora test
        if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {

            // Added only for a LoRa child that has somewhere to pair with: the relay on garden
            // builds or the gateway on pool builds. The same condition is repeated wherever
            // Connect finishes, to choose between moving on to this step and leaving.
            setupSteps.add(new SetupStep(getString(R.string.testInProgress), 0, SetupStep.Action.TestLora));
        }

        step = 0;

        // Every click dispatches on the action of the step shown at that moment.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (setupSteps.get(step).action) {
                    case Next:
                        ++step;
                        updateUI();
                        break;
                    case Connect:
                        // Does not move step; the step changes later, when the read reply arrives
                        // as DEVICE_UPDATED in onProductEvent.
                        onClickConnect(button);
                        break;
                    case LiveControl:
                        // Hides the live panel at once, before the fade in updateUI runs.
                        findViewById(R.id.liveControlLayout).setVisibility(View.GONE);
                        ++step;
                        updateUI();
                        break;

                    case TestLora:
                        // The button is visible here only after a result: "success" leaves the
                        // wizard and "timeout" reruns the pairing. With "" the button is hidden,
                        // so nothing happens.
                        if (testResult.equals("success")) {
                            if (fromInstallation) {
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                // NEW_TASK with CLEAR_TASK drops the current back stack, so Back
                                // from StartSetupActivity cannot return to this wizard.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            } else {
                                finish();
                            }
                        } else if (testResult.equals("timeout")) {
                            // testResult stays "timeout" during the retry, so the title keeps
                            // showing the failure until a new DEVICE_UPDATED or ERROR_COM event
                            // replaces it.
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    case End:

                        if (fromInstallation) {
                            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            finish();
                        } else {
                            finish();
                        }
                        break;
                }
            }
        });

        // Resets the inherited warning flag for this screen.
        mWarningTold = false;
        // Retien si a deji ete montre
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sets the header to the calibrate text; updateUI in onResume then replaces it with the
        // setup text.
        initGUID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flags are saved; step and testResult start over when the activity is recreated.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        this.mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        this.mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders on every resume. Coming back to a TestLora step whose test never started
        // launches the pairing from updateUI.
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Removes pending live-control reads so no sensor polling runs while paused. Events that
        // arrive while paused are also dropped by the isResumed checks.
        liveControlHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        this.mEnteteTextView.setText(getString(R.string.setup));
        // Hidden for every step first; only the LiveControl case below shows it again.
        liveControlLayout.setVisibility(View.GONE);
        // The title changes when the fade-out ends, so it reflects step and testResult as they are
        // at that moment, not when updateUI was called.
        animatedChange(this.mThisActivity, this.titleTextView, new Runnable() {
            @Override
            public void run() {
                // On a TestLora step the result text replaces the step title: "success" shows the
                // succeeded text and "timeout" the failed text.
                if(setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("success")){
                    titleTextView.setText(getString(R.string.testSucceeded));
                } else if(setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("timeout")){
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(setupSteps.get(step).title);
                }
            }
        });
        animatedChange(this.mThisActivity, this.imageView, new Runnable() {
            @Override
            public void run() {
                // Stops and clears the previous visual so an old animation or bitmap does not stay
                // on screen while the new one loads.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);

                if (setupSteps.get(step).lottieAnimationId != 0) {
                    // The composition loads asynchronously; the listener attaches and starts it
                    // once it is parsed.
                    LottieCompositionFactory.fromRawRes(mThisActivity, setupSteps.get(step).lottieAnimationId).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition result) {
                            imageView.setComposition(result);
                            imageView.playAnimation();
                        }
                    });
                } else {
                    // Decodes the drawable sampled to the view's current width and height to keep
                    // the bitmap close to display size.
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), setupSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
                }
            }
        });

        switch (setupSteps.get(step).action) {
            case Next:
                this.button.setText(getString(R.string.next));
                enableView(this.button, true);
                break;
            case Connect:
                // Resets the cached configuration to defaults before the setup read, so the read
                // starts from a known state.
                DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
                this.button.setText(getString(R.string.next));
                enableView(this.button, true);
                // This call overrides the one above: the button is enabled only when the device is
                // reached over Bluetooth and a BluetoothDevice is known. Scan events in
                // onBluetoothEvent refresh this later.
                enableView(this.button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                break;
            case LiveControl:
                this.liveControlLayout.setVisibility(View.VISIBLE);
                // The write reply (DEVICE_WRITTEN) posts liveControlRunnable, which starts the
                // polling loop.
                device.setupWrite();
                this.button.setText(getString(R.string.next));
                enableView(this.button, true);
                break;

            case TestLora:
                //Test Lora
                if (testResult.equals("success")) {
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if (testResult.equals("timeout")) {
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    // While the result is pending, the button is hidden so the user cannot act
                    // until a pairing reply or communication error arrives.
                    titleTextView.setText(R.string.testInProgress);
                    button.setVisibility(View.GONE);
                }
                break;
            case End:
                this.button.setText(getString(R.string.begin));
                enableView(this.button, true);
                break;
        }

        // Starts the pairing only when no result exists yet, so re-rendering after "success" or
        // "timeout" does not start it again.
        if (setupSteps.get(step).action == SetupStep.Action.TestLora) {
            if (testResult.equals("")) {
                showBusy(true);
                pairingAndLoraTest();
            }
        }
    }

    /**
     * Shows the busy state until onProductEvent handles the read reply.
     */
    public void onClickConnect(View v) {
        showBusy(true);
        device.setupRead();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // Events that arrive while paused are dropped rather than queued, so a reply received in
        // the background is lost.
        if (!isResumed) {
            return;
        }

        // Only events about this activity's device are handled; events about other products are
        // ignored.
        if (event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case ProductEvent.DEVICE_UPDATED:
                    // The meaning of DEVICE_UPDATED depends on the current step: a read reply
                    // during Connect, a sensor value during LiveControl, and a pairing result
                    // during TestLora.
                    switch (setupSteps.get(step).action){
                        case Connect:
                            Product deviceData;
                            JSONObject obj;
                            boolean bSucces = false;

                            // With firmware pending, the popup takes over. The runnable passed to
                            // it applies the same rule as a normal success: go to TestLora when it
                            // applies, otherwise leave.
                            if (isUpdateAvailable(device)) {
                                showBusy(false);
                                showControllerUpdateRequiredPopup(device,
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                                                        (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {
                                                    ++step;
                                                    updateUI();
                                                } else {
                                                    if (fromInstallation) {
                                                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                        intent.putExtra("fromInstallation", fromInstallation);
                                                        intent.putExtra("featureSteps", featureSteps);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        finish();
                                                    }
                                                }
                                            }
                                        });
                            } else if (device.usesBusConnectedSensor()) {
                                // For bus-connected sensors, an empty body is the plain read
                                // reply, which starts a bus scan on input 0 using the cached type
                                // and subtype. A non-empty body is read as the scan outcome
                                // through its "success" flag.
                                if (event.body.isEmpty()) {
                                    deviceData = DataManager.getInstance().getDeviceCache(device);

                                    try {
                                        obj = new JSONObject();
                                        obj.put("inputIndex", 0);
                                        obj.put("type", deviceData.inputsData.mInputs[0].getType().getIntValue());
                                        obj.put("subType", deviceData.inputsData.mInputs[0].getSubType());
                                        device.startBusScan(obj);
                                    } catch (JSONException ignored) {

                                    }
                                } else {
                                    showBusy(false);
                                    bSucces = event.body.getBoolean("success");

                                    if (bSucces) {
                                        if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                                                (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {
                                            ++step;
                                            updateUI();
                                        } else {
                                            if (fromInstallation) {
                                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                intent.putExtra("fromInstallation", fromInstallation);
                                                intent.putExtra("featureSteps", featureSteps);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                finish();
                                            }
                                        }
                                    } else {
                                        // The step stays on Connect and the button is re-enabled,
                                        // so the user can run the read and scan again after the
                                        // dialog.
                                        showBusy(false);
                                        enableView(button, true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                                        builder.setTitle(R.string.informations);
                                        builder.setMessage(R.string.probeDetectionFail);
                                        builder.setPositiveButton(R.string.ok, null);
                                        builder.show();
                                    }
                                }
                            } else {
                                // A device without a bus sensor needs only the read reply to
                                // finish Connect.
                                showBusy(false);

                                if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                                        (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {
                                    ++ step;
                                    updateUI();
                                } else {
                                    if (fromInstallation) {
                                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                        intent.putExtra("fromInstallation", fromInstallation);
                                        intent.putExtra("featureSteps", featureSteps);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        finish();
                                    }
                                }
                            }
                            break;

                        case LiveControl:
                            TextView liveControlTextView = (TextView) findViewById(R.id.liveControlTextView);
                            ImageView liveControlImageView = (ImageView) findViewById(R.id.liveControlImageView);
                            // Raw value 1 means open and anything else means closed; for example,
                            // 1 on a door sensor shows the open door icon and the opened text, and
                            // 0 shows the closed ones.
                            int intValue = device.inputsData.mInputs[0].getCurrentRawValue();

                            // The equipment type comes from the cached copy of the device, while
                            // the raw value comes from the live device object.
                            InputMetaData.EquipmentType equipment = DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[0].metadata.equipmentType;

                            switch (equipment) {

                                case doorSensor:
                                    liveControlImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), intValue == 1 ? R.drawable.ic_door_right_hand_open :
                                            R.drawable.ic_door_right_hand_closed));
                                    break;
                                case skydomeSensor:
                                    liveControlImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), intValue == 1 ? R.drawable.ic_window_ceiling :
                                            R.drawable.ic_window_ceiling_closed));
                                    break;
                                default:
                                    liveControlImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), intValue == 1 ? R.drawable.ic_circle :
                                            R.drawable.ic_circle_fill));
                                    break;
                            }
                            liveControlTextView.setText(App.getInstance().getString(intValue == 1 ? R.string.opened : R.string.closed));
                            // Schedules the next read, which continues the polling loop started by
                            // DEVICE_WRITTEN.
                            liveControlHandler.post(this.liveControlRunnable);
                            break;

                        case TestLora:
                            // The association reply's "paired" flag decides the outcome; the
                            // result sound plays before the screen re-renders.
                            boolean paired = event.body.getBoolean("paired");

                            if (paired) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";

                                // The last radio communication time is recorded only outside the
                                // installation flow.
                                if (!fromInstallation) {
                                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                }
                                showBusy(false);
                                updateUI();
                            } else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                                showBusy(false);
                                updateUI();
                            }
                            break;
                    }
                    break;

                case ProductEvent.DEVICE_WRITTEN:
                    // Every write reply posts a read, which starts the live polling loop after
                    // setupWrite from the LiveControl step.
                    liveControlHandler.post(this.liveControlRunnable);
                    break;

                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);

                    // On the TestLora step a communication error counts as a failed test, so the
                    // retry button appears; on other steps the screen only re-renders with busy
                    // cleared.
                    if(setupSteps.get(step).action == SetupStep.Action.TestLora){
                        testResult = "timeout";
                    }
                    updateUI();
                    break;
            }
        }
    }

    /**
     * Sends an association command holding one serial number, of the garden relay or else the pool
     * gateway, checked in that order. The reply arrives as a DEVICE_UPDATED event with a "paired"
     * flag.
     */
    private void pairingAndLoraTest(){
        CommandeAssociation commande = new CommandeAssociation();
        commande.mbAssociation = true;

        if(App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null){
            commande.mTblAssocieDissocie.add(connectedGarden.getRelayProduct().manufacturerData.getSN());
        } else if(App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null){
            commande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        }
        device.association(commande);
    }

    /**
     * Fades the view out, runs onFadedOut while it is invisible so the content swap is hidden,
     * then fades it back in. Both animations are loaded fresh on each call.
     */
    public static void animatedChange(final Context c, final View v, final Runnable onFadedOut) {
        final Animation animation = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs before the fade-in starts, so the new content is in place when the view
                // becomes visible again.
                onFadedOut.run();
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                v.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the wizard where it is.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case BleDfuActivity.BLE_DFU_ACTIVITY:
                // After a successful firmware update, the same rule applies as after a successful
                // Connect: go to TestLora when it applies, otherwise leave.
                if (device.isLoRaChild() && ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                        (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))) {
                    ++step;
                    updateUI();
                } else {
                    if (fromInstallation) {
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base handling runs first, even while paused; only this class's own handling is
        // skipped when not resumed.
        super.onBluetoothEvent(event);

        if (!isResumed) {
            return;
        }
        if (event.product.equals(this.device)) {
            switch (event.type) {
                case BluetoothEvent.BLUETOOTH_SCAN:
                    switch (setupSteps.get(step).action){
                        case Connect:
                            // During Connect, each scan result re-checks whether the device is
                            // reachable over Bluetooth and enables or disables the button to
                            // match.
                            enableView(this.button, !device.communicationData.isByBluetooth() || device.communicationData.getBluetoothDevice() == null ?
                                    false : true);
                            break;
                    }
            }
        }
    }


    /**
     * Decides in onCreate whether a LiveControl step is added; returns false here.
     */
    public boolean hasLiveControl() {
        return false;
    }
}
