/*
 * Runs the full firmware update of the nearby controller from its maintenance screen. The test
 * reads the device, starts the update, and answers two key prompts. It then accepts the
 * update-required dialog and follows BleDfuActivity's progress dialog until it reports completion.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/**
 * Firmware update from the maintenance screen (a technician): the pool controller nearby is read,
 * its security key asked for (a wrong one first, asked for again under the wrong-key title) and typed,
 * then it is updated to the firmware the app carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MaintenanceUpdateTest extends BleTest {

    /**
     * The seed gives the controller software 5.9.0, older than the firmware the update installs,
     * so the software-update row leads on to the update.
     */
    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        seedModule(seed, "m-controller").put("softwareVersion", "5.9.0");
    }

    @Test
    public void aTechnicianUpdatesTheControllerAfterTypingItsKey() throws Exception {
        BleDevice controller = ble.device("1500A1B2C3D401");
        Activity maintenance = maintenance();
        await(() -> StartApp.texts(maintenance).contains("Pool controller"), 5000);
        DeviceScreens.tap(maintenance, "Pool controller");
        Activity controllerScreen = reach(maintenance, ControllerMaintenanceActivity.class, 5000);
        DeviceScreens.layout(controllerScreen);

        DeviceScreens.tap(controllerScreen, controllerScreen.getString(R.string.softwareUpdate));
        // The first dialog is recognised by its key-entry text, not by its type.
        await(() -> StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(controllerScreen.getString(R.string.clefsecuritesaisir)), 5000);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editText)).setText(String.valueOf(controller.securityCode() + 1));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for a different dialog instance separates the second prompt from the first one
        // still recorded.
        await(() -> ShadowDialog.getLatestDialog() != ask, 5000);
        AlertDialog askAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(askAgain.getWindow().getDecorView()).contains(controllerScreen.getString(R.string.cleferronee)));
        ((EditText) askAgain.findViewById(R.id.editText)).setText(String.valueOf(controller.securityCode()));
        askAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right key leads to the update-required dialog, whose positive button starts
        // BleDfuActivity.
        await(() -> StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(controllerScreen.getString(R.string.updateRequiredTitle)), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity dfu = reach(controllerScreen, BleDfuActivity.class, 2000);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The transfer can take up to 10 s, longer than the other waits.
        await(() -> StartApp.texts(progress.getWindow().getDecorView()).contains(dfu.getString(R.string.updateCompleted)), 10000);
        assertTrue(StartApp.texts(progress.getWindow().getDecorView()).contains(dfu.getString(R.string.updateCompleted)));
        // A completed update must also leave the bar at 100, not just show the completion text.
        assertEquals(100, progress.getProgress());
        // The simulated controller itself must now report the new firmware.
        assertEquals("6.0.0", controller.software());
    }
}
