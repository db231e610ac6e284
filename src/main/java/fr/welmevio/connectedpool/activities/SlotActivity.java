/*
 * Lets the user edit the start time, end time and weekdays of one lighting slot in the device
 * cache, picked by wire and slot index from the intent extras. onCreate copies that slot into
 * mCpySlot, fills in the seven day checkboxes and two time pickers, and wires the toolbar and
 * buttons. Day taps change only the mDaysNew bitmask, and time edits stay in the pickers.
 * onValidate alone writes both back into the cached slot, so leaving with back navigation discards
 * them. updateUI rebuilds the same screen state from mCpySlot.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;

import java.util.Calendar;

/**
 * SlotActivity where you can edit the timing and the days of a slot.
 */
public class SlotActivity extends WFBLActivity {

    /**
     * Start and end times as loaded, in minutes since midnight; the New fields hold the values
     * being saved.
     */
    private int mDebut;
    private int mFin;
    private int mDebutNew;
    private int mFinNew;
    /**
     * Weekday bitmask where bit 0 is Monday and bit 6 is Sunday, given the offset math in
     * setDayCheckBox and onClickDay; mDaysNew collects the taps.
     */
    private int mDays;
    private int mDaysNew;

    private int mNumSlot;
    private int mNumWire;
    /**
     * Working copy of the cached slot, so edits do not touch the cache until validation.
     */
    private RelaySlot mCpySlot;

    private TimePicker mDebutTimePicker;
    private TimePicker mFinTimePicker;

    private TextView mOptionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slot_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView textView = (TextView) findViewById(R.id.enteteTextView);
        textView.setText(R.string.Horaire);

        Bundle extras = getIntent().getExtras();
        // Both indexes must be valid for mLines and mSlots, since every cache access below indexes
        // with them unchecked.
        mNumSlot = extras.getInt("fr.welmevio.connectedpool.numSlot");
        mNumWire = extras.getInt("fr.welmevio.connectedpool.numWire");
        mCpySlot = new RelaySlot();
        DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[mNumSlot].copyFieldsTo(mCpySlot);

        int slotDays = mCpySlot.getDays();

        // An empty slot takes the days of the last filled slot before the first empty one
        if (slotDays == 0) {
            if (mNumSlot != 0) {
                // Walks slots 0 to 7 until the first one with no days and keeps the days of the
                // last filled one; for example, with days 31, 96, 0 the result is 96. Slot 0 is
                // never given inherited days, and the line needs at least 8 slots unless a zero is
                // met first.
                for (int i = 0; i < 8 && DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays() != 0; i++) {
                    slotDays = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays();
                }
            }
        }

        // The inherited days are set on the copy before the checkboxes read it, so validating
        // saves them even when no day is tapped.
        mCpySlot.setDays(slotDays);

        setDayCheckBox(0, R.id.CheckBox1, R.id.TextView1);
        setDayCheckBox(1, R.id.CheckBox2, R.id.TextView2);
        setDayCheckBox(2, R.id.CheckBox3, R.id.TextView3);
        setDayCheckBox(3, R.id.CheckBox4, R.id.TextView4);
        setDayCheckBox(4, R.id.CheckBox5, R.id.TextView5);
        setDayCheckBox(5, R.id.CheckBox6, R.id.TextView6);
        setDayCheckBox(6, R.id.CheckBox7, R.id.TextView7);

        int[] startArray = new int[1];
        int[] endArray = new int[1];
        mCpySlot.getTime(startArray, endArray);
        mDebut = startArray[0];
        mFin = endArray[0];
        mDebutNew = mDebut;
        mFinNew = mFin;

        mDays = mCpySlot.getDays();
        mDaysNew = mDays;

        mDebutTimePicker = (TimePicker) findViewById(R.id.debutTimePicker);
        mFinTimePicker = (TimePicker) findViewById(R.id.finTimePicker);

