package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one program of the pool controller, chosen by programIndex. Edits go into the program
 * held in the DataManager device cache for that controller, and the mode selector and list are
 * rebuilt from that cache on every updateUI.
 */
public class PoolProgramActivity extends WFBLActivity {

    private int programIndex;
    private FloatingActionButton mSendButton;
    private CurvesView curvesView;

    private RadioGroup onOffAutoRadioGroup;
    private RadioButton onButton, offButton, progButton, autoButton;

    private CardView offOnAutoRadioGroupWrapper;
    private PoolProgramRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private Boolean colorChangeCommand = false;

    private ImageView imageView;

    // Receives the selected backwash reminder interval and saves it with a reminder date reset to today's midnight
    protected Handler mBackwashReminderDurationSelectionHandler = new Handler(msg -> {
        // Only messages with this code carry an interval. Any other message skips straight to the
        // refresh at the end of the handler.
        if (msg.what == 319339) {
            Bundle bundle = msg.getData();
            int reminderInterval = bundle.getInt("backwash_reminder_interval_duration");

            // The reminder date is today at 00:00:00.000 local time, so the new interval counts
            // from the start of the current day.
            final Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            showBusy(true);
            // The change is made on a clone, so connectedPool only takes the new reminder once the
            // server accepts it. On failure, connectedPool keeps its previous values.
            final ConnectedPool localPoolCache = connectedPool.clone();
            localPoolCache.getBackwashReminder().setFrequency(reminderInterval);
            localPoolCache.getBackwashReminder().setLastReminderDate(WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));

            Networking.updateConnectedPool(localPoolCache, new Runnable() {
                @Override
                public void run() {
                    // The success callback copies the accepted fields back and then redraws.
                    localPoolCache.copyFieldsTo(connectedPool);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }

        // This runs for every message, before the network reply arrives, so the screen shows the
        // old reminder until the success callback refreshes it.
        updateUI();
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pool_program_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // A saved state wins over the launching intent. With neither, programIndex stays 0.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        device = connectedPool.getPoolController();

        // Everything below reads through device, so the screen closes instead of building without
        // a controller.
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        String name = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mName;

        // An empty stored name falls back to the program's default name.
        if (name.isEmpty()) {
            name = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].getDefaultName();
        }

        mEnteteTextView.setText(name);

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoolProgramActivity.this.onClickTransmit(v);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        onOffAutoRadioGroup = findViewById(R.id.offOnAutoRadioGroup);
        onButton = findViewById(R.id.onRadioButton);
        offButton = findViewById(R.id.offRadioButton);
        progButton = findViewById(R.id.progRadioButton);
        autoButton = findViewById(R.id.autoRadioButton);

        // Only ON, OFF and AUTO are upper-cased. The prog button keeps its layout text.
        onButton.setText(getString(R.string.on).toUpperCase());
        offButton.setText(getString(R.string.off).toUpperCase());
        autoButton.setText(getString(R.string.auto).toUpperCase());

        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            onOffAutoRadioGroup.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.yellow_ocedis));
            onButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            offButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            progButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            autoButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
        }

