/*
 * Shows a dialog that edits a reminder interval as a typed number and reports the result to the
 * owner's Handler. OK parses the text and sends a message carrying the value in a Bundle under the
 * interval key, while Cancel sends a different code with no data. The positive button is disabled
 * whenever the field is empty. The dialog cannot be dismissed by back or an outside touch, so it
 * closes through one of the two buttons.
 */
package fr.welmevio.connectedpool.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class BackwashReminderDurationDialog extends AlertDialog {
    public static final String  BACKWASH_REMINDER_INTERVAL_DURATION_KEY = "backwash_reminder_interval_duration";
    /**
     * Codes the owner's Handler reads from msg.what; only the OK message carries a Bundle.
     */
    public static final int     BACKWASH_REMINDER_DURATION_OK           = 319339;
    private static final int    BACKWASH_REMINDER_DURATION_CANCEL       = 319340;
    //Dependencies
    private Handler             mOwnerHandler;
    private Context             mContext;

    //Fields
    private EditText            mDurationEditText;
    /**
     * Starting value shown in the field; it is not updated while the user edits.
     */
    private int                 mCurrentDays;

    public BackwashReminderDurationDialog(final Context context, final Handler ownerHandler, final int currentDuration) {
        super(context);
        mOwnerHandler = ownerHandler;
        mContext = context;
        mCurrentDays = currentDuration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.backwash_reminder_duration_dialog, new LinearLayout(mContext), false);
        final TextView tv = view.findViewById(R.id.titleTextView);

        setIcon(0);
        view.setPadding(0, 50, 0, 50);
        setTitle(mContext.getString(R.string.reminderFrequency));
        setView(view);
        this.setButton(BUTTON_POSITIVE, mContext.getString(R.string.ok), (dialog, which) -> {
            final Bundle d = new Bundle(1);
            // Reads the field at click time; an empty field cannot reach here because the button
            // is disabled then, and text "14" puts 14 in the Bundle.
            d.putInt(BACKWASH_REMINDER_INTERVAL_DURATION_KEY, Integer.parseInt(mDurationEditText.getText().toString()));
            final Message m = Message.obtain(mOwnerHandler);

            m.what = BACKWASH_REMINDER_DURATION_OK;
            m.setData(d);
            m.sendToTarget();
        });
        this.setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), (dialog, which) -> {
            final Message m = Message.obtain(mOwnerHandler);

            m.what = BACKWASH_REMINDER_DURATION_CANCEL;
            m.sendToTarget();
        });
        setCancelable(false);

        //EditText format
        mDurationEditText = view.findViewById(R.id.durationEditText);
        // Filled before the TextWatcher is attached, so this initial text does not trigger it
        // while the buttons do not exist yet; the cursor is then moved to the end.
        mDurationEditText.setText(String.valueOf(mCurrentDays));
        mDurationEditText.setSelection(mDurationEditText.length());

        //Show keyboard smoothly.
        mDurationEditText.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                if (this.getWindow() != null) {
                    // Keeps the soft keyboard visible once the field gains focus; getWindow can
                    // return null, so it is checked first.
                    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mDurationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final Button positiveButton = getButton(BUTTON_POSITIVE);
                // Only emptiness is checked: the button turns grey when disabled and back to the
                // primary colour when enabled.
                final boolean enabled = !mDurationEditText.getText().toString().isEmpty();
                positiveButton.setEnabled(enabled);
                if (!enabled) {
                    positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.dark_grey));
                }
                else {
                    positiveButton.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
                }
            }
        });
        // AlertDialog builds its buttons here, so the setButton calls must come before this line
        // and the getButton calls only work after it.
        super.onCreate(savedInstanceState);
        //Button color
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
    }
}
