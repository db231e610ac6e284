/*
 * Shows one setup screen where the user picks one of three heat pump power categories from a
 * sectioned list, then hands off to StartSetupActivity. The activity owns currentStep, and the
 * answer section reads it both to size the list and to label each row. A tap on a row goes back
 * into handleAnswerClick, which stores the category on the connected pool and writes default
 * device settings through a local copy into the device cache. It then pushes the pool to the
 * network and starts the next activity. Bluetooth scan events only schedule a list refresh, and
 * never more than one per second.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class StepByStepTwoWirePowerMonitoringSetupActivity extends WFBLActivity {

    /**
     * The only step this screen builds, created in onCreate and never replaced in this class;
     * updateUI, the button handler and the answer section all switch on its type.
     */
    private TwoWireStartSetupStep currentStep;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    /**
     * Stays true from the moment a refresh is scheduled until the refresh runs, so scan events
     * arriving in between do not schedule another one.
     */
    private boolean delayedRefresh = false;
    private CurvesView curvesView;
    private TextView mOptionTextView;
    private StepByStepTwoWirePowerMonitoringStartSetupRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private ArrayList<Integer> availableControllerTypes = new ArrayList<>();
    private ArrayList<Product.ProductCategory> availableCategories = new ArrayList<>();
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private Handler UIRefreshHandler;
    private Runnable UIRefreshRunnable;
    /**
     * Working copy of the cached device: edits are written here first and then copied back into
     * the DataManager cache in one step.
     */
    private Product localDeviceCacheCopy;
    private Boolean fromInstallation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // A saved state takes priority over the launching intent, so values restored after
        // recreation win over the original extras. With neither present, fromInstallation stays
        // false and featureSteps stays null.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else {
            if (getIntent() != null) {
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        // When device is null, the copy is never made, and handleAnswerClick would then copy into
        // a null target.
        if (device != null) {
            // Work on a copy of the cached device
            localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();

            if (device.ipxData != null) {
                device.ipxData.getmIpxType();
            }
        }

        // Image 0 means no picture, so updateUI clears the image view for this step.
        currentStep = new TwoWireStartSetupStep(TwoWireStartSetupStep.Type.chooseHeatPumpCategory, getString(R.string.heatPump), 0);
        // The adapter holds this activity so its section can read currentStep and send taps back
        // to handleAnswerClick.
        recyclerViewAdapter = new StepByStepTwoWirePowerMonitoringStartSetupRecyclerViewAdapter((StepByStepTwoWirePowerMonitoringSetupActivity) mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentStep.type) {
                    case chooseHeatPumpCategory:
                        break;
                }

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mOptionTextView = findViewById(R.id.optionTextView);
        curvesView = findViewById(R.id.blueCurves);

        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Set here and again in initGUID; updateUI later replaces its text anyway.
        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Sets the header to the calibrate string, but onResume calls updateUI, which sets it to
        // the setup string before the user sees the screen.
        initGUID();

        // Delayed UI refresh, triggered by Bluetooth events
        UIRefreshHandler = new Handler(Looper.getMainLooper());
        UIRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Clear the flag before refreshing so the next scan event can schedule another
                // refresh.
                delayedRefresh = false;
                recyclerViewAdapter.update();
            }
        };
    }

    private boolean deviceShouldBeSetupBeforePlatformAddition() {
        // Only LoRaWAN products should be set up before addition
        if (device.isLoRaWANProduct()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These keys must match the ones read back in onCreate, or fromInstallation and featureSteps
     * are lost when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        mEnteteTextView.setText(this.getString(R.string.setup));
        mOptionTextView.setVisibility(View.GONE);

        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Decodes the drawable at the image view's current size to keep the bitmap small;
                // with a zero resource id the view is cleared instead.
                if (currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // The category step has no confirm button, because picking a row moves on at once, so the
        // button is disabled and hidden.
        switch (currentStep.type) {
            case chooseHeatPumpCategory: {
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            }
        }


    }

    /**
     * Index is the row position from AnswersSection, so 0, 1 and 2 must stay in the same order as
     * the labels there. For any other index no category is set, but the defaults, sync, network
     * update and navigation below still run.
     */
    public void handleAnswerClick(int index) {
        switch (currentStep.type) {
            case chooseHeatPumpCategory: {

                switch (index) {
                    case 0: {
                        connectedPool.setHeatPumpCategory(ConnectedPool.HeatPumpCategory.under14kW);

                        break;
                    }

                    case 1: {
                        connectedPool.setHeatPumpCategory(ConnectedPool.HeatPumpCategory.between14And21kW);

                        break;
                    }

                    case 2: {
                        connectedPool.setHeatPumpCategory(ConnectedPool.HeatPumpCategory.upper21kW);

                        break;
                    }
                }

                // Order matters: defaults are applied to the live device, copied into the local
                // copy, and only then copied into the cache. Without the first copy, the cache
                // would get the copy's older values back.
                device.setDefaultConfiguration();
                device.copyFieldsTo(localDeviceCacheCopy);
                // Sends the pool with its new category to the network; both callbacks are null, so
                // the result is not awaited and navigation goes ahead at once.
                NetworkingPool.INSTANCE.updateConnectedPool(connectedPool, null, null);
                // Update the cache with the local copy
                localDeviceCacheCopy.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                intent.putExtra("fromInstallation", fromInstallation);
                // Passes the serial number together with the flags so the next activity can find
                // the same device.
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                intent.putExtra("featureSteps", featureSteps);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                break;
            }
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, so the handler and the flag are only
     * touched from one thread.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent event) {
        super.onBluetoothEvent(event);

        // Events are ignored while the activity is not resumed; onResume calls updateUI, which
        // refreshes the list anyway.
        if (isResumed) {
            if (event.type == BluetoothEvent.BLUETOOTH_SCAN) {
                if (!delayedRefresh) {
                    delayedRefresh = true;

                    // Any pending refresh is dropped before posting, so only one runnable is ever
                    // queued. A burst of scans gives one update about 1000 ms after the first of
                    // them.
                    UIRefreshHandler.removeCallbacksAndMessages(null);
                    UIRefreshHandler.postDelayed(UIRefreshRunnable, 1000);
                }
            }
        }
    }

    /**
     * Finds the first input whose type is pressure sensor and turns its alert variables into raw
     * thresholds on the local copy. Nothing happens when there is no inputs data or no such input.
     */
    private void setValuesAfterCreate() {
        int inputIndex = -1;

        if (device.inputsData != null) {
            for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                if (device.inputsData.mInputs[i].getType() == Input.SensorType.pressureSensor) {
                    inputIndex = i;
                    break;
                }
            }
        }

        if (inputIndex != -1) {
            // Refresh the copy from the live device first so the thresholds are computed against
            // the current inputs.
            device.copyFieldsTo(localDeviceCacheCopy);

            JSONObject jsonObject = localDeviceCacheCopy.inputsData.mInputs[inputIndex].getPoolPressureAlertsVariablesJson();

            // Missing keys fall back to their defaults: static, maximal and nominal pressure 0,
            // tolerances 20 and 90 percent, and 2 values before the static alert.
            double staticPressure = jsonObject.optDouble("staticPressure", 0);
            double staticPressurePercentageTolerance = jsonObject.optDouble("staticPressurePercentageTolerance", 20);
            double maximalPressurePercentageTolerance = jsonObject.optDouble("maximalPressurePercentageTolerance", 90);

            double maximalPressure = jsonObject.optDouble("maximalPressure", 0);
            double nominalPressure = jsonObject.optDouble("nominalPressure", 0);

            int numberOfValuesBeforeStaticPressureAlert = jsonObject.optInt("numberOfValuesBeforeStaticPressureAlert", 2);

            double staticPressureTolerance = jsonObject.optDouble("staticPressureTolerance", 0.05);

            InputOutputSettings inputSettings;

            inputSettings = localDeviceCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(0);

            // Low threshold is the given percentage of the way from static up to nominal pressure:
            // static 0.5, nominal 1.5, tolerance 20 gives 0.5 + 1.0 × 0.2 = 0.7.
            double outputLowPressure = staticPressure + ((nominalPressure - staticPressure) * (staticPressurePercentageTolerance / 100));

            inputSettings.setOutputLowRawValue(localDeviceCacheCopy.inputsData.mInputs[inputIndex].calculateRawValue(outputLowPressure));

            inputSettings = localDeviceCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(0);
            // High threshold is a percentage of maximal pressure: 2.0 × 90 / 100 = 1.8. With no
            // maximal pressure stored, it is 0.
            double outputHighPressure = maximalPressure * (maximalPressurePercentageTolerance / 100);

            inputSettings.setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[inputIndex].calculateRawValue(outputHighPressure));

            // Settings slot 3 gets the same low pressure value, but set as its high threshold.
            inputSettings = localDeviceCacheCopy.inputsData.mInputs[inputIndex].getInputOutputsSettings(3);
            inputSettings.setOutputHighRawValue(localDeviceCacheCopy.inputsData.mInputs[inputIndex].calculateRawValue(outputLowPressure));

            // The settling time takes the number of values before the static pressure alert
            // (default 2).
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setSettlingTimeOff(numberOfValuesBeforeStaticPressureAlert);
        }
    }

    /**
     * Fades v out, runs r once the fade-out ends so the change happens while the view is hidden,
     * then fades v back in. Calling it again on the same view replaces the running animation.
     */
    public static void animatedChange(Context context, final View v, final Runnable r) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                r.run();
                anim2.setAnimationListener(new Animation.AnimationListener() {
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
                v.startAnimation(anim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the BLE DFU request code is handled on success; every non-OK result, whatever its
        // request code, rebuilds the pool's serial number list.
        if (resultCode == RESULT_OK) {
            if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
                switch (currentStep.type) {
                    case chooseHeatPumpCategory: {
                        break;
                    }

                }
            }

        } else {
            if (connectedPool != null) {
                ArrayList<Product> associatedProducts = connectedPool.getProducts();
                ArrayList<String> productsSerialNumbers = new ArrayList<>();

                // Products whose getIdIJC value is empty are dropped, and the serial numbers of
                // those left become the pool's product serial list.
                for (Product product : connectedPool.getProducts()) {
                    if (product.manufacturerData.getIdIJC().isEmpty()) {
                        associatedProducts.remove(product);
                    }
                }

                for (Product product : associatedProducts) {
                    productsSerialNumbers.add(product.manufacturerData.getSN());
                }

                connectedPool.setProductsSerialNumbers(productsSerialNumbers);
            }
        }
    }

    /**
     * Holds the title, drawable id (0 for none) and type of a screen step; its fields are public
     * and read directly by the activity and the answer section.
     */
    static class TwoWireStartSetupStep {
        public String title;
        public int image;
        public Type type;

        public enum Type {
            chooseHeatPumpCategory
        }

        TwoWireStartSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }

    /**
     * Has one section, keyed by the string "1", holding the answer buttons.
     */
    private class StepByStepTwoWirePowerMonitoringStartSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepTwoWirePowerMonitoringSetupActivity activity;

        public StepByStepTwoWirePowerMonitoringStartSetupRecyclerViewAdapter(StepByStepTwoWirePowerMonitoringSetupActivity myActivity) {
            activity = myActivity;

            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        /**
         * Rebinds every row, so labels and counts are read again from the current step.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * Lists the answers for the current step; the row count and labels come from
     * activity.currentStep each time the list is bound.
     */
    static class AnswersSection extends Section {
        StepByStepTwoWirePowerMonitoringSetupActivity activity;
        int index;

        public AnswersSection(StepByStepTwoWirePowerMonitoringSetupActivity myActivity, int myIndex) {
            super(R.layout.step_by_step_button_listitem);
            activity = myActivity;
            index = myIndex;
        }

        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case chooseHeatPumpCategory: {
                    // Three rows, one for each heat pump category handled in handleAnswerClick.
                    return 3;
                }

                default: {
                    return 0;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder viewHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case chooseHeatPumpCategory: {
                    switch (position) {
                        case 0: {
                            // The label is the enum constant's toString, so the shown text follows
                            // whatever that enum returns.
                            viewHolder.tvTitle.setText(ConnectedPool.HeatPumpCategory.under14kW.toString());

                            break;
                        }

                        case 1: {
                            viewHolder.tvTitle.setText(ConnectedPool.HeatPumpCategory.between14And21kW.toString());

                            break;
                        }

                        case 2: {
                            viewHolder.tvTitle.setText(ConnectedPool.HeatPumpCategory.upper21kW.toString());

                            break;
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }

            // The click listener captures the bound position, and with it the index
            // handleAnswerClick receives.
            viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share one view type, so holders are always AnswersViewHolder and the cast
            // in onBindItemViewHolder holds.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);

                // Each row is a single button taken from step_by_step_button_listitem.
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }
}
