/*
 * Lets the user pick a boost duration, or a stop row, for one pool controller program, plus a pump
 * speed on variable-speed pumps, and sends it as a manual command. onCreate reads programIndex
 * from saved state or from the intent, and the type of that program chooses boost or shock
 * chlorination wording. It then builds a list with an optional speed section and a duration
 * section. Tapping a row or a speed writes selectedIndex or selectedSpeed on the activity and
 * refreshes the list. onClickTransmit sends the command and shows a busy state; onProductEvent
 * clears it, and in shock chlorination mode it first pushes redox threshold offsets to the pool
 * sensor.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested sections read and write this activity's private fields directly, so selection state
 * lives here and not in the adapter.
 */
public class ManualBoostActivity extends WFBLActivity {

    /**
     * Taken from connectedPool in onCreate; if it is null the activity finishes before building
     * any view state.
     */
    private Product device;
    /**
     * Replaced with a new object on every transmit.
     */
    private JSONObject jsonManualCommand;
    private FloatingActionButton mSendButton;
    private CurvesView curvesView;
    private RecyclerView recyclerView;
    private ManualBoostRecyclerViewAdapter recyclerViewAdapter;
    /**
     * -1 means nothing is chosen and the send button is hidden. Values 0 to size-1 index
     * availableBoostDurations, and a value equal to size is the stop row.
     */
    private int selectedIndex = -1;
    /**
     * Durations in seconds, from 2 hours up to 72 hours.
     */
    private ArrayList<Integer> availableBoostDurations;
    /**
     * True when the chosen program is a pool treatment program; it changes the row labels and adds
     * the redox sensor step after acknowledgement.
     */
    private boolean shockChlorinationMode = false;
    private boolean didSendBoostCommand = false;

    /**
     * Speed 1 to 3, default 2, matching the second radio button. It is only put into the command
     * when the pump is variable speed.
     */
    private int selectedSpeed = 2;
    /**
     * Index into device.poolProgramming.mPrograms; it is saved in onSaveInstanceState so a
     * recreated activity keeps the same program.
     */
    private int programIndex;


