/*
 * Guides the user through pairing a water level regulator over Bluetooth, followed by a radio
 * pairing test when the pool has a gateway or the garden has a relay product. onCreate builds a
 * list of SetupStep entries, and the step index selects the one on screen. updateUI draws that
 * step, and the single button's click handler acts on its action. Results come back as
 * ProductEvent and BluetoothEvent messages, which advance the step, record testResult and call
 * updateUI again. When the flow ends, the activity either finishes or, during installation,
 * restarts the task at StartSetupActivity with the serial number and featureSteps.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepWaterLevelRegulatorSetupActivity extends WFBLActivity {

    /**
     * Ordered steps of the flow: a Connect step first, then a TestLora step only if a relay
     * product or gateway exists when onCreate runs.
     */
    private ArrayList<SetupStep> setupSteps;
    /**
     * True when opened from the installation flow; completion then opens StartSetupActivity
     * instead of just finishing. It is read from saved state first, otherwise from the launching
     * intent, and defaults to false.
     */
    private boolean fromInstallation;
    /**
     * Passed on to StartSetupActivity and saved across recreation. It stays null if neither saved
     * state nor the intent carries it.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    /**
     * Created on each resume and released on pause, so no posted callback outlives the resumed
     * period.
     */
    private Handler readHandler;

    LottieAnimationView imageView;
    private AutofitTextView titleTextView;
    private Button button;

    /**
     * Index into setupSteps of the step on screen. onCreate sets it to 0 and it is not put in
     * saved state, so a recreated activity starts again at the first step.
     */
    int step;

    /**
     * One screen of the flow: title text, bitmap resource id, Lottie animation id (0 when built
     * with the three-argument constructor) and the action the button performs.
     */
    static class SetupStep {
        public enum Action {
            Next,
            End,
            Connect,
            TestLora,
        }

        public String title;
        public int image;
        public int lottieAnimationId;
        public Action action;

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

        setContentView(R.layout.activity_generic_setup);

        titleTextView = findViewById(R.id.titleTextView);

        imageView = findViewById(R.id.imageView);
        // Any animation played in this view repeats without end.
        imageView.setRepeatCount(LottieDrawable.INFINITE);

        button = findViewById(R.id.button);

        step = 0;

        if(savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        setupSteps = new ArrayList<>();
        setupSteps.add(new SetupStep(getString(R.string.keepPhoneCloseToModule), 0, SetupStep.Action.Connect));

        // The radio test step is added only for a connected garden with a relay product or a
        // connected pool with a gateway. The same condition is checked again after connecting, to
        // choose between advancing to the test and leaving the flow.
        if( (App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
            setupSteps.add(new SetupStep(getString(R.string.testInProgress), 0, SetupStep.Action.TestLora));
        }

        // Dispatches on the current step's action, so the same button starts the connection,
        // retries the radio test or leaves the flow.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (setupSteps.get(step).action) {
                    case Next:
                        step++;
                        updateUI();
                        break;
                    case Connect:
                        onClickConnect(button);
                        break;
                    case TestLora:
                        // testResult is "success" or "timeout" only once an answer has arrived.
                        // While it is still empty, updateUI hides the button and nothing happens
                        // here.
                        if(testResult.equals("success")) {
                            if (fromInstallation) {
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task, so StartSetupActivity
                                // becomes its root and Back cannot return to these setup screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            } else {
                                finish();
                            }
                        } else if(testResult.equals("timeout")) {
                            // Resends the association request. testResult stays "timeout" until
                            // onProductEvent records the new answer.
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                    case End:
                        if(fromInstallation) {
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
                    default:
                        break;
                }
            }
        });

        mWarningTold = false;
        Toolbar topToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(topToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);

        // The toolbar's up arrow behaves like the system Back button.
        topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If the pool characteristics are invalid, the pool settings screen opens on top of this
        // one with fromInstallation false and only the pool feature step. This activity stays
        // beneath it and resumes when the user returns.
        if(connectedPool != null && !connectedPool.getPoolCharacteristics().isValid()) {
            Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", false);
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> list = new ArrayList<>();
            list.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            intent.putExtra("featureSteps", list);
            startActivity(intent);
            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        // initGUID sets the header to the calibrate text, but updateUI, called from onResume,
        // replaces it with the setup text.
        initGUID();
        NetworkingModule.INSTANCE.updateSensorsConfigurationPresets(null, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the two values onCreate reads back. step and testResult are not saved.
        savedInstanceState.putBoolean("fromInstallation", fromInstallation);
        savedInstanceState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(this.getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        readHandler = new Handler();
        // Redraws the current step each time the screen returns, for example after the pool
        // settings screen closes. On a TestLora step with no result yet, this also starts the test
        // again.
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Drops any pending callbacks before the handler reference is released.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        super.onPause();
    }

    /**
     * Fades the title and image out, swaps their content and fades them back in, then configures
     * the button for the current action. On a TestLora step with an empty testResult it also
     * starts the radio test. Reaching that step, whether by step++ or by resuming, is therefore
     * what triggers the test.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(this.getString(R.string.setup));
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                // On a TestLora step the title follows testResult: the success text, the failure
                // text on timeout, otherwise the step's own title.
                if(setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("success")) {
                    titleTextView.setText(getString(R.string.testSucceeded));
                } else if(setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("timeout")) {
                    titleTextView.setText(getString(R.string.testFailed));
                } else {
                    titleTextView.setText(setupSteps.get(step).title);
                }
            }
        });
        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);
                // Stops and clears any Lottie content before setting the step bitmap, decoded to
                // the view's current width and height.
                imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), setupSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
            }
        });

        switch (setupSteps.get(step).action) {
            case Next:
                button.setText(getString(R.string.next));
                enableView(button, true);
                break;
            case Connect:
                button.setText(getString(R.string.next));
                // Connect can go ahead only when the device is reached by Bluetooth and has a
                // known Bluetooth device. onBluetoothEvent re-checks this after each scan.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                break;
            // The button is hidden while the test runs. It shows next after success and retry
            // after a timeout.
            case TestLora:
                if(testResult.equals("success")) {
                    button.setText(R.string.next);
                    button.setVisibility(View.VISIBLE);
                } else if(testResult.equals("timeout")) {
                    button.setText(R.string.retry);
                    button.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setText(R.string.testInProgress);
                    button.setVisibility(View.GONE);
                }
                break;
            case End:
                button.setText(getString(R.string.begin));
                enableView(button, true);
                break;
            default:
                break;
        }

        // showBusy stays on until onProductEvent handles a paired answer or a communication error
        // for this device.
        if(setupSteps.get(step).action == SetupStep.Action.TestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    public void onClickConnect(View view) {
        showBusy(true);
        // The busy indicator stays on until onProductEvent handles DEVICE_UPDATED or ERROR_COM for
        // this device.
        device.setupRead();
    }

    /**
     * EventBus delivers this on the main thread. Events that arrive while the activity is not
     * resumed, or that concern another product, are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (!isResumed) {
            return;
        }
        if ((event.product != null) && (event.product.equals(device))) {
            switch (event.type) {
                // A communication error ends the busy state. During the radio test it counts as a
                // timeout, so the retry button appears.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if(setupSteps.get(step).action == SetupStep.Action.TestLora) {
                        testResult = "timeout";
                    }
                    updateUI();
                    break;
                // Handling depends on the current step: on Connect the device has been read, and
                // on TestLora the body carries the pairing answer.
                case ProductEvent.DEVICE_UPDATED:
                    switch (setupSteps.get(step).action) {
                        case Connect:
                            showBusy(false);
                            // When an update is available, the popup is shown and the remaining
                            // steps run only from its callback. Otherwise the same steps run
                            // directly in the else branch.
                            if(isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The device cache gets its default configuration before
                                        // the flow advances to the radio test or leaves.
                                        DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
                                        if((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                                                (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                                            step++;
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
                            } else {
                                DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
                                if((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                                        (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                                    step++;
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
                        case TestLora:
                            // The body's paired flag decides the result: true is success, false is
                            // treated like a timeout.
                            if (event.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                if(!fromInstallation) {
                                    // Outside installation, a successful test also stamps the
                                    // device's last radio communication with the current time
                                    // representation.
                                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                }
                            } else {
                                SoundPlayer.getInstance().playSound(false);
                                testResult = "timeout";
                            }
                            showBusy(false);
                            updateUI();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds an association request with the serial number of the relay product or the gateway,
     * whichever applies, and sends it to the device. If neither applies, nothing is added to the
     * list before sending.
     */
    private void pairingAndLoraTest() {
        //send association message to the device
        CommandeAssociation commandeAssociation = new CommandeAssociation();
        commandeAssociation.mbAssociation = true;
        if(App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) {
            commandeAssociation.mTblAssocieDissocie.add(connectedGarden.getRelayProduct().manufacturerData.getSN());
        } else if(App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null) {
            commandeAssociation.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        }
        device.association(commandeAssociation);
    }

    /**
     * Fades v out, runs runnable when the fade-out ends so the content changes while hidden, then
     * fades v back in. Both animations are loaded fresh on each call, so overlapping calls do not
     * share listeners.
     */
    public static void animatedChange(Context c, View v, Runnable runnable) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Only RESULT_OK goes on; a cancelled or any other result returns early. An OK result from
     * BleDfuActivity then advances to the radio test or leaves the flow, by the same rule used
     * after a successful connect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                break;
            case Activity.RESULT_CANCELED:
            default:
                return;
        }

        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            if((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) ||
                    (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null)) {
                step++;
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
    }

    /**
     * Outcome of the radio test: "" while unknown, "success" after a paired answer, "timeout"
     * after an unpaired answer or a communication error. updateUI starts a test only while it is
     * "", and the retry button starts one directly.
     */
    private String testResult = "";

    /**
     * The base class handles the event first. Then, only while resumed and only for this device,
     * each Bluetooth scan re-evaluates whether the Connect button is enabled.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        if (!isResumed) {
            return;
        }

        if(!event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            case BluetoothEvent.BLUETOOTH_SCAN:
                switch (setupSteps.get(step).action) {
                    case Connect:
                        enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
