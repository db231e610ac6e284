/*
 * An Android screen that walks the user through a short list of setup steps for a pool module and
 * re-renders itself from the step it is on. The steps are built once in onCreate: a pump model
 * choice, added only while the pool's pump model is Undefined, and then a Bluetooth connect step.
 * The index step selects the current SetupStep, and updateUI, the list section and every click or
 * event handler branch on that step's action. A pump choice is saved to the server on a cloned
 * pool and copied back only on success, which then advances step. After a device update during the
 * connect step, the screen hands off to StartSetupActivity in a fresh task.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StepByStepA2EVoltageRegulatorSetupActivity extends WFBLActivity {
    /**
     * Read from the saved state or the launching intent and forwarded unchanged to
     * StartSetupActivity; it is never read here otherwise.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    /**
     * Forwarded to StartSetupActivity, and in onActivityResult it decides whether a finished
     * BLE_DFU_ACTIVITY relaunches that screen or only closes this one.
     */
    private boolean fromInstallation;
    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;
    private RecyclerView recyclerView;
    private ArrayList<SetupStep> setupSteps;
    private A2EVoltageRegulatorSetupRecyclerViewAdapter recyclerViewAdapter;
    private Button button;
    /**
     * Created in onResume and cleared with all its pending messages in onPause, so it exists only
     * while the screen is resumed.
     */
    private Handler readHandler;
    /**
     * Index into setupSteps that every handler reads through setupSteps.get(step), so it must stay
     * below setupSteps.size(). With an Undefined pump model there are two steps (0 is
     * PumpModelSelection, 1 is Connect); otherwise Connect alone is step 0.
     */
    int step;
    /**
     * Row order of the pump list: a tapped row's position is used directly as an index here, so
     * reordering changes which model each row saves. Other opens a free entry of the debit instead
     * of saving a fixed one.
     */
    private ConnectedPool.PumpModel[] availablePumpModels = new ConnectedPool.PumpModel[] {
            ConnectedPool.PumpModel.WaterairP33,
            ConnectedPool.PumpModel.WaterairP50,
            ConnectedPool.PumpModel.WaterairP75,
            ConnectedPool.PumpModel.StaRite5P2RC,
            ConnectedPool.PumpModel.StaRite5P2RD,
            ConnectedPool.PumpModel.Other
    };

    /*
     * on create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_by_step_a2e_voltage_regulator_setup);
        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        imageView.setRepeatCount(LottieDrawable.INFINITE);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);

        // A saved state wins over the intent, so a recreated screen keeps the values it was first
        // launched with.
        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        setupSteps = new ArrayList<>();
        // The pump question is only asked while no model is known, and it comes before Connect
        // because the list is built in order.
        if (connectedPool.getPumpModel() == ConnectedPool.PumpModel.Undefined) {
            setupSteps.add(new SetupStep(getString(R.string.whatIsTheModelOfYourPump), 0, SetupStep.Action.PumpModelSelection));
        }
        setupSteps.add(new SetupStep(getString(R.string.keepPhoneCloseToModule), 0, SetupStep.Action.Connect));

        // The step is not saved in onSaveInstanceState, so a recreated screen starts again at the
        // first step of a list rebuilt from the current pump model.
        step = 0;

        recyclerViewAdapter = new A2EVoltageRegulatorSetupRecyclerViewAdapter((StepByStepA2EVoltageRegulatorSetupActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // Only the Connect step acts on the button; during pump selection the button is hidden and
        // the list rows take the input instead.
        button.setOnClickListener(v -> {
            switch (setupSteps.get(step).action) {
                case Connect:
                    onClickConnect(button);
                    break;

                case PumpModelSelection:
                default:
                    break;
            }
        });

        mWarningTold = false;
        Toolbar my_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(my_toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mEnteteTextView = findViewById(R.id.enteteTextView);

        my_toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Sets the header text, which updateUI replaces with the setup text on every resume.
        initGUID();
    }

    /*
     * saving state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only these two values survive recreation; the steps and step index are rebuilt in
        // onCreate.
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

        // A new handler is made on each resume because onPause nulls the previous one.
        readHandler = new Handler();

        // Renders the current step before the Bluetooth check runs.
        updateUI();

        ensureBleIsAvailable();
    }
    @Override
    protected void onPause() {
        // A null token removes every pending callback and message posted to this handler.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        super.onPause();
    }

    /**
     * One screen of the flow: its title text, an image resource id, a Lottie animation id and the
     * action that tells updateUI, the list and the click handlers what to do.
     */
    static class SetupStep {
        public String title;
        public int image;
        public int lottieAnimationId;
        public Action action;

        public enum Action {
            Connect,
            PumpModelSelection;
        }

        SetupStep(String title, int image, Action action) {
            // Passes 0 as lottieAnimationId and forwards image in its own slot; the argument order
            // differs from this constructor's.
            this(title, 0, image,action);
        }

        SetupStep(String title, int lottieAnimationId, int image, Action action) {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(getString(R.string.setup));

        // Each of the title, image and list fades out, has its content swapped by the runnable,
        // then fades back in, so each change happens while the view is faded.
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(setupSteps.get(step).title);
            }
        });

        // The image has no role while choosing a pump, so it is removed from the layout rather
        // than only blanked.
        if (setupSteps.get(step).action == SetupStep.Action.PumpModelSelection) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        animatedChange(mThisActivity, imageView, () -> {
            imageView.cancelAnimation();
            imageView.setImageDrawable(null);
            // Stops any running animation and clears the old drawable first, then decodes the
            // step's image sampled to the view's current width and height.
            imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), setupSteps.get(step).image, imageView.getWidth(), imageView.getHeight()));
        });

        // Refreshing the adapter makes AnswersSection recount its rows for the new action, which
        // hides or shows the pump list.
        animatedChange(mThisActivity, recyclerView, () -> recyclerViewAdapter.update());

        switch (setupSteps.get(step).action) {
            case Connect:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.connect));
                // Connect is only enabled once the device talks over Bluetooth and a Bluetooth
                // device has been found; onBluetoothEvent re-checks the same condition after each
                // scan.
                enableView(button, device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null);
                break;

            case PumpModelSelection:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;

            default:
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.next));
                enableView(button, true);
                break;
        }
    }

    private void onCompositionLoaded(LottieComposition composition) {
        // The repeat count set in onCreate makes the played animation loop.
        imageView.setComposition(composition);
        imageView.playAnimation();
    }

    public void onClickConnect(View v) {
        // The busy state set here is cleared in onProductEvent when an ERROR_COM or DEVICE_UPDATED
        // event arrives for this device.
        showBusy(true);
        device.setupRead();
    }

    /**
     * The single list section; it holds no rows of its own and reads the activity's current step
     * on every count and bind call.
     */
    static class AnswersSection extends Section {
        StepByStepA2EVoltageRegulatorSetupActivity activity;
        int index;

        public AnswersSection(StepByStepA2EVoltageRegulatorSetupActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Zero rows outside pump selection, so the list is empty on the Connect step; during
            // selection there is one row per entry of availablePumpModels.
            switch (activity.setupSteps.get(activity.step).action) {
                case Connect:
                    return 0;

                case PumpModelSelection:
                    return activity.availablePumpModels.length;
                    
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int flags) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnswersViewHolder answersHolder = (AnswersViewHolder) holder;

            switch (activity.setupSteps.get(activity.step).action) {
                case PumpModelSelection:
                    // The row label is the enum constant's toString.
                    answersHolder.tvTitle.setText(activity.availablePumpModels[position].toString());
                    break;

                default:
                    break;
            }

            // The row position goes back to the activity, which uses it as the index into
            // availablePumpModels.
            answersHolder.tvTitle.setOnClickListener(v -> activity.handleAnswerClick(position));
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share one layout, so one view type.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.button);
            }
        }
    }

    /**
     * For a fixed model, a clone gets the model and its own debit and is sent to the server; the
     * shared connectedPool is only changed by copyFieldsTo once the save succeeds. The step
     * advances only after the user closes the success popup, while a failure shows an error and
     * re-renders the same step. Example: tapping row 2 saves WaterairP75 with WaterairP75.debit().
     */
    public void handleAnswerClick(int position) {
        switch (setupSteps.get(step).action) {
            case PumpModelSelection:
                // Other has no fixed debit to apply, so the user types one first.
                if (availablePumpModels[position] == ConnectedPool.PumpModel.Other) {
                    showPumpDebitPopup(availablePumpModels[position]);
                } else {
                    ConnectedPool updatedConnectedPool = connectedPool.clone();
                    updatedConnectedPool.setPumpModel(availablePumpModels[position]);
                    updatedConnectedPool.setPumpDebit(availablePumpModels[position].debit());

                    showBusy(true);

                    NetworkingPool.INSTANCE.updateConnectedPool(updatedConnectedPool, () -> {
                        updatedConnectedPool.copyFieldsTo(connectedPool);
                        App.getInstance().getInfoManager().showPopupCheck((mThisActivity), "", () -> {
                            step++;
                            updateUI();
                        });
                    }, () -> {
                        App.getInstance().getInfoManager().showPopupCross((mThisActivity), getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    });
                }
                break;

            case Connect:
            default:
                break;
        }
    }

    private void showPumpDebitPopup(ConnectedPool.PumpModel pumpModel) {
        View view = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        EditText editText = view.findViewById(R.id.editText);
        // Prefills the field with the model's default debit as a decimal string.
        editText.setText(String.valueOf(pumpModel.debit().doubleValue()));

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.pumpDebit) + " (" + getString(R.string.compactCubicMeter) + "/" + getString(R.string.compactHour) + ")");

        editText.setFocusable(true);
        // Number input with the decimal flag, so a fractional debit can be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(view);
        // forces keyboard to trigger at cursor at end of text
        editText.setSelection(editText.length());

        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            // The keyboard is hidden before the dialog closes so it does not stay open over the
            // screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            dialogInterface.dismiss();
        });

        builder.setPositiveButton(R.string.validate, (dialogInterface, i) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            dialogInterface.dismiss();

            double pumpDebitValue;
            try {
                // A comma decimal separator such as "1,5" is read as a point. Empty or other
                // unparseable text saves nothing.
                pumpDebitValue = Double.parseDouble(editText.getText().toString().trim().replace(',', '.'));
            } catch (Exception ex) {
                return;
            }

            // Same save flow as handleAnswerClick, but with the typed debit and the model passed
            // to this popup.
            ConnectedPool updatedConnectedPool = connectedPool.clone();
            updatedConnectedPool.setPumpModel(pumpModel);
            updatedConnectedPool.setPumpDebit(pumpDebitValue);

            showBusy(true);

            NetworkingPool.INSTANCE.updateConnectedPool(updatedConnectedPool, () -> {
                updatedConnectedPool.copyFieldsTo(connectedPool);
                App.getInstance().getInfoManager().showPopupCheck((mThisActivity), "", () -> {
                    step++;
                    updateUI();
                });
            }, () -> {
                App.getInstance().getInfoManager().showPopupCross((mThisActivity), getString(R.string.errorInternetNotAvailable));
                updateUI();
            });
        });

        // show() builds and displays the dialog; its window can be null, hence the check before
        // forcing the keyboard visible.
        AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // The dialog's buttons can only be fetched after show(), so they are recoloured here
        // rather than on the builder.
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.primary));

        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /*
     * UI refresh on product events
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored unless the screen is resumed and the event is about this screen's
        // device.
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case ProductEvent.ERROR_COM:
                    // A failed exchange plays the sound with false, drops the busy state and
                    // re-renders the current step so Connect can be tried again.
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;

                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
                    break;

                case ProductEvent.DEVICE_UPDATED:
                    // A device update only moves on during the Connect step; in any other step it
                    // is ignored.
                    switch (setupSteps.get(step).action) {
                        case Connect:
                            showBusy(false);
                            // When an update is available the popup comes first and the hand-off
                            // runs from its callback; otherwise the hand-off runs at once. Both
                            // paths launch the same intent.
                            if (isUpdateAvailable(device)) {
                                showControllerUpdateRequiredPopup(device, () -> {
                                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                    // NEW_TASK with CLEAR_TASK replaces the whole task, so Back
                                    // cannot return to this screen; finish() closes it as well.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                    intent.putExtra("fromInstallation", fromInstallation);
                                    intent.putExtra("featureSteps", featureSteps);
                                    startActivity(intent);
                                    finish();
                                });
                            } else {
                                Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                intent.putExtra("fromInstallation", fromInstallation);
                                intent.putExtra("featureSteps", featureSteps);
                                startActivity(intent);
                                finish();
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case ProductEvent.DEVICE_WRITTEN:
                    // The written data is reported to the server before the user is told; on
                    // success the step advances only if it is not the last one. With two steps, 0
                    // becomes 1 and 1 stays at 1.
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, () -> {
                        App.getInstance().getInfoManager().showPopupCheck((mThisActivity), getString(R.string.setupComplete));
                        if (step < setupSteps.size() - 1) {
                            step++;
                        }
                        showBusy(false);
                        updateUI();
                    }, () -> {
                        // On a report failure the busy state is cleared and an error is shown, but
                        // the step does not change and the screen is not re-rendered.
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds the one AnswersSection under the key "1"; update() redraws every row so the section
     * recounts them for the current step.
     */
    private class A2EVoltageRegulatorSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepA2EVoltageRegulatorSetupActivity activity;

        public A2EVoltageRegulatorSetupRecyclerViewAdapter(StepByStepA2EVoltageRegulatorSetupActivity activity) {
            super();

            this.activity = activity;

            addSection(String.valueOf(1), new AnswersSection(this.activity, 0));
        }

        public void update() {
            this.notifyDataSetChanged();
        }
    }

    static public void animatedChange(final Context context, final View v, final Runnable runnable) {

        // Both animations are loaded fresh on each call, so each view gets its own pair.
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The content swap runs only when the fade-out ends, then the same view fades back
                // in; the fade-in listener does nothing.
                runnable.run();
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(fadeInAnimation);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
        v.startAnimation(fadeOutAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and the screen stays open.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case BleDfuActivity.BLE_DFU_ACTIVITY:
                // After a finished BLE_DFU_ACTIVITY, an installation flow restarts
                // StartSetupActivity in a cleared task; in every case this screen then closes.
                if (fromInstallation) {
                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                }
                finish();
                break;

            default:
                break;
        }
    }

    /*
     * BLE events
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base class handles the event first; this screen then only reacts to scans for its
        // own device while resumed.
        super.onBluetoothEvent(event);

        if (isResumed && event.product.equals(device)) {
            switch (event.type) {
                case BluetoothEvent.BLUETOOTH_SCAN:
                    switch (setupSteps.get(step).action) {
                        case Connect:
                            // Same enable rule as updateUI, written negated: enabled exactly when
                            // the device talks over Bluetooth and has a Bluetooth device.
                            enableView(button, !device.communicationData.isByBluetooth() || device.communicationData.getBluetoothDevice() == null ? false : true);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
