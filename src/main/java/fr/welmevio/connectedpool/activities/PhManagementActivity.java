/*
 * Shows and edits pH regulation for one pool device, and uses a second device's pool-pump program
 * to decide when editing is allowed. onCreate resolves both devices from their serial numbers and
 * caches the pH output and input. It then builds a four-row sectioned list: the pH reading, the
 * regulation mode, the setpoint and the state. Tapping the mode or setpoint row opens a dialog
 * that sends the new value with NetworkingModule.sendIpxData. On success the value is merged into
 * the output's pending JSON, and the list shows that pending value over the confirmed one until it
 * is synchronised. Swipe-to-refresh and write events from EventBus reload the data and rebind the
 * list through updateUI.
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
import android.view.ViewGroup;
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
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for pH regulation. The nested section class reads this activity's fields (poolTechdevice,
 * phOutput, input, pumpProgram) directly when it binds rows, so these fields must be set before
 * the adapter is first bound.
 */
public class PhManagementActivity extends WFBLActivity {

    /**
     * Serial number of the pH-regulating device; the activity finishes in onCreate when this is
     * null or empty.
     */
    private String deviceSerialNumber;
    /**
     * Serial number of the device whose poolPump program controls whether the rows can be tapped.
     */
    private String pumpDeviceSerialNumber;
    private PhManagementRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Device that owns the pH output and input; it is also the device fetched on refresh and saved
     * after each write.
     */
    private Product poolTechdevice;
    private Product pumpDevice;

    /**
     * The poolPump program found on pumpDevice. When its state is inactive, the state row shows
     * "turned off" and taps on the mode, setpoint and state rows do nothing.
     */
    private PoolProgramming.PoolProgram pumpProgram;

    /**
     * Output whose ipxData JSON holds phRegulation, phDeposit and stateAlarms, and whose pending
     * JSON holds values sent but not yet confirmed.
     */
    private Output phOutput;
    /**
     * Input that supplies the live pH reading shown in the first row.
     */
    private Input input;

    /**
     * Pull-to-refresh container; both refresh callbacks stop its spinner.
     */
    protected SwipeRefreshLayout swipeLayout;

    private CurvesView curvesView;

