/*
 * Lets the user force one lighting output of the current device on for a chosen duration, or stop
 * a forced command, and reports the result. The output index comes from saved state or the
 * launching intent, and the duration comes from a picker counted in 30-minute steps. Tapping
 * transmit builds a JSON command and sends it through the device with a busy indicator shown.
 * Product events on the main thread for this device then clear the busy state on error, confirm on
 * update, play a sound and refresh the send button.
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
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent the activity that allow to perform forced command of the Lighting
 */
public class LightingManualCommandsActivity extends WFBLActivity {

    /*
     * Views
     */
    private FloatingActionButton mSendButton;
    private TextView footerTextView;
    private CurvesView curvesView;
    private CustomNumberPicker picker;

    // Variables
    private int programIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lighting_manual_commands_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        // Saved state is checked before the intent, so the output index chosen at launch survives
        // recreation; both default to 0 when the key is absent.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        }
        else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // The rest of setup and every later method use the device inherited from the base
        // activity, so without one the activity closes before any view is wired.
        if (this.device == null) {
            this.finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.forcedOn));

        picker = findViewById(R.id.picker);
        // With a maximum of 48 steps at 30 minutes each, the longest forced duration is 24 hours.
        picker.setMaxValue(48);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // Each picker step is 30 minutes, displayed as HH:MM; step 0 stops the forced command
        String[] displayedValues = new String[61];
        for(int i = 0; i < 61; ++i) {
            if(i == 0)
                displayedValues[i] = getString(R.string.stopForcedOn);
            else {
                // Example: step 3 gives 3 * 30 * 60 = 5400 seconds, shown as 5400 / 3600 = 1 hour
                // and (5400 % 3600) / 60 = 30 minutes, so "01:30".
                int duration = i * 30 * 60;
                displayedValues[i] = String.format("%02d:%02d", duration / 3600, (duration % 3600) / 60);
            }
        }
        picker.setDisplayedValues(displayedValues);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        footerTextView = findViewById(R.id.footerTextView);
        footerTextView.setText("");
        footerTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("programIndex", this.programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs on every resume, communication error and device update, so the send button follows the
     * device's online state.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        updateSendButton();
    }

    protected void updateSendButton() {
        // Sending is only possible while the device reports itself online; the button stays
        // visible but disabled otherwise.
        if (device.communicationData.isOnline())
            enableView(mSendButton, true);
        else
            enableView(mSendButton, false);

        mSendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickTransmit(View view) {
        JSONObject jsonCommand = new JSONObject();
        try {
            // Step 0 is the stop entry, so it sends a stop command with no duration instead of a
            // zero-length forced on.
            if (picker.getValue() == 0) {
                jsonCommand.put("command", "stopManualCommand");
            } else {
                jsonCommand.put("command", "manualOn");
                // The device receives seconds, so step 4 sends 4 * 30 * 60 = 7200.
                jsonCommand.put("duration", picker.getValue() * 30 * 60);//Sending time in seconds
            }
            jsonCommand.put("outputIndex", this.programIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The busy indicator is cleared here only on a communication error.
        showBusy(true);
        device.sendManualCommand(jsonCommand);
    }

    // EventBus
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent ev) {
        // Events are ignored while the activity is not resumed or when they concern another
        // product.
        if (!this.isResumed || ev.product == null || !ev.product.equals(device))
            return;

        switch (ev.type) {
            case ProductEvent.ERROR_COM: {
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
            }
            break;

            case ProductEvent.DEVICE_UPDATED: {
                // A device update after a command is treated as success: a check popup with an
                // empty message and a success sound.
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
            }
            break;
        }
    }

    @Override
    protected void handleDeviceUpdate(Product device) {
        if (!this.isResumed || this.device == null || !this.device.equals(device))
            return;

        // The popup is shown when the cached copy of the device differs from the received one in
        // configuration or programming, and hidden when both match.
        if (DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) || DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        else
            App.getInstance().hideModuleUpdatePopup();

        updateUI();
    }
}
