/*
 * Edits one timed window of a lighting program: the start and end times and the days of the week
 * on which it runs. The window is worked on as a separate RelaySlot copy. It is written back into
 * the device cache entry for lines[programIndex].slots[windowIndex] only when onValidate finds no
 * error, and the activity then finishes. The recycler view shows a seven-row day section and a
 * delete row, and both change the same working slot. Time-picker listeners write picker values
 * into the slot. updateUI pushes slot values back into the pickers, the duration label and the
 * list.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Calendar;

/**
 * Both indices are chosen by the caller through intent extras and are kept in the saved state.
 * Without them a recreated activity would fall back to program 0, window 0.
 */
public class LightingProgramWindowActivity extends WFBLActivity {

    private PoolWindowRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    
    private TextView mOptionTextView;
    private TextView durationTextView;
    private FloatingActionButton mSendButton;

    /**
     * Working copy that holds all edits. The cached slot it came from stays unchanged until
     * validation passes.
     */
    private RelaySlot slot;
    
    private CustomTimePicker mStartTimePicker;
    private CustomTimePicker mEndTimePicker;
    
    private CurvesView curvesView;

    private int programIndex;
    private int windowIndex;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lighting_program_window_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);
        
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        
        // Saved state wins over the intent, so a recreated activity keeps the window it was
        // editing. A missing key in either source gives index 0.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            windowIndex = savedInstanceState.getInt("windowIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
            windowIndex = getIntent().getIntExtra("windowIndex", 0);
        }
        
        // With no current device there is no cache to read a line from, so the screen closes
        // before any view that depends on the slot is built.
        if (device == null) {
            finish();
            return;
        } else {
            // Create a new slot from the current slot if it exists, or empty if it does not
            slot = new RelaySlot();
            // A window counts as existing when its index is below the number of set slots in the
            // line. For example, with 2 set slots, windowIndex 2 opens a new, empty window.
            if (DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getSetSlots().size() > windowIndex) {
                // current slot exists, copy it
                DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].mSlots[windowIndex].copyFieldsTo(slot);
            } else {
                // current slot does not exist, activate it on every day of the week
                slot.setDays(127);
            }
        }

        // The title is 1-based, so windowIndex 0 shows as "timeSlot 1".
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.timeSlot) + " " + (windowIndex+1));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new PoolWindowRecyclerViewAdapter((LightingProgramWindowActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);

        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
        
        mStartTimePicker = (CustomTimePicker) findViewById(R.id.startTimePicker);
        mEndTimePicker = (CustomTimePicker) findViewById(R.id.endTimePicker);
        // Both pickers step in 5-minute increments. setClickable(false) on both leaves the radio
        // buttons below as the only way to choose which picker is shown.
        mStartTimePicker.setMinutesGranularity(5);
        mEndTimePicker.setMinutesGranularity(5);
        mStartTimePicker.setClickable(false);
        mEndTimePicker.setClickable(false);
        
        ((RadioButton) findViewById(R.id.debutButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStart();
            }
        });
        ((RadioButton) findViewById(R.id.finButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEnd();
            }
        });

        durationTextView = (TextView) findViewById(R.id.durationTextView); 
        
        // Each listener reads both pickers, not just the changed one, because setTime needs the
        // start and end together. Times are minutes since midnight: 07:30 becomes 7*60+30 = 450.
        // The duration is then shown as HH:MM, so 90 minutes reads "01:30".
        mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                LightingProgramWindowActivity.this.slot.setTime(mStartTimePicker.getCurrentHour()* 60 + mStartTimePicker.getCurrentMinute(),
                        mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                durationTextView.setText(getString(R.string.duration) + " : " +
                        String.format("%02d:%02d", slot.getDuration()/60, slot.getDuration()%60));
            }
        });
        mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                LightingProgramWindowActivity.this.slot.setTime(mStartTimePicker.getCurrentHour()* 60 + mStartTimePicker.getCurrentMinute(),
                        mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                durationTextView.setText(getString(R.string.duration) + " : " +
                        String.format("%02d:%02d", slot.getDuration()/60, slot.getDuration()%60));
            }
        });

    }

    /**
     * Only the two indices are saved. The edited slot is not saved, so on recreation it is copied
     * again from the cache and unsaved edits are lost.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("programIndex", programIndex);
        savedInstanceState.putInt("windowIndex", windowIndex);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
        // Picker display follows the system's 12/24-hour setting each time, so a change made while
        // the screen was in the background shows up on resume.
        mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        mEndTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        
        // getTime returns its two values through one-element arrays used as output parameters.
        int[] startTime = new int[1];
        int[] endTime = new int[1];
        slot.getTime(startTime, endTime);
        int startTimeSlot = startTime[0];
        int endTimeSlot = endTime[0];
        // Only 0..1439 is a valid minute of the day. Any other value, such as a negative time on
        // an empty slot, shows the picker at 00:00 instead.
        if (startTimeSlot >= 0 && startTimeSlot < 1440) {
            mStartTimePicker.setCurrentHour(startTimeSlot / 60);
            mStartTimePicker.setCurrentMinute(startTimeSlot % 60);
        } else {
            mStartTimePicker.setCurrentHour(0);
            mStartTimePicker.setCurrentMinute(0);
        }
        if (endTimeSlot >= 0 && endTimeSlot < 1440) {
            mEndTimePicker.setCurrentHour(endTimeSlot / 60);
            mEndTimePicker.setCurrentMinute(endTimeSlot % 60);
        } else {
            mEndTimePicker.setCurrentHour(0);
            mEndTimePicker.setCurrentMinute(0);
        }
        
        durationTextView.setText(getString(R.string.duration) + " : " +
                                 String.format("%02d:%02d", slot.getDuration()/60, slot.getDuration()%60));

    }
    
    /**
     * The cache entry is overwritten only when validation returns no message. Otherwise the dialog
     * is shown and the activity stays open so the user can correct the window.
     */
    private void onValidate() {
        // Check if the program is valid
        if (getValidationFailedMessageFor(slot) == null) {
            slot.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].mSlots[windowIndex]);
            finish();
        } else {
            showWrongProgrammingPopup();
        }
    }

    /**
     * The message is worked out again here rather than passed in. It matches the one that failed,
     * because the slot has not changed in between.
     */
    private void showWrongProgrammingPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wrongProgramming);
        builder.setMessage(getValidationFailedMessageFor(slot));
        // The OK handler does nothing beyond closing the dialog. With setCancelable(false), OK is
        // the only way to dismiss it.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        // The button can only be fetched after show(), because the dialog's buttons do not exist
        // until then.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.primary));
    }
    
    private String getValidationFailedMessageFor(RelaySlot relaySlotToTest) {

        String alertString;

        // A reset slot (the delete path) skips every check, so deleting a window always succeeds.
        if (relaySlotToTest.isReset()) {
            return null;    // always return null for a "Reset" slot
        }
        
        // first check that "from" is earlier than "to", except if "to" is midnight
        if (relaySlotToTest.mFrom >= relaySlotToTest.mTo && relaySlotToTest.mTo != 0) {
            return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
        }

        RelayLine currentLine = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];

        // simple method which iterates on the other time slots
        for (int currentSlotNumber = 0; currentSlotNumber < currentLine.getSetSlots().size(); currentSlotNumber++) {
            if ((windowIndex != currentSlotNumber) && relaySlotToTest.overlaps(currentLine.mSlots[currentSlotNumber])) {
                // timeslot inter-mixing : error
                alertString = App.getInstance().getString(R.string.theTimeSlotOverlapsWithAnotherOne) + " : ";
                alertString += App.getInstance().getString(R.string.timeSlot);
                alertString += " " + (currentSlotNumber + 1) + " ";
                alertString += "(" + currentLine.mSlots[currentSlotNumber].getTimeStringRepresentation(App.getInstance()) + ").";
                return alertString;
            }
        }

        // OK
        return null;
    }

    public void onClickStart() {
        mStartTimePicker.setVisibility(View.VISIBLE);
        mEndTimePicker.setVisibility(View.INVISIBLE);
    }
    
    public void onClickEnd() {
        mEndTimePicker.setVisibility(View.VISIBLE);
        mStartTimePicker.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Device updates are handled only while this screen is resumed and only for the device being
     * edited. If the cached configuration or programming differs from the incoming product, the
     * update popup is shown, otherwise it is hidden. Either way the UI is refreshed.
     */
    @Override
    protected void handleDeviceUpdate(Product product) {
        if (isResumed) {
            if (device != null && device.equals(product)) {
                if (DataManager.getInstance().getDeviceCache(product).isConfigurationDifferent(product)
                        || DataManager.getInstance().getDeviceCache(product).isProgrammingDifferent(product)) {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                } else {
                    App.getInstance().hideModuleUpdatePopup();
                }
                updateUI();
            }
        }
    }

    /**
     * Section "0" holds the seven days and section "1" holds the delete row. update() looks
     * sections up by these keys.
     */
    private class PoolWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        // everything is done in the Section classes
        public PoolWindowRecyclerViewAdapter(LightingProgramWindowActivity context) {
            addSection(String.valueOf(0), new PoolWindowDaysSection(context, "", 0));
            addSection(String.valueOf(1), new DeleteSection(context, "", 0));
        }

        public void update() {
            // Delete is shown only for an existing window, using the same set-slot count test as
            // onCreate. A new window has nothing to delete. notifyDataSetChanged then rebinds
            // every row, which refreshes the day checkmarks after a toggle.
            recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex].getSetSlots().size() > windowIndex);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    static class PoolWindowDaysSection extends Section {
        LightingProgramWindowActivity activity;
        String title;
        int index;
        /**
         * One Calendar is shared by all rows and moved to a new day on each bind. It is used only
         * to produce the localized day name.
         */
        Calendar calendar;

        public PoolWindowDaysSection(LightingProgramWindowActivity context, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = context;
            this.title = title;
            this.index = index;

            calendar = Calendar.getInstance();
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

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new PoolWindowDaysViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoolWindowDaysViewHolder itemViewHolder = (PoolWindowDaysViewHolder) holder;

            // Set day of week date/time
            calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek() + position) % 7);

            DateFormat mDateFormat = new DateFormat();
            // "cccc" gives the full stand-alone day name. Its first letter is then capitalized,
            // since some locales return names in lowercase.
            String stringDay = mDateFormat.format("cccc", calendar.getTime()).toString();
            if (!stringDay.isEmpty()) {
                stringDay = stringDay.substring(0, 1).toUpperCase() + stringDay.substring(1);
            }

            // bit index of the day in the days mask (Monday is bit 0)
            int dayIndex = (position + (calendar.getFirstDayOfWeek() - 2)) % 7;
            if (dayIndex < 0) {
                dayIndex += 7;
            }
            final int dayOffset = dayIndex;

            // check if day is checked
            boolean active = (activity.slot.getDays() & (1 << dayOffset)) != 0;

            itemViewHolder.tvTitle.setText(stringDay);
            itemViewHolder.ivAlert.setVisibility(active ? View.VISIBLE : View.INVISIBLE);

            // The click flips this row's bit using the active value captured at bind time. It
            // stays correct because updateUI rebinds every row after each toggle.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int days = activity.slot.getDays();
                    days = active ? days & ~(1<<dayOffset) : days | (1<<dayOffset);
                    activity.slot.setDays(days);
                    activity.updateUI();
                }
            });

        }

        @Override
        public int getContentItemsTotal() {
            return 7;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolWindowDaysViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // mutate() gives this holder its own drawable state, so the color filter does not
                // change other uses of the same checkmark resource.
                Drawable checkmarkDrawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmarkDrawable.mutate();
                checkmarkDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(checkmarkDrawable);

                // The shared list-item layout is cut down to a title and a checkmark: the product
                // image and status text are hidden, and the checkmark starts hidden until bind
                // decides.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.INVISIBLE);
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

    static class DeleteSection extends Section {
        LightingProgramWindowActivity activity;
        String title;
        int index;

        public DeleteSection(LightingProgramWindowActivity context, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = context;
            this.title = title;
            this.index = index;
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

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new DeleteViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeleteViewHolder itemViewHolder = (DeleteViewHolder) holder;

            // The constructor call above always passes index 0, and the section has a single row,
            // so this branch sets up that one delete row.
            if (index == 0) {

                if (position == 0) {
                    // Delete button
                    itemViewHolder.ivProduct.setVisibility(View.GONE);
                    itemViewHolder.tvTitle.setText(R.string.delete);
                    itemViewHolder.tvTitle.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.redcolor));
                    itemViewHolder.tvTitle.setGravity(Gravity.CENTER);
                }

                // Deleting works by resetting the working slot and then validating it. A reset
                // slot always passes, so the reset values are copied into the cache entry and the
                // screen closes.
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.slot.doReset();
                        activity.onValidate();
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

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            }
        }

        class DeleteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;

            public DeleteViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
