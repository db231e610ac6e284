/*
 * Lets the user pause a pool controller output for a number of days, or resume automatic mode, and
 * sends the choice as a JSON manual command. onCreate resolves the output index and the controller
 * and labels the picker positions. onClickTransmit turns the picked position into a pause or stop
 * command and shows a busy state. onProductEvent and handleDeviceUpdate react to the same
 * controller while the screen is resumed, playing a sound or toggling the module update popup and
 * then refreshing the send button.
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

public class ManualPauseActivity extends WFBLActivity {

    // members
    private Product device;
    /**
     * Index of the output being paused, sent as outputIndex; here it is not used to choose a
     * footer.
     */
    private int programIndex;
    private CustomNumberPicker picker;
    private FloatingActionButton mSendButton;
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
        // Without a controller there is nothing to pause, and returning right after finish keeps
        // the rest of onCreate from touching a null device.
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.pause));

        picker = (CustomNumberPicker) findViewById(R.id.picker);
        // Positions 0 to 15 are selectable, so only the first 16 of the 61 labels built below are
        // reachable.
        picker.setMaxValue(15);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        // custom values
        String[] values = new String[61];

        // Position 0 resumes automatic mode and 1 is labelled as today; any n from 2 up reads as n
        // followed by the days string, e.g. 7 gives "7 " plus that string.
        for (int i = 0; i < 61; i++) {
            if (i == 0)
                values[i] = getString(R.string.resumeAutoMode);
            else if(i == 1)
                values[i] = getString(R.string.today);
            else
                values[i] = i + " " + getString(R.string.days);
        }
        picker.setDisplayedValues(values);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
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
            // Position 0 sends a stop; any other position sends a pause whose day count is the
            // picker position itself, so 1 (today) sends 1 and 15 sends 15.
            if (picker.getValue() == 0) {
                command.put("command", "stopManualCommand");
            } else {
                command.put("command", "pause");
                command.put("pauseDurationInDays", picker.getValue());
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
