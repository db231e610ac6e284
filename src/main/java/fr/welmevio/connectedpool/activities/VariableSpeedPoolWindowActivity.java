/*
 * Edits one variable-speed filtration window of one pool program held in the DataManager device
 * cache, picked by program and window index from the intent or saved state. onCreate loads the
 * cached window (or a blank one) into poolWindow and copies it into poolWindowCpy; every later
 * edit targets only that copy. Four sections of a sectioned RecyclerView (speed, times, days,
 * delete) bind to the copy and the windowContinue flag. The time dialogs report back through
 * mButtonHandler, which adjusts the copy and refreshes the list. Validating commits the copy to
 * the cache, by overwriting or appending, and deleting removes the cached window; both then finish
 * the activity.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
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
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowOffTimeDialog;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowOnTimeDialog;
import fr.welmevio.connectedpool.dialogs.VariableSpeedWindowStartEndDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The nested sections read and write the activity's poolWindowCpy, windowContinue, device and
 * indices directly, so they need a live, fully created activity instance.
 */
public class VariableSpeedPoolWindowActivity extends WFBLActivity {

    /**
     * Working copy shown and edited by every section and by mButtonHandler; it reaches the cache
     * only through onValidate.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindowCpy;
    /**
     * Snapshot of the cached window at creation; initValues uses its isReset state to choose
     * between the validate and add labels.
     */
    private PoolProgramming.PoolProgram.PoolWindow poolWindow;
    private CurvesView curvesView;
    private TextView mEnteteTextView;
    private TextView mOptionTextView;
    private PoolVariableSpeedWindowRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    private int programIndex;
    private int windowIndex;
    /**
     * When true the window filters continuously (off time 0). The times section then shows only
     * two rows, and any start/end change resets on to the full duration.
     */
    private boolean windowContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.variable_speed_pool_window_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);   //show back button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.curvesView = (CurvesView) findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onValidate();
            }
        });

        // Only the two indices survive recreation, so after a configuration change the copy is
        // rebuilt from the cache and unsaved edits start over.
        if (savedInstanceState != null) {
            this.programIndex = savedInstanceState.getInt("programIndex", 0);
            this.windowIndex = savedInstanceState.getInt("windowIndex", 0);
        }
        else
        {
            if(getIntent() != null)
            {
                this.programIndex = getIntent().getIntExtra("programIndex", 0);
                this.windowIndex = getIntent().getIntExtra("windowIndex", 0);
            }
        }

        // With no pool controller there is no cache to edit, so the activity closes before any
        // cache lookup can run.
        this.device = connectedPool.getPoolController();
        if (this.device == null) {
            finish();
            return;
        }

        // If the program has no window at windowIndex yet, poolWindow stays a fresh object and the
        // screen acts as an "add" form. Otherwise the cached fields are copied in, so the cache
        // entry itself is never touched before validation.
        this.poolWindow = new PoolProgramming.PoolProgram.PoolWindow();
        if (DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].getNumberOfSettedWindows() > this.windowIndex) {
            DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].mVariableSpeedWindows.get(this.windowIndex).copyFieldsTo(this.poolWindow);
        }
        this.poolWindowCpy = new PoolProgramming.PoolProgram.PoolWindow();
        this.poolWindow.copyFieldsTo(this.poolWindowCpy);

        // windowIndex is zero-based, so index 0 is shown as slot 1.
        mEnteteTextView.setText(getString(R.string.timeSlot) + " " + (this.windowIndex + 1));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter must exist before initValues and onResume, because updateUI calls it.
        this.recyclerViewAdapter = new PoolVariableSpeedWindowRecyclerViewAdapter((VariableSpeedPoolWindowActivity) mThisActivity);
        recyclerView.setAdapter(this.recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        initValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", this.programIndex);
        outState.putInt("windowIndex", this.windowIndex);
    }

    /**
     * Normalises the working copy before the first bind. It sets the button label, applies
     * defaults for a new window, clamps an unset start, and derives the continuous flag from the
     * off time.
     */
    private void initValues() {
        mOptionTextView.setVisibility(View.VISIBLE);
        if (this.poolWindow.isReset() == false) {
            mOptionTextView.setText(R.string.valider);
        }
        else {
            mOptionTextView.setText(R.string.add);
            // A new window defaults to speed 2 and to mask 127, which sets all seven day bits
            // (bits 0 to 6), so every day starts selected.
            this.poolWindowCpy.setSpeed(2);
            this.poolWindowCpy.setDays(127);
        }

        // An unset or negative start resets both bounds to 0. The start/end dialog then opens on 0
        // and validation passes, because an end of 0 is never rejected.
        if (this.poolWindowCpy.start == -1 || this.poolWindowCpy.start < 0) {
            this.poolWindowCpy.start = 0;
            this.poolWindowCpy.end = 0;
        }

        // An off time of -1 means no on/off cycle has been set, so the copy becomes continuous.
        // getDuration() is treated as minutes and multiplied by 60 to match on/off, which the rows
        // format as seconds. A 120-minute window gets on = 7200 and off = 0.
        if (this.poolWindowCpy.getOff() == -1) {
            this.poolWindowCpy.setOn(this.poolWindowCpy.getDuration()*60);
            this.poolWindowCpy.setOff(0);
        }

        // Continuous mode is not stored as a field; it is inferred from off == 0. A window saved
        // with a zero off time therefore reopens with the switch on.
        if (this.poolWindowCpy.getOff() == 0) {
            this.windowContinue = true;
        }
    }

    /**
     * Rebinds every row from poolWindowCpy. The dialog handler, the switch and the day toggles
     * call it after each change, and onResume calls it too.
     */
    protected void updateUI() {
        this.recyclerViewAdapter.update();
    }

    /**
     * Commits only when validation returns null; on failure the copy stays as it is and a popup
     * explains why.
     */
    private void onValidate() {
        if (getValidationFailedMessageFor(this.poolWindowCpy) == null) {
            // The same existence test as onCreate decides the path. An existing window gets the
            // copy's fields written into the cached object. A new one has the copy object itself
            // appended to the list, which is harmless because the activity finishes right after.
            if (DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].getNumberOfSettedWindows() > this.windowIndex) {
                this.poolWindowCpy.copyFieldsTo(DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].mVariableSpeedWindows.get(this.windowIndex));
            }
            else {
                DataManager.getInstance().getDeviceCache(this.device).poolProgramming.mPrograms[this.programIndex].mVariableSpeedWindows.add(this.poolWindowCpy);
            }

            finish();
        }
        else {
            showWrongProgrammingPopup();
        }
    }

    /**
     * Runs the validation again just to get the message text. Its OK button only dismisses, and
     * the dialog cannot be cancelled any other way.
     */
    private void showWrongProgrammingPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wrongProgramming);
        builder.setMessage(getValidationFailedMessageFor(this.poolWindowCpy));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.show();
        Button okBt = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBt.setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Returns null when the window is acceptable, else a localized message. Only windows whose
     * isReset is false are checked. An end of 0 always passes, while any other end must be after
     * start: start 600 with end 300 fails, and start 600 with end 0 passes.
     */
    private String getValidationFailedMessageFor(PoolProgramming.PoolProgram.PoolWindow poolWindow) {
        if (poolWindow.isReset() == false) {
            if (poolWindow.start >= poolWindow.end && poolWindow.end != 0) {
                return App.getInstance().getString(R.string.theEndTimeMustBeLaterThanTheStartTime);
            }
        }

        return null;
    }

    /**
     * Formats a duration as two-digit hours and minutes with the compact unit strings, and drops
     * the hours when they are 0. For example 1 h 30 gives "01h 30m"-style text, while 0 h 5 gives
     * only "05" plus the minute unit.
     */
    private String showDuration(int hour, int minute) {
        if (hour > 0) {
            return String.format(Locale.FRANCE, "%02d%s %02d%s", hour, getString(R.string.compactHour), minute, getString(R.string.compactMinute));
        }
        else {
            return String.format(Locale.FRANCE, "%02d%s", minute, getString(R.string.compactMinute));
        }
    }

    /**
     * Time rows: position 0 is start/end, 1 is the continuous switch, 2 is the on time and 3 is
     * the off time. getContentItemsTotal hides rows 2 and 3 in continuous mode.
     */
    static class VariableSpeedPoolWindowSection extends Section {
        VariableSpeedPoolWindowActivity activity;
        int index;

        public VariableSpeedPoolWindowSection(VariableSpeedPoolWindowActivity activity, final int index) {
            super(R.layout.custom_header, R.layout.custom_listitem);
            this.index = index;

            this.activity = activity;
        }

        /**
         * The item type comes from getItemViewTypeForPosition, where only position 1 maps to type
         * 0 and so gets the switch holder.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            if (itemType == 0) {
                return new SwitchViewHolder(view);
            }
            else {
                return new CustomViewHolder(view);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The start/end dialog is seeded from the copy and answers with
            // VARIABLE_SPEED_WINDOW_STARTEND_OK to mButtonHandler.
            if (position == 0) {
                CustomViewHolder customViewHolder = ((CustomViewHolder) viewHolder);
                customViewHolder.ivProduct.setImageResource(R.drawable.play);
                customViewHolder.ivProduct.getDrawable().mutate();
                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                customViewHolder.tvTitle.setText(String.format("%s / %s", activity.getString(R.string.debut), activity.getString(R.string.fin)));
                customViewHolder.tvInfo.setText(activity.poolWindowCpy.getTimeStringRepresentation(activity));

                customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VariableSpeedWindowStartEndDialog alertDialog = new VariableSpeedWindowStartEndDialog(activity, activity.mButtonHandler, 0, activity.poolWindowCpy.start, activity.poolWindowCpy.end, false);
                        alertDialog.show();
                    }
                });
            }
            else if (position == 1) {
                // Stacks a grey background drop with a primary-coloured continuous icon in a
                // LayerDrawable. Each drawable is mutated first, so its colour filter does not
                // tint other users of the same resource.
                SwitchViewHolder switchViewHolder = (SwitchViewHolder) viewHolder;
                Drawable backgroundDrawable = ContextCompat.getDrawable(activity, R.drawable.drop_alonecontinue);
                backgroundDrawable.mutate();
                backgroundDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

                Drawable foregroundDrawable = ContextCompat.getDrawable(activity, R.drawable.continu);
                foregroundDrawable.mutate();
                foregroundDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundDrawable;
                layers[1] = foregroundDrawable;

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                switchViewHolder.ivProduct.setImageDrawable(layerDrawable);

                switchViewHolder.tvTitle.setText(R.string.continuousFiltration);

                // The listener is detached before setChecked. Otherwise rebinding a recycled view
                // would fire the previous listener, rewrite on/off and call updateUI again from
                // inside a bind.
                switchViewHolder.continuousSwitch.setOnCheckedChangeListener(null);
                switchViewHolder.continuousSwitch.setChecked(activity.windowContinue);
                switchViewHolder.continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        activity.windowContinue = isChecked;

                        // Turning continuous on makes the window run its whole duration. Turning
                        // it off seeds a 10-minute on / 50-minute off cycle.
                        if (activity.windowContinue) {
                            activity.poolWindowCpy.setOff(0);
                            activity.poolWindowCpy.setOn(activity.poolWindowCpy.getDuration()*60);
                        }
                        else {
                            activity.poolWindowCpy.setOn(10*60);
                            activity.poolWindowCpy.setOff(50*60);
                            // Keeps on + off within the window length by shrinking off. For a
                            // 30-minute window, 600 + 3000 > 1800, so off becomes 1200 seconds.
                            if (activity.poolWindowCpy.getOn() + activity.poolWindowCpy.getOff() > activity.poolWindowCpy.getDuration()*60) {
                                activity.poolWindowCpy.setOff(activity.poolWindowCpy.getDuration()*60 - activity.poolWindowCpy.getOn());
                            }
                        }

                        activity.updateUI();
                    }
                });
            }
            else if (position == 2) {
                CustomViewHolder customViewHolder = ((CustomViewHolder) viewHolder);
                customViewHolder.ivProduct.setImageResource(R.drawable.drop_new_reverse);
                customViewHolder.ivProduct.getDrawable().mutate();
                customViewHolder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                customViewHolder.tvTitle.setText(activity.getString(R.string.on));

                customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Besides the current value, the dialog gets the window length in seconds,
                        // and it answers with VARIABLE_SPEED_WINDOW_ON_TIME_OK.
                        VariableSpeedWindowOnTimeDialog alertDialog = new VariableSpeedWindowOnTimeDialog(activity, activity.device, activity.mButtonHandler, activity.poolWindowCpy.getOn(), activity.poolWindowCpy.getDuration()*60);
                        alertDialog.show();
                    }
                });

                // Splits the on time, in seconds, into whole hours and leftover minutes, dropping
                // any seconds. 5430 gives hour 1 and minute 30.
                int hour = activity.poolWindowCpy.getOn() / 3600;
                int minute = (activity.poolWindowCpy.getOn() - hour*3600) / 60;
                customViewHolder.tvInfo.setText(activity.showDuration(hour, minute));
            }
            else if (position == 3) {
                CustomViewHolder customViewHolder = ((CustomViewHolder) viewHolder);
                Drawable backgroundDrawable = ContextCompat.getDrawable(activity, R.drawable.drop_alonesoak);
                backgroundDrawable.mutate();
                backgroundDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);

                Drawable foregroundDrawable = ContextCompat.getDrawable(activity, R.drawable.soak);
                foregroundDrawable.mutate();
                foregroundDrawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                Drawable[] layers = new Drawable[2];
                layers[0] = backgroundDrawable;
                layers[1] = foregroundDrawable;

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                customViewHolder.ivProduct.setImageDrawable(layerDrawable);

                customViewHolder.tvTitle.setText(activity.getString(R.string.off));

                customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors the on-time row. The off dialog gets the current off time and
                        // the window length, and answers with VARIABLE_SPEED_WINDOW_OFF_TIME_OK.
                        VariableSpeedWindowOffTimeDialog alertDialog = new VariableSpeedWindowOffTimeDialog(activity, activity.device, activity.mButtonHandler, activity.poolWindowCpy.getOff(), activity.poolWindowCpy.getDuration()*60);
                        alertDialog.show();
                    }
                });

                int hour = activity.poolWindowCpy.getOff() / 3600;
                int minute = (activity.poolWindowCpy.getOff() - hour*3600) / 60;
                customViewHolder.tvInfo.setText(activity.showDuration(hour, minute));
            }
        }

        /**
         * Depends on windowContinue, so the switch listener must call updateUI for rows 2 and 3 to
         * appear or disappear.
         */
        @Override
        public int getContentItemsTotal() {
            if (activity.windowContinue) {
                return 2;
            }
            else {
                return 4;
            }
        }

        @Override
        public int getItemResourceId(final int position) {
            if (position == 0) {
                return R.layout.internet_listitem;
            }
            else {
                return R.layout.custom_listitem;
            }
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            if (position == 1) {
                return 0;
            }
            else {
                return 1;
            }
        }

        /**
         * Bound to the layout whose internetSwitch view serves as the continuous-filtration
         * toggle.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {
            ImageView ivProduct;
            TextView tvTitle;
            Switch continuousSwitch;

            public SwitchViewHolder(final View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                continuousSwitch = (Switch) itemView.findViewById(R.id.internetSwitch);
            }
        }

        /**
         * The alert icon is hidden once at construction, and no bind code shows it again.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;

            public CustomViewHolder(final View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single row with three radio buttons mapping to speeds 1, 2 and 3 of the working copy.
     */
    static class RadioGroupSection extends Section {
        VariableSpeedPoolWindowActivity activity;
        int index;

        public RadioGroupSection(VariableSpeedPoolWindowActivity activity, final int index) {
            super(R.layout.custom_header, R.layout.custom_radiogroup_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RadioGroupSectionHolder radioGroupSectionHolder = ((RadioGroupSectionHolder) viewHolder);
            if (position == 0) {
                radioGroupSectionHolder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                radioGroupSectionHolder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                radioGroupSectionHolder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());

                // The listener is detached while the saved speed is checked, so binding does not
                // write back into the copy. A speed outside 1 to 3 leaves the group's current
                // checked state unchanged.
                radioGroupSectionHolder.speedRadioGroup.setOnCheckedChangeListener(null);
                switch (activity.poolWindowCpy.getSpeed()) {
                    case 1:
                        radioGroupSectionHolder.speed1Button.setChecked(true);
                        break;
                    case 2:
                        radioGroupSectionHolder.speed2Button.setChecked(true);
                        break;
                    case 3:
                        radioGroupSectionHolder.speed3Button.setChecked(true);
                        break;
                    default:
                        break;
                }

                // Speed changes write to the copy only and do not refresh the list, because no
                // other row depends on speed.
                radioGroupSectionHolder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.speed1RadioButton:
                                activity.poolWindowCpy.setSpeed(1);
                                break;

                            case R.id.speed2RadioButton:
                                activity.poolWindowCpy.setSpeed(2);
                                break;

                            case R.id.speed3RadioButton:
                                activity.poolWindowCpy.setSpeed(3);
                                break;

                            default: break;
                        }
                    }
                });
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            return 0;
        }

        class RadioGroupSectionHolder extends RecyclerView.ViewHolder {
            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button;
            private RadioButton speed2Button;
            private RadioButton speed3Button;

            public RadioGroupSectionHolder(final View itemView) {
                super(itemView);

                speedRadioGroup = (RadioGroup) itemView.findViewById(R.id.speedRadioGroup);
                speed1Button = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                speed2Button = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                speed3Button = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);
            }
        }
    }

    /**
     * Seven day rows, each toggling one bit of the copy's day mask. The rows are ordered from the
     * locale's first day of week, while the bits stay fixed with Monday as bit 0.
     */
    static class PoolWindowDaysSection extends Section {
        VariableSpeedPoolWindowActivity activity;
        Calendar calendar;
        String title;
        int index;

        public PoolWindowDaysSection(VariableSpeedPoolWindowActivity activity, String title, final int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;

            // One Calendar is shared by every bind of this section and is overwritten each time,
            // so it holds no state between rows.
            this.calendar = Calendar.getInstance();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerViewHolder = ((HeaderViewHolder) viewHolder);
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new PoolWindowDaysViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PoolWindowDaysViewHolder poolWindowDaysViewHolder = ((PoolWindowDaysViewHolder) viewHolder);

            // Moves the calendar to the weekday shown at this row, counted from the locale's first
            // day, so that its localized full name can be read.
            this.calendar.set(Calendar.DAY_OF_WEEK, (this.calendar.getFirstDayOfWeek()+position)%7);

            DateFormat df = new DateFormat();
            String day = df.format("cccc", this.calendar.getTime()).toString();
            if (!day.isEmpty())
            {
                day = day.substring(0, 1).toUpperCase() + day.substring(1);
            }

            // Bit index in the days mask, Monday being bit 0
            int dayCalendarIndex = (position + (this.calendar.getFirstDayOfWeek()-2)) % 7;
            // Java's % keeps the sign of the dividend. With Sunday as first day (value 1),
            // position 0 gives (0 - 1) % 7 = -1, which becomes 6, so Sunday is bit 6. With Monday
            // first (value 2), position 0 maps to bit 0.
            if (dayCalendarIndex < 0) {
                dayCalendarIndex += 7;
            }

            // The checkmark is shown when this day's bit is set in the copy.
            boolean dayUsed = (activity.poolWindowCpy.getDays() & (1 << dayCalendarIndex)) != 0;

            poolWindowDaysViewHolder.tvTitle.setText(day);
            poolWindowDaysViewHolder.ivAlert.setVisibility(dayUsed ? View.VISIBLE : View.INVISIBLE);

            // The bit index is copied into a final local so the click listener captures this row's
            // value, not a later bind's.
            final int days = dayCalendarIndex;
            poolWindowDaysViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips only this day's bit from the state captured at bind time, then rebinds
                    // so the checkmark and the captured state follow. For mask 127 and bit 2,
                    // clearing gives 123.
                    int dayBits = activity.poolWindowCpy.getDays();
                    if (dayUsed) {
                        dayBits &= ~(1 << days);
                    }
                    else {
                        dayBits |= 1 << days;
                    }

                    activity.poolWindowCpy.setDays(dayBits);
                    activity.updateUI();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            return 7;
        }

        /**
         * The checkmark drawable is tinted once per holder and starts invisible;
         * onBindItemViewHolder decides its visibility for each day.
         */
        class PoolWindowDaysViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public PoolWindowDaysViewHolder(final View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);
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

    /**
     * Registers the four sections under keys "0" to "3" in display order: speed, times, days,
     * delete. Only the speed section has no header.
     */
    private class PoolVariableSpeedWindowRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public PoolVariableSpeedWindowRecyclerViewAdapter(VariableSpeedPoolWindowActivity activity) {
            super();

            final RadioGroupSection section0 = new RadioGroupSection(activity, 0);
            addSection("0", section0);

            final VariableSpeedPoolWindowSection section1 = new VariableSpeedPoolWindowSection(activity, 0);
            addSection("1", section1);

            final PoolWindowDaysSection section2 = new PoolWindowDaysSection(activity, getString(R.string.days), 0);
            addSection("2", section2);

            final DeleteSection section3 = new DeleteSection(activity, 0);
            addSection("3", section3);

            getSection("0").setHasHeader(false);
            getSection("1").setHasHeader(true);
            getSection("2").setHasHeader(true);
            getSection("3").setHasHeader(true);
        }

        /**
         * Refreshes everything rather than single rows, because the times section's row count can
         * change.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One red action row that removes the window from the cache without validation and closes the
     * screen.
     */
    static class DeleteSection extends Section {
        VariableSpeedPoolWindowActivity activity;
        int index;

        public DeleteSection(VariableSpeedPoolWindowActivity activity, final int index) {
            super(R.layout.custom_header, R.layout.half_centered_custom_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new DeleteSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            DeleteSectionHolder deleteSectionHolder = ((DeleteSectionHolder) viewHolder);

            if (position == 0) {
                deleteSectionHolder.tvTitle.setText(R.string.deleteWindow);
                deleteSectionHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.redcolor));

                deleteSectionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View view) {
                        // Acts on the live cache list. The bounds check makes deleting a window
                        // that was never added a no-op, and the activity still finishes. Later
                        // windows shift down one index.
                        ArrayList<PoolProgramming.PoolProgram.PoolWindow> windows = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex].mVariableSpeedWindows;
                        if (windows.size() > activity.windowIndex) {
                            windows.remove(activity.windowIndex);
                        }

                        activity.finish();
                    }
                });
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(final int position) {
            return 0;
        }

        class DeleteSectionHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvInfo;

            public DeleteSectionHolder(final View itemView) {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvInfo = (TextView) itemView.findViewById(R.id.infoTextView);
                ivAlert.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
                ivProduct.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the results of the three time dialogs, applies each one to the working copy, and
     * then rebinds the list, whatever the message type.
     */
    protected Handler mButtonHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On time dialog result
                case VariableSpeedWindowOnTimeDialog.VARIABLE_SPEED_WINDOW_ON_TIME_OK:
                    Bundle data = msg.getData();
                    // A new on time wins; off is cut so that on + off fits the window. A 60-minute
                    // window with on set to 2400 and off 3000 gets off 1200.
                    poolWindowCpy.setOn(data.getInt("variable_speed_window_on_time_result"));
                    if (poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration()*60) {
                        poolWindowCpy.setOff(poolWindowCpy.getDuration()*60 - poolWindowCpy.getOn());
                    }
                    break;
                // Off time dialog result
                case VariableSpeedWindowOffTimeDialog.VARIABLE_SPEED_WINDOW_OFF_TIME_OK:
                    data = msg.getData();
                    // A new off time wins; here on is cut instead, so the value just picked in the
                    // dialog is kept.
                    poolWindowCpy.setOff(data.getInt("variable_speed_window_off_time_result"));
                    if (poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration()*60) {
                        poolWindowCpy.setOn(poolWindowCpy.getDuration()*60 - poolWindowCpy.getOff());
                    }
                    break;
                // Start / end dialog result
                case VariableSpeedWindowStartEndDialog.VARIABLE_SPEED_WINDOW_STARTEND_OK:
                    int oldWindowStart;
                    int oldWindowEnd;

                    // The old bounds are kept so that on/off are reset only when start or end
                    // actually changed, and not on a dialog confirmed without edits.
                    oldWindowStart = poolWindowCpy.start;
                    oldWindowEnd = poolWindowCpy.end;

                    Bundle bundle = msg.getData();
                    // A missing key yields -1. The copy then holds that value unless initValues
                    // runs again, which happens only in onCreate.
                    poolWindowCpy.start = bundle.getInt("variable_speed_window_start_result", -1);
                    poolWindowCpy.end = bundle.getInt("variable_speed_window_end_result", -1);

                    // The window length may have changed, so on/off are rebuilt the same way as in
                    // the continuous switch listener: the full duration when continuous, or else
                    // 10/50 minutes clamped to the new length.
                    if (oldWindowStart != poolWindowCpy.start || oldWindowEnd != poolWindowCpy.end) {
                        if (windowContinue) {
                            poolWindowCpy.setOff(0);
                            poolWindowCpy.setOn(poolWindowCpy.getDuration()*60);
                        }
                        else {
                            poolWindowCpy.setOn(10*60);
                            poolWindowCpy.setOff(50*60);
                            if (poolWindowCpy.getOn() + poolWindowCpy.getOff() > poolWindowCpy.getDuration()*60) {
                                poolWindowCpy.setOff(poolWindowCpy.getDuration()*60 - poolWindowCpy.getOn());
                            }
                        }
                    }
            }

            // Runs for every message, including unrecognised ones, so the list always reflects the
            // copy after a dialog closes.
            updateUI();
        }
    };
}
