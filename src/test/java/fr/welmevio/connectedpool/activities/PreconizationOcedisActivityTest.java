/*
 * Opens the diagnosis screen of the demo pool after signing in and drives its correction protocol
 * against the cloud. It pauses through a duration dialog, resumes, marks a step done and aborts.
 * After each action it checks both the pool as the cloud's snapshot holds it and the texts shown.
 * A second test picks the pause duration with the keyboard instead of a tap. Helpers find the
 * current step through the one visible done button, walking up to its row's title, and look up the
 * pool and its protocol by id in the snapshot.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The diagnosis screen: the cloud's water chemistry correction protocol of the pool, step by step. */
@RunWith(RobolectricTestRunner.class)
public class PreconizationOcedisActivityTest extends CloudTest {

    @Test
    public void theProtocolIsPausedResumedTakenAStepFurtherAndAborted() throws Exception {
        Activity diagnosis = diagnosis();
        String shown = StartApp.texts(diagnosis);
        assertTrue(shown, shown.contains("The water is slightly cloudy: the filter needs cleaning."));
        // The first step is the current one at the start.
        assertEquals("Backwash the filter", currentStep(diagnosis));

        // paused two days, then resumed
        TextView pause = diagnosis.findViewById(R.id.pause_button);
        pause.performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1);   // two days
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait lets the pause request reach the cloud before the pool is read.
        StartApp.follow(diagnosis, 1500);
        // A pause sets this pool field and resuming clears it to JSON null; the button label
        // toggles each time.
        assertFalse(pool().get("preventWaterChemistryCorrectionProtocolTriggering").isJsonNull());
        assertEquals(diagnosis.getString(R.string.resumeAnalysis), pause.getText().toString());
        pause.performClick();
        StartApp.follow(diagnosis, 1500);
        assertTrue(pool().get("preventWaterChemistryCorrectionProtocolTriggering").isJsonNull());
        assertEquals(diagnosis.getString(R.string.pause), pause.getText().toString());

        // the first step done: the second is the current one
        shown(diagnosis.getWindow().getDecorView(), R.id.done_button).performClick();
        StartApp.follow(diagnosis, 1500);
        // The cloud has moved the current flag to the second step.
        assertTrue(protocol().getAsJsonArray("steps").get(1).getAsJsonObject().get("isCurrent").getAsBoolean());
        assertEquals("Check the pH", currentStep(diagnosis));

        // aborted: no protocol left, nothing to do
        shown(diagnosis.getWindow().getDecorView(), R.id.abort_button).performClick();
        StartApp.follow(diagnosis, 1500);
        // After the abort the pool holds JSON null instead of a protocol.
        assertTrue(pool().get("waterChemistryCorrectionProtocol").isJsonNull());
        DeviceScreens.layout(diagnosis);
        // Laid out again because the abort replaced the content with the no-action text.
        assertTrue(StartApp.texts(diagnosis).contains(diagnosis.getString(R.string.enjoyYourPoolNoActionToTake)));
    }

    @Test
    public void aPauseChosenWithTheKeysIsSent() throws Exception {
        Activity diagnosis = diagnosis();
        diagnosis.findViewById(R.id.pause_button).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // the keyboard's down arrow selects the first duration (one day), which enables OK
        choices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        StartApp.follow(diagnosis, 100);
        // OK stays disabled until a duration is selected, so an enabled button proves the key
        // selected one.
        assertTrue(choices.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.follow(diagnosis, 1500);
        assertFalse(pool().get("preventWaterChemistryCorrectionProtocolTriggering").isJsonNull());
        assertEquals(diagnosis.getString(R.string.resumeAnalysis), ((TextView) diagnosis.findViewById(R.id.pause_button)).getText().toString());
    }

    /** Signs in and opens the screen as the indicators tab's diagnosis row does. */
    private Activity diagnosis() throws Exception {
        Activity main = signIn();
        // p-demo is the demo pool's id, the same one pool() looks up.
        Activity diagnosis = StartApp.follow(StartApp.open(new Intent(main, PreconizationOcedisActivity.class).putExtra("connectedPool", "p-demo")), 1000);
        DeviceScreens.layout(diagnosis);
        return diagnosis;
    }

    /** The title of the step whose "done" button is shown. */
    private static String currentStep(Activity diagnosis) {
        DeviceScreens.layout(diagnosis);
        // Expects a shown done button; with none, shown returns null and the loop below fails on
        // it.
        View row = shown(diagnosis.getWindow().getDecorView(), R.id.done_button);
        while (row.findViewById(R.id.titleTextView) == null) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** The first view of this id that is shown. */
    private static View shown(View view, int id) {
        // A hidden view hides its whole subtree, so the search returns at once without visiting
        // the children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        // Searches depth-first in child order, so the first match in layout order wins.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns null when the snapshot has no pool with id p-demo.
     */
    private JsonObject pool() {
        for (JsonElement p : cloud.api().snapshot().getAsJsonArray("pools")) {
            if ("p-demo".equals(p.getAsJsonObject().get("id").getAsString())) return p.getAsJsonObject();
        }
        return null;
    }

    private JsonObject protocol() {
        return pool().getAsJsonObject("waterChemistryCorrectionProtocol");
    }
}
