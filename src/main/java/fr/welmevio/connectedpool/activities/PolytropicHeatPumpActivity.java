/*
 * Shows and edits one heat pump output as five RecyclerView sections: mode, power mode,
 * temperature setpoint, alarms and a start-season boost. Mode, power mode and setpoint are read
 * first from the output's pending IPX JSON, then from the confirmed IPX JSON, then from a default.
 * Edits made in the sections are written into the pending JSON and passed to updateIpxData. On
 * success, updateIpxData stores that JSON, derives the fields again and redraws. The adapter's
 * update method picks the visible sections from currentMode and the alarm list. The boost goes to
 * the connected pool's pool pump products, and its outcome arrives later as a ProductEvent
 * delivered on the main thread.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the derived state (currentMode, currentPowerMode, temperatureSetpoint, alarms) that the
 * inner section classes read when they bind rows. Because the sections are inner classes, they
 * also reach device, the adapter and the activity's helper methods directly.
 */
public class PolytropicHeatPumpActivity extends WFBLActivity implements InstallationGuideURL {

    private RecyclerView recyclerView;
    private PolytropicHeatPumpRecyclerViewAdapter recyclerViewAdapter;

    /**
     * These initial values are replaced in onCreate, where the mode falls back to OFF rather than
     * to this AUTO value.
     */
    protected PolytropicMode currentMode = PolytropicMode.AUTO;
    protected PolytropicPowerMode currentPowerMode = PolytropicPowerMode.ECO;
    /**
     * Boxed so it can be concatenated into the setpoint label; onCreate and the success path of
     * updateIpxData assign it, defaulting to 20.
     */
    protected Integer temperatureSetpoint;
    /**
     * Rebuilt by setAlarms from the confirmed IPX JSON; its size drives both the alarm section's
     * row count and whether update shows that section.
     */
    protected ArrayList<PolytropicAlarm> alarms = new ArrayList<>();
    public String installationGuideURL;
    /**
     * Opened by tapping an alarm row; the tap does nothing while this is null or empty.
     */
    public String polyConnectSupportURL;
    /**
     * Key passed to DataManager.getConnectedPool by the pool pump lookups; read from saved state
     * or from the "connectedPool" intent extra.
     */
    public String connectedPoolIdentifier;
    /**
     * Restored from saved state or from the "programIndex" intent extra, defaulting to 0.
     */
    int programIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.polytropic_heatpump_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Makes the toolbar's up arrow behave like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // mEnteteTextView is inherited; here it receives the heat pump title.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.polytropicHeatPump));

        // device comes from the inherited connectedPool, and every later step works on its first
        // output, so the controller is expected to have at least one output.
        device = connectedPool.getPolytropicHeatPumpController();

