/*
 * Drives a small state machine, kept in currentStep, for the device named by the
 * deviceSerialNumber extra. The single button acts on the step: from ready or failed it starts
 * pairing, from paired it leaves; while pairing is in progress it is hidden and its taps are
 * ignored. startPairing builds an association command from controllersToPair and sends it through
 * the device. The result comes back as ProductEvents on the main thread, which onPairingResult
 * turns into the paired or failed step. The serial number, installation flag and feature steps
 * survive recreation and are passed on unchanged.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Pairs the new relay with all the radio controllers of the pool (and of the garden when the app
 * is garden based) in one association command. Once paired, the set-up goes back to
 * StartSetupActivity with "batchPairingDone".
 */
public class StepByStepBatchControllerPairingActivity extends WFBLActivity {

    /**
     * One screen state: the type picks the button's label and action, the title is the text shown
     * above it.
     */
    static class PairingStep {
        enum Type {
            readyToPair,
            pairingInProgress,
            pairingFailed,
            paired
        }

        final Type type;
        final String title;

        PairingStep(Type type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    private TextView titleTextView;
    private Button button;

    /**
     * Defaults to false when neither the saved state nor the intent holds it, and is handed on to
     * StartSetupActivity as is.
     */
    private Boolean fromInstallation = false;
    /**
     * Only carried through; it stays null when neither bundle nor intent holds it.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private String deviceSerialNumber;

    /**
     * Replaced, not mutated, on each transition, and first set in onCreate only after the device
     * check passes.
     */
    private PairingStep currentStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_pool_guard_setup);

        titleTextView = findViewById(R.id.titleTextView);
        ImageView imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        imageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // A saved state wins over the intent, so a recreated screen keeps the device it was opened
        // for.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }
        // With a missing or empty serial number, device is left as it was when this check runs.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty())
            device = DataManager.getInstance().getDevice(deviceSerialNumber);

        // The relay to pair with
        if (device == null) {
            finish();
            return;
        }

        // Each creation starts at readyToPair; a pairing that was in progress is not restored
        // after recreation.
        currentStep = new PairingStep(PairingStep.Type.readyToPair, getString(R.string.pairWithARelay));

        button.setOnClickListener(view -> {
            // pairingInProgress falls to default, so a tap during a pairing does nothing.
            switch (currentStep.type) {
                case readyToPair:
                case pairingFailed:
                    startPairing();
                    break;
                case paired:
                    endPairing();
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The serial number is read back from the device, so the restored screen looks it up again
        // by that key.
        outState.putString("deviceSerialNumber", device.manufacturerData.getSN());
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pairing));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        titleTextView.setText(currentStep.title);
        switch (currentStep.type) {
            case readyToPair:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.pairing);
                break;
            case pairingFailed:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.retry);
                break;
            case paired:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            // Only pairingInProgress reaches here, which hides the button until a result arrives.
            default:
                button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The serial numbers of the radio controllers to pair: those of the garden when the app is
     * garden based, then those of the pool, without repeats.
     */
    ArrayList<String> controllersToPair() {
        ArrayList<String> serialNumbers = new ArrayList<>();
        ArrayList<Product> products = new ArrayList<>();
        // Garden products are added first, so their serial numbers lead the list.
        if (App.getInstance().isConnectedGardenBased() && connectedGarden != null) {
            products.addAll(connectedGarden.getProducts());
        }
        if (connectedPool != null) {
            products.addAll(connectedPool.getProducts());
        }
        for (Product product : products) {
            // Only LoRa children count, and contains keeps the first occurrence of a serial number
            // listed twice; garden A, B and pool B, C give A, B, C.
            if (product.isLoRaChild() && !serialNumbers.contains(product.manufacturerData.getSN())) {
                serialNumbers.add(product.manufacturerData.getSN());
            }
        }
        return serialNumbers;
    }

    private void startPairing() {
        // Moving to pairingInProgress first lets onProductEvent accept results and hides the
        // button, so the command cannot be sent again from it.
        currentStep = new PairingStep(PairingStep.Type.pairingInProgress, getString(R.string.pairingInProgress));
        updateUI();
        showBusy(true);
        CommandeAssociation association = new CommandeAssociation();
        // true asks for association of the serial numbers added to the list next.
        association.mbAssociation = true;
        association.mTblAssocieDissocie.addAll(controllersToPair());
        // The outcome arrives later as a ProductEvent for this device.
        device.association(association);
    }

    private void endPairing() {
        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
        intent.putExtra("fromInstallation", fromInstallation);
        intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
        intent.putExtra("featureSteps", featureSteps);
        // Tells StartSetupActivity that the batch pairing step is done.
        intent.putExtra("batchPairingDone", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // Finishing removes this screen, so Back does not reopen a completed pairing.
        finish();
    }

    private void onPairingResult(boolean paired) {
        showBusy(false);
        // The sound played depends on the success flag.
        SoundPlayer.getInstance().playSound(paired);
        currentStep = paired
                ? new PairingStep(PairingStep.Type.paired, getString(R.string.congratulations))
                : new PairingStep(PairingStep.Type.pairingFailed, getString(R.string.pairingFailed));
        updateUI();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events for other products, events while not resumed and events outside an in-progress
        // pairing are dropped; the last check also stops a later event from overwriting a result
        // already shown.
        if (!isResumed || event.product == null || !event.product.equals(device)
                || currentStep.type != PairingStep.Type.pairingInProgress) {
            return;
        }
        switch (event.type) {
            case ProductEvent.ERROR_COM: // connection lost
                onPairingResult(false);
                App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                break;
            case ProductEvent.DEVICE_UPDATED: // the association answer
                // An update without a paired key leaves the step in progress, waiting for another
                // event.
                if (event.body != null && event.body.containsKey("paired")) {
                    onPairingResult(event.body.getBoolean("paired"));
                }
                break;
            case ProductEvent.DEVICE_WRITTEN: // the association written
                // A written association is taken as success without a paired flag.
                onPairingResult(true);
                break;
        }
    }
}