    /**
     * Starts with an empty object so the field is not null before the first transmit.
     */
    public ManualBoostActivity() {
        super();
        jsonManualCommand = new JSONObject();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_boost_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        // Saved state wins over the intent, so a recreated activity keeps the index it was first
        // given; both sources default to 0.
        if (savedInstanceState != null) {

            programIndex = savedInstanceState.getInt("programIndex", 0);

        }
        else {


            if(this.getIntent() != null)
            {
                programIndex = this.getIntent().getIntExtra("programIndex", 0);

            }
        }

        device = connectedPool.getPoolController();


        if (device==null) {
            // something really unexpected happened here :-(
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        // Only the program type is read here. A poolTreatment program switches on shock
        // chlorination mode and its header; any other type shows the boost header.
        if(device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
        {
            shockChlorinationMode = true;
            mEnteteTextView.setText(getString(R.string.shockChlorination));
        }
        else {
            mEnteteTextView.setText(getString(R.string.boost));
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Seconds: 7200 is 2 h, 28800 is 8 h and 259200 is 72 h. The rows show each value divided
        // by 3600.
        availableBoostDurations = new ArrayList<>(Arrays.asList(7200,14400, 28800, 43200, 86400, 129600, 172800, 259200));

        recyclerView = findViewById(R.id.recyclerView);
        // Built after device and shockChlorinationMode are set, because the adapter constructor
        // calls device.usesVariableSpeedPump and the sections read the mode when they bind.
        recyclerViewAdapter = new ManualBoostRecyclerViewAdapter((ManualBoostActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the list and send button each time the screen returns to the foreground.
        updateUI();
    }

    protected void updateUI() {
        super.updateUI();

        // Skips the list refresh while no adapter exists yet.
        if(recyclerViewAdapter != null) {
                recyclerViewAdapter.update();
        }

        updateSendButton();
    }

    /**
     * Enabled state follows whether the device is online, and visibility follows whether a row is
     * selected. A selected row on an offline device therefore shows a visible but disabled button.
     */
    protected void updateSendButton() {

        if(device.communicationData.isOnline())
        {
            enableView(mSendButton, true);
        }
        else
            enableView(mSendButton, false);

        if(selectedIndex != -1)
        {
            mSendButton.setVisibility(View.VISIBLE);
        }
        else
            mSendButton.setVisibility(View.GONE);
    }

    @Override
    public void onClickTransmit(View view) {

        // A fresh object keeps keys from an earlier send, such as speed, out of a later command.
        jsonManualCommand = new JSONObject();

        // Stays 0 when no program is of type poolPump.
        int outputIndex = 0;

        try {

            if(device != null)
            {
                // The first poolPump program's index in mPrograms is used as the output, whatever
                // program this screen was opened for.
                for(int i=0;i < device.poolProgramming.mPrograms.length;i++)
                {
                    PoolProgramming.PoolProgram program = device.poolProgramming.mPrograms[i];

                    if(program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                    {
                        outputIndex = i;
                        break;
                    }
                }
            }

            // A duration row sends a boost with its seconds, for example selectedIndex 2 sends
            // boostDuration 28800. The stop row, index 8 with eight durations, sends
            // stopManualCommand instead.
            if(selectedIndex < availableBoostDurations.size()) {
                jsonManualCommand.put("command", "boost");

                jsonManualCommand.put("boostDuration", availableBoostDurations.get(selectedIndex));

                // Speed is added only when the speed section exists, which is built under the same
                // condition.
                if(device.usesVariableSpeedPump()) {
                    jsonManualCommand.put("speed", selectedSpeed);
                }
            }
            else {
                jsonManualCommand.put("command", "stopManualCommand");
            }


            // Both command kinds carry the output index.
            jsonManualCommand.put("outputIndex", outputIndex);
        } catch (JSONException e) {
            // A JSON error is only logged; the command is still sent with whatever keys were
            // added.
            e.printStackTrace();
        }


        // Busy stays shown until onProductEvent receives DEVICE_UPDATED or ERROR_COM for this
        // device.
        showBusy(true);

        didSendBoostCommand = false;

        // The answer arrives asynchronously as a ProductEvent and is not returned here.
        device.sendManualCommand(jsonManualCommand);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event)
    {
        // Events are delivered on the main thread, but ignored while paused, and also ignored for
        // any other product.
        if (!this.isResumed) // no event when activity is paused or in background
            return;

        if ((event.product != null) && (event.product.equals(device))) {

            switch (event.type) {

                // manual command acknowledged
                case ProductEvent.DEVICE_UPDATED:
                {
                    // In shock chlorination mode, the controller's acknowledgement is followed by
                    // a sensor update, and busy is cleared only when that finishes. Every other
                    // branch ends the same way: clear the flag, hide busy, play the success sound
                    // and refresh.
                    if(shockChlorinationMode == true)
                    {
                        if (connectedPool.getPoolSensor() != null) {

                            Input input = null;

                            // Uses the first input of type redoxSensor; with none, the else branch
                            // ends the command without a sensor update.
                            for (Input theInput : connectedPool.getPoolSensor().inputsData.mInputs) {
                                if (theInput.getType() == Input.SensorType.redoxSensor) {
                                    input = theInput;
                                    break;
                                }
                            }

                            if (input != null) {
                                JSONObject theCommand = new JSONObject();
                                JSONObject inputChanges = new JSONObject();

                                try {

                                    JSONObject highThresholdOffset = new JSONObject();
                                    JSONObject lowThresholdOffset = new JSONObject();

                                    // Chosen from the same selectedIndex the command used, so a
                                    // boost row offsets both thresholds and the stop row resets
                                    // them.
                                    if(selectedIndex < availableBoostDurations.size()) {

                                        int boostDuration = availableBoostDurations.get(selectedIndex);
                                        // Current time in millis plus the duration in ms. For
                                        // example, index 0 gives 7200 * 1000 = 7,200,000 ms ahead.
                                        // The largest value, 259200 * 1000, still fits in an int.
                                        long expiryDate = WFBLUtils.getDateMillis(WFBLUtils.getTimeRepresentation()) + boostDuration * 1000;

                                        highThresholdOffset.put("value", 50);
                                        highThresholdOffset.put("expiryDate", WFBLUtils.getTimeRepresentation(expiryDate));

                                        lowThresholdOffset.put("value", 50);
                                        lowThresholdOffset.put("expiryDate", WFBLUtils.getTimeRepresentation(expiryDate));
                                    }
                                    else
                                    {
                                        // A stop sets both offsets to 0 and adds no expiryDate
                                        // key.
                                        highThresholdOffset.put("value",0);
                                        lowThresholdOffset.put("value",0);
                                    }

                                    inputChanges.put("highThresholdOffset", highThresholdOffset);
                                    inputChanges.put("lowThresholdOffset", lowThresholdOffset);
                                    inputChanges.put("id", input.getId());

                                    theCommand.put("input", inputChanges);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Both callbacks run the same steps, so the screen ends in the
                                // same state and plays the success sound whether the sensor update
                                // succeeded or failed.
                                NetworkingModule.INSTANCE.updateIJCInput(theCommand, new Runnable() {
                                    @Override
                                    public void run() {

                                        didSendBoostCommand = false;

                                        showBusy(false);

                                        SoundPlayer.getInstance().playSound(true);

                                        updateUI();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {

                                        didSendBoostCommand = false;

                                        showBusy(false);

                                        SoundPlayer.getInstance().playSound(true);

                                        updateUI();
                                    }
                                });

                            }
                            else {
                                didSendBoostCommand = false;

                                showBusy(false);

                                SoundPlayer.getInstance().playSound(true);

                                updateUI();
                            }

                        }
                        else {
                            didSendBoostCommand = false;

                            showBusy(false);

                            SoundPlayer.getInstance().playSound(true);

                            updateUI();
                        }
                    }
                    else
                    {
                        didSendBoostCommand = false;

                        showBusy(false);

                        SoundPlayer.getInstance().playSound(true);

                        updateUI();
                    }

                    break;
                }

                // error
                case ProductEvent.ERROR_COM:
                {
                    // On a communication error the failure sound plays. selectedIndex is kept, so
                    // the same row can be sent again.
                    showBusy(false);

                    SoundPlayer.getInstance().playSound(false);

                    updateUI();

                    break;
                }

            }
        }
    }

    @Override
    protected void handleDeviceUpdate(Product aProduct)
    {
        if (!this.isResumed) // no event when activity is paused or in background
            return;

        // Only updates for the device shown here are handled; others are ignored.
        if ((device != null) && (device.equals(aProduct))) {
            // The update popup is hidden only when neither the configuration nor the programming
            // changed. Any other case shows it.
            if (!DataManager.getInstance().getDeviceCache(aProduct).isConfigurationDifferent(aProduct) && !DataManager.getInstance().getDeviceCache(aProduct).isProgrammingDifferent(aProduct)) {
                App.getInstance().hideModuleUpdatePopup();
            } else {
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            }

            // Refreshes the list and button whether or not the popup was shown.
            updateUI();
        }
    }


    /**
     * Single-row section holding three speed radio buttons that write the activity's
     * selectedSpeed.
     */
    static class RadioGroupSection extends Section
    {
        ManualBoostActivity activity;
        int index;

        public RadioGroupSection(ManualBoostActivity activity, int index) {
            super(R.layout.custom_radiogroup_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Always exactly one row, the radio group.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new RadioGroupSection.RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            final RadioGroupSection.RadioGroupSectionHolder itemHolder = (RadioGroupSection.RadioGroupSectionHolder) holder;

            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            if(position == 0)
            {
                itemHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                itemHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                itemHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());

                // The listener is removed before setChecked so that restoring the current speed
                // does not fire it and call updateUI again from inside a bind.
                itemHolder.speedRadioGroup.setOnCheckedChangeListener(null);

                // A selectedSpeed outside 1 to 3 leaves the radio group as it is.
                switch (activity.selectedSpeed) {
                    case 1:
                        itemHolder.speed1Button.setChecked(true);
                        break;
                    case 2:
                        itemHolder.speed2Button.setChecked(true);
                        break;
                    case 3:
                        itemHolder.speed3Button.setChecked(true);
                        break;
                }

                itemHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int idx) {
                        // Maps the checked button's id to speeds 1, 2 or 3. updateUI then rebinds
                        // the list so the buttons match the stored speed.
                        switch (idx) {
                            case R.id.speed1RadioButton: {
                                activity.selectedSpeed = 1;
                                break;
                            }
                            case R.id.speed2RadioButton: {
                                activity.selectedSpeed = 2;
                                break;
                            }
                            case R.id.speed3RadioButton: {
                                activity.selectedSpeed = 3;
                                break;
                            }
                        }

                        activity.updateUI();
                    }
                });
            }

        }

        class RadioGroupSectionHolder extends RecyclerView.ViewHolder {

            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button;
            private RadioButton speed2Button;
            private RadioButton speed3Button;

            public RadioGroupSectionHolder(View view) {
                super(view);

                speedRadioGroup = view.findViewById(R.id.speedRadioGroup);
                speed1Button = view.findViewById(R.id.speed1RadioButton);
                speed2Button = view.findViewById(R.id.speed2RadioButton);
                speed3Button = view.findViewById(R.id.speed3RadioButton);

            }
        }

    }

    /**
     * Section with a header and one row per boost duration, followed by a final stop row.
     */
    static class ManualBoostSection extends Section
    {
        int index;
        String title;
        ManualBoostActivity activity;

        public ManualBoostSection(ManualBoostActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if(activity.device != null) {
                // One row per duration plus the stop row: 8 + 1 = 9 rows. There are no rows
                // without a device.
                return activity.availableBoostDurations.size() + 1;
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {

            return new ManualBoostSection.ManualBoostViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            ManualBoostViewHolder itemHolder = (ManualBoostViewHolder) holder;

            // Duration rows read "<mode label> N<hour suffix>" with N as seconds divided by 3600,
            // for example 14400 gives 4. The row after the last duration is the stop row.
            if (position < activity.availableBoostDurations.size()) {
                if (activity.shockChlorinationMode) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.shockChlorination) + " " + activity.availableBoostDurations.get(position) / 3600 + activity.getString(R.string.compactHour));
                } else {
                    itemHolder.tvTitle.setText(activity.getString(R.string.boost) + " " + activity.availableBoostDurations.get(position) / 3600 + activity.getString(R.string.compactHour));
                }
            } else {

                if (activity.shockChlorinationMode) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.stop) + " " + activity.getString(R.string.shockChlorination));
                } else {
                    itemHolder.tvTitle.setText(activity.getString(R.string.stopBoost));
                }
            }

            // The click stores the bound position as selectedIndex. updateUI then rebinds every
            // row, which moves the checkmark and shows the send button.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.selectedIndex = position;

                    activity.updateUI();
                }
            });

