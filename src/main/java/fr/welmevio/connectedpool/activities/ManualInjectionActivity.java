/*
 * Lets the user start a timed manual injection on a pool controller output, chosen in 10-second
 * steps from 1 to 9 minutes, or stop one, and sends it as a JSON manual command. configurePicker
 * fills pickerValues with durations in seconds before onCreate sizes the picker and builds its
 * labels from that list, so picker positions map one to one onto list entries. onClickTransmit
 * reads the entry at the picker position; a start is sent only when the program at index 3 is
 * marked as pH treatment, and that command also forces filtering. Replies arrive through
 * onProductEvent and handleDeviceUpdate, which act only while resumed and only for the same
 * controller.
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

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualInjectionActivity extends WFBLActivity {

    // members
    private Product device;
    private int programIndex;
    private CustomNumberPicker picker;
    private FloatingActionButton mSendButton;
    private TextView footerTextView;
    private CurvesView curvesView;
    /**
     * Durations in seconds indexed by picker position: entry 0 is 0 for stop, followed by 60, 70,
     * … 540, 50 entries in all.
     */
    private ArrayList<Integer> pickerValues = new ArrayList<>();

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

        // Must run before the picker is set up below, since its maximum and its labels are derived
        // from pickerValues.
        configurePicker();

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
        // Without a controller nothing can be sent, and returning right after finish stops
        // onCreate from dereferencing a null device.
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.manualInjection));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // With 50 entries in pickerValues, positions 0 to 49 are selectable.
        picker.setMaxValue(pickerValues.size() - 1);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // custom values
        String[] values = new String[pickerValues.size()];

        // Labels split each duration into whole minutes and leftover seconds, joined with the
        // localized unit strings: 130 s gives 130 / 60 = 2 and 130 − 120 = 10, shown as 02 and 10;
        // position 0 gets the stop label.
        for (int i = 0; i < pickerValues.size(); i++) {
            if (i == 0)
                values[i] = getString(R.string.stopManualInjection);
            else
                values[i] = String.format("%02d" + getString(R.string.compactMinute) + ":%02d" + getString(R.string.compactSecond), pickerValues.get(i) / 60, pickerValues.get(i) - (pickerValues.get(i) / 60) * 60);
        }
        picker.setDisplayedValues(values);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        footerTextView = findViewById(R.id.footerTextView);

        // Heat pump programs get a note about the heat pump setpoint; for other types the footer
        // is emptied and removed from the layout.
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

    private void configurePicker() {

        if (pickerValues != null)
            pickerValues.clear();

        pickerValues.add(0);

        for (int i = 60; i <= 540; i += 10) {
            pickerValues.add(i);
        }
    }

    protected void updateSendButton() {
        // The send button is enabled only while the controller reports itself online, but it stays
        // visible either way.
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
            // Position 0 sends a stop carrying a duration of 0. Any other position is sent only if
            // program 3's metadata names pH as its treatment type; the start then carries the
            // chosen duration in seconds, forces filtering, and adds the filtering time from that
            // metadata, which defaults to 600 when the key is absent.
            if (picker.getValue() == 0) {
                command.put("command", "stopManualCommand");
                command.put("duration", pickerValues.get(picker.getValue()));
                command.put("outputIndex", programIndex);
            } else if (device.poolProgramming.mPrograms[3].getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                command.put("command", "manualOn");
                command.put("duration", pickerValues.get(picker.getValue()));
                command.put("outputIndex", programIndex);
                command.put("forcesFiltering", true);
                command.put("additionalFilteringDuration", device.poolProgramming.mPrograms[3].getMetadata().optInt("additionalFilteringDurationAfterPHInjection", 600));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When neither branch above filled the command, nothing is sent and the busy state is
        // never shown.
        if (command.length() == 0)
            return;

        showBusy(true);
        device.sendManualCommand(command);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are ignored unless this screen is resumed and the event concerns its own
        // controller; other event types fall through the switch.
        if (!isResumed)
            return;

        if (event.product == null)
            return;

        if (!event.product.equals(device))
            return;

        switch (event.type) {
            case ProductEvent.ERROR_COM: {

                // A communication failure ends the busy state, plays the failure sound and
                // refreshes the send button from the current online status.
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                updateUI();
                break;
            }
            case ProductEvent.DEVICE_UPDATED: {

                // A device update is treated as confirmation, shown with a check popup and the
                // success sound before the refresh.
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
