/*
 * Shows an on-time duration picker with an hour wheel and a minute wheel in 10-minute steps,
 * seeded from seconds and optionally limited by a maximum in seconds. onCreate builds and bounds
 * both wheels, then sets OK and Cancel buttons. OK converts the wheels back to seconds, replaces
 * zero with 600, and sends the total in a Message to the owner's Handler under
 * VARIABLE_SPEED_WINDOW_ON_TIME_RESULT_KEY; Cancel sends only its what code. The dialog cannot be
 * dismissed by the back key or a touch outside.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomNumberPicker;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

public class VariableSpeedWindowOnTimeDialog extends AlertDialog {

    /**
     * what code of a confirmed result; the data bundle holds the duration in seconds.
     */
    public static final int VARIABLE_SPEED_WINDOW_ON_TIME_OK = 5066571;
    /**
     * what code sent by Cancel, with no bundle.
     */
    private static final int VARIABLE_SPEED_WINDOW_ON_TIME_CANCEL = 5063489;
    public static final String VARIABLE_SPEED_WINDOW_ON_TIME_RESULT_KEY = "variable_speed_window_on_time_result";

    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private Context mContext;
    private Product mProduct;
    /**
     * Duration in seconds, used to seed the wheels and replaced by the chosen total on OK.
     */
    private int mCurrentDuration;
    private Handler mOwnerHandler;
    /**
     * Step of the minute wheel, set to 10 in onCreate, so index i means i * 10 minutes.
     */
    private int unit;
    /**
     * Cap in seconds; 0 disables every limit below.
     */
    private int mMaxValue;

    /**
     * Uncapped variant: hours 00 to 23 with the full minute range.
     */
    public VariableSpeedWindowOnTimeDialog(Context context, Handler handler, int curDuration) {
        super(context);
        mContext = context;
        mCurrentDuration = curDuration;
        mOwnerHandler = handler;
        mMaxValue = 0;
    }

    /**
     * Capped variant; maxValue is in seconds like curDuration.
     */
    public VariableSpeedWindowOnTimeDialog(Context context, Product product, Handler handler, int curDuration, int maxValue) {
        super(context);
        mContext = context;
        mCurrentDuration = curDuration;
        mOwnerHandler = handler;
        mProduct = product;
        mMaxValue = maxValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        LinearLayout layout = new LinearLayout(mContext);

        View dialogView = layoutInflater.inflate(R.layout.variable_speed_window_on_off_time_dialog, layout, false);
        // Example: 4200 seconds splits into hours 1 and minutes 10; leftover seconds are dropped.
        final int hours = mCurrentDuration / 3600;
        final int minutes = (mCurrentDuration - hours * 3600) / 60;
        // Example cap 3000: nbHours 0 and nbMins 50.
        final int nbHours = mMaxValue / 3600; //-> heures maxi
        final int nbMins = (mMaxValue - nbHours * 3600) / 60; //-> minutes maxi

        mNumberPickerHour = dialogView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = dialogView.findViewById(R.id.minutePicker);
        TextView textViewHours = dialogView.findViewById(R.id.textViewHours);
        TextView textViewMins = dialogView.findViewById(R.id.textViewMins);

        unit = 10;
        // A cap allows a 25th hour value, 24, before the range is cut to nbHours below.
        if (mMaxValue != 0) {
            mNumberPickerHour.setMaxValue(24);
            mNumberPickerHour.setMinValue(0);
            mNumberPickerHour.setLongClickable(false);
            mNumberPickerHour.setClickable(false);
            String[] valuesHours = new String[25];
            for (int i = 0; i < valuesHours.length; i++) {
                valuesHours[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerHour.setDisplayedValues(valuesHours);
        } else {
            mNumberPickerHour.setMaxValue(23);
            mNumberPickerHour.setMinValue(0);
            mNumberPickerHour.setLongClickable(false);
            mNumberPickerHour.setClickable(false);
            String[] valuesHours = new String[24];
            for (int i = 0; i < valuesHours.length; i++) {
                valuesHours[i] = String.format(Locale.FRANCE, "%02d", i);
            }
            mNumberPickerHour.setDisplayedValues(valuesHours);
        }

        // Six minute positions, 0 to 5, displayed as 00 to 50.
        mNumberPickerMinute.setMaxValue(60 / unit - 1);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        String[] valuesMinutes = new String[60 / unit];
        for (int i = 0; i < valuesMinutes.length; i++) {
            valuesMinutes[i] = String.format(Locale.FRANCE, "%02d", i * unit);
        }
        mNumberPickerMinute.setDisplayedValues(valuesMinutes);

        mNumberPickerHour.setValue(hours);
        // Integer division rounds down: 45 minutes gives index 4, shown as 40.
        mNumberPickerMinute.setValue(minutes / unit);

        if (mMaxValue != 0) {
            // In the hour that equals the cap, the minute wheel stops at nbMins / unit; any
            // earlier hour allows the full 0 to 5.
            if (nbHours > 0) {
                mNumberPickerHour.setMaxValue(nbHours);
                mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal == nbHours) mNumberPickerMinute.setMaxValue(nbMins / unit);
                        else mNumberPickerMinute.setMaxValue(60 / unit - 1);
                    }
                });
            } else {
                // Cap below one hour, such as 3000 s: only the minute wheel stays visible, with
                // the hour fixed at 0.
                mNumberPickerHour.setValue(0);
                mNumberPickerHour.setVisibility(View.GONE);
                textViewHours.setVisibility(View.GONE);
            }
            // Applies the last-hour minute limit to the initial hour, since the change listener
            // does not run for it; example cap 3000 gives a minute limit of index 5.
            if (mNumberPickerHour.getValue() == nbHours) mNumberPickerMinute.setMaxValue(nbMins / unit);
        }

        this.setIcon(0);
        dialogView.setPadding(0, 50, 0, 50);
        this.setTitle(R.string.on);
        this.setView(dialogView);
        this.setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle(1);
                // Example: hour 2 and minute index 1 give 7200 + 600 = 7800 seconds.
                mCurrentDuration = mNumberPickerHour.getValue() * 3600 + mNumberPickerMinute.getValue() * 60 * unit;
                // Zero is turned into 600 seconds, so the owner never receives an empty duration.
                if (mCurrentDuration == 0){
                    mCurrentDuration = 60 * unit; // = 10 mn
                }
                bundle.putInt(VARIABLE_SPEED_WINDOW_ON_TIME_RESULT_KEY, mCurrentDuration);
                // Message.obtain binds the owner's Handler as target and sendToTarget queues the
                // message on it.
                Message positiveResultMsg = Message.obtain(mOwnerHandler);
                positiveResultMsg.what = VARIABLE_SPEED_WINDOW_ON_TIME_OK;
                positiveResultMsg.setData(bundle);
                positiveResultMsg.sendToTarget();
            }
        });
        this.setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message negativeResultMsg = Message.obtain(mOwnerHandler);
                negativeResultMsg.what = VARIABLE_SPEED_WINDOW_ON_TIME_CANCEL;
                negativeResultMsg.sendToTarget();
            }
        });
        this.setCancelable(false);
        // Button colours are set after super.onCreate because getButton returns the buttons only
        // once the dialog has built them.
        super.onCreate(savedInstanceState);
        this.getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        this.getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