            // Only the selected row shows the checkmark.
            itemHolder.ivAlert.setVisibility((activity.selectedIndex == position ? View.VISIBLE : View.GONE));
        }

        class ManualBoostViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            /**
             * The shared list item layout carries widgets this screen does not use, so they are
             * hidden here; ivAlert starts hidden and onBindItemViewHolder shows it for the
             * selected row.
             */
            public ManualBoostViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);
                Drawable checkmarkDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                // mutate gives this drawable its own state, so the color filter does not tint
                // other places that load the same checkmark resource.
                checkmarkDrawable.mutate();
                checkmarkDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                ivAlert.setImageDrawable(checkmarkDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }
    }


    /**
     * Adds the speed section only for variable-speed pumps, always followed by the duration
     * section. Both sections read and write the enclosing activity's selection fields.
     */
    private class ManualBoostRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public ManualBoostRecyclerViewAdapter(ManualBoostActivity activity) {
            if(device.usesVariableSpeedPump()) {
                addSection(String.valueOf(0), new RadioGroupSection(activity, 0));
            }

            addSection(String.valueOf(2), new ManualBoostSection(activity, "", 0));
        }

        public void update() {
            // A full rebind so every row re-reads selectedIndex and selectedSpeed; section
            // contents are not cached.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
