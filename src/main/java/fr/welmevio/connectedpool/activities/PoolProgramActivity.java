/*
 * Presents one pool controller program, picked by programIndex, as a list of card sections whose
 * set is fixed from the device's program type when the screen is created. Many cards compare the
 * cached program's mode with the device's own copy and grey out their commands until the change
 * has been transmitted. Each updateUI restores the mode buttons, lets the adapter show or hide
 * cards by cached mode and rule, and runs checkDifferences, which saves the cache and pushes any
 * changed configuration or programs through the networking singletons. The send button writes the
 * whole cache to the device, and ProductEvent results for this device then end the busy state,
 * refresh the screen, or chain a colour change command after a configuration write. Backwash
 * reminder edits skip the cache and update the shared connectedPool through NetworkingPool.
 */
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
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Switch;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import fr.welmevio.connectedpool.data_model.models.Input;
import android.util.TypedValue;
import android.widget.CompoundButton;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import androidx.appcompat.widget.SwitchCompat;
import fr.welmevio.connectedpool.dialogs.BackwashReminderDurationDialog;

/**
 * Screen for one program of the pool controller, chosen by programIndex. Edits go into the program
 * held in the DataManager device cache for that controller, and the mode selector and list are
 * rebuilt from that cache on every updateUI.
 *
 * Controller used to configure a program of the pool pump.
 *
 * Screen for a single pool program, selected by programIndex.
 *
 * Shows the settings of one pool program. The nested sections are static and reach the screen
 * state only through the activity reference they are given.
 */
public class PoolProgramActivity extends WFBLActivity {

    /**
     * Index into poolProgramming.mPrograms, used the same way for the DataManager cache and for
     * the device's own model. It comes from saved state or the "programIndex" extra and defaults
     * to 0. Every sub-screen opened from here gets it back under the same extra name, so they all
     * edit the same program slot.
     */
    private int programIndex;

    // Views
    private FloatingActionButton mSendButton;
    /**
     * Header decoration whose curve type is set once in onCreate and not touched again.
     */
    private CurvesView curvesView;

    /**
     * Mode selector. Its change listener is removed and re-attached on each updateUI, so restoring
     * the checked button from the cache is not taken as a user edit.
     */
    private RadioGroup onOffAutoRadioGroup;
    /**
     * The prog and auto buttons both write the auto mode in the listener. The on button is hidden
     * for pool treatment programs, and all four are disabled under limited access.
     */
    private RadioButton onButton, offButton, progButton, autoButton;

