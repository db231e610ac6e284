/*
 * Drives set-up screens as a signed-in user under Robolectric and then checks what the cloud's
 * data holds. The cases are a pool created from the installation settings with its volume, an
 * analyzer marked wintered after the wizard's steps, a voltage regulator's pump model saved on the
 * pool, and the error popup shown when the cloud is stopped before a request. Each test signs in,
 * opens its screen with StartApp.open, taps views by their visible text and answers input dialogs.
 * It then waits with StartApp.follow before reading cloud.api().snapshot(). Every helper that
 * clicks drains the main looper, so the work a click posts has run before the next step.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The set-up screens that report to the cloud: a new pool, wintering, the pump model of a voltage regulator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SetupCloudTest extends CloudTest {

    /**
     * Searches the snapshot's array named kind in order and returns the first object whose "id"
     * string equals id, or null when none does.
     */
    private static JsonObject find(JsonObject db, String kind, String id) {
        for (JsonElement e : db.getAsJsonArray(kind)) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Fails with the screen's texts in the message when nothing visible carries this text, so a
     * wrong label shows what was on screen instead.
     */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartApp.texts(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // The loop above climbs from the matched label to the nearest ancestor with a click
        // listener, so a label inside a clickable row clicks the row. If no ancestor has one, the
        // climb stops at the topmost View and that view gets the click.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order. A view that is not VISIBLE is skipped along with all its
     * children, so text on hidden or gone parts of the screen never matches.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters, so styled or spanned text matches the same as a plain
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the value into the open dialog's field and presses OK. */
    private static void answer(String value) {
        // Expects the latest shown dialog to be an AlertDialog holding an R.id.editText field;
        // otherwise the cast or the field lookup fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Looks only at the first pool in the DataManager's list and returns the first product whose
     * manufacturer type matches.
     */
    private Product module(int type) {
        for (Product product : DataManager.getInstance().getConnectedPoolsList().get(0).getProducts()) {
            if (product.manufacturerData.getType() == type) return product;
        }
        throw new AssertionError("no module of type " + type);
    }

    @Test
    public void aNewPoolIsCreatedWithItsVolume() throws Exception {
        Activity main = signIn();
        // The pool count before creation lets the assertion check that exactly one pool is added,
        // whatever the account starts with.
        int pools = cloud.api().snapshot().getAsJsonArray("pools").size();
        Activity settings = StartApp.open(new Intent(main, PoolSettingsActivity.class).putExtra("fromInstallation", true));

        tap(settings, main.getString(R.string.poolVolume));
        answer("45");
        tap(settings, main.getString(R.string.creer));
        // Lets the creation request reach the cloud and its answer come back before the snapshot
        // is read.
        StartApp.follow(settings, 5000);

        JsonObject db = cloud.api().snapshot();
        assertEquals(pools + 1, db.getAsJsonArray("pools").size());
        // The new pool is expected to be appended after the existing ones. With 1 pool before, it
        // is element 1 of the 2 that follow.
        JsonObject created = db.getAsJsonArray("pools").get(pools).getAsJsonObject();
        assertEquals(45.0, created.get("volume").getAsDouble(), 0.01);
    }

    @Test
    public void aLoneDecimalPointInThePoolVolumeKeepsOkDisabled() throws Exception {
        Activity main = signIn();
        Activity settings = StartApp.open(new Intent(main, PoolSettingsActivity.class).putExtra("fromInstallation", true));

        tap(settings, main.getString(R.string.poolVolume));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(".");
        // Typing alone does not settle the dialog, so the looper is drained to let the text change
        // reach the OK button's enabled state before it is checked.
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void winteringTheAnalyzerIsReported() throws Exception {
        Activity main = signIn();
        // The analyzer module must already be in the signed-in user's first pool.
        Product analyzer = module(CtesWFBL.MTYPE_LRPG_EU);
        Activity wizard = StartApp.open(new Intent(main, StepByStepWinteringActivity.class)
                .putExtra("deviceSerialNumber", analyzer.manufacturerData.getSN()).putExtra("connectedPool", "p-demo"));

        tap(wizard, main.getString(R.string.yes));
        // the hardware steps, then the one that winters the analyzer
        for (int step = 0; step < 8; step++) {
            // Presses the step's own button directly, since its label changes from step to step.
            wizard.findViewById(R.id.button).performClick();
            ShadowLooper.idleMainLooper();
        }
        StartApp.follow(wizard, 3000);

        // The snapshot module with id "m-sensor" must now carry winteringState true.
        assertTrue(find(cloud.api().snapshot(), "modules", "m-sensor").get("winteringState").getAsBoolean());
        assertTrue(StartApp.texts(wizard).contains(main.getString(R.string.doneYourXIsWintered, Product.getDisplayName(CtesWFBL.MTYPE_LRPG_EU))));
    }

    @Test
    public void thePumpModelChosenForTheVoltageRegulatorIsSavedWithThePool() throws Exception {
        Activity main = signIn();
        Product regulator = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
        regulator.manufacturerData.setSN("FD0003A1B2C3D4E5F6");
        // The regulator is added to the devices list so the wizard can look it up by the serial
        // number it receives.
        DataManager.getInstance().addProductToDevicesList(regulator);
        Activity wizard = StartApp.open(new Intent(main, StepByStepA2EVoltageRegulatorSetupActivity.class)
                .putExtra("fromInstallation", true).putExtra("deviceSerialNumber", regulator.manufacturerData.getSN())
                .putExtra("connectedPool", "p-demo"));
        assertTrue(StartApp.texts(wizard).contains(main.getString(R.string.whatIsTheModelOfYourPump)));

        // Picks the pump model by its row label. The pool then must hold the app's identifier for
        // that choice under pumpModel.
        tap(wizard, "Waterair P33");
        StartApp.follow(wizard, 3000);

        assertEquals("waterairP33", find(cloud.api().snapshot(), "pools", "p-demo").get("pumpModel").getAsString());
    }

    @Test
    public void aPoolNotCreatedForWantOfTheCloudShowsTheErrorPopup() throws Exception {
        Activity main = signIn();
        Activity settings = StartApp.open(new Intent(main, PoolSettingsActivity.class).putExtra("fromInstallation", true));
        tap(settings, main.getString(R.string.poolVolume));
        answer("45");
        // The cloud is stopped only after the volume dialog is answered, so only the creation
        // request meets it stopped.
        cloud.stop();

        tap(settings, main.getString(R.string.creer));
        // the request fails: the error popup takes the busy indicator's place
        String error = main.getString(R.string.errorInternetNotAvailable);
        Dialog popup = ShadowDialog.getLatestDialog();
        // Polls for at most 250 rounds. Each round advances the looper 20 ms and sleeps 20 ms of
        // real time, about 10 seconds at most. The latest dialog is re-read every round because
        // the popup checked at first can be replaced.
        for (int i = 0; i < 250 && !StartApp.texts(popup.getWindow().getDecorView()).contains(error); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            popup = ShadowDialog.getLatestDialog();
        }

        assertTrue(StartApp.texts(popup.getWindow().getDecorView()).contains(error));
        // The popup must still be showing, not merely have been shown and dismissed.
        assertTrue(popup.isShowing());
    }
}
