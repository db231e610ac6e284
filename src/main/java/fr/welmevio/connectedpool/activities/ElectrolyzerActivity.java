/*
 * Shows and edits the settings of a salt-chlorinator output that belongs to a pool device. The
 * activity takes two serial numbers from saved state or from the intent, and looks up both devices
 * in DataManager. From them it keeps the pump's poolPump program and the first output and input of
 * the main device. A sectioned RecyclerView of six one-row cards reads those activity fields each
 * time it binds. Click handlers open popups that send a small JSON command through
 * NetworkingModule.sendIpxData; on success they merge the command into the output's pending JSON,
 * save the device and redraw. For the mode, setpoint and boost rows, pending values win over
 * reported ones, and the card footers say "waiting for synchronization" while a relevant pending
 * key exists.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base activity for mThisActivity, mEnteteTextView, showBusy and updateUI; every
 * section and popup below reads and replaces this activity's device fields.
 */
public class ElectrolyzerActivity extends WFBLActivity {

    /**
     * Serial of the device that carries the chlorinator output and the ORP input. It must be
     * non-empty or onCreate finishes the activity.
     */
    private String deviceSerialNumber;
    /**
     * Serial of the device whose poolPump program gates the edit popups. It is required just like
     * deviceSerialNumber.
     */
    private String pumpDeviceSerialNumber;
    /**
     * Refreshed in place by onClickRefresh; section binds reach its ipxData for the
     * last-communication header.
     */
    private Product poolTechdevice;
    /**
     * Only used in onCreate, to find pumpProgram.
     */
    private Product pumpDevice;
    /**
     * First output of poolTechdevice. It is re-read after each successful refresh so that the rows
     * and popups use the refreshed entry.
     */
    private Output electrolyzerOutput;
    /**
     * First input of poolTechdevice, shown as the ORP reading in section 0; re-read after refresh
     * like electrolyzerOutput.
     */
    private Input input;
    /**
     * The pump's poolPump program. When its state is inactive, sections 1 to 4 ignore clicks and
     * section 3 shows "turned off".
     */
    private PoolProgramming.PoolProgram pumpProgram;

    protected SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private ElectrolyzerRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;

    /**
     * Boost choices. intValue is the number sent under "boostCommand": 0 cancels a running boost,
     * 12 and 24 request that many hours. undefined (-1) is filtered out of boostPopup, so it is
     * never sent.
     */
    public enum BoostCommand {
        undefined(-1),
        cancelCurrentBoost(0),
        boost12H(12),
        boost24H(24);

        /**
         * Package-visible so the popups can put it straight into the command JSON.
         */
        int intValue;

        BoostCommand(int intValue) {
            this.intValue=intValue;
        }

        @Override
        public String toString() {
            // Builds localized labels. For example, boost24H becomes the boost string, then " 24",
            // then the compact hour string. undefined falls through to the literal "unknown".
            switch (this) {
                case cancelCurrentBoost: return App.getInstance().getString(R.string.Arret);
                case boost12H: return App.getInstance().getString(R.string.boost) + " 12" + App.getInstance().getString(R.string.compactHour);
                case boost24H: return App.getInstance().getString(R.string.boost) + " 24" + App.getInstance().getString(R.string.compactHour);
            }
            return "unknown";
        }

        /**
         * Linear scan over all constants. A value that matches none, such as 6, gives undefined
         * instead of throwing.
         */
        public static BoostCommand fromIntValue(int value) {
            for (BoostCommand mode : BoostCommand.values())
                if (mode.intValue==value)
                    return mode;
            return undefined;
        }
    }

    /**
     * Values of the output's "prodRegulation" key: 0 off, 1 percentage (setpoint in "prodValue", 0
     * to 100), 2 auto (setpoint in "prodOrpDeposit", 200 to 900 in steps of ten, as depositPopup
     * enforces).
     */
    public enum ElectrolyzerMode {
        undefined(-1),
        off(0),
        percentage(1),
        auto(2);

        /**
         * Read by the popups and by the mode fallback in modePopup (undefined's -1).
         */
        int intValue;

        ElectrolyzerMode(int intValue) {
            this.intValue=intValue;
        }

