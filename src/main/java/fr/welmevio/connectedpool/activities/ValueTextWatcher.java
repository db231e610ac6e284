/*
 * Checks the number typed into a dialog's text field after every edit. The dialog's positive
 * button is enabled, in the primary colour, only for values from 1 to 150. Any other input
 * disables it and greys it out.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.connectedpool.R;

class ValueTextWatcher implements TextWatcher {
    final PoolSettingsActivity activity;
    final AlertDialog dialog;
    final EditText valueEditText;

    ValueTextWatcher(PoolSettingsActivity activity, AlertDialog dialog, EditText valueEditText) {
        this.activity = activity;
        this.dialog = dialog;
        this.valueEditText = valueEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // required, but not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // required, but not used
    }

    @Override
    public void afterTextChanged(Editable s) {
        String sValue = valueEditText.getText().toString();
        // An empty field is rejected without parsing.
        if (!sValue.isEmpty()) {
            float value = parseValue(sValue);
            // Both bounds are inclusive: 1 and 150 pass, while 0.5 and 150.1 fail.
            if (value >= 1 && value <= 150) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.primary));
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
            }
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
        }
    }

    /**
     * Unparsable text such as "abc" becomes 0, which is below the lower bound and so disables the
     * button.
     */
    private static float parseValue(String sValue) {
        try {
            return Float.parseFloat(sValue);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
