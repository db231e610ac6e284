/*
 * Guides the user through setting up a can level indicator controller as a sequence of SetupStep
 * screens. updateUI renders each step as a title, an image, a list of answers and one action
 * button. Answer taps go to handleAnswerClick and button taps go to onClickNextButton; both
 * replace currentStep and call updateUI. Device work (Bluetooth read and write, sensor reads,
 * gateway pairing) starts there, and its results come back as ProductEvent callbacks that choose
 * the next step. Input settings are edited on localDeviceCacheCopy and copied into the DataManager
 * cache only when the flow hands off to StartSetupActivity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements InstallationGuideURL so the documentation link and support link can be stored on this
 * activity and read back by updateUI and onClickNextButton.
 */
public class StepByStepCanLevelIndicatorControllerSetupActivity extends WFBLActivity implements InstallationGuideURL
{
    /**
     * Product being configured, looked up in DataManager by serial number; the activity finishes
     * at once in onCreate if it cannot be found.
     */
    public Product device;
    private String deviceSerialNumber;

    private StepByStepRecyclerViewAdapter recyclerViewAdapter;

    public String installationGuideURL;
    public String polyConnectSupportURL;

    private TextView titleTextView;
    private ImageView imageView;
    private Button nextButton;
    private RecyclerView recyclerView;

    /**
     * Step currently shown. Every transition replaces this object and then calls updateUI, and the
     * answer section reads it to decide how many rows to show.
     */
    private SetupStep currentStep;

    /**
     * Outcome of the pairing test. It is "" before any result, "success" once the device reports
     * paired, and "timeout" after a communication error or a failed pairing. It selects both the
     * title and the button of the isTestLora step.
     */
    private String testResult = "";

    /**
     * Passed through unchanged to StartSetupActivity at the end of the flow.
     */
    private Boolean fromInstallation = false;

    /**
     * Product the controller is paired with during the test step. When it stays null, the test
     * step is skipped and isCloseToModule goes straight to StartSetupActivity.
     */
    public Product gateway;

    /**
     * Index of the input now being configured. It is incremented after each connector is settled
     * and compared with the manufacturer's input count to detect the last one.
     */
    public int currentInputIndex = 0;

    /**
     * Raw value read with the rod outside the container, cast to int. It is kept until the inside
     * reading arrives, so the two can be compared.
     */
    private int readInputOut;

    /**
     * Can type picked for the current input. It is stored so that setInputType can tag the input
     * once the two readings decide its contact type.
     */
    private InputMetaData.EquipmentType selectedType;

    /**
     * Working copy of the device cache that receives every per-input choice. Leaving the flow
     * before its end discards these choices, because they are copied back only on hand-off.
     */
    private Product localDeviceCacheCopy;

