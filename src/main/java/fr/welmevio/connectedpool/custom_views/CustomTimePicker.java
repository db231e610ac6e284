/*
 * Makes the minute spinner of a TimePicker step in a fixed number of minutes.
 * setMinutesGranularity builds the minute labels and, once it finds the system minute
 * NumberPicker, shrinks that spinner's range to label indexes. From then on, getCurrentMinute and
 * setCurrentMinute convert between that index and real minutes. Until the spinner has been found,
 * both pass values through unchanged.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.text.DecimalFormat;

public class CustomTimePicker extends TimePicker {
    private static final DecimalFormat FORMATTER = new DecimalFormat("00");

    private int minutesGranularity = 1;

    private TimePicker picker = this;

    public CustomTimePicker(Context context) {
        super(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private NumberPicker minutePicker;

    public void setMinutesGranularity(int minutesGranularity) {
        this.minutesGranularity = minutesGranularity;

        // One label per step. With a granularity of 15 this gives 4 labels, "00", "15", "30" and
        // "45". With 7 it gives 8 labels, up to "49". A granularity of zero throws
        // ArithmeticException here.
        int displayedValuesCount = 60/minutesGranularity;
        String[] displayedValues = new String[displayedValuesCount];

        for (int i = 0; i < displayedValues.length; i++){
            displayedValues[i] = FORMATTER.format(i * this.minutesGranularity);
        }
        //Look up for the id of the minute picker. Starts with android if it's system defined.
        int id = Resources.getSystem().getIdentifier("minute", "id", "android");
        // The id is resolved in the "android" package because the minute spinner belongs to the
        // platform layout. If no such view is found, or it is not a NumberPicker, minutePicker
        // stays null and no conversion happens.
        View minutePickerView = picker.findViewById(id);
        if (minutePickerView != null && minutePickerView instanceof NumberPicker){
            minutePicker = (NumberPicker) minutePickerView;
            minutePicker.setMinValue(0);
            // The range 0..count-1 must match the label array length, so each spinner index maps
            // to one label.
            minutePicker.setMaxValue(displayedValuesCount - 1);
            minutePicker.setDisplayedValues(displayedValues);
        }
    }

    @Override
    public Integer getCurrentMinute() {
        // The spinner holds an index, so index 3 with a granularity of 15 returns 45.
        if(minutePicker != null)
            return super.getCurrentMinute() * minutesGranularity;
        else
            return super.getCurrentMinute();
    }

    public void setCurrentMinute(int currentMinute) {
        // Integer division rounds down to a step, so 50 with a granularity of 15 selects index 3,
        // which shows 45.
        if(minutePicker != null)
            super.setCurrentMinute(currentMinute / minutesGranularity);
        else
            super.setCurrentMinute(currentMinute);
    }
}
