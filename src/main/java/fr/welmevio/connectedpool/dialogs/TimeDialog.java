/*
 * Edits one start time of an IrrigationProgram with a TimePicker. Start times are minutes since
 * midnight, with -1 marking an empty slot. The constructor reads the slot at numTimeStart and
 * onCreate preloads the picker from it. OK writes the picked time into that slot, Remove (offered
 * only for a filled slot) writes -1, and Cancel leaves it. Every button then sends TIME_END, so
 * the owner re-reads the program rather than the message.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;

import java.util.Locale;

public class TimeDialog extends AlertDialog {
    private Context mContext;
    private Handler mOwnerHandler;
    private TimePicker mTimePicker;
    private int mCurrentStartTime = -1;
    private IrrigationProgram mProgram;
    private int mNumTimeStart;
    
    public TimeDialog(Context context, Handler ownerHandler, IrrigationProgram program, int numTimeStart){
	super(context);
	mContext = context;
	mOwnerHandler = ownerHandler;
	mProgram = program;
	int[] prog = mProgram.getStartTimes();
	mNumTimeStart = numTimeStart;
	// numTimeStart must be a valid index into getStartTimes(), or this array access throws.
	mCurrentStartTime = prog[mNumTimeStart];
    }
    
    public static final int TIME_END = 5523789;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
	LayoutInflater inflater = LayoutInflater.from(mContext);
	View convertView = inflater.inflate(R.layout.time_dialog, new LinearLayout(mContext), false);
	mTimePicker = convertView.findViewById(R.id.timePicker);
	// Follows the device's 12/24-hour setting; the stored value is in minutes either way.
	if (DateFormat.is24HourFormat(mContext)){
	    mTimePicker.setIs24HourView(true);
	}else{
	    mTimePicker.setIs24HourView(false);
	}
	
	// An empty slot opens at 00:00; otherwise 450, for example, opens as 07:30.
	if (mCurrentStartTime == -1){
	    mTimePicker.setCurrentHour(0);
	    mTimePicker.setCurrentMinute(0);
	}else{
	    mTimePicker.setCurrentHour(mCurrentStartTime / 60);
	    mTimePicker.setCurrentMinute(mCurrentStartTime % 60);
	}
	
	setIcon(0);
	convertView.setPadding(0, 50, 0, 50);
	// The title numbers slots from 1, so index 0 shows as "1".
	setTitle(String.format(Locale.FRANCE, "%s %d", mContext.getString(R.string.depart), mNumTimeStart + 1));
	setView(convertView);
	setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
		// 7:30 gives 450.
		mCurrentStartTime = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();
		mProgram.setStartTimeAtIndex(mNumTimeStart, mCurrentStartTime);
		Message m = Message.obtain(mOwnerHandler);
		m.what = TIME_END;
		m.sendToTarget();
	    }
	});
	setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener(){
	    @Override
	    public void onClick(DialogInterface dialogInterface, int i){
		Message m = Message.obtain(mOwnerHandler);
		m.what = TIME_END;
		m.sendToTarget();
	    }
	});
	// Remove is added only when the slot holds a time, and it empties the slot by storing -1.
	if (mCurrentStartTime != -1){
	    setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.remove), new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialogInterface, int i){
		    mProgram.setStartTimeAtIndex(mNumTimeStart, -1);
		    Message m = Message.obtain(mOwnerHandler);
		    m.what = TIME_END;
		    m.sendToTarget();
		}
	    });
	}
	// Only the buttons close the dialog, so the owner always receives TIME_END.
	setCancelable(false);
	super.onCreate(savedInstanceState);
	getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
	getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
	// Colours Remove as well, guarding against getButton returning null.
	Button removeButton = getButton(BUTTON_NEUTRAL);
	if (removeButton != null){
	    removeButton.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
	}
    }
}