    /**
     * Resolves the devices and cached pH references, then wires the toolbar, the list and
     * pull-to-refresh. It returns early with finish() when no device serial number is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_management_activity);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        //on recupere les données intent:
        if (savedInstanceState != null) {
            // A restored instance state takes priority over the launching intent's extras.
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            pumpDeviceSerialNumber = savedInstanceState.getString("pumpDeviceSerialNumber");
        } else {
            if (getIntent() != null) {
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
                pumpDeviceSerialNumber = getIntent().getStringExtra("pumpDeviceSerialNumber");
            }
        }

        // Nothing below can run without the main device, so the activity closes before any lookup
        // or view setup.
        if(deviceSerialNumber == null || deviceSerialNumber.isEmpty()){
            //on quitte si on n'a pas de device
            finish();
            return;
        }else {
            poolTechdevice = DataManager.getInstance().getDevice(deviceSerialNumber);
            pumpDevice = DataManager.getInstance().getDevice(pumpDeviceSerialNumber);
        }

        // Scans every program on the pump device. If several poolPump programs exist, the last one
        // in the list wins.
        for (PoolProgramming.PoolProgram program : pumpDevice.poolProgramming.mPrograms) {
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump){
                pumpProgram = program;
            }
        }

        // The pH output and input are taken at position 1 of the device's lists; onClickRefresh
        // re-reads the same positions after a fetch.
        phOutput = poolTechdevice.outputs.get(1);
        input = poolTechdevice.inputsData.mInputs[1];

        //on charge le titre:
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.setup));

        //on ajoute le bouton back
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView.setText(R.string.phRegulation);

        //on setup la reyclerview
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // The adapter creates its four sections at once. From then on, updateUI only has to call
        // update() to rebind them.
        recyclerViewAdapter = new PhManagementRecyclerViewAdapter((PhManagementActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Cardview mode is passed to SectionedRecyclerViewAdapter, which decides how sections are
        // drawn.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        //on setup la vue pour le swipe refresh:
        swipeLayout = findViewById(R.id.swipe_container);
        // A pull gesture runs the same path as the refresh button, with a null view.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

    /**
     * Rebinds on every return to the screen, so values changed elsewhere, such as after the alarms
     * screen, are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs the base-class UI refresh first, then rebinds the list. The null check covers a call
     * made before onCreate built the adapter.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * Fetches the device's module data. On success it re-reads the output and input at position 1
     * so the rows show the fetched state, stops the spinner and rebinds. On failure it only stops
     * the spinner and shows a no-internet popup, leaving the cached values as they were.
     */
    public void onClickRefresh(View view){

        NetworkingModule.INSTANCE.getModule(poolTechdevice, new Runnable() {
            @Override
            public void run() {
                phOutput = poolTechdevice.outputs.get(1);
                input = poolTechdevice.inputsData.mInputs[1];
                swipeLayout.setRefreshing(false);
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        }, false);
    }

    /**
     * Hands the alarm array to ElectrolyzerAlarmsActivity as a JSON string extra, which that
     * screen must parse back, and plays a slide animation.
     */
    public void showAlarms(JSONArray alarms) {
        Intent intent = new Intent(PhManagementActivity.this, ElectrolyzerAlarmsActivity.class);
        intent.putExtra("alarms", alarms.toString());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Called on the main thread whenever a ProductEvent is posted by EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(final ProductEvent event) {
        // Reacts only while resumed, and only to events about the inherited device. Events for
        // other products, or those arriving while paused, are dropped.
        if (isResumed && event.product != null && event.product.equals(device))
        {
            switch (event.type)
            {
                // On a communication error, plays the failure sound, clears the busy state and
                // rebinds without saving.
                case ProductEvent.ERROR_COM:
                    SoundPlayer.getInstance().playSound(false);
                    showBusy(false);
                    updateUI();
                    break;

                // After a successful write, persists the device, reports the sent module and
                // program data, plays the success sound, then clears the busy state and rebinds.
                case ProductEvent.DEVICE_WRITTEN:
                    DataManager.getInstance().saveProduct(device);
                    NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
                    NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);
                    SoundPlayer.getInstance().playSound(true);
                    showBusy(false);
                    updateUI();
                    break;

                default:
                    // We don't care about other events
                    break;
            }
        }
    }

    /**
     * Opens a dialog that asks for a pH setpoint. OK stays disabled until the text passes the
     * format and range check in the TextWatcher below; a valid value is then sent as phDeposit.
     */
    void depositPopup() {
        ViewGroup viewGroup = new LinearLayout(mThisActivity);
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.simple_edittext_layout, viewGroup, false);
        final EditText valueEditText = dialoglayout.findViewById(R.id.editText);
        // Decimal keyboard; the value is still validated by the TextWatcher, because the input
        // type alone does not enforce the range or the number of digits.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setpoint);

        // The hint shows the accepted range, 6.8 to 7.6, formatted to one decimal in the device
        // locale, so a comma-decimal locale shows "6,8".
        valueEditText.setHint(getString(R.string.betweenXAndY, String.format(Locale.getDefault(), "%.1f", 6.8d), String.format(Locale.getDefault(), "%.1f", 7.6d)));

        valueEditText.setSelection(valueEditText.length());

        builder.setView(dialoglayout);
        // Set up the buttons
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // on masque le clavier virtuel
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
            }
        });

        // A one-element array gives the anonymous listeners a final reference whose content they
        // can replace.
        final JSONObject[] pendingIpxData = new JSONObject[1];

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Each OK press builds a fresh object holding only the key being changed.
                pendingIpxData[0] = new JSONObject();

                try {
                    // Commas are turned into dots before parsing. OK can only be pressed once the
                    // text matches the validation regex, so parsing does not fail here.
                    pendingIpxData[0].put("phDeposit", Double.parseDouble(valueEditText.getText().toString().replace(",", ".")));
                } catch (JSONException ignored) {
                }

                showBusy(true);

                // Only the success callback records the change locally. On failure the pending
                // JSON is untouched, and only the no-internet popup is shown.
                NetworkingModule.INSTANCE.sendIpxData(phOutput.getmId(), pendingIpxData[0], new Runnable() {
                    @Override
                    public void run() {

                        // With no pending changes, the sent object becomes the pending JSON.
                        // Otherwise only phDeposit is written into it, so a pending phRegulation
                        // sent earlier is kept.
                        if (phOutput.getPendingIpxDataJson() == null) {
                            phOutput.setPendingIpxDataJson(pendingIpxData[0]);
                        } else {
                            try {
                                phOutput.getPendingIpxDataJson().put("phDeposit", Double.parseDouble(valueEditText.getText().toString().replace(",", ".")));
                            } catch (JSONException ignored) {
                            }
                        }

                        showBusy(false);

                        // Saving makes the pending value persist, and the rebind shows it with the
                        // "waiting for synchronization" footer.
                        DataManager.getInstance().saveProduct(poolTechdevice);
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

        // The keyboard is forced open so the user can type at once.
        final AlertDialog dialog = builder.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled only for exactly one digit, a dot and one digit, within 6.8 to
                // 7.6. Examples: "7.2" enables it; "7.25", "6.7", "8.0" and "7,2" keep it disabled
                // and grey.
                Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String editTextValue = valueEditText.getText().toString();

                if (Pattern.matches("^[0-9][.][0-9]$", editTextValue) && Double.parseDouble(editTextValue.replace(",", ".")) >= 6.8d && Double.parseDouble(editTextValue.replace(",", ".")) <= 7.6d) {
                    okBtn.setEnabled(true);
                    okBtn.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
                } else {
                    okBtn.setEnabled(false);
                    okBtn.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_grey));
                }
            }
        });

        // The OK button only exists once the dialog is shown, so its initial disabled state is set
        // here, after show(), and before any text has been typed.
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        okButton.setTextColor(ContextCompat.getColor(this, R.color.item_grey));
    }

    /**
     * Lists the regulation modes other than undefined and other than the current one. Picking a
     * mode sends it as phRegulation and merges it into the pending JSON on success, as
     * depositPopup does for phDeposit.
     */
    private void modePopup() {

        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(mThisActivity);
        dialogbuilder.setTitle(getString(R.string.mode));

        // Current mode resolution: -1 (undefined) when there is no ipxData or it lacks
        // phRegulation. Otherwise a pending phRegulation overrides the confirmed value. Example:
        // confirmed 0, pending 1 gives on, so the list offers only off.
        PHMode currentValue = PHMode.fromIntValue(phOutput.getIpxDataJSON() == null ? -1 : (phOutput.getIpxDataJSON().has("phRegulation") ? (phOutput.getPendingIpxDataJson() == null ? phOutput.getIpxDataJSON().optInt("phRegulation") : (phOutput.getPendingIpxDataJson().has("phRegulation") ? phOutput.getPendingIpxDataJson().optInt("phRegulation") : phOutput.getIpxDataJSON().optInt("phRegulation")) ) : -1));
        final List<PHMode> filterArray = new ArrayList<>();
        List<String> modesAsStrings = new ArrayList<>();

        // j'enlève undefined et la valeur en cours
        for (PHMode mode: PHMode.values()) {
            // With two real modes, the list usually holds a single entry, the opposite of the
            // current mode; when the current mode is undefined, both on and off are listed.
            if (mode != PHMode.undefined && mode != currentValue) {
                filterArray.add(mode);
                modesAsStrings.add(mode.toString());
            }
        }

        // Same final-holder pattern as in depositPopup, for use inside the anonymous listeners.
        final JSONObject[] pendingIpxData = new JSONObject[1];

        dialogbuilder.setItems(modesAsStrings.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                pendingIpxData[0] = new JSONObject();

                try {
                    // which indexes filterArray directly because filterArray and modesAsStrings
                    // are filled in the same loop, so their positions always match.
                    pendingIpxData[0].put("phRegulation", filterArray.get(which).intValue);
                } catch (JSONException ignored) {
                }

                showBusy(true);

                // On success the chosen mode becomes pending; on failure only the popup is shown,
                // and the busy indicator set just before is not cleared in this callback.
                NetworkingModule.INSTANCE.sendIpxData(phOutput.getmId(), pendingIpxData[0], new Runnable() {
                    @Override
                    public void run() {

                        // Merges phRegulation into any existing pending JSON, so a pending
                        // phDeposit survives.
                        if (phOutput.getPendingIpxDataJson() == null) {
                            phOutput.setPendingIpxDataJson(pendingIpxData[0]);
                        } else {
                            try {
                                phOutput.getPendingIpxDataJson().put("phRegulation", filterArray.get(which).intValue);
                            } catch (JSONException ignored) {
                            }
                        }

                        showBusy(false);

                        DataManager.getInstance().saveProduct(poolTechdevice);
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
        // No negative button was added to the builder, so the cancel-button styling below applies
        // only if one exists.
        final AlertDialog alertDialogObject = dialogbuilder.create();
        alertDialogObject.show();
        Button cancelButton = alertDialogObject.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    //
    //  Recyclerview
    //
    private class PhManagementRecyclerViewAdapter extends SectionedRecyclerViewAdapter{

        private PhManagementActivity activity;

        /**
         * Creates one section per row, keyed "0" to "3". Only section 0 keeps its header, which
         * shows the last-communication line.
         */
        public PhManagementRecyclerViewAdapter(PhManagementActivity activity) {
            this.activity = activity;
            // 0 = ph
            // 1 = mode
            // 2 = deposit du fond
            // 3 = état

            addSection(String.valueOf(0), new PhManagementSection(activity, "", 0));
            addSection(String.valueOf(1), new PhManagementSection(activity, "", 1));
            addSection(String.valueOf(2), new PhManagementSection(activity, "", 2));
            addSection(String.valueOf(3), new PhManagementSection(activity, "", 3));

            //On signal que les sections 1, 2, et 3 n'ont pas de headers
            getSection(String.valueOf(1)).setHasHeader(false);
            getSection(String.valueOf(2)).setHasHeader(false);
            getSection(String.valueOf(3)).setHasHeader(false);
        }

        /**
         * Tells the RecyclerView to rebind every section, so each row re-reads the activity
         * fields.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One row of the pH list. index selects what the row shows and does: 0 is the pH reading, 1
     * the mode, 2 the setpoint and 3 the state. title is stored but not used when binding.
     */
    static class PhManagementSection extends Section {

        String title;
        int index;
        PhManagementActivity activity;

        public PhManagementSection(PhManagementActivity activity, String title, int index) {
            // Header, footer and item layouts shared by all four sections; the pool programming
            // list item is reused for each row.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * Only section 0 sets header text: the formatted date of the last relay communication, or
         * a message saying the device never communicated.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setAllCaps(true);
            if (index == 0) {
                if (activity.poolTechdevice.ipxData.getLastIPXCommunication() != null) {
                    headerHolder.tvTitle.setText(App.getInstance().getResources().getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(activity.poolTechdevice.ipxData.getLastIPXCommunication()))));
                } else {
                    headerHolder.tvTitle.setText(R.string.yourDeviceNeverCommunicatedWithItsRelay);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * The footer is hidden by default. Rows 1 and 2 show "waiting for synchronization" while
         * their key, phRegulation or phDeposit, is present in the pending JSON.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.tvTitle.setVisibility(View.GONE);
            switch (index) {
                case 1:
                    if (activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phRegulation")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (activity.phOutput.getPendingIpxDataJson() != null && activity.phOutput.getPendingIpxDataJson().has("phDeposit")) {
                        footerHolder.tvTitle.setText(R.string.waitingForSynchronization);
                        footerHolder.tvTitle.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PhManagementViewHolder(view);
        }

        /**
         * Each section has one item, and this binds it. Status text is shown and the product image
         * hidden for every row, and each branch sets its own title, status and click handling.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhManagementViewHolder itemHolder = (PhManagementViewHolder) holder;

            itemHolder.tvStatus.setVisibility(View.VISIBLE);
            itemHolder.ivProduct.setVisibility(View.GONE);

            switch (index) {
                case 0:
                    itemHolder.ivAlert.setVisibility(View.GONE);
                    itemHolder.tvTitle.setText(R.string.ph);
                    // Integer.MAX_VALUE as the raw value means no reading yet. Otherwise the
                    // calculated value is shown with one decimal, for example 7.24 becomes "7.2".
                    if (activity.input.getCurrentRawValue() != Integer.MAX_VALUE) {
                        itemHolder.tvStatus.setText(String.format(Locale.getDefault(), "%.1f", activity.input.getCalculatedCurrentValue()));
                    } else {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    }
                    break;
                case 1:
                    itemHolder.tvTitle.setText(R.string.mode);
                    if (activity.phOutput.getIpxDataJSON() == null || !activity.phOutput.getIpxDataJSON().has("phRegulation")) {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    } else {
                        // A pending phRegulation overrides the confirmed one; for example,
                        // confirmed 1 with pending {"phRegulation":0} shows off.
                        PHMode phMode = PHMode.fromIntValue(activity.phOutput.getPendingIpxDataJson() == null ? activity.phOutput.getIpxDataJSON().optInt("phRegulation") : (activity.phOutput.getPendingIpxDataJson().has("phRegulation") ? activity.phOutput.getPendingIpxDataJson().optInt("phRegulation") : activity.phOutput.getIpxDataJSON().optInt("phRegulation")) );
                        itemHolder.tvStatus.setText(phMode.toString());
                    }

                    //onClick
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        // Taps are ignored when there is no confirmed phRegulation or the pump
                        // program is inactive; otherwise the mode dialog opens.
                        @Override
                        public void onClick(View view) {
                            // si l'ipxdatajson ou le json 'regulation' n'existe pas on ne fait rien.
                            if (activity.phOutput.getIpxDataJSON() == null || !activity.phOutput.getIpxDataJSON().has("phRegulation") || activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                return;
                            }
                            activity.modePopup();
                        }
                    });
                    break;
                case 2:
                    itemHolder.tvTitle.setText(R.string.setpoint);
                    if (activity.phOutput.getIpxDataJSON() == null || !activity.phOutput.getIpxDataJSON().has("phDeposit")) {
                        itemHolder.tvStatus.setText(R.string.waitingForData);
                    } else {
                        // The setpoint shown follows the same priority as the mode: pending
                        // phDeposit if present, else the confirmed value, formatted to one
                        // decimal.
                        double deposit = activity.phOutput.getPendingIpxDataJson() == null ? activity.phOutput.getIpxDataJSON().optDouble("phDeposit") : (activity.phOutput.getPendingIpxDataJson().has("phDeposit") ? activity.phOutput.getPendingIpxDataJson().optDouble("phDeposit") : activity.phOutput.getIpxDataJSON().optDouble("phDeposit"));
                        itemHolder.tvStatus.setText(String.format(Locale.getDefault(), "%.1f", deposit));
                    }

                    //onClick
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        // Editing the setpoint needs a confirmed phRegulation key, an active pump
                        // program and a resolved mode of on. The mode is resolved with the same
                        // pending-over-confirmed rule, so a pending off also blocks editing.
                        @Override
                        public void onClick(View view) {
                            // si l'ipxdatajson ou le json 'regulation' n'existe pas on ne fait rien.
                            if ( (activity.phOutput.getIpxDataJSON() == null || !activity.phOutput.getIpxDataJSON().has("phRegulation")) || activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                return;
                            }
                            // si le mode regulation est undefined ou off on ne modifie pas le deposit
                            PHMode mode = PHMode.fromIntValue(activity.phOutput.getPendingIpxDataJson() == null ? activity.phOutput.getIpxDataJSON().optInt("phRegulation") : (activity.phOutput.getPendingIpxDataJson().has("phRegulation") ? activity.phOutput.getPendingIpxDataJson().optInt("phRegulation") : activity.phOutput.getIpxDataJSON().optInt("phRegulation")) );
                            if (mode == PHMode.undefined || mode == PHMode.off)
                                return;

                            activity.depositPopup();
                        }
                    });
                    break;
                case 3:
                    // The state row shows "turned off" when the pump program is inactive, "waiting
                    // for data" without ipxData, "alarm" with the alert icon when stateAlarms is a
                    // non-empty array, and "ok" otherwise.
                    itemHolder.tvTitle.setText(R.string.state);
                    itemHolder.tvTitle.setText(R.string.state);
                    itemHolder.ivAlert.setVisibility(View.GONE);

                    // Si inactive
                    if (activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        itemHolder.tvStatus.setText(R.string.turnedOff);
                    } else {
                        if (activity.phOutput.getIpxDataJSON() == null) {
                            itemHolder.tvStatus.setText(R.string.waitingForData);
                        } else {
                            // Si alarms
                            JSONArray alarms = activity.phOutput.getIpxDataJSON().optJSONArray("stateAlarms");
                            // A missing stateAlarms key or one that is not an array gives null
                            // here and counts as no alarm.
                            if (alarms != null && alarms.length() > 0) {
                                itemHolder.ivAlert.setVisibility(View.VISIBLE);
                                itemHolder.tvStatus.setText(R.string.alarm);
                            } else {
                                // Si OK
                                itemHolder.tvStatus.setText(R.string.ok);
                            }
                        }
                    }

                    //onClick
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A tap opens the alarm list only when the pump program is active
                                // and stateAlarms is non-empty. getJSONArray throws when the key
                                // is missing, and the catch turns that into no action.
                                if (activity.phOutput.getIpxDataJSON() == null || activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                                    return;
                                }
                                // gérer les click si il y a une alarm
                                JSONArray alarms = activity.phOutput.getIpxDataJSON().getJSONArray("stateAlarms");
                                if (alarms.length() > 0) {
                                    activity.showAlarms(alarms);
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        /**
         * Each section holds exactly one item row, so the list has four rows in all.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        /**
         * All items share one view type, so one view holder class serves every row.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                //init content views
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);

            }
        }
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                //init content views
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
        /**
         * Holds the views of one row. The switch is always hidden, and status and product image
         * start hidden until onBindItemViewHolder sets them.
         */
        class PhManagementViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final LinearLayout container;


            public PhManagementViewHolder(View itemView) {
                super(itemView);

                ivProduct = (ImageView)itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView)itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);
                onOffSwitch.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // The drawable is mutated before tinting so the grey filter does not change other
                // uses of the shared action_arrow drawable. The arrow then sits in ivAlert, which
                // row 3 shows on alarm.
                Drawable alertIcon = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alertIcon.mutate();
                alertIcon.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alertIcon);
                ivProduct.setVisibility(View.GONE);
            }
        }
    }

    /**
     * pH regulation modes with the integers used for phRegulation in the ipx JSON; undefined marks
     * a missing or unknown value.
     */
    public enum PHMode {
        undefined   (-1),
        off         (0),
        on          (1);

        int intValue;
        PHMode (int value) {
            intValue = value;
        }

        /**
         * Localised labels for on and off, used in the mode row and dialog; undefined gives
         * "unknown".
         */
        @Override
        public String toString() {
            switch (this) {
                case on:
                    return App.getInstance().getString(R.string.on);
                case off:
                    return App.getInstance().getString(R.string.off);
               default:
                   return "unknown";
            }
        }

        /**
         * Linear lookup by integer; any value not listed maps to undefined. For example, 1 gives
         * on and 5 gives undefined.
         */
        public static PHMode fromIntValue(int i) {
            for (PHMode mode : PHMode.values()) {
                if (mode.intValue == i) {
                    return mode;
                }
            }

            return undefined;
        }

    }
}
