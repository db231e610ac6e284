/*
 * Lets the user set how long one irrigation station runs in a program, using hour and minute
 * pickers, and writes the choice straight into the shared IrrigationProgram. OK stores hours*3600
 * + minutes*60 seconds, Remove stores 0 and Cancel stores nothing. Each then sends the same
 * TIME_END code with no data to the owner's Handler. The hour range comes from IrrigationData, and
 * at the top hour the minute picker is held at 0, so the duration never exceeds that many whole
 * hours.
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
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.IrrigationProgram;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

public class DureeDialog extends AlertDialog {
    /**
     * One code for every button, so the owner cannot tell from the message which button was
     * pressed.
     */
    private static final int    TIME_END     = 5523789;

    private Context mContext;
    private Handler mOwnerHandler;
    private IrrigationProgram   mProgram;
    private int                 mNumStation;
    /**
     * Duration in seconds, read from the program at construction and overwritten on OK.
     */
    private int                 mCurrentDuree = -1;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private Product             mProduct;

    public DureeDialog(Context context, Handler h, IrrigationProgram prog, Product product, int numStation) {
        super(context);
        mContext = context;
        mOwnerHandler = h;
        mProgram = prog;
        int duree[] = prog.getDureeStations();
        mNumStation = numStation;
        // numStation indexes both the program's duration array and, later, the product's outputs
        // list, so it must be valid for both.
        mCurrentDuree = duree[mNumStation];
        mProduct = product;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.station_dialog, new LinearLayout(mContext), false);

        mNumberPickerHour = view.findViewById(R.id.hourPicker);
        mNumberPickerMinute = view.findViewById(R.id.minutePicker);
        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        };
        mNumberPickerHour.setMaxValue(IrrigationData.getMaximumDurationInHours());
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // One label for each hour from 0 to the maximum inclusive, zero-padded to two digits, so 5
        // shows as "05".
        String[] displayedValues = new String[IrrigationData.getMaximumDurationInHours() + 1];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format(Locale.FRANCE,"%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(displayedValues);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        displayedValues = new String[60];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format(Locale.FRANCE,"%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(displayedValues);

        // At the maximum hour, minutes are locked to 0
        NumberPicker.OnValueChangeListener hourValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Choosing the top hour resets the minutes to 0 and then caps them at 0; any other
                // hour restores the 0 to 59 range.
                if (newVal == IrrigationData.getMaximumDurationInHours()) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
            }
        };
        mNumberPickerHour.setOnValueChangedListener(hourValueChangeListener);
        mNumberPickerMinute.setOnValueChangedListener(valueChangeListener);

        // Splits the stored seconds, so 5400 gives hour 1 and minute 30; the minute cap for the
        // starting hour is set before the minute value, so a duration at the top hour shows 0
        // minutes.
        mNumberPickerHour.setValue(mCurrentDuree / 3600);
        if (mNumberPickerHour.getValue() ==  IrrigationData.getMaximumDurationInHours()) {
            mNumberPickerMinute.setMaxValue(0);
        } else {
            mNumberPickerMinute.setMaxValue(59);
        }
        mNumberPickerMinute.setValue((mCurrentDuree % 3600) / 60);

        setIcon(0);
        view.setPadding(0, 50, 0, 50);
        String name = mProduct.outputs.get(mNumStation).getName();
        // An empty output name falls back to the station label followed by the 1-based number, so
        // index 2 shows the label plus "3".
        setTitle(name.equals("") ? mContext.getString(R.string.station) + " " +  String.valueOf(mNumStation+1) : name);
        setView(view);
        setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picker values are turned back into seconds: 2 h 15 min gives 2*3600 + 15*60 =
                // 8100.
                mCurrentDuree = (mNumberPickerHour.getValue() * 3600 + mNumberPickerMinute.getValue() * 60);
                mProgram.setDureeStation(mNumStation, mCurrentDuree);
                Message m = Message.obtain(mOwnerHandler);
                m.what = TIME_END;
                m.sendToTarget();
            }
        });

        setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message m = Message.obtain(mOwnerHandler);
                m.what = TIME_END;
                m.sendToTarget();
            }
        });

        setButton(BUTTON_NEUTRAL, mContext.getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove sets this station's duration to 0 in the program rather than deleting any
                // entry.
                mProgram.setDureeStation(mNumStation, 0);
                Message m = Message.obtain(mOwnerHandler);
                m.what = TIME_END;
                m.sendToTarget();
            }
        });
        setCancelable(false);

        // Buttons exist only after AlertDialog's own onCreate, so the colours are set afterwards.
        super.onCreate(savedInstanceState);
        //Button color
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        getButton(BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
