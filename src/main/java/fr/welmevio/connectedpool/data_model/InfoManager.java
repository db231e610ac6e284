/*
 * Each show call switches to the activity's UI thread, closes the dialog held in currentDialog,
 * then builds the new one from a vertical LinearLayout and stores it there, so only the latest
 * dialog is tracked. A popup closes when a delayed post fires after POPUP_DURATION_MS, or sooner
 * through hide, the next dialog or the user, and its dismiss listener runs onClosed at most once.
 * hide can be called from any thread and posts to the main thread when called from elsewhere.
 * Toasts from showMessage are not tracked, so hide does not remove them.
 */
package fr.welmevio.connectedpool.data_model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

/**
 * The app's feedback over the current screen: a progress dialog while waiting, a short popup with
 * a check (success) or a cross (failure) that closes by itself, and plain messages. One dialog at
 * a time: showing one closes the previous one. Owned by App (App.getInstance().getInfoManager()).
 */
public class InfoManager {

    /**
     * How long a check or cross popup stays before closing by itself.
     */
    public static final long POPUP_DURATION_MS = 1500;

    /**
     * Bound to the main looper, so a hide from another thread and the timed popup close both run
     * where the dialogs live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only by code running on the main thread.
     */
    private Dialog currentDialog;

    public void showProgress(Activity activity) {
        showProgress(activity, "");
    }

    public void showProgress(final Activity activity, final String message) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // Closes the previous dialog first, so the spinner replaces any popup or earlier
                // spinner.
                hideNow();
                // A finishing activity cannot host a new window, so nothing is shown; the previous
                // dialog has already been closed.
                if (activity.isFinishing())
                    return;
                LinearLayout layout = newLayout(activity);
                layout.addView(new ProgressBar(activity));
                if (message != null && !message.isEmpty())
                    layout.addView(newText(activity, message));
                // Not cancelable: neither the back key nor a touch outside closes it, only hide or
                // the next dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
                currentDialog = dialog;
                dialog.show();
            }
        });
    }

    public void showPopupCheck(Activity activity, String message) {
        showPopupCheck(activity, message, null);
    }

    /**
     * The runnable runs once the popup has closed.
     */
    public void showPopupCheck(Activity activity, String message, Runnable onClosed) {
        showPopup(activity, ContextCompat.getDrawable(activity, R.drawable.checkmark), message, onClosed);
    }

    public void showPopupCross(Activity activity, String message) {
        showPopupCross(activity, message, null);
    }

    public void showPopupCross(Activity activity, String message, Runnable onClosed) {
        showPopup(activity, ContextCompat.getDrawable(activity, android.R.drawable.ic_delete), message, onClosed);
    }

    /**
     * A short message that does not block the screen.
     */
    public void showMessage(final Activity activity, final int messageId) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Closes the progress dialog or popup shown, if any. On the main thread it closes at once, so
     * a popup shown right after it stays.
     */
    public void hide() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideNow();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideNow();
            }
        });
    }

    private void showPopup(final Activity activity, final Drawable icon, final String message, final Runnable onClosed) {
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                hideNow();
                // No popup is shown, but onClosed still runs so a caller waiting for it carries
                // on.
                if (activity.isFinishing()) {
                    if (onClosed != null)
                        onClosed.run();
                    return;
                }
                LinearLayout layout = newLayout(activity);
                ImageView imageView = new ImageView(activity);
                imageView.setImageDrawable(icon);
                layout.addView(imageView);
                if (message != null && !message.isEmpty())
                    layout.addView(newText(activity, message));
                // Left cancelable, so the user can close the popup early; the dismiss listener
                // handles that case too.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
                // A one-element array lets the lambda set a flag, so onClosed cannot run twice
                // even if dismiss is reported more than once.
                final boolean[] closed = {false};
                dialog.setOnDismissListener(dialogInterface -> {
                    // Clears the field only if this popup is still current, so a newer dialog
                    // shown in the meantime stays tracked.
                    if (currentDialog == dialog)
                        currentDialog = null;
                    if (!closed[0]) {
                        closed[0] = true;
                        if (onClosed != null)
                            onClosed.run();
                    }
                });
                currentDialog = dialog;
                dialog.show();
                // The timed close checks isShowing, so it does nothing if the popup was already
                // closed by other means.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                }, POPUP_DURATION_MS);
            }
        });
    }

    private void hideNow() {
        if (currentDialog != null) {
            // The field is cleared before dismissing, so the popup's dismiss listener finds
            // another value and leaves the field alone.
            Dialog dialog = currentDialog;
            currentDialog = null;
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window is already gone with its activity
                }
            }
        }
    }

    private void runOnUiThread(Activity activity, Runnable runnable) {
        // With no activity there is nothing to show on, so the call does nothing.
        if (activity == null)
            return;
        activity.runOnUiThread(runnable);
    }

    private static LinearLayout newLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 24 dp of padding: at density 3 this is 72 px.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private static TextView newText(Activity activity, String message) {
        TextView textView = new TextView(activity);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(0, padding, 0, 0);
        return textView;
    }
}
