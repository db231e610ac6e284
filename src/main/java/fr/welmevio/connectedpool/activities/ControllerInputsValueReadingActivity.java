/*
 * Shows one button per controller input plus a start/stop pre-feed button, and displays the last
 * value read from the selected input in a large text view. Pre-feed runs as a chain. startPrefeed
 * or stopPrefeed sends a command for the input at inputIndex, and each DEVICE_UPDATED event that
 * reports the pre-feed state advances inputIndex and sends the next command until every input has
 * been handled. Each input's CountDown, fed by the delay in that event, sets its button's label
 * and enabled state. Tapping an input stores selectedInputIndex and requests a reading, which
 * updateValue shows once a DEVICE_UPDATED event without pre-feed data sets hasBeenRead.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerInputsValueReadingActivity extends WFBLActivity {

    private RecyclerView recyclerView;
    private CurvesView curvesView;

    private Handler readHandler;

    /**
     * inputIndex is the position of the next input in the pre-feed chain, running from 0 up to
     * getNbIn(). selectedInputIndex is the input whose reading is requested and shown.
     */
    private int inputIndex, selectedInputIndex;
    /**
     * Holds one CountDown per input, indexed like the device inputs. Its countDown field is 0
     * before pre-feed, the remaining milliseconds while waiting, and -1 once the input is ready,
     * which enables that input's button.
     */
    private ArrayList<CountDown> countDownList;

    private TextView bigValueTextView;

    private SensorsValuesRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_inputs_value_reading_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        inputIndex = 0;

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // This check runs before anything reads device.manufacturerData, which the countdown list
        // and the sections' row counts depend on.
        if(device == null) {
            finish();
            return;
        }

        // The list is sized once from getNbIn(), so section 1 positions and the input indexes
        // carried by events are used directly as list indexes.
        countDownList = new ArrayList<>();
        for(int i = 0; i < device.manufacturerData.getNbIn(); i++) {
            CountDown countDown = new CountDown();
            countDownList.add(countDown);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensorsReading));
        bigValueTextView = findViewById(R.id.bigValueTextView);

        // Leaving through the toolbar first sends the stop command for the input at the current
        // inputIndex, or clears the busy and read state if the chain is already past the last
        // input. It then resets the chain and timers before going back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerInputsValueReadingActivity.this.stopPrefeed();
                ControllerInputsValueReadingActivity.this.cancelPrefeed();
                ControllerInputsValueReadingActivity.this.onBackPressed();
            }
        });

        // init recycler view
        recyclerView = findViewById(R.id.recyclerView);

        // set up the RecyclerView
        recyclerViewAdapter = new SensorsValuesRecyclerViewAdapter((ControllerInputsValueReadingActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh Handler is created on each resume. onPause removes its pending callbacks and
        // drops it.
        readHandler = new Handler();

        updateUI();

        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;

        // cancelPrefeed runs first, so stopPrefeed addresses input 0. With no inputs at all, it
        // only clears the busy state and the shown value.
        cancelPrefeed();
        stopPrefeed();

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if(recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        updateValue();
    }


    /**
     * The dialog cannot be cancelled, and its only button just closes it. The button is tinted
     * after show() because getButton only returns it once the dialog has been created.
     */
    private void showProbeUnpluggedPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.calibrationErrorProbeUnpluggedTitle));
        builder.setMessage(getString(R.string.calibrationErrorProbeUnpluggedDescription));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.show();
        Button positiveButton = (dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Shows the selected input's calculated value with three decimals followed by its unit, e.g.
     * 7.2 becomes 7.200 plus the unit text, with the decimal separator taken from the default
     * locale. A pressure sensor whose raw value is 0 opens the unplugged-probe dialog instead.
     * Before any reading has arrived, the text is empty.
     */
    private void updateValue() {
        if(hasBeenRead) {
            Input input = device.inputsData.mInputs[selectedInputIndex];
            // The value is narrowed to float before the marker check. Integer.MAX_VALUE is widened
            // to float in the comparison, so a calculated value equal to it still matches after
            // the cast.
            float value = (float)input.getCalculatedCurrentValue();
            String unitType = input.getUnitType().toString();

            if(input.getType() == Input.SensorType.pressureSensor && input.getCurrentRawValue() == 0) {
                showProbeUnpluggedPopup();
            } else if (value == Integer.MAX_VALUE) {
                // invalid measure marker
                bigValueTextView.setText("--" + unitType);
            } else {
                bigValueTextView.setText (String.format("%.3f", value) + unitType);
            }
        } else {
            bigValueTextView.setText ("");
        }
    }

    /**
     * Resets the chain to input 0 and stops every input's timer. Each countdown goes back to 0, so
     * its button shows no time and is disabled.
     */
    private void cancelPrefeed() {
        inputIndex = 0;
        for (CountDown count : countDownList) {
            count.clear();
        }
    }

    /**
     * Shows a progress indicator and requests a reading of selectedInputIndex. onProductEvent
     * treats a DEVICE_UPDATED event without pre-feed data as the reading and displays it.
     */
    private void readSensorValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.readSensorValue(selectedInputIndex);
    }

    /**
     * Sends the start command for the input at inputIndex. Once inputIndex reaches getNbIn() the
     * chain is over, so the busy state clears and the shown value is blanked. With three inputs,
     * calls at indexes 0, 1 and 2 send commands and the call at 3 ends the chain.
     */
    private void startPrefeed() {
        if(inputIndex < device.manufacturerData.getNbIn()) {
            device.sensorPreFeed(inputIndex, true);
        } else {
            showBusy(false);
            hasBeenRead = false;
            updateUI();
        }
    }

    /**
     * Works like startPrefeed but sends the stop command, and ends the same way once every input
     * has been handled.
     */
    private void stopPrefeed() {
        if(inputIndex < device.manufacturerData.getNbIn()) {
            device.sensorPreFeed(inputIndex, false);
        } else {
            showBusy(false);
            hasBeenRead = false;
            updateUI();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent event) {
        // Events are ignored while the activity is not resumed and when they concern another
        // product.
        if(!isResumed)
            return;

        if (event.product == null
                || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            // On a communication failure the BLE link is closed and the list is redrawn. Bluetooth
            // activation is requested only when Bluetooth LE is not running.
            case ProductEvent.ERROR_COM: {
                SoundPlayer.getInstance().playSound(false);
                BleManager.getInstance().endConnection();
                showBusy(false);
                if(!App.getInstance().isBluetoothLEStarted()) {
                    askBTActivation();
                }
                recyclerViewAdapter.update();
                break;
            }
            case ProductEvent.DEVICE_UPDATED: {
                // Events carrying sensorPreFeedStarted answer a start or stop command of the
                // chain. Any other DEVICE_UPDATED is taken as a sensor reading.
                if(event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                    if(event.body.getBoolean("sensorPreFeedStarted", false)) {
                        // The input whose countdown starts is taken from the event body, not from
                        // inputIndex.
                        int input_index = event.body.getInt("inputIndex", 0);
                        Log.d("inputIndex --> ", String.valueOf(inputIndex));
                        // The delay arrives in seconds. For example, 90 becomes 90000 ms, which
                        // the section shows as (01:30) until the timer finishes and sets the
                        // countdown to -1.
                        int delay = event.body.getInt("sensorPreFeedDelay", 0) * 1000;
                        if(delay > 0) {
                            countDownList.get(input_index).launchCountDown(delay, new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewAdapter.update();
                                }
                            });
                        } else {
                            // No delay means the input is ready at once, and -1 enables its
                            // button.
                            countDownList.get(input_index).countDown = -1;
                            recyclerViewAdapter.update();
                        }

                        // Advancing and sending the next command only here keeps a single command
                        // in flight. The next input is addressed only after the device has
                        // answered for the current one.
                        inputIndex++;
                        startPrefeed();
                    } else {
                        // The stop chain advances the same way, one input per answer.
                        inputIndex++;
                        stopPrefeed();
                    }
                } else {
                    // hasBeenRead stays true until a chain ends, so updateValue keeps showing the
                    // latest value of selectedInputIndex.
                    showBusy(false);
                    hasBeenRead = true;
                    updateUI();
                }
                break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(final BluetoothEvent e) {
        // The base handler runs before the resume and product filters, so it sees every Bluetooth
        // event.
        super.onBluetoothEvent(e);

        if(!isResumed)
            return;

        if (e.product == null
                || !e.product.equals(device)) {
            return;
        }

        switch (e.type) {
            // Scan events only redraw the list; all other types are ignored here.
            case BluetoothEvent.BLUETOOTH_SCAN: {
                if(recyclerViewAdapter != null) {
                    recyclerViewAdapter.update();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * There are two sections: section 0 holds the single pre-feed toggle, and section 1 holds one
     * button per input.
     */
    private class SensorsValuesRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public SensorsValuesRecyclerViewAdapter(ControllerInputsValueReadingActivity activity) {
            addSection(String.valueOf(0), new SensorsSection(activity, "", 0));
            addSection(String.valueOf(1), new SensorsSection(activity, "", 1));
        }

        /**
         * Refreshes through the activity's field, which refers to this adapter once onCreate has
         * assigned it.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The section number decides the row count and how rows are bound. prefeedIsStarted records
     * the toggle state of section 0's button.
     */
    static class SensorsSection extends Section {
        ControllerInputsValueReadingActivity activity;
        String title;
        int section;
        boolean prefeedIsStarted = false;

        /**
         * Create a Section object as needed by the adapter
         *
         * @param title Title of the section header
         */
        public SensorsSection(ControllerInputsValueReadingActivity activity, String title, int section) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.title = title;
            this.section = section;
        }

        /**
         * Section 0 has one row, section 1 has one row per input, and any other number has none.
         */
        @Override
        public int getContentItemsTotal() {
            switch (section) {
                case 0:
                    return 1;
                case 1:
                    return activity.device.manufacturerData.getNbIn();
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new ControllerInputsValueReadingActivity.SensorsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            ControllerInputsValueReadingActivity.SensorsSection.HeaderViewHolder headerViewHolder = (ControllerInputsValueReadingActivity.SensorsSection.HeaderViewHolder) holder;
            // set-up header's view
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ControllerInputsValueReadingActivity.SensorsSection.ControllerInformationViewHolder(view);
        }

        /**
         * Formats milliseconds as minutes:seconds without folding into hours, and drops leftover
         * milliseconds. For example, 3725000 ms gives 3725 s, which is 62 min and 5 s, shown as
         * 62:05.
         */
        private String convertToStringHours(long time) {
            long totalSeconds = time / 1000;
            int minutes = (int) (totalSeconds / 60);
            int seconds = (int) (totalSeconds % 60);

            return String.format("%02d:%02d", minutes, seconds);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ControllerInformationViewHolder itemHolder = (ControllerInformationViewHolder) holder;

            // Every bind hides the busy indicator, so each list refresh, including each countdown
            // tick, clears it.
            activity.showBusy(false);
            // Section 0 reads input 0's countdown here when there is one, but then overrides the enabled state.
            long countDown = position < activity.countDownList.size() ? activity.countDownList.get(position).countDown : 0;
            // default values
            String text = "";
            // Only a running countdown adds its remaining time to the label. The button is enabled
            // only when the countdown is -1, meaning the input is ready.
            String countdownString = countDown > 0 ? (" (" + convertToStringHours(countDown) + ")") : "";
            itemHolder.button.setEnabled(countDown == -1);
            // pre-feed button (calibration)

            switch (section) {
                case 0:
                    // The toggle is always enabled, whatever the countdown at position 0.
                    itemHolder.button.setEnabled(true);
                    text = activity.getString(prefeedIsStarted ? R.string.stopPrefeed : R.string.startPrefeed);

                    itemHolder.button.setText(text);
                    itemHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each press first resets the chain with cancelPrefeed, so commands
                            // start from input 0 and no old timer keeps running.
                            if (!prefeedIsStarted) {
                                itemHolder.button.setText(activity.getString(R.string.stopPrefeed));
                                activity.showBusy(true);
                                prefeedIsStarted = true;
                                activity.cancelPrefeed();
                                activity.startPrefeed();
                            } else {
                                itemHolder.button.setText(activity.getString(R.string.startPrefeed));
                                activity.showBusy(true);
                                prefeedIsStarted = false;
                                activity.cancelPrefeed();
                                activity.stopPrefeed();
                            }
                        }
                    });
                    break;

                case 1:
                    // sensors
                    switch (activity.device.manufacturerData.getType()) {
                        // Type 148 and MTYPE_LRPS_WAN share fixed labels for the first three
                        // inputs; other positions on these types keep an empty label.
                        case 148:
                        case CtesWFBL.MTYPE_LRPS_WAN: {
                            switch (position) {
                                case 0:
                                    text = activity.getString(R.string.compactWaterTemperature);
                                    break;

                                case 1:
                                    text = activity.getString(R.string.pH);
                                    break;

                                case 2:
                                    text = activity.getString(R.string.chlorine);
                                    break;
                            }
                            break;
                        }

                        default: {
                            // Otherwise a pressure sensor gets the absolute pressure label. Any
                            // other input falls back from its own name, to its equipment type
                            // label, to its sensor type.
                            if(activity.device.inputsData.mInputs[position].getType() == Input.SensorType.pressureSensor) {
                                text = activity.getString(R.string.absolutePressure);
                            } else {
                                Input input = activity.device.inputsData.mInputs[position];
                                if(!input.getName().isEmpty()) {
                                    text = input.getName();
                                } else if(input.metadata.equipmentType != InputMetaData.EquipmentType.undefined) {
                                    text = activity.getString(input.metadata.equipmentType.getLabel());
                                } else {
                                    text = input.getType().toString();
                                }
                            }
                        }
                    }

                    itemHolder.button.setText(text + countdownString);
                    itemHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position inside section 1 is the input index, so it is stored
                            // for both the read request and updateValue.
                            activity.selectedInputIndex = position;
                            activity.readSensorValue();
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // by default, all sections have the same item layouts
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {
            private final Button button;

            public ControllerInformationViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.button);
                // Buttons start disabled; onBindItemViewHolder then sets the real state.
                button.setEnabled(false);
            }
        }
    }
}
