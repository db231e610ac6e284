/*
 * Runs the set-up as steps held in currentStep, each choosing the title, the main button and
 * whether the yes/no answers show. From the first question, answer 0 leads to the Bluetooth step
 * and any other answer to the equipment step, whose button opens the installation guide once its
 * URL is known. The connect button calls setupRead; the resulting DEVICE_UPDATED event reports the
 * module data to the server and then runs SetPhCanVolumeStepRunnable. The pH popup saves the
 * volume on the pool through the server and ends the set-up. Device events are handled only while
 * resumed and for this device.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Step-by-step set-up of a pool controller: equipment check, Bluetooth connection and reading,
 * report to the server, then the volume of the pH container. In installation it goes on to
 * StartSetupActivity.
 */
public class StepByStepControllerSetupActivity extends WFBLActivity implements InstallationGuideURL {

    /**
     * A step's type sets the button's label and action and the answer count; its title is both the
     * shown text and the pH popup's title.
     */
    static class SetupStep {
        public enum Type {
            isEquipmentConnected,
            powerOffAndConnectTheEquipment,
            keepDeviceCloseToTheController,
            setPHCanVolume
        }

        public Type type;
        public String title;

        SetupStep(Type type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Filled through setInstallationGuideURL; while null or empty the documentation button is
     * hidden and its tap does nothing.
     */
    public String installationGuideURL;
    public String polyConnectSupportURL;

    /**
     * Package-private so AnswersSection can read the type to size the answer list.
     */
    SetupStep currentStep;

    private Boolean fromInstallation = false;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private String deviceSerialNumber;

    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_by_step_lighting_controller_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }
        // Without a serial number the device chosen before this screen is set up.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        if (device == null) {
            finish();
            return;
        }

        // The refresh runs only if the equipment step is showing, the only step whose button
        // depends on the guide URL; no failure callback is given.
        NetworkingModule.INSTANCE.getInstallationGuideURL(mThisActivity, device.getPlatformType(), () -> {
            if (currentStep.type == SetupStep.Type.powerOffAndConnectTheEquipment) {
                updateUI();
            }
        }, null);

        // Every creation starts at the equipment question; the step reached is not saved across
        // recreation.
        currentStep = new SetupStep(SetupStep.Type.isEquipmentConnected, getString(R.string.didYouConnectAllTheEquipmentToYourX, Product.getDisplayName(device.manufacturerData.getType())));

