/*
 * Edits one daily time slot of the water level regulator's program, held as start and end minutes
 * since midnight in a BLAGMistingStartEnd taken from the device cache. The radio buttons show one
 * of two time pickers at a time. Each picker change rebuilds the slot, sets its misting time from
 * the duration and, unless the program metadata sets bypassFillingTimeRangeLimit, caps it at 180
 * minutes. updateUI then pushes the slot back into both pickers and the duration label. The Done
 * option validates the slot and copies it into the first program in the cache before closing.
 * DeleteSection is a one-row list section whose row resets the slot and goes through the same
 * validation.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.connectedpool.data_model.products.Product;

public class WaterLevelRegulatorWindowActivity extends WFBLActivity {

    /**
     * Neither index is assigned in onCreate; both are written to the saved state.
     */
    private int programIndex, windowIndex;
    private Product device;

    /**
     * The slot being edited. Picker changes and the delete row modify it, and onValidate copies
     * its fields into the cache.
     */
    private BLAGMistingStartEnd waterLevelWindow;
    private FloatingActionButton mSendButton;

    private CustomTimePicker mStartTimePicker;
    private CustomTimePicker mEndTimePicker;
    private TextView durationTextView;
    private TextView durationDescriptionTextView;

    private CurvesView curvesView;
    private TextView mOptionTextView;


    public WaterLevelRegulatorWindowActivity() {
        this.windowIndex = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pool_window_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);

        device = connectedPool.getWaterLevelRegulator();

        if (null == device) {
            finish();
            return;
        }

        // Only the first start/end entry of the program is edited.
        waterLevelWindow = DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[programIndex].mStartEnds[0];


        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.timeSlot));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mOptionTextView = findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });

        mStartTimePicker = findViewById(R.id.startTimePicker);
        mEndTimePicker = findViewById(R.id.endTimePicker);

        // Both pickers step in 5-minute increments.
        mStartTimePicker.setMinutesGranularity(5);
        mEndTimePicker.setMinutesGranularity(5);

        mStartTimePicker.setClickable(false);
        mEndTimePicker.setClickable(false);

        RadioButton rbStart = findViewById(R.id.debutButton);
        rbStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickStart();
            }
        });

        RadioButton rbEnd = findViewById(R.id.finButton);
        rbEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEnd();
            }
        });

        durationTextView = findViewById(R.id.durationTextView);

        durationDescriptionTextView = findViewById(R.id.durationDescriptionTextView);
        durationDescriptionTextView.setText(R.string.maximumTimeSlotDurationIsThreeHours);
        durationDescriptionTextView.setBackgroundColor(0);

        // The three-hour hint is hidden when the live device's program metadata sets
        // bypassFillingTimeRangeLimit. The listeners below skip the 180-minute cap in that same
        // case. INVISIBLE keeps the hint's layout space.
        if (mThisActivity.device.agriculturalData.mPrograms[programIndex].getMetadata() != null &&
                mThisActivity.device.agriculturalData.mPrograms[programIndex].getMetadata().optBoolean("bypassFillingTimeRangeLimit"))
            durationDescriptionTextView.setVisibility(View.INVISIBLE);


        // Rebuilds the whole slot from both pickers whichever one moved, using hour*60 + minute;
        // 08:00 to 09:30 gives 480 and 570. Misting time is the slot duration times 60 with no
        // interval, and the label shows the duration as HH:MM.
        mStartTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                waterLevelWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                waterLevelWindow.setMistingTime(waterLevelWindow.getDuration() *60);
                waterLevelWindow.setIntervalTime(0);

                durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", (waterLevelWindow.getDuration() / 60), (waterLevelWindow.getDuration() % 60)));
                // Null metadata counts as no bypass, so the cap check runs.
                if (mThisActivity.device.agriculturalData.mPrograms[programIndex].getMetadata() != null ?
                        !mThisActivity.device.agriculturalData.mPrograms[programIndex].metadata.optBoolean("bypassFillingTimeRangeLimit") : true) {
                    checkWaterLevelWindowDuration();
                }
                // Writes a possibly capped end time back into the end picker.
                updateUI();
            }
        });
        // Mirrors the start listener so that either picker produces the same slot.
        mEndTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                waterLevelWindow.setTime(mStartTimePicker.getCurrentHour() * 60 + mStartTimePicker.getCurrentMinute(), mEndTimePicker.getCurrentHour() * 60 + mEndTimePicker.getCurrentMinute());
                waterLevelWindow.setMistingTime(waterLevelWindow.getDuration() *60);
                waterLevelWindow.setIntervalTime(0);

                durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", (waterLevelWindow.getDuration() / 60), (waterLevelWindow.getDuration() % 60)));
                if (mThisActivity.device.agriculturalData.mPrograms[programIndex].getMetadata() != null ?
                        !mThisActivity.device.agriculturalData.mPrograms[programIndex].metadata.optBoolean("bypassFillingTimeRangeLimit") : true) {

                    checkWaterLevelWindowDuration();
                }
                updateUI();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", programIndex);
        outState.putInt("windowIndex", windowIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Caps the slot at 180 minutes by moving only the end, wrapping past midnight. A start of
     * 22:30 (1350) gives (1350 + 180) % 1440 = 90, which is 01:30.
     */
    void checkWaterLevelWindowDuration(){
        if (waterLevelWindow.getDuration() > 180) {
            waterLevelWindow.setUptoTime((waterLevelWindow.getFromTime() + 180) % 1440);
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The clock format follows the system 12/24-hour setting on every refresh.
        mStartTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        mEndTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // getTime fills these one-element arrays as output parameters.
        int[] fromMinutes = new int[1];
        int[] toMinutes = new int[1];
        waterLevelWindow.getTime(fromMinutes, toMinutes);


        Integer fromMins = fromMinutes[0];
        Integer toMins = toMinutes[0];

        // Values outside 0 to 1439 minutes show as 00:00 instead of being passed to the picker.
        if (fromMins >= 0 && fromMins < (24 * 60)) {
            mStartTimePicker.setCurrentHour(fromMins / 60);
            mStartTimePicker.setCurrentMinute(fromMins % 60);
        } else {
            mStartTimePicker.setCurrentHour(0);
            mStartTimePicker.setCurrentMinute(0);
        }

        if (toMins >= 0 && toMins < (24 * 60)) {
            mEndTimePicker.setCurrentHour(toMins / 60);
            mEndTimePicker.setCurrentMinute(toMins % 60);
        } else {
            mEndTimePicker.setCurrentHour(0);
            mEndTimePicker.setCurrentMinute(0);
        }

        durationTextView.setText(getString(R.string.duration) + " : " + String.format("%02d:%02d", (waterLevelWindow.getDuration() / 60), (waterLevelWindow.getDuration() % 60)));

    }


    /**
     * A null message means the slot is valid. Its fields are then copied into the first start/end
     * of program 0 in the cache and the screen closes. Any other message shows an error popup and
     * keeps the screen open.
     */
    private void onValidate() {
        String message = getValidationFailedMessageFor(waterLevelWindow);
        if (message == null) {
            waterLevelWindow.copyFieldsToStartEnd(DataManager.getInstance().getDeviceCache(device).agriculturalData.mPrograms[0].mStartEnds[0]);
            finish();
        } else {
            showWrongProgrammingPopup();
        }
    }

    private String getValidationFailedMessageFor(BLAGMistingStartEnd misting) {
        return null;
    }

    /**
     * The popup is non-cancelable, and OK only dismisses it, leaving the slot as edited.
     */
    private void showWrongProgrammingPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wrongProgramming);
        builder.setMessage("Wrong programmation");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });
        builder.setCancelable(false);
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));

    }
    /**
     * The radio buttons switch which picker is visible; INVISIBLE keeps the hidden picker's space
     * in the layout.
     */
    public void onClickStart() {
        mStartTimePicker.setVisibility(View.VISIBLE);
        mEndTimePicker.setVisibility(View.INVISIBLE);
    }

    public void onClickEnd() {
        mEndTimePicker.setVisibility(View.VISIBLE);
        mStartTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Reacts only to updates of this device while resumed. The module update popup is hidden only
     * when the cache differs from the device in neither configuration nor programming. The pickers
     * are then refreshed from the slot.
     */
    @Override
    protected void handleDeviceUpdate(Product device) {
        if (!isResumed || null == this.device || !this.device.equals(device)) {
            return;
        }
        if ((!DataManager.getInstance().getDeviceCache(device).isConfigurationDifferent(device)) && (!DataManager.getInstance().getDeviceCache(device).isProgrammingDifferent(device)))
            App.getInstance().hideModuleUpdatePopup();
        else
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        updateUI();
    }


    /**
     * A section with a header and one row. It keeps the activity so the row can edit its slot, and
     * index decides whether the row is bound.
     */
    static class DeleteSection extends Section {
        WaterLevelRegulatorWindowActivity activity;
        String title;
        int index;


        public DeleteSection(WaterLevelRegulatorWindowActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.home_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * The section always has exactly one row, and every row uses view type 0.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int i) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The header shows the title upper-cased.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.tvTitle.setText(title);
            holder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int i) {
            return new DeleteViewHolder(view);
        }

        /**
         * Only index 0 gets a label and a click handler. Row 0 is styled as a centered red delete
         * entry with no product image. A click calls doReset on the slot and then onValidate,
         * which saves the reset slot into the cache and closes the screen.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
            final DeleteViewHolder holder = (DeleteViewHolder) viewHolder;
            if (index == 0) {

                if (pos == 0) {
                    holder.ivProduct.setVisibility(View.GONE);
                    holder.tvTitle.setText(R.string.delete);
                    holder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));
                    holder.tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.waterLevelWindow.doReset();
                        activity.onValidate();
                    }
                });
            }

        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }


        /**
         * The alert icon is hidden as soon as the holder is created, so delete rows never show it.
         */
        class DeleteViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final TextView tvTitle;
            private final ImageView ivAlert;

            public DeleteViewHolder(View itemView) {
                super(itemView);
                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }

    }


}
