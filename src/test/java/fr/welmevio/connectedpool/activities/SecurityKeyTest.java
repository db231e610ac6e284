/*
 * Signs in and puts controller 1500A1B2C3D401 near the phone. It opens the controller's
 * maintenance screen and moves on to its info screen. There, in the security key dialog, typing
 * 2468 and confirming writes the key, which is checked on the BLE stub device and on the
 * controller's general data. The neutral button then sets both back to 0. keyDialog reopens the
 * dialog each time by tapping the key's text view.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Security key (device information): a new key is written to the device nearby, then removed. */
@RunWith(RobolectricTestRunner.class)
public class SecurityKeyTest extends BleTest {

    @Test
    public void aNewKeyIsWrittenToTheDeviceThenRemoved() throws Exception {
        Activity main = signIn();
        Product controller = nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01");
        BleDevice device = ble.device("1500A1B2C3D401");
        // The maintenance screen finds its device through the deviceSerialNumber extra; follow
        // runs it for 300 ms.
        Activity deviceScreen = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        ((WFBLActivity) deviceScreen).clickInfo();
        // reach waits up to 2000 ms for the info screen to come to front.
        Activity info = reach(deviceScreen, InfoNGActivity.class, 2000);

        AlertDialog dialog = keyDialog(info);
        // no key typed: it can't be validated
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.editText)).setText("2468");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 5000 ms until the controller's key reads 2468, then checks the stub device
        // got the same code.
        await(() -> controller.generalData.getBluetoothKey() == 2468, 5000);
        assertEquals(2468, device.securityCode());
        assertEquals(2468, controller.generalData.getBluetoothKey());

        // A fresh dialog is opened; its neutral button removes the key.
        keyDialog(info).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> controller.generalData.getBluetoothKey() == 0, 5000);
        assertEquals(0, device.securityCode());
        // After removal the key's text view is still shown.
        assertTrue(info.findViewById(R.id.securityKeyTextView).isShown());
    }

    private static AlertDialog keyDialog(Activity info) {
        info.findViewById(R.id.securityKeyTextView).performClick();
        // Runs the main looper's pending tasks so the dialog opened by the click exists before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
