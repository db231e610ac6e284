/*
 * Lets the user pick a duration as hours and minutes and reports it to the owner's handler in
 * minutes. The constructor fixes the hour ceiling: 24 when isBLAG, otherwise 12. onCreate fills
 * both pickers, and two value-change listeners keep the pair valid: at the ceiling hour the
 * minutes are locked to 0, and 0h00 is refused. OK sends SPAN_OK with the total under
 * SPAN_RESULT_KEY, and Cancel sends SPAN_CANCEL.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;

import java.util.Locale;

public class SpanDialog extends AlertDialog {
    private Context mContext;
    private Handler mOwnerHandler;
    private CustomNumberPicker mNumberPickerMinute, mNumberPickerHour;
    /**
     * mCurrentSpan is in minutes (95 means 1h35); mMaxSpan is in hours.
     */
    private int mCurrentSpan, mMaxSpan;
    
    public SpanDialog(Context context, Handler ownerHandler, int currentSpan, boolean isBLAG){
	super(context);
	mContext = context;
	mOwnerHandler = ownerHandler;
	mCurrentSpan = currentSpan;
	if (isBLAG){
	    mMaxSpan = 24;
	}else{
	    mMaxSpan = 12;
	}
    }
    
    public static final String SPAN_RESULT_KEY = "span_result";
    /**
     * These are Message.what codes telling the owner whether the dialog was confirmed or
     * cancelled.
     */
    public static final int SPAN_OK = 1397768527;
    public static final int SPAN_CANCEL = 1397768515;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
	View convertView = LayoutInflater.from(mContext).inflate(R.layout.station_dialog, new LinearLayout(mContext), false);
	mNumberPickerHour = convertView.findViewById(R.id.hourPicker);
	mNumberPickerMinute = convertView.findViewById(R.id.minutePicker);
	mNumberPickerHour.setMaxValue(mMaxSpan);
	mNumberPickerHour.setMinValue(0);
	mNumberPickerHour.setLongClickable(false);
	mNumberPickerHour.setClickable(false);
	// Holds one zero-padded label per hour from 0 to mMaxSpan inclusive, "00" through "24" with
	// the 24-hour ceiling.
	String[] valueSet0 = new String[mMaxSpan + 1];
	for (int i = 0, size = valueSet0.length; i < size; i++){
	    valueSet0[i] = String.format(Locale.FRANCE, "%02d", i);
	}
	mNumberPickerHour.setDisplayedValues(valueSet0);
	mNumberPickerMinute.setMaxValue(59);
	mNumberPickerMinute.setMinValue(0);
	mNumberPickerMinute.setLongClickable(false);
	mNumberPickerMinute.setClickable(false);
	String[] valueSet1 = new String[60];
	for (int i = 0; i < 60; i++){
	    valueSet1[i] = String.format(Locale.FRANCE, "%02d", i);
	}
	mNumberPickerMinute.setDisplayedValues(valueSet1);
	NumberPicker.OnValueChangeListener onHourValueChangeListener = new NumberPicker.OnValueChangeListener(){
	    @Override
	    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue){
		// At the ceiling only a whole hour is valid, so minutes are reset to 0 and their range
		// shrunk to 0; leaving the ceiling restores 59. Moving to hour 0 with minutes at 0 bumps
		// minutes to 1, so the span stays at least one minute.
		if (newValue == mMaxSpan){
		    mNumberPickerMinute.setValue(0);
		    mNumberPickerMinute.setMaxValue(0);
		}else{
		    mNumberPickerMinute.setMaxValue(59);
		    if (newValue == 0 && mNumberPickerMinute.getValue() == 0){
			mNumberPickerMinute.setValue(1);
		    }
		}
	    }
	};
	NumberPicker.OnValueChangeListener onMinuteValueChangeListener = new NumberPicker.OnValueChangeListener(){
	    @Override
	    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue){
		// Scrolling minutes to 00 while hours show 00 snaps them back to 01.
		if (newValue == 0 && mNumberPickerHour.getValue() == 0){
		    mNumberPickerMinute.setValue(1);
		}
	    }
	};
	mNumberPickerHour.setOnValueChangedListener(onHourValueChangeListener);
	mNumberPickerMinute.setOnValueChangedListener(onMinuteValueChangeListener);
	// Minutes are set before hours, while their range is still 0–59: 1440 with a 24-hour ceiling
	// gives minute 0, then hour 24.
	mNumberPickerMinute.setValue(mCurrentSpan % 60);
	mNumberPickerHour.setValue(mCurrentSpan / 60);
	// Applies the listener rules to the starting values: a stored 0 opens as 0h01, and a ceiling
	// hour locks minutes at 0.
	if (mNumberPickerHour.getValue() == mMaxSpan){
	    mNumberPickerMinute.setValue(0);
	    mNumberPickerMinute.setMaxValue(0);
	}else{
	    mNumberPickerMinute.setMaxValue(59);
	    if (mNumberPickerHour.getValue() == 0 && mNumberPickerMinute.getValue() == 0){
		mNumberPickerMinute.setValue(1);
	    }
	}
	setIcon(0);
	convertView.setPadding(0, 50, 0, 50);
	setTitle(R.string.duree);
	setView(convertView);
	setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
		// 2 hours and 15 minutes give 135.
		mCurrentSpan = mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue();
		Message m = Message.obtain(mOwnerHandler);
		Bundle data = new Bundle(1);
		data.putInt(SPAN_RESULT_KEY, mCurrentSpan);
		m.what = SPAN_OK;
		m.setData(data);
		m.sendToTarget();
	    }
	});
	setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
		Message m = Message.obtain(mOwnerHandler);
		m.what = SPAN_CANCEL;
		m.sendToTarget();
	    }
	});
	// Only the buttons close the dialog, so the owner always receives either SPAN_OK or
	// SPAN_CANCEL.
	setCancelable(false);
	super.onCreate(savedInstanceState);
	getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
	getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
