/*
 * Singleton that shows a non-cancelable notice about a new device program. The notice uses a
 * custom title and message layout with an OK button. show skips rebuilding while a dialog is
 * visible. hide dismisses the current dialog, after which the next show builds a fresh one.
 */
package fr.welmevio.connectedpool.custom_views;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class ModuleUpdateDialog {

    private AlertDialog dialog;

    private static ModuleUpdateDialog instance = null;

    private ModuleUpdateDialog() {
    }

    public static synchronized ModuleUpdateDialog getInstance() {
        if (instance == null) {
            instance = new ModuleUpdateDialog();
        }

        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // The throwaway LinearLayout only supplies parent layout params during inflation.
            // Passing false keeps the view unattached, so setView can own it.
            View customTitle = context.getLayoutInflater().inflate(R.layout.custom_title_message_popup, new LinearLayout(context), false);

            TextView titleTextView = (TextView) customTitle.findViewById(R.id.titleTextView);
            TextView messageTextView = (TextView) customTitle.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.newProgramForDeviceAvailableTitle);
            messageTextView.setText(R.string.newProgramForDeviceAvailableText);

            alertDialogBuilder.setView(customTitle);
            // With a null listener, the OK button only closes the dialog.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
            alertDialogBuilder.setCancelable(false);

            dialog = alertDialogBuilder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.primary));
        }
    }

    public void hide() {
        // This does nothing if the dialog was never shown or is already closed. The stale
        // reference is kept, and show replaces it because isShowing is then false.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
