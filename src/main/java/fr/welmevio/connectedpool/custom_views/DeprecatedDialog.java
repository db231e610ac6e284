/*
 * Process-wide singleton that shows a non-cancelable alert telling the user the app is out of
 * date. Its single button opens the app's store page and then finishes the calling activity's
 * task. While an earlier dialog is still showing, show does nothing, so repeated calls never stack
 * dialogs.
 */
package fr.welmevio.connectedpool.custom_views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

public class DeprecatedDialog {

    private AlertDialog dialog;
    private Activity mContext;   //Must be activity context because an alert dialog created with an application context crashes

    private static DeprecatedDialog instance = null;

    private DeprecatedDialog() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance.
     */
    public static synchronized DeprecatedDialog getInstance() {
        if (instance == null) {
            instance = new DeprecatedDialog();
        }

        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {

            // The activity is replaced on each new show, and the click handler reads mContext only
            // when it runs, so it always acts on the latest activity.
            this.mContext = context;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(R.string.majapprequisetitre);
            alertDialogBuilder.setMessage(R.string.applicationOutOfDateMessage);
            alertDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() { // If user clicks on update
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The Handler binds to the looper of the thread running the click callback.
                    // The redirect therefore runs after the click handling returns.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {    //Redirects to Google Play Store where the app is waiting to be updated
                        @Override
                        public void run() {
                            final String appName = mContext.getPackageName();
                            try {
                                // The market scheme is handled by an installed store app. If no
                                // app handles it, the resulting ActivityNotFoundException falls
                                // through to the web URL below.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                                mContext.startActivity(intent);
                                // finishAffinity closes this activity and those below it in the
                                // task with the same affinity, so the outdated app does not stay
                                // open behind the store.
                                ActivityCompat.finishAffinity(mContext);
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                                mContext.startActivity(intent);
                                ActivityCompat.finishAffinity(mContext);
                            }
                        }
                    });
                }
            });

            // Back and outside taps cannot dismiss the alert, so the update button is the only way
            // out.
            alertDialogBuilder.setCancelable(false);

            dialog = alertDialogBuilder.show();
            // getButton returns the button only once the dialog has been shown, so the recoloring
            // must follow show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        }
    }
}