    /**
     * Choices offered on the canType step, in row order; the row position tapped is used directly
     * as an index into this list.
     */
    private ArrayList<InputMetaData.EquipmentType> availableCanTypes = new ArrayList<>();

    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    /**
     * When true, only the input at currentInputIndex is configured: the flow goes to
     * isCloseToModule after that one input instead of walking through every connector.
     */
    public boolean isNewConfiguration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_level_indicator_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        nextButton = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);
        // mEnteteTextView is inherited and gets its header text in updateUI.
        mEnteteTextView = findViewById(R.id.enteteTextView);

        CurvesView curves = findViewById(R.id.blueCurves);
        curves.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        //Toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the support action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // A saved state takes priority over the intent extras. Only the serial number,
        // fromInstallation and featureSteps are restored from it.
        if (savedInstanceState != null)
        {
            this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            this.fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            this.featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if(getIntent() != null)
        {
            this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            this.fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            this.featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            this.currentInputIndex = getIntent().getIntExtra("currentInputIndex", 0);
            this.isNewConfiguration = getIntent().getBooleanExtra("isNewConfiguration", false);
        }

        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
        {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // Every later step dereferences device, so the activity cannot run without it.
        if (device == null)
        {
            finish();
            return;
        }

        // A new configuration resets just the selected input in the shared cache: normally open
        // contact, identity function "x", thresholds 0 and 1. Otherwise the whole cache is reset
        // to defaults. In both cases the working copy is cloned after the reset, so it starts from
        // those defaults.
        if (isNewConfiguration)
        {
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setType(Input.SensorType.genericTor_NO);
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setFunction("x");
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setReverseFunction("x");
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setUnitType(Input.SensorUnit.undefined);
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setInterval(0);
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setLowThreshold(0.0);
            DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[currentInputIndex].setHighThreshold(1.0);

            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        } else
        {
            DataManager.getInstance().getDeviceCache(device).setDefaultConfiguration();
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        }

        // A connected garden relay takes priority over the pool gateway. If neither is present,
        // gateway stays null and the pairing test is skipped.
        if (connectedGarden != null && connectedGarden.getRelayProduct() != null)
        {
            gateway = connectedGarden.getRelayProduct();
        } else if (connectedPool.getGateway() != null)
        {
            gateway = connectedPool.getGateway();
        }

        // These three entries give the canType step three rows. The undefined entry is shown as
        // "none" and clears the input instead of measuring it.
        availableCanTypes.add(InputMetaData.EquipmentType.pHCan);
        availableCanTypes.add(InputMetaData.EquipmentType.chlorineCan);
        availableCanTypes.add(InputMetaData.EquipmentType.undefined);

        // The callback redraws only when the documentation step is showing, because that step
        // hides its button until installationGuideURL is non-empty.
        NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(), new Runnable()
        {
            @Override
            public void run()
            {
                if (((StepByStepCanLevelIndicatorControllerSetupActivity)mThisActivity).currentStep.type == (SetupStep.Type.powerOffAndConnectTheEquipment))
                {
                    updateUI();
                }
            }
        }, null);

        // Every run starts with the "is the equipment connected?" question.
        currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourX, Product.getDisplayName(device.manufacturerData.getType())), 0);

        //Liste
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepCanLevelIndicatorControllerSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickNextButton();
            }
        });

        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals(""))
        {
            showBusy(true);

            pairingAndLoraTest();
        }
    }

    /**
     * Saves the same three values that onCreate restores first from a saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on every resume. On the isTestLora step with no result yet, that redraw also
        // starts the pairing test.
        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // Each of the three animated changes swaps its content only after its view has faded out,
        // so the title, image and list update asynchronously.
        mEnteteTextView.setText(getString(R.string.setup));

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            public void run() {
                if (currentStep.type == SetupStep.Type.isTestLora)
                {
                    // On the test step, the title reflects the test outcome; while testResult is
                    // still "", it shows the step's own in-progress title.
                    if (testResult.equals("success"))
                        titleTextView.setText(R.string.testSucceeded);
                    else if (testResult.equals("timeout"))
                        titleTextView.setText(R.string.testFailed);
                    else
                        titleTextView.setText(currentStep.title);
                }
                else
                    titleTextView.setText(currentStep.title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            public void run() {
                // Image id 0 means the step has no picture. The bitmap is sampled to the view's
                // size as measured when the fade-out ends.
                if (currentStep.image!=0)
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                else
                    imageView.setImageBitmap(null);
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // The button's label, visibility and enabled state depend only on the step type, plus
        // testResult on the test step and the Bluetooth state on the connect step.
        switch (currentStep.type)
        {
            case powerOffAndConnectTheEquipment:
                nextButton.setText(getString(R.string.documentation));

                if (installationGuideURL != null && !installationGuideURL.isEmpty())
                {
                    enableView(nextButton, true);
                    nextButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    enableView(nextButton, false);
                    nextButton.setVisibility(View.GONE);
                }
                break;

            // Connecting needs a known Bluetooth device. onBluetoothEvent re-evaluates this after
            // each scan, so the button can become enabled later.
            case keepDeviceCloseToLRCAN:
                nextButton.setText(getString(R.string.connect));
                enableView(nextButton, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice()!= null);
                nextButton.setVisibility(View.VISIBLE);
                break;

            case isCloseToModule:
                nextButton.setVisibility(View.VISIBLE);
                enableView(nextButton, true);
                nextButton.setText(R.string.next);
                break;

            case isTestLora:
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

            case readInputIn:
            case readInputOut:
                nextButton.setText(R.string.sensorsReading);
                nextButton.setVisibility(View.VISIBLE);
            default:
                nextButton.setVisibility(View.GONE);
        }

        // Starts the pairing test when the test step is shown with no result yet. The busy
        // indicator stays on until a DEVICE_UPDATED or ERROR_COM event for the device clears it.
        if (currentStep.type == SetupStep.Type.isTestLora && testResult.equals(""))
        {
            showBusy(true);

            pairingAndLoraTest();
        }
    }

    /**
     * Acts on the single action button according to the current step. It opens the installation
     * guide, starts the Bluetooth read, moves on to the test, retries the test, or hands off to
     * StartSetupActivity.
     */
    public void onClickNextButton()
    {
        switch (currentStep.type)
        {
            case powerOffAndConnectTheEquipment:
                if (installationGuideURL != null && !installationGuideURL.isEmpty())
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL)));
                break;

            case readInputIn:
            case readInputOut:
                break;

            case isCloseToModule:
            {
                // With a gateway, the test step is shown and updateUI starts the pairing because
                // testResult is still "".
                if (gateway != null)
                {
                    currentStep = new SetupStep(SetupStep.Type.isTestLora, getString(R.string.testInProgress), 0);
                    updateUI();
                }
                else
                {
                    // Writes the working copy back into the shared cache before StartSetupActivity
                    // is launched with the serial number. The new task flags clear this activity's
                    // task, so back navigation cannot return into the flow.
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    Intent setupIntent = new Intent(mThisActivity, StartSetupActivity.class);

                    setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    setupIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    setupIntent.putExtra("fromInstallation", fromInstallation);
                    setupIntent.putExtra("featureSteps", featureSteps);

                    startActivity(setupIntent);
                    finish();
                }
            }
            break;

            case keepDeviceCloseToLRCAN:
            {
                showBusy(true);
                // The read result comes back as DEVICE_UPDATED, which then triggers setupWrite;
                // DEVICE_WRITTEN afterwards opens the canType step.
                device.setupRead();
            }
            break;

            case isTestLora:
                if (testResult.equals("success"))
                {
                    localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                    Intent setupIntent = new Intent(mThisActivity, StartSetupActivity.class);

                    setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    setupIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    setupIntent.putExtra("fromInstallation", fromInstallation);
                    setupIntent.putExtra("featureSteps", featureSteps);

                    startActivity(setupIntent);
                    finish();
                }
                else if (testResult.equals("timeout"))
                {
                    showBusy(true);
                    pairingAndLoraTest();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sends an association command for the gateway's serial number to the device. Needs gateway to
     * be non-null, which is checked before the test step is ever entered. The result arrives as
     * DEVICE_UPDATED with a "paired" flag in its body.
     */
    private void pairingAndLoraTest()
    {
        CommandeAssociation commandeAssociation = new CommandeAssociation();
        commandeAssociation.mbAssociation = true;
        commandeAssociation.mTblAssocieDissocie.add(gateway.manufacturerData.getSN());

        device.association(commandeAssociation);
    }

    /**
     * Handles a tap on answer row index, interpreted by the current step: yes or no on the first
     * question, the read button on the reading steps, or a position in availableCanTypes on the
     * canType step.
     */
    public void handleAnswerClick(int index)
    {
        switch (currentStep.type)
        {
            case isEquipmentConnected:
                switch (index)
                {
                    // yes
                    case 0:
                        currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToLRCAN, getString(R.string.keepYourDeviceCloseToTheX, Product.getDisplayName(device.manufacturerData.getType())), 0);
                        updateUI();
                        break;
                    // no
                    case 1:
                        currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), 0);
                        updateUI();
                        break;
                }
                break;

            // Both reading steps trigger the same sensor read; which step is current decides, in
            // onProductEvent, whether the value is the outside or the inside reading.
            case readInputIn:
            case readInputOut:
                showBusy(true);
                device.readSensorValue(currentInputIndex);
                break;

            case canType:
                selectedType = availableCanTypes.get(index);
                // A real can type is provisionally set as normally open, and the rod readings then
                // decide between open and closed. Choosing "none" resets the input and moves on
                // without measuring.
                if (availableCanTypes.get(index) != InputMetaData.EquipmentType.undefined)
                {
                    setInputType(Input.SensorType.genericTor_NO, currentInputIndex, availableCanTypes.get(index));

                    currentStep = new SetupStep(SetupStep.Type.readInputOut, getString(R.string.placeTheRodVerticallyOutsideTheContainer), 0);
                }
                else
                {
                    setInputType(Input.SensorType.undefined, currentInputIndex, availableCanTypes.get(index));

                    // Example: with two inputs, after input 0 the index becomes 1 and connector 2
                    // is asked next; after input 1 the index becomes 2, which equals the input
                    // count, so the phone-near-module step follows.
                    currentInputIndex++;

                    if (isNewConfiguration)
                    {
                        currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                    } else if (currentInputIndex == device.manufacturerData.getNbIn())
                    {
                        currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                    } else
                    {
                        currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex + 1), R.drawable.lrms_setup_input1);
                    }
                }
                updateUI();
                break;

            default:
                break;
        }
    }

    /**
     * Edits only the working copy. An undefined type clears the input through resetAll; any other
     * type gets an identity function, no unit, interval 0, thresholds 0.0 and 1.0, and the given
     * equipment type.
     */
    private void setInputType(Input.SensorType type, int index, InputMetaData.EquipmentType equipmentType)
    {
        if (type == Input.SensorType.undefined)
        {
            localDeviceCacheCopy.inputsData.mInputs[index].resetAll();
        }
        else
        {
            localDeviceCacheCopy.inputsData.mInputs[index].setType(type);

            localDeviceCacheCopy.inputsData.mInputs[index].setUnitType(Input.SensorUnit.undefined);
            localDeviceCacheCopy.inputsData.mInputs[index].setInterval(0);
            localDeviceCacheCopy.inputsData.mInputs[index].setFunction("x");
            localDeviceCacheCopy.inputsData.mInputs[index].setReverseFunction("x");
            localDeviceCacheCopy.inputsData.mInputs[index].metadata.equipmentType = equipmentType;
            localDeviceCacheCopy.inputsData.mInputs[index].setLowThreshold(0.0);
            localDeviceCacheCopy.inputsData.mInputs[index].setHighThreshold(1.0);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (isResumed && event.product != null && event.product.equals(device))
        {
            switch (event.type)
            {
                // timeout
                case ProductEvent.ERROR_COM:
                    // A communication error always plays the failure sound and clears the busy
                    // state, but it is recorded as a failed test only on the test step.
                    SoundPlayer.getInstance().playSound(false);

                    showBusy(false);

                    if (currentStep.type == SetupStep.Type.isTestLora)
                    {
                        testResult = "timeout";
                    }

                    updateUI();
                    break;

                // Arrives after setupWrite. It opens the canType question for the current input,
                // with the connector image chosen by index. In a new configuration, an index other
                // than 0 or 1 leaves the step unchanged.
                case ProductEvent.DEVICE_WRITTEN:
                    showBusy(false);

                    if (isNewConfiguration)
                    {
                        if (currentInputIndex == 0)
                        {
                            currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex + 1), R.drawable.lrms_setup_input0);
                        } else if (currentInputIndex == 1)
                        {
                            currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex + 1), R.drawable.lrms_setup_input1);
                        }
                    } else
                    {
                        currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex + 1), R.drawable.lrms_setup_input0);
                    }

                    updateUI();
                    break;

                case ProductEvent.DEVICE_UPDATED:
                    switch (currentStep.type)
                    {
                        // The update popup runs setupWrite through its callback. Without an
                        // available update, the write is sent at once. Either way, DEVICE_WRITTEN
                        // follows.
                        case keepDeviceCloseToLRCAN:
                            if (isUpdateAvailable(device))
                            {
                                showControllerUpdateRequiredPopup(device, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        device.setupWrite();
                                    }
                                });
                            }
                            else
                            {
                                device.setupWrite();
                            }
                            break;

                        case isTestLora:
                        {
                            // The pairing result is read from the event body's "paired" flag;
                            // false is treated the same as a timeout.
                            if (event.body.getBoolean("paired"))
                            {
                                SoundPlayer.getInstance().playSound(true);

                                testResult = "success";

                                showBusy(false);

                                updateUI();
                            }
                            else
                            {
                                SoundPlayer.getInstance().playSound(false);

                                testResult = "timeout";

                                showBusy(false);

                                updateUI();
                            }
                        }
                        break;

                        case readInputOut:
                        {
                            showBusy(false);

                            // The raw sensor value is truncated to int before being stored, so the
                            // two readings are compared as integers.
                            readInputOut = (int) device.inputsData.mInputs[currentInputIndex].getCurrentRawValue();

                            currentStep = new SetupStep(SetupStep.Type.readInputIn, getString(R.string.placeTheRodVerticallyInsideTheContainer), 0);

                            updateUI();
                        }
                        break;

                        case readInputIn:
                        {
                            showBusy(false);

                            int readInputIn = (int) device.inputsData.mInputs[currentInputIndex].getCurrentRawValue();

                            // Example: 0 outside and 1 inside means the contact closes when the
                            // rod is in the liquid, so the input becomes normally closed. 1
                            // outside and 0 inside, or any other differing pair, gives normally
                            // open. Equal readings cannot tell the two apart.
                            if (readInputOut != readInputIn)
                            {
                                if (readInputOut == 0 && readInputIn == 1)
                                {
                                    setInputType(Input.SensorType.genericTor_NC, currentInputIndex, selectedType);
                                } else
                                {
                                    setInputType(Input.SensorType.genericTor_NO, currentInputIndex, selectedType);
                                }

                                currentInputIndex++;

                                if (isNewConfiguration)
                                {
                                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                                } else if (currentInputIndex == device.manufacturerData.getNbIn())
                                {
                                    currentStep = new SetupStep(SetupStep.Type.isCloseToModule, getString(R.string.keepPhoneCloseToModule), 0);
                                } else
                                {
                                    currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex + 1), R.drawable.lrms_setup_input1);
                                }

                                updateUI();
                            } else
                            {
                                // After a bad reading, the dialog cannot be dismissed without
                                // pressing continue. Continue returns to the canType question for
                                // the same input, so the user picks the type and measures again.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(R.string.badReading);
                                builder.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        if (currentInputIndex == 0)
                                        {
                                            currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex+1), R.drawable.lrms_setup_input0);
                                        } else
                                        {
                                            currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex+1), R.drawable.lrms_setup_input1);
                                        }
                                        updateUI();
                                    }
                                });
                                builder.setCancelable(false);
                                mContinueCancelAlertDialog = builder.show();
                                // The dialog is kept in the inherited mContinueCancelAlertDialog
                                // field, and its positive button is recoloured after show, since
                                // the button exists only once the dialog is shown.
                                mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
                            }
                        }
                        break;
                    }
                    break;

                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event)
    {
        // The base handler runs first for every event; this class adds only the refresh of the
        // connect button.
        super.onBluetoothEvent(event);

        if (isResumed && event.product != null && event.product.equals(device))
        {
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN && currentStep.type == SetupStep.Type.keepDeviceCloseToLRCAN)
            {
                enableView(nextButton, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice()!= null);
            }
        }
    }

    /**
     * Fades the view out, runs runnable once the fade-out ends so the content changes while the
     * view is hidden, then fades it back in. The runnable runs on the UI thread, at the end of the
     * animation rather than at call time.
     */
    public static void animatedChange(Context context, final View view, final Runnable runnable) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();

                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                view.startAnimation(fadeInAnimation);
            }
        });
        view.startAnimation(fadeOutAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled. Returning from the firmware update while on the
        // connect step skips the Bluetooth write and goes straight to the first canType question.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY)
        {
            switch (currentStep.type)
            {
                case keepDeviceCloseToLRCAN:
                {
                    currentStep = new SetupStep(SetupStep.Type.canType, getString(R.string.whatKindOfCanSensorDidYouPlugIntoTheConnector, currentInputIndex+1), R.drawable.lrms_setup_input0);
                    updateUI();
                }
                break;

                default:
                    break;
            }
        }
    }

    // INTERFACE INSTALLATION GUIDE URL

    @Override
    public String getInstallationGuideURL()
    {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String newUrl)
    {
        // Stores the documentation link; updateUI shows the documentation button only while this
        // value is non-empty.
        installationGuideURL = newUrl;
    }

    // INTERFACE POLY CONNECT SUPPORT URL

    @Override
    public String getPolyConnectSupportURL()
    {
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String newUrl)
    {
        // Stores the support link; nothing in this activity reads it besides the getter.
        polyConnectSupportURL = newUrl;
    }

    // CLASSES OF STEP BY STEP
    static class SetupStep
    {
        /**
         * Steps in the order they can occur: connected question, documentation, Bluetooth connect,
         * can type, rod outside, rod inside, phone near module, then pairing test.
         */
        public enum Type
        {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToLRCAN,
            canType,
            isCloseToModule,
            isTestLora,
            readInputIn,
            readInputOut
        }

        public Type type;
        public String title;
        /**
         * Drawable resource id, or 0 when the step shows no picture.
         */
        public int image;

        SetupStep(Type type, String title, int image)
        {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /**
     * Single list section whose rows are the answers for the current step. It is rebuilt from the
     * activity's state each time the adapter is notified.
     */
    static class AnswersSection extends Section {
        StepByStepCanLevelIndicatorControllerSetupActivity activity;
        int index;

        public AnswersSection(StepByStepCanLevelIndicatorControllerSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Row counts per step: two for yes or no, one read button on each reading step, one
            // per entry of availableCanTypes on the canType step, and none elsewhere, so the list
            // is empty on steps driven by the action button.
            switch (this.activity.currentStep.type)
            {
                case isEquipmentConnected:
                    return 2;

                case readInputIn:
                case readInputOut:
                    return 1;

                case canType:
                    return this.activity.availableCanTypes.size();

                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersSection.AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;

            switch (this.activity.currentStep.type)
            {
                case isEquipmentConnected:
                    switch (position)
                    {
                        case 0:
                            itemHolder.tvTitle.setText(this.activity.getString(R.string.yes));
                            break;
                        case 1:
                            itemHolder.tvTitle.setText(this.activity.getString(R.string.no));
                            break;
                    }
                    break;

                case readInputIn:
                case readInputOut:
                    itemHolder.tvTitle.setText(this.activity.getString(R.string.sensorReading));
                    break;

                case canType:
                    InputMetaData.EquipmentType equipmentType = this.activity.availableCanTypes.get(position);
                    if (equipmentType == InputMetaData.EquipmentType.undefined)
                        itemHolder.tvTitle.setText(this.activity.getString(R.string.none));
                    else
                        itemHolder.tvTitle.setText(equipmentType.getLabel());
                    break;

                default:
                    break;
            }

            // The click passes the row position, so row order here must stay the same as the order
            // handleAnswerClick expects (yes before no, and the order of availableCanTypes).
            itemHolder.tvTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.handleAnswerClick(position);
                }
            });
        }

        static class AnswersViewHolder extends RecyclerView.ViewHolder
        {
            final Button tvTitle;

            public AnswersViewHolder(View itemView)
            {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            // All rows share one layout, so a single view type is enough.
            return 0;
        }
    }
    // CLASSES OF RECYCLERVIEW
    private static class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepCanLevelIndicatorControllerSetupActivity activity;

        /**
         * The single section is registered once; step changes only change what that section
         * reports.
         */
        public StepByStepRecyclerViewAdapter(StepByStepCanLevelIndicatorControllerSetupActivity activity) {
            this.activity = activity;
            addSection("AnswersSection", new AnswersSection(activity, 0));
        }

        public void update() {
            // Full refresh, so the section re-reads currentStep for its count and labels.
            notifyDataSetChanged();
        }
    }
}
