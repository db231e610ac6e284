/*
 * Lets the user set the start and end times of a window identified by a rank, on two time pickers
 * of which the radio buttons show one at a time. Times go in and out as minutes since midnight,
 * hour * 60 + minute. OK posts the rank, start and end to the owner's Handler; the optional remove
 * button posts the same OK code with start and end set to -1; Cancel posts the cancel code alone.
 * The dialog is not cancelable, so one of its buttons must close it.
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
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;

public class VariableSpeedWindowStartEndDialog extends AlertDialog {

    /**
     * what code for both OK and remove; the owner tells them apart by a start of -1.
     */
    public static final int VARIABLE_SPEED_WINDOW_STARTEND_OK = 1397051211;
    /**
     * what code of the cancel message, which carries no bundle.
     */
    private static final int VARIABLE_SPEED_WINDOW_STARTEND_CANCEL = 1397048129;
    public static final String VARIABLE_SPEED_WINDOW_RANK_RESULT_KEY = "variable_speed_window_rank_result";
    public static final String VARIABLE_SPEED_WINDOW_START_RESULT_KEY = "variable_speed_window_start_result";
    public static final String VARIABLE_SPEED_WINDOW_END_RESULT_KEY = "variable_speed_window_end_result";

    private CustomTimePicker mDebutTimePicker;
    private CustomTimePicker mFinTimePicker;
    private Context mContext;
    private Handler mOwnerHandler;
    /**
     * Handed back unchanged in every result bundle, so the owner knows which window the times
     * belong to.
     */
    private int mRank;
    /**
     * Start in minutes since midnight; a negative value puts the picker at 00:00. The time
     * listener keeps it in step with the picker.
     */
    private int mDebut;
    private int mFin;
    /**
     * When false, the remove button is never added.
     */
    private boolean useNeutralButton;

    /**
     * This form always allows the remove button, subject to the start check in onCreate.
     */
    public VariableSpeedWindowStartEndDialog(Context context, Handler handler, final int rank, int debut, int fin) {
        super(context);
        mContext = context;
        mRank = rank;
        mDebut = debut;
        mFin = fin;
        mOwnerHandler = handler;
        useNeutralButton = true;
    }

    public VariableSpeedWindowStartEndDialog(Context context, Handler handler, final int rank, int debut, int fin, boolean useNeutralButton) {
        super(context);
        mContext = context;
        mRank = rank;
        mDebut = debut;
        mFin = fin;
        mOwnerHandler = handler;
        this.useNeutralButton = useNeutralButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        LinearLayout layout = new LinearLayout(mContext);

        View dialogView = layoutInflater.inflate(R.layout.variable_speed_widnow_startend_dialog, layout, false);
        this.setIcon(0);
        dialogView.setPadding(0, 50, 0, 50);
        this.setTitle(String.format("%s / %s", mContext.getString(R.string.debut), mContext.getString(R.string.fin)));
        this.setView(dialogView);
        this.setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle(1);
                bundle.putInt(VARIABLE_SPEED_WINDOW_RANK_RESULT_KEY, mRank);
                // Reads the pickers directly: 08:30 gives 8 * 60 + 30 = 510.
                bundle.putInt(VARIABLE_SPEED_WINDOW_START_RESULT_KEY, mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute());
                bundle.putInt(VARIABLE_SPEED_WINDOW_END_RESULT_KEY, mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute());
                Message positiveResultMsg = Message.obtain(mOwnerHandler);
                positiveResultMsg.what = VARIABLE_SPEED_WINDOW_STARTEND_OK;
                positiveResultMsg.setData(bundle);
                positiveResultMsg.sendToTarget();
            }
        });
        this.setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Message negativeResultMsg = Message.obtain(mOwnerHandler);
                negativeResultMsg.what = VARIABLE_SPEED_WINDOW_STARTEND_CANCEL;
                negativeResultMsg.sendToTarget();
            }
        });
        // Remove is offered only for a start above 0, checked once at creation; a window starting
        // at 00:00 or with a negative start gets no remove button.
        if (mDebut > 0 && useNeutralButton) {
            this.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.remove), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle bundle = new Bundle(1);
                    bundle.putInt(VARIABLE_SPEED_WINDOW_RANK_RESULT_KEY, mRank);
                    // -1 in both fields marks the window as removed under the OK what code.
                    bundle.putInt(VARIABLE_SPEED_WINDOW_START_RESULT_KEY, -1);
                    bundle.putInt(VARIABLE_SPEED_WINDOW_END_RESULT_KEY, -1);
                    Message positiveResultMsg = Message.obtain(mOwnerHandler);
                    positiveResultMsg.what = VARIABLE_SPEED_WINDOW_STARTEND_OK;
                    positiveResultMsg.setData(bundle);
                    positiveResultMsg.sendToTarget();
                }
            });
        }
        this.setCancelable(false);

        mDebutTimePicker = (CustomTimePicker) dialogView.findViewById(R.id.debutTimePicker);
        mFinTimePicker = (CustomTimePicker) dialogView.findViewById(R.id.finTimePicker);

        RadioButton debutButton = (RadioButton) dialogView.findViewById(R.id.debutButton);
        RadioButton finButton = (RadioButton) dialogView.findViewById(R.id.finButton);

        // The radio buttons switch which picker is shown; INVISIBLE keeps the hidden picker's
        // space in the layout.
        debutButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickStart();
            }
        });
        finButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickEnd();
            }
        });

        // Both pickers follow the device's 12 or 24 hour setting.
        mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));

        mDebutTimePicker.setMinutesGranularity(10);
        mFinTimePicker.setMinutesGranularity(10);

        // Example: 510 gives hour 8 and minute 30.
        if (mDebut >= 0) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }
        if (mFin >= 0) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }

        mDebutTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
                // Recomputes minutes since midnight from the picker on every change.
                mDebut = mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute();
            }
        });

        mFinTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
                mFin = mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute();
            }
        });

        super.onCreate(savedInstanceState);
        this.getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        this.getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));

        // getButton returns null when the remove button was not added, hence the check.
        Button buttonNeutral = this.getButton(BUTTON_NEUTRAL);
        if (buttonNeutral != null)
            buttonNeutral.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }

    /**
     * Shows the start picker and hides the end picker.
     */
    private void onClickStart() {
        mDebutTimePicker.setVisibility(View.VISIBLE);
        mFinTimePicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the end picker and hides the start picker.
     */
    private void onClickEnd() {
        mFinTimePicker.setVisibility(View.VISIBLE);
        mDebutTimePicker.setVisibility(View.INVISIBLE);
    }
}
