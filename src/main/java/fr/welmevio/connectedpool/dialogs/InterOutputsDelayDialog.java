/*
 * Lets the user enter a delay in seconds through hour, minute and second pickers and reports it to
 * the owner's Handler. The incoming value is split across the three pickers. OK recombines them
 * and sends the total in a Bundle under the result key with the OK code, while Cancel sends the
 * cancel code with no data. The dialog cannot be dismissed by back or an outside touch, so one of
 * the two buttons closes it.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;

/**
 * Dialog where user can input a number of seconds.
 */
public class InterOutputsDelayDialog extends AlertDialog {
    public static final String INTER_OUTPUTS_DELAY_RESULT_KEY   = "inter_outputs_delay_result";
    /**
     * Codes for msg.what; only the OK message carries a Bundle.
     */
    public static final int INTER_OUTPUTS_DELAY_OK  = 5066557;
    public static final int INTER_OUTPUTS_DELAY_CANCEL  = 5063473;

    private Context mContext;
    /**
     * Seconds; holds the starting value until OK overwrites it with the picked total.
     */
    private int mCurrentDuration;
    private Handler mOwnerHandler;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;

    /**
     * currentDuration is taken as seconds, the same unit OK sends back.
     */
    public InterOutputsDelayDialog(Context context, Handler handler, int currentDuration) {
        super(context);
        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.inter_outputs_delay_dialog, null );

        // Integer division splits the seconds, so 3725 gives hour 1, minute (3725 - 3600) / 60 = 2
        // and second 125 - 120 = 5.
        int hour = mCurrentDuration / 3600;
        int minute = (mCurrentDuration - (hour * 3600)) / 60;
        int second = mCurrentDuration - (3600 * hour) - 60 *minute;

        mNumberPickerHour = view.findViewById(R.id.hourPicker);
        mNumberPickerMinute = view.findViewById(R.id.minutePicker);
        mNumberPickerSecond = view.findViewById(R.id.secondPicker);

        // Hours run from 0 to 8, and each label is a two-digit string, so 7 shows as "07".
        mNumberPickerHour.setMaxValue(8);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        String[] displayedValues;
        displayedValues = new String[24];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format("%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(displayedValues);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        displayedValues = new String[60];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format("%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(displayedValues);

        mNumberPickerSecond.setMaxValue(59);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);
        displayedValues = new String[60];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format("%02d", i);
        }
        mNumberPickerSecond.setDisplayedValues(displayedValues);

        // Set only after the ranges are in place, because a NumberPicker clamps a value to its
        // current range, so setting it earlier could lose it.
        mNumberPickerHour.setValue(hour);
        mNumberPickerMinute.setValue(minute);
        mNumberPickerSecond.setValue(second);

        setIcon(0);
        view.setPadding(0, 50, 0, 50);
        setTitle(mContext.getString(R.string.interOutputsDelay));
        setView(view);

        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Bundle b = new Bundle(1);
                // Recombines the pickers into seconds: 1, 2 and 5 give 3600 + 120 + 5 = 3725, and
                // the largest result is 8*3600 + 59*60 + 59 = 32399.
                mCurrentDuration = mNumberPickerHour.getValue() * 3600 + mNumberPickerMinute.getValue() * 60 + mNumberPickerSecond.getValue();
                b.putInt(INTER_OUTPUTS_DELAY_RESULT_KEY, mCurrentDuration);
                final Message m = Message.obtain(mOwnerHandler);

                m.what = INTER_OUTPUTS_DELAY_OK;
                m.setData(b);
                m.sendToTarget();

            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Message m = Message.obtain(mOwnerHandler);

                m.what = INTER_OUTPUTS_DELAY_CANCEL;
                m.sendToTarget();
            }
        });
        setCancelable(false);

        // Buttons are created inside AlertDialog's onCreate, so setButton must come before this
        // call and getButton only works after it.
        super.onCreate(savedInstanceState);
        //Button color
        getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