        // Saved state takes priority over the launching intent; with neither, programIndex stays 0
        // and connectedPoolIdentifier stays null.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            connectedPoolIdentifier = savedInstanceState.getString("connectedPool", "");
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            connectedPoolIdentifier = getIntent().getStringExtra("connectedPool");
        }

        // Each value uses the same three-step fallback: pending JSON, then confirmed JSON, then a
        // default. Any exception moves on to the next step, whether the pending object is null,
        // the key is missing or fromValue rejects the number. Example: a pending object holding
        // only temperatureSetpoint 28 gives a setpoint of 28, while mode and powerMode come from
        // the confirmed JSON.
        try {
            currentMode = PolytropicMode.fromValue(device.outputs.get(0).getPendingIpxDataJson().getInt("mode"));
        } catch (Exception e) {
            try {
                currentMode = PolytropicMode.fromValue(device.outputs.get(0).getIpxDataJSON().getInt("mode"));
            } catch (Exception ex) {
                currentMode = PolytropicMode.OFF;
            }
        }

        try {
            currentPowerMode = PolytropicPowerMode.fromValue(device.outputs.get(0).getPendingIpxDataJson().getInt("powerMode"));
        } catch (Exception e) {
            try {
                currentPowerMode = PolytropicPowerMode.fromValue(device.outputs.get(0).getIpxDataJSON().getInt("powerMode"));
            } catch (Exception ex) {
                currentPowerMode = PolytropicPowerMode.ECO;
            }
        }

        try {
            temperatureSetpoint = device.outputs.get(0).getPendingIpxDataJson().getInt("temperatureSetpoint");
        } catch (Exception e) {
            try {
                temperatureSetpoint = device.outputs.get(0).getIpxDataJSON().getInt("temperatureSetpoint");
            } catch (Exception ex) {
                // 20 is the setpoint shown when neither JSON holds one; updateIpxData and the edit
                // dialog use the same default.
                temperatureSetpoint = 20;
            }
        }

        // Alarms are loaded before the adapter is built because the alarm section's row count and
        // update's visibility rules both read the list.
        setAlarms();
        // The support URL request starts before the adapter exists; the null check in updateUI
        // covers a callback that arrives that early.
        getSupportURL();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Built after the state fields are set, because its sections read those fields when they
        // are first bound.
        recyclerViewAdapter = new PolytropicHeatPumpRecyclerViewAdapter(device, (PolytropicHeatPumpActivity) mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(layoutManager);

        // Card view mode is applied after the adapter and layout manager are attached.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    /**
     * Requests the support URL for this device and sends the user's first name under "pseudo". The
     * success callback only redraws the screen, and the failure callback does nothing.
     */
    private void getSupportURL() {
        JSONObject parameters = new JSONObject();

        // The user is rebuilt from the JSON held by App on each call.
        User user = new User(App.getInstance().getUserJSON());

        try {
            parameters.put("pseudo", user.getFirstName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkingModule.INSTANCE.getSupportUrl(this, device, parameters, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws every time the screen resumes, so section visibility and bound values follow the
        // current fields.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // update recomputes section visibility and notifies the adapter; the guard covers calls
        // made before onCreate has created the adapter.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();
    }

    /**
     * Sends the given JSON as the output's pending IPX data and shows a busy state until a
     * callback runs. On success the JSON is stored as pending, and mode, power mode and setpoint
     * are derived again through the same pending, then confirmed, then default chain as onCreate.
     * Values the sections set before sending are therefore replaced by what the stored JSON holds.
     * Example: a dialog entry that removed temperatureSetpoint makes the setpoint fall back to the
     * confirmed value, or to 20. Alarms are not reloaded here.
     */
    public void updateIpxData(JSONObject jsonObject)
    {
        // Final locals so the anonymous callbacks can capture them; the output reference is fixed
        // at call time.
        final JSONObject pendingIpxDataJson = jsonObject;
        final Output polytropicOutput = device.outputs.get(0);
        String outputId = device.outputs.get(0).getmId();

        showBusy(true);

        NetworkingModule.INSTANCE.sendIpxData(outputId, pendingIpxDataJson, new Runnable() {
            @Override
            public void run() {
                // Stored again on success, so the derivation below reads exactly the object that
                // was sent.
                polytropicOutput.setPendingIpxDataJson(pendingIpxDataJson);

                try {
                    currentMode = PolytropicMode.fromValue(device.outputs.get(0).getPendingIpxDataJson().getInt("mode"));
                } catch (Exception e) {
                    try {
                        currentMode = PolytropicMode.fromValue(device.outputs.get(0).getIpxDataJSON().getInt("mode"));
                    } catch (Exception ex) {
                        currentMode = PolytropicMode.OFF;
                        ex.printStackTrace();
                    }
                }

                try {
                    currentPowerMode = PolytropicPowerMode.fromValue(device.outputs.get(0).getPendingIpxDataJson().getInt("powerMode"));
                } catch (Exception e) {
                    try {
                        currentPowerMode = PolytropicPowerMode.fromValue(device.outputs.get(0).getIpxDataJSON().getInt("powerMode"));
                    } catch (Exception ex) {
                        currentPowerMode = PolytropicPowerMode.ECO;
                        ex.printStackTrace();
                    }
                }

                try {
                    temperatureSetpoint = device.outputs.get(0).getPendingIpxDataJson().getInt("temperatureSetpoint");
                } catch (Exception e) {
                    try {
                        temperatureSetpoint = device.outputs.get(0).getIpxDataJSON().getInt("temperatureSetpoint");
                    } catch (Exception ex) {
                        temperatureSetpoint = 20;
                        ex.printStackTrace();
                    }
                }

                // On success the busy state is cleared, the device is saved through DataManager
                // and the sections are redrawn. The failure callback clears the busy state and
                // shows a popup.
                showBusy(false);

                DataManager.getInstance().saveCurrent(device);
                updateUI();

            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                // The failure path changes no field, so currentMode and currentPowerMode keep
                // whatever the caller set before sending.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Rebuilds alarms only from the "alarms" array of the confirmed IPX JSON; pending data is not
     * consulted. Entries missing any of type, level or date are skipped. A missing or empty array
     * leaves the list empty, which hides the alarm section. Within this class it runs only from
     * onCreate, so the list reflects the data present when the screen opened.
     */
    public void setAlarms()
    {
        alarms.clear();

        // optJSONArray returns null when "alarms" is absent or is not an array, and the check
        // below treats that like an empty list.
        JSONArray alarmsJsonArray = device.outputs.get(0).getIpxDataJSON().optJSONArray("alarms");

        if (alarmsJsonArray != null && alarmsJsonArray.length() > 0)
        {
            for (int i = 0; i < alarmsJsonArray.length(); i++)
            {
                JSONObject alarmitem = alarmsJsonArray.optJSONObject(i);

                if (alarmitem.has("type") && alarmitem.has("level") && alarmitem.has("date"))
                {
                    // optInt gives 0 for a value that cannot be read as a number; fromValue then
                    // maps the raw number.
                    int typeValue = alarmitem.optInt("type");
                    int levelValue = alarmitem.optInt("level");
                    String alarmDate = alarmitem.optString("date");

                    AlarmType alarmType = AlarmType.fromValue(typeValue);
                    AlarmLevel alarmLevel = AlarmLevel.fromValue(levelValue);

                    alarms.add(new PolytropicAlarm(alarmType, alarmLevel, alarmDate));
                }
            }
        }
    }

    /**
     * Opens the support URL with an ACTION_VIEW intent; nothing happens while the URL is null or
     * empty.
     */
    private void onClickGoToPolytropicSupport()
    {
        if (polyConnectSupportURL != null && !polyConnectSupportURL.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(polyConnectSupportURL));
            startActivity(i);
        }
    }

    /**
     * Shows an edit dialog prefilled with the setpoint. The prefill is read pending-first, like
     * onCreate, rather than from the temperatureSetpoint field. The value is formatted and parsed
     * with the default-locale NumberFormat in integer-only mode. Example: typing "26.5" in a
     * locale whose decimal separator is a period yields 26.
     */
    private void onClickChangeTemperatureSetPoint()
    {
        View layout = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);

        final EditText valueEditText = (EditText) layout.findViewById(R.id.editText);

        int currentTemperatureSetPoint;
        try {
            currentTemperatureSetPoint = device.outputs.get(0).getPendingIpxDataJson().getInt("temperatureSetpoint");
        } catch (Exception e) {
            try {
                currentTemperatureSetPoint = device.outputs.get(0).getIpxDataJSON().getInt("temperatureSetpoint");
            } catch (Exception ex) {
                currentTemperatureSetPoint = 20;
            }
        }

        NumberFormat format1 = NumberFormat.getInstance();
        format1.setParseIntegerOnly(true);
        valueEditText.setText(format1.format(currentTemperatureSetPoint));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mThisActivity);
        alertDialogBuilder.setTitle(getString(R.string.temperatureSetpoint));
        valueEditText.setFocusable(true);
        final int inputType;

        // The keyboard allows decimals even though the parser below keeps only the integer part.
        inputType = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setInputType(inputType);

        alertDialogBuilder.setView(layout);
        // Places the cursor after the prefilled text.
        valueEditText.setSelection(valueEditText.length());
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Hides the keyboard explicitly, because the dialog forces it visible when shown.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);

                dialog.dismiss();

                NumberFormat format1 = NumberFormat.getInstance();
                format1.setParseIntegerOnly(true);
                // number stays null when the text cannot be parsed, for example when the field is
                // empty.
                Number number = null;
                try {
                    number = format1.parse(valueEditText.getText().toString());
                } catch (ParseException e) {
                }

                // Falls back to a new object when there is no pending JSON; both radio sections
                // use the same pattern.
                JSONObject pendingIpxDataJson;
                if (device.outputs.get(0).getPendingIpxDataJson() != null) {
                    pendingIpxDataJson = device.outputs.get(0).getPendingIpxDataJson();
                } else {
                    pendingIpxDataJson = new JSONObject();
                }
                try {
                    // The conditional has type Integer, so JSONObject.put(String, Object) is
                    // chosen. With null it removes temperatureSetpoint from the pending JSON, and
                    // the later derivation falls back to the confirmed value or to 20.
                    pendingIpxDataJson.put("temperatureSetpoint", number != null ? number.intValue() : null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object is stored before sending, so the output already holds the edit while
                // the request is in flight.
                device.outputs.get(0).setPendingIpxDataJson(pendingIpxDataJson);
                updateIpxData(pendingIpxDataJson);
                // Runs before the network callback, and temperatureSetpoint is unchanged at this
                // point, so the row shows the previous value until updateIpxData succeeds.
                recyclerViewAdapter.notifyDataSetChanged();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.show();
        if (alertDialog.getWindow() != null) {
            // Opens the keyboard together with the dialog so the prefilled value can be edited at
            // once.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Buttons are recolored after show, because getButton returns them only once the dialog
        // has been created.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    @Override
    public String getInstallationGuideURL()
    {
        return installationGuideURL;
    }

    @Override
    public void setInstallationGuideURL(String url)
    {
        installationGuideURL = url;
    }

    @Override
    public String getPolyConnectSupportURL() {
        return polyConnectSupportURL;
    }

    @Override
    public void setPolyConnectSupportURL(String url)
    {
        polyConnectSupportURL = url;
    }

    /**
     * Scans the connected pool's products in order and returns the first program whose type is
     * poolPump, or null if there is none. Binding code calls it several times, and each call scans
     * the products again.
     */
    public PoolProgramming.PoolProgram getPoolPumpProgram()
    {
        for (Product product : DataManager.getInstance().getConnectedPool(connectedPoolIdentifier).getProducts())
        {
            if (product.poolProgramming != null)
            {
                for (PoolProgramming.PoolProgram program : product.poolProgramming.mPrograms)
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                        return program;
            }
        }

        return null;
    }

    /**
     * Runs the same scan as getPoolPumpProgram but returns the owning product, so both refer to
     * the same first match; onProductEvent compares incoming events against this product.
     */
    public Product getPoolPumpProduct()
    {
        for (Product product : DataManager.getInstance().getConnectedPool(connectedPoolIdentifier).getProducts())
        {
            if (product.poolProgramming != null)
            {
                for (PoolProgramming.PoolProgram program : product.poolProgramming.mPrograms)
                    if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump)
                        return product;
            }
        }

        return null;
    }

    /**
     * Asks for confirmation, then builds a "boost" command whose outputIndex is the first pool
     * pump program's index and whose boostDuration is the fixed value 604800.
     */
    public void onClickSendStartSeasonBoost()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(R.string.boostOnStartSeason);
        alertDialog.setMessage(R.string.boostOnStartSeasonAlert);
        alertDialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("command", "boost");
                    jsonObject.put("outputIndex", getPoolPumpProgram().index);
                    jsonObject.put("boostDuration", 604800);

                    // The busy state set here is cleared only by onProductEvent, when the pool
                    // pump product reports success or a communication error.
                    showBusy(true);

                    // The same JSON is sent to each product that has a poolPump program, once for
                    // each matching program it holds.
                    for (Product product : DataManager.getInstance().getConnectedPool(connectedPoolIdentifier).getProducts())
                    {
                        if (product.poolProgramming != null) {
                            for (PoolProgramming.PoolProgram program : product.poolProgramming.mPrograms)
                            {
                                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                    product.sendManualCommand(jsonObject);
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Completes the boost flow by reacting only to events from the pool pump product. A success
     * event clears the busy state, shows a check popup, plays the success sound and redraws. A
     * communication error clears the busy state, shows a cross popup and redraws. Other event
     * types are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent)
    {
        if (productEvent.product != null && getPoolPumpProduct() != null && productEvent.product.equals(getPoolPumpProduct()))
        {
            // event type 4: command succeeded, event type 1: command failed
            switch (productEvent.type)
            {
                case ProductEvent.DEVICE_UPDATED:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                    SoundPlayer.getInstance().playSound(true);
                    updateUI();
                    break;
                case ProductEvent.ERROR_COM:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, "");
                    updateUI();
                    break;
            }
        }
    }

    /**
     * Holds five sections in display order, keyed "0" to "4": mode, power mode, setpoint, alarms
     * and start-season boost. update uses these keys to toggle visibility.
     */
    private class PolytropicHeatPumpRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private Product product;
        private PolytropicHeatPumpActivity activity;

        public PolytropicHeatPumpRecyclerViewAdapter(Product product, PolytropicHeatPumpActivity activity) {
            super();

            this.product = product;
            this.activity = activity;

            // Only the alarms section gets a header title; the other sections receive null.
            this.addSection(String.valueOf(0), new PolytropicRadioGroupSection(
                    (PolytropicHeatPumpActivity) mThisActivity,
                    null,
                    0));

            this.addSection(String.valueOf(1), new PolytropicPowerModeRadioGroupSection(
                    (PolytropicHeatPumpActivity) mThisActivity,
                    null,
                    0));

            this.addSection(String.valueOf(2), new PolytropicTemperatureSetpointSection(
                    (PolytropicHeatPumpActivity) mThisActivity,
                    null,
                    0));

            this.addSection(String.valueOf(3), new PolytropicAlarmsSection(
                    (PolytropicHeatPumpActivity) mThisActivity,
                    getString(R.string.alerts),
                    0));

            this.addSection(String.valueOf(4), new PolytropicHeatPumpStartSeasonBoost(
                    (PolytropicHeatPumpActivity) mThisActivity,
                    null,
                    0));
        }

        /**
         * Sets visibility from currentMode. OFF shows only the mode section. AUTO hides power mode
         * and shows setpoint and boost. Any other mode (HEATING or COOLING) also shows power mode.
         * In both non-OFF branches the alarm section appears only when alarms is non-empty. A full
         * notifyDataSetChanged follows so that hidden rows disappear.
         */
        public void update(){
            // Clears the item wrapper resource on the two radio sections on every update.
            getSection(String.valueOf(0)).setItemWrapperResourceId(null);
            getSection(String.valueOf(1)).setItemWrapperResourceId(null);

            if (currentMode == PolytropicMode.OFF) {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(false);
                getSection(String.valueOf(4)).setVisible(false);
            } else if (currentMode == PolytropicMode.AUTO) {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(4)).setVisible(true);
                if (alarms.size() > 0) {
                    getSection(String.valueOf(3)).setVisible(true);
                } else {
                    getSection(String.valueOf(3)).setVisible(false);
                }
            } else {
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(4)).setVisible(true);
                if (alarms.size() > 0) {
                    getSection(String.valueOf(3)).setVisible(true);
                } else {
                    getSection(String.valueOf(3)).setVisible(false);
                }
            }
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A single-row section with one radio button per mode; a change writes the mode into the
     * pending JSON and sends it right away.
     */
    class PolytropicRadioGroupSection extends Section {

        PolytropicHeatPumpActivity activity;
        String title;
        int index;

        /**
         * Each section here is constructed with index 0, the only value for which it shows a row.
         */
        public PolytropicRadioGroupSection(PolytropicHeatPumpActivity mThisActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.polytropic_radiogroup_listitem);
            this.activity = mThisActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PolytropicViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder rvh, int position) {
            PolytropicViewHolder viewHolder = (PolytropicViewHolder) rvh;

            if (index == 0) {

                // The listener is detached before the checked button is restored, so rebinding or
                // recycling a row does not trigger a send.
                viewHolder.polytropicRadioGroup.setOnCheckedChangeListener(null);

                // Covers OFF, AUTO, HEATING and COOLING; any other value leaves the group's
                // current check untouched.
                switch (activity.currentMode) {
                    case OFF:
                        viewHolder.polytropicModeOff.setChecked(true);
                        break;
                    case AUTO:
                        viewHolder.polytropicModeAuto.setChecked(true);
                        break;
                    case HEATING:
                        viewHolder.polytropicModeHeating.setChecked(true);
                        break;
                    case COOLING:
                        viewHolder.polytropicModeCooling.setChecked(true);
                        break;
                }

                viewHolder.polytropicRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {

                        // Starts from the current mode, so an unrecognized button id resends the
                        // current mode.
                        PolytropicMode selectedMode = activity.currentMode;

                        switch (i){
                            case R.id.polytropicRadioButton1:
                                selectedMode = PolytropicMode.OFF;
                                break;
                            case R.id.polytropicRadioButton2:
                                selectedMode = PolytropicMode.AUTO;
                                break;
                            case R.id.polytropicRadioButton3:
                                selectedMode = PolytropicMode.HEATING;
                                break;
                            case R.id.polytropicRadioButton4:
                                selectedMode = PolytropicMode.COOLING;
                                break;
                        }
                        // polytropicModeDidChange sets currentMode before sending, so the update()
                        // that follows already hides or shows sections for the new mode.
                        polytropicModeDidChange(selectedMode);

                        if (recyclerViewAdapter != null) recyclerViewAdapter.update();
                    }
                });

                // Only OFF and AUTO take their labels from the enum; HEATING and COOLING keep the
                // layout's text.
                viewHolder.polytropicModeOff.setText(PolytropicMode.OFF.getStringRepresentation());
                viewHolder.polytropicModeAuto.setText(PolytropicMode.AUTO.getStringRepresentation());

                viewHolder.polytropicModeOff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                viewHolder.polytropicModeAuto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                viewHolder.polytropicModeHeating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                viewHolder.polytropicModeCooling.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            }
        }

        /**
         * Keeps mode and power mode consistent before sending: choosing OFF forces powerMode OFF,
         * and leaving OFF while powerMode is OFF forces SMART. Example: from HEATING with ECO,
         * choosing OFF writes mode OFF and powerMode OFF; choosing AUTO next writes mode AUTO and
         * powerMode SMART. Other combinations send only the mode. Edits go into the existing
         * pending object, so any keys already in it are sent again.
         */
        public void polytropicModeDidChange(PolytropicMode selectedMode)
        {
            JSONObject pendingIpxDataJson;
            if (device.outputs.get(0).getPendingIpxDataJson() != null) {
                pendingIpxDataJson = device.outputs.get(0).getPendingIpxDataJson();
            } else {
                pendingIpxDataJson = new JSONObject();
            }
            try {
                if (selectedMode == PolytropicMode.OFF && currentPowerMode != PolytropicPowerMode.OFF) {
                    pendingIpxDataJson.put("powerMode", PolytropicPowerMode.OFF.getValue());
                    currentPowerMode = PolytropicPowerMode.OFF;
                } else if (selectedMode != PolytropicMode.OFF && currentPowerMode == PolytropicPowerMode.OFF){
                    pendingIpxDataJson.put("powerMode", PolytropicPowerMode.SMART.getValue());
                    currentPowerMode = PolytropicPowerMode.SMART;
                }
                pendingIpxDataJson.put("mode", selectedMode.getValue());
                currentMode = selectedMode;
                device.outputs.get(0).setPendingIpxDataJson(pendingIpxDataJson);
                updateIpxData(pendingIpxDataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header shows the title passed at construction, which is null for this section.
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        class PolytropicViewHolder extends RecyclerView.ViewHolder{

            private final RadioGroup polytropicRadioGroup;
            private final RadioButton polytropicModeOff;
            private final RadioButton polytropicModeAuto;
            private final RadioButton polytropicModeHeating;
            private final RadioButton polytropicModeCooling;

            public PolytropicViewHolder(View itemView) {
                super(itemView);
                polytropicRadioGroup = (RadioGroup) itemView.findViewById(R.id.polytropicRadioGroup);
                polytropicModeOff = (RadioButton) itemView.findViewById(R.id.polytropicRadioButton1);
                polytropicModeAuto = (RadioButton) itemView.findViewById(R.id.polytropicRadioButton2);
                polytropicModeHeating = (RadioButton) itemView.findViewById(R.id.polytropicRadioButton3);
                polytropicModeCooling = (RadioButton) itemView.findViewById(R.id.polytropicRadioButton4);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public HeaderViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * A single-row section for ECO, SMART and BOOST, which update() shows only when the mode is
     * neither OFF nor AUTO.
     */
    class PolytropicPowerModeRadioGroupSection extends Section {

        PolytropicHeatPumpActivity activity;
        String title;
        int index;

        public PolytropicPowerModeRadioGroupSection(PolytropicHeatPumpActivity mThisActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);
            this.activity = mThisActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PolytropicViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder rvh, int position) {
            PolytropicViewHolder viewHolder = (PolytropicViewHolder) rvh;

            if (index == 0) {

                viewHolder.polytropicRadioGroup.setOnCheckedChangeListener(null);

                // There is no OFF button here. update() hides this section while the mode is OFF,
                // and choosing mode OFF is what sets the power mode to OFF.
                switch (activity.currentPowerMode) {
                    case ECO:
                        viewHolder.ecoRadioButton.setChecked(true);
                        break;
                    case SMART:
                        viewHolder.smartRadioButton.setChecked(true);
                        break;
                    case BOOST:
                        viewHolder.boostRadioButton.setChecked(true);
                        break;
                }

                viewHolder.polytropicRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {

                        // The choice is stored on the activity before polytropicPowerModeDidChange
                        // builds the request from currentPowerMode; an unrecognized id keeps the
                        // previous power mode.
                        switch (i){
                            case R.id.speed1RadioButton:
                                activity.currentPowerMode = PolytropicPowerMode.ECO;
                                break;
                            case R.id.speed2RadioButton:
                                activity.currentPowerMode = PolytropicPowerMode.SMART;
                                break;
                            case R.id.speed3RadioButton:
                                activity.currentPowerMode = PolytropicPowerMode.BOOST;
                                break;
                        }
                        polytropicPowerModeDidChange();

                        if (recyclerViewAdapter != null) recyclerViewAdapter.update();
                    }
                });

                // The labels are fixed literals, not string resources.
                viewHolder.ecoRadioButton.setText("ECO");
                viewHolder.smartRadioButton.setText("SMART");
                viewHolder.boostRadioButton.setText("BOOST");

                viewHolder.ecoRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                viewHolder.smartRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                viewHolder.boostRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            }
        }

        /**
         * Writes only powerMode into the existing pending object and sends it; the mode is not
         * touched.
         */
        public void polytropicPowerModeDidChange()
        {
            JSONObject pendingIpxDataJson;
            if (device.outputs.get(0).getPendingIpxDataJson() != null) {
                pendingIpxDataJson = device.outputs.get(0).getPendingIpxDataJson();
            } else {
                pendingIpxDataJson = new JSONObject();
            }

            try {
                pendingIpxDataJson.put("powerMode", currentPowerMode.getValue());
                device.outputs.get(0).setPendingIpxDataJson(pendingIpxDataJson);
                updateIpxData(pendingIpxDataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        }

        class PolytropicViewHolder extends RecyclerView.ViewHolder{

            private final RadioGroup polytropicRadioGroup;
            private final RadioButton ecoRadioButton;
            private final RadioButton smartRadioButton;
            private final RadioButton boostRadioButton;

            public PolytropicViewHolder(View itemView) {
                super(itemView);
                polytropicRadioGroup = (RadioGroup) itemView.findViewById(R.id.speedRadioGroup);
                ecoRadioButton = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                smartRadioButton = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                boostRadioButton = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public HeaderViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * A single clickable row showing the setpoint; tapping it opens the edit dialog.
     */
    class PolytropicTemperatureSetpointSection extends Section {

        PolytropicHeatPumpActivity activity;
        String title;
        int index;

        public PolytropicTemperatureSetpointSection(PolytropicHeatPumpActivity mThisActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = mThisActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PolytropicViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder rvh, int position) {
            PolytropicViewHolder viewHolder = (PolytropicViewHolder) rvh;

            if (index == 0) {

                // Reads the temperatureSetpoint field, so the label changes only after
                // updateIpxData derives a new value and the adapter is notified. Example: a
                // setpoint of 27 reads as the localized label followed by ": 27 °".
                String temperatureTitle = activity.getString(R.string.temperatureSetpoint) + ": " + temperatureSetpoint + " °";
                viewHolder.polytropicImageView.setVisibility(View.GONE);
                viewHolder.polytropicTextView.setText(temperatureTitle);
                viewHolder.polytropicTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickChangeTemperatureSetPoint();
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class PolytropicViewHolder extends RecyclerView.ViewHolder{

            private final ImageView polytropicImageView;
            private final TextView polytropicTextView;
            private final ImageView ivAlert;

            public PolytropicViewHolder(View itemView) {
                super(itemView);
                polytropicImageView = (ImageView) itemView.findViewById(R.id.productImageView);
                polytropicTextView = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);

                // mutate() gives this view its own drawable state, so the gray filter does not
                // change other users of action_arrow.
                final Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                upArrow.mutate();
                upArrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(upArrow);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public HeaderViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * One row per parsed alarm under a header from R.string.alerts; tapping a row opens the
     * support URL.
     */
    class PolytropicAlarmsSection extends Section {

        PolytropicHeatPumpActivity activity;
        String title;
        int index;

        public PolytropicAlarmsSection(PolytropicHeatPumpActivity mThisActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.polytropic_alerts_listitem);
            this.activity = mThisActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                // The row count follows alarms at bind time, so setAlarms has to run before the
                // adapter reads it.
                return alarms.size();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PolytropicViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder rvh, int position) {
            PolytropicViewHolder viewHolder = (PolytropicViewHolder) rvh;

            if (index == 0) {

                // The icon comes from the alarm level, the date line from the date string and the
                // status text from the alarm type.
                viewHolder.ivProduct.setImageDrawable(alarms.get(position).getAlarmLevel().getIcon(getBaseContext()));
                long dateMillis = WFBLUtils.getDateMillis(alarms.get(position).getAlarmDate());
                // A result of 0 from getDateMillis is treated as an unreadable date, and the date
                // line is hidden for that row.
                if (dateMillis != 0) {
                    viewHolder.tvTitle.setText(WFBLUtils.getRepresentation(dateMillis));
                    viewHolder.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvTitle.setVisibility(View.GONE);
                }
                viewHolder.tvStatus.setText(alarms.get(position).getAlarmType().getStringRepresentation());

                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickGoToPolytropicSupport();
                    }
                });
            }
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
        }

        class PolytropicViewHolder extends RecyclerView.ViewHolder{

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PolytropicViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                final Drawable upArrow = ContextCompat.getDrawable(activity,R.drawable.action_arrow);
                upArrow.mutate();
                upArrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(upArrow);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public HeaderViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Shows a start-season boost row only when the connected pool has a pool pump program. The row
     * is disabled while that program's mode is off, and the footer explains which case applies.
     */
    class PolytropicHeatPumpStartSeasonBoost extends Section {

        PolytropicHeatPumpActivity activity;
        String title;
        int index;

        public PolytropicHeatPumpStartSeasonBoost(PolytropicHeatPumpActivity mThisActivity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = mThisActivity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (index == 0) {
                // Returning no row when there is no pool pump program also keeps
                // onBindItemViewHolder, which uses getPoolPumpProgram() without a null check, from
                // being reached in that case.
                if (getPoolPumpProgram() != null) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new PolytropicViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // With no pool pump program the footer is hidden. A program whose mode is off shows
            // the filtration-off message, and any other mode shows the boost description.
            boolean isProgramStopped = true;
            boolean poolPumpProgramAvailable = false;
            if (getPoolPumpProgram() != null) {
                poolPumpProgramAvailable = true;
                if (getPoolPumpProgram().mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
                    isProgramStopped = false;
                }
            }

            footerViewHolder.tvTitle.setText(isProgramStopped ? activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff) : activity.getString(R.string.featureBoostOnStartSeasonDescription));
            footerViewHolder.tvTitle.setVisibility(poolPumpProgramAvailable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder rvh, int position) {
            PolytropicViewHolder viewHolder = (PolytropicViewHolder) rvh;

            if (index == 0) {

                boolean isProgramStopped = false;

                if (getPoolPumpProgram().mode == PoolProgramming.PoolProgram.PoolProgramMode.off) {
                    isProgramStopped =  true;
                }

                viewHolder.textView.setText(activity.getString(R.string.boostOnStartSeason));

                // When the program is stopped, the click listener is removed and the text turns
                // gray. Otherwise the text is centered and uses the primary color, and a tap opens
                // the boost confirmation dialog.
                if (isProgramStopped) {
                    viewHolder.itemView.setOnClickListener(null);
                    viewHolder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                } else {
                    viewHolder.textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    viewHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickSendStartSeasonBoost();
                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        class PolytropicViewHolder extends RecyclerView.ViewHolder{

            private final ImageView polytropicImageView;
            private final TextView textView;
            private final ImageView ivAlert;

            public PolytropicViewHolder(View itemView) {
                super(itemView);
                polytropicImageView = (ImageView) itemView.findViewById(R.id.productImageView);
                textView = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);

                // Both image views are hidden when the holder is created, leaving only the
                // centered label.
                polytropicImageView.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);

                textView.setGravity(Gravity.CENTER);
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public HeaderViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder{

            private final TextView tvTitle;

            public FooterViewHolder(View headerView) {
                super(headerView);
                tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
                // Made visible when the holder is created; onBindFooterViewHolder then hides it
                // when no pool pump program exists.
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    /**
     * Value holder for one parsed alarm entry; the date is kept as the raw JSON string and
     * converted only when a row is bound.
     */
    public class PolytropicAlarm {
        private AlarmType alarmType;
        private AlarmLevel alarmLevel;
        private String alarmDate;

        public PolytropicAlarm(AlarmType alarmType, AlarmLevel alarmLevel, String alarmDate) {
            this.alarmType = alarmType;
            this.alarmLevel = alarmLevel;
            this.alarmDate = alarmDate;
        }

        public AlarmType getAlarmType() {
            return alarmType;
        }

        public void setAlarmType(AlarmType alarmType) {
            this.alarmType = alarmType;
        }

        public AlarmLevel getAlarmLevel() {
            return alarmLevel;
        }

        public void setAlarmLevel(AlarmLevel alarmLevel) {
            this.alarmLevel = alarmLevel;
        }

        public String getAlarmDate() {
            return alarmDate;
        }

        public void setAlarmDate(String alarmDate) {
            this.alarmDate = alarmDate;
        }
    }
}
