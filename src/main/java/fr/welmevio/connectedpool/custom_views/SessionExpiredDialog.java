package fr.welmevio.connectedpool.custom_views;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.LoginActivity;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Single shared instance, so at most one session-expired dialog is shown at a time.
 */
public class SessionExpiredDialog {

    private AlertDialog dialog;
    private Activity mContext;   //Must be activity context because an alert dialog created with an application context crashes

    private static SessionExpiredDialog instance = null;

    private SessionExpiredDialog() {
    }

    public static synchronized SessionExpiredDialog getInstance() {
        if (instance == null) {
            instance = new SessionExpiredDialog();
        }

        return instance;
    }

    public void show(Activity context) {
        // While a dialog is showing over a live activity, show() does nothing.
        if (dialog == null || !dialog.isShowing() || mContext.isFinishing() || mContext.isDestroyed()) {

            this.mContext = context;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.loginRequired);
            alertDialogBuilder.setMessage(R.string.sessionExpiredMessage);
            alertDialogBuilder.setPositiveButton(R.string.ok, (arg0, arg1) -> {
                // The user signs in again: the main activity restarts at login on the logout
                // event, otherwise the login screen is opened here in a fresh task.
                NetworkingAuthentification.INSTANCE.logout();
                if (App.getMainActivityInstance() == null) {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(intent);
                    mContext.finish();
                }
            });

            // Not cancelable: the expired session must be replaced by a new sign-in.
            alertDialogBuilder.setCancelable(false);

            dialog = alertDialogBuilder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        }
    }
}
