/*
 * Lets the user view and edit the pool pressure alert settings of one input, or of one
 * bus-connected sensor on it, taken from the device cache, and then send the cached product over
 * the network. onCreate picks that Input using the intent extras and builds a sectioned
 * RecyclerView with two InputSettingsSection instances: an alerts section of four rows and a
 * section holding a notifications switch. Switch toggles and dialog entries write straight into
 * the Input's pool pressure alerts JSON or its push notification flag, and updateUI rebinds every
 * row from those values. Only the Done label calls updateIJCModule; its two callbacks and the
 * product events received while resumed clear the busy state and show a check or cross popup.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.icu.text.DecimalFormat;
import android.icu.text.NumberFormat;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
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
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * device, mThisActivity, mEnteteTextView, isResumed, showBusy and the base updateUI are not
 * declared here, so they come from WFBLActivity.
 */
public class SensorAlertsSettingsActivity extends WFBLActivity {

    /**
     * Static, so every instance of this activity shares it; onCreate sets it from the intent,
     * defaulting to 0 when the extra is absent.
     */
    protected static int inputIndex;
    private TextView mOptionTextView;
    private RecyclerView recyclerView;
    private InputRecyclerViewAdapter recyclerViewAdapter;
    /**
     * The Input that every row, listener and dialog reads and writes; set once in onCreate before
     * the adapter is built, and sections reach it through their activity field.
     */
    private Input currentInputCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensor_alerts_settings_activity);
        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.sensorAlerts);
        // Used only for bus-connected sensor devices, to pick a sensor out of the input's sensor
        // list.
        int sensorIndex = 0;
        // With no extras the screen is finished; otherwise both indices come from the intent, each
        // falling back to 0 when its key is missing.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
        } else {
            inputIndex = getIntent().getIntExtra("inputIndex", 0);
            sensorIndex = getIntent().getIntExtra("sensorIndex", 0);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // For a bus-connected sensor device the edited Input is sensor sensorIndex of input
        // inputIndex, otherwise input inputIndex itself, so both indices must be in range for the
        // cached product.
        Product productcache = DataManager.getInstance().getDeviceCache(device);
        if (device.usesBusConnectedSensor()) {
            currentInputCopy = productcache.inputsData.mInputs[inputIndex].getSensors().get(sensorIndex);
        } else currentInputCopy = productcache.inputsData.mInputs[inputIndex];
        recyclerView = findViewById(R.id.recyclerAlertView);
        // The adapter adds its two sections in its constructor, and those sections read
        // currentInputCopy when they bind, so it must already be set at this point.
        recyclerViewAdapter = new InputRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The divider decoration reads its orientation from the layout manager, so
        // setLayoutManager has to run first.
        recyclerView.addItemDecoration(new DividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // no divider offset for items of section view type 1
                if (recyclerViewAdapter.getSectionItemViewType(parent.getChildAdapterPosition(view)) == 1) {
                    return;
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
        // The toolbar's option label becomes the Done action that sends the edited settings.
        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickValidate();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebinds all rows, so the list shows the current JSON values.
        updateUI();
    }
    /**
     * Calls the base refresh and then rebinds every row; the dialog's confirm button, the network
     * callbacks and event handling all end here.
     */
    protected void updateUI() {
        super.updateUI();
        recyclerViewAdapter.notifyDataSetChanged();
    }
    /**
     * Shows the busy state and sends the cached product for this device; the first Runnable shows
     * a check popup, the second a cross popup with the no-internet message, and both clear busy
     * and refresh.
     */
    private void onClickValidate() {
        showBusy(true);
        NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity,"");
                updateUI();
            }
        }, new Runnable() {
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity,getString(R.string.errorInternetNotAvailable));
                updateUI();
            }
        });
    }
    /**
     * One section of the list, chosen by index: index 0 holds the four alert rows, index 1 the
     * notifications row, and any other index has no rows. It keeps the activity to reach
     * currentInputCopy and to open the value dialog.
     */
    static class InputSettingsSection extends Section {
        String title;
        int index;
        SensorAlertsSettingsActivity activity;

        /**
         * Per-binding callbacks that the holder's fixed listeners forward to; onBindItemViewHolder
         * replaces it each time, so the callbacks capture the row's current position.
         */
        public interface ItemViewHolderListener {
            void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked);
            void onItemValueViewClick(View v);
        }

        public InputSettingsSection(SensorAlertsSettingsActivity activity, String title,int index) {
            // Layouts for the header, the footer and each item row, in that order.
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.sensor_input_setting_item);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Every row uses the same item layout, so a single view type 0 is enough.
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Row count per section: for example index 0 gives positions 0 to 3 and index 1 gives
            // only position 0.
            switch (index) {
                case 0: return 4;
                case 1: return 1;
                default: return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputSettingViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final InputSettingViewHolder itemHolder = (InputSettingViewHolder) viewHolder;
            // Shows at most two decimals and drops trailing zeros, so 1.50 becomes "1.5", 2.0
            // becomes "2" and 1.456 becomes "1.46".
            DecimalFormat df = new DecimalFormat("#.##");
            switch (index) {
                case 0:
                    switch (position) {
                        case 0:
                            itemHolder.itemTitleTextView.setText(R.string.filterCloggedMargin);
                            // itemListener is cleared before setChecked, and the holder's forwarding
                            // listener put back in place of any direct one row 3 left, so nothing
                            // is written while the stored state is shown. Otherwise binding would
                            // write into the alert JSON through the listener an earlier row left on
                            // this recycled holder.
                            itemHolder.itemListener = null;
                            itemHolder.itemSwitch.setOnCheckedChangeListener(itemHolder.itemSwitchListener);
                            itemHolder.itemValueLabel.setText("Bar");
                            itemHolder.itemTitleView.setClickable(false);
                            // optDouble without a default gives NaN when the key is absent or not
                            // a number; the stored relative margin is turned into the displayed
                            // pressure, and NaN shows as empty text.
                            double relativePressure = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterCloggedMargin");
                            double absPressure = activity.currentInputCopy.nominalPressureRelativeToAtmospheric(relativePressure);
                            String str = Double.isNaN(relativePressure) ? "" : df.format(absPressure);
                            // optBoolean gives false for a missing key, and the switch state then
                            // decides whether the value and separator are shown.
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optBoolean("activeFilterCloggedAlert"));
                            itemHolder.itemValueView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemSeparatorView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemValuetextView.setText(str);
                            break;
                        case 1:
                            itemHolder.itemTitleTextView.setText(R.string.filterPreCloggedMargin);
                            itemHolder.itemListener = null;
                            itemHolder.itemSwitch.setOnCheckedChangeListener(itemHolder.itemSwitchListener);
                            itemHolder.itemValueLabel.setText("Bar");
                            itemHolder.itemTitleView.setClickable(false);
                            // Same as row 0, for the pre-clogged margin and its own active flag.
                            relativePressure = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterPreCloggedMargin");
                            absPressure = activity.currentInputCopy.nominalPressureRelativeToAtmospheric(relativePressure);
                            str = Double.isNaN(relativePressure) ? "" : df.format(absPressure);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optBoolean("activeFilterPreCloggedAlert"));
                            itemHolder.itemValueView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemSeparatorView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemValuetextView.setText(str);
                            break;
                        case 2:
                            itemHolder.itemTitleTextView.setText(R.string.thresholdPercentageWaterLevelLow);
                            itemHolder.itemListener = null;
                            itemHolder.itemSwitch.setOnCheckedChangeListener(itemHolder.itemSwitchListener);
                            itemHolder.itemValueLabel.setText("Bar");
                            itemHolder.itemTitleView.setClickable(false);
                            // This row stores a percentage, which lowWaterLevelPressureThreshold
                            // turns into the pressure that is shown.
                            double percentage = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("thresholdPercentageWaterLevelLow");
                            double waterLevelPressureThreshold = activity.currentInputCopy.lowWaterLevelPressureThreshold(percentage);
                            str = Double.isNaN(percentage) ? "" : df.format(waterLevelPressureThreshold);

                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optBoolean("activeWaterLevelLowAlert"));
                            itemHolder.itemValueView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemSeparatorView.setVisibility(itemHolder.itemSwitch.isChecked() ? View.VISIBLE : View.GONE);
                            itemHolder.itemValuetextView.setText(str);
                            break;
                        case 3:
                            itemHolder.itemTitleTextView.setText(R.string.activeSuctionValveClosedAlert);
                            // The suction valve row is only a switch, so its value and separator
                            // are always hidden.
                            itemHolder.itemValueView.setVisibility(View.GONE);
                            itemHolder.itemSeparatorView.setVisibility(View.GONE);
                            // Removing the listener first keeps setChecked from firing the one an
                            // earlier row left on this recycled holder.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            try {
                                // getBoolean throws for an absent or non-boolean key: the alert
                                // was never set, so the switch shows it off.
                                itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getPoolPressureAlertsVariablesJson().getBoolean("activeSuctionValveClosedAlert"));
                            } catch (JSONException ignored) { itemHolder.itemSwitch.setChecked(false); }

                            // A direct listener replaces the forwarding one here. When a holder is
                            // later rebound as row 0, 1 or 2, those rows put itemSwitchListener
                            // back.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // The switch already has this state, so the call changes
                                    // nothing and does not fire the listener again.
                                    itemHolder.itemSwitch.setChecked(isChecked);
                                    try {
                                        activity.currentInputCopy.getPoolPressureAlertsVariablesJson().put("activeSuctionValveClosedAlert", isChecked);
                                    } catch (JSONException ignored) {
                                    }
                                }
                            });
                    }
                    break;
                case 1:
                    switch (position) {
                        case 0:
                            // The notifications row reads and writes the Input's push notification
                            // flag instead of the alert JSON.
                            itemHolder.itemTitleTextView.setText(R.string.notifications);
                            // Cleared before setChecked so showing the stored flag fires no
                            // listener left by an earlier row on this recycled holder.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(null);
                            itemHolder.itemSwitch.setChecked(activity.currentInputCopy.getPushNotificationAlert());
                            // Like row 3, a direct listener; a toggle is kept on the Input until
                            // Done sends it.
                            itemHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    itemHolder.itemSwitch.setChecked(isChecked);
                                    activity.currentInputCopy.setPushNotification(isChecked);
                                }
                            });
                            // Only a switch, so no value or separator.
                            itemHolder.itemValueView.setVisibility(View.GONE);
                            itemHolder.itemSeparatorView.setVisibility(View.GONE);
                            break;
                    }
                    break;
            }

            // Set only after the switch shows the stored state, so binding never writes back
            // through it. It is set for every row, but only rows 0 to 2 forward switch changes to
            // it; the value click forwards for any row.
            itemHolder.itemListener = new ItemViewHolderListener() {
                @Override
                public void onItemSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling shows or hides the value and separator to match the new state.
                    itemHolder.itemSwitch.setChecked(isChecked);
                    itemHolder.itemValueView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    itemHolder.itemSeparatorView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    switch (index) {
                        case 0:
                            switch (position) {
                                case 0:
                                    // When no margin is stored yet, 0.5 is used for the label
                                    // only: 0.5 goes through nominalPressureRelativeToAtmospheric
                                    // and is shown, but only the active flag is written to the
                                    // JSON.
                                    double relativePressure = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterCloggedMargin", 0.5);
                                    double absPressure = InputSettingsSection.this.activity.currentInputCopy.nominalPressureRelativeToAtmospheric(relativePressure);
                                    // Double.toString shows the full precision, unlike the "#.##"
                                    // format used at bind, until the next rebind.
                                    itemHolder.itemValuetextView.setText(Double.toString(absPressure));
                                    try {
                                        activity.currentInputCopy.getPoolPressureAlertsVariablesJson().put("activeFilterCloggedAlert", isChecked);
                                    } catch (JSONException ignored) {
                                    }
                                    break;
                                case 1:
                                    // The pre-clogged row falls back to 0.3 when no margin is
                                    // stored.
                                    relativePressure = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterPreCloggedMargin", 0.3);
                                    absPressure = InputSettingsSection.this.activity.currentInputCopy.nominalPressureRelativeToAtmospheric(relativePressure);
                                    itemHolder.itemValuetextView.setText(Double.toString(absPressure));
                                    try {
                                        activity.currentInputCopy.getPoolPressureAlertsVariablesJson().put("activeFilterPreCloggedAlert", isChecked);
                                    } catch (JSONException ignored) {
                                    }
                                    break;
                                case 2:
                                    // The water level row falls back to a 0.5 percentage when none
                                    // is stored.
                                    double percentage = activity.currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("thresholdPercentageWaterLevelLow", 0.5);
                                    double waterLevelPressureThreshold = InputSettingsSection.this.activity.currentInputCopy.lowWaterLevelPressureThreshold(percentage);
                                    itemHolder.itemValuetextView.setText(Double.toString(waterLevelPressureThreshold));
                                    try {
                                        activity.currentInputCopy.getPoolPressureAlertsVariablesJson().put("activeWaterLevelLowAlert", isChecked);
                                    } catch (JSONException ignored) {
                                    }
                            }
                            break;
                    }
                }

                @Override
                public void onItemValueViewClick(View v) { activity.onClickOpenAlertDialog(v,position); }
            };
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;
            // Section 0 shows the alerts title, section 1 an empty title.
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

         }

        /**
         * Row views are looked up once. Both listeners are set once in the constructor and forward
         * to itemListener, so rebinding only swaps itemListener.
         */
        class InputSettingViewHolder extends RecyclerView.ViewHolder {
            private final View itemRootView;
            private final View itemTitleView;
            private final TextView itemTitleTextView;
            private final Switch itemSwitch;
            private final View itemValueView;
            private final TextView itemValuetextView;
            private final TextView itemValueLabel;
            private final View itemSeparatorView;
            /**
             * Replaced by every bind; null mutes the forwarding listeners.
             */
            private ItemViewHolderListener itemListener;
            private final CompoundButton.OnCheckedChangeListener itemSwitchListener;

            public InputSettingViewHolder(View view) {
                super(view);
                itemRootView =  view.findViewById(R.id.itemContainer);
                itemTitleView = view.findViewById(R.id.itemTitleView);
                itemTitleTextView = (TextView) view.findViewById(R.id.itemTitle);
                itemSwitch = (Switch)view.findViewById(R.id.itemSwitch);
                itemValueView =  view.findViewById(R.id.itemValueView);
                itemValuetextView = (TextView) view.findViewById(R.id.itemValueTextView);
                itemValueLabel = (TextView) view.findViewById(R.id.itemValueLabel);
                itemSeparatorView =  view.findViewById(R.id.separator);
                // Forwards to whatever itemListener the current binding set. The null check lets
                // binding mute it. Rows 0 to 2 put it back when they bind.
                itemSwitchListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (itemListener != null) {
                            itemListener.onItemSwitchCheckedChanged(buttonView, isChecked);
                        }
                    }
                };
                itemSwitch.setOnCheckedChangeListener(itemSwitchListener);
                // Value taps forward the same way, and nothing happens while itemListener is null.
                itemValueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            itemListener.onItemValueViewClick(view);
                        }
                    }
                });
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
     * Holds the two sections under the keys "0" and "1", in display order.
     */
    private class InputRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        private Product product;
        public InputRecyclerViewAdapter(Product product) {
            this.product=product;

            // The cast needs mThisActivity to be this activity, since the sections call its
            // private members.
            addSection(String.valueOf(0), new InputSettingsSection((SensorAlertsSettingsActivity) mThisActivity,getString(R.string.alerts),0));
            addSection(String.valueOf(1), new InputSettingsSection((SensorAlertsSettingsActivity) mThisActivity,"",1));
        }
    }
    /**
     * Opens a numeric input dialog for alert row 0, 1 or 2. The field is prefilled from the stored
     * value, converted to a displayed pressure and then to the user's unit system. On confirm the
     * entry is converted back into the stored form and written into the alert JSON.
     */
    private void onClickOpenAlertDialog(View view, int position) {
        String title = "";
        // Template with two %s slots for the minimum and maximum: each margin row fills "0" and
        // "2.5", and the water level row fills "0" and "1".
        String hint = getString(R.string.compactMinimum)+": %s ➜ "+getString(R.string.compactMaximum)+": %s Bar";
        // A throwaway LinearLayout parent with attach false gives the layout its parameters
        // without adding it to any view.
        View viewInflated = mThisActivity.getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText editText = (EditText) viewInflated.findViewById(R.id.editText);
        double rawValue, convertedValue;
        switch (position) {
            case 0:
                rawValue= currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterCloggedMargin");
                // A missing value leaves the field empty so the hint shows; otherwise the relative
                // margin becomes a pressure, is converted to the unit system and is formatted to
                // two decimals.
                if (!Double.isNaN(rawValue)) {
                    convertedValue = currentInputCopy.nominalPressureRelativeToAtmospheric(rawValue);
                    DecimalFormat df = new DecimalFormat("#.##");
                    editText.setText(df.format(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(convertedValue)));
                }
                editText.setHint(String.format(hint, "0", "2.5"));
                title = getString(R.string.filterCloggedMargin);
                break;
            case 1:
                rawValue= currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("filterPreCloggedMargin");
                if (!Double.isNaN(rawValue)) {
                    convertedValue = currentInputCopy.nominalPressureRelativeToAtmospheric(rawValue);
                    DecimalFormat df = new DecimalFormat("#.##");
                    editText.setText(df.format(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(convertedValue)));
                }
                editText.setHint(String.format(hint, "0", "2.5"));
                title = getString(R.string.filterPreCloggedMargin);
                break;
            case 2:
                // The water level prefill converts the stored percentage into a pressure threshold
                // before the unit conversion.
                rawValue= currentInputCopy.getPoolPressureAlertsVariablesJson().optDouble("thresholdPercentageWaterLevelLow");
                if (!Double.isNaN(rawValue)) {
                    convertedValue = currentInputCopy.lowWaterLevelPressureThreshold(rawValue);
                    DecimalFormat df = new DecimalFormat("#.##");
                    editText.setText(df.format(currentInputCopy.getUnitType().applyUnitSystemConversionIfNeeded(convertedValue)));
                }
                editText.setHint(String.format(hint, "0", "1"));
                title = getString(R.string.thresholdPercentageWaterLevelLow);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(title);
        editText.setFocusable(true);
        // Inputs drawn as a line chart accept signed decimals; all others accept only unsigned
        // decimals.
        if (currentInputCopy.getType().getChartType() == Input.ChartType.lineChart) {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        } else {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        }
        builder.setView(viewInflated);
        // Puts the cursor after any prefilled text.
        editText.setSelection(editText.length());
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog forces the keyboard visible, so both buttons hide it before
                // dismissing.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
                double value;
                try {
                    // The first try needs a dot decimal that new Double accepts, then formats it
                    // with the locale to two decimals and parses it back, which rounds it: "1.236"
                    // becomes 1.24. If new Double rejects the text, for example "1,5", the locale
                    // parser reads it directly without that rounding.
                    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                    nf.setMaximumFractionDigits(2);
                    value = nf.parse(nf.format(new Double(editText.getText().toString()))).doubleValue();
                } catch (Exception ex) {
                    try {
                        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                        nf.setMaximumFractionDigits(2);
                        value = nf.parse(editText.getText().toString()).doubleValue();
                    } catch (Exception ex2) {
                        // Empty text, or text neither parser accepts, keeps the stored value.
                        return;
                    }
                }
                // The prefill applied the unit system conversion last, so it is reverted first.
                value = currentInputCopy.getUnitType().revertUnitSystemConversionIfNeeded(value);
                // Margins go back to the stored relative form through reverseComputedThreshold,
                // and the water level goes back to a percentage through
                // lowWaterLevelPercentageThreshold. The switch flags are left unchanged.
                switch (position) {
                    case 0:
                        try {
                            double negative = currentInputCopy.reverseComputedThreshold(value);
                            currentInputCopy.getPoolPressureAlertsVariablesJson().put("filterCloggedMargin", negative);
                        } catch (JSONException ignored) {
                        }
                        break;
                    case 1:
                        try {
                            double negative = currentInputCopy.reverseComputedThreshold(value);
                            currentInputCopy.getPoolPressureAlertsVariablesJson().put("filterPreCloggedMargin", negative);
                        } catch (JSONException ignored) {
                        }
                        break;
                    case 2:
                        try {
                            double percentage = currentInputCopy.lowWaterLevelPercentageThreshold(value);
                            currentInputCopy.getPoolPressureAlertsVariablesJson().put("thresholdPercentageWaterLevelLow",percentage);
                        } catch (JSONException ignored) {
                        }
                        break;
                }

                // Rebinds so the row shows the new value at once.
                updateUI();
            }
        });
        // The dialog's buttons exist only after show, so getButton must come after this call.
        AlertDialog dialog = builder.show();
        // Opens the keyboard together with the dialog.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.primary));
    }

    //region Event
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent ev) {
        // Events are handled only while this screen is resumed and only when they concern this
        // device.
        if (isResumed) {
            if (ev.product != null && ev.product.equals(device)) {
                switch (ev.type) {
                    case ProductEvent.ERROR_COM:
                        // On a communication error, a failure sound plays, busy is cleared and
                        // rows are refreshed.
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        updateUI();
                        break;
                    case ProductEvent.DEVICE_WRITTEN:
                        // Once the device reports it was written, the sent data are reported over
                        // the network, with the same check or cross popups as Done.
                        NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, new Runnable() {
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCheck(mThisActivity,"");
                                updateUI();
                            }
                        }, new Runnable() {
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity,mThisActivity.getString(R.string.errorInternetNotAvailable));
                                updateUI();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion
}
