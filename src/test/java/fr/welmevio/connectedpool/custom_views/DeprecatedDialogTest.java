/*
 * Checks that when the cloud demands a newer app version, signing in shows the out-of-date popup
 * and its positive button opens the app's store page. shownWith finds a popup by its text among
 * the dialogs Robolectric recorded, and is public and static so other tests can reuse it.
 */
package fr.welmevio.connectedpool.custom_views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** A cloud that no longer supports this app version: the "update the app" popup leads to the store. */
@RunWith(RobolectricTestRunner.class)
public class DeprecatedDialogTest extends CloudTest {

    @Test
    public void anOutdatedAppIsSentToTheStore() throws Exception {
        // the same cloud state, except that it asks for a newer app version than this one
        restartCloud(seed -> seed.addProperty("minimumAppVersion", "99"));

        Activity activity = signIn();
        AlertDialog popup = shownWith(activity.getString(R.string.applicationOutOfDateMessage));
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so the looper is drained before
        // reading which activity was started.
        ShadowLooper.idleMainLooper();

        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    public static AlertDialog shownWith(String text) {
        StringBuilder shown = new StringBuilder();
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check; the
        // texts of dialogs that do not match are collected, separated by "--" lines, for the
        // failure message.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            String texts = StartApp.texts(dialog.getWindow().getDecorView());
            if (dialog.isShowing() && texts.contains(text)) {
                return (AlertDialog) dialog;
            }
            shown.append(texts).append("--\n");
        }
        throw new AssertionError("no popup with " + text + " among\n" + shown);
    }
}
