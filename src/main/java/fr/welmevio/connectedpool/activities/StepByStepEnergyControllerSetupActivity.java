/*
 * Runs a setup wizard for an energy controller: the phone connects over Bluetooth, the user picks
 * a counter configuration preset, the device scans its bus on input 0, and a LoRa pairing test
 * with the relay or gateway follows when one exists. The single `currentStep` drives what
 * `updateUI` shows and what the Next button does. Product and Bluetooth events arriving on the
 * main thread move the wizard from step to step. Preset edits go into `localDeviceCacheCopy`, a
 * clone of the shared device cache. The success and End exits copy it back into the shared cache
 * before they launch `StartSetupActivity`.
 */
package fr.welmevio.connectedpool.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepByStepEnergyControllerSetupActivity extends WFBLActivity implements InstallationGuideURL
{
    /**
     * Stored and returned only through the InstallationGuideURL accessors below; null until a
     * caller sets it.
     */
    public String installationGuideURL;
    public String polyConnectSupportURL;
    /**
     * Chosen in onCreate from the device metadata, for example an LRPower device gets seven ids.
     * It stays null when none of the three checks match, and is passed as is to the preset filter.
     */
    int[] availableProbeIds;
    /**
     * Presets filtered by availableProbeIds and rebuilt in onResume after a network refresh.
     * AnswersSection shows one row per entry, and handleAnswerClick indexes into this list, so a
     * row position is a preset index.
     */
    ArrayList<JSONObject> availableConfigurationPresets;
    /**
     * Empty while the LoRa test has no answer, then "success" or "timeout". In the TestLora step
     * it picks the title and button, and an empty value makes updateUI start a pairing test.
     */
    private String testResult = "";
    /**
     * Read from saved state or the intent. When true, leaving the wizard on success starts
     * StartSetupActivity as a fresh task instead of only finishing.
     */
    private Boolean fromInstallation = false;
    /**
     * Cloned from the shared cache after default configuration is applied. Preset edits land here,
     * and the shared cache only changes when copyFieldsTo is called on the exit paths.
     */
    private Product localDeviceCacheCopy;
    private int currentInputIndex = 0;

    private TextView titleTextView;
    private ImageView imageView;
    private Button nextButton;
    private RecyclerView recyclerView;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;

    public Product device;
    private String deviceSerialNumber;
    /**
     * Passed through unchanged to StartSetupActivity and kept across recreation by
     * onSaveInstanceState.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Target of the LoRa association command; set in onCreate from the garden relay product or
     * else the pool gateway, and stays null when neither exists.
     */
    public Product gateway;

    /**
     * The only wizard state; each transition replaces it with a new SetupStep and then calls
     * updateUI.
     */
    private SetupStep currentStep;

    /**
     * Wires the views, restores the serial number and flags, and resolves the device, finishing at
     * once if there is none. It then resets the device cache to defaults and clones it, picks the
     * gateway and the probe ids, and starts at the Connect step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_level_indicator_controller_setup);
        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        nextButton = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);
        mEnteteTextView = findViewById(R.id.enteteTextView);
        CurvesView blueCurves = findViewById(R.id.blueCurves);
        blueCurves.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Saved state wins over the intent so a recreated activity keeps its values; currentStep
        // and testResult are not saved, so recreation restarts at Connect.
        if (savedInstanceState != null)
        {
            this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            this.fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            this.featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        }
        else
        {
            if (this.getIntent() != null)
            {
                this.deviceSerialNumber = this.getIntent().getStringExtra("deviceSerialNumber");
                this.fromInstallation = this.getIntent().getBooleanExtra("fromInstallation", false);
                this.featureSteps = this.getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        if (this.deviceSerialNumber != null && !this.deviceSerialNumber.isEmpty())
        {
            this.device = DataManager.getInstance().getDevice(this.deviceSerialNumber);
        }

        // An absent, empty or unknown serial number ends the activity; the return is needed
        // because everything below dereferences device.
        if (this.device == null)
        {
            finish();
            return;
        }

        // Defaults are applied to the shared cache before cloning, so the working copy starts from
        // the default configuration rather than from earlier edits.
        DataManager.getInstance().getDeviceCache(this.device).setDefaultConfiguration();
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(this.device).clone();

        // The garden relay product is checked first, so when both a relay and a pool gateway exist
        // the relay becomes the LoRa target.
        if (connectedGarden != null && connectedGarden.getRelayProduct() != null)
        {
            gateway = connectedGarden.getRelayProduct();
        }
        else if (connectedPool != null && connectedPool.getGateway() != null)
        {
            gateway = connectedPool.getGateway();
        }

        if (device.metadata.isVistapool())
        {
            availableProbeIds = new int[]{46};
        }
        else if (device.metadata.isPoolPower())
        {
            availableProbeIds = new int[]{50, 51};
        }
        else if (device.metadata.isLRPower())
        {
            availableProbeIds = new int[]{42, 43, 44, 45, 49, 50, 51};
        }
        // Example: a PoolPower device passes {50, 51}, so only presets for those probe ids are
        // offered in the counter selection step.
        availableConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeIds(availableProbeIds);

        // The wizard always begins by asking for a Bluetooth connection, with no image.
        currentStep = new SetupStep(getString(R.string.keepPhoneCloseToModule), 0,
                SetupStep.Action.Connect, null);

        // The adapter keeps the concrete activity so its section can read currentStep and
        // availableConfigurationPresets.
        this.recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepEnergyControllerSetupActivity) mThisActivity);

        recyclerView.setAdapter(this.recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickNextButton();
            }
        });

        if (currentStep.action == SetupStep.Action.TestLora && testResult.equals(""))
        {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Saves the same three values onCreate restores; the step reached and the test result are not
     * kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("fromInstallation", this.fromInstallation);
        savedInstanceState.putString("deviceSerialNumber", this.deviceSerialNumber);
        savedInstanceState.putParcelableArrayList("featureSteps", this.featureSteps);
    }

    /**
     * Redraws, lets the base class check Bluetooth, then refreshes presets from the network. The
     * callback only rebuilds the filtered list, so the rows show the new presets at the next
     * updateUI.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        updateUI();

        ensureBleIsAvailable();

        NetworkingModule.INSTANCE.updateSensorsConfigurationPresets(new Runnable()
        {
            @Override
            public void run()
            {
                availableConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeIds(availableProbeIds);
            }
        }, null);
    }

    /**
     * Fades the title, image and answer list, swapping each one's content while it is invisible,
     * and sets the Next button for the current step. Entering TestLora with no result also starts
     * the pairing test here, so callers only need to set the step and call updateUI.
     */
    @Override
    protected void updateUI()
    {
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));

        StepByStepEnergyControllerSetupActivity.animatedChange(mThisActivity, titleTextView, new Runnable()
        {
            @Override
            public void run()
            {
                // In TestLora the title reports the outcome once known; before an answer, and in
                // every other step, it shows the step title.
                if (currentStep.action == SetupStep.Action.TestLora) {
                    if (testResult.equals("success"))
                        titleTextView.setText(R.string.testSucceeded);
                    else if (testResult.equals("timeout"))
                        titleTextView.setText(R.string.testFailed);
                    else
                        titleTextView.setText(currentStep.title);
                } else
                    titleTextView.setText(currentStep.title);
            }
        });
        StepByStepEnergyControllerSetupActivity.animatedChange(mThisActivity, imageView, new Runnable()
        {
            @Override
            public void run()
            {
                // An image id of 0 means the step has none; the bitmap is decoded sampled to the
                // view's current size and the view is collapsed when empty.
                if (currentStep.image != 0)
                {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                    imageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        });
        StepByStepEnergyControllerSetupActivity.animatedChange(mThisActivity, recyclerView, new Runnable()
        {
            @Override
            public void run()
            {
                recyclerViewAdapter.update();
            }
        });
        // Connect enables the button only when the device is reachable by Bluetooth with a known
        // BluetoothDevice, and BLUETOOTH_SCAN events re-check this. TestLora hides it until a
        // result exists. Other steps, such as selectCounter, hide it because the answer rows act
        // as buttons.
        switch (currentStep.action)
        {
            case Connect:
                nextButton.setText(getString(R.string.connect));
                enableView(nextButton, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case TestLora:
                if (testResult.equals("success"))
                {
                    enableView(nextButton, true);
                    nextButton.setText(R.string.next);
                    nextButton.setVisibility(View.VISIBLE);
                }
                else if (testResult.equals("timeout"))
                {
                    enableView(nextButton, true);
                    nextButton.setText(R.string.retry);
                    nextButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    nextButton.setVisibility(View.GONE);
                }
                break;

            default:
                nextButton.setVisibility(View.GONE);
        }

        // The reply arrives later as DEVICE_UPDATED or ERROR_COM in onProductEvent, which sets
        // testResult and clears the busy indicator.
        if (currentStep.action == SetupStep.Action.TestLora && testResult.equals(""))
        {
            showBusy(true);
            pairingAndLoraTest();
        }
    }

    /**
     * Click event on the Next button
     */
    public void onClickNextButton()
    {
        // Connect starts a Bluetooth read. TestLora either leaves the wizard on success or retries
        // on timeout. Next only redraws, and End leaves the same way as a successful test.
        switch (currentStep.action)
        {
            case Connect:
                onClickConnect(nextButton);
                break;
            case TestLora:
                if (testResult.equals("success"))
                {
                    if (fromInstallation)
                    {
                        // Commits the wizard's edits to the shared cache before the next activity
                        // reads the device by serial number.
                        localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        // launch setup activity
                        final Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        // NEW_TASK with CLEAR_TASK drops this wizard and everything beneath it, so
                        // Back from the setup activity cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        finish();
                    }
                }
                else if (testResult.equals("timeout"))
                {
                    // testResult stays "timeout" during the retry, so the title keeps the failure
                    // text until the next reply overwrites it.
                    showBusy(true);
                    pairingAndLoraTest();
                }
                break;
            case Next:
                updateUI();
                break;
            case End:
                if (fromInstallation)
                {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                    // launch setup activity
                    final Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    finish();
                }
                break;
        }
    }

    /**
     * Only starts a read; the result comes back as DEVICE_UPDATED in the Connect branch of
     * onProductEvent, which clears the busy indicator.
     */
    public void onClickConnect(View v)
    {
        showBusy(true);
        device.setupRead();
    }

    /**
     * Sends an association request naming the gateway's serial number. It relies on gateway set in
     * onCreate, and the reply's "paired" boolean decides success or timeout.
     */
    private void pairingAndLoraTest()
    {
        CommandeAssociation association = new CommandeAssociation();
        association.mbAssociation = true;
        association.mTblAssocieDissocie.add(gateway.manufacturerData.getSN());
        device.association(association);
    }

    /**
     * answerIndex is the row position, which is also the index into availableConfigurationPresets.
     * In selectCounter the preset is applied to input 0 of the working copy and a bus scan starts.
     * Clicks in any other step do nothing.
     */
    public void handleAnswerClick(int answerIndex)
    {
        switch (currentStep.action)
        {
            case selectCounter:
                setupSubTypeFromPreset(availableConfigurationPresets.get(answerIndex));
                JSONObject params = new JSONObject();
                try
                {
                    // The scan parameters are input 0 plus the type and subType just taken from
                    // the preset, so the device looks for that kind of counter.
                    params.put("inputIndex", 0);
                    params.put("type", localDeviceCacheCopy.inputsData.mInputs[0].getType().getIntValue());
                    params.put("subType", localDeviceCacheCopy.inputsData.mInputs[0].getSubType());
                    showBusy(true);
                    device.startBusScan(params);
                }
                catch (JSONException e)
                {
                }
                break;
        }
    }

    /**
     * Clears input 0 of the working copy, then fills it from the preset keys type, subType, unit,
     * interval, expression and expressionInverse. Each entry of its "sensors" array becomes a new
     * Input. A missing key throws at that point, leaving the fields set before it in place.
     */
    void setupSubTypeFromPreset(JSONObject subType)
    {
        localDeviceCacheCopy.inputsData.mInputs[0].resetAll();

        try
        {
            localDeviceCacheCopy.inputsData.mInputs[0].setType(Input.SensorType.fromIntValue(subType.getInt("type")));
            localDeviceCacheCopy.inputsData.mInputs[0].setSubType(subType.getInt("subType"));
            localDeviceCacheCopy.inputsData.mInputs[0].setUnitType(Input.SensorUnit.fromIntValue(subType.getInt("unit")));
            localDeviceCacheCopy.inputsData.mInputs[0].setInterval(subType.getInt("interval"));
            localDeviceCacheCopy.inputsData.mInputs[0].setFunction(subType.getString("expression"));
            localDeviceCacheCopy.inputsData.mInputs[0].setReverseFunction(subType.getString("expressionInverse"));

            JSONArray sensorsArray = subType.getJSONArray("sensors");
            ArrayList<Input> sensors = new ArrayList<>();
            if (sensorsArray != null)
            {
                // Example: a preset with two sensor objects yields two Inputs, in array order,
                // each with its own name, type, unit, interval and expressions.
                for (int i = 0; i < sensorsArray.length(); i++)
                {
                    JSONObject sensor = sensorsArray.getJSONObject(i);
                    Input input = new Input();
                    input.setName(sensor.getString("name"));
                    input.setType(Input.SensorType.fromIntValue(sensor.getInt("type")));
                    input.setUnitType(Input.SensorUnit.fromIntValue(sensor.getInt("unit")));
                    input.setInterval(sensor.getInt("interval"));
                    input.setFunction(sensor.getString("expression"));
                    input.setReverseFunction(sensor.getString("expressionInverse"));

                    sensors.add(input);
                }
                // The new sensor list replaces whatever sensors input 0 had before the reset.
                if (localDeviceCacheCopy != null && localDeviceCacheCopy.inputsData != null && localDeviceCacheCopy.inputsData.mInputs != null)
                {
                    localDeviceCacheCopy.inputsData.mInputs[0].setSensors(sensors);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ignores events while paused, without a product, or for another product. DEVICE_UPDATED
     * advances the wizard according to the current step, and ERROR_COM reports lost communication.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (!isResumed)
            return;
        if (event.product == null)
            return;
        if (!event.product.equals(device))
            return;
        switch (event.type)
        {
            case ProductEvent.DEVICE_UPDATED:
                switch (currentStep.action)
                {
                    case Connect:
                        // After the Bluetooth read, a pending controller update is offered first;
                        // both the popup's continuation and the no-update path move on to counter
                        // selection.
                        if (isUpdateAvailable(device)) {
                            showBusy(false);
                            showControllerUpdateRequiredPopup(device, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    // Next Step
                                    currentStep = new SetupStep(getString(R.string.counterSelection), 0,
                                            SetupStep.Action.selectCounter, null);
                                    updateUI();
                                }
                            });
                        } else {
                            showBusy(false);
                            // Next Step
                            currentStep = new SetupStep(getString(R.string.counterSelection), 0,
                                    SetupStep.Action.selectCounter, null);
                            updateUI();
                        }
                        break;

                    case TestLora:
                        // The same "paired" flag picks the sound and the result; outside
                        // installation the device's last radio contact time is also set to now.
                        SoundPlayer.getInstance().playSound(event.body.getBoolean("paired"));

                        if (event.body.getBoolean("paired"))
                        {
                            testResult = "success";
                            if (!fromInstallation)
                                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                        }
                        else
                        {
                            testResult = "timeout";
                        }
                        showBusy(false);
                        updateUI();
                        break;

                    case selectCounter:
                        // An empty reply body means no scan result yet, so the scan is sent again
                        // with the same parameters while the busy indicator stays shown.
                        if (event.body.isEmpty() == true)
                        {
                            // When the reply body is empty, the scan is restarted using type and
                            // subType from localDeviceCacheCopy, which holds the chosen preset.
                            Product cp = localDeviceCacheCopy;
                            JSONObject params = new JSONObject();
                            try
                            {
                                params.put("inputIndex", 0);
                                params.put("type", cp.inputsData.mInputs[0].getType().getIntValue());
                                params.put("subType", cp.inputsData.mInputs[0].getSubType());
                                device.startBusScan(params);
                            }
                            catch (JSONException e)
                            {

                            }
                        }
                        else
                        {
                            showBusy(false);
                            // After a successful scan, the LoRa test runs only if the current app
                            // variant has a relay product or gateway. Without one, the wizard
                            // exits here, from installation with localDeviceCacheCopy copied into
                            // the shared cache first.
                            if (event.body.getBoolean("success") == true)
                            {
                                // Lora test must be done
                                if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null)
                                        ||
                                        (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))
                                {
                                    currentStep = new SetupStep(getString(R.string.testLora), 0,
                                            SetupStep.Action.TestLora, null);
                                    updateUI();
                                }
                                else if (fromInstallation)
                                {
                                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                    // launch setup activity
                                    final Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    finish();
                                }
                                else
                                {
                                    finish();
                                }
                            }
                            else
                            {
                                // The step stays selectCounter, so the user can pick another
                                // preset and scan again after dismissing the dialog.
                                showBusy(false);
                                enableView(nextButton, true);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
                                builder.setTitle(R.string.informations);
                                builder.setMessage(R.string.probeDetectionFail);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                            }
                        }
                        break;
                }
                break;
            // Any communication error clears busy and shows a popup; in TestLora it also counts as
            // a timeout, so the button offers a retry.
            case ProductEvent.ERROR_COM:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.connectperdue));
                if (currentStep.action == SetupStep.Action.TestLora)
                    testResult = "timeout";
                updateUI();
                break;
        }
    }

    /**
     * The base class handles the event first; here only a scan result during Connect matters,
     * re-checking whether the device is now reachable for the Connect button.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event)
    {
        super.onBluetoothEvent(event);
        if (!isResumed)
            return;
        if (!event.product.equals(device))
            return;
        switch (event.type)
        {
            case BluetoothEvent.BLUETOOTH_SCAN:
                switch (currentStep.action)
                {
                    case Connect:
                        enableView(nextButton, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                        break;
                }
                break;
        }
    }

    /**
     * Fades target out, runs runnable once the fade-out ends so the content swap is never visible,
     * then fades back in. Because the swap is delayed, the view still shows old content right
     * after updateUI returns.
     */
    public static void animatedChange(Context context, final View target, final Runnable runnable)
    {
        Animation outm = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation inm = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        outm.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                runnable.run();
                inm.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                target.startAnimation(inm);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        target.startAnimation(outm);
    }

    /**
     * Acts only on a successful BLE firmware update. With a relay or gateway it redraws and stays
     * on the current step. Otherwise it leaves like the other exits, but without copying
     * localDeviceCacheCopy into the shared cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY)
        {
            // Lora test must be done
            if ((App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null)
                    ||
                    (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null))
            {
                updateUI();
            }
            else if (fromInstallation)
            {
                // launch setup activity
                final Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                finish();
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * These four accessors only store and return the two URL fields for the InstallationGuideURL
     * interface.
     */
    @Override
    public String getInstallationGuideURL()
    {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String url)
    {
        this.installationGuideURL = url;
    }

    @Override
    public String getPolyConnectSupportURL()
    {
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String url)
    {
        this.polyConnectSupportURL = url;
    }

    /**
     * Holds a single section, AnswersSection; update rebinds everything so the row count is read
     * again from the current step.
     */
    private static class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        StepByStepEnergyControllerSetupActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepEnergyControllerSetupActivity activity)
        {
            this.activity = activity;
            addSection("AnswersSection", new AnswersSection(activity, 0));
        }

        public void update()
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Lists answer buttons for the current step: one per preset in selectCounter and none in any
     * other step.
     */
    static class AnswersSection extends Section
    {
        StepByStepEnergyControllerSetupActivity activity;
        int index;

        public AnswersSection(StepByStepEnergyControllerSetupActivity activity, int index)
        {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            switch (activity.currentStep.action)
            {
                case selectCounter:
                    return activity.availableConfigurationPresets.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            AnswersViewHolder answerHolder = (AnswersViewHolder) holder;
            switch (activity.currentStep.action)
            {
                case selectCounter:
                    // optString is used, so a preset without a name shows an empty button rather
                    // than throwing.
                    answerHolder.tvTitle.setText(activity.availableConfigurationPresets.get(position).optString("name"));
                    break;

            }
            // The bound position is the preset index passed to handleAnswerClick; update refreshes
            // all rows, so positions follow the current presets list.
            answerHolder.tvTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        /**
         * tvTitle is the Button from the step_by_step_button_listitem layout that shows the preset
         * name and takes the click.
         */
        static class AnswersViewHolder extends RecyclerView.ViewHolder
        {
            final Button tvTitle;

            public AnswersViewHolder(View view)
            {
                super(view);
                this.tvTitle = view.findViewById(R.id.button);
            }
        }
    }

    /**
     * Describes one wizard screen: a title, an image resource id where 0 means none, the action
     * that drives the button and the events, an animation id, and optional parameters. The
     * four-argument constructor sets the animation id to 0.
     */
    static class SetupStep
    {
        public enum Action
        {
            /**
             * Connect, TestLora and selectCounter are set by this activity's transitions; Next and
             * End are handled by onClickNextButton.
             */
            Next, End, Connect, TestLora, selectCounter
        }

        public String title;
        public int image;
        public Action action;
        public int lottieAnimationId;
        public JSONObject actionParameters;

        SetupStep(String title, int image, Action action, JSONObject actionParameters)
        {
            this(title, 0, image, action, actionParameters);
        }

        SetupStep(String title, int lottieAnimationId, int image, Action action, JSONObject actionParameters)
        {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
            this.actionParameters = actionParameters;
        }
    }
}
