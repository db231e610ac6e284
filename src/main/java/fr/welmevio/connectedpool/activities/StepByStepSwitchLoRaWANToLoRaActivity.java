/*
 * A six-step wizard that switches one device from LoRaWAN to LoRa: an introduction, a yes/no
 * confirmation, a firmware update, a "keep close" prompt, an association test and a final screen.
 * The index `step` into `steps` is the shared state. The main button handler, the answer list and
 * updateUI all switch on the current step's action, and only they or the async callbacks move it
 * forward. The Connect step launches the firmware update activity. onActivityResult then swaps the
 * device for a re-typed copy through NetworkingModule and advances. The test step sends an
 * association command and waits for a matching ProductEvent, recording the outcome in
 * `testResult`.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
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
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepSwitchLoRaWANToLoRaActivity extends WFBLActivity {
    public static final int SWITCH_LORAWAN_TO_LORA_ACTIVITY = 111;
    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;

    /**
     * Built once in onCreate and indexed by `step`. Every handler reads steps.get(step), so `step`
     * must stay below steps.size(); the End step finishes the activity instead of incrementing,
     * which keeps the index at 5 at most.
     */
    private ArrayList<Step> steps;
    int step;

    /**
     * One wizard screen. `image` and `lottieAnimationId` are resource ids where 0 means none, and
     * `action` decides what the main button and the answer list do.
     */
    static class Step {
        public enum Action {
            Next,
            Start,
            Connect,
            End,
            CloseTo,
            TestLora
        }

        public String title;
        public int image;
        public Action action;
        public int lottieAnimationId;

        /**
         * Passes 0 as the animation id, so updateUI takes the static-image branch for such steps.
         */
        Step(String title, int image, Action action) {
            this(title, 0, image, action);
        }

        Step(String title, int lottieAnimationId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    /**
     * Lists answer buttons below the title. Only the Start step has items (yes at position 0, no
     * at position 1); every other step yields zero rows, so the list is empty.
     */
    static class AnswersSection extends Section {
        StepByStepSwitchLoRaWANToLoRaActivity activity;
        int index;

        public AnswersSection(StepByStepSwitchLoRaWANToLoRaActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Recomputed on every adapter query, so the notifyDataSetChanged in updateUI makes the
            // yes/no rows appear or vanish as `step` changes.
            switch (activity.steps.get(activity.step).action) {
                case Start: return 2;
                default: return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection.AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection.AnswersViewHolder answersHolder = (StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection.AnswersViewHolder) holder;

            switch (activity.steps.get(activity.step).action) {
                case Start:
                    switch (position) {
                        case 0: answersHolder.tvTitle.setText(activity.getString(R.string.yes)); break;
                        case 1: answersHolder.tvTitle.setText(activity.getString(R.string.no)); break;
                    }
                    break;
            }

            // Re-attached on each bind and passes only the position; handleAnswerClick checks the
            // current action again before acting.
            answersHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnswerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View view) {
                super(view);

                tvTitle = (Button) view.findViewById(R.id.button);
            }
        }
    }


    /**
     * Holds the single answer section under the key "1"; the activity reference is kept for the
     * section it creates.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        StepByStepSwitchLoRaWANToLoRaActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepSwitchLoRaWANToLoRaActivity activity) {
            super();
            this.activity = activity;
            addSection(String.valueOf(1),
                    new StepByStepSwitchLoRaWANToLoRaActivity.AnswersSection(activity, 0));
        }

        /**
         * Uses a full refresh, because the item count depends on `step` rather than on a change to
         * any stored list.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lorawan_to_lora);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        // Makes any Lottie composition loaded for a step loop until updateUI cancels it.
        imageView.setRepeatCount(LottieDrawable.INFINITE);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // The steps and button handlers dereference `device`, so without one the activity closes
        // before building them; finish() inside onCreate skips onResume, so updateUI never runs on
        // the missing device.
        if (device == null) {
            finish();
            return;
        }

        // Step indices are 0 Next, 1 Start, 2 Connect, 3 CloseTo, 4 TestLora and 5 End. Every step
        // has image 0 and no animation, so updateUI only clears the image view.
        steps = new ArrayList<>();
        steps.add(new Step(getString(R.string.switchLoRaWANToLoRaDescription), 0, Step.Action.Next));
        steps.add(new Step(getString(R.string.thisOperationIsIrreversibleAreYouSureYouWantToStartTheOperation), 0, Step.Action.Start));
        steps.add(new Step(getString(R.string.keepYourDeviceCloseToTheFloatingAnalyzer), 0, Step.Action.Connect));
        steps.add(new Step(getString(R.string.keepPhoneCloseToModule), 0, Step.Action.CloseTo));
        steps.add(new Step(getString(R.string.testInProgress), 0, Step.Action.TestLora));
        steps.add(new Step(getString(R.string.congratulations), 0, Step.Action.End));

        step = 0;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (steps.get(step).action) {
                    case Next:
                    case CloseTo:
                        step++;
                        updateUI();
                        break;
                    // Does not advance. The step moves on only when onActivityResult gets
                    // RESULT_OK and the module replacement succeeds.
                    case Connect:
                        launchBleDfuActivity(device, BLDFU.getFirmwareFilePath(device.getLoRaType()));
                        break;
                    // By this point `device` has been replaced in onActivityResult, so the
                    // returned serial number is the rewritten one.
                    case End: {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                    break;
                    // The button is visible here only after a timeout, so a click normally resends
                    // the test. The success branch covers a click made after testResult became
                    // "success".
                    case TestLora:
                        if (testResult.equals("success")) {
                            step++;
                            updateUI();
                        } else if (testResult.equals("timeout")) {
                            showBusy(true);
                            pairingAndLoraTest();
                        }
                        break;
                }
            }
        });

        // The adapter and its section need the concrete activity type to reach `steps`, `step` and
        // handleAnswerClick.
        recyclerViewAdapter = new StepByStepSwitchLoRaWANToLoRaActivity.StepByStepRecyclerViewAdapter(((StepByStepSwitchLoRaWANToLoRaActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        mWarningTold = false;

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        mEnteteTextView = findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        initGUID();
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pairing));
    }

    /**
     * Refreshes the screen on every return to the foreground, which also starts the LoRa test if
     * the wizard sits on that step with no result yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // The three fades run at the same time; each new content is applied only when its fade-out
        // ends, so the old text or image never flashes in with the new one.
        StepByStepSwitchLoRaWANToLoRaActivity.animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(steps.get(step).title);
            }
        });
        StepByStepSwitchLoRaWANToLoRaActivity.animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // Clears the previous step's animation or bitmap before loading the new one, so a
                // step with neither resource shows an empty view.
                imageView.cancelAnimation();
                imageView.setImageDrawable(null);

                if (steps.get(step).lottieAnimationId != 0) {
                    // Loads the composition asynchronously from a zipped raw resource, and the
                    // listener starts playback only once it is parsed.
                    LottieCompositionFactory.fromZipStream(new ZipInputStream(getResources().openRawResource(steps.get(step).lottieAnimationId)), null).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition result) {
                            imageView.setComposition(result);
                            imageView.playAnimation();
                        }
                    });
                } else if (steps.get(step).image != 0) {
                    // Decodes a bitmap sampled to the view's current size instead of the full
                    // resource resolution.
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), steps.get(step).image, imageView.getWidth(), imageView.getHeight()));
                }
            }
        });

        StepByStepSwitchLoRaWANToLoRaActivity.animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });
        switch (steps.get(step).action) {
            case Next:
            case CloseTo:
                button.setText(getString(R.string.next));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case Connect:
                button.setText(getString(R.string.connect));
                // Connect is clickable only when the device talks over Bluetooth and a Bluetooth
                // device object is available, since the firmware update is launched with this
                // device.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                button.setVisibility(View.VISIBLE);
                break;
            case End:
                button.setText(getString(R.string.done));
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                break;
            case TestLora:
                button.setText(getString(R.string.retry));
                // Retry shows only after a "timeout"; while the test is pending ("") or has
                // succeeded, the button is hidden.
                enableView(button, testResult.equals("timeout"));
                button.setVisibility(testResult.equals("timeout") ? View.VISIBLE : View.GONE);
                break;
            default:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
        }
        // Sends the association command whenever updateUI runs on the TestLora step while no
        // result has arrived. After a timeout, only the Retry button sends it again.
        if (steps.get(step).action == Step.Action.TestLora && testResult.equals("")) {
            showBusy(true);
            pairingAndLoraTest();
        }
    }
    /**
     * Fades the view out, runs `runnable` when the fade-out ends, then fades the view back in.
     * Both animations are loaded fresh on each call, so concurrent calls on different views do not
     * share state.
     */
    public static void animatedChange(Context context, final View v, final Runnable runnable) {
        final Animation animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                runnable.run();
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(animIn);
            }
        });
        v.startAnimation(animOut);
    }

    /**
     * Only the Start step reacts. "Yes" moves to the Connect step. "No" finishes without
     * setResult, so the caller gets the default RESULT_CANCELED and no serial number.
     */
    public void handleAnswerClick(int position) {

        switch (steps.get(step).action) {
            case Start:
                switch (position) {
                    case 0:
                        step++;
                        updateUI();
                        break;
                    case 1:
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Delivered on the main thread. Events are dropped while the activity is not resumed and when
     * they concern another product.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent eventProductEvent) {
        if (!isResumed) {
            return;
        }
        if (eventProductEvent.product != null && eventProductEvent.product.equals(device)) {
            switch (eventProductEvent.type) {
                // A command error stops the spinner. On the test step it also marks a timeout, so
                // updateUI shows Retry instead of sending the command again.
                case ProductEvent.ERROR_COM: // erreur de commande
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    if (steps.get(step).action == Step.Action.TestLora)
                        testResult = "timeout";
                    updateUI();
                    break;
                // Only the test step handles this event; its body carries a "paired" boolean.
                case ProductEvent.DEVICE_UPDATED: // resultat de l'association
                    switch (steps.get(step).action) {
                        case TestLora:
                            if (eventProductEvent.body.getBoolean("paired")) {
                                SoundPlayer.getInstance().playSound(true);
                                testResult = "success";
                                // A successful pairing also stamps the device's last radio
                                // communication time before moving to the End step.
                                device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                                showBusy(false);
                                step++;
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
            }
        }
    }

    /**
     * Holds the test outcome: "" means not run or still waiting, "timeout" means it failed, and
     * "success" means it passed. updateUI and the button read it to decide whether to start, retry
     * or advance.
     */
    private String testResult = "";
    /**
     * Asks the device to associate with the relay product in garden mode or with the gateway in
     * pool mode. If neither exists, the command still goes out with an empty list. The answer
     * arrives asynchronously through onProductEvent.
     */
    private void pairingAndLoraTest() {
        // on veut associer ces modules.
        CommandeAssociation commande = new CommandeAssociation();
        commande.mbAssociation = true;
        if (App.getInstance().isConnectedGardenBased() && connectedGarden != null && connectedGarden.getRelayProduct() != null) {
            commande.mTblAssocieDissocie.add(connectedGarden.getRelayProduct().manufacturerData.getSN());
        } else if (App.getInstance().isConnectedPoolBased() && connectedPool != null && connectedPool.getGateway() != null) {
            commande.mTblAssocieDissocie.add(connectedPool.getGateway().manufacturerData.getSN());
        }
        device.association(commande);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // retour de la mise a jour du firmware
        if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                showBusy(true);
                String newSerialNumber;
                // The new serial number is the LoRa type as two uppercase hex digits followed by
                // the old serial number minus its first two characters. For example, type 26 and
                // "05ABCDEF" give "1AABCDEF".
                int newType = device.getLoRaType();
                // Works on a clone so that `device` still describes the old module when it is
                // passed to replaceModule alongside the new one.
                final Product finalDeviceCopy = device.clone();
                finalDeviceCopy.manufacturerData.setType(newType);
                newSerialNumber = String.format("%02X",newType) + device.manufacturerData.getSN().substring(2);
                finalDeviceCopy.manufacturerData.setSN(newSerialNumber);
                finalDeviceCopy.generalData.setName(finalDeviceCopy.getDefaultName());
                // On success, reloads the device from DataManager under the new identity,
                // registers it with the pool or garden, and advances to the CloseTo step. On
                // failure, shows a popup and stays on Connect so the user can retry.
                NetworkingModule.INSTANCE.replaceModule(device, finalDeviceCopy,
                        new Runnable() {
                            @Override
                            public void run() {
                                device = DataManager.getInstance().getDevice(finalDeviceCopy);
                                if (device.canBeAddedToPool() && connectedPool != null) {
                                    connectedPool.addDevice(device);
                                }

                                if (device.canBeAddedToGarden() && connectedGarden != null) {
                                    connectedGarden.getProductsSerialNumbers().add(device.manufacturerData.getSN());
                                }
                                showBusy(false);
                                step++;
                                updateUI();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                                showBusy(false);
                                updateUI();
                            }
                        });
            } else {
                updateUI();
            }
        }
    }

}
