/*
 * Lets the user force a pool controller output on for a chosen number of half-hour steps, or
 * cancel the forcing, and sends that choice to the controller as a JSON manual command. onCreate
 * resolves the output index and the controller, builds the picker labels and sets the footer.
 * onClickTransmit turns the picker position into the command and shows a busy state. Replies come
 * back through onProductEvent, which plays a sound and refreshes, and through handleDeviceUpdate,
 * which toggles the module update popup. Both act only while the screen is resumed and only for
 * the same controller.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualCommandsActivity extends WFBLActivity {

    // members
    private Product device;
    /**
     * Index of the output being forced; it selects the program in device.poolProgramming.mPrograms
     * for the footer and is sent as outputIndex.
     */
    private int programIndex;
    private CustomNumberPicker picker;
    private FloatingActionButton mSendButton;
    private TextView footerTextView;
    private CurvesView curvesView;

    // lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_commands_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        // A saved state takes priority over the launching intent, so the chosen output survives
        // recreation; both fall back to 0.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getPoolController();
        // Without a controller there is nothing to command, and returning right after finish keeps
        // the rest of onCreate from dereferencing a null device.
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.forcedOn));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // Positions 0 to 24 are selectable, so only the first 25 of the labels built below can
        // appear; position 24 stands for 24 × 30 min = 12 h.
        picker.setMaxValue(24);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // custom values
        String[] values = new String[61];

        // Each position stands for i half-hour steps of 1800 s, shown as hours and minutes: for i
        // = 3, 5400 / 3600 = 1 and (5400 % 3600) / 60 = 30, giving 01:30; position 0 gets the stop
        // label instead.
        for (int i = 0; i < 61; i++) {
            if (i == 0)
                values[i] = getString(R.string.stopForcedOn);
            else
                values[i] = String.format("%02d:%02d", i * 1800 / 3600, (i * 1800 % 3600) / 60);
        }
        picker.setDisplayedValues(values);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        footerTextView = findViewById(R.id.footerTextView);

        // Heat pump programs get a note about using the heat pump setpoint; for other types the
        // footer is emptied and removed from the layout.
        if (device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
            footerTextView.setText(getString(R.string.pleaseNoteThisModeUsesTheSetpointTemperatureOfYourHeatPump));
            footerTextView.setVisibility(View.VISIBLE);
        } else {
            footerTextView.setText("");
            footerTextView.setVisibility(View.GONE);
        }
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

    // Methods
    @Override
    protected void updateUI() {
        super.updateUI();
        updateSendButton();
    }

    /**
     * The send button is enabled only while the controller reports itself online, but it stays
     * visible either way.
     */
    protected void updateSendButton() {
        if (device.communicationData.isOnline())
            enableView(mSendButton, true);
        else
            enableView(mSendButton, false);

        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View view) {
        JSONObject command = new JSONObject();

        try {
            // Position 0 cancels forcing; any other position asks for forcing on for value × 1800
            // seconds, e.g. 4 gives 7200 s, the same scale the labels use.
            if (picker.getValue() == 0) {
                command.put("command", "stopManualCommand");
            } else {
                command.put("command", "manualOn");
                command.put("duration", picker.getValue() * 1800);
            }

            command.put("outputIndex", programIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The busy state is set before sending; the ERROR_COM branch below is where it is cleared.
        showBusy(true);
        device.sendManualCommand(command);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored unless this screen is resumed and the event concerns the controller
        // it commands; event types other than the two cases fall through the switch untouched.
        if (!isResumed)
            return;

        if (event.product == null)
            return;

        if (!event.product.equals(device))
            return;

        switch (event.type) {

            case ProductEvent.ERROR_COM: {

                // A communication failure ends the busy state, plays the failure sound and
                // refreshes, so the send button reflects the current online status.
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;
            }
            case ProductEvent.DEVICE_UPDATED: {

                // A device update is treated as confirmation: a check popup and the success sound
                // come before the refresh.
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        if (!isResumed)
            return;

        if (this.device == null)
            return;

        if (!this.device.equals(device))
            return;

        // The module update popup is hidden only when neither the configuration nor the
        // programming differs; every other case shows it.
        if (!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) && !DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
            App.getInstance().hideModuleUpdatePopup();
        else
            App.getInstance().showModuleUpdatePopup(mThisActivity);

        updateUI();
    }
}
