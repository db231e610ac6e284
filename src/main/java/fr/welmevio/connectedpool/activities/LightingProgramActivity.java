/*
 * Shows and edits one line of the device's lighting data, picked by programIndex. Edits go to
 * DataManager's cached copy of the device, never straight to the device. The radio group sets the
 * cached line's mode. updateUI then syncs the radio check, the visible list sections, the
 * difference check and the send button. Sending writes the whole cache with writeConfiguration. A
 * DEVICE_WRITTEN event then saves the product, reports the sent data to both networking modules,
 * and either sends a pending colour change or refreshes. The static section classes read the
 * activity's device and programIndex fields each time they count or bind rows.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * device, connectedPool, mThisActivity, isResumed, mEnteteTextView and the status-detect handler
 * and runnable used below all come from WFBLActivity.
 */
public class LightingProgramActivity extends WFBLActivity {

    private FloatingActionButton mSendButton;
    private CurvesView curvesView;
    private LightingProgramRecyclerViewAdapter recyclerViewAdapter;
    private RadioGroup onOffAutoRadioGroup;
    /**
     * Index into lightingData.mLines of both the cached device and the live device. It comes from
     * saved state or the "programIndex" intent extra, defaulting to 0, and is passed on under the
     * same key to the window and manual-command screens.
     */
    private int programIndex;
    private RadioButton onButton;
    private RadioButton offButton;
    private RadioButton progButton;
    private RadioButton autoButton;
    private CardView offOnAutoRadioGroupWrapper;
    private RecyclerView recyclerView;
    /**
     * Set when a colour change must wait for a configuration write to finish. On DEVICE_WRITTEN it
     * decides whether changeColorRequest goes out next or the screen refreshes, and DEVICE_UPDATED
     * resets it to false.
     */
    private Boolean colorChangeCommand = false;
    /**
     * Kept as one instance so updateUI can remove it before adding it, which leaves at most one
     * copy attached however often updateUI runs.
     */
    private final RecyclerView.OnItemTouchListener blockTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Returning true claims every gesture for onTouchEvent below, which ignores it, so no
            // row in the list gets taps or scrolls.
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lighting_program_activity);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Curves
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        // Saved state takes priority over the intent, so recreating the activity reopens the same
        // line even if the intent carried another index.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }
        // device is read on almost every line below and by the adapter constructor, so the screen
        // closes before building any view that needs it.
        if (device == null) {
            finish();
            return;
        }

        // Header
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        String programName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getName();
        if (programName.isEmpty()) {
            programName = device.lightingData.mLines[programIndex].getName();
        }
        device.isLRPoolExtender();
        // The header text ends up as the default name of the cached line's auxiliary type,
        // whatever the earlier lookups produced.
        programName = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].poolAuxiliaryType.getDefaultName();
        mEnteteTextView.setText(programName);

        // Send button
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        // Back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LightingProgramActivity.this.onBackPressed();
            }
        });

        // Radio group
        onOffAutoRadioGroup =  (RadioGroup)findViewById(R.id.offOnAutoRadioGroup);
        onButton = (RadioButton)findViewById(R.id.onRadioButton);
        offButton = (RadioButton) findViewById(R.id.offRadioButton);
        progButton = (RadioButton) findViewById(R.id.progRadioButton);
        autoButton = (RadioButton) findViewById(R.id.autoRadioButton);

        // The on, off and auto labels are upper-cased from their string resources at runtime. The
        // prog button's text is left as the layout sets it.
        onButton.setText(getString(R.string.on).toUpperCase());
        offButton.setText(getString(R.string.off).toUpperCase());
        autoButton.setText(getString(R.string.auto).toUpperCase());
        // Without the ui_v3 feature, the group gets the yellow background and all four buttons get
        // black text. With the feature, the layout's colours stay.
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            onOffAutoRadioGroup.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.yellow_ocedis));
            onButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            offButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            progButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            autoButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
        }

        // On devices that are not LR pool extenders, the ON choice is hidden for pool-treatment
        // and pool-pump lines and shown for any other type. Extender devices keep the layout's
        // visibility.
        if (!device.isLRPoolExtender()){
            if(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getPoolAuxiliaryType() == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment ||
                    DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getPoolAuxiliaryType() == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                onButton.setVisibility(View.GONE);
            else
                onButton.setVisibility(View.VISIBLE);
        }

        // Always hidden
        progButton.setVisibility(View.GONE);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter constructor reads device.manufacturerData, so it must run after the null
        // check above.
        recyclerViewAdapter = new LightingProgramRecyclerViewAdapter((LightingProgramActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(mLayoutManager);
        // Cardview mode is set on the adapter after it is attached to the RecyclerView.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        // Radio group wrapper
        offOnAutoRadioGroupWrapper = (CardView) findViewById(R.id.offOnAutoRadioGroupWrapper);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key that onCreate reads back from savedInstanceState.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ensureBleIsAvailable();

        // The screen refreshes on every resume, so it shows the cache as it stands after returning
        // from the window, input or manual-command screens.
        updateUI();
    }

    // Methods

    @Override
    protected void updateUI() {
        super.updateUI();

        // The listener is detached while setChecked runs, so the programmatic check does not write
        // the mode back into the cache or re-run the refresh. It is attached again right after.
        onOffAutoRadioGroup.setOnCheckedChangeListener(null);
        final RelayLine programCache = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];

        // Only on, off and auto are mapped. Any other mode leaves whichever button was already
        // checked.
        switch (programCache.getMode()){
            case on:
                onButton.setChecked(true);
                break;
            case off:
                offButton.setChecked(true);
                break;
            case auto:
                autoButton.setChecked(true);
                break;
        }

        // A user choice changes only the cached RelayLine. The device sees it only after the send
        // button writes the configuration.
        onOffAutoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The prog button is never matched here. It is hidden in onCreate, so it cannot be
                // chosen.
                if (checkedId == R.id.onRadioButton) {
                    programCache.setMode(RelayLine.LightingMode.on);
                } else if (checkedId == R.id.offRadioButton) {
                    programCache.setMode(RelayLine.LightingMode.off);
                } else if (checkedId == R.id.autoRadioButton) {
                    programCache.setMode(RelayLine.LightingMode.auto);
                }

                // Refreshing sections first lets the row visibility follow the new mode before the
                // differences and send button are worked out.
                if(recyclerViewAdapter!=null)
                    recyclerViewAdapter.update();

                checkDifferences();
                updateSendButton();
            }
        });

        // This is the same refresh the listener performs, run once here for the mode currently in
        // the cache.
        if(recyclerViewAdapter!=null)
            recyclerViewAdapter.update();

        checkDifferences();
        updateSendButton();

        // Under limited access, all four mode buttons are disabled and list touches are blocked.
        // updateSendButton hides the send button in the same case.
        if(connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess())){
            onButton.setEnabled(false);
            offButton.setEnabled(false);
            progButton.setEnabled(false);
            autoButton.setEnabled(false);

            // Block all touches on the list
            recyclerView.removeOnItemTouchListener(blockTouchListener);
            recyclerView.addOnItemTouchListener(blockTouchListener);
        }
    }
    /**
     * Called from the colour-change row. When it sets colorChangeCommand, onProductEvent sends the
     * colour change after the write completes.
     */
    private void onClickChangeColor() {
        // The colour change goes out at once when the cache matches the device. Otherwise the
        // pending edits are written first, and the colour change follows the completed write.
        if (!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) && !DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device)) {
            changeColorRequest();
        } else {
            colorChangeCommand = true;
            configRequest();
        }
    }

    /**
     * index is the WindowsSection row position. With three set slots, positions 0 to 2 open those
     * slots, and position 3 is the add row, which gets the same extras.
     */
    private void onClickWindow(final int index) {
        // Timeslot
        Intent myIntent = new Intent(mThisActivity, LightingProgramWindowActivity.class);
        myIntent.putExtra("programIndex", programIndex);
        myIntent.putExtra("windowIndex", index);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * index points into the live device's inputsData.mInputs, not the cache. Pulse equipment types
     * open the sensor settings screen under the "fr.welmevio.connectedpool.input" key. Every other
     * type opens the action editor at action 0 under "inputIndex".
     */
    private void onClickInput(final int index) {
     if (device.inputsData.mInputs[index].metadata.equipmentType.isPulse()) {
            Intent myIntent = new Intent(mThisActivity, SensorInputSettingsActivity.class);
            myIntent.putExtra("fr.welmevio.connectedpool.input", index);
            startActivity(myIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else{
            Intent myIntent = new Intent(mThisActivity, InputOutputsActionActivity.class);
            myIntent.putExtra("inputIndex", index);
            myIntent.putExtra("actionIndex", 0);
            startActivity(myIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    private void onClickManualCommands() {
        Intent myIntent = new Intent(mThisActivity, LightingManualCommandsActivity.class);
        myIntent.putExtra("programIndex", programIndex);
        startActivity(myIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Updates are ignored unless the screen is resumed and the update is for this device. The
     * module-update popup is shown while DataManager holds a last-device entry for it and hidden
     * otherwise, and then the screen refreshes.
     */
    @Override
    protected void handleDeviceUpdate(Product device) {
        if (isResumed && this.device != null) {
            if (this.device.equals(device)) {
                if (DataManager.getInstance().getLastDevice(device) != null) {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                } else {
                    App.getInstance().hideModuleUpdatePopup();
                }
                updateUI();
            }
        }
    }

    /**
     * The whole cached device is written with a null callback, and the busy state turned on here
     * is cleared in onProductEvent. It is also used as the first step of a deferred colour change.
     */
    protected void configRequest() {
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    /**
     * The message carries the command name and this line's index. For programIndex 2 it is
     * {"command":"colorChange","outputIndex":2}. It is sent as a manual command with the busy
     * state shown.
     */
    private void changeColorRequest(){
        JSONObject message =  new JSONObject();
        String command = "colorChange";
        try {
            message.put("command", command);
            message.put("outputIndex", programIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBusy(true);
        device.sendManualCommand(message);
    }

    /**
     * The send button is disabled before the write starts, and the pending status-detect runnable
     * is cancelled so it does not run while the write is in progress. updateUI sets the button's
     * state again after the write.
     */
    @Override
    public void onClickTransmit(View inView) {
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * Visible only when device is non-null, DataManager holds a last-device entry for it and the
     * device is online. When visible, its enabled state follows the online flag. Limited access
     * hides it in every case.
     */
    protected void updateSendButton() {
        boolean pendingChanges = device != null && DataManager.getInstance().getLastDevice(device) != null;
        boolean isOnline = device != null && device.communicationData.isOnline();
        if (pendingChanges && isOnline) {
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mSendButton.setVisibility(View.INVISIBLE);
        }
        if (mSendButton.getVisibility() == View.VISIBLE) {
            if (device != null) {
                enableView(mSendButton, device.communicationData.isOnline());
            } else {
                enableView(mSendButton, false);
            }
        }

        if(connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void checkDifferences() {
        super.checkDifferences();

        // The cache is compared with the last-device entry when one exists, and with the live
        // device otherwise.
        Product lastDevice = this.device;
        Product lastDevice1 = DataManager.getInstance().getLastDevice(this.device);
        if (lastDevice1 != null) {
            lastDevice = lastDevice1;
        }
        // configDifferences holds the configuration comparison and drives updateIJCModule.
        // programDifferences holds the programming comparison and drives updateIJCPrograms.
        boolean configDifferences = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(lastDevice);
        boolean programDifferences = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(lastDevice);
        boolean isDifferent = programDifferences || configDifferences;

        // The cache is stored only when at least one comparison differs, so an unchanged screen
        // saves nothing.
        if (isDifferent) {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
        }

        if (configDifferences) {
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);
        }

        if (programDifferences) {
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
        }
    }

    /**
     * Only events for this device are handled, and only while the screen is resumed. Events
     * arriving in the background are dropped, and onResume refreshes anyway.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent inEvent) {
        if(isResumed) {
            if (inEvent.product != null && inEvent.product.equals(device)) {
                switch (inEvent.type) {
                    // A failed exchange clears the busy state and redraws from the cache, so
                    // pending edits stay visible.
                    case ProductEvent.ERROR_COM: {
                        showBusy(false);
                        updateUI();
                    }
                    break;

                    // After the device reports updated data, the colour flag is reset, a check
                    // popup and a sound confirm it, and the screen redraws.
                    case ProductEvent.DEVICE_UPDATED: {
                        colorChangeCommand = false;
                        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                        SoundPlayer.getInstance().playSound(true);
                        updateUI();
                    }
                    break;

                    // A completed write stores the product and reports both module and program
                    // data as sent. For a deferred colour change, the command goes out now and the
                    // busy state stays on. Otherwise the screen refreshes and the busy state ends.
                    // Example: tap colour with edits pending, then configRequest, DEVICE_WRITTEN,
                    // changeColorRequest.
                    case ProductEvent.DEVICE_WRITTEN: {
                        DataManager.getInstance().saveProduct(device);
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                        NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

                        if (colorChangeCommand) {
                            changeColorRequest();
                        }
                        else {
                            updateUI();
                            showBusy(false);
                        }
                    }
                    break;
                }
            }
        }

    }

    // Sections

    private class LightingProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        /**
         * Sections are added in display order under the keys "0" to "3": windows, manual commands,
         * inputs and colour change. update() looks sections up by these keys, so the keys and
         * their meanings must stay in step.
         */
        public LightingProgramRecyclerViewAdapter(LightingProgramActivity activity) {
            addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
            addSection(String.valueOf(1), new ManualCommandsSection(activity, "", 0));
            // Inputs section is not shown for product types 87 and 89
            if (device.manufacturerData.getType() != CtesWFBL.MTYPE_LR_POOL_EXTENDER && device.manufacturerData.getType() != CtesWFBL.MTYPE_LR_POOL_EXTENDER_US)
                addSection(String.valueOf(2), new InputsSection(activity, "", 0));
            addSection(String.valueOf(3), new ColorChangeSection(activity, "", 0));
        }

        /**
         * Auto mode shows the windows and manual-command sections. Off shows only manual commands.
         * Any other mode, such as on, hides both. The inputs and colour sections are left as they
         * are, and the whole list is rebound afterwards.
         */
        public void update(){

            final RelayLine programCache = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];
            if (programCache.getMode() == RelayLine.LightingMode.auto) {
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
            } else
            if (programCache.getMode() == RelayLine.LightingMode.off) {
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
            } else {
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
            }


            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the cached line's set time slots plus an add row. The activity reference gives it
     * device and programIndex, and an empty title keeps the header hidden.
     */
    static class WindowsSection extends Section {

        String title;
        LightingProgramActivity activity;
        int index;

        // Section

        public WindowsSection(LightingProgramActivity activity, String title, int index) {
            // Call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * One row per set slot, plus the add row while fewer than 8 are set. Three set slots give
         * 4 rows, eight give 8 rows with no add row, and a null device gives 0.
         */
        @Override
        public int getContentItemsTotal() {
            Product device = activity.device;
            int count;
            if (device != null) {
                RelayLine lighting = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
                count = lighting.getSetSlots().size();
                if (count < 8) {
                    count++;
                }
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The header text is always upper-cased, and an empty title removes it from the layout.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WindowsViewHolder(view);
        }

        /**
         * Rows below the set-slot count read mSlots at the same position, so this relies on the
         * set slots being the first entries of mSlots. The row at exactly that count is the add
         * row.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final WindowsViewHolder viewHolder = (WindowsViewHolder) holder;

            final RelayLine lighting = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            if (position < lighting.getSetSlots().size()) {
                RelaySlot slot = lighting.mSlots[position];
                viewHolder.tvTitle.setText(slot.getTimeStringRepresentation(this.activity));
                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                viewHolder.tvStatus.setText(slot.getDaysStringMediumRepresentation(this.activity));
                // Status is made visible again because a recycled holder may come from the add
                // row, where it was set to GONE.
                viewHolder.tvStatus.setVisibility(View.VISIBLE);

            } else if (position == lighting.getSetSlots().size()) {
                // The add row uses the primary colour and hides the days line, which marks it
                // apart from existing slots.
                viewHolder.tvTitle.setText(activity.getString(R.string.addATimeSlot));
                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));

                viewHolder.tvStatus.setVisibility(View.GONE);
            }

            // Both slot rows and the add row pass their position on, and onClickWindow forwards it
            // as windowIndex.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickWindow(position);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * The footer is always emptied and hidden for this section.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            footerViewHolder.tvTitle.setText("");
            footerViewHolder.tvTitle.setVisibility(View.GONE);
        }

        // ViewHolder

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * One row layout holds an icon, a title, a status line, a switch and an arrow. Only the
         * title, the status and the arrow are used here.
         */
        class WindowsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // mutate() gives this row its own drawable state, so the grey tint does not change
                // other users of the same arrow resource.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                // Product icon, status and switch start hidden. Binding shows the status line for
                // slot rows only.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single "forced on" row that opens the manual commands. update() shows it only in auto or
     * off mode.
     */
    static class ManualCommandsSection extends Section {

        String title;
        LightingProgramActivity activity;
        int index;

        // Section

        public ManualCommandsSection(LightingProgramActivity activity, String title, int index) {
            // Call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * One row whenever a device is present, and none otherwise.
         */
        @Override
        public int getContentItemsTotal() {
            int count;
            if (activity.device != null) {
                count = 1;
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ManualCommandsViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * When the live device's line mode differs from the cached mode, the footer explains that
         * the feature is available only after transmitting. Otherwise it is emptied and hidden.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            final RelayLine lighting = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];

            Boolean forcedTransmition = activity.device.lightingData.mLines[activity.programIndex].getMode() != lighting.getMode();
            if (forcedTransmition) {
                footerViewHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerViewHolder.tvTitle.setText("");
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        /**
         * The row is greyed out, loses its click handler and hides its arrow when the cached mode
         * has not yet been sent. For example, the device is in auto while the cache says off.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ManualCommandsViewHolder viewHolder = (ManualCommandsViewHolder) holder;

            final RelayLine lighting = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];

            Boolean forcedTransmition = activity.device.lightingData.mLines[activity.programIndex].getMode() != lighting.getMode();

            // Position 0 is the only row this section counts, so the title, click and arrow are
            // set here first and may be undone just below.
            if (position == 0) {
                viewHolder.tvTitle.setText(activity.getString(R.string.forcedOn));
                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickManualCommands();
                    }
                });

                viewHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // This runs after the position-0 setup, so a pending mode change overrides the enabled
            // look of the row.
            if (forcedTransmition) {
                viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                viewHolder.container.setOnClickListener(null);
                viewHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        // ViewHolder

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class ManualCommandsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ManualCommandsViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The status colour is set from the App context. This section never makes the
                // status line visible.
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single centred colour-change row, using the home list item layout rather than the
     * programming row layout.
     */
    static class ColorChangeSection extends Section {

        String title;
        LightingProgramActivity activity;
        int index;

        // Section

        public ColorChangeSection(LightingProgramActivity activity, String title, int index) {
            // Call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One row when the cached line is a lighting line.
            Product device = activity.device;
            return device != null && DataManager.getInstance().getDeviceCache(device).lightingData.mLines[activity.programIndex].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.lighting ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            footerViewHolder.tvTitle.setText("");
            footerViewHolder.tvTitle.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ColorChangeViewHolder(view);
        }

        /**
         * The row is disabled while CommunicationData reports the device as communicating.
         * Otherwise it shows in the primary colour and its tap starts onClickChangeColor.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ColorChangeViewHolder viewHolder = (ColorChangeViewHolder) holder;

            final RelayLine lighting = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            final RelayLine lightingOld = activity.device.lightingData.mLines[activity.programIndex];

            Boolean disabled = CommunicationData.isCommunicating(activity.device);

            if (position == 0) {
                viewHolder.tvTitle.setText(activity.getString(R.string.changeColor));

                if (!disabled) {
                    viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    // The listener goes on itemView because this layout's holder has no container
                    // view.
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onClickChangeColor();
                        }
                    });
                } else {
                    viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                    // Clearing the listener matters because a recycled holder may still carry the
                    // enabled row's click handler.
                    viewHolder.itemView.setOnClickListener(null);
                }

            }
        }

        // ViewHolder

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class ColorChangeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            /**
             * Both icons are hidden and the title is centred, so the row reads as a single action
             * label.
             */
            public ColorChangeViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvTitle.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Lists the live device's set inputs, not the cache's. The section is left out for LR pool
     * extender types.
     */
    static class InputsSection extends Section {

        String title;
        LightingProgramActivity activity;
        int index;

        // Section

        public InputsSection(LightingProgramActivity activity, String title, int index) {
            // Call constructor with layout resources for this Section header, footer and items
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * The count comes from the live device's inputsData. A missing device or inputsData gives
         * 0 rows.
         */
        @Override
        public int getContentItemsTotal() {
            int count;
            if ((activity.device != null) && (activity.device.inputsData != null)) {
                count = activity.device.inputsData.getSettedSensorsCount();
            } else {

                count = 0;
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WindowsViewHolder(view);
        }

        /**
         * Rows follow the order of getSetSensors. The name falls back to the equipment type's
         * label when the input has no name, and to the input type's label when the equipment type
         * is undefined.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final WindowsViewHolder viewHolder = (WindowsViewHolder) holder;

            final Input setInput = activity.device.inputsData.getSetSensors().get(position);
            String inputName = !setInput.getName().isEmpty() ? setInput.getName() : activity.getString(setInput.metadata.equipmentType != InputMetaData.EquipmentType.undefined ?  setInput.metadata.equipmentType.getLabel() : setInput.getType().getLabel());
            viewHolder.tvTitle.setText(inputName);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

            // A click maps the set-sensor entry back to its index in mInputs by equals. If the
            // second set sensor equals mInputs[3], onClickInput(3) runs. Each matching index
            // triggers its own call.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < activity.device.inputsData.mInputs.length; i++){
                            if(activity.device.inputsData.mInputs[i].equals(setInput)) {
                            activity.onClickInput(i);
                        }
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            footerViewHolder.tvTitle.setText("");
            footerViewHolder.tvTitle.setVisibility(View.GONE);
        }

        // ViewHolder

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View view) {
                super(view);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * This holder repeats WindowsSection's holder so this static class can bind the same row
         * layout.
         */
        class WindowsViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view) {
                super(view);

                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvStatus = (TextView) view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }
}