        @Override
        public String toString() {
            // Localized label shown in the mode row and in the mode popup list; undefined gives
            // "unknown".
            switch (this) {
                case off: return App.getInstance().getString(R.string.off);
                case percentage: return App.getInstance().getString(R.string.compactPercentage);
                case auto: return App.getInstance().getString(R.string.autoOrp);
            }
            return "unknown";
        }

        /**
         * Same scan as BoostCommand. For example, 2 gives auto and 7 gives undefined.
         */
        public static ElectrolyzerMode fromIntValue(int value) {
            for (ElectrolyzerMode mode : ElectrolyzerMode.values())
                if (mode.intValue==value)
                    return mode;
            return undefined;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the serials and device fields must be set before the adapter is
        // built, because sections read those fields when they bind.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.electrolyzer_activity);

        // FORMAT THE TOOLBAR (back button) /////////////////////////////////////////////////////
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // FORMAT THE CURVEVIEW ////////////////////////////////////////////////////////////////
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        // Selects the reversed blue curve style drawn under the toolbar.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // When a saved-state bundle exists it is read instead of the intent extras, using the same
        // two keys.
        if (savedInstanceState!=null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            pumpDeviceSerialNumber = savedInstanceState.getString("pumpDeviceSerialNumber");
        }
        else if (getIntent()!=null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            pumpDeviceSerialNumber = getIntent().getStringExtra("pumpDeviceSerialNumber");
        }

        // Make sure we have all we need!
        if (deviceSerialNumber==null || deviceSerialNumber.isEmpty() || pumpDeviceSerialNumber==null || pumpDeviceSerialNumber.isEmpty()) {
            // Missing or empty serials end the activity before any device lookup, so the code
            // below may assume both serials are non-empty.
            finish();
            return;
        }

        poolTechdevice = DataManager.getInstance().getDevice(deviceSerialNumber);

        pumpDevice = DataManager.getInstance().getDevice(pumpDeviceSerialNumber);
        // Scans every program of the pump device. If several have the poolPump type, the last one
        // wins.
        for (PoolProgramming.PoolProgram program : pumpDevice.poolProgramming.mPrograms)
            if (program.programType== PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                pumpProgram = program;

        // Requires the device to expose at least one output and at least one input; index 0 of
        // each is the one this screen controls.
        electrolyzerOutput = poolTechdevice.outputs.get(0);

        input = poolTechdevice.inputsData.mInputs[0];

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        // This title is replaced below by the salt-chlorinator label, which is what stays on
        // screen.
        mEnteteTextView.setText(getString(R.string.setup));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves exactly like the system back button.
                ElectrolyzerActivity.this.onBackPressed();
            }
        });

