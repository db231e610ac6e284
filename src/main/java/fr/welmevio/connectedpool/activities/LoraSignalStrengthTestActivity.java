/*
 * Runs a radio link test between the current device and its parent relay, and lets the user unpair
 * the device from that relay. Tapping the round button sends testLora with the parent serial.
 * Replies arrive as ProductEvent on the main thread: DEVICE_UPDATED carries ping/paired flags that
 * set testResult, and updateUI then redraws the result panel. DEVICE_WRITTEN follows an unpair
 * request and either closes the screen or offers a forced unpair. The fields status, running and
 * testResult are shared by the click handlers, showBusy and the event handler, so their values
 * decide which busy display and which result colours appear.
 */
package fr.welmevio.connectedpool.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomRipple;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoraSignalStrengthTestActivity extends WFBLActivity {

    private LinearLayout resultLinearLayout;
    private ImageView parentImageView;
    private TextView infoTextView;
    private LinearLayout testResultLinearLayout;
    private TextView testResultTextView;
    private TextView testResultInfoTextView;
    private ImageView testResultImageView;
    private TextView startTextView;
    private TextView unpairTextView;
    private ImageView buttonBackground;
    private CustomRipple rippleBackground;
    private CurvesView curvesView;
    private LinearLayout topInfoLayout;

    /**
     * An empty value hides the result panel, "success" shows it in green, and any other value (the
     * handler sets "timeout") shows it in red.
     */
    private String testResult;
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();
    private ProgressBar mProgress;
    private ObjectAnimator progressAnimation;

    /**
     * "testing" sends showBusy into its animated branch; "unpairing" or empty uses the base busy
     * display.
     */
    private String status = "";
    /**
     * Set while the ripple and progress animations belong to a test, so a second showBusy(true)
     * does not restart them; cleared when the buttons are re-enabled.
     */
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lora_signal_strength_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        topInfoLayout = findViewById(R.id.topInfoLayout);


        // device is the inherited field; every later step and every handler uses it, so the screen
        // closes before touching it when it is missing.
        if (device == null) {
            finish();
            return;
        }

        // Done before any showBusy call, whose button enabling reads communicationData.isOnline().
        device.communicationData.setOnline();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.remoteAccess);

        parentImageView = findViewById(R.id.parentImageView);
        infoTextView = findViewById(R.id.infoTextView);
        testResultTextView = findViewById(R.id.testResultTextView);
        testResultInfoTextView = findViewById(R.id.testResultInfoTextView);
        testResultImageView = findViewById(R.id.testResultImageView);

        // Failure texts are filled in up front but stay unseen until updateUI raises the result
        // panel's alpha.
        testResultTextView.setText(getString(R.string.noConnectionEstablished));
        testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));

        resultLinearLayout = findViewById(R.id.resultLinearLayout);

        testResultLinearLayout = findViewById(R.id.testResultLinearLayout);
        startTextView = findViewById(R.id.startTextView);
        unpairTextView = findViewById(R.id.unpairTextView);
        unpairTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnpair();
            }
        });
        buttonBackground = findViewById(R.id.testButtonBackground);
        buttonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTestButton(v);
            }
        });

        rippleBackground = findViewById(R.id.content);

        mProgress = findViewById(R.id.progress);

        // Range and duration are both 10000, so the bar averages one unit per millisecond; the
        // accelerate-decelerate curve is slower at both ends and passes 5000 at the 5 s midpoint.
        mProgress.setMax(10000); // Maximum Progress

        progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0, 10000);
        progressAnimation.setDuration(10000/*10s*/);
        progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        testResult = "";

        // Starts invisible; updateUI fades it in only once testResult is non-empty.
        resultLinearLayout.setAlpha(0f);
    }

    /**
     * Requests a non-forced dissociation; the outcome comes back as DEVICE_WRITTEN or ERROR_COM in
     * onProductEvent.
     */
    private void onClickUnpair() {
        status = "unpairing";
        showBusy(true);
        mAssociationToDo = new CommandeAssociation();
        mAssociationToDo.mbAssociation = false;
        mAssociationToDo.mForced = false;
        device.dissociation(mAssociationToDo);
    }

    /**
     * Hides the start hint and any previous result at once, then asks for a test against the
     * parent serial; the reply comes back as DEVICE_UPDATED.
     */
    private void onClickTestButton(View v) {
        status = "testing";
        showBusy(true);
        startTextView.setAlpha(0f);
        resultLinearLayout.setAlpha(0f);

        device.testLora(device.generalData.getParentSN());
    }

    @Override
    protected void showBusy(boolean visible) {
        // During a test the ripple and the 10 s progress bar replace the base busy indicator, and
        // both buttons stay disabled until the test ends.
        if (status.equals("testing")) {
            if(visible){
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);
                if(!running){
                    running = true;
                    if (!rippleBackground.isRippleAnimationRunning()) {
                        rippleBackground.startRippleAnimation();
                    }
                    if (!progressAnimation.isRunning()) {
                        mProgress.setProgress(0);
                        mProgress.setVisibility(View.VISIBLE);
                        progressAnimation.start();
                    }
                }
            }else {
                // The ripple stops at once, but the buttons come back only when the progress bar
                // has reached its end.
                rippleBackground.stopRippleAnimation();
                // If the result arrives before the 10 s run is over, the listener waits for
                // onAnimationEnd so the bar always fills; removeAllListeners keeps listeners from
                // piling up over repeated tests.
                if (progressAnimation.isRunning()) {
                    // Let the progress animation finish before re-enabling the buttons
                    progressAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mProgress.setVisibility(View.INVISIBLE);
                            running = false;
                            unpairTextView.setEnabled(device.communicationData.isOnline());
                            buttonBackground.setEnabled(device.communicationData.isOnline());
                            progressAnimation.removeAllListeners();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }else{
                    // The bar has already finished, for example when the reply took longer than 10
                    // s, so the buttons are restored immediately.
                    mProgress.setVisibility(View.INVISIBLE);
                    running = false;
                    unpairTextView.setEnabled(device.communicationData.isOnline());
                    buttonBackground.setEnabled(device.communicationData.isOnline());
                }
            }
        } else {
            // For unpairing or no status the base busy display is used, and the buttons follow
            // only the online state, whatever visible is.
            running = false;
            super.showBusy(visible);
            if(device.communicationData.isOnline()){
                unpairTextView.setEnabled(true);
                buttonBackground.setEnabled(true);
            }else{
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the ripple is stopped here; a running progress animation carries on.
        rippleBackground.stopRippleAnimation();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        Product parent = null;
        // Loops over a shallow copy of the shared device list and picks the first product whose
        // serial equals this device's parent serial.
        ArrayList<Product> products_list = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
        for(Product p:products_list){
            if(p.manufacturerData.getSN().equals(device.generalData.getParentSN())){
                parent = p;
                break;
            }
        }

        if (parent != null) {
            infoTextView.setText(Html.fromHtml(getString(R.string.yourDeviceIsAssociatedWith, "<b>" + parent.generalData.getName() + "</b>")));
        } else {
            User user = new User(App.getInstance().getUserJSON());
            // Maintenance users with an unknown parent see six characters of its serial, indexes 6
            // to 11; for a 12-character serial "ABCDEFGHIJKL" this shows "GHIJKL". Shorter or null
            // serials fall back to the unknown-relay text.
            if(user.getHasMaintenanceRights() && device.generalData.getParentSN() != null && device.generalData.getParentSN().length() >= 12) {
                infoTextView.setText(Html.fromHtml(getString(R.string.yourDeviceIsAssociatedWith, "<b>" + device.generalData.getParentSN().substring(6, 12) + "</b>")));
            }else {
                infoTextView.setText(getString(R.string.yourDeviceIsAssociatedWithAnUnknownRelay));
            }
        }

        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        Drawable mCustomDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.gateway_picto);
        mCustomDrawable.mutate();
        mCustomDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        parentImageView.setImageDrawable(mCustomDrawable);

        // Empty means no result yet or a communication error, so the panel fades out instead of
        // showing stale text.
        if (testResult.isEmpty()) {
            resultLinearLayout.animate().alpha(0f).setDuration(1000);
        } else {
            if (testResult.equals("success")) {
                testResultTextView.setText(getString(R.string.connectionEstablished));
                testResultInfoTextView.setText(getString(R.string.theCommunicationWithYourRelayIsWorkingProperly));
                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_green));
                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
            } else {
                testResultTextView.setText(getString(R.string.noConnectionEstablished));
                testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));
                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_red));
                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
            }
            resultLinearLayout.animate().alpha(1f).setDuration(1000);
        }
        // Always fades the start hint back in, undoing the hide done in onClickTestButton.
        startTextView.animate().alpha(1f).setDuration(1000);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored while the screen is not resumed or when they concern another product.
        if (isResumed && event.product != null && event.product.equals(device)) {
            switch (event.type)
            {
                // A communication error ends either busy mode, plays the failure sound and clears
                // the result so the panel fades out.
                case ProductEvent.ERROR_COM:
                {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    testResult = "";
                    updateUI();
                }
                break;
                case ProductEvent.DEVICE_WRITTEN:
                {
                    // An empty parent serial after a write counts as a successful unpair;
                    // otherwise the user is offered a forced dissociation.
                    if (device.generalData.getParentSN().isEmpty()) { // Success : unpaired
                        SoundPlayer.getInstance().playSound(true);
                        finish();
                    } else {
                        showBusy(false);
                        showUnpairingFailPopup();
                    }
                }
                break;
                case ProductEvent.DEVICE_UPDATED:
                {
                    // paired wins over ping: paired gives "success", ping alone triggers a new
                    // association request, and neither gives "timeout".
                    boolean ping = event.body.getBoolean("ping");
                    boolean paired = event.body.getBoolean("paired");

                    if(paired){ // Success : paired
                        testResult = "success";
                        showBusy(false);
                        device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                    }else{
                        // showBusy(false) is not called on this path, so the test animation and
                        // disabled buttons stay until a later DEVICE_UPDATED or ERROR_COM arrives.
                        if(ping){ // Ping but not paired => make a new pairing request
                            SoundPlayer.getInstance().playSound(true);
                            CommandeAssociation request = new CommandeAssociation();
                            request.mbAssociation = true;
                            request.mTblAssocieDissocie.add(device.generalData.getParentSN());
                            device.association(request);
                        }else{
                            SoundPlayer.getInstance().playSound(false);
                            testResult = "timeout";
                            showBusy(false);
                        }
                    }
                    updateUI();
                }
                break;
            }
        }
    }

    /**
     * The positive button repeats the dissociation with mForced set to true and goes through the
     * same DEVICE_WRITTEN handling; the negative button only dismisses.
     */
    private void showUnpairingFailPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setMessage(getString(R.string.unpairingFailMessage));
        builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                status = "unpairing";
                showBusy(true);
                mAssociationToDo = new CommandeAssociation();
                mAssociationToDo.mbAssociation = false;
                mAssociationToDo.mForced = true;
                device.dissociation(mAssociationToDo);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.show();
        // Button colours are set after show() because AlertDialog creates its buttons only once
        // the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }
}