        ((RadioButton)findViewById(R.id.debutButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStart();
            }
        });

        ((RadioButton)findViewById(R.id.finButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEnd();
            }
        });

        mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        // Times outside 0..1439 minutes show as 00:00, so validating without touching the picker
        // saves 0 for them; for example, 450 shows as 7:30.
        if (mDebut >= 0 && mDebut < (24 * 60)) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }

        if (mFin >= 0 && mFin < (24 * 60)) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }

        mOptionTextView = (TextView)findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
    }

    /**
     * Ok button tapped. Let's validate changes and go back to parent activity.
     */
    private void onValidate() {
        // Minutes since midnight, for example 7:30 gives 450; the value is read from both pickers
        // even if one was never shown.
        mDebutNew = mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute();
        mFinNew = mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute();
        mCpySlot.setTime(mDebutNew, mFinNew);
        mCpySlot.setDays(mDaysNew);

        // Only here does the edited copy reach the cache; RESULT_OK tells the caller a change was
        // saved.
        mCpySlot.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[mNumSlot]);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Called at the start of the active lifetime. If we have a pending
     * notification already received, let's manage it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The push flag is shared application state; the update handling is inherited from the
        // base activity.
        if (App.getInstance().pushHasBeenReceived)
            handleDeviceUpdate(device);
    }

    /**
     * Day validation. We change the text color depending on days validation.
     * @param v Day tapped.
     */
    public void onClickDay(View v) {

        int textViewID;
        int numJour;

        // Maps the tapped checkbox to its display position and label; any other view falls back to
        // the first day.
        switch (v.getId()) {
            case R.id.CheckBox1:
                numJour = 0;
                textViewID = R.id.TextView1;
                break;
            case R.id.CheckBox2:
                numJour = 1;
                textViewID = R.id.TextView2;
                break;
            case R.id.CheckBox3:
                numJour = 2;
                textViewID = R.id.TextView3;
                break;
            case R.id.CheckBox4:
                numJour = 3;
                textViewID = R.id.TextView4;
                break;
            case R.id.CheckBox5:
                numJour = 4;
                textViewID = R.id.TextView5;
                break;
            case R.id.CheckBox6:
                numJour = 5;
                textViewID = R.id.TextView6;
                break;
            case R.id.CheckBox7:
                numJour = 6;
                textViewID = R.id.TextView7;
                break;
            default:
                numJour = 0;
                textViewID = R.id.TextView1;
        }

        // The view must be a CheckBox or the cast throws.
        CheckBox checkBox = (CheckBox) v;
        int oui = 1;

        Calendar cal = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Monday as 2, so this shifts the display position to a
        // Monday-based bit. With a Sunday-first week, position 0 becomes -1 and wraps to 6, the
        // Sunday bit. Since the first day is 1 to 7, the sum stays in -1..11, so one wrap of 7
        // always suffices.
        numJour += (cal.getFirstDayOfWeek() - 2);

        if (numJour < 0 )
            numJour += 7;
        else if (numJour > 6)
            numJour -= 7;

        oui <<= numJour;

        int color;
        // Checked sets the day's bit and colours the label green; unchecked clears it and greys
        // it. The cache is not touched until onValidate.
        if (checkBox.isChecked()) {
            mDaysNew |= oui;
            color = Color.argb(255, 0, 204, 77);
        } else {
            mDaysNew &= ~oui;
            color = Color.LTGRAY;
        }

        TextView mTextView = (TextView)findViewById(textViewID);
        mTextView.setTextColor(color);
    }

    /**
     * Initialisation of the days of the week.
     * @param day Day number.
     * @param idCheckBox Checkbox id.
     * @param idTextView Textview id.
     */
    private void setDayCheckBox(int day, int idCheckBox, int idTextView) {
        Calendar cal = Calendar.getInstance();
        // Same display-to-bit mapping as onClickDay, so a box always reflects the bit that tapping
        // it changes; with a Monday-first week, position 3 maps to bit 3.
        int numJour = (cal.getFirstDayOfWeek() - 2) + day;

        if (numJour < 0 )
            numJour += 7;
        else if (numJour > 6)
            numJour -= 7;

        int bit = 1;
        bit <<= numJour;
        bit &= mCpySlot.getDays();

        CheckBox checkBox = (CheckBox)findViewById(idCheckBox);
        TextView textView = (TextView)findViewById(idTextView);
        // The label is looked up by display position, not by the shifted bit.
        textView.setText(RelaySlot.getWeekdayName(day));

        // The checkbox state and label colour both follow the bit, matching the colours onClickDay
        // uses.
        if (bit != 0) {
            textView.setTextColor(Color.argb(255, 0, 204, 77));
            checkBox.setChecked(true);
        } else {
            textView.setTextColor(Color.LTGRAY);
            checkBox.setChecked(false);
        }
    }

    /**
     * Start timepicker button tapped.
     */
    public void onClickStart() {
        // Only one picker is visible at a time; the radio buttons switch between them.
        mDebutTimePicker.setVisibility(View.VISIBLE);
        mFinTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * End timepicker button tapped.
     */
    public void onClickEnd() {
        mFinTimePicker.setVisibility(View.VISIBLE);
        mDebutTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Let's update the UI.
     */
    @Override
    protected void updateUI() {
        super.updateUI();

        // This reads mCpySlot, not the cache, so it shows the values copied in onCreate plus any
        // inherited days. Because it resets mDaysNew and both pickers, it drops day taps and time
        // changes made since then.
        int days = mCpySlot.getDays();

        // An empty slot takes the days of the last filled slot before the first empty one
        if (days == 0) {
            // Same inheritance rule as in onCreate; once days are set on the copy, later calls
            // skip it.
            if (mNumSlot != 0) {
                for (int i = 0; i < 8 && DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays() != 0; i++) {
                    days = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[mNumWire].mSlots[i].getDays();
                }
            }
        }

        mCpySlot.setDays(days);

        setDayCheckBox(0, R.id.CheckBox1, R.id.TextView1);
        setDayCheckBox(1, R.id.CheckBox2, R.id.TextView2);
        setDayCheckBox(2, R.id.CheckBox3, R.id.TextView3);
        setDayCheckBox(3, R.id.CheckBox4, R.id.TextView4);
        setDayCheckBox(4, R.id.CheckBox5, R.id.TextView5);
        setDayCheckBox(5, R.id.CheckBox6, R.id.TextView6);
        setDayCheckBox(6, R.id.CheckBox7, R.id.TextView7);

        int[] startArray = new int[1];
        int[] endArray = new int[1];
        mCpySlot.getTime(startArray, endArray);
        mDebut = startArray[0];
        mFin = endArray[0];
        mDebutNew = mDebut;
        mFinNew = mFin;

        // Resetting mDaysNew from the copy keeps the bitmask in step with the checkboxes redrawn
        // above.
        mDays = mCpySlot.getDays();
        mDaysNew = mDays;

        if (mDebut >= 0 && mDebut < (24 * 60)) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }

        if (mFin >= 0 && mFin < (24 * 60)) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }
    }

}