        mEnteteTextView.setText(R.string.saltChlorinator);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The adapter takes this activity itself so that its sections can reach the device fields
        // and private popups.
        recyclerViewAdapter = new ElectrolyzerRecyclerViewAdapter((ElectrolyzerActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Cardview mode draws each section as a separate card.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the refresh click handler; the View argument is not read,
                // so null is passed.
                onClickRefresh(null);
            }
        });
        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Redraws on every resume, for example after returning from the alarms screen, so the rows
        // reflect the current device data.
        super.onResume();

        updateUI();
    }

    @Override
    protected void updateUI() {
        // recyclerViewAdapter stays null if onCreate finished early, hence the guard before
        // rebinding the rows.
        super.updateUI();

        if (recyclerViewAdapter!=null) {
            recyclerViewAdapter.update();
        }
    }

    public void onClickRefresh(View v) {
        // Re-fetches the module. The first Runnable runs on success and the second on failure;
        // both stop the swipe spinner.
        NetworkingModule.INSTANCE.getModule(poolTechdevice, new Runnable() {
            @Override
            public void run() {
                // Update the references from the refreshed product
                electrolyzerOutput = poolTechdevice.outputs.get(0);
                input = poolTechdevice.inputsData.mInputs[0];

                swipeLayout.setRefreshing(false);

                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);

                // On failure the data is left untouched and only a network-error popup is shown.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        }, false);
    }

    public void showAlarms(JSONArray alarms) {
        // Passes the alarm array as its JSON string under the "alarms" extra and slides the new
        // screen in.
        Intent intent = new Intent(this, ElectrolyzerAlarmsActivity.class);
        intent.putExtra("alarms", alarms.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }


    /**
     * Numeric setpoint dialog. The hint, the validation and the JSON key all follow the effective
     * mode: the pending "prodRegulation" if present, otherwise the reported one. OK stays disabled
     * until the watcher accepts the text.
     */
    void depositPopup () {

        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText valueEditText = dialoglayout.findViewById(R.id.editText);
        // The number class gives a digits-only keyboard, with no sign or decimal point.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setpoint);
        // Effective mode example: reported 2 with pending 1 gives percentage, so the hint reads
        // between 0 and 100. Without reported "prodRegulation", no hint is set.
        if (electrolyzerOutput.getIpxDataJSON()!=null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
            ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(
                    (electrolyzerOutput.getPendingIpxDataJson()!=null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                            ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                            : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));

            if (mode==ElectrolyzerMode.auto)
                valueEditText.setHint(getString(R.string.betweenXAndY, Integer.toString(200), Integer.toString(900)));
            else if (mode==ElectrolyzerMode.percentage)
                valueEditText.setHint(getString(R.string.betweenXAndY, Integer.toString(0), Integer.toString(100)));
        }
        // The field is still empty here, so the cursor is placed at position 0.
        valueEditText.setSelection(valueEditText.length());
        builder.setView(dialoglayout);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog forces the keyboard open, so cancel hides it explicitly.
                InputMethodManager imm = (InputMethodManager)(getSystemService(
                        Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The mode is computed again at click time, in case a pending mode change landed
                // while the dialog was open.
                if (electrolyzerOutput.getIpxDataJSON()!=null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {

                    int intMode = (electrolyzerOutput.getPendingIpxDataJson()!=null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                            ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                            : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation");

                    ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(intMode);

                    JSONObject pendingIpxData = new JSONObject();
                    try {
                        // Mode 1 writes "prodValue" and mode 2 writes "prodOrpDeposit". parseInt
                        // only sees digit strings, because the watcher enables OK only after the
                        // regex and range checks pass.
                        if (intMode==1) // mode percentage
                            pendingIpxData.put("prodValue", Integer.parseInt(valueEditText.getText().toString()));
                        else if (intMode==2) // mode Auto
                            pendingIpxData.put("prodOrpDeposit", Integer.parseInt(valueEditText.getText().toString()));
                    } catch (JSONException e) {}

                    // The busy indicator is cleared in the success handler below.
                    showBusy(true);
                    // The command is addressed by the output's id and carries only the changed
                    // setpoint key.
                    NetworkingModule.INSTANCE.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, new Runnable() {
                        @Override
                        public void run() {
                            // the command was successful: update the local data and refresh the UI without waiting for a real refresh
                            if (electrolyzerOutput.getPendingIpxDataJson()==null)
                                electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                            else {
                                try {
                                    // The text is parsed again from the field, which still holds
                                    // the value that was sent.
                                    if (mode==ElectrolyzerMode.percentage)
                                        electrolyzerOutput.getPendingIpxDataJson().put("prodValue", Integer.parseInt(valueEditText.getText().toString()));
                                    else if (mode==ElectrolyzerMode.auto)
                                        electrolyzerOutput.getPendingIpxDataJson().put("prodOrpDeposit", Integer.parseInt(valueEditText.getText().toString()));
                                } catch (JSONException e) {}
                            }

                            showBusy(false);
                            // Stores the device with its new pending data, then redraws so the row
                            // and its "waiting for synchronization" footer appear without a
                            // network refresh.
                            DataManager.getInstance().saveCurrent(poolTechdevice);

                            updateUI();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });

                }
            }
        });

        // The keyboard mode must be set on the shown dialog's window, and that window can be null.
        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Runs on every edit and enables or disables OK; the other two callbacks are required by
        // TextWatcher but do nothing here.
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                String strValue = valueEditText.getText().toString();

                if (electrolyzerOutput.getIpxDataJSON()!=null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {

                    ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(
                            (electrolyzerOutput.getPendingIpxDataJson()!=null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                                    ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                                    : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));

                    // Auto accepts at least two digits ending in 0, within 200 to 900. For
                    // example, "350" is accepted, "355" fails the regex and "950" is out of range.
                    // Short-circuiting keeps parseInt from seeing "".
                    if (mode==ElectrolyzerMode.auto && Pattern.matches("^[0-9]+0$", strValue) && Integer.parseInt(strValue) >= 200 && Integer.parseInt(strValue) <= 900) {
                        okButton.setEnabled(true);
                        okButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary_dark));
                    } else if ((mode==ElectrolyzerMode.percentage) && Pattern.matches("^[0-9]+$", strValue) && Integer.parseInt(strValue) >= 0 && Integer.parseInt(strValue) <= 100) {
                        okButton.setEnabled(true);
                        okButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary_dark));
                    } else {
                        // Any other text, or the off and undefined modes, leaves OK disabled and
                        // greyed.
                        okButton.setEnabled(false);
                        okButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.item_grey));
                    }
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        aDlg.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary_dark));
        Button okButton = aDlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled because the field starts empty, and the watcher only reacts to later
        // edits.
        okButton.setEnabled(false);
        okButton.setTextColor(ContextCompat.getColor(this,R.color.item_grey));
    }

    /**
     * Item dialog listing every real mode except the one currently in effect. The tapped index is
     * mapped back through filterArray, so positions stay aligned with the shortened list.
     */
    private void modePopup () {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.mode));

        // Defaults to -1 when there is no reported "prodRegulation". fromIntValue(-1) is
        // undefined, so all three real modes are then listed.
        int intMode = ElectrolyzerActivity.ElectrolyzerMode.undefined.intValue;
        if (electrolyzerOutput.getIpxDataJSON()!=null && electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
            intMode = (electrolyzerOutput.getPendingIpxDataJson()!=null && electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                    ? electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                    : electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation");
        }

        List<String> modeStrings = new ArrayList<>();
        final List<ElectrolyzerMode> filterArray = new ArrayList<>();
        for (ElectrolyzerMode mode : ElectrolyzerMode.values()) {
            // Example: when the effective mode is auto, the list is [off, percentage], and tapping
            // index 1 sends 1.
            if (mode!= ElectrolyzerMode.undefined && mode!=ElectrolyzerMode.fromIntValue(intMode)) {
                modeStrings.add(mode.toString());
                filterArray.add(mode);
            }
        }

        builder.setItems(modeStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                final JSONObject pendingIpxData = new JSONObject();
                try {
                    // The command carries only the new "prodRegulation" value.
                    pendingIpxData.put("prodRegulation", filterArray.get(which).intValue);
                } catch (JSONException e) {}
                showBusy(true);
                NetworkingModule.INSTANCE.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, new Runnable() {
                    @Override
                    public void run() {
                        // the command was successful: update the local data and refresh the UI without waiting for a real refresh
                        if (electrolyzerOutput.getPendingIpxDataJson()==null)
                            electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                        else {
                            try {
                                electrolyzerOutput.getPendingIpxDataJson().put("prodRegulation", filterArray.get(which).intValue);
                            } catch (JSONException e) {}
                        }
                        showBusy(false);
                        // Persists the pending mode so the rows show it and section 1's footer
                        // signals the pending sync.
                        DataManager.getInstance().saveCurrent(poolTechdevice);

                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
    }

    /**
     * Item dialog offering cancel, 12-hour and 24-hour boost; undefined is skipped, so filterArray
     * maps indexes 0, 1, 2 to 0, 12, 24.
     */
    private void boostPopup () {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        builder.setTitle(getString(R.string.boost));

        List<String> modeStrings = new ArrayList<>();
        final List<BoostCommand> filterArray = new ArrayList<>();
        for (BoostCommand boost : BoostCommand.values()) {
            if (boost!= BoostCommand.undefined) {
                modeStrings.add(boost.toString());
                filterArray.add(boost);
            }
        }

        builder.setItems(modeStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                final JSONObject pendingIpxData = new JSONObject();
                try {
                    // Sends {"boostCommand": n}, where n is the chosen command's intValue.
                    pendingIpxData.put("boostCommand", filterArray.get(which).intValue);
                } catch (JSONException e) {}
                showBusy(true);
                NetworkingModule.INSTANCE.sendIpxData(electrolyzerOutput.getmId(), pendingIpxData, new Runnable() {
                    @Override
                    public void run() {
                        // the command was successful: update the local data and refresh the UI without waiting for a real refresh
                        if (electrolyzerOutput.getPendingIpxDataJson()==null)
                            electrolyzerOutput.setPendingIpxDataJson(pendingIpxData);
                        else {
                            try {
                                electrolyzerOutput.getPendingIpxDataJson().put("boostCommand", filterArray.get(which).intValue);
                            } catch (JSONException e) {}
                        }
                        showBusy(false);
                        DataManager.getInstance().saveCurrent(poolTechdevice);

                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
    }

    /**
     * One section per row index from 0 to 5, each holding exactly one item. index picks which row
     * the item shows and which footer rule applies.
     */
    static class ElectrolyzerSection extends Section {

        ElectrolyzerActivity activity;
        String title;
        int index;

        public ElectrolyzerSection(ElectrolyzerActivity activity, String title, int index) {
            // Header, footer and item layouts. The item layout is shared with the pool-programming
            // list, so unused views are hidden in the holder.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            // Only section 0 shows a header title, the device's last-communication time. The
            // adapter also turns headers off for the other sections.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setAllCaps(true);
            if (index!=0)
                headerHolder.tvTitle.setVisibility(View.GONE);
            else {
                // A null last-communication value means the device has never reported through its
                // relay, so a fixed message is shown instead.
                if (activity.poolTechdevice.ipxData.getLastIPXCommunication()!=null)
                    headerHolder.tvTitle.setText(App.getInstance().getResources().getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(activity.poolTechdevice.ipxData.getLastIPXCommunication()))));
                else
                    headerHolder.tvTitle.setText(R.string.yourDeviceNeverCommunicatedWithItsRelay);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ElectrolyzerViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ElectrolyzerViewHolder itemHolder = (ElectrolyzerViewHolder) holder;

            // The holder constructor hides the status text, so every bind makes it visible again.
            itemHolder.tvStatus.setVisibility(View.VISIBLE);

            switch (index) {
                case 0:
                    itemHolder.tvTitle.setText(R.string.orp);
                    itemHolder.ivAlert.setVisibility(View.GONE);
                    // Integer.MAX_VALUE marks "no reading yet". Otherwise the calculated value is
                    // printed without decimals, for example 652.4 gives "652 mV".
                    if (activity.input.getCurrentRawValue()!=Integer.MAX_VALUE) {
                        String textInfo = String.format(Locale.getDefault(), "%.0f", activity.input.getCalculatedCurrentValue()) + " mV";
                        itemHolder.tvStatus.setText(textInfo);
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    break;
                case 1:
                    itemHolder.tvTitle.setText(R.string.mode);
                    // The mode label prefers the pending "prodRegulation" over the reported one.
                    if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(
                                (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                                        ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                                        : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                        itemHolder.tvStatus.setText(mode.toString());
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    // The mode popup opens only when the reported data has "prodRegulation" and
                    // "boostEnabled", the pump program is not inactive, and no boost is running.
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") &&
                                    activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state!= PoolProgramming.PoolProgram.PoolProgramState.inactive
                                    && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled"))
                                activity.modePopup();
                        }
                    });
                    break;
                case 2:
                    itemHolder.tvTitle.setText(R.string.setpoint);
                    if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation")) {
                        ElectrolyzerMode mode = ElectrolyzerMode.fromIntValue(
                                (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                                        ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                                        : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));
                        // Percentage mode shows the pending or reported "prodValue". 0 reads as
                        // off and, for example, 40 reads "40 %".
                        if (mode==ElectrolyzerMode.percentage) {
                            int value = (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodValue"))
                                    ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodValue")
                                    : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodValue");
                            if (value==0) itemHolder.tvStatus.setText(R.string.off);
                            else {
                                String valueString = String.format(Locale.getDefault(), "%d", value) + " %";
                                itemHolder.tvStatus.setText(valueString);
                            }
                        } else if (mode==ElectrolyzerMode.auto) {
                            // Auto mode shows "prodOrpDeposit", for example 650 gives "650 mV";
                            // off and undefined both read as off.
                            int value = (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodOrpDeposit"))
                                    ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodOrpDeposit")
                                    : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodOrpDeposit");
                            String valueString = String.format(Locale.getDefault(), "%d", value) + " mV";
                            itemHolder.tvStatus.setText(valueString);
                        }
                        else
                            itemHolder.tvStatus.setText(R.string.off);
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same gating as the mode row. In addition, the setpoint popup needs a
                            // mode other than off or undefined and no running boost.
                            if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") &&
                                    activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state!= PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                boolean boostEnabled = activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled");

                                ElectrolyzerActivity.ElectrolyzerMode mode = ElectrolyzerActivity.ElectrolyzerMode.fromIntValue(
                                        (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                                                ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                                                : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));

                                if (mode!=ElectrolyzerActivity.ElectrolyzerMode.off && mode!=ElectrolyzerActivity.ElectrolyzerMode.undefined && !boostEnabled)
                                    activity.depositPopup();
                            }

                        }
                    });
                    break;
                case 3:
                    itemHolder.tvTitle.setText(R.string.state);
                    itemHolder.ivAlert.setVisibility(View.GONE);

                    // Checks in priority order: inactive pump program, then wintered, then a
                    // non-empty "stateAlarms" array, which also shows the alert icon; otherwise
                    // OK.
                    if (activity.pumpProgram.state==PoolProgramming.PoolProgram.PoolProgramState.inactive)
                        itemHolder.tvStatus.setText(R.string.turnedOff);
                    else if (activity.electrolyzerOutput.getIpxDataJSON()!=null) {
                        if (activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered"))
                            itemHolder.tvStatus.setText(R.string.wintered);
                        else if (activity.electrolyzerOutput.getIpxDataJSON().optJSONArray("stateAlarms").length()>0) {
                            itemHolder.ivAlert.setVisibility(View.VISIBLE);
                            itemHolder.tvStatus.setText(R.string.alarm);
                        } else
                            itemHolder.tvStatus.setText(R.string.ok);
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);

                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Alarms open only with reported data, an active pump program, at
                            // least one alarm and no wintering. getJSONArray throws when the key
                            // is missing, and that exception is ignored.
                            try {
                                if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.pumpProgram.state!= PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    JSONArray alarms =  activity.electrolyzerOutput.getIpxDataJSON().getJSONArray("stateAlarms");
                                    if (alarms.length() > 0 && activity.pumpProgram.state!= PoolProgramming.PoolProgram.PoolProgramState.inactive && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered"))
                                        activity.showAlarms(alarms);
                                }

                            } catch (JSONException e) {}
                        }
                    });
                    break;
                case 4:
                    itemHolder.tvTitle.setText(R.string.boost);
                    // A pending "boostCommand" is shown as its label, such as the cancel text,
                    // until the device reports back.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("boostCommand")) {
                        BoostCommand command =  BoostCommand.fromIntValue(activity.electrolyzerOutput.getPendingIpxDataJson().optInt("boostCommand"));
                        itemHolder.tvStatus.setText(command.toString());
                    }
                    else if (activity.electrolyzerOutput.getIpxDataJSON()!=null &&  activity.electrolyzerOutput.getIpxDataJSON().has("boostTimeLeft") &&  activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled")) {
                        int time = activity.electrolyzerOutput.getIpxDataJSON().optInt("boostTimeLeft");
                        boolean boostEnabled = activity.electrolyzerOutput.getIpxDataJSON().optBoolean("boostEnabled");
                        if (time>0 && boostEnabled) {
                            // Splits the value by 60 into two zero-padded fields, for example 135
                            // gives "02:15".
                            String allForThePool = String.format("%02d:%02d", time / 60, time % 60);
                            itemHolder.tvStatus.setText(allForThePool);
                        } else {
                            itemHolder.tvStatus.setText(R.string.off);
                        }
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the setpoint row, boost stays clickable while a boost is
                            // running, so it can be cancelled. It still needs a mode other than
                            // off or undefined and no wintering.
                            if (activity.electrolyzerOutput.getIpxDataJSON()!=null && activity.electrolyzerOutput.getIpxDataJSON().has("prodRegulation") &&
                                    activity.electrolyzerOutput.getIpxDataJSON().has("boostEnabled") && activity.pumpProgram.state!= PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                ElectrolyzerActivity.ElectrolyzerMode mode = ElectrolyzerActivity.ElectrolyzerMode.fromIntValue(
                                        (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation"))
                                                ? activity.electrolyzerOutput.getPendingIpxDataJson().optInt("prodRegulation")
                                                : activity.electrolyzerOutput.getIpxDataJSON().optInt("prodRegulation"));

                                if (mode!=ElectrolyzerActivity.ElectrolyzerMode.off && mode!=ElectrolyzerActivity.ElectrolyzerMode.undefined && !activity.electrolyzerOutput.getIpxDataJSON().optBoolean("isWintered"))
                                    activity.boostPopup();
                            }

                        }
                    });
                    break;

                case 5:
                    itemHolder.tvTitle.setText(R.string.salt);
                    itemHolder.ivAlert.setVisibility(View.GONE);
                    // Salt is read only from reported data and shown with one decimal, for example
                    // 4.0 gives "4.0 g/L".
                    if ( activity.electrolyzerOutput.getIpxDataJSON()!=null &&  activity.electrolyzerOutput.getIpxDataJSON().has("saltValue")) {
                        double doubleValue = activity.electrolyzerOutput.getIpxDataJSON().optDouble("saltValue");
                        String textInfo = String.format(Locale.getDefault(), "%.1f", doubleValue) + " g/L";
                        itemHolder.tvStatus.setText(textInfo);
                    } else
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("click section 4");
                        }
                    });
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            // Each bind hides the footer first because holders are recycled; only sections 1, 2
            // and 4 can show it again.
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            footerHolder.tvTitle.setVisibility(View.GONE);

            switch (index) {
                case 1:
                    // The mode footer appears while "prodRegulation" is pending.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("prodRegulation")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // The setpoint footer appears while either setpoint key is pending, whichever
                    // mode wrote it.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && (activity.electrolyzerOutput.getPendingIpxDataJson().has("prodValue") || activity.electrolyzerOutput.getPendingIpxDataJson().has("prodOrpDeposit"))) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    // The boost footer appears while a "boostCommand" is pending.
                    if (activity.electrolyzerOutput.getPendingIpxDataJson()!=null && activity.electrolyzerOutput.getPendingIpxDataJson().has("boostCommand")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every item uses the same layout, so one view type is enough.
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Each section always holds a single row; the section index, not the position, decides
            // its content.
            return 1;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }

        }
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }

        }

        /**
         * Holder for the shared list-item layout. The switch and product image stay hidden, and
         * the status text is hidden until bind shows it.
         */
        class ElectrolyzerViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ElectrolyzerViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // mutate() gives this drawable its own state, so the grey tint does not spread to
                // other users of the same resource.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the six sections under the keys "0" to "5" in display order. Only section "0" keeps
     * its header, which carries the last-communication line.
     */
    private class ElectrolyzerRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        private ElectrolyzerActivity activity;

        public ElectrolyzerRecyclerViewAdapter(ElectrolyzerActivity activity) {
            this.activity = activity;

            addSection(String.valueOf(0), new ElectrolyzerSection(activity, "", 0));
            addSection(String.valueOf(1), new ElectrolyzerSection(activity, "", 1));
            addSection(String.valueOf(2), new ElectrolyzerSection(activity, "", 2));
            addSection(String.valueOf(3), new ElectrolyzerSection(activity, "", 3));
            addSection(String.valueOf(4), new ElectrolyzerSection(activity, "", 4));
            addSection(String.valueOf(5), new ElectrolyzerSection(activity, "", 5));

            getSection(String.valueOf(1)).setHasHeader(false);
            getSection(String.valueOf(2)).setHasHeader(false);
            getSection(String.valueOf(3)).setHasHeader(false);
            getSection(String.valueOf(4)).setHasHeader(false);
            getSection(String.valueOf(5)).setHasHeader(false);
        }

        public void update () {
            // Rebinds every row, and each bind reads the activity's current output, input and pump
            // program again.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

}
