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

import java.nio.file.Files;
import java.nio.file.Path;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** A cloud that no longer supports this app version: the "update the app" popup leads to the store. */
@RunWith(RobolectricTestRunner.class)
public class DeprecatedDialogTest extends CloudTest {

    /** The screens of a test are never destroyed, so they would stay on the app's event bus and answer the next test's events. */
    @org.junit.After
    public void forgetScreens() throws Exception {
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void anOutdatedAppIsSentToTheStore() throws Exception {
        // the same cloud state, except that it asks for a newer app version than this one
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(CloudStub.DEFAULT_SEED).replace("\"minimumAppVersion\": \"0\"", "\"minimumAppVersion\": \"99\""));
        cloud.stop();
        System.setProperty("cloud.seed", seed.toString());
        try {
            cloud = StartApp.startCloud();
        } finally {
            System.clearProperty("cloud.seed");
        }

        Activity activity = signIn();
        AlertDialog popup = shownWith(activity.getString(R.string.applicationOutOfDateMessage));
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    public static AlertDialog shownWith(String text) {
        StringBuilder shown = new StringBuilder();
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
