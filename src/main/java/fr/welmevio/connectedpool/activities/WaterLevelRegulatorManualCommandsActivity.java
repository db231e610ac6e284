/*
 * Lets the user force the water level regulator's valve on for a chosen number of half-hours, or
 * stop a forced run, and sends the choice as a JSON manual command. onCreate resolves the device
 * and the program index and fills the picker with HH:MM labels. onClickTransmit reads the
 * regulator's level input and, when that input already reads high, asks for confirmation before
 * calling setManualCommand. setManualCommand marks the screen busy and hands the JSON to the
 * device. The outcome arrives through onProductEvent, which clears busy on a communication error
 * and refreshes the send button in both cases.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterLevelRegulatorManualCommandsActivity extends WFBLActivity {

    /**
     * Taken from connectedPool in onCreate; the activity finishes when it is null, so later
     * methods rely on it being set.
     */
    private Product device;

    private FloatingActionButton mSendButton;
    /**
     * Sent as outputIndex with every command. It is read from saved state first, then from the
     * intent extra, and defaults to 0.
     */
    private int programIndex;

    private CustomNumberPicker picker;
    private TextView footerTextView;
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_commands_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        if (null != savedInstanceState) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (null != getIntent()) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getWaterLevelRegulator();

        // An activity that calls finish() in onCreate goes straight to destruction, so returning
        // here skips the view setup that follows.
        if (null == device) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.forcedOn));

        picker = findViewById(R.id.picker);

        picker.setMaxValue(24); // 12 hours : 00:00 to 12:00

        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // Label for each picker position. Index 0 is the stop entry, and index i is i half-hours
        // as HH:MM. For example, i = 3 gives 5400 s; 5400/3600 = 1 and 5400%3600/60 = 30, so the
        // label is "01:30".
        String tab[] = new String[61];
        for (int i = 0; i < 61; i++) {
            if (i == 0)
                tab[i] = getString(R.string.stopForcedOn);
            else {
                int seconds = i * 30 * 60;
                tab[i] = String.format("%02d:%02d", (seconds/(60*60)), ((seconds % (60 * 60)/60)));
            }
        }
        picker.setDisplayedValues(tab);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        footerTextView = findViewById(R.id.footerTextView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        updateSendButton();
    }


    /**
     * The send button stays visible and is enabled only while the device reports itself online.
     */
    protected void updateSendButton() {
        if (device.communicationData.isOnline()) {
            enableView(mSendButton, true);
        } else {
            enableView(mSendButton, false);
        }
        mSendButton.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClickTransmit(View sender) {
        //if we are at maximum level or elevated level we have to alert the user
        double value = 0;
        // Takes the calculated value of the first input typed genericTor_NC or genericTor_NO. If
        // there is no such input, value stays 0 and the command is sent without asking.
        for (int i = 0; i < device.inputsData.mInputs.length; i++) {
            if (device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NC || device.inputsData.mInputs[i].getType() == Input.SensorType.genericTor_NO) {
                value = device.inputsData.mInputs[i].getCalculatedCurrentValue();
                break;
            }
        }

        // A value of 1.0 with a non-zero picker means a forced run is requested while the input
        // reads high, so the user must confirm. A stop command (picker 0) never asks.
        if (device.isWaterLevelRegulator() && value == 1.0 && picker.getValue() != 0){
            alertWaterlevelFillingState();
        }else {
            setManualCommand();
        }

    }

    /**
     * Builds a non-cancelable yes/no dialog in which only the positive button sends the command.
     * Buttons exist only after show(), so they are recoloured through the stored dialog.
     */
    public void alertWaterlevelFillingState(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.theHighLevelHasAlreadyBeenReached);
        builder.setMessage(R.string.areYouSureYouWantToForceFilling);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setManualCommand();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

    }

    /**
     * Picker 0 builds ManualStop. Any other value v builds ManualValve with duration v*30 and
     * onDuration v*1800, so v = 4 gives 120 and 7200, with offDuration 0. A JSONException is only
     * logged, and the object is still sent.
     */
    public void setManualCommand() {
        JSONObject mnoScript = new JSONObject();
        try {
            if (picker.getValue() == 0) {
                mnoScript.put("command", "ManualStop");
            } else {
                mnoScript.put("command", "ManualValve");
                mnoScript.put("duration", (picker.getValue() * 30));
                mnoScript.put("onDuration", (picker.getValue() * 30 * 60));
                mnoScript.put("offDuration", 0);
            }

            mnoScript.put("outputIndex", programIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Busy is raised before sending; the ERROR_COM branch below lowers it.
        showBusy(true);
        device.sendManualCommand(mnoScript);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {

        // Ignores events while the activity is paused and events for any product other than this
        // regulator.
        if (!isResumed)
            return;
        if (event.product == null || !event.product.equals(device))
            return;

        switch (event.type) {
            // On a communication failure, clears busy, plays the failure sound and re-evaluates
            // the send button.
            case ProductEvent.ERROR_COM:
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;

            // On a successful update, shows the check popup and the success sound before
            // refreshing.
            case ProductEvent.DEVICE_UPDATED: {
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        if (!isResumed || null == this.device || !this.device.equals(device)) {
            return;
        }
        // The update popup is hidden only when neither the configuration nor the programming
        // differs. In every other case it is shown.
        if ((!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)) && (!DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device)))
            App.getInstance().hideModuleUpdatePopup();
        else
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        updateUI();
    }
}
