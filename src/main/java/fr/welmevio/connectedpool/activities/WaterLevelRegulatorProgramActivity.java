/*
 * Shows and edits the filling program of a water-level regulator, with an OFF/AUTO radio group
 * that sends manual commands and a sectioned list that is visible only in AUTO. The list holds a
 * security toggle, the first filling window and a link to manual commands. Edits live in the
 * DataManager device cache, and every updateUI runs checkDifferences, which compares that cache
 * with the last device (or the live device) and saves and uploads what changed. The send button
 * writes the cached configuration to the device, and ProductEvent callbacks clear the busy state,
 * save and report the write, and re-arm status detection. The first DEVICE_UPDATED status seeds
 * the cache from the last device or the live device.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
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
import fr.welmevio.connectedpool.data_model.models.BLAGMistingProgram;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterLevelRegulatorProgramActivity extends WFBLActivity
{
    /**
     * mLaunched becomes LAUNCHED_PROGRAM just before the window editor is opened, so the next
     * onResume knows to re-check differences and re-arm status detection. onResume then resets it
     * to LAUNCHED_NONE so this runs only once per return.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_PROGRAM = 3;
    private int mLaunched;

    private CurvesView	      	    curvesView;
    private WaterRecyclerViewAdapter	recyclerViewAdapter;
    private RecyclerView		    recyclerView;
    private RadioGroup	       	    onOffAutoRadioGroup;
    /**
     * The checked state of autoButton controls whether the list sections are visible. The state of
     * offButton is copied back into the device's off state on each status update.
     */
    private RadioButton		        offButton;
    private RadioButton		        autoButton;
    private CardView		        offOnAutoRadioGroupWrapper;
    private FloatingActionButton    mSendButton;

    /**
     * Index into agriculturalData.mPrograms, read by the security section, the disable alert, the
     * window-duration clamp and the manual-command intent. It is saved under "programIndex" in
     * onSaveInstanceState.
     */
    private int programIndex;

    /**
     * Stays null until limited access is first seen in updateUI. After that, the non-null value
     * stops a second blocking listener from being added on each refresh.
     */
    private RecyclerView.OnItemTouchListener readOnlyTouchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pool_program_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up and home flags are set only when an
        // action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Every later step in onCreate dereferences device, so without a device the activity
        // closes before any listener or adapter is wired.
        if (device == null) {
            finish();
            return;
        }

        // fetch the programs of the module
        NetworkingProgram.INSTANCE.getModulePrograms(device, true);

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.filling));

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {      onClickTransmit(view); }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        onOffAutoRadioGroup = findViewById(R.id.offOnAutoRadioGroup);
        RadioButton onButton = findViewById(R.id.onRadioButton);
        // The shared layout has ON, OFF and AUTO buttons. ON is removed from the group here, so
        // this screen only offers OFF and AUTO.
        onOffAutoRadioGroup.removeView(onButton);

        offButton = findViewById(R.id.offRadioButton);
        autoButton = findViewById(R.id.autoRadioButton);
        offButton.setText("OFF");
        autoButton.setText("AUTO");

        // An off state of 255 for output 0 selects OFF, and any other value selects AUTO. This
        // runs before the change listener is attached, so the initial check sends no command.
        if (device.agriculturalStatusData.getOffState(0) == 255)
        {
            offButton.setChecked(true);
        }
        else
        {
            autoButton.setChecked(true);
        }

        onOffAutoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            // OFF sends {command: OFF, outputIndex: 0, rainDelay: 255}, and AUTO sends {command:
            // ON, outputIndex: 0}. showBusy(true) is cleared later by the ERROR_COM or
            // DEVICE_UPDATED events in onProductEvent.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.offRadioButton)
                {
                    JSONObject command = new JSONObject();
                    try {
                        command.put("command", "OFF");
                        command.put("outputIndex", 0);
                        command.put("rainDelay", 255);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    showBusy(true);
                    device.sendManualCommand(command);
                }
                else if (checkedId == R.id.autoRadioButton)
                {
                    JSONObject command = new JSONObject();
                    try {
                        command.put("command", "ON");
                        command.put("outputIndex", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    showBusy(true);
                    device.sendManualCommand(command);
                }
                // This runs for either choice, so the list sections appear or hide as soon as the
                // button changes, before the device answers.
                updateUI();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter constructor reads autoButton.isChecked(), so it has to be built after
        // autoButton is found and pre-checked above.
        recyclerViewAdapter = new WaterRecyclerViewAdapter(((WaterLevelRegulatorProgramActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        offOnAutoRadioGroupWrapper = findViewById(R.id.offOnAutoRadioGroupWrapper);
        offOnAutoRadioGroupWrapper.setVisibility(View.VISIBLE);

        // mSendButton is assigned earlier in onCreate, so this first call can already set its
        // visibility.
        updateSendButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "programIndex" key that onClickManualCommand puts into its intent extra.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ensureBleIsAvailable();

        // Runs on every resume. The block below runs only when returning from the window editor
        // launched by onClickWaterWindow.
        updateUI();

        // restart the detection of status
        if (mLaunched != LAUNCHED_NONE)
        {
            mLaunched = LAUNCHED_NONE;

            // This picks up any changes made to the device cache while the editor was open. Status
            // detection is then re-armed after 10000 ms if the device is communicating, or 30000
            // ms if not.
            checkDifferences();

            // trigger the detection for status
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, (device != null) && CommunicationData.isCommunicating(device) ? 10000 : 30000);

            updateUI();
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The adapter is created near the end of onCreate, so an updateUI that runs earlier skips
        // the list refresh.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();

        // save and upload any pending differences
        checkDifferences();

        // checkDifferences runs first so the send button reflects the latest last-device state.
        updateSendButton();

        // if read only disable recycler view clicks
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()) && readOnlyTouchListener == null)
        {
            // Boolean.TRUE.equals treats a null limited-access value as not limited. The listener
            // returns true from onInterceptTouchEvent, so every touch on the list is consumed and
            // no row or switch reacts.
            readOnlyTouchListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return true; // Intercept all touches, so that we don't operate list view
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            };
            recyclerView.addOnItemTouchListener(readOnlyTouchListener);
        }
    }

    /**
     * Static section with one toggle row, a header and a footer explaining the bypass. It reaches
     * the activity's device and programIndex through the activity reference passed in.
     */
    static class SecuritySection extends Section
    {
        WaterLevelRegulatorProgramActivity activity;

        public SecuritySection(WaterLevelRegulatorProgramActivity activity)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_togglable_listitem);
            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() { return 1; }

        @Override
        public int getItemViewTypeForPosition(int position) { return 0; }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) { return new FooterViewHolder(view); }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer text is set on every bind, and the footer holder's constructor also
            // forces the view visible.
            footerHolder.tvTitle.setText(activity.getString(R.string.bypassSecurityFooterDescription));
            footerHolder.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            customViewHolder.toggleSwitch.setVisibility(View.VISIBLE);
            customViewHolder.tvInfo.setVisibility(View.GONE);
            customViewHolder.tvTitle.setText(activity.getString(R.string.security));
            // A null metadata object, or a missing key (optBoolean returns false), both count as
            // no bypass. So a new program shows the switch on, meaning security is active.
            boolean bypassFillingTimeRangeLimit = activity.device.agriculturalData.mPrograms[activity.programIndex].getMetadata() != null ?
                    activity.device.agriculturalData.mPrograms[activity.programIndex].metadata.optBoolean("bypassFillingTimeRangeLimit") : false;
            // The old listener is removed before setChecked. Otherwise rebinding a recycled row
            // would fire it and start an unwanted upload.
            customViewHolder.toggleSwitch.setOnCheckedChangeListener(null);
            customViewHolder.toggleSwitch.setChecked(!bypassFillingTimeRangeLimit); // security is active when "bypassFillingTimeRangeLimit" is false
            // showBusy(true) comes first on both paths. Turning the switch off does not write
            // anything here; it only opens the confirmation dialog, whose Cancel calls updateUI,
            // which rebinds this row from the unchanged metadata and turns the switch back on.
            customViewHolder.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                activity.showBusy(true);

                if (!isChecked)
                    activity.securityUnableAlert(isChecked);
                else
                {
                    // Turning security on stores bypassFillingTimeRangeLimit = !true = false,
                    // creating the metadata object if it is absent, and then uploads the program.
                    JSONObject metadata = activity.device.agriculturalData.mPrograms[activity.programIndex].getMetadata();
                    if (metadata == null)
                        metadata = new JSONObject();
                    try {
                        metadata.put("bypassFillingTimeRangeLimit", !isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.device.agriculturalData.mPrograms[activity.programIndex].setMetadata(metadata);

                    NetworkingProgram.INSTANCE.updateBypassFillingTimeRangeLimit(activity.device.agriculturalData.mPrograms[activity.programIndex],
                            new Runnable() {
                                @Override
                                public void run() {
                                    // After a successful upload the flag reads false, so the
                                    // filling window is clamped to at most 180 minutes. The
                                    // failure callback only clears the busy state and refreshes.
                                    if (!activity.device.agriculturalData.mPrograms[activity.programIndex].getMetadata().optBoolean("bypassFillingTimeRangeLimit"))
                                        activity.checkWaterLevelWindowDuration();

                                    activity.showBusy(false);
                                    activity.updateUI();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    activity.showBusy(false);
                                    activity.updateUI();
                                }
                            }
                    );
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Holds the title, info text and toggle switch of the single security row. Only tvTitle
         * and toggleSwitch are configured in onBindItemViewHolder.
         */
        static class CustomViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle, tvInfo;
            private final SwitchCompat toggleSwitch;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);
                toggleSwitch = itemView.findViewById(R.id.toggleSwitch);
                container = itemView.getRootView();
            }
        }
    }

    /**
     * Confirmation before disabling security. Yes writes the bypass flag into the program
     * metadata, creating the metadata object if it is null, then uploads it. Success and failure
     * both clear the busy state and refresh. Cancel also clears the busy state and refreshes.
     */
    private void securityUnableAlert(Boolean isChecked)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mThisActivity);
        alertBuilder.setTitle(getString(R.string.disablingSecurity));
        alertBuilder.setMessage(getString(R.string.areYouSureYouWantToDisableSecurity));
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // mThisActivity.device is the program source used for the bypass change.
                JSONObject metadata = mThisActivity.device.agriculturalData.mPrograms[programIndex].getMetadata();
                if (metadata == null)
                    metadata = new JSONObject();
                try {
                    // Only the switch-off path reaches this dialog, so isChecked is false and the
                    // stored bypass flag becomes true.
                    metadata.put("bypassFillingTimeRangeLimit", !isChecked); // security is active when "bypassFillingTimeRangeLimit" is false
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mThisActivity.device.agriculturalData.mPrograms[programIndex].setMetadata(metadata);

                // Both callbacks do the same thing, clearing busy and refreshing. Unlike turning
                // security on, this path does not clamp the window duration.
                NetworkingProgram.INSTANCE.updateBypassFillingTimeRangeLimit(mThisActivity.device.agriculturalData.mPrograms[programIndex],
                        new Runnable() {
                            @Override
                            public void run() {
                                mThisActivity.showBusy(false);
                                WaterLevelRegulatorProgramActivity.this.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                mThisActivity.showBusy(false);
                                WaterLevelRegulatorProgramActivity.this.updateUI();
                            }
                        }
                );
            }
        });

        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showBusy(false);
                updateUI();
            }
        });
        // Dismissing with back or an outside touch is handled like Cancel, so the busy indicator
        // is cleared and the switch is restored by the refresh.
        alertBuilder.setOnCancelListener(dialog -> {
            showBusy(false);
            updateUI();
        });
        // AlertDialog.getButton returns its buttons only after the dialog has been shown, so the
        // colours are applied after show().
        AlertDialog alert = alertBuilder.show();

        Button buttonPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
    }

    /**
     * Works on the DataManager cache copy of the program, not on the live device, and checks only
     * the first start/end pair. If the duration is 180 or less, nothing is uploaded.
     */
    void checkWaterLevelWindowDuration()
    {
        // if there is duration > 3h for the program we make it 3h or less
        BLAGMistingProgram deviceProgram = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex];
        BLAGMistingStartEnd startEnd = deviceProgram.mStartEnds[0];
        if (startEnd.getDuration() > 180)
        {
            // The end is moved to start + 180 and wrapped over a 1440-minute day. For example, a
            // start of 1380 gives (1380 + 180) % 1440 = 120, so the window ends after midnight.
            startEnd.setUptoTime((startEnd.getFromTime() + 180) % 1440);
            // Uploads the whole cached program set, then refreshes so the window row shows the new
            // end time.
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
            updateUI();
        }
    }

    /**
     * Single-row section that opens the manual-command screen. It is built only with the item
     * layout, unlike the other two sections.
     */
    static class ManualCommandsSection extends Section
    {
        WaterLevelRegulatorProgramActivity activity;
        String title;
        int index;

        public ManualCommandsSection(WaterLevelRegulatorProgramActivity activity, String title, int index) {
            super(R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) { return new HeaderViewHolder(view); }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder=(HeaderViewHolder) holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            // getContentItemsTotal returns 1, so position 0 is the only row, and only that row
            // gets the click handler.
            if (position == 0)
            {
                customViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickManualCommand();
                    }
                });
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class CustomViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvInfo;
            private final View container;

            public CustomViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvInfo = itemView.findViewById(R.id.infoTextView);

                // mutate() gives this drawable its own state, so the grey colour filter does not
                // spread to other users of the same resource.
                Drawable arrowRight = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowRight.mutate();
                arrowRight.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowRight);
                tvTitle.setText(R.string.manualCommand);
                container = itemView.getRootView();
                ivProduct.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes programIndex under "programIndex" but leaves mLaunched unchanged, so returning from
     * this screen skips the extra work in onResume.
     */
    private void onClickManualCommand()
    {
        Intent intent = new Intent(mThisActivity, WaterLevelRegulatorManualCommandsActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Section with one row showing the filling window. Tapping the row opens the window editor.
     * The header text is hidden when the title is empty.
     */
    static class WindowsSection extends Section
    {
        WaterLevelRegulatorProgramActivity activity;
        String title;
        int index;

        public WindowsSection(WaterLevelRegulatorProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) { return new HeaderViewHolder(view); }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder=(HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            // if the title isn't displayed
            if (title.isEmpty())
            {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) { return new FooterViewHolder(view); }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new WindowsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            WindowsViewHolder windowsViewHolder = (WindowsViewHolder) holder;

            // Reads program 0 and its first start/end pair from the cache. The row text is that
            // pair's string representation, so edits in the cache appear after the next rebind.
            BLAGMistingProgram program = DataManager.getInstance().getDeviceCache(activity.device).agriculturalData.mPrograms[0];
            BLAGMistingStartEnd startEnd = program.mStartEnds[0];
            windowsViewHolder.tvTitle.setText(startEnd.getStringRepresentation(activity));
            windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

            // on finger click
            windowsViewHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.onClickWaterWindow(position);
                }
            });
        }

        @Override
        public int getContentItemsTotal()
        {
            // With no device the section reports zero rows, so onBindItemViewHolder never reaches
            // the device cache.
            if (activity.device == null)
                return 0;

            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) { return 0; }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);

                // Same greyed, mutated arrow as the manual-command row, so neither row changes the
                // shared drawable.
                Drawable arrowRight = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowRight.mutate();
                arrowRight.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowRight);

                // The shared list item has image, status and switch views that this row does not
                // use, so they are hidden once when the holder is created.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the window editor for programIndex 0 and windowIndex 0, whatever position is passed.
     * mLaunched is set before startActivity so onResume handles the return.
     */
    private void onClickWaterWindow(int position)
    {
        BLAGMistingProgram program = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[0];

        Intent intent = new Intent(mThisActivity, WaterLevelRegulatorWindowActivity.class);
        intent.putExtra("programIndex", 0);
        intent.putExtra("windowIndex", 0);
        mLaunched = LAUNCHED_PROGRAM;
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void handleDeviceUpdate(Product device)
    {
        // Updates for another product, or updates that arrive while paused, are ignored.
        if (!this.isResumed || (this.device == null) || !this.device.equals(device))
            return;

        // The module update popup is shown while DataManager holds a last device for this product,
        // and hidden otherwise.
        if (DataManager.getInstance().getLastDevice(device) != null)
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        else
            App.getInstance().hideModuleUpdatePopup();

        updateUI();
    }

    protected void configRequest()
    {
        showBusy(true);
        // Writes the cached configuration to the device. The resulting DEVICE_WRITTEN or ERROR_COM
        // event clears the busy state.
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    @Override
    public void onClickTransmit(View view)
    {
        // The send button is disabled and pending status detection is cancelled before the write
        // starts. Detection is re-armed on the next DEVICE_UPDATED event.
        enableView(mSendButton, false);

        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    /**
     * The button is visible only when a last device exists, and enabled only when the device is
     * online. Limited access hides it afterwards in any case. For example, a last device with the
     * device offline gives a visible but disabled button.
     */
    protected void updateSendButton()
    {
        int visibility = (device == null) || (DataManager.getInstance().getLastDevice(device) == null) ? View.INVISIBLE : View.VISIBLE;
        mSendButton.setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            if ((device != null) && device.communicationData.isOnline())
                enableView(mSendButton, true);
            else
                enableView(mSendButton, false);
        }

        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            mSendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();

        // prefer the last device when there is one
        Product tDevice = device;
        // Compares against the last device when one exists, and otherwise against the live device.
        Product lastDevice = DataManager.getInstance().getLastDevice(device);
        if (lastDevice != null)
            tDevice = lastDevice;

        // Both checks compare the cache with the same reference. If only the programs differ, the
        // cache is saved and only updateIJCPrograms is called; the module upload is skipped.
        boolean modulesDifferent = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(tDevice);
        boolean programsDifferent = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(tDevice);

        // if one is different we save the current settings
        if (modulesDifferent || programsDifferent)
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));

        // if module settings different we send the new parameters to the server
        if (modulesDifferent)
            NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), (Runnable) null, null);

        // if program different we send the new programs to the server
        if (programsDifferent)
            NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events that arrive while paused, or events about another product, are dropped. The
        // switch has no default, so other event types are ignored.
        if (!isResumed)
            return;

        if ((event.product != null) && event.product.equals(device))
        {
            switch (event.type) {
                case ProductEvent.ERROR_COM:
                    showBusy(false);
                    updateUI();
                    break;
                case ProductEvent.DEVICE_WRITTEN:
                    // After a successful write the product is saved and both module and program
                    // data are reported as sent. Then the refresh runs, and busy is cleared last.
                    DataManager.getInstance().saveProduct(device);

                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

                    updateUI();
                    showBusy(false);
                    break;
                case ProductEvent.DEVICE_IDENTIFIED:
                    onProductIdentification(device);
                    break;
                case ProductEvent.DEVICE_UPDATED:
                    // copy the modified programs to DeviceCache
                    if (isFirstStatus)
                    {
                        // Only on the first status is the cache seeded: the editable fields come
                        // from the last device when there is one, otherwise from the live device,
                        // and the status always comes from the live device. Later statuses leave
                        // cache edits untouched.
                        if (DataManager.getInstance().getLastDevice(device) != null)
                            DataManager.getInstance().getLastDevice(device).copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
                        else
                            device.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));

                        device.copyStatusTo(DataManager.getInstance().getDeviceCache(device));
                    }
                    isFirstStatus = false;

                    statusHasBeenDone = true;
                    updateSendButton();

                    updateUI();

                    // Keeps off state 0 in step with the radio group (255 when OFF, 0 when AUTO).
                    // This is the value onCreate reads to pre-select a button.
                    device.agriculturalStatusData.setOffState(0, (offButton.isChecked()) ? 255 : 0);

                    // Clearing busy here ends the wait started by the OFF/AUTO commands. Status
                    // detection is then re-armed with the same 10000 or 30000 ms delay as in
                    // onResume.
                    showBusy(false);

                    // trigger the detection for status
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, (device != null) && CommunicationData.isCommunicating(device) ? 10000 : 30000);
                    break;
            }
        }
    }

    /**
     * Sections use the keys "0" for security, "1" for the window and "2" for manual commands. The
     * security section is added only when the bypass feature is available, and all sections are
     * visible only while AUTO is checked.
     */
    private class WaterRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public WaterRecyclerViewAdapter(WaterLevelRegulatorProgramActivity activity)
        {
            if (App.getInstance().isFeatureAvailable(App.Feature.bypassFillingTimeRangeLimit))
                addSection("0", new SecuritySection(activity));
            addSection("1", new WindowsSection(activity, "", 0));
            addSection("2", new ManualCommandsSection(activity, "", 0));
            // getSection("0") is called only under the same feature check, because without the
            // feature that section was never added.
            if (App.getInstance().isFeatureAvailable(App.Feature.bypassFillingTimeRangeLimit))
                getSection("0").setVisible(autoButton.isChecked());
            getSection("1").setVisible(autoButton.isChecked());
            getSection("2").setVisible(autoButton.isChecked());
        }

        public void update()
        {
            if (App.getInstance().isFeatureAvailable(App.Feature.bypassFillingTimeRangeLimit))
                getSection("0").setVisible(autoButton.isChecked());
            getSection("1").setVisible(autoButton.isChecked());
            getSection("2").setVisible(autoButton.isChecked());
            // Rebinds every row, which also restores the security switch from the program metadata
            // after a cancelled dialog.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