        // Treatment programs cannot be forced ON.
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType ==
                PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            onButton.setVisibility(View.GONE);
        }

        // The brand icon is shown only for lighting programs whose spotlightType is not "other".
        // This reads device's own programs rather than the DataManager cache used elsewhere here.
        if (device.poolProgramming.mPrograms[programIndex].metadata != null) {
            if (device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.lighting && !device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                imageView = findViewById(R.id.logoProviderImageView);
                int picto = PoolProgramming.PoolProgram.SpotlightType.getPicto(PoolProgramming.PoolProgram.SpotlightType.valueOf(device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType")));
                Drawable src = ContextCompat.getDrawable(mThisActivity, picto);
                if (device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.CCEI.getStringValue())) {
                    // mutate() gives this drawable its own state, so the black tint does not reach
                    // other users of the same resource.
                    src.mutate();
                    src.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.blackcolor), PorterDuff.Mode.SRC_ATOP);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(src);
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new PoolProgramRecyclerViewAdapter((PoolProgramActivity) mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        offOnAutoRadioGroupWrapper = findViewById(R.id.offOnAutoRadioGroupWrapper);

        // Backwash programs have no mode to pick, so the whole selector card is hidden.
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType ==
                PoolProgramming.PoolProgram.PoolProgramType.backwash) {
            offOnAutoRadioGroupWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_settings) {
            onClickSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onClickSettings() {
        Intent settingsIntent = new Intent(mThisActivity, ChlorineRateThresholdsActivity.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the same program on screen after the activity is recreated.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureBleIsAvailable();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The listener is detached while the buttons are set from the cache. Otherwise the
        // setChecked calls would write the mode back and re-run the checks. It is attached again
        // below.
        onOffAutoRadioGroup.setOnCheckedChangeListener(null);

        final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

        // Only off, on and auto select a button. Any other mode leaves the current selection as it
        // was.
        switch (programCache.mode) {
            case off:
                offButton.setChecked(true);
                break;
            case on:
                onButton.setChecked(true);
                break;
            case auto:
                autoButton.setChecked(true);
                break;
        }

        onOffAutoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.onRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
                        break;
                    case R.id.offRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.off;
                        break;
                    case R.id.autoRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
                        break;
                    // The prog button stores the same mode as AUTO.
                    case R.id.progRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
                        break;
                }

                // For pool pumps and heat pumps, the micro-filtering values depend on the mode and
                // are recomputed on every change.
                if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump || programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                    DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();
                }

                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.update();
                }

                checkDifferences();
                updateSendButton();
            }
        });

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        checkDifferences();
        updateSendButton();

        // With limited access, the mode buttons are disabled and the list swallows every touch, so
        // nothing on this screen can be edited.
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            onButton.setEnabled(false);
            offButton.setEnabled(false);
            progButton.setEnabled(false);
            autoButton.setEnabled(false);
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                    return true;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean b) {
                }
            });
        }
    }

    /**
     * Picker for the hourly activation rate, in 11 steps from 0 to 100 % of
     * auxiliaryCyclicDuration, which is counted out of 60.
     */
    private void onClickAuxiliaryCyclicDuration() {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        LinearLayout layout = new LinearLayout(mThisActivity);
        View view = inflater.inflate(R.layout.minutes_duration_dialog, layout, false);

        final CustomNumberPicker picker = view.findViewById(R.id.picker);
        TextView unitTextView = view.findViewById(R.id.unitTextView);

        unitTextView.setText(getString(R.string.compactPercentage));

        /*
         * 11 values from 0 to 100 %, step 10
         */
        int numberOfValues = 11;
        picker.setMaxValue(numberOfValues - 1);
        picker.setMinValue(0);
        picker.setLongClickable(false);
        picker.setClickable(false);

        String[] displayedValues = new String[numberOfValues];

        // Labels are the percentages, for example index 4 shows "40".
        for (int index = 0; index < displayedValues.length; index++)
            displayedValues[index] = String.format(Locale.FRANCE, "%d", index * 10);

        picker.setDisplayedValues(displayedValues);
        // Converts the stored value to a picker index with integer division. For example, 30 gives
        // 30*100/60 = 50, then /10 = 5, shown as "50". A value off the 6-unit grid rounds down: 35
        // gives 58/10 = 5.
        picker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration * 100 / 60 / 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hourlyActivationRate);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Inverse of the conversion above. Index 5 gives 60*5/10 = 30, so validating can
                // move a value like 35 down to 30.
                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 60 * picker.getValue() / 10;
                updateUI();
            }
        });

        // The dialog buttons only exist once show() has run, so they are coloured afterwards.
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    private void onClickTemperatureSetPointsSection(int index) {
        temperatureSetPointsPopup(index);
    }

    private void onClickMode(int index) {
        Intent modeIntent = new Intent(mThisActivity, PumpModeActivity.class);
        modeIntent.putExtra("programIndex", programIndex);
        startActivity(modeIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Programs with the variableSpeed rule edit their time windows in a separate screen.
     */
    private void onClickWindow(int index) {
        Intent windowIntent;

        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

        if (program.rule == PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed) {
            windowIntent = new Intent(mThisActivity, VariableSpeedPoolWindowActivity.class);
        } else {
            windowIntent = new Intent(mThisActivity, PoolWindowActivity.class);
        }

        windowIntent.putExtra("programIndex", programIndex);
        windowIntent.putExtra("windowIndex", index);
        startActivity(windowIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opens the spotlight command screen. spotlightType is passed only for CCEI and Seamaid. Any
     * other type opens the screen without that extra.
     */
    private void onClickSpotlightCommand() {
        final PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
        Intent intent = new Intent(mThisActivity, SpotlightCommandActivity.class);
        intent.putExtra("programIndex", programIndex);
        if (program.metadata != null) {
            if (program.metadata.has("spotlightType")) {
                if (program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.CCEI.getStringValue())) {
                    intent.putExtra("spotlightType", PoolProgramming.PoolProgram.SpotlightType.CCEI.getStringValue());
                } else if (program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.Seamaid.getStringValue())) {
                    intent.putExtra("spotlightType", PoolProgramming.PoolProgram.SpotlightType.Seamaid.getStringValue());
                }
            }
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * An index below the number of set schedules edits that schedule. Any higher index opens the
     * presets list to create one.
     */
    private void onClickSchedule(int index) {
        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

        Intent scheduleIntent;

        if (index < program.getNumberOfSettedSchedules()) {
            scheduleIntent = new Intent(mThisActivity, TemperatureScheduleActivity.class);
        } else {
            scheduleIntent = new Intent(mThisActivity, TemperatureSchedulePresetsListActivity.class);
        }

        scheduleIntent.putExtra("programIndex", programIndex);
        scheduleIntent.putExtra("scheduleIndex", index);
        startActivity(scheduleIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickFilteringType() {

        Intent filteringTypeIntent = new Intent(mThisActivity, FilteringTypeActivity.class);
        filteringTypeIntent.putExtra("programIndex", programIndex);
        startActivity(filteringTypeIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    private void onClickBoost() {
        Intent boostIntent = new Intent(mThisActivity, ManualBoostActivity.class);
        boostIntent.putExtra("programIndex", programIndex);
        startActivity(boostIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    final void onClickManualCommands() {
        Intent manualCommandsIntent = new Intent(mThisActivity, ManualCommandsActivity.class);
        manualCommandsIntent.putExtra("programIndex", programIndex);
        startActivity(manualCommandsIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickManualInjection() {
        Intent manualInjection = new Intent(mThisActivity, ManualInjectionActivity.class);
        manualInjection.putExtra("programIndex", programIndex);
        startActivity(manualInjection);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickBackwash() {
        Intent manualBackwash = new Intent(mThisActivity, BackwashActivity.class);
        manualBackwash.putExtra("programIndex", programIndex);
        startActivity(manualBackwash);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickPause() {
        Intent manualPause = new Intent(mThisActivity, ManualPauseActivity.class);
        manualPause.putExtra("programIndex", programIndex);
        startActivity(manualPause);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Offers pH set points from 6.8 to 7.8 in 0.1 steps. Each menu item's id is its position in
     * the list, which maps the click back to its value.
     */
    private void onClickSetPHSetPoint(View view) {
        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);

        Menu menu = popupMenu.getMenu();
        final ArrayList<Double> availablePHSetpointValues = new ArrayList<>();
        availablePHSetpointValues.add(6.8);
        availablePHSetpointValues.add(6.9);
        availablePHSetpointValues.add(7.0);
        availablePHSetpointValues.add(7.1);
        availablePHSetpointValues.add(7.2);
        availablePHSetpointValues.add(7.3);
        availablePHSetpointValues.add(7.4);
        availablePHSetpointValues.add(7.5);
        availablePHSetpointValues.add(7.6);
        availablePHSetpointValues.add(7.7);
        availablePHSetpointValues.add(7.8);
        for (int i = 0; i < availablePHSetpointValues.size(); i++)
            menu.add(0, i, 0, availablePHSetpointValues.get(i).toString());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // The set point is written into the metadata of program slot 3 of device, whatever
                // programIndex this screen shows.
                JSONObject metadata = ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[3].getMetadata();
                try {
                    metadata.put("pHSetpoint", availablePHSetpointValues.get(menuItem.getItemId()));
                } catch (JSONException e) {
                    // A failed put is only logged. The metadata is still stored and sent.
                    e.printStackTrace();
                }
                ((BaseActivity) mThisActivity).device.poolProgramming.mPrograms[3].setMetadata(metadata);
                // The change is sent to the server as soon as a value is picked.
                Networking.updateIJCPrograms(((BaseActivity) mThisActivity).device);

                updateUI();
                return false;
            }
        });
        popupMenu.show();
    }

}
