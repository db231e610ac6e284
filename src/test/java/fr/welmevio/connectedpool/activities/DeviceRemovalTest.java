/*
 * Opens the seeded sensor's information screen from My equipment, cancels one removal and confirms
 * a second, then checks the cloud snapshot and the dialogs shown. The sensor must be gone from the
 * gateway's inventory and from the modules of every user and pool. No dialog shown may carry the
 * no-internet error, and the information screen must be finishing.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Device information: a removal cancelled once, then confirmed, removes the device from the cloud once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DeviceRemovalTest extends CloudTest {

    @Test
    public void aCancelledThenConfirmedRemovalRemovesTheDeviceOnce() throws Exception {
        Activity main = signIn();
        // Settings tab, My equipment: the pool's assistant module (the seeded sensor)
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.myOAssist));
        Activity info = StartApp.follow(equipment, 1000);
        // The assistant module row must open the information screen, where the delete row is.
        assertEquals(ControllerInformationActivity.class, info.getClass());

        DeviceScreens.tap(info, info.getString(R.string.deleteTheDevice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DeviceScreens.tap(info, info.getString(R.string.deleteTheDevice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 3000 ms for the removal to go through before the snapshot is read.
        StartApp.follow(info, 3000);

        JsonObject state = cloud.api().snapshot();
        // the sensor is unpaired from the pool's gateway, then removed from the pool and the user
        assertFalse(String.valueOf(state.getAsJsonObject("deviceRelay").getAsJsonObject("m-gateway").get("inventory")).contains("1900A1B2C3D402"));
        for (String kind : new String[] {"users", "pools"}) {
            for (JsonElement e : state.getAsJsonArray(kind)) {
                // Both users and pools are scanned, with the collection name as the failure
                // message to tell which one kept m-sensor.
                assertFalse(kind, String.valueOf(e.getAsJsonObject().get("modules")).contains("m-sensor"));
            }
        }
        // Every dialog shown during the test is checked, not only the latest, so an error that was
        // shown and then replaced is still caught.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(StartApp.texts(shown.getWindow().getDecorView()).contains(info.getString(R.string.errorInternetNotAvailable)));
        }
        assertTrue(info.isFinishing());
    }
}