        button.setOnClickListener(view -> {
            switch (currentStep.type) {
                case powerOffAndConnectTheEquipment:
                    if (installationGuideURL != null && !installationGuideURL.isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installationGuideURL)));
                    }
                    break;
                case keepDeviceCloseToTheController:
                    // Busy stays on until a device event or onResume clears it.
                    showBusy(true);
                    device.setupRead();
                    break;
                case setPHCanVolume:
                    showPHCanVolumePopup();
                    break;
                default:
                    break;
            }
        });

        recyclerViewAdapter = new StepByStepRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a busy state left from before the pause, since events that would clear it are
        // ignored while not resumed.
        showBusy(false);
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        titleTextView.setText(currentStep.title);
        // The image is hidden for every step.
        imageView.setVisibility(View.GONE);

        switch (currentStep.type) {
            case powerOffAndConnectTheEquipment:
                button.setText(getString(R.string.documentation));
                boolean hasGuide = installationGuideURL != null && !installationGuideURL.isEmpty();
                // The button is enabled and shown only together, when a guide URL exists.
                enableView(button, hasGuide);
                button.setVisibility(hasGuide ? View.VISIBLE : View.GONE);
                break;
            case keepDeviceCloseToTheController:
                button.setVisibility(View.VISIBLE);
                // Connect is usable only when the device talks over Bluetooth and a Bluetooth
                // device is known.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setText(R.string.connect);
                break;
            case setPHCanVolume:
                button.setVisibility(View.VISIBLE);
                enableView(button, true);
                button.setText(R.string.next);
                break;
            default:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
        }

        // Rebinding refreshes the answer count, which depends on currentStep.
        recyclerViewAdapter.update();
    }

    void handleAnswerClick(int answer) {
        // Answers count only on the first question; 0 is the yes row and any other value is no.
        if (currentStep.type == SetupStep.Type.isEquipmentConnected) {
            if (answer == 0) {
                currentStep = new SetupStep(SetupStep.Type.keepDeviceCloseToTheController, getString(R.string.keepYourDeviceCloseToTheX, Product.getDisplayName(device.manufacturerData.getType())));
            } else {
                currentStep = new SetupStep(SetupStep.Type.powerOffAndConnectTheEquipment, getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup));
            }
            updateUI();
        }
    }

    /**
     * The volume of the pH container goes to the pool, then the set-up ends.
     */
    private void showPHCanVolumePopup() {
        // A throwaway parent lets the layout params resolve without attaching the view.
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = view.findViewById(R.id.editText);
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(currentStep.title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String value = valueEditText.getText().toString();
            // An empty or unparsable entry just closes the dialog; the step stays, so the button
            // can reopen it.
            if (value.isEmpty()) return;
            double volume;
            try {
                // A decimal comma is accepted: "2,5" becomes 2.5.
                volume = Double.parseDouble(value.replace(',', '.'));
            } catch (NumberFormatException e) {
                return;
            }
            // The volume is set on the local pool before the server call; the failure path only
            // shows an error.
            connectedPool.setPHCanVolume(volume);
            showBusy(true);
            NetworkingPool.INSTANCE.updateConnectedPool(connectedPool, () -> {
                showBusy(false);
                // The set-up ends only after the server accepts the update.
                endSetup();
            }, () -> {
                showBusy(false);
                new ShowInternetErrorRunnable(this).run();
            });
        });
        builder.setNegativeButton(R.string.annuler, null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void endSetup() {
        // Outside installation the screen only finishes, returning to whatever opened it.
        if (fromInstallation) {
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", true);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        finish();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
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
            case ProductEvent.DEVICE_UPDATED: // device data read: the controller is reported, then the pH container is asked
                // The read is acted on only at the Bluetooth step, so a DEVICE_UPDATED at any
                // other step does nothing.
                if (currentStep.type == SetupStep.Type.keepDeviceCloseToTheController) {
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, () -> {
                        showBusy(false);
                        new SetPhCanVolumeStepRunnable(this).run();
                    }, () -> {
                        showBusy(false);
                        new ShowInternetErrorRunnable(this).run();
                    });
                }
                break;
        }
    }

    @Override
    public String getInstallationGuideURL() {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String value) {
        installationGuideURL = value;
    }

    @Override
    public String getPolyConnectSupportURL() {
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String value) {
        polyConnectSupportURL = value;
    }

    /**
     * Yes and no to the equipment question; the other steps have no answer.
     */
    static class AnswersSection extends Section {
        final StepByStepControllerSetupActivity activity;

        AnswersSection(StepByStepControllerSetupActivity activity) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // Two rows on the equipment question and none otherwise, so the list empties once it
            // is answered.
            return activity.currentStep.type == SetupStep.Type.isEquipmentConnected ? 2 : 0;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;
            itemHolder.tvTitle.setText(activity.getString(position == 0 ? R.string.yes : R.string.no));
            // The bound position is passed as the answer: 0 for yes, 1 for no.
            itemHolder.tvTitle.setOnClickListener(v -> activity.handleAnswerClick(position));
        }

        static class AnswersViewHolder extends RecyclerView.ViewHolder {
            final Button tvTitle;

            AnswersViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }

    private static class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepRecyclerViewAdapter(StepByStepControllerSetupActivity activity) {
            // A single section, whose row count follows the current step.
            addSection("AnswersSection", new AnswersSection(activity));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }
}
