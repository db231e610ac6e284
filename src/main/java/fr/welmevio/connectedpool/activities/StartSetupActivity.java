/*
 * Walks a user through adding one module during setup. A current StartSetupStep decides the title,
 * picture, answer rows and whether the Next button shows. Each tap on an answer or on Next either
 * swaps that step and redraws through updateUI, or launches another setup screen. Registering a
 * module on the server runs as a chain of callbacks (user, then garden, then pool) that ends in
 * handleDeviceAdded; replacing a module first runs the matching removal chain and then the same
 * adding chain. handleDeviceAdded uploads the module's settings and calls setupWrite, and
 * onProductEvent handles the DEVICE_WRITTEN that follows: it reports what was sent, then offers
 * another module or ends the feature by consuming the head of the shared featureSteps list.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.android.volley.Response;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class StartSetupActivity extends WFBLActivity {

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    /**
     * Adapter with a single section of answer rows; updateUI and the Bluetooth refresh both
     * rebuild it through update() after state changes.
     */
    private StartSetupRecyclerViewAdapter recyclerViewAdapter;
    private TextView mOptionTextView;
    private CurvesView curvesView;

    private ArrayList<Integer> availableControllerTypes = new ArrayList<>();
    /**
     * Categories offered as rows in the isChooseModule step, filled once in onCreate from the
     * first feature step. A row position is used directly as an index into this list by both
     * AnswersSection and handleAnswerClick, so both must read the same list in the same order.
     */
    private ArrayList<Product.ProductCategory> availableCategories = new ArrayList<>();

    /**
     * Step shown now; read by updateUI, the Next button listener, handleAnswerClick and
     * AnswersSection. Each change to it in this class is followed by updateUI so the title,
     * picture, rows and button match it.
     */
    private StartSetupStep currentStep;
    /**
     * Feature being set up: the head of featureSteps in onCreate, or none when that list is null
     * or empty. It is not changed afterwards, not even by nextFeatureStep.
     */
    private ConnectedGardenOnboardingActivity.FeatureStep currentFeatureStep;
    /**
     * Remaining features of the onboarding flow, carried in intent extras and the saved state and
     * passed on to every screen launched from here; nextFeatureStep drops its head when a feature
     * ends. May be null.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    /**
     * True when reached from the installation flow; it decides whether Next registers the device
     * on the server and whether a finished module leads to the isNextAction question.
     */
    private Boolean fromInstallation = false;
    /**
     * When true, a relay device skips the LED check step and opens on congratulations; read from
     * the intent or the saved state.
     */
    private Boolean batchPairingDone = false;

    /**
     * Staging copy of the device cache, cloned in onCreate. setValuesAfterCreate refreshes and
     * edits it, and handleDeviceAdded copies its fields back into the cache before the uploads.
     */
    private Product localDeviceCacheCopy;

    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * While true a list refresh is already queued, so further Bluetooth scan events do not queue
     * another; UIRefreshRunnable sets it back to false when it runs.
     */
    private boolean delayedRefresh = false;

    /**
     * Outcome from the sensor calibration screen; any value other than none makes
     * handleDeviceAdded report the pH input's result before the setup runs.
     */
    private SensorCalibrationActivity.CalibrationResult calibrationResult = SensorCalibrationActivity.CalibrationResult.none;

    /**
     * One screen state: a step type plus the title text and drawable id shown for it.
     */
    static class StartSetupStep {

        /**
         * isAddRelay, isChooseModule and isNextAction show answer rows and hide Next;
         * checkThatTheLEDTurnGreen, isCongratulations and magnetILS show only the Next button,
         * because AnswersSection returns zero rows for them.
         */
        public enum Type {isAddRelay, isChooseModule, checkThatTheLEDTurnGreen, isCongratulations, isNextAction, magnetILS}

        public String title;
        /**
         * Drawable resource id, or 0 for no picture, which updateUI turns into a cleared image
         * view.
         */
        public int image;
        public Type type;

        StartSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /**
     * Builds the screen and picks the starting step. Inputs come from the saved state when the
     * activity is recreated and from the intent otherwise, so the keys read here must match those
     * written in onSaveInstanceState. The starting step then depends on whether a device is
     * present and on what the garden or pool already holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
            batchPairingDone = savedInstanceState.getBoolean("batchPairingDone", false);
            // -1 is the fallback when the value was never stored; fromIntValue turns it into a
            // CalibrationResult in both branches.
            calibrationResult = SensorCalibrationActivity.CalibrationResult.fromIntValue(savedInstanceState.getInt("calibrationResult", -1));
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            batchPairingDone = getIntent().getBooleanExtra("batchPairingDone", false);
            calibrationResult = SensorCalibrationActivity.CalibrationResult.fromIntValue(getIntent().getIntExtra("calibrationResult", -1));
        }

        // Only the head of the list matters here: its feature selects which category set fills
        // availableCategories. When the pool or garden that a branch needs is null, no branch
        // matches and the list stays empty, so the choose-module step would show no rows.
        if (featureSteps != null && !featureSteps.isEmpty()) {
            currentFeatureStep = featureSteps.get(0);

            if (connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                availableCategories.addAll(Product.getPoolCategories());
            } else if (connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering) {
                availableCategories.addAll(Product.getWateringCategories());
            } else if (connectedGarden != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting) {
                availableCategories.addAll(Product.getLightingCategories());
            }
        } else {
            currentFeatureStep = ConnectedGardenOnboardingActivity.FeatureStep.none;
        }

        // With a device the flow starts at a confirmation step for it; without one it starts at
        // choosing what to add.
        if (device != null) {

            // Cloned before any setup changes so handleDeviceAdded has a staging copy; clone is
            // called on getDeviceCache's result directly, so that result must not be null for this
            // device.
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

            // A relay that has not been through batch pairing first asks the user to check its
            // LED, and the compact type gets its own picture. Example: a relay with
            // batchPairingDone true skips this and opens on congratulations like any other device.
            if (device.isRelayProduct() && !batchPairingDone) {
                if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRBSTCOMPACT_EU) {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_eth_green_led);
                } else {
                    currentStep = new StartSetupStep(StartSetupStep.Type.checkThatTheLEDTurnGreen, getString(R.string.checkThatTheLEDTurnsGreen), R.drawable.lrmb_green_led);
                }
            } else {
                if (fromInstallation) {
                    device.isPoolSensorProduct();
                }
                currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
            }
        } else if (App.getInstance().isConnectedGardenBased()) {
            // Garden-based apps look for a relay product in the garden: with one, the user picks a
            // module; without one, the first question is whether to add the relay, with its name
            // filled into the title.
            if (connectedGarden != null && connectedGarden.getRelayProduct() != null) {
                currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
            } else {
                currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelayX, "LR-MB"), 0);
            }
        } else {
            // Pool-based apps make the same choice from whether the pool already has a gateway.
            if (connectedPool != null && connectedPool.getGateway() != null) {
                currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
            } else {
                currentStep = new StartSetupStep(StartSetupStep.Type.isAddRelay, getString(R.string.addRelayX, "LR-MB"), 0);
            }
        }

        // The adapter gets this activity so its section can read currentStep and
        // availableCategories and call back into handleAnswerClick.
        recyclerViewAdapter = new StartSetupRecyclerViewAdapter((StartSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Next is visible only in the isCongratulations, checkThatTheLEDTurnGreen and magnetILS
        // steps (see updateUI), which are the three cases handled here.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentStep.type) {
                    case isCongratulations: {

                        // A replacement by a module of the same type is done with one
                        // replaceModule call on the server. Any other case, including a
                        // replacement by a different type, goes to the branches below.
                        if (deviceToReplace != null && deviceToReplace.manufacturerData.getType() == device.manufacturerData.getType()) {
                            showBusy(true);

                            NetworkingModule.INSTANCE.replaceModule(deviceToReplace, device, new Runnable() {
                                @Override
                                public void run() {

                                    // If the replaced module was wintered, the new one is sent a
                                    // wintering state of false first. handleDeviceAdded runs from
                                    // both the success and the failure callback, so a failed
                                    // wintering call does not stop the setup.
                                    if (deviceToReplace.generalData.isWintered()) {
                                        NetworkingModule.INSTANCE.setModuleWinteringState(device, false, null, new Runnable() {
                                            @Override
                                            public void run() {
                                                handleDeviceAdded();
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                handleDeviceAdded();
                                            }
                                        });
                                    } else {
                                        handleDeviceAdded();
                                    }
                                }
                            }, new Runnable() {
                                // A failed replaceModule call clears the busy indicator and shows
                                // the network error popup, leaving the user on congratulations to
                                // try again.
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        } else {
                            // During installation a LoRaWAN device is written before being
                            // registered: setupWrite leads to DEVICE_WRITTEN, whose handler then
                            // calls addDevice. Other devices are registered first, after removing
                            // the replaced one when there is one.
                            if (fromInstallation) {
                                if (deviceShouldBeSetupBeforePlatformAddition()) {
                                    showBusy(true);
                                    device.setupWrite();
                                } else {
                                    if (deviceToReplace != null) {
                                        removeDevice(deviceToReplace);
                                    } else {
                                        addDevice();
                                    }
                                }
                            } else {
                                // Outside installation no server registration is started from this
                                // screen; the device goes straight to handleDeviceAdded.
                                showBusy(true);
                                handleDeviceAdded();
                            }
                        }
                        break;
                    }

                    case checkThatTheLEDTurnGreen: {

                        // Serial numbers of LoRa child products found in the garden and in the
                        // pool; both can add entries. The list is only tested for emptiness.
                        ArrayList<String> prodSNs = new ArrayList<>();

                        if (App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
                            for (Product p : connectedGarden.getProducts()) {
                                if (p.isLoRaChild()) {
                                    prodSNs.add(p.manufacturerData.getSN());
                                }
                            }
                        }

                        if (connectedPool != null) {
                            for (Product p : connectedPool.getProducts()) {
                                if (p.isLoRaChild()) {
                                    prodSNs.add(p.manufacturerData.getSN());
                                }
                            }
                        }

                        // With no child products to pair, the step moves to congratulations on
                        // this same screen without opening any other screen.
                        if (prodSNs.isEmpty()) {
                            currentStep = new StartSetupStep(StartSetupStep.Type.isCongratulations, getString(R.string.congratulations), R.drawable.congratulations);
                            updateUI();
                        } else {
                            // Child products exist, so batch pairing opens with this relay's
                            // serial number and the flow extras.
                            Intent intent = new Intent(mThisActivity, StepByStepBatchControllerPairingActivity.class);
                            intent.putExtra("fromInstallation", fromInstallation);
                            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                            intent.putExtra("featureSteps", featureSteps);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }

                        break;
                    }

                    case magnetILS: {
                        // The help screen receives the NX type list under the same extra key used
                        // by every help launch in this class.
                        ArrayList<Integer> types = new ArrayList<>(Product.getNXTypes());
                        Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        // Started for a result so onActivityResult can tidy the pool's product
                        // lists when the help screen comes back without RESULT_OK.
                        startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }

                }
            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mOptionTextView = findViewById(R.id.optionTextView);
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // initGUID sets the header to the calibrate text, but updateUI, called from onResume,
        // replaces it with the setup text.
        initGUID();

        // Bound to the main looper so the delayed refresh runs on the UI thread, where the adapter
        // is changed.
        UIRefreshHandler = new Handler(Looper.getMainLooper());

        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before refreshing so the next scan event can queue another refresh.
                delayedRefresh = false;
                recyclerViewAdapter.update();
            }
        };
    }

    /**
     * True for LoRaWAN products, which are written with setupWrite before server registration. The
     * same test in the DEVICE_WRITTEN handler decides whether a write leads to addDevice or to the
     * final reports.
     */
    private boolean deviceShouldBeSetupBeforePlatformAddition() {
        if (device.isLoRaWANProduct()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flow inputs under the keys onCreate reads. currentStep is not saved; onCreate
        // chooses it again from the device, garden and pool on recreation.
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putBoolean("batchPairingDone", batchPairingDone);
        outState.putParcelableArrayList("featureSteps", featureSteps);
        // Stored as its int value and turned back into a CalibrationResult with fromIntValue in
        // onCreate.
        outState.putInt("calibrationResult", calibrationResult.intValue);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on every resume shows any change to currentStep made while a child screen was
        // in front.
        updateUI();
        ensureBleIsAvailable();
    }

    /**
     * Applies currentStep to the screen: the option text in the toolbar, the title, the picture,
     * the answer list and the Next button. Title, picture and list each fade out, change and fade
     * back in through animatedChange, so their content changes a moment after this call returns.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(getString(R.string.setup));

        // Finished is offered while choosing a module for watering or lighting, or for the pool
        // once it holds at least one product; tapping it ends the current feature through
        // nextFeatureStep.
        if (currentStep.type == StartSetupStep.Type.isChooseModule && (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.watering || currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.lighting || (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getProducts().isEmpty()))) {

            mOptionTextView.setText(R.string.finished);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextFeatureStep();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);

        } else if (currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool && connectedPool != null && !connectedPool.getRemoteIdentifier().isEmpty() && connectedPool.getProducts().isEmpty()) {

            // A pool with a remote identifier but no products yet offers to disconnect instead.
            // getRemoteIdentifier must not return null here, since isEmpty is called on it.
            mOptionTextView.setText(R.string.disconnect);
            mOptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disconnecting clears the stored token and user JSON, then opens the login
                    // screen and finishes this one.
                    App.getInstance().setUserToken("");
                    App.getInstance().setUserJSON(new JSONObject());

                    Intent intent = new Intent(mThisActivity, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    finish();
                }
            });
            mOptionTextView.setVisibility(View.VISIBLE);

        } else {

            // In every other case the option text is hidden; a listener set by an earlier call
            // stays attached, but a view that is gone cannot be tapped.
            mOptionTextView.setVisibility(View.GONE);
        }

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                if (currentStep.image != 0) {
                    // The bitmap is decoded with the image view's current width and height as the
                    // target size; a drawable id of 0 clears the picture instead.
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });

        // notifyDataSetChanged rebuilds every row, which is needed because the row count depends
        // on currentStep.
        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // Steps with answer rows hide and disable Next, so its listener only ever sees the step
        // types it handles.
        switch (currentStep.type) {

            case isCongratulations:
            case checkThatTheLEDTurnGreen:
            case magnetILS: {
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
            }
            break;

            case isAddRelay:
            case isChooseModule:
            case isNextAction: {
                enableView(button, false);
                button.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Acts on a tap on an answer row. Positions match the order in which AnswersSection binds rows
     * for the same step; steps that show no rows send no taps.
     */
    public void handleAnswerClick(int position) {
        switch (currentStep.type) {

            // ACTION STEPS //

            case isAddRelay: {
                // Row 0 (yes) opens the help screen for relay types; without the ui_v3 feature one
                // relay type is listed, with it three.
                switch (position) {
                    case 0: {
                        ArrayList<Integer> types = new ArrayList<>();
                        Intent intent = new Intent(mThisActivity, HelpBlActivity.class);

                        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
                            types.add(CtesWFBL.MTYPE_LRMB_10_EU);
                        } else {
                            types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU));
                        }

                        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);

                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        // Started for a result so onActivityResult can tidy the pool lists if the
                        // user backs out.
                        startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    // Row 1 (no) skips the relay and moves to choosing a module on this screen.
                    case 1: {
                        currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                        updateUI();
                        break;
                    }
                    // Row 2 (configure later) is bound only for professional users. The current
                    // pool is stored in App and the main view starts in a cleared new task, so
                    // Back cannot return to setup.
                    case 2: {
                        App.getInstance().setCurrentConnectedPool(connectedPool);
                        Intent intent = App.getMainViewIntent(mThisActivity);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                    }
                }
                break;
            }

            case isChooseModule: {
                // Categories set up by QR code go to the barcode screen with the category and,
                // when the pool has a controller, its serial number; other categories go to the
                // help screen with every type of the chosen category.
                if (Product.isQRCodeSetup(availableCategories.get(position))) {
                    Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    intent.putExtra("productCategory", availableCategories.get(position));
                    // connectedPool is dereferenced here, so this branch expects a loaded pool.
                    if (connectedPool.getPoolController() != null) {
                        intent.putExtra("deviceSerialNumber", connectedPool.getPoolController().manufacturerData.getSN());
                    }
                    startActivityForResult(intent, BarcodeCaptureActivity.HELP_QR_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    ArrayList<Integer> types = new ArrayList<>();
                    Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                    types.addAll(availableCategories.get(position).getTypes());
                    intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    intent.putExtra("productCategory", availableCategories.get(position));
                    startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            }

            case isNextAction: {
                switch (position) {
                    // Row 0 (add another module) returns to the module choice on this screen; row
                    // 1 (end setup) finishes the current feature.
                    case 0: {
                        currentStep = new StartSetupStep(StartSetupStep.Type.isChooseModule, getString(R.string.chooseModule), 0);
                        updateUI();
                        break;
                    }
                    case 1: {
                        nextFeatureStep();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Asks the doYouHaveAPlugInRcoR question under the a2eVoltageRegulator category name. Yes
     * opens the help screen for the IPX type narrowed by the voltage regulator IPX subtype; no
     * opens it for the two LRPR types. Both launches carry the flow extras and expect a result.
     */
    private void showPlugInEcoRPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(Product.ProductCategory.a2eVoltageRegulator.getDisplayName());
        builder.setMessage(getString(R.string.doYouHaveAPlugInRcoR));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                ArrayList<Integer> types = new ArrayList<>();
                types.addAll(Arrays.asList(CtesWFBL.MTYPE_IPX));

                // The IPX subtype list travels in a second extra next to the module types.
                ArrayList<Integer> ipxTypes = new ArrayList<Integer>(Arrays.asList(CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR));

                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.ipxTypes", ipxTypes);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(mThisActivity, HelpBlActivity.class);
                ArrayList<Integer> types = new ArrayList<>();
                types.addAll(Arrays.asList(CtesWFBL.MTYPE_LRPR_EU, CtesWFBL.MTYPE_LRPR_US));
                intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
        // AlertDialog creates its buttons when shown, so the button colours are set after show().
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Starts the removal chain with the busy indicator on: pool, then garden, then user, after
     * which handleDeviceRemoved adds the new device.
     */
    private void removeDevice(Product device) {
        showBusy(true);
        removeDeviceFromPool(device);
    }

    /**
     * Removes the device from the pool on the server, updating the local pool only after the
     * server succeeds. A device that cannot belong to a pool goes straight to the garden link.
     */
    private void removeDeviceFromPool(final Product device) {
        if (connectedPool != null) {
            if (device.canBeAddedToPool()) {
                NetworkingPool.INSTANCE.removeModuleFromPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        // The local pool loses the device and is saved through DataManager before
                        // the chain moves on.
                        connectedPool.removeDevice(device);
                        DataManager.getInstance().saveConnectedPool(connectedPool);

                        removeDeviceFromGarden(device);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            } else {
                removeDeviceFromGarden(device);
            }
        } else if (App.getInstance().isConnectedPoolBased() && device.canBeAddedToPool()) {
            // A pool-based app with no pool loaded cannot remove a pool device, so the chain stops
            // with the busy indicator off and the error popup.
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            // Neither a pool nor a pool-based app: there is nothing to remove at pool level.
            removeDeviceFromGarden(device);
        }
    }

    /**
     * Garden link of the removal chain, built like the pool link: skip when the device cannot
     * belong to a garden, stop with the error popup when a garden-based app has no garden loaded,
     * and otherwise remove it on the server.
     */
    private void removeDeviceFromGarden(final Product device) {
        if (connectedGarden != null) {
            if (!device.canBeAddedToGarden()) {
                removeDeviceFromUser(device);
            } else {
                NetworkingModule.INSTANCE.removeModuleFromGarden(device, connectedGarden, new Runnable() {
                    @Override
                    public void run() {
                        // Only the garden's serial-number list is edited here, where the pool link
                        // removes the product object; the garden is then saved.
                        connectedGarden.getProductsSerialNumbers().remove(device.manufacturerData.getSN());
                        DataManager.getInstance().saveConnectedGarden(connectedGarden);

                        removeDeviceFromUser(device);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        } else if (App.getInstance().isConnectedGardenBased() && device.canBeAddedToGarden()) {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            removeDeviceFromUser(device);
        }
    }

    /**
     * Last removal link: the product is removed from the user's account, and handleDeviceRemoved
     * runs from the success callback.
     */
    private void removeDeviceFromUser(Product device) {
        NetworkingModule.INSTANCE.removeProduct(device, true, new Runnable() {
            @Override
            public void run() {
                handleDeviceRemoved();
            }
        });
    }

    /**
     * After a removal, a pending replacement continues by adding the new device; with no device to
     * replace, the busy indicator is cleared and the error popup is shown.
     */
    private void handleDeviceRemoved() {
        String id = App.getInstance().getCurrentUserId();
        if (deviceToReplace != null) {
            if (id != null || id != "") {
                addDevice();
            }
        } else {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        }
    }

    /**
     * Entry to the adding chain: user, then garden, then pool, ending in handleDeviceAdded. A
     * failure at any link clears the busy indicator and shows the error popup, leaving the chain
     * stopped where it failed.
     */
    private void addDevice() {
        showBusy(true);
        addDeviceToUser();
    }

    private void addDeviceToUser() {
        // An empty IdIJC means the module has no server identifier yet, so it is registered and
        // the chain waits for the result.
        if (device.manufacturerData.getIdIJC().isEmpty()) {
            NetworkingModule.INSTANCE.addModuleToUser(device, new Runnable() {
                @Override
                public void run() {
                    addDeviceToGarden();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            }, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONObject error = response.optJSONObject("err");
                    String code = "";
                    if (error != null) {
                        code = error.optString("code", "");
                    }
                    if (code.equals("module_unauthorized")) {
                        showBusy(false);
                        showModuleUnauthorizedPopup();
                    } else {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                }
            });
        } else {
            // With an IdIJC already set, addModuleToUser is still called, without callbacks, and
            // the chain moves on at once without waiting for it.
            NetworkingModule.INSTANCE.addModuleToUser(device, null, null);
            addDeviceToGarden();
        }
    }

    private void showModuleUnauthorizedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unsupportedModel));
        builder.setMessage(getString(R.string.thisModelIsCurrentlyNotSupported));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                finish();
            }
        });
        // Not cancelable, so the user has to press OK, which closes this screen.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Garden link of the adding chain: a device that cannot belong to a garden goes straight to
     * the pool link; a garden-based app with no garden loaded stops with the error popup;
     * otherwise the device is added on the server.
     */
    private void addDeviceToGarden() {
        if (connectedGarden != null) {
            if (!device.canBeAddedToGarden()) {
                addDeviceToPool();
            } else {
                // The serial number goes into the local garden list before the request is sent.
                connectedGarden.getProductsSerialNumbers().add(device.manufacturerData.getSN());

                NetworkingModule.INSTANCE.addModuleToGarden(device, connectedGarden, new Runnable() {
                    @Override
                    public void run() {
                        addDeviceToPool();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        } else if (App.getInstance().isConnectedGardenBased() && device.canBeAddedToGarden()) {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            addDeviceToPool();
        }
    }

    /**
     * Pool link of the adding chain, built like the garden link; a successful request, or a device
     * with no pool to join, continues to handleDeviceAdded.
     */
    private void addDeviceToPool() {
        if (connectedPool != null) {
            if (device.canBeAddedToPool()) {
                // As in the garden link, the serial number is added locally before the request is
                // sent.
                connectedPool.getProductsSerialNumbers().add(device.manufacturerData.getSN());

                NetworkingPool.INSTANCE.addModuleToPool(device, connectedPool, new Runnable() {
                    @Override
                    public void run() {
                        handleDeviceAdded();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            } else {
                handleDeviceAdded();
            }
        } else if (App.getInstance().isConnectedPoolBased() && device.canBeAddedToPool()) {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
        } else {
            handleDeviceAdded();
        }
    }

    /**
     * Last step after registration, or the direct step from Next outside installation. It stages
     * computed values into the cache, may report a calibration outcome, then uploads settings for
     * the product kind and writes the device. Nothing happens when device is null.
     */
    private void handleDeviceAdded() {
        if (device != null) {

            // setValuesAfterCreate edits only localDeviceCacheCopy; the copy into the cache on the
            // next line is what lets those values reach the uploads below.
            setValuesAfterCreate();

            localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

            // Chooses what follows a finished module. During installation of the pool feature, the
            // types of all pool categories are gathered, and if the pool can still take any of
            // them the screen asks whether to add another module; a garden feature other than none
            // always asks; in every other case, including outside installation, the feature ends
            // through nextFeatureStep.
            final Runnable doAfterReport = new Runnable() {
                @Override
                public void run() {
                    if (fromInstallation) {
                        if (connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {

                            ArrayList<Integer> types = new ArrayList<>();
                            for (Product.ProductCategory category : Product.getPoolCategories()) {
                                types.addAll(category.getTypes());
                            }

                            // Example: a pool that can take none of the gathered types moves
                            // straight on to the next feature instead of asking.
                            if (connectedPool.canAddDeviceOfTypes(types)) {
                                currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                updateUI();
                            } else {
                                nextFeatureStep();
                            }
                        } else if (connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none) {
                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                            updateUI();
                        } else {
                            nextFeatureStep();
                        }
                    } else {
                        nextFeatureStep();
                    }
                }
            };

            // Picks the upload sequence from the product kind. Most branches end in
            // device.setupWrite, whose DEVICE_WRITTEN event finishes the flow in onProductEvent;
            // any failed upload clears the busy indicator and shows the error popup.
            final Runnable setupRunnable = new Runnable() {
                @Override
                public void run() {

                    if (device.isPoolProgrammingProduct()) {

                        // For the LRPB_LT type paired with one of the listed pool controller
                        // types, the first program is switched to on before the programs are
                        // uploaded. This reads getPoolController on connectedPool, so both must be
                        // present for that type.
                        if (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPB_LT_EU && (connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_EU || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRMPC_EU || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS_EU || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPC_VS2_EU || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_BLPC || connectedPool.getPoolController().manufacturerData.getType() == CtesWFBL.MTYPE_LRPH)) {
                            DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
                        }

                        // Module settings are uploaded first, then programs, and the write to the
                        // device starts only after both have succeeded.
                        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                            @Override
                            public void run() {
                                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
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
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    } else if ((device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_EU) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPR_US) || ((device.manufacturerData.getType() == CtesWFBL.MTYPE_LRPG2_EU) && (device.inputsData.mInputs[3].getType() == Input.SensorType.pressureSensor)) || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRCAN_US || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_EU || device.manufacturerData.getType() == CtesWFBL.MTYPE_LRMS_RS485DIN_US || device.usesBusConnectedSensor() || device.isNXProduct()) {

                        // These sensor and bus types upload module settings only, then write. The
                        // LRPG2 type takes this branch only when its fourth input (index 3) is a
                        // pressure sensor.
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

                    } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_IPX && (device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT || device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP)) {

                        // These two IPX subtypes are not written to the device: after the upload
                        // the staged copy is copied into the cache again, the sent data is
                        // reported, and a success popup is shown before the feature ends.
                        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                            @Override
                            public void run() {
                                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                                NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, new Runnable() {
                                    @Override
                                    public void run() {
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete));

                                        nextFeatureStep();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        showBusy(false);
                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    } else if (device.manufacturerData.getType() == CtesWFBL.MTYPE_IPX && device.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {

                        // The voltage regulator IPX subtype fetches the module from the server and
                        // then writes, instead of uploading settings.
                        NetworkingModule.INSTANCE.getModule(device, new Runnable() {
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
                        }, false);

                    } else if ((device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_EU) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LROL_US) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_EU) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LRLIGHT_US) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER) || (device.manufacturerData.getType() == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US)) {

                        // Outlet, lighting and pool extender types upload module settings and then
                        // programs before the write.
                        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                            @Override
                            public void run() {
                                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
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
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    } else if (device.isWaterLevelRegulator()) {

                        // Water level regulators follow the same module-then-programs sequence
                        // before the write.
                        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
                            @Override
                            public void run() {
                                NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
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
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    } else {
                        // Any other product needs no upload or write, so the busy indicator is
                        // cleared and the next step is chosen at once.
                        showBusy(false);
                        doAfterReport.run();
                    }
                }
            };

            // Report the pH probe calibration outcome before running the setup
            if (device.isPoolSensorProduct() && calibrationResult != SensorCalibrationActivity.CalibrationResult.none) {

                // Only the first pH input is reported. Example: an input list whose second entry
                // is the pH sensor stops the loop at index 1; a list with no pH sensor leaves
                // input null, and neither report below runs.
                Input input = null;

                for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                    Input candidate = device.inputsData.mInputs[i];
                    if (candidate.getType() == Input.SensorType.pHSensor) {
                        input = candidate;
                        break;
                    }
                }

                // The report runs first, with setupRunnable as its success callback; the return
                // keeps setupRunnable from also running below, which would start the setup twice.
                if (input != null && calibrationResult == SensorCalibrationActivity.CalibrationResult.faultyProbe) {
                    NetworkingModule.INSTANCE.reportInputFaultyProbe(input, setupRunnable, new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    return;
                }

                // A successful calibration is reported the same way, again returning so
                // setupRunnable runs only from the callback.
                if (input != null && calibrationResult == SensorCalibrationActivity.CalibrationResult.success) {
                    NetworkingModule.INSTANCE.reportInputCalibration(input, setupRunnable, new Runnable() {
                        @Override
                        public void run() {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    return;
                }
            }

            // Reached when no report applies: not a pool sensor product, a result of none, no pH
            // input, or a result other than faultyProbe or success.
            setupRunnable.run();
        }
    }

    /**
     * Ends the current feature by removing the head of featureSteps. With nothing left, the main
     * view opens in a cleared new task and this screen finishes. With steps left, only a
     * garden-based app reopens the onboarding screen, passing the shortened list; for example
     * [pool, watering] becomes [watering].
     */
    private void nextFeatureStep() {
        if (featureSteps != null && !featureSteps.isEmpty()) {
            featureSteps.remove(0);
        }

        // A null list is treated the same as an empty one, so a flow without feature steps ends at
        // the main view.
        if (featureSteps == null || featureSteps.isEmpty()) {

            Intent intent = App.getMainViewIntent(mThisActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();

        } else {

            if (App.getInstance().isConnectedGardenBased()) {
                Intent intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromInstallation", fromInstallation);
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        // Scan events while resumed queue one list refresh a second later; later scan events are
        // ignored until that refresh has run and cleared delayedRefresh.
        if (isResumed) {
            switch (event.type) {
                case BluetoothEvent.BLUETOOTH_SCAN:
                    if (!delayedRefresh) {
                        delayedRefresh = true;
                        // Pending posts are removed before posting so at most one refresh runnable
                        // is queued.
                        UIRefreshHandler.removeCallbacksAndMessages(null);
                        UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
                    }
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Only events about this screen's device are handled, and only while resumed; events for
        // other products, or arriving while paused, are dropped.
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {

                case ProductEvent.DEVICE_IDENTIFIED: {
                    onProductIdentification(device);
                    break;
                }

                // A communication error plays the failure sound, clears the busy indicator and
                // redraws the current step so the user can press Next again.
                case ProductEvent.ERROR_COM: {
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;
                }

                case ProductEvent.DEVICE_UPDATED: {
                    // An update counts as done only in the congratulations step: the success popup
                    // is shown, and closing it runs the same choice of next step as doAfterReport
                    // in handleDeviceAdded.
                    switch (currentStep.type) {

                        case isCongratulations: {
                            showBusy(false);
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                @Override
                                public void run() {

                                    if (fromInstallation) {
                                        if (connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {

                                            ArrayList<Integer> types = new ArrayList<>();
                                            for (Product.ProductCategory category : Product.getPoolCategories()) {
                                                types.addAll(category.getTypes());
                                            }

                                            if (connectedPool.canAddDeviceOfTypes(types)) {
                                                currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                                updateUI();
                                            } else {
                                                nextFeatureStep();
                                            }
                                        } else if (connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none) {
                                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                            updateUI();
                                        } else {
                                            nextFeatureStep();
                                        }
                                    } else {
                                        nextFeatureStep();
                                    }
                                }
                            });
                            break;
                        }
                    }
                    break;
                }

                case ProductEvent.DEVICE_WRITTEN: {
                    // A LoRaWAN device was written before registration (see the Next button), so
                    // registration starts now; any other device goes on to report what was sent.
                    if (deviceShouldBeSetupBeforePlatformAddition()) {
                        addDevice();
                    } else {

                        // Same choice of next step as doAfterReport in handleDeviceAdded, run here
                        // after the success popup is closed.
                        final Runnable doAfterReport = new Runnable() {
                            @Override
                            public void run() {

                                if (fromInstallation) {
                                    if (connectedPool != null && currentFeatureStep == ConnectedGardenOnboardingActivity.FeatureStep.pool) {

                                        ArrayList<Integer> types = new ArrayList<>();
                                        for (Product.ProductCategory category : Product.getPoolCategories()) {
                                            types.addAll(category.getTypes());
                                        }

                                        if (connectedPool.canAddDeviceOfTypes(types)) {
                                            currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                            updateUI();
                                        } else {
                                            nextFeatureStep();
                                        }
                                    } else if (connectedGarden != null && currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.none) {
                                        currentStep = new StartSetupStep(StartSetupStep.Type.isNextAction, getString(R.string.nextActionSetup), 0);
                                        updateUI();
                                    } else {
                                        nextFeatureStep();
                                    }
                                } else {
                                    nextFeatureStep();
                                }
                            }
                        };

                        // IPX products report their IPX data; other products report module data,
                        // then a pressure sensor calibration when one exists, then programs when
                        // the device has outputs.
                        if (device.isIpxProduct()) {
                            NetworkingModule.INSTANCE.IJCReportIpxDataSent(device, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                        @Override
                                        public void run() {

                                            doAfterReport.run();
                                        }
                                    });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        } else {
                            NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, new Runnable() {
                                @Override
                                public void run() {

                                    // Index of the first pressure sensor input, or -1 when there
                                    // is none or inputsData is null.
                                    int calibrationInputIndex = -1;
                                    if (device.inputsData != null) {
                                        for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                                            if (device.inputsData.mInputs[i].getType() == Input.SensorType.pressureSensor) {
                                                calibrationInputIndex = i;
                                                break;
                                            }
                                        }
                                    }

                                    // Four paths end in the success popup: calibration then
                                    // programs, calibration alone, programs alone, or neither.
                                    // Example: a device with a pressure sensor and getNbOut() of 0
                                    // reports the calibration and goes straight to the popup.
                                    if (calibrationInputIndex != -1) {
                                        NetworkingModule.INSTANCE.reportInputCalibration(device.inputsData.mInputs[calibrationInputIndex], new Runnable() {
                                            @Override
                                            public void run() {

                                                if (device.manufacturerData.getNbOut() > 0) {

                                                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    doAfterReport.run();
                                                                }
                                                            });
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    });

                                                } else {
                                                    showBusy(false);
                                                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            doAfterReport.run();
                                                        }
                                                    });
                                                }
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                // This failure callback posts its busy change and
                                                // popup to the UI thread with runOnUiThread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showBusy(false);
                                                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                                    }
                                                });
                                            }
                                        });

                                    } else if (device.manufacturerData.getNbOut() > 0) {

                                        NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device, new Runnable() {
                                            @Override
                                            public void run() {
                                                showBusy(false);
                                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        doAfterReport.run();
                                                    }
                                                });
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                showBusy(false);
                                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                            }
                                        });

                                    } else {
                                        showBusy(false);
                                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.setupComplete), new Runnable() {
                                            @Override
                                            public void run() {
                                                doAfterReport.run();
                                            }
                                        });
                                    }
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    showBusy(false);
                                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    // Derives the pressure alert thresholds of the pressure sensor input from its alert variables
    private void setValuesAfterCreate() {

        // Only the first pressure sensor input gets thresholds; with none, or with inputsData
        // null, the staged copy is left as it is.
        int calibrationInputIndex = -1;
        if (device.inputsData != null) {
            for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                if (device.inputsData.mInputs[i].getType() == Input.SensorType.pressureSensor) {
                    calibrationInputIndex = i;
                    break;
                }
            }
        }

        if (calibrationInputIndex != -1) {

            // The device's current fields overwrite the staged copy first, so thresholds are
            // computed on current data rather than on the clone made in onCreate.
            device.copyFieldsTo(localDeviceCacheCopy);

            JSONObject variables = localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].getPoolPressureAlertsVariablesJson();

            // Each value falls back to a default when missing from the alert JSON: tolerances of
            // 20 and 90 percent, pressures of 0, and two values before the static pressure alert.
            // With all pressures at 0 both thresholds come out at 0 before conversion.
            double downTolerancePercent = variables.optDouble("staticPressurePercentageTolerance", 20);
            double upTolerancePercent = variables.optDouble("maximalPressurePercentageTolerance", 90);
            double staticPressure = variables.optDouble("staticPressure", 0);
            double maximalPressure = variables.optDouble("maximalPressure", 0);
            double nominalPressure = variables.optDouble("nominalPressure", 0);
            int settlingTime = variables.optInt("numberOfValuesBeforeStaticPressureAlert", 2);
            double staticPressureTolerance = variables.optDouble("staticPressureTolerance", 0.05);

            // The low threshold sits a percentage of the way from static to nominal pressure, and
            // the high threshold is a percentage of maximal pressure, each converted with
            // calculateRawValue. Example: static 0.5, nominal 1.5 and maximal 2.5 with the default
            // tolerances give 0.5 + 0.2 × 1.0 = 0.7 low and 0.9 × 2.5 = 2.25 high.
            localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].getInputOutputsSettings(0).setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].calculateRawValue(staticPressure + (downTolerancePercent / 100) * (nominalPressure - staticPressure)));
            localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].getInputOutputsSettings(0).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].calculateRawValue((upTolerancePercent / 100) * maximalPressure));

            // Output setting 3 takes the same low threshold as output setting 0, set here as its
            // high raw value.
            localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].getInputOutputsSettings(3).setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].calculateRawValue(staticPressure + (downTolerancePercent / 100) * (nominalPressure - staticPressure)));

            // The settling count is numberOfValuesBeforeStaticPressureAlert, 2 when missing.
            localDeviceCacheCopy.inputsData.mInputs[calibrationInputIndex].setSettlingTimeOff(settlingTime);
        }
    }

    /**
     * Holds one section of answer rows under the key "1"; all row content comes from
     * AnswersSection.
     */
    private class StartSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StartSetupActivity activity;

        public StartSetupRecyclerViewAdapter(StartSetupActivity activity) {
            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            // Rebinds every row, since both the number of rows and their text depend on
            // currentStep.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Turns currentStep into a column of buttons, reading the activity's state on every call, and
     * routes taps back to handleAnswerClick with the row position.
     */
    static class AnswersSection extends Section {

        StartSetupActivity activity;
        int index;

        public AnswersSection(StartSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Row counts per step: isAddRelay has 2 rows, or 3 for a professional user, the third
            // being configure later; isChooseModule has one row per category; isNextAction has 2;
            // the steps that use the Next button have 0.
            switch (activity.currentStep.type) {
                case isAddRelay: {
                    // A User is rebuilt from the stored user JSON on every call to read the
                    // professional flag.
                    User tempUser = new User(App.getInstance().getUserJSON());
                    if (tempUser.isProfessional()) {
                        return 3;
                    } else {
                        return 2;
                    }
                }

                case isChooseModule: {
                    return activity.availableCategories.size();
                }

                case isNextAction: {
                    return 2;
                }

                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AnswersViewHolder answersViewHolder = (AnswersViewHolder) holder;

            // Row text follows the same positions that handleAnswerClick expects for each step.
            switch (activity.currentStep.type) {

                // ACTION STEPS //

                case isAddRelay: {
                    switch (position) {

                        case 0: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        }
                        case 1: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                        }
                        case 2: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.configureLater));
                            break;
                        }
                    }
                    break;
                }

                case isChooseModule: {
                    // Garden features list every category as enabled; for the pool feature each
                    // category is checked against the pool below.
                    if (activity.connectedGarden != null && activity.currentFeatureStep != ConnectedGardenOnboardingActivity.FeatureStep.pool) {
                        answersViewHolder.tvTitle.setEnabled(true);
                        answersViewHolder.tvTitle.setAlpha(1.0f);
                        answersViewHolder.tvTitle.setText(activity.availableCategories.get(position).getDisplayName());
                    } else {
                        Product.ProductCategory productCategory = activity.availableCategories.get(position);
                        answersViewHolder.tvTitle.setText(productCategory.getDisplayName());
                        // A pool category is enabled only when the pool can take its types, with
                        // extra rules: the treatment device needs a pool controller and a gateway
                        // and no existing treatment controller, and the power monitoring, heat
                        // pump and board categories are disabled once the pool has one. Disabled
                        // rows are dimmed to 0.6 alpha.
                        if (activity.connectedPool.canAddDeviceOfTypes(productCategory.getTypes())) {
                            if ((activity.availableCategories.get(position) == Product.ProductCategory.poolTechnoTreatementDevice) && (activity.connectedPool.getPoolController() == null || activity.connectedPool.getPoolTechnologiesTreatmentController() != null || activity.connectedPool.getSterilorEvoTreatmentController() != null || activity.connectedPool.getGateway() == null)) {
                                answersViewHolder.tvTitle.setEnabled(false);
                                answersViewHolder.tvTitle.setAlpha(0.6f);
                            } else if ((activity.availableCategories.get(position) == Product.ProductCategory.twoWirePowerMonitoringController) && activity.connectedPool.getTwoWirePowerMonitoringController() != null) {
                                answersViewHolder.tvTitle.setEnabled(false);
                                answersViewHolder.tvTitle.setAlpha(0.6f);
                            } else if (activity.availableCategories.get(position) == Product.ProductCategory.polytropicHeatPump && activity.connectedPool.getPolytropicHeatPumpController() != null) {
                                answersViewHolder.tvTitle.setEnabled(false);
                                answersViewHolder.tvTitle.setAlpha(0.6f);
                            } else if (activity.availableCategories.get(position) == Product.ProductCategory.emecBoard && activity.connectedPool.getEmecBoard() != null) {
                                answersViewHolder.tvTitle.setEnabled(false);
                                answersViewHolder.tvTitle.setAlpha(0.6f);
                            } else {
                                answersViewHolder.tvTitle.setEnabled(true);
                                answersViewHolder.tvTitle.setAlpha(1.0f);
                            }

                        } else {
                            answersViewHolder.tvTitle.setEnabled(false);
                            answersViewHolder.tvTitle.setAlpha(0.6f);
                        }
                    }
                    break;
                }

                case isNextAction: {
                    switch (position) {

                        case 0: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.addAnotherModule));
                            break;
                        }

                        case 1: {
                            answersViewHolder.tvTitle.setText(activity.getString(R.string.endSetup));
                            break;
                        }
                    }
                    break;
                }
            }

            // The listener is set on every bind with the bound position; a disabled button does
            // not deliver clicks, so dimmed categories cannot be chosen.
            answersViewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {

            /**
             * Holds the list item's button, despite the field name.
             */
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }


    /**
     * When a child screen returns without RESULT_OK and a pool is loaded, products whose IdIJC is
     * empty are removed from the list returned by getProducts, and the pool's serial-number list
     * is rebuilt from that list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
                currentStep.type.ordinal();
            }

        } else if (connectedPool != null) {

            ArrayList<Product> products = connectedPool.getProducts();
            ArrayList<String> productsSerialNumbers = new ArrayList<>();

            for (Product tempProduct : connectedPool.getProducts()) {
                if (tempProduct.manufacturerData.getIdIJC().isEmpty()) {
                    products.remove(tempProduct);
                }
            }

            for (Product tempProduct : products) {
                productsSerialNumbers.add(tempProduct.manufacturerData.getSN());
            }
            // The rebuilt list replaces the pool's serial numbers, dropping entries that
            // addDeviceToPool added locally for products without a server identifier.
            connectedPool.setProductsSerialNumbers(productsSerialNumbers);

        }
    }

    /**
     * Fades view out, runs runnable to change its content while hidden, then fades it back in; the
     * change happens when the fade-out ends, not when this method is called.
     */
    public static void animatedChange(final Context context, final View view, final Runnable runnable) {
        final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs from the end of the fade-out, before the fade-in starts, so the new content
                // appears as the view fades back in.
                runnable.run();
                anim_in.setAnimationListener(new Animation.AnimationListener() {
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
                view.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim_out);
    }
}