    /**
     * Card around the mode selector. It is hidden for backwash programs, which get no off/on/auto
     * choice on this screen.
     */
    private CardView offOnAutoRadioGroupWrapper;
    /**
     * Built once in onCreate from the device's program type. Afterwards only its update() runs,
     * which toggles visibility, so the set of cards does not change while the screen lives.
     */
    private PoolProgramRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Attached to the list under limited access. Claiming every gesture in onInterceptTouchEvent
     * sends it to this listener instead of the rows, and the empty onTouchEvent drops it, so list
     * rows cannot be tapped.
     */
    private final RecyclerView.OnItemTouchListener limitedAccessTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
            // Returning true for every event is what makes the list ignore the user.
            return true;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    };
    /**
     * Set when a colour change is requested while the cache still differs from the device. The
     * configuration is written first, and the DEVICE_WRITTEN event then sends the colour command
     * because this flag is true. It is reset only by a DEVICE_UPDATED event.
     */
    private Boolean colorChangeCommand = false;

    /**
     * Looked up only for lighting programs whose spotlightType is set and is not the "other" type;
     * stays null otherwise.
     */
    private ImageView imageView;

    // Receives the selected backwash reminder interval and saves it with a reminder date reset to today's midnight
    protected Handler mBackwashReminderDurationSelectionHandler = new Handler(msg -> {
        // Any other message code skips the save and only falls through to the refresh at the end.
        if (msg.what == BackwashReminderDurationDialog.BACKWASH_REMINDER_DURATION_OK) {
            Bundle bundle = msg.getData();
            // The dialog's chosen interval, stored unchanged as the reminder frequency. Row 1 of
            // BackwashReminderSection prints that frequency followed by " jours".
            int reminderInterval = bundle.getInt("backwash_reminder_interval_duration");

            // Today's date at 00:00:00.000 in the default time zone, converted by WFBLUtils into
            // the stored last-reminder date, so the reminder restarts from the beginning of today.
            final Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            showBusy(true);
            // The edit goes into a clone, so connectedPool keeps its old values if the request
            // fails. Only the success callback copies the clone's fields back.
            final ConnectedPool localPoolCache = connectedPool.clone();
            localPoolCache.getBackwashReminder().setFrequency(reminderInterval);
            localPoolCache.getBackwashReminder().setLastReminderDate(WFBLUtils.getTimeRepresentation(calendar.getTimeInMillis()));

            NetworkingPool.INSTANCE.updateConnectedPool(localPoolCache, new Runnable() {
                @Override
                public void run() {
                    // Copy the saved values into the shared pool object before refreshing, so
                    // BackwashReminderSection reads the new frequency when it rebinds.
                    localPoolCache.copyFieldsTo(connectedPool);
                    showBusy(false);
                    updateUI();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    // On failure connectedPool still holds the previous reminder, and the user
                    // sees the no-internet popup.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                }
            });
        }

        // Runs as soon as the request has been started, before either callback, and also for
        // message codes other than OK.
        updateUI();
        // Returning true tells the Handler that this callback fully handled the message.
        return true;
    });

    /**
     * Cap for fixed-rule programs. WindowsSection drops its add-a-time-slot row once this many
     * windows are set. Variable-speed programs have no cap here.
     */
    private static final int MAX_NUMBER_OF_TIME_WINDOWS = 8;

    /**
     * Cap on temperature schedules. TemperatureSchedulesSection offers the add-a-schedule row only
     * below this count, and only if presets are available for the program.
     */
    private static final int MAX_NUMBER_OF_SCHEDULES = 7;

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

        // Saved state is read before the intent, so a recreated screen keeps the program it
        // showed. A missing key gives program 0 in both cases.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // The controller of the shared connectedPool. Without one there is nothing to edit, so the
        // screen finishes before any view set-up that reads device or the cache.
        device = connectedPool.getPoolController();

        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        // The title comes from the cached program, so a name edited but not yet transmitted is
        // already shown. An empty name falls back to the program's default name.
        String name = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].mName;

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

        // Only on, off and auto get upper-cased string labels; the prog button keeps the text from
        // its layout.
        onButton.setText(getString(R.string.on).toUpperCase());
        offButton.setText(getString(R.string.off).toUpperCase());
        autoButton.setText(getString(R.string.auto).toUpperCase());

        // Without the ui_v3 feature the selector uses the older yellow background colour resource
        // with black labels on all four buttons.
        if (!App.getInstance().isFeatureAvailable(App.Feature.ui_v3)) {
            onOffAutoRadioGroup.setBackgroundColor(ContextCompat.getColor(mThisActivity, R.color.yellow_ocedis));
            onButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            offButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            progButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
            autoButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.blackcolor));
        }

        // Pool treatment programs have no on choice, leaving off, prog and auto.
        if (DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].programType ==
                PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            onButton.setVisibility(View.GONE);
        }

        // The brand icon is shown only for lighting programs whose spotlightType is set and is not "other".
        // This reads device's own programs rather than the DataManager cache used elsewhere here.
        if (device.poolProgramming.mPrograms[programIndex].metadata != null) {
            // The stored spotlightType string must name a SpotlightType constant for valueOf to
            // resolve it; the constant then gives the drawable resource through getPicto.
            if (device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.lighting && device.poolProgramming.mPrograms[programIndex].metadata.has("spotlightType") && !device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                imageView = findViewById(R.id.logoProviderImageView);
                int picto = PoolProgramming.PoolProgram.SpotlightType.getPicto(PoolProgramming.PoolProgram.SpotlightType.valueOf(device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType")));
                Drawable src = ContextCompat.getDrawable(mThisActivity, picto);
                // For one specific spotlight type the logo is tinted black. mutate() first gives
                // this view its own drawable state, so the tint does not reach other users of the
                // same resource.
                if (device.poolProgramming.mPrograms[programIndex].metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.CCEI.getStringValue())) {
                    src.mutate();
                    src.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.blackcolor), PorterDuff.Mode.SRC_ATOP);
                }
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(src);
            }
        }
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter constructor reads device and programIndex of this activity, so it must be
        // created after both are set above.
        recyclerViewAdapter = new PoolProgramRecyclerViewAdapter((PoolProgramActivity) mThisActivity);

        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        offOnAutoRadioGroupWrapper = findViewById(R.id.offOnAutoRadioGroupWrapper);

        // Backwash programs hide the mode selector entirely; their cards are shown whatever the
        // cached mode is.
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
        // The settings item opens the chlorine rate threshold screen; any other item is left to
        // the base class.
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
        // Stored so onCreate can reopen the same program after the activity is recreated.
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BLE availability is checked on each resume, before the screen is refreshed.
        ensureBleIsAvailable();
        // Refreshing on every resume lets the cards show values changed on the sub-screens opened
        // from here.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Detach first: setChecked below would otherwise call the listener, which rewrites the
        // mode, recomputes micro-filtering values and runs checkDifferences again even though
        // nothing was edited.
        onOffAutoRadioGroup.setOnCheckedChangeListener(null);

        // Final so the listener installed below keeps editing this exact cached program object.
        final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

        // Only off, on and auto are mapped to buttons here; the prog button is never checked by
        // this code, because auto stands for both.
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
                        // The listener writes straight into the cached program; nothing reaches
                        // the device until the send button is used.
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
                        break;
                    case R.id.offRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.off;
                        break;
                    case R.id.autoRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
                        break;
                    // prog stores auto too, so both buttons lead to the same stored mode.
                    case R.id.progRadioButton:
                        programCache.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
                        break;
                }

                // For pool pumps and heat pumps, a mode change makes the cached programming
                // recompute its micro-filtering values before the cards are rebound.
                if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump || programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                    DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();
                }

                // Guard for refreshes that may arrive before the adapter is assigned in onCreate.
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.update();
                }

                // Saves and pushes the mode change at once, then re-evaluates the send button.
                checkDifferences();
                updateSendButton();
            }
        });

        // Reshapes the card list for the cached mode and rule, then rebinds every card.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }

        // Runs on each refresh, so any cache edit made by a card or by a sub-screen is saved and
        // pushed here as well.
        checkDifferences();
        updateSendButton();

        // TRUE.equals treats a null limited-access flag as full access. Under limited access the
        // mode buttons are disabled and the list is blocked.
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            onButton.setEnabled(false);
            offButton.setEnabled(false);
            progButton.setEnabled(false);
            autoButton.setEnabled(false);
            // Removing before adding keeps a single registration, even though updateUI runs many
            // times.
            recyclerView.removeOnItemTouchListener(limitedAccessTouchListener);
            recyclerView.addOnItemTouchListener(limitedAccessTouchListener);
        }
    }

    private void onClickAuxiliaryCyclicDuration() {
        LayoutInflater inflater = LayoutInflater.from(mThisActivity);
        LinearLayout layout = new LinearLayout(mThisActivity);
        // A throwaway LinearLayout serves as parent so the layout's parameters are resolved, while
        // attachToRoot false keeps the view free for the dialog.
        View view = inflater.inflate(R.layout.minutes_duration_dialog, layout, false);

        final CustomNumberPicker picker = view.findViewById(R.id.picker);
        TextView unitTextView = view.findViewById(R.id.unitTextView);

        // The picker's unit label is the compact percent sign.
        unitTextView.setText(getString(R.string.compactPercentage));

        /*
         * 11 values from 0 to 100 %, step 10
         */
        int numberOfValues = 11;
        // Indexes 0 to 10, each displayed as index * 10 percent, so 0 shows "0" and 10 shows
        // "100".
        picker.setMaxValue(numberOfValues - 1);
        picker.setMinValue(0);
        // Long press and click are turned off; the value changes only by scrolling the picker.
        picker.setLongClickable(false);
        picker.setClickable(false);

        String[] displayedValues = new String[numberOfValues];

        // Fills the labels "0" to "100" in steps of 10. Locale.FRANCE only fixes the formatting
        // locale for these plain integers.
        for (int index = 0; index < displayedValues.length; index++)
            displayedValues[index] = String.format(Locale.FRANCE, "%d", index * 10);

        picker.setDisplayedValues(displayedValues);
        // The stored duration becomes an index through integer steps: duration * 100 / 60 gives a
        // percentage, then / 10 an index. 30 gives 3000 / 60 = 50, then 5, shown as "50". 25 gives
        // 41, then 4, so values between the steps round down.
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
                // The index maps back as 60 * index / 10, so only multiples of 6 from 0 to 60 are
                // stored; index 5 stores 30. Confirming an unmoved picker over a stored 25 writes
                // 24.
                DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].auxiliaryCyclicDuration = 60 * picker.getValue() / 10;
                // The refresh rebinds PoolTreatmentSection with the new rate, and its
                // checkDifferences saves and pushes the change.
                updateUI();
            }
        });

        AlertDialog dialog = builder.show();
        // Dialog buttons exist only after show(), so the recolouring has to follow it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
    }

    /**
     * Position 0 edits the active setpoint and position 1 the standby setpoint, both in the same
     * picker dialog.
     */
    private void onClickTemperatureSetPointsSection(int index) {
        temperatureSetPointsPopup(index);
    }

    /**
     * The row index is not used; the pump mode screen only needs programIndex.
     */
    private void onClickMode(int index) {
        Intent modeIntent = new Intent(mThisActivity, PumpModeActivity.class);
        modeIntent.putExtra("programIndex", programIndex);
        startActivity(modeIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * index is the tapped row of WindowsSection. For the add row it equals the number of set
     * windows, and the window editor receives that value as windowIndex.
     */
    private void onClickWindow(int index) {
        Intent windowIntent;

        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];

        // The rule is read from the cache, so a rule changed but not yet sent already picks the
        // variable-speed window editor.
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
     * Always passes programIndex. A spotlightType extra is added only when the metadata holds one
     * of the two SpotlightType values tested below; any other value sends no extra.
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
     * Rows below the count of set schedules open the existing schedule. The trailing add row opens
     * the preset list instead. Both screens receive the row position as scheduleIndex.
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

    /**
     * Opened from the DailyAjustSection row with the program index only.
     */
    private void onClickFilteringType() {

        Intent filteringTypeIntent = new Intent(mThisActivity, FilteringTypeActivity.class);
        filteringTypeIntent.putExtra("programIndex", programIndex);
        startActivity(filteringTypeIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Shared by the BoostSection row and the ShockChlorinationSection row; both pass through this
     * same screen.
     */
    private void onClickBoost() {
        Intent boostIntent = new Intent(mThisActivity, ManualBoostActivity.class);
        boostIntent.putExtra("programIndex", programIndex);
        startActivity(boostIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opened by the forced-on row of ManualCommandsSection for programs that are not pool
     * treatments.
     */
    final void onClickManualCommands() {
        Intent manualCommandsIntent = new Intent(mThisActivity, ManualCommandsActivity.class);
        manualCommandsIntent.putExtra("programIndex", programIndex);
        startActivity(manualCommandsIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opened by the manual injection row that ManualCommandsSection shows for pH treatment
     * programs.
     */
    private void onClickManualInjection() {
        Intent manualInjection = new Intent(mThisActivity, ManualInjectionActivity.class);
        manualInjection.putExtra("programIndex", programIndex);
        startActivity(manualInjection);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opened by the start-a-backwash row of BackwashSection.
     */
    private void onClickBackwash() {
        Intent manualBackwash = new Intent(mThisActivity, BackwashActivity.class);
        manualBackwash.putExtra("programIndex", programIndex);
        startActivity(manualBackwash);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opened by the pause rows of ManualCommandsSection.
     */
    private void onClickPause() {
        Intent manualPause = new Intent(mThisActivity, ManualPauseActivity.class);
        manualPause.putExtra("programIndex", programIndex);
        startActivity(manualPause);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void onClickSetPHSetPoint(View view) {
        // Anchored on the arrow of the tapped row; Gravity.RIGHT aligns the menu with that anchor.
        PopupMenu popupMenu = new PopupMenu(mThisActivity, view, Gravity.RIGHT);

        Menu menu = popupMenu.getMenu();
        // Eleven fixed values, 6.8 to 7.8 in steps of 0.1. Each menu item's id is its index in
        // this list, and the click handler uses that id to look the value up.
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
        // Ids 0 to 10 match the list indexes. Titles use Double.toString, so 7.0 is shown as
        // "7.0".
        for (int i = 0; i < availablePHSetpointValues.size(); i++)
            menu.add(0, i, 0, availablePHSetpointValues.get(i).toString());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // This edits program 3 of the device's own model, not the cached program at
                // programIndex. The value is therefore not seen by checkDifferences and is pushed
                // directly below.
                JSONObject metadata = mThisActivity.device.poolProgramming.mPrograms[3].getMetadata();
                try {
                    // A JSONException here is only printed; the metadata object is still written
                    // back and pushed.
                    metadata.put("pHSetpoint", availablePHSetpointValues.get(menuItem.getItemId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mThisActivity.device.poolProgramming.mPrograms[3].setMetadata(metadata);
                // Pushes the device's program data at once through the networking singleton.
                NetworkingProgram.INSTANCE.updateIJCPrograms(mThisActivity.device);

                updateUI();
                // Returning false reports the click as not consumed; the value has already been
                // stored and pushed.
                return false;
            }
        });
        popupMenu.show();
    }

	private void onClickChangeColor() {

		// Saves and pushes any pending cache edits first, because the decision below compares the
		// cache with the device.
		checkDifferences();

		// The send button stays disabled during the exchange; the next updateSendButton enables it
		// again.
		enableView(mSendButton, false);

		// Stop handler for time out
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		// Nothing differs, so the colour command goes out at once. Otherwise the flag is set and
		// the cached configuration is written first, and onProductEvent sends the command when
		// DEVICE_WRITTEN arrives.
		if(!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device) && ! DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device))
		{
			changeColorRequest();
		}
		else
		{
			colorChangeCommand = true;
			configRequest();
		}
	}

	/**
	 * Confirmation dialog for the start-of-season boost. Confirming sends one manual command to
	 * the controller with busy shown; cancelling only dismisses the dialog.
	 */
	public void onClickSendStartSeasonBoost() {
		String title = getString(R.string.boostOnStartSeason);
		String message = getString(R.string.boostOnStartSeasonAlert);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder( PoolProgramActivity.this.mThisActivity);
		AlertDialog ad;

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				try {
					JSONObject jsonObject = new JSONObject();
					// Fixed command: boost on output index 0 with the boostDuration given here,
					// whatever programIndex is.
					jsonObject.put("command", "boost");
					jsonObject.put("outputIndex", 0);
					jsonObject.put("boostDuration", 604800);


					// Any exception while building or sending is caught below and ignored.
					showBusy(true);
					device.sendManualCommand(jsonObject);
				} catch (Exception e) {
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		ad = builder.show();
		// Only the positive button is recoloured here.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity , R.color.primary));
    }

	void temperatureSetPointsPopup(int which) {
		LayoutInflater li = getLayoutInflater();
		LinearLayout someLayout = new LinearLayout(mThisActivity);
		View view = li.inflate(R.layout.waterbudget_dialog, someLayout, false);

		final CustomNumberPicker wbPicker = (CustomNumberPicker) view.findViewById(R.id.wbPicker);
		// Thirty entries: index 0 means unused, and index i from 1 to 29 means i + 9 degrees, so
		// index 1 is 10 and index 29 is 38.
		wbPicker.setMaxValue(29);
		wbPicker.setMinValue(0);
		wbPicker.setLongClickable(false);
		wbPicker.setClickable(false);
		wbPicker.setDisplayedValues(new String[]{
				getString(R.string.unused),
				"10", "11","12","13","14","15","16","17","18","19",
				"20", "21","22","23","24","25","26","27","28","29",
				"30","31","32","33","34","35","36","37","38"
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (which == 0) {
			builder.setTitle(R.string.setpoint);
			// The MAX_VALUE marker for an unset threshold selects index 0. A threshold of 25
			// selects 25 - 9 = 16, whose label is "25".
			wbPicker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdActive - 9 : 0);
		} else {
			builder.setTitle(R.string.standbySetpoint);
			wbPicker.setValue(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive != Integer.MAX_VALUE ? DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex].temperatureThresholdInactive - 9 : 0);
		}
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex];
				if (which == 0) {
					// Index 0 stores the Integer.MAX_VALUE marker; index 16 stores 16 + 9 = 25.
					program.temperatureThresholdActive = wbPicker.getValue() == 0 ? Integer.MAX_VALUE : wbPicker.getValue() + 9;
				} else {
					program.temperatureThresholdInactive = wbPicker.getValue() == 0 ? Integer.MAX_VALUE : wbPicker.getValue() + 9;
				}
				// Hysteresis follows the two thresholds: -1 while at least one of them is set, and
				// the MAX_VALUE marker when both are unset.
				program.temperatureHysteresis = (program.temperatureThresholdActive != Integer.MAX_VALUE || program.temperatureThresholdInactive != Integer.MAX_VALUE) ? -1 : Integer.MAX_VALUE;
				// The cached micro-filtering values are recomputed after a threshold change, as
				// they are after a mode change.
				DataManager.getInstance().getDeviceCache(device).poolProgramming.setupMicroFilteringValues();
				// The refresh rebinds the setpoint rows and runs checkDifferences, which saves and
				// pushes the new thresholds.
				PoolProgramActivity.this.updateUI();
			}
		});
		AlertDialog ad = builder.show();
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
	}

	private void onClickFrostFree() {

	}

	@Override
	protected void handleDeviceUpdate(Product thatDevice) {

		// Only reacts while resumed and only to this screen's controller.
		if (isResumed && device != null) {
			if (device.equals(thatDevice)) {
				// A stored last-device snapshot shows the module update popup; without one the
				// popup is hidden. The screen refreshes either way.
				if(DataManager.getInstance().getLastDevice(thatDevice)!=null)
				{
					App.getInstance().showModuleUpdatePopup(mThisActivity);
				}
				else
				{
					App.getInstance().hideModuleUpdatePopup();
				}

				updateUI();
			}
		}
	}

	protected void configRequest() {
		// Busy stays on until onProductEvent receives DEVICE_WRITTEN or ERROR_COM for this device.
		showBusy(true);
		// Sends the whole cached device, configuration and programming together, not only the
		// current program.
		device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
	}

	private void changeColorRequest() {
		JSONObject object = new JSONObject();
		try {
			// Manual colorChange command aimed at the output whose index equals programIndex. A
			// JSONException is only printed.
			object.put("command", "colorChange");
			object.put("outputIndex", programIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Busy is cleared by a later ERROR_COM event; DEVICE_WRITTEN skips clearing it while a
		// colour change is pending.
		showBusy(true);
		device.sendManualCommand(object);
	}

	@Override
	public void onClickTransmit(View view) {
		// Send button: disable it, stop the status timeout, then write the cache to the device.
		// The result comes back as a ProductEvent.
		enableView(mSendButton, false);

		// Stop handler for time out
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		configRequest();
	}

	protected void updateSendButton() {

		// The button is shown only when the controller exists, a last-device snapshot exists and
		// the controller reports itself online.
		boolean b = device != null && DataManager.getInstance().getLastDevice(device) != null && device.communicationData.isOnline();

		// INVISIBLE keeps the button's layout space, so the screen does not shift when it appears.
		mSendButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

		if(b)
		{
			if(device!=null && device.communicationData.isOnline()){
				enableView(mSendButton, true);
			}
			else{
				enableView(mSendButton, false);
			}
		}

		// Limited access hides the button whatever the state above.
		if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())){
			mSendButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void checkDifferences() {
		super.checkDifferences();

		Product product = device;

		// Compares against the last-device snapshot when one exists, otherwise against the device
		// itself.
		Product lastDevice = DataManager.getInstance().getLastDevice(device);
		if(lastDevice!=null)
		{
			product = lastDevice;
		}

		boolean modified = DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(product);
		boolean progModified = DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(product);

		// Any difference first persists the whole cache through saveCurrent, before the remote
		// pushes below.
		if(progModified || modified)
		{
			DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(device));
		}

		if(modified)
		{
			// Configuration and program changes are pushed separately, each only when it differs.
			// The cast on the last null picks the overload that takes a Runnable.
			NetworkingModule.INSTANCE.updateIJCModule(DataManager.getInstance().getDeviceCache(device), null, (Runnable) null);
		}

		if(progModified)
		{
			NetworkingProgram.INSTANCE.updateIJCPrograms(DataManager.getInstance().getDeviceCache(device));
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent e) {
		// Events are ignored while paused; onResume's updateUI catches up afterwards.
		if (!isResumed) {
			return;
		}
		// Only events whose product equals this screen's controller are handled.
		if (e.product != null && e.product.equals(this.device)) {
			switch (e.type) {
				case ProductEvent.DEVICE_UPDATED:
					// DEVICE_UPDATED ends any colour-change chain, shows the check popup with
					// empty text, plays the success sound and refreshes.
					colorChangeCommand = false;
					App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
					SoundPlayer.getInstance().playSound(true);
					updateUI();
					break;
				case ProductEvent.ERROR_COM:
					// Communication error: clear busy and refresh so the cards reflect the
					// unchanged state.
					showBusy(false);
					updateUI();
					break;
				case ProductEvent.DEVICE_WRITTEN:
					// After a successful write: persist the device, report the module and program
					// data as sent, then either chain the colour command or refresh and clear
					// busy.
					DataManager.getInstance().saveProduct(device);
					NetworkingModule.INSTANCE.IJCReportModuleDatasSent(device, null, null);
					NetworkingProgram.INSTANCE.IJCReportProgramsDatasSent(device);

					if(colorChangeCommand)
						changeColorRequest();
					else {
						updateUI();
						showBusy(false);
					}


					break;
				default:
					break;
			}
		}
	}

	/**
	 * pH set point card with two rows, the set point and the estimated pH can level. It is shown
	 * in auto mode when the program metadata holds a pHSetpoint.
	 */
	static class pHSetPointSection extends Section
	{
		PoolProgramActivity activity;
		String title;
		int index;

		public pHSetPointSection(PoolProgramActivity activity, String title, int index) {
			super(R.layout.custom_header,R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.index = index;
		}

		@Override
		public int getContentItemsTotal() {

			// Counted from the cache program: 2 rows only in auto mode with metadata that holds a
			// pHSetpoint, otherwise 0, which leaves the card empty.
			if(activity.device != null) {
				PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
				if(program.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {

					if(program.metadata != null ) {
						// optDouble falls back to Integer.MAX_VALUE when the key is missing or not
						// numeric. The Double is unboxed, so the comparison below is numeric.
						Double setpoint = program.getMetadata().optDouble("pHSetpoint", Integer.MAX_VALUE);
						if(setpoint != Integer.MAX_VALUE){
							return 2;
						}
					}
				}
			}

			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeaderViewHolder header = (HeaderViewHolder) holder;

			header.tvTitle.setText(title);
			header.tvTitle.setAllCaps(true);

			// An empty title hides the header text; the adapter always passes "".
			if(title.isEmpty())
				header.tvTitle.setVisibility(View.GONE);
			else
				header.tvTitle.setVisibility(View.VISIBLE);
		
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footer = (FooterViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram programRef = activity.device.poolProgramming.mPrograms[activity.programIndex];
			
			// This card's footer is always blank and hidden.
			footer.tvTitle.setText("");
			footer.tvTitle.setVisibility(View.GONE);

		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new PHSetPointViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			PHSetPointViewHolder itemHolder = (PHSetPointViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram programRef = activity.device.poolProgramming.mPrograms[activity.programIndex];
			// True when the cached mode differs from the device's mode, meaning a mode change is
			// waiting to be transmitted. It greys out both rows at the end.
			boolean modeChanged = (programRef.mode != program.mode);

			switch (position) {

				case 0:
					// Row 0 reads the set point from the device program's metadata, not the cache.
					// The MAX_VALUE fallback leaves the status blank.
					Double setpoint = programRef.getMetadata().optDouble("pHSetpoint", Integer.MAX_VALUE);
					if (setpoint != Integer.MAX_VALUE) {
						itemHolder.tvStatus.setText(String.valueOf(setpoint));
					}
					else
						itemHolder.tvStatus.setText("");
					
					itemHolder.tvTitle.setText(activity.getString(R.string.pHSetpoint));
					itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

					itemHolder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping opens the set point menu anchored on this row's arrow.
							activity.onClickSetPHSetPoint(itemHolder.ivAlert);
						}
					});

					itemHolder.ivAlert.setVisibility(View.VISIBLE);
					break;

				case 1:
					// The remaining percentage comes from the shared pool object, and null leaves
					// the status blank. A value of 42 prints "42%".
					Integer remaining = activity.connectedPool.getPHCanRemainingPercentage();
					if (remaining != null) {
						itemHolder.tvStatus.setText(String.format(Locale.FRANCE, "%d%%", remaining));
					} else {
						itemHolder.tvStatus.setText("");
					}

					itemHolder.tvTitle.setText(activity.getString(R.string.estimatedPHCanVolumeLeft));
					itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
					// Informational row: no click, and the arrow is made invisible while keeping
					// its space.
					itemHolder.container.setOnClickListener(null);
					itemHolder.ivAlert.setVisibility(View.INVISIBLE);
					break;

			}

			// Applied last, so a pending mode change overrides the colour, click and arrow set for
			// either row.
			if(modeChanged)
			{
				itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
				itemHolder.container.setOnClickListener(null);
				itemHolder.ivAlert.setVisibility(View.GONE);
			}
		}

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
		 * Inner (non-static) holder, so its constructor can use the section's activity to load and
		 * tint the arrow.
		 */
		class PHSetPointViewHolder extends RecyclerView.ViewHolder {

			private final ImageView ivProduct, ivAlert;
			private final TextView tvTitle, tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public PHSetPointViewHolder(View view) {
				super(view);

				ivProduct = (ImageView) view.findViewById(R.id.productImageView);
				ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
				tvTitle = (TextView) view.findViewById(R.id.titleTextView);
				tvStatus = (TextView) view.findViewById(R.id.infoTextView);
				onOffSwitch = (Switch) view.findViewById(R.id.infoSwitch);
				container = (LinearLayout) view.findViewById(R.id.container);

				// mutate() gives this holder its own drawable before tinting, so the grey stays
				// local to this row.
				Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(drawable);

				// The product icon and switch are not used by these rows.
				ivProduct.setVisibility(View.GONE);
				tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
				onOffSwitch.setVisibility(View.GONE);
			}
}
}

    /**
     * Time window card: one row per set window, an optional add-a-time-slot row, and a footer with
     * today's total operating time.
     */
    static class WindowsSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public WindowsSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int res = 0;
            if (activity.device != null)
            {
                // Rows are counted from the cache program, so an added window shows before
                // transmission.
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                if(poolProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                {
                    // Variable speed: every set window plus an add row, with no cap; 3 windows
                    // give 4 rows.
                    res = poolProgram.getNumberOfSettedWindows() + 1;
                }
                else
                {
                    res = poolProgram.getNumberOfSettedWindows();
                    // Fixed rule: the add row is dropped at MAX_NUMBER_OF_TIME_WINDOWS. 7 windows
                    // give 8 rows, and 8 windows also give 8 rows.
                    if(poolProgram.getNumberOfSettedWindows() < PoolProgramActivity.MAX_NUMBER_OF_TIME_WINDOWS)
                    {
                        res += 1;
                    }
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerViewHolder = (WindowsSection.FooterViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and selects today's
            // windows for the total.
            int totalTime = poolProgram.getTotalWindowsDurationFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            // A total of 0 for today hides the footer.
            if(totalTime == 0)
            {
                footerViewHolder.tvTitle.setText("");     //ADD BLANK CELL TO IMPROVE UI
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                // The total is split by 60 into the two format arguments: 150 gives 2 and 30.
                footerViewHolder.tvTitle.setText(activity.getString(R.string.totalOperatingTimeForToday, totalTime/60, totalTime%60));
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount) {
            return new WindowsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final WindowsViewHolder windowsViewHolder = (WindowsSection.WindowsViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            PoolProgramming.PoolProgram.PoolWindow pw = null;
            // Rows below the set count show a window. The remaining row, whose position equals the
            // set count, is the add row.
            if(position < poolProgram.getNumberOfSettedWindows())
            {
                if(poolProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed)
                {
                    // Variable-speed windows come from a list and also print their speed; fixed
                    // windows come from the mWindows array.
                    pw = poolProgram.mVariableSpeedWindows.get(position);
                    windowsViewHolder.tvTitle.setText(pw.getTimeStringRepresentation(activity)  + " - " + activity.getString(R.string.speed, String.valueOf(pw.mSpeed)));
                }
                else
                {
                    pw = poolProgram.mWindows[position];
                    windowsViewHolder.tvTitle.setText(pw.getTimeStringRepresentation(activity));
                }

                // Black is set explicitly because a recycled holder may last have shown the
                // primary-coloured add row.
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                windowsViewHolder.tvStatus.setText(pw.getDaysStringRepresentation(activity));
                windowsViewHolder.tvStatus.setVisibility(View.VISIBLE);
            }
            else
            {
                windowsViewHolder.tvTitle.setText(activity.getString(R.string.addATimeSlot));
                // The add row uses the primary colour and hides the days line.
                windowsViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                windowsViewHolder.tvStatus.setVisibility(View.GONE);
            }

            // Every row, including the add row, opens the window editor with its position.
            windowsViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickWindow(position);
                }
            });

        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }
}

        /**
         * Built once per recycled row. The switch and product icon stay hidden; tvStatus starts
         * hidden and each bound window shows it again.
         */
        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public WindowsViewHolder(View view)
            {
                super(view);

                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
}

}

    /**
     * Heat pump setpoint card. In auto mode it lists the active and standby setpoints; in on mode
     * it has no rows, only a footer note.
     */
    static class TemperatureSetPointsSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public TemperatureSetPointsSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            int res = 0;
            if (activity.device != null) {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // Only auto mode lists the setpoints; any other mode gives 0 rows.
                if (poolProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    res = 2;
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new TemperatureSetPointsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final TemperatureSetPointsSection.HeaderViewHolder headerViewHolder = (TemperatureSetPointsSection.HeaderViewHolder) holder;
            // The header's text is not set here; the title only decides whether the header text is
            // shown.
            if (title.isEmpty()) {
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new TemperatureSetPointsSection.FooterViewHolder(view);
        }

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final TemperatureSetPointsSection.FooterViewHolder footerViewHolder = (TemperatureSetPointsSection.FooterViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // On mode shows the note about the heat pump's own setpoint; other modes hide the
            // footer.
            if(poolProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on)
            {
                footerViewHolder.tvTitle.setText(activity.getString(R.string.pleaseNoteThisModeUsesTheSetpointTemperatureOfYourHeatPump));
                footerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                footerViewHolder.tvTitle.setVisibility(View.GONE);
            }
		}
		
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount) {
            return new TemperatureSetPointsSection.TemperatureSetPointsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final TemperatureSetPointsSection.TemperatureSetPointsViewHolder tspViewHolder = (TemperatureSetPointsSection.TemperatureSetPointsViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            {

                if(position == 0)
                {
                    tspViewHolder.tvTitle.setText(activity.getString(R.string.setpoint));
                    // The MAX_VALUE marker shows the "unused" string. 28 shows "28" followed by
                    // the Celsius unit's string form.
                    tspViewHolder.tvStatus.setText(poolProgram.temperatureThresholdActive != Integer.MAX_VALUE ? Integer.toString(poolProgram.temperatureThresholdActive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    tspViewHolder.tvStatus.setVisibility(View.VISIBLE);
                }
                else if(position == 1)
                {
                    tspViewHolder.tvTitle.setText(activity.getString(R.string.standbySetpoint));
                    tspViewHolder.tvStatus.setText(poolProgram.temperatureThresholdInactive != Integer.MAX_VALUE ? Integer.toString(poolProgram.temperatureThresholdInactive) + Input.SensorUnit.degreeCelsius.toString() : activity.getString(R.string.unused));
                    tspViewHolder.tvStatus.setVisibility(View.VISIBLE);
                }
            }

            // Position 0 edits the active threshold and position 1 the standby threshold.
            tspViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickTemperatureSetPointsSection(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }
}

        class TemperatureSetPointsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSetPointsViewHolder(View view)
            {
                super(view);


                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Status text is grey; the row binding makes it visible again.
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
}

}

    /**
     * Temperature schedule card: one row per set schedule, plus an add-a-schedule row while under
     * the cap with presets available. It overrides no footer methods.
     */
    static class TemperatureSchedulesSection extends Section
    {

        String title;
        int index;
        PoolProgramActivity activity;

        public TemperatureSchedulesSection(PoolProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            int res = 0;
            if (activity.device != null) {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                // The add row needs room under MAX_NUMBER_OF_SCHEDULES and at least one preset
                // available for this program. With 7 schedules, or with no presets, only the set
                // rows are listed.
                if (poolProgram.getNumberOfSettedSchedules() < PoolProgramActivity.MAX_NUMBER_OF_SCHEDULES && !DataManager.getInstance().getAvailableTemperatureSchedulePresetsFor(poolProgram).isEmpty())
                {
                    res = poolProgram.getNumberOfSettedSchedules() + 1;
                }
                else
                {
                    res = poolProgram.getNumberOfSettedSchedules();
                }
            }
            return res;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty())
            {
                PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
                headerViewHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerViewHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int spanCount)
        {
            return new TemperatureSchedulesViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            final TemperatureSchedulesViewHolder tswViewHolder = (TemperatureSchedulesViewHolder)holder;
            PoolProgramming.PoolProgram poolProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            {
                // Set schedules show their name and days; the last row invites adding one in the
                // primary colour.
                if (position < poolProgram.getNumberOfSettedSchedules()) {
                    tswViewHolder.tvTitle.setText(poolProgram.temperatureSchedules[position].name);
                    tswViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    tswViewHolder.tvStatus.setText(poolProgram.temperatureSchedules[position].getDaysStringRepresentation(activity));
                    tswViewHolder.tvStatus.setVisibility(View.VISIBLE);
                } else {
                    tswViewHolder.tvTitle.setText(activity.getString(R.string.addASchedule));
                    tswViewHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    tswViewHolder.tvStatus.setVisibility(View.GONE);
                }

                // onClickSchedule chooses the schedule editor or the preset list from this same
                // position.
                tswViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickSchedule(position);
                    }
                });
            }

        }

        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View view)
            {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
}

        class TemperatureSchedulesViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public TemperatureSchedulesViewHolder(View view)
            {
                super(view);

                ivProduct = (ImageView)view.findViewById(R.id.productImageView);
                ivAlert = (ImageView)view.findViewById(R.id.alertImageView);
                tvTitle = (TextView)view.findViewById(R.id.titleTextView);
                tvStatus = (TextView)view.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch)view.findViewById(R.id.infoSwitch);
                container = (LinearLayout)view.findViewById(R.id.container);

                Drawable alert_img_drwbl = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                alert_img_drwbl.mutate();	//If not calling mutate(), the drawables get shared (same instance of Drawable is returned) and any change on one impacts the other
                alert_img_drwbl.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(alert_img_drwbl);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
}
}

    /**
     * Single "commands" row for lighting programs with a recognised spotlight type; it opens the
     * spotlight command screen.
     */
    static class SpotlightCommandSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public SpotlightCommandSection(PoolProgramActivity activityP, String titleP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            activity = activityP;
            title = titleP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null) {
                PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

                // Requires the lighting type, metadata, a spotlightType key, and a value other
                // than the "other" type. The adapter adds this section whenever metadata exists
                // and the value is not "other", so metadata without the key gives an empty card.
                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting && program.metadata != null) {
                    if (program.metadata.has("spotlightType") && !program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                        return 1;
                    }
                }
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            // The footer is always blank and hidden.
            footer.tvTitle.setText("");
            footer.tvTitle.setVisibility(View.GONE);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new SpotlightCommandSectionViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpotlightCommandSectionViewHolder itemHolder = (SpotlightCommandSectionViewHolder) holder;

            // Only one row exists, so only position 0 is bound.
            if (position == 0) {
                itemHolder.tvTitle.setText(activity.getString(R.string.commands));
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        activity.onClickSpotlightCommand();
                    }
                });
            }
        }

        class SpotlightCommandSectionViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public SpotlightCommandSectionViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // arrow
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
}

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

    /**
     * Single shock chlorination row that opens the boost screen. It is disabled while a mode
     * change awaits transmission, or while program 0 of the device is off.
     */
    static class ShockChlorinationSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public ShockChlorinationSection(PoolProgramActivity activityP, String titleP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            activity = activityP;
            title = titleP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            // One row whenever a device exists; the adapter's update() decides whether the section
            // is visible.
            return activity.device != null ? 1: 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;

            header.tvTitle.setText(title);
            header.tvTitle.setAllCaps(true);

            if(title.isEmpty())
                header.tvTitle.setVisibility(View.GONE);
            else
                header.tvTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * change text label
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            // Program 0 of the device's own model, not the cache, decides whether the feature is
            // available.
            boolean timingProgramIsOff = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
            // The cache mode differing from the device mode means a change has not been
            // transmitted.
            boolean filtrationProgramChanged = deviceProgram.mode != program.mode;

            // A pending mode change takes precedence over program 0 being off when choosing the
            // footer text.
            if (filtrationProgramChanged) {
                if  (getContentItemsTotal() > 0) {
                    footer.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            }
            else if (timingProgramIsOff) {
                if (getContentItemsTotal() > 0) {
                    footer.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            } else {
                // Nothing blocks the feature, so the footer is cleared and hidden.
                footer.tvTitle.setText("");
                footer.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new ShockChlorinationViewHolder(view);
        }

        /**
         * change text color + onclick enable/disable
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShockChlorinationViewHolder item = (ShockChlorinationViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            boolean timingProgramIsOff = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
            boolean filtrationProgramChanged = deviceProgram.mode != program.mode;

            item.tvTitle.setText(activity.getString(R.string.shockChlorination));
            item.tvStatus.setText(activity.getString(R.string.shockChlorinationDescription));
            item.tvStatus.setVisibility(View.VISIBLE);

            // Either reason disables the row: grey title, no click and no arrow.
            if (filtrationProgramChanged || timingProgramIsOff) {
                item.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                item.container.setOnClickListener(null);
                item.ivAlert.setVisibility(View.GONE);
            } else {
                item.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                item.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickBoost();
                    }
                });
                item.ivAlert.setVisibility(View.VISIBLE);
            }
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
                tvTitle.setVisibility(View.VISIBLE);
            }
}

        class ShockChlorinationViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ShockChlorinationViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // arrow
                Drawable arrow = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrow.mutate();
                arrow.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrow);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }
}

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

    /**
     * Speed selector card for variable-speed pumps: one radio row with speeds 1 to 3. Which stored
     * speed it edits depends on the program type and mode.
     */
    static class RadioGroupSection extends Section {
        PoolProgramActivity activity;
        int index;

        public RadioGroupSection(PoolProgramActivity activityP, int indexP) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);
            activity = activityP;
            index = indexP;
        }

        @Override
        public int getContentItemsTotal() {
            // Always one row; the adapter's update() decides whether the card is visible.
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            RadioGroupSectionHolder itemHolder = (RadioGroupSectionHolder) holder;

            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            if (position == 0) {
                itemHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                itemHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                itemHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());
                // The listener is removed before the checked button is restored, so binding does
                // not write a speed back.
                itemHolder.speedRadioGroup.setOnCheckedChangeListener(null);

                // A pool pump in on mode edits onSpeed, a pool pump in any other mode edits
                // defaultProgramSpeed, and any other program type edits auxiliarySpeed. A stored
                // value outside 1 to 3 matches no button.
                if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                    if (programCache.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                        switch (programCache.onSpeed) {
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
                    } else {
                        switch (programCache.defaultProgramSpeed) {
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
                    }
                } else {
                    switch (programCache.auxiliarySpeed) {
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
                }

                // Writes the chosen speed into the matching cache field, using the same type and
                // mode split as the binding above.
                itemHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                            if (programCache.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                                switch (checkedId) {
                                    case R.id.speed1RadioButton: programCache.onSpeed = 1; break;
                                    case R.id.speed2RadioButton: programCache.onSpeed = 2; break;
                                    case R.id.speed3RadioButton: programCache.onSpeed = 3; break;
                                }
                            } else {
                                switch (checkedId) {
                                    case R.id.speed1RadioButton: programCache.defaultProgramSpeed = 1; break;
                                    case R.id.speed2RadioButton: programCache.defaultProgramSpeed = 2; break;
                                    case R.id.speed3RadioButton: programCache.defaultProgramSpeed = 3; break;
                                }
                            }
                        } else {
                            switch (checkedId) {
                                case R.id.speed1RadioButton: programCache.auxiliarySpeed = 1; break;
                                case R.id.speed2RadioButton: programCache.auxiliarySpeed = 2; break;
                                case R.id.speed3RadioButton: programCache.auxiliarySpeed = 3; break;
                            }
                        }

                        // The refresh rebinds this card and runs checkDifferences, which saves and
                        // pushes the new speed.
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

            public RadioGroupSectionHolder(View itemView) {
                super(itemView);
                speedRadioGroup = (RadioGroup) itemView.findViewById(R.id.speedRadioGroup);
                speed1Button = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                speed2Button = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                speed3Button = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);
            }
}

        /*
            Data binding
         */

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footer = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            // The footer explains which speed the buttons set, following the same type and mode
            // split.
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                if (program.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    footer.tvTitle.setText(activity.getString(R.string.onSpeedDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    footer.tvTitle.setText(activity.getString(R.string.defaultSpeedDescription));
                    footer.tvTitle.setVisibility(View.VISIBLE);
                }
            } else {
                footer.tvTitle.setText(activity.getString(R.string.auxiliarySpeedDescription));
                footer.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
}
}

    /**
     * Treatment card with a shutter-mode switch and, when the program is shutter dependent, an
     * hourly activation rate row. It overrides no footer methods.
     */
    static class PoolTreatmentSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public PoolTreatmentSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null) {
                // One row for the switch; a shutter-dependent program adds the rate row, so
                // toggling the switch changes the row count.
                if (!DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].isShutterDependant) {
                    return 1;
                }
                return 2;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(this.title);
            if (this.title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolTreatmentViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PoolTreatmentViewHolder itemHolder = (PoolTreatmentViewHolder) holder;
            final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // The adapter builds this section with index 0, the only value that is bound.
            if (this.index == 0) {
                if (position == 0) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.shutterMode));
                    itemHolder.tvStatus.setVisibility(View.GONE);
                    // The listener is cleared before setChecked, so restoring the state is not
                    // taken as a user toggle.
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                    itemHolder.onOffSwitch.setChecked(programCache.isShutterDependant);
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                            // Turning shutter mode off resets the rate to 60, the top of the 0 to
                            // 60 scale, shown as 100 %. updateUI then removes row 1, or adds it
                            // back when switched on.
                            programCache.isShutterDependant = isChecked;
                            if (!isChecked) {
                                programCache.auxiliaryCyclicDuration = 60;
                            }
                            activity.updateUI();
                        }
                    });
                    // The switch is enabled only when input 1 of the cached inputs is of type
                    // shutter_NO or shutter_NC; it stays visible either way.
                    final Input.SensorType type = DataManager.getInstance().getDeviceCache(activity.device).inputsData.mInputs[1].getType();
                    if (type == Input.SensorType.shutter_NO || type == Input.SensorType.shutter_NC) {
                        itemHolder.onOffSwitch.setEnabled(true);
                    } else {
                        itemHolder.onOffSwitch.setEnabled(false);
                    }
                    itemHolder.onOffSwitch.setVisibility(View.VISIBLE);
                    // Row 0 is driven by its switch only, so the row itself takes no click.
                    itemHolder.container.setOnClickListener(null);
                } else if (position == 1) {
                    itemHolder.tvTitle.setText(activity.getString(R.string.hourlyActivationRate));
                    // The rate is shown as duration * 100 / 60 with integer division: 30 shows 50
                    // % and 25 shows 41 %.
                    itemHolder.tvStatus.setText(programCache.auxiliaryCyclicDuration * 100 / 60 + " " + activity.getString(R.string.compactPercentage));
                    itemHolder.tvStatus.setVisibility(View.VISIBLE);
                    // This holder may have served row 0 before, so its switch listener is cleared
                    // and the switch hidden.
                    itemHolder.onOffSwitch.setOnCheckedChangeListener(null);
                    itemHolder.onOffSwitch.setVisibility(View.GONE);
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickAuxiliaryCyclicDuration();
                        }
                    });
                }
            }
        }

        class PoolTreatmentViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct, ivAlert;
            private final TextView tvTitle, tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public PoolTreatmentViewHolder(View view) {
                super(view);
                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                onOffSwitch = view.findViewById(R.id.infoSwitch);
                container = view.findViewById(R.id.container);
                final Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate() keeps this holder's grey tint off other rows.
                drawable.mutate(); // avoid recoloring all arrows together
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
}

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
                // Header text size fixed at 13sp for this card.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
}
}

    /**
     * Inner (non-static) adapter that reads device and programIndex from the enclosing activity.
     * The constructor chooses the sections once from the device's program type; update() only
     * shows or hides them and then rebinds everything.
     */
    private class PoolProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PoolProgramRecyclerViewAdapter(PoolProgramActivity activity) {
            super();
            setRecyclerViewSectionMode(RecyclerViewSectionMode.cardview);
            // The device's program, not the cache, fixes the section layout. Keys are the strings
            // "0" to "6", and update() looks sections up by the same keys.
            final PoolProgramming.PoolProgram program = PoolProgramActivity.this.device.poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            // Pool pump: mode, windows, schedules, daily adjustment, boost and frost protection,
            // plus the speed card under key 6 on variable-speed pumps.
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                this.addSection(String.valueOf(0), new AutomaticFilteringSection(activity, "", 0));
                this.addSection(String.valueOf(1), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(2), new TemperatureSchedulesSection(activity, "", 0));
                this.addSection(String.valueOf(3), new DailyAjustSection(activity, "", "", 0));
                this.addSection(String.valueOf(4), new BoostSection(activity, "", 0));
                this.addSection(String.valueOf(5), new FrostFreeSection(activity, "",
                        PoolProgramActivity.this.getString(R.string.frostProtectionDescription), 0));
                // Whenever the speed card is added it uses key 6, leaving a gap after the last
                // card.
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                // Treatment: shock chlorination joins for pH or chlorine treatments. pH programs
                // get the set point and manual command cards only when a pHSetpoint is stored.
                this.addSection(String.valueOf(0), new PoolTreatmentSection(activity, "", 0));

                if (program.getMetadata() != null && program.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                    this.addSection(String.valueOf(1), new ShockChlorinationSection(activity, "", 0));

                    // 2.147483647E09 is Integer.MAX_VALUE as a double, the same missing-value
                    // default that pHSetPointSection compares against.
                    if (program.getMetadata().optDouble("pHSetpoint", 2.147483647E09) != 2.147483647E09) {
                        this.addSection(String.valueOf(2), new pHSetPointSection(activity, "", 0));
                        this.addSection(String.valueOf(3), new ManualCommandsSection(activity, "", 0));
                    }
                } else if (program.getMetadata() == null || (program.metadata.optString("treatmentType") == null ||
                        program.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.chlorine.getStringValue()))) {
                    // Reached with no metadata or with a chlorine treatment. JSONObject.optString
                    // returns "" for a missing key, so metadata with any other or absent
                    // treatmentType adds only section 0.
                    this.addSection(String.valueOf(1), new ShockChlorinationSection(activity, "", 0));
                    this.addSection(String.valueOf(2), new ManualCommandsSection(activity, "", 0));
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                // Lighting: windows and manual commands, then either the spotlight command card
                // or, when there is no metadata or the type is "other", the colour change button.
                this.addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(1), new ManualCommandsSection(activity, "", 0));
                if (program.metadata != null && !program.metadata.optString("spotlightType").equals(PoolProgramming.PoolProgram.SpotlightType.other.getStringValue())) {
                    this.addSection(String.valueOf(2), new SpotlightCommandSection(activity, "", 0));
                } else {
                    this.addSection(String.valueOf(2), new ColorChangeSection(activity, "", 0));
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                // Heat pump: priority radio card, setpoints, activation windows, manual commands
                // and the start-of-season boost. The priority card is the one titled here.
                this.addSection(String.valueOf(0), new HeatingFilteringPrioritySection(activity, PoolProgramActivity.this.getString(R.string.priority), 0));
                this.getSection(String.valueOf(0)).setItemWrapperResourceId(null);
                this.addSection(String.valueOf(1), new TemperatureSetPointsSection(activity, "", 0));
                this.addSection(String.valueOf(2), new WindowsSection(activity, PoolProgramActivity.this.getString(R.string.activationTimeRanges), 0));
                this.addSection(String.valueOf(3), new ManualCommandsSection(activity, "", 0));
                this.addSection(String.valueOf(4), new HeatPumpStartSeasonBoost(activity, "", 0));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                // Backwash: the start card, the reminder card when that feature is on, and the
                // speed card on variable-speed pumps.
                this.addSection(String.valueOf(0), new BackwashSection(activity, "", 0));
                if (App.getInstance().isFeatureAvailable(App.Feature.backwashReminder))
                    this.addSection(String.valueOf(1), new BackwashReminderSection(activity));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                    this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                }
            } else { // All other program types
                // Other types: windows and manual commands; the speed card is added only when the
                // program type forces filtering.
                this.addSection(String.valueOf(0), new WindowsSection(activity, "", 0));
                this.addSection(String.valueOf(1), new ManualCommandsSection(activity, "", 0));
                if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                    if (program.programType.forcesFiltering()) {
                        this.addSection(String.valueOf(6), new RadioGroupSection(activity, 0));
                        this.getSection(String.valueOf(6)).setItemWrapperResourceId(null);
                    }
                }
            }
        }

        public void update() {
            // The type comes from the device program, as in the constructor. Mode and rule come
            // from the cache, so unsent edits already reshape the list.
            final PoolProgramming.PoolProgram program = PoolProgramActivity.this.device.poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            final PoolProgramming.PoolProgram cachedProgram = DataManager.getInstance().getDeviceCache(PoolProgramActivity.this.device).poolProgramming.mPrograms[PoolProgramActivity.this.programIndex];
            if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    // Temperature rule: schedules, daily adjustment, boost and frost protection
                    // replace the window list. Any other auto rule shows the windows and boost
                    // only.
                    if (cachedProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.temperature) {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(true);
                    } else {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);
                    }
                    // section 6 only exists for variable speed pumps
                    if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                        // The speed card is hidden under the variableSpeed rule, whose windows
                        // show their own speed.
                        if (cachedProgram.rule != PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed) {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        } else {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                        }
                    }
                    // pool max temperature
                    if (PoolProgramActivity.this.device.poolProgramming.maxDailyTemperature != 2.147483647E09) {
                        // The mode card's footer, which carries the filtering advice, appears only
                        // when the device reports a max daily temperature other than the MAX_VALUE
                        // marker.
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(true);
                    } else {
                        PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setHasFooter(false);
                    }
                } else { // OFF or ON
                    // Off or on hides every pump card; on alone keeps the speed card, which then
                    // edits the on speed.
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(5)).setVisible(false);
                    // section 6 only exists for variable speed pumps
                    if (PoolProgramActivity.this.device.usesVariableSpeedPump()) {
                        if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(true);
                        } else {
                            PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(6)).setVisible(false);
                        }
                    }
                }
                // For the MTYPE_BLPC manufacturer type the mode card is hidden, whatever the mode.
                if (PoolProgramActivity.this.device.manufacturerData.getType() == CtesWFBL.MTYPE_BLPC) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                }
                if (PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(8)) != null) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(8)).setVisible(cachedProgram.mode != PoolProgramming.PoolProgram.PoolProgramMode.off);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                // For treatment programs the shock chlorination card is hidden whenever it exists.
                if (PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)) != null) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                }
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    // In auto mode the treatment card shows only if some device input is a shutter
                    // input. The scan uses the device's inputs and stops at the first match.
                    Input shuttersInput = null;
                    if (PoolProgramActivity.this.device.inputsData != null) {
                        for (final Input input : PoolProgramActivity.this.device.inputsData.mInputs) {
                            if (input.getType() == Input.SensorType.shutter_NC || input.getType() == Input.SensorType.shutter_NO) {
                                shuttersInput = input;
                                break;
                            }
                        }
                    }
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(shuttersInput != null);
                } else {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                }
                // Section 2 is missing for a pH program without set point; when present it shows in auto.
                if (PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)) != null) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump) {
                // Heat pump: auto shows all five cards; on keeps priority, setpoints and boost;
                // off hides them all.
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                } else if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(true);
                } else { // OFF
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(3)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(4)).setVisible(false);
                }
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.backwash) {
                // The backwash card is always shown; the reminder and speed cards are not touched
                // here.
                PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
            } else if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.lighting) {
                // Lighting: auto shows windows, manual commands and the spotlight or colour card;
                // on keeps only that last card.
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.on) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(true);
                } else { // OFF
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(2)).setVisible(false);
                }
            } else { // all other programs' cards
                // Other types show their windows and manual commands in auto mode only.
                if (cachedProgram.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
                } else { // OFF or ON
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                    PoolProgramActivity.this.recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(false);
                }
            }
            // Full rebind, so every card re-reads the cache after the visibility changes.
            PoolProgramActivity.this.recyclerViewAdapter.notifyDataSetChanged();
        }
}

    /**
     * Temps d'activation des sorties
     */
    static class OutputTimeActivationSection extends Section {

        //Activité
        PoolProgramActivity activity;

        String title;
        int index;

        /**
         * Controls the second, reset-button row: it adds that row to the count and makes it
         * visible. It starts false.
         */
        boolean displayResetButton = false;

        public OutputTimeActivationSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.section_header, R.layout.custom_footer, R.layout.custom_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One row for the total time, and two when the reset button is shown.
            if (displayResetButton) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewtype) {
            // View type 1, used at position 1, is the reset button. Each type's item layout comes
            // from getItemResourceId.
            if (viewtype == 0) {
                return new CustomViewHolder(view);
            } else {
                return new ButtonViewHolder(view);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index) {
            if (index == 0) {
                //Temps total d'activation
                CustomViewHolder itemHolder = (CustomViewHolder) holder;
                itemHolder.tvTitle.setText(activity.getString(R.string.totalOutputActivationTime));
                // The total activation time is divided by 60 with integer division. The unit
                // string is singular for 0 or 1 and plural above: 150 gives "2" with the plural,
                // 119 gives "1" with the singular. programIndex is used as the output index.
                String text = (activity.device.outputs.get(activity.programIndex).getTotalActivationTime() / 60) + " " + activity.getString( (activity.device.outputs.get(activity.programIndex).getTotalActivationTime() / 60) > 1 ? R.string.heures: R.string.heure );
                itemHolder.tvInfo.setText(text);
            } else if (index == 1) {
                //Remise à zéro du temps d'activation
                ButtonViewHolder itemHolder = (ButtonViewHolder) holder;
                itemHolder.tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                itemHolder.tvTitle.setGravity(Gravity.CENTER);
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                itemHolder.tvTitle.setText(activity.getString(R.string.resetOutputActivationTime));
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping asks for confirmation before anything is reset.
                        sendResetOutputActivationTime();
                    }
                });
                if (displayResetButton) {
                    itemHolder.itemView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.itemView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Confirmation dialog. Yes resets the output's total by its id through NetworkingModule;
         * on success the local total is zeroed and the list refreshed, and on failure a connection
         * error is shown.
         */
        private void sendResetOutputActivationTime() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.resetOutputActivationTime));
            builder.setMessage(activity.getString(R.string.resetOutputActivationTimeAlert));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.showBusy(true);

                    NetworkingModule.INSTANCE.resetOutputTotalActivationTime(activity.device.outputs.get(activity.programIndex).getmId(), new Runnable() {
                        @Override
                        public void run() {
                            activity.showBusy(false);
                            // The local total is set to 0 without re-reading the output, then the
                            // adapter rebinds.
                            activity.device.outputs.get(activity.programIndex).setTotalActivationTime(0);
                            activity.recyclerViewAdapter.update();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            activity.showBusy(false);
                            App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.connexionimpossible));
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog alert = builder.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        @Override
        public int getItemResourceId(int viewtype) {
            // Layout by view type: custom_listitem for the time row, home_listitem for the button.
            if (viewtype == 0) {
                return R.layout.custom_listitem;
            } else {
                return R.layout.home_listitem;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            // Position 1 is the button type; every other position is the text row.
            if (i == 1) {
                return 1;
            } else {
                return 0;
            }
        }

        static class CustomViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            public CustomViewHolder(View view) {
                super(view);
                ivProduct = (ImageView) view.findViewById(R.id.productImageView);
                ivAlert = (ImageView) view.findViewById(R.id.alertImageView);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
                tvInfo = (TextView) view.findViewById(R.id.infoTextView);
                container = view.getRootView();

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
}

        static class ButtonViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public ButtonViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.titleTextView);
            }
}
}

    /**
     * Commandes manuelles
     */
    static class ManualCommandsSection extends Section {

        //Activité
        PoolProgramActivity activity;

        String title;
        int index;

        public ManualCommandsSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null) {
                // The count must match the row choice in onBindItemViewHolder: pH treatment gives
                // the injection row, other treatments the pause row, and other program types
                // forced on plus pause.
                PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

                if (programEP.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto) {
                    if (programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {

                        if (programEP.metadata != null) {
                            String treatmentType = programEP.getMetadata().optString("treatmentType");
                            if (treatmentType.equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())) {
                                //Treatment pH: commande pour injection manuelle
                                return 1;
                            }
                        }


                        //Autre treatment: pause uniquement
                        return 1;
                    }

                    //Mode auto, pas de treatment: forçage ON et pause
                    return 2;
                }

                //Pas de commandes disponibles hors mode auto
                return 0;
            }

            //Pas d'appareil: pas de commandes manuelles disponibles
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

            if (this.title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            // Program 0 of the device's model, named maPiscine here. When it is off, manual
            // injection is blocked.
            PoolProgramming.PoolProgram maPiscine = activity.device.poolProgramming.mPrograms[0];
            boolean maPiscineOff = (maPiscine.mode == PoolProgramming.PoolProgram.PoolProgramMode.off);

            boolean syncModeChanged = (deviceProgram.mode != programEP.mode);

            // With no rows the footer is always hidden. Otherwise a pending mode change takes
            // precedence over the program 0 off notice.
            if (getContentItemsTotal() != 0) {

                if (syncModeChanged) {
                    //Changement de mode: disponible après transmission
                    footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else if (maPiscineOff &&
                        (programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) &&
                        (programEP.metadata != null) &&
                        (programEP.metadata.optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue()))
                ) {
                    //Pas de action manuelle possible si Ma piscine off et treatment pH
                    footerHolder.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.tvTitle.setText("");
                    footerHolder.tvTitle.setVisibility(View.GONE);
                }
            } else {
                //Pas de commandes manuelles: masquer footer
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewtype) {
            return new ManualCommandsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int index) {

            ManualCommandsViewHolder itemHolder = (ManualCommandsViewHolder) holder;

            PoolProgramming.PoolProgram programEP = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram deviceProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
            PoolProgramming.PoolProgram maPiscine = activity.device.poolProgramming.mPrograms[0];
            boolean maPiscineOff = (maPiscine.mode == PoolProgramming.PoolProgram.PoolProgramMode.off);
            boolean syncModeChanged = (deviceProgram.mode != programEP.mode);
            //Forçage ON ou injection manuelle disponible (sinon pause seule)
            boolean forcedOnAvailable = true;
            // forcedOnAvailable is false for treatment programs that are not pH, including those
            // without metadata, which leaves them only the pause row.
            if ((programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
                    && ((programEP.metadata == null) || (!programEP.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue())))
            ) {
                forcedOnAvailable = false;
            }

            //Commandes communes
            if (index == 0) {
                if (forcedOnAvailable) {

                    // pH treatment turns row 0 into manual injection instead of forced on.
                    if ((programEP.programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) && (programEP.metadata != null) && (programEP.getMetadata().optString("treatmentType").equals(PoolProgramming.PoolProgram.TreatmentType.pH.getStringValue()))) {
                        //Injection manuelle (menu)
                        itemHolder.tvTitle.setText(activity.getString(R.string.manualInjection));
                        itemHolder.tvStatus.setText(activity.getString(R.string.waterairManualCommandDescription));
                        itemHolder.tvStatus.setVisibility(View.VISIBLE);

                        if (maPiscineOff) {

                            //Désactiver le menu injection si Ma Piscine off
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                            itemHolder.container.setOnClickListener(null);
                            itemHolder.ivAlert.setVisibility(View.GONE);
                        } else {
                            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.onClickManualInjection();
                                }
                            });
                            itemHolder.ivAlert.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Forcage ON
                        itemHolder.tvTitle.setText(activity.getString(R.string.forcedOn));
                        itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                        itemHolder.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.onClickManualCommands();
                            }
                        });
                        itemHolder.ivAlert.setVisibility(View.VISIBLE);
                    }
                } else {
                    //Pause
                    itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                    itemHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onClickPause();
                        }
                    });
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            } else if (index == 1) {
                //Pause
                itemHolder.tvTitle.setText(activity.getString(R.string.pause));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onClickPause();
                    }
                });
                itemHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // A pending mode change overrides every row set above: grey title, no click, no arrow.
            if (syncModeChanged) {
                //Désactiver les menus si changement de mode
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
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
                container = (LinearLayout) view.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // Status colour is taken through the application context; it is the same grey used
                // by the other cards.
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
}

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
}

	/**
	 * Frost protection card: a single plain row with no click, and a footer text fixed at
	 * construction.
	 */
	static class FrostFreeSection extends Section {

		PoolProgramActivity activity;
		String title;
		int index;
		/**
		 * Footer text supplied by the adapter; the pool pump passes the frost protection
		 * description.
		 */
		String footer;

		class FrostFreeViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public FrostFreeViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvStatus = itemView.findViewById(R.id.infoTextView);
				onOffSwitch = itemView.findViewById(R.id.infoSwitch);
				container = itemView.findViewById(R.id.container);

				// Everything but the title is hidden, and no click is set anywhere, so the row
				// only informs.
				ivAlert.setVisibility(View.GONE);
				ivProduct.setVisibility(View.GONE);
				tvStatus.setVisibility(View.GONE);
				onOffSwitch.setVisibility(View.GONE);
			}
}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
}

		public FrostFreeSection(PoolProgramActivity activity, String title, String footer, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.footer = footer;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			if ((activity).device != null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new FrostFreeSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			FrostFreeSection.HeaderViewHolder headerHolder = (FrostFreeSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new FrostFreeSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FrostFreeSection.FooterViewHolder footerHolder = (FrostFreeSection.FooterViewHolder) holder;
			// The footer always shows the stored text; its visibility stays as the holder
			// constructor set it.
			footerHolder.tvTitle.setText(footer);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			FrostFreeViewHolder itemHolder = (FrostFreeViewHolder) holder;
			itemHolder.tvTitle.setText(activity.getString(R.string.frostProtection));
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new FrostFreeSection.FrostFreeViewHolder(view);
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
}

	/**
	 * Daily adjustment card: one row with the cached adaptOffset in hours, opening the filtering
	 * type screen.
	 */
	static class DailyAjustSection extends Section {
		PoolProgramActivity activity;
		String title;
		int index;
		String footer;

		class DailyAjustViewHolder extends RecyclerView.ViewHolder {
			private final ImageView ivProduct;
			private final ImageView ivAlert;
			private final TextView tvTitle;
			private final TextView tvStatus;
			private final Switch onOffSwitch;
			private final LinearLayout container;

			public DailyAjustViewHolder(View itemView) {
				super(itemView);

				ivProduct = itemView.findViewById(R.id.productImageView);
				ivAlert = itemView.findViewById(R.id.alertImageView);
				tvTitle = itemView.findViewById(R.id.titleTextView);
				tvStatus = itemView.findViewById(R.id.infoTextView);
				onOffSwitch = itemView.findViewById(R.id.infoSwitch);
				container = itemView.findViewById(R.id.container);

				// Grey arrow shown in place of the alert icon
				Drawable d = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
				d.mutate();
				//noinspection deprecation
				d.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
				ivAlert.setImageDrawable(d);

				ivProduct.setVisibility(View.GONE);
				onOffSwitch.setVisibility(View.GONE);
			}
}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
}

		public DailyAjustSection(PoolProgramActivity activity, String title, String footer, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
			this.footer = footer;
		}

		@Override
		public int getContentItemsTotal() {
			if ((activity).device != null) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new DailyAjustSection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			DailyAjustSection.HeaderViewHolder headerHolder = (DailyAjustSection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
			return new DailyAjustSection.DailyAjustViewHolder(view);
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			DailyAjustViewHolder itemHolder = (DailyAjustViewHolder) holder;
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			itemHolder.tvTitle.setText(activity.getString(R.string.dailyAjust));
			// adaptOffset 0 prints "none". Otherwise integer division by 60 gives hours: 120
			// prints "2" with the compact hour suffix, and values between 1 and 59 print "0".
			if (program.adaptOffset == 0) {
				itemHolder.tvStatus.setText(activity.getString(R.string.none));
			} else {
				itemHolder.tvStatus.setText(String.valueOf(program.adaptOffset / 60) + activity.getString(R.string.compactHour));
			}

			itemHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping opens FilteringTypeActivity with programIndex.
					activity.onClickFilteringType();
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new DailyAjustSection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			DailyAjustSection.FooterViewHolder footerHolder = (DailyAjustSection.FooterViewHolder) holder;
			// The adapter passes an empty footer, so the footer stays hidden there.
			if (!footer.isEmpty()) {
				footerHolder.tvTitle.setText(footer);
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else {
				footerHolder.tvTitle.setText("");
				footerHolder.tvTitle.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
}

	/**
	 * Start-of-season boost button for heat pump programs. It is disabled while program 0 of the
	 * device is off, or while a mode change is not yet transmitted.
	 */
	private static class HeatPumpStartSeasonBoost extends Section {

		PoolProgramActivity activity;
		String title;
		int index;

		/**
		 * Static nested holders: unlike most holders here they need no activity, only views.
		 */
		static class HeatPumpStartSeasonBoostViewHolder extends RecyclerView.ViewHolder {
			private final ImageView imageView;
			private final TextView textView;
			private final ImageView ivAlert;

			public HeatPumpStartSeasonBoostViewHolder(View itemView) {
				super(itemView);

				imageView = itemView.findViewById(R.id.productImageView);
				textView = itemView.findViewById(R.id.titleTextView);
				ivAlert = itemView.findViewById(R.id.alertImageView);

				imageView.setVisibility(View.GONE);
				ivAlert.setVisibility(View.GONE);
				// The centred title serves as the button label.
				textView.setGravity(Gravity.CENTER);
			}
}

		static class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
}

		static class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
}

		public HeatPumpStartSeasonBoost(PoolProgramActivity activity, String title, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			// The adapter passes 0, which gives the single button row.
			if (index == 0) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view,int viewType) {
			return new HeatPumpStartSeasonBoostViewHolder(view);
		}


		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new HeatPumpStartSeasonBoost.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram dataModelPoolProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
			// True when program 0 of the device's model is in off mode.
			boolean pumpIsForced = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;

			// Footer order: pending mode change, then program 0 off, else the feature description.
			// The footer is visible in all three cases.
			if (dataModelPoolProgram.mode != program.mode) {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else if (pumpIsForced) {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureUnavailableBecauseFiltrationIsOff));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			} else {
				footerHolder.tvTitle.setText(activity.getString(R.string.featureBoostOnStartSeasonDescription));
				footerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			HeatPumpStartSeasonBoostViewHolder itemHolder = (HeatPumpStartSeasonBoostViewHolder) holder;

			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
			PoolProgramming.PoolProgram dataModelPoolProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];
			boolean pumpIsForced = activity.device.poolProgramming.mPrograms[0].mode == PoolProgramming.PoolProgram.PoolProgramMode.off;
			boolean isModeReadyToBeSent = (dataModelPoolProgram.mode != program.mode);

			switch (index) {
				case 0:
					itemHolder.textView.setText(activity.getString(R.string.boostOnStartSeason));
					// Program 0 off: no click and grey text.
					if (pumpIsForced) {
						itemHolder.itemView.setOnClickListener(null);
						itemHolder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
					} else {
						itemHolder.textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						itemHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.primary));

					// The confirmation dialog and the boost command are handled by the activity.
					itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								activity.onClickSendStartSeasonBoost();
							}
						});
					}
					break;
				default:
					break;
			}

			// A mode change not yet transmitted disables the boost
			if (isModeReadyToBeSent) {
				itemHolder.itemView.setOnClickListener(null);
				itemHolder.textView.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeatPumpStartSeasonBoost.HeaderViewHolder(view);
		}


		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
}

	/**
	 * Heat pump priority card that reuses the speed radio layout: the first button is filtering
	 * priority, the second heating priority, and the third is removed.
	 */
	static class HeatingFilteringPrioritySection extends Section {

		PoolProgramActivity activity;
		String title;
		int index;

		class HeatingFilteringPriorityViewHolder extends RecyclerView.ViewHolder {
			private RadioGroup radioGroup;
			private RadioButton filteringPriorityButton;
			private RadioButton heatingPriorityButton;

			public HeatingFilteringPriorityViewHolder(View itemView) {
				super(itemView);

				radioGroup = itemView.findViewById(R.id.speedRadioGroup);
				filteringPriorityButton = itemView.findViewById(R.id.speed1RadioButton);
				heatingPriorityButton = itemView.findViewById(R.id.speed2RadioButton);
				RadioButton radioButtonToRemove = itemView.findViewById(R.id.speed3RadioButton);
				// The removal happens once per holder, so every later binding sees only two
				// buttons.
				radioGroup.removeView(radioButtonToRemove);
			}
}

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public HeaderViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
			}
}

		class FooterViewHolder extends RecyclerView.ViewHolder {
			private final TextView tvTitle;

			public FooterViewHolder(View view) {
				super(view);
				tvTitle = view.findViewById(R.id.tvTitle);
				tvTitle.setVisibility(View.VISIBLE);
			}
}

		public HeatingFilteringPrioritySection(PoolProgramActivity activity, String title, int sectionParameters) {
			super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_radiogroup_listitem);

			this.activity = activity;
			this.title = title;
			this.index = sectionParameters;
		}

		@Override
		public int getContentItemsTotal() {
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder getItemViewHolder(View view,int viewType) {
			return new HeatingFilteringPriorityViewHolder(view);
		}


		@Override
		public RecyclerView.ViewHolder getFooterViewHolder(View view) {
			return new HeatingFilteringPrioritySection.FooterViewHolder(view);
		}

		@Override
		public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
			FooterViewHolder footerHolder = (FooterViewHolder) holder;
			PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			String heatingPriorityString = activity.getString(R.string.heatingPriority);
			String filteringPriorityString = activity.getString(R.string.filteringPriority);
			// The footer names the current priority: heating when isFilteringDependant is true,
			// filtering otherwise.
			if (program.isFilteringDependant()) {
				footerHolder.tvTitle.setText(heatingPriorityString);
			} else {
				footerHolder.tvTitle.setText(filteringPriorityString);
			}
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			HeatingFilteringPriorityViewHolder itemHolder = (HeatingFilteringPriorityViewHolder) holder;
			final PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

			switch (position) {
				case 0:
					itemHolder.filteringPriorityButton.setText(activity.getString(R.string.filtering).toUpperCase());
					itemHolder.heatingPriorityButton.setText(activity.getString(R.string.heating).toUpperCase());

					// Detach the listener while restoring the checked state
					itemHolder.radioGroup.setOnCheckedChangeListener(null);
					// The checked state is restored only for heat pump programs that are not in
					// off mode; otherwise this binding checks nothing.
					if (programCache.programType == PoolProgramming.PoolProgram.PoolProgramType.heatPump && programCache.mode != PoolProgramming.PoolProgram.PoolProgramMode.off) {
						if (!programCache.isFilteringDependant()) {
							itemHolder.filteringPriorityButton.setChecked(true);
						} else {
							itemHolder.heatingPriorityButton.setChecked(true);
						}
					}

					itemHolder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup radioGroup, int i) {

							// The first button clears forcesFiltering and the second sets it. The
							// refresh rebinds this card and its footer, and runs checkDifferences.
							if (i == R.id.speed1RadioButton) {
								programCache.forcesFiltering = false;
							} else if (i == R.id.speed2RadioButton) {
								programCache.forcesFiltering = true;
							}
							activity.updateUI();
						}
					});
					break;
				default:
					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
			return new HeatingFilteringPrioritySection.HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
			HeatingFilteringPrioritySection.HeaderViewHolder headerHolder = (HeatingFilteringPrioritySection.HeaderViewHolder) holder;
			headerHolder.tvTitle.setText(title);
			headerHolder.tvTitle.setAllCaps(true);
			if (title.isEmpty()) {
				headerHolder.tvTitle.setVisibility(View.GONE);
			} else {
				headerHolder.tvTitle.setVisibility(View.VISIBLE);
			}
		}


		@Override
		public int getItemViewTypeForPosition(int position) {
			return 0;
		}
}

    /**
     * Single change colour button for lighting programs without a recognised spotlight type.
     */
    static class ColorChangeSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public ColorChangeSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Show only if in lighting program mode
            if (activity.device != null) {
                if (DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.lighting)
                    return 1;

            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            footerHolder.tvTitle.setText("");
            footerHolder.tvTitle.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ColorChangeViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ColorChangeViewHolder btnHolder = (ColorChangeViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            PoolProgramming.PoolProgram newProgram = activity.device.poolProgramming.mPrograms[activity.programIndex];

            if (position == 0) {
                btnHolder.tvTitle.setText(activity.getString(R.string.changeColor));
                btnHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));

                btnHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onClickChangeColor sends the command, first writing the pending
                        // configuration when the cache differs from the device.
                        activity.onClickChangeColor();
                    }
                });
            }
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }

}

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

}

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class ColorChangeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public ColorChangeViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);

                // The title is centred both ways so the row reads as a button.
                tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            }

}

}

    /**
     * pH can replacement button: two yes/no questions, then a report of the replacement through
     * NetworkingPool.
     */
    static class CanisterRemplacementSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public CanisterRemplacementSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.small_section_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        static class ButtonViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public ButtonViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.titleTextView);

            }

}

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ButtonViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ButtonViewHolder btnHolder = (ButtonViewHolder) holder;

            if (position == 0) {
                btnHolder.tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                btnHolder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                btnHolder.tvTitle.setText(activity.getString(R.string.canisterReplacement));
                btnHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            }

            // A tap starts the two-question dialog flow.
            btnHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didChangePHCanVolumeAlert();
                }
            });
        }

        /**
         * First question: no closes with nothing sent; yes moves on to the volume question.
         */
        private void didChangePHCanVolumeAlert() {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");

            alert.setMessage(activity.getString(R.string.didYouChangeYourPHCan));

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    PHCanDidChangeAlert();
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            AlertDialog dialog = alert.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        /**
         * Second question: both answers report the replacement. Yes also opens the pool settings
         * screen once the report succeeds; no reports with no callbacks.
         */
        private void PHCanDidChangeAlert() {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("");

            alert.setMessage(activity.getString(R.string.didTheVolumeOfYourPHCanChanged));

            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    NetworkingPool.INSTANCE.reportPHCanReplacement(activity.connectedPool,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent poolSettings = new Intent(activity, PoolSettingsActivity.class);
                                    activity.startActivity(poolSettings);
                                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                }
                            }, null);
                }
            });

            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    NetworkingPool.INSTANCE.reportPHCanReplacement(activity.connectedPool, null, null);
                }
            });

            AlertDialog dialog = alert.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.primary));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
}

    /**
     * Pool pump boost row that opens ManualBoostActivity. It is greyed out, with a footer note,
     * while the cached mode differs from the device's.
     */
    static class BoostSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public BoostSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One row whenever a device exists; the adapter's update() decides whether the card is
            // visible.
            if (activity.device != null)
                return 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            // The footer appears only while a mode change waits for transmission.
            if (valueChanged) {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new BoostViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BoostViewHolder sectionHolder = (BoostViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            sectionHolder.tvTitle.setText(activity.getString(R.string.boost));

            // A pending mode change disables the row; otherwise black text, a click to the boost
            // screen, and the arrow.
            if (valueChanged) {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                sectionHolder.container.setOnClickListener(null);
                sectionHolder.ivAlert.setVisibility(View.GONE);
            } else {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                sectionHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickBoost();
                    }
                });
                sectionHolder.ivAlert.setVisibility(View.VISIBLE);
            }
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }

}

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

}

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class BoostViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BoostViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);
                Drawable arrowImage = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowImage.mutate();
                arrowImage.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowImage);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                tvStatus = itemView.findViewById(R.id.infoTextView);

                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = itemView.findViewById(R.id.container);


                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }

}

}

    /**
     * Start-a-backwash row that opens BackwashActivity; a pending mode change disables it, as with
     * the boost card.
     */
    static class BackwashSection extends Section {

        PoolProgramActivity activity;
        String title;
        int index;

        public BackwashSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            if (activity.device != null)
                return 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);

            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            // The footer appears only while the cached mode differs from the device's.
            if (valueChanged) {
                footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setText("");
                footerHolder.tvTitle.setVisibility(View.GONE);
            }


        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new BackwashViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BackwashViewHolder sectionHolder = (BackwashViewHolder) holder;

            PoolProgramming.PoolProgram oldProgram = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            // Compare differences
            boolean valueChanged = activity.device.poolProgramming.mPrograms[activity.programIndex].mode != oldProgram.mode;

            if (position == 0) {
                sectionHolder.tvTitle.setText(activity.getString(R.string.startABackwash));
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                sectionHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onClickBackwash();
                    }
                });
                sectionHolder.ivAlert.setVisibility(View.VISIBLE);
            }

            // Applied after the row set-up, so a pending mode change wins.
            if (valueChanged) {
                sectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                sectionHolder.container.setOnClickListener(null);
                sectionHolder.ivAlert.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /*****************************************************************
         * The view holder for the footer
         *****************************************************************/
        class FooterViewHolder extends RecyclerView.ViewHolder {


            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);

                tvTitle.setVisibility(View.VISIBLE);
            }

}

        /*****************************************************************
         * The view holder for the header */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }

}

        /*****************************************************************
         * The view holder for the home item
         *****************************************************************/
        class BackwashViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public BackwashViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);

                ivAlert = itemView.findViewById(R.id.alertImageView);
                Drawable arrowImage = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowImage.mutate();
                arrowImage.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowImage);

                tvTitle = itemView.findViewById(R.id.titleTextView);

                tvStatus = itemView.findViewById(R.id.infoTextView);

                onOffSwitch = itemView.findViewById(R.id.infoSwitch);

                container = itemView.findViewById(R.id.container);


                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);

            }

}

}

    /**
     * Backwash reminder card driven by connectedPool's reminder: an on/off switch, then, when
     * reminders are on, the frequency row and, with the automaticBackwash feature, an automatic
     * activation switch.
     */
    static class BackwashReminderSection extends Section {
        PoolProgramActivity activity;

        public BackwashReminderSection(PoolProgramActivity activity) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.custom_togglable_listitem);

            this.activity = activity;
        }

        @Override
        public int getContentItemsTotal() {
            // A frequency above 0 means reminders are on: 3 rows with the automatic feature, 2
            // without. A frequency of 0 leaves only the switch.
            if(activity.connectedPool.getBackwashReminder().getFrequency() > 0) {
                if (App.getInstance().isFeatureAvailable(App.Feature.automaticBackwash)) return 3;
                else return 2;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View header) {
            return new HeaderViewHolder(header);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View footer) {
            return new FooterViewHolder(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View itemView, int viewType) {
            return new CustomViewHolder(itemView);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // The header text comes from the layout; only its capitalisation is set here.
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // The footer describes automatic backwash, with the automatic activation label passed
            // into the string.
            footerHolder.tvTitle.setText(activity.getString(R.string.automaticBackwashDescription, activity.getString(R.string.automaticActivation)));

            // The footer is shown only when row 2 exists, that is, reminders are on and the
            // feature is available.
            if(activity.connectedPool.getBackwashReminder().getFrequency() > 0 && App.getInstance().isFeatureAvailable(App.Feature.automaticBackwash)) {
                footerHolder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                footerHolder.tvTitle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            CustomViewHolder itemHolder = (CustomViewHolder) holder;

            switch (position) {

                case 0:
                    itemHolder.toggleSwitch.setVisibility(View.VISIBLE);
                    itemHolder.tvInfo.setVisibility(View.GONE);

                    itemHolder.tvTitle.setText(App.getInstance().getString(R.string.reminders));
                    // The listener is cleared before setChecked, so binding is not taken as a
                    // toggle.
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(null);
                    itemHolder.toggleSwitch.setChecked(activity.connectedPool.getBackwashReminder().getFrequency() > 0);
                    itemHolder.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        activity.showBusy(true);
                        // Kept so a failed update can restore the frequency as it was before the
                        // toggle.
                        final int previousFrequency = activity.connectedPool.getBackwashReminder().getFrequency();

                        // Switching on stores 15 as the frequency and switching off stores 0. The
                        // change is made on connectedPool itself, not on a clone.
                        if (isChecked) {
                            activity.connectedPool.getBackwashReminder().setFrequency(15);
                        } else {
                            activity.connectedPool.getBackwashReminder().setFrequency(0);
                        }

                        NetworkingPool.INSTANCE.updateConnectedPool(activity.connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                activity.showBusy(false);
                                activity.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Failure: restore the previous frequency, clear busy, refresh,
                                // and show the connection error.
                                activity.connectedPool.getBackwashReminder().setFrequency(previousFrequency);
                                activity.showBusy(false);
                                activity.updateUI();
                                App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                            }
                        });

                    });
                    break;

                case 1:
                    itemHolder.toggleSwitch.setVisibility(View.GONE);
                    itemHolder.tvInfo.setVisibility(View.VISIBLE);

                    itemHolder.tvTitle.setText(activity.getString(R.string.frequency));
                    // The frequency followed by the literal " jours".
                    itemHolder.tvInfo.setText(activity.connectedPool.getBackwashReminder().getFrequency() + " jours");

                    itemHolder.container.setOnClickListener(v -> {

                        // The dialog reports back through
                        // mBackwashReminderDurationSelectionHandler, which saves the new interval
                        // and resets the last-reminder date.
                        new BackwashReminderDurationDialog(activity, activity.mBackwashReminderDurationSelectionHandler, activity.connectedPool.getBackwashReminder().getFrequency()).show();
                    });
                    break;

                case 2:
                    itemHolder.toggleSwitch.setVisibility(View.VISIBLE);
                    itemHolder.tvInfo.setVisibility(View.GONE);

                    itemHolder.tvTitle.setText(activity.getString(R.string.automaticActivation));
                    itemHolder.toggleSwitch.setOnCheckedChangeListener(null);
                    itemHolder.toggleSwitch.setChecked(activity.connectedPool.getBackwashReminder().getAutomaticBackwash());
                    itemHolder.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                        activity.showBusy(true);

                        // Written straight onto connectedPool before the request; success clears
                        // busy and refreshes.
                        activity.connectedPool.getBackwashReminder().setAutomaticBackwash(isChecked);

                        NetworkingPool.INSTANCE.updateConnectedPool(activity.connectedPool, new Runnable() {
                            @Override
                            public void run() {
                                activity.showBusy(false);
                                activity.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(activity, activity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    });
                    break;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
}

        static class CustomViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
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
     * Pool pump mode card: one row showing the cached rule and opening the pump mode screen, and a
     * footer with filtering advice for today.
     */
    static class AutomaticFilteringSection extends Section {
        PoolProgramActivity activity;
        String title;
        int index;

        public AutomaticFilteringSection(PoolProgramActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            if (activity.device != null) {
                // One row whenever a device exists; update() decides both visibility and whether
                // the footer is shown.
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View header) {
            return new HeaderViewHolder(header);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View footer) {
            return new FooterViewHolder(footer);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View itemView, int viewType) {
            return new ModeFilteringViewHolder(itemView);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);

            if (title.isEmpty()) {
                headerHolder.tvTitle.setVisibility(View.GONE);

            } else {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {

            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            String footerString = "";

            // Programs come from the cache; the temperature comes from the device's
            // maxDailyTemperature.
            PoolProgramming poolProgramming = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming;
            double temperature = activity.device.poolProgramming.maxDailyTemperature;

            // compute recommended filtering time depending on temperature
            // If Rule is not by temperature, we get the total filtering time
            // If Rule is by temperature, we must retrieve the temperature ranges

            boolean canIterateOnTemperatures = true;
            // The advice always uses program 0 of the cache, not programIndex.
            PoolProgramming.PoolProgram program = poolProgramming.mPrograms[0];

            // Integer.MAX_VALUE marks an unknown temperature
            if (program.mode == PoolProgramming.PoolProgram.PoolProgramMode.auto && temperature != Integer.MAX_VALUE) {

                PoolProgramming.PoolProgram.TemperatureSchedule schedule = null;
                int timeInMin = -1;
                try {
                    //get filtering schedule for today
                    int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    // Calendar.DAY_OF_WEEK from 1 to 7 selects today's filtering schedule; null is
                    // handled below.
                    schedule = program.getFilteringScheduleFor(dayOfWeek);

                    // No schedule, or a rule other than temperature: fall back to the first stored
                    // preset and show a recommended time instead of ranges.
                    if (schedule == null || program.rule != PoolProgramming.PoolProgram.PoolProgramRule.temperature) {

                        canIterateOnTemperatures = false;

                        // Use the first preset
                        ArrayList<JSONObject> presetsSchedules = DataManager.getInstance().getTemperatureSchedulePresets();
                        if (presetsSchedules != null && !presetsSchedules.isEmpty()) {

                            PoolProgramming.PoolProgram.TemperatureSchedule preset = new PoolProgramming.PoolProgram.TemperatureSchedule();
                            preset.jsonIJCDecode(presetsSchedules.get(0));
                            // Preset path: temperature to threshold index, then to the preset's
                            // position list, then to that thresholds entry. Its total time,
                            // divided by 60, is passed to the recommended time string.
                            timeInMin = PoolProgramming.PoolProgram.TemperatureSchedule.getTotalTime(preset.thresholds.get(preset.indexes.get(poolProgramming.getTemperatureThresholdIndexFrom(temperature)))) / 60;
                            footerString += activity.getString(R.string.recommendedFilteringTime, timeInMin);
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure in the block above skips the ranges step; the footer keeps
                    // whatever text it had when the failure came.
                    canIterateOnTemperatures = false;
                }

                if (canIterateOnTemperatures) {

                    ArrayList<PoolProgramming.PoolProgram.TimeRange> ranges = null;

                    try {

                        // Threshold index for the temperature, shifted by adaptOffset / 60
                        // positions; an adaptOffset of 120 moves the lookup two positions further.
                        int index = poolProgramming.getTemperatureThresholdIndexFrom(temperature);
                        try {
                            // A failing lookup is ignored and leaves ranges null, so the footer
                            // stays empty.
                            ranges = schedule.getThresholdAtIndex(schedule.getIndexAtPosition(index) + poolProgramming.mPrograms[0].adaptOffset / 60);
                        } catch (Exception ignored) {
                        }

                        if (ranges != null) {
                            footerString = activity.getString(R.string.filteringTimeRanges) + " : ";
                            for (int i = 0; i < ranges.size(); i++) {
                                if (i > 0) footerString += ", ";
                                // Each range prints start / 60 and end / 60, so a range from 480
                                // to 600 prints 8 and 10. Ranges are joined by commas and the list
                                // ends with a period.
                                footerString += activity.getString(R.string.fromXToY, ranges.get(i).start / 60, ranges.get(i).end / 60);
                            }
                            footerString += ".";
                        }

                    } catch (Exception ignored) {
                    }
                }
            }

            // Empty when program 0 is not in auto mode, or when the temperature is the MAX_VALUE
            // marker.
            footerHolder.tvTitle.setText(footerString);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

            PoolProgramming poolProgramming = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming;
            PoolProgramming.PoolProgram program = poolProgramming.mPrograms[activity.programIndex];

            ModeFilteringViewHolder itemHolder = (ModeFilteringViewHolder) holder;

            itemHolder.tvTitle.setText(R.string.mode);
            // The status shows the rule's toString. The click passes the position, which
            // onClickMode does not use.
            itemHolder.tvStatus.setText(program.rule.toString());
            itemHolder.tvStatus.setVisibility(View.VISIBLE);

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onClickMode(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class ModeFilteringViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ModeFilteringViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The arrow is shown because this row opens another screen.
                ivAlert.setVisibility(View.VISIBLE);
                onOffSwitch.setVisibility(View.GONE);
            }
}

        class AutomaticFilteringViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public AutomaticFilteringViewHolder(View itemView) {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.VISIBLE);
            }
}

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                // Header text size fixed at 13sp for this card.
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
}

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
}
}

}
